/*
 * Checks GenericApi.createMessages, which turns a JSON batch into Message and TerminalMessage
 * objects in order.
 */
package opkey.keywordapi;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.util.List;

import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;
import oracle.oats.scripting.modules.formsLT.shared.FormsID;
import oracle.oats.scripting.modules.formsLT.shared.FormsVersion;

import org.json.JSONException;
import org.junit.Test;

public class GenericApiTest {

	@Test
	public void createMessagesBuildsNestedAndTerminalMessages() {
		GenericApi api = new GenericApi();
		List<Object> messages = api.createMessages("["
				+ "{message:{mHandlerId:5,mActionCode:2,mActionString:'MSG_UPDATE',properties:["
				+ "{actionString:'MOUSEUP',action:5,type:'oracle.forms.engine.Message',messagesss:{message:{properties:["
				+ "{actionString:'MOUSEDOWN_POS',pointx:3,pointy:4},{actionString:'MOUSEDOWN_MOD',value:2}]}}}]}},"
				+ "{msgType:'TerminalMessage',responseCode:7}]");

		assertEquals(2, messages.size());
		Message message = (Message) messages.get(0);
		assertEquals(5, message.getHandlerId());
		assertEquals(FormsID.MOUSEUP.getVersionSpecificID(FormsVersion.Version12), message.getPropertyAt(0));
		Message mouse = (Message) message.getValueAt(0);
		assertEquals(new Point(3, 4), mouse.getValueAt(0));
		assertEquals((byte) 2, mouse.getValueAt(1));
		assertEquals(7, ((TerminalMessage) messages.get(1)).getResponseCode());
		assertEquals(7, api.terminalResponseCode);
	}

	@Test(expected = JSONException.class)
	public void anEntryMissingAKeyFailsTheWholeBatch() {
		new GenericApi().createMessages("[{message:{mHandlerId:6,mActionCode:2,properties:[]}},"
				+ "{message:{mHandlerId:5,mActionCode:2,mActionString:'MSG_UPDATE',properties:[]}}]");
	}
}
