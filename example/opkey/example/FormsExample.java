package opkey.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import opkey.ResultObject;
import opkey.SessionData;
import opkey.SessionManager;
import opkey.keywordapi.ConnectionApi;
import opkey.keywordapi.GenericApi;

/**
 * A caller of the library: it opens a session, connects, replays a batch of recorded messages and
 * polls once with NULLPOST, printing each result.
 * Arguments: the server's base URL, the session's RC4 key in hex and the path of a JSON batch.
 */
public class FormsExample {

	/**
	 * Does the caller's part: fills the session and registers it. setLoginSucced(true) stands in
	 * for the caller's own sign-in, which gives the cookie, the key and the EBS fields.
	 */
	public static UUID openSession(String baseUrl, String keyHex) {
		// Two hex digits make one byte, so "0a1b" gives {0x0a, 0x1b}; an odd last digit is dropped
		// and a non-hex pair throws NumberFormatException.
		byte[] key = new byte[keyHex.length() / 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
		}
		SessionData sessionData = new SessionData();
		sessionData.setUrl(baseUrl);
		sessionData.setServletUri("/forms/lservlet");
		sessionData.setProdCookie("JSESSIONID=" + UUID.randomUUID());
		sessionData.setEncryptionKey(key);
		sessionData.setIcx_ticket("example-ticket");
		sessionData.setResp_app("SYSADMIN");
		sessionData.setResp_key("SYSTEM ADMINISTRATOR");
		sessionData.setSecgrp_key("STANDARD");
		sessionData.setStart_func("FND_FNDSCAUS");
		sessionData.setConfig("example");
		sessionData.setLoginSucced(true);
		// Steps find the session by this id, not by the cookie.
		UUID sessionId = UUID.randomUUID();
		SessionManager.get().addSessionData(sessionId, sessionData);
		return sessionId;
	}

	public static void main(String[] args) throws Exception {
		// Arguments are the base URL, the key in hex and the batch path, in that order.
		UUID sessionId = openSession(args[0], args[1]);
		String batch = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
		// Each step throws AuthenticateException for a logged-out session, and IOException for an
		// ifError reply other than a pending one.
		print("connect", new ConnectionApi(1).connect("", sessionId));
		print("call", new GenericApi().call(batch, sessionId));
		print("callSimple", new GenericApi().callSimple("NULLPOST", sessionId));
	}

	private static void print(String step, ResultObject result) {
		System.out.println(step + ": " + (result.isPass() ? "pass" : "fail") + " " + result.getResponseOutput());
	}
}
