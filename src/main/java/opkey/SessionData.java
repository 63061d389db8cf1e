package opkey;

import burp.BurpExtender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SessionData {

	private String url;
	private String jSessionId;
	private String prodCookie;
	private boolean loginSucced = false;
	/**
	 * Separate extenders are kept for encrypting requests and decrypting replies; the senders give
	 * each one encryptionKey before use.
	 */
	private BurpExtender burpExtender = new BurpExtender();
	private BurpExtender respburpExtender = new BurpExtender();
	/**
	 * A 5-byte array until setEncryptionKey replaces it; the getter returns this same array
	 * reference, which is shared with both extenders.
	 */
	private byte[] encryptionKey = new byte[5];
	private String servletUri;

	private String icx_ticket = "";
	private String resp_app = "";
	private String resp_key = "";
	private String secgrp_key = "";
	private String start_func = "";
	private String other_params = "";
	private String config = "";
	private String launchFormUrl;
	public int pragmaCounter;
	public List<JSONObject> lastOutPutList = new ArrayList<JSONObject>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getjSessionId() {
		return jSessionId;
	}

	public void setjSessionId(String jSessionId) {
		this.jSessionId = jSessionId;
	}

	public String getProdCookie() {
		return prodCookie;
	}

	public void setProdCookie(String prodCookie) {
		this.prodCookie = prodCookie;
	}

	public boolean isLoginSucced() {
		return loginSucced;
	}

	public void setLoginSucced(boolean loginSucced) {
		this.loginSucced = loginSucced;
	}

	public BurpExtender getBurpExtender() {
		return burpExtender;
	}

	public void setBurpExtender(BurpExtender burpExtender) {
		this.burpExtender = burpExtender;
	}

	public BurpExtender getResponseBurpExtender() {
		return respburpExtender;
	}

	public void setRespburpExtender(BurpExtender respburpExtender) {
		this.respburpExtender = respburpExtender;
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getServletUri() {
		return servletUri;
	}

	public void setServletUri(String servletUri) {
		this.servletUri = servletUri;
	}

	public String getIcx_ticket() {
		return icx_ticket;
	}

	public void setIcx_ticket(String icx_ticket) {
		this.icx_ticket = icx_ticket;
	}

	public String getResp_app() {
		return resp_app;
	}

	public void setResp_app(String resp_app) {
		this.resp_app = resp_app;
	}

	public String getResp_key() {
		return resp_key;
	}

	public void setResp_key(String resp_key) {
		this.resp_key = resp_key;
	}

	public String getSecgrp_key() {
		return secgrp_key;
	}

	public void setSecgrp_key(String secgrp_key) {
		this.secgrp_key = secgrp_key;
	}

	public String getStart_func() {
		return start_func;
	}

	public void setStart_func(String start_func) {
		this.start_func = start_func;
	}

	public String getOther_params() {
		return other_params;
	}

	public void setOther_params(String other_params) {
		this.other_params = other_params;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getLaunchFormUrl() {
		return launchFormUrl;
	}

	public void setLaunchFormUrl(String launchFormUrl) {
		this.launchFormUrl = launchFormUrl;
	}

	/**
	 * Joins the two parts without a separator, so exactly one of them must supply the slash
	 * between them; a null part becomes the text "null" in the result.
	 */
	public String getOracleFormsApiUrl() {
		return getUrl() + getServletUri();
	}
}
