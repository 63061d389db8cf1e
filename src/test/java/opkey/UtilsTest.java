/*
 * Checks how Utils.getJson and Utils.getXML render a nested Message, a String array, a Point and a
 * string that needs escaping.
 */
package opkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import oracle.forms.engine.Message;
import oracle.oats.scripting.modules.formsLT.shared.FormsID;
import oracle.oats.scripting.modules.formsLT.shared.FormsVersion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest {

	/**
	 * Property numbers are taken for Forms version 12, the version every test here uses.
	 */
	static int id(FormsID formsId) {
		return formsId.getVersionSpecificID(FormsVersion.Version12);
	}

	@Test
	public void jsonAndXmlShowNestedAndArrayValues() {
		Message mouse = new Message((byte) 2, 0, 9);
		mouse.add(id(FormsID.MOUSEDOWN_POS), new Point(1, 2));
		Message message = new Message((byte) 2, 3, 9);
		message.add(id(FormsID.MOUSEUP), mouse);
		message.add(id(FormsID.CUSTOM_GENERIC_PROPERTY), new String[] { "a", "b" });
		message.add(id(FormsID.VALUE), "x<y");

		JSONObject json = Utils.getJson(message).getJSONObject("message");
		assertEquals(3, json.getInt("mHandlerClassId"));
		JSONArray properties = json.getJSONArray("properties");
		JSONObject nested = properties.getJSONObject(0);
		assertEquals("MOUSEUP", nested.getString("actionString"));
		assertEquals("oracle.forms.engine.Message", nested.getString("type"));
		assertEquals(2, nested.getJSONObject("messagesss").getJSONObject("message").getJSONArray("properties")
				.getJSONObject(0).getInt("pointy"));
		assertEquals(0, properties.getJSONObject(1).getInt("length"));
		assertEquals("x&lt;y", properties.getJSONObject(2).getString("value"));

		String xml = Utils.getXML(message);
		assertTrue(xml, xml.startsWith("<Message mActionString=\"MSG_UPDATE\" mActionCode=\"2\" mHandlerClassId=\"0\" mHandlerId=\"9\">\r\n"
				+ "<Property actionString=\"MOUSEUP\" action=\"" + id(FormsID.MOUSEUP) + "\" type=\"oracle.forms.engine.Message\" >\r\n<Message "));
		assertTrue(xml, xml.contains("pointx=\"1.0\" pointy=\"2.0\"/>\r\n</Message>\r\n</Property>\r\n"));
		assertTrue(xml, xml.contains("type=\"[Ljava.lang.String;\" length=\"2\" value0=\"a\" value1=\"b\"/>"));
		assertTrue(xml, xml.endsWith("type=\"java.lang.String\" value=\"x&lt;y\"/>\r\n</Message>\r\n"));
	}
}
