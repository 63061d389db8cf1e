/*
 * Checks how ResponseFilter names and numbers the records of a reply, and when it aborts. Replies
 * are stub Messages turned into JSON through Utils.getJson.
 */
package opkey;

import static opkey.UtilsTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import oracle.forms.engine.Message;
import oracle.oats.scripting.modules.formsLT.shared.FormsID;

import org.json.JSONObject;
import org.junit.Test;

public class ResponseFilterTest {

	static JSONObject reply(int handlerId, FormsID property, Object value) {
		Message message = new Message((byte) 2, 0, handlerId);
		message.add(id(property), value);
		return Utils.getJson(message);
	}

	@Test
	public void namesByAccessibilityDescriptionAndNumbersPerCall() throws Exception {
		ResponseFilter filter = new ResponseFilter();
		List<JSONObject> records = filter.filterResponse(Arrays.asList(reply(12, FormsID.ACCESSIBILITY_DESC, "First Name"),
				reply(12, FormsID.VALUE, "Ann"), reply(12, FormsID.VALUE, "Bob"), reply(13, FormsID.VALUE, "x")), true, UUID.randomUUID());
		assertEquals(3, records.size());
		assertEquals("First Name", records.get(0).getString("name"));
		assertEquals("First_Name_1", records.get(0).getString("opkeyid"));
		assertEquals("Bob", records.get(1).getString("value"));
		assertEquals("First_Name_2", records.get(1).getString("opkeyid"));
		assertEquals("13_1", records.get(2).getString("opkeyid"));

		records = filter.filterResponse(Arrays.asList(reply(12, FormsID.CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT, "Cy")), true, UUID.randomUUID());
		assertEquals("First_Name_1", records.get(0).getString("opkeyid"));
	}

	@Test
	public void abortsOnAppMessageOnlyAfterAnError() throws Exception {
		ResponseFilter filter = new ResponseFilter();
		assertEquals(2, filter.filterResponse(Arrays.asList(reply(1, FormsID.VALUE, "APP-FND-1 note"),
				reply(1, FormsID.VALUE, "error")), true, UUID.randomUUID()).size());
		try {
			filter.filterResponse(Arrays.asList(reply(1, FormsID.VALUE, "Error"), reply(2, FormsID.VALUE, "APP-FND-2 failed")),
					true, UUID.randomUUID());
			fail();
		} catch (Exception e) {
			assertEquals("APP-FND-2 failed", e.getMessage());
		}
	}
}
