/*
 * Sends the initial connection message that opens a Forms server session for a user who has logged
 * in. connect checks the login and reads the per-session launch parameters from SessionManager. It
 * builds a server command line from them and packs it, with fixed display, color and font
 * settings, into a LightweightMessage. That message is converted to an engine Message under this
 * instance's controlId and handed to MessageSender, and the server's JSON replies are returned in
 * a passing ResultObject.
 */
package opkey.keywordapi;

import java.awt.Point;
import java.util.List;
import java.util.UUID;

import opkey.LTLog;
import opkey.MessageSender;
import opkey.ResultObject;
import opkey.SessionData;
import opkey.SessionManager;
import opkey.Utils;
import opkey.exceptions.AuthenticateException;

import oracle.forms.engine.Message;
import oracle.oats.scripting.modules.formsLT.api.internal.playback.LightweightMessage;
import oracle.oats.scripting.modules.formsLT.shared.FormsID;

import org.json.JSONObject;

public class ConnectionApi {
    private int controlId;
    /**
     * Stays -1 unless it is set by the two-argument constructor.
     */
    private int terminalResponseCode = -1;
    public ConnectionApi(int controlId) throws AuthenticateException {
        this.controlId = controlId;
    }

    public ConnectionApi(int controlId, int terminalResponseCode) {
        this.controlId = controlId;
        this.terminalResponseCode = terminalResponseCode;
    }

    /**
     * Throws AuthenticateException before doing any work if the session has not logged in.
     * serverPar is placed into SERVER_USER_PARAMS unchanged.
     */
    public ResultObject connect(String serverPar, UUID sessionId) throws Exception {
        Utils.checkLoginSucced(sessionId);

        SessionData sessionData = SessionManager.get().getSessionData(sessionId);
        String icx_ticket = sessionData.getIcx_ticket();
        String resp_app = sessionData.getResp_app();
        String resp_key = sessionData.getResp_key();
        String secgrp_key = sessionData.getSecgrp_key();
        String start_func = sessionData.getStart_func();
        String other_params = sessionData.getOther_params();
        String config = sessionData.getConfig();

        // Spaces in the responsibility key become ^, so "My Resp Key" turns into "My^Resp^Key"
        // before it goes inside the quoted resp value.
        resp_key = resp_key.replaceAll(" ", "^");

        // Session values are wrapped in single quotes; icx_ticket is prefixed with a dot, and resp
        // is written as resp_app/resp_key.
        String cmdLine = "server module=/media/APP/apps_data/apps/apps_st/appl/fnd/12.0.0/forms/US/FNDSCSGN  fndnam=APPS  config='" + config + "' icx_ticket='." + icx_ticket + "' resp='" + resp_app + "/" + resp_key + "' secgrp='" + secgrp_key + "' start_func='" + start_func + "' other_params='" + other_params + "'";
        // The session ticket is masked before logging
        LTLog.info(">>Connection Cmd Line " + cmdLine.replace("icx_ticket='." + icx_ticket + "'", "icx_ticket='.****'"), sessionId);

        ResultObject resObj = new ResultObject();
        // WINSYS_COLOR_ADD is added thirteen times below, once per color entry, in a fixed
        // sequence.
        LightweightMessage msg = new LightweightMessage((byte)2);
        msg.add(FormsID.INITIAL_VERSION, 1012003);
        msg.add(FormsID.INITIAL_RESOLUTION, new Point(96, 96));
        msg.add(FormsID.INITIAL_DISP_SIZE, new Point(1920, 1080));
        msg.add(FormsID.INITIAL_CMDLINE, cmdLine);
        msg.add(FormsID.INITIAL_COLOR_DEPTH, 256);
        msg.add(FormsID.WINSYS_COLOR_ADD, 0);
        msg.add(FormsID.WINSYS_COLOR_ADD, Byte.valueOf("-1"));
        msg.add(FormsID.WINSYS_COLOR_ADD, 65535);
        msg.add(FormsID.WINSYS_COLOR_ADD, 4210752);
        msg.add(FormsID.WINSYS_COLOR_ADD, 8421504);
        msg.add(FormsID.WINSYS_COLOR_ADD, 65280);
        msg.add(FormsID.WINSYS_COLOR_ADD, 12632256);
        msg.add(FormsID.WINSYS_COLOR_ADD, 16711935);
        msg.add(FormsID.WINSYS_COLOR_ADD, 16762880);
        msg.add(FormsID.WINSYS_COLOR_ADD, 16756655);
        msg.add(FormsID.WINSYS_COLOR_ADD, 16711680);
        msg.add(FormsID.WINSYS_COLOR_ADD, 16777215);
        msg.add(FormsID.WINSYS_COLOR_ADD, 16776960);
        msg.add(FormsID.FONT_NAME, "Dialog");
        msg.add(FormsID.FONT_SIZE, 900);
        msg.add(FormsID.FONT_STYLE, Byte.valueOf("0"));
        msg.add(FormsID.FONT_WEIGHT, Byte.valueOf("0"));
        msg.add(FormsID.INITIAL_SCALE_INFO, new Point(8, 18));
        msg.add(FormsID.WINSYS_REQUIREDVA_LIST, Boolean.TRUE);
        msg.add(FormsID.SERVER_USER_PARAMS, serverPar);
        Message message = Utils.createMessageFromLightweightMessage(controlId, msg);
        // The list of JSON replies becomes the response output, and the result is then marked as
        // passed and ended.
        List<JSONObject> out = new MessageSender().sendMessageToServer(message, 1, sessionId);
        resObj.setResponseOutput(out);
        resObj.setPass();
        resObj.end();
        return resObj;

    }

}
