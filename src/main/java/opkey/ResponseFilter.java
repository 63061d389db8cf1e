/*
 * Turns decrypted forms messages into flat records with name, opkeyid and value, one for each
 * VALUE or CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT property. Names come from ACCESSIBILITY_DESC
 * properties, which are remembered by handler id for the life of the filter; that is why one
 * instance is kept per session. A value equal to "error", followed by a value containing "APP-",
 * aborts the call with an exception.
 */
package opkey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseFilter {
	// Mapping for ID and Name of element
	private Map<Integer,String> accesibilityElements = new HashMap<>();
	
	/**
	 * Indexes count repeats of a name within one call and restart at 1 on the next call. For
	 * example, two values for handler 12, which has no description, get opkeyids 12_1 and 12_2.
	 */
	public List<JSONObject> filterResponse(List<JSONObject> jsonObjects, boolean isplayback, UUID sessionId) throws Exception {
		List<JSONObject> outs = new ArrayList<JSONObject>();
		Map<String, Integer> attrMaps = new HashMap<>();
		boolean errormessageFound =false;
		for (JSONObject object : jsonObjects) {
			JSONObject messageObject = object.getJSONObject("message");
			int mHandlerId = messageObject.getInt("mHandlerId");
			// Read only to fail early when a field is missing
			messageObject.getInt("mActionCode");
			messageObject.getString("mActionString");
			JSONArray propertiesArray = messageObject.getJSONArray("properties");
			for (int i = 0; i < propertiesArray.length(); i++) {
				JSONObject propertyObject = propertiesArray.getJSONObject(i);
				String actionString = propertyObject.getString("actionString");
				propertyObject.getInt("action");
				String type = propertyObject.getString("type");
				String value = "";
				if (propertyObject.has("value")) {
					if (type.contains("String"))
						value = propertyObject.getString("value");
					if (type.contains("Integer"))
						value = String.valueOf(propertyObject.getInt("value"));
					if (type.contains("Boolean"))
						value = String.valueOf(propertyObject.getBoolean("value"));
				}
				// Coordinates are appended to any value: pointx 10 and pointy 20 with no value
				// give "10 20".
				if (propertyObject.has("pointx"))
					value = value + String.valueOf(propertyObject.getInt("pointx"));
				if (propertyObject.has("pointy"))
					value = value + " " + String.valueOf(propertyObject.getInt("pointy"));

				if (actionString.equalsIgnoreCase("ACCESSIBILITY_DESC")) {
					// The first description for a handler wins, and later ones are ignored; a
					// value that came earlier in the same call keeps its numeric name.
					if (!accesibilityElements.containsKey(mHandlerId)) {
						accesibilityElements.put(mHandlerId, value);
					}

				} else if (actionString.equalsIgnoreCase("VALUE")
						|| actionString.equalsIgnoreCase("CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT")) {
					String attrName = "" + mHandlerId;
					if (accesibilityElements.containsKey(mHandlerId)) {
						attrName = accesibilityElements.get(mHandlerId);
					}
					JSONObject outObject = new JSONObject();
					outObject.put("name", attrName);
					int index = 1;
					if (!attrMaps.containsKey(attrName)) {
						attrMaps.put(attrName, index);
					} else {
						index = attrMaps.get(attrName);
						index += 1;
						attrMaps.remove(attrName);
						attrMaps.put(attrName, index);
					}
					// Once an "error" value is seen, the flag stays set for the rest of the call,
					// so any later value containing APP- is thrown as the exception message.
					if(value.equalsIgnoreCase("error")) {
						errormessageFound = true;
					}
					if(errormessageFound && value.contains("APP-")) {
						
						throw new Exception(value);
					}
					// Spaces become underscores: the third "Order Number" value gets opkeyid
					// Order_Number_3.
					outObject.put("opkeyid", attrName.replaceAll(" ", "_") + "_" + index);
					outObject.put("value", value);
					outs.add(outObject);
				}

			}
		}
		return outs;
	}
}
