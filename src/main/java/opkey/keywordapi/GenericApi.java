/*
 * Turns a JSON array that describes Oracle Forms client messages into engine Message and
 * TerminalMessage objects and sends them to the server for a logged-in session, returning the
 * server's JSON replies in a ResultObject. The call method runs createMessages first, which also
 * writes the terminalResponseCode field, and then passes that field to MessageSender together with
 * the built list. The field is the only state shared between the two methods. callSimple skips the
 * conversion and hands the raw string to MessageSender. Both entry points check the session login
 * before anything else, so a failed check stops the call before any message is sent.
 */
package opkey.keywordapi;

import burp.BurpExtender;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import opkey.MessageSender;
import opkey.ResultObject;
import opkey.SessionData;
import opkey.SessionManager;
import opkey.Utils;

import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;
import oracle.oats.scripting.modules.formsLT.api.internal.playback.LightweightMessage;
import oracle.oats.scripting.modules.formsLT.shared.FormsID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericApi
{
	/**
	 * Response code taken from the last terminal entry that createMessages parsed. It starts at -1
	 * and is not reset on each parse, so an array with no terminal entry leaves the value from an
	 * earlier parse on this instance.
	 */
	int terminalResponseCode = -1;
	
	/**
	 * Sends the data string unchanged and marks the result passed once MessageSender returns. Any
	 * exception from the login check or the send reaches the caller, and no failing result is
	 * built.
	 */
	public ResultObject callSimple(String data,UUID sessionId) throws Exception
	{
		Utils.checkLoginSucced(sessionId);

		ResultObject resObj = new ResultObject();
		
		// No JSON parsing happens here, so the string's format is whatever sendStringMessage
		// accepts.
		List<JSONObject> out = new MessageSender().sendStringMessage(data,sessionId);
		resObj.setResponseOutput(out);		
		resObj.setPass();
		resObj.end();
		return resObj;
	}
	
	/**
	 * Builds the message list, prepares the session's extender, sends the list and stores the
	 * replies. createMessages must run before the send because it sets terminalResponseCode, which
	 * the send call reads.
	 */
	public ResultObject call(String data ,UUID sessionId) throws Exception
	{	
		Utils.checkLoginSucced(sessionId);
		
		ResultObject resObj = new ResultObject();
		// Throws on the first malformed entry, so nothing is sent for a partly invalid array.
		List<Object> msgs = createMessages(data);
		
		SessionData 	   sessionData   =   SessionManager.get().getSessionData(sessionId);
		BurpExtender 	   extender      =   sessionData.getBurpExtender();
		
		// The session's encryption key is copied onto the extender's rc4Key field before the send,
		// so the extender holds this session's key while the messages go out.
		extender.rc4Key = sessionData.getEncryptionKey();
		
		// terminalResponseCode was set by createMessages just above. With two terminal entries
		// carrying codes 3 and 5, the value passed here is 5.
		List<JSONObject> out = new MessageSender().sendMessageListToServer(msgs, terminalResponseCode,sessionId);
		
		// Replaces any output kept from the previous call on this session.
		sessionData.lastOutPutList = out;
		
		resObj.setResponseOutput(out);		
		resObj.setPass();
		resObj.end();
		return resObj;
	}
	
	/**
	 * Makes two passes over the array. The first pass only records the terminal response code, and
	 * the second builds one list item per entry, keeping array order. For example,
	 * [{"message":{...}}, {"msgType":"t","responseCode":5}] gives [Message, TerminalMessage(5)].
	 * An entry without "msgType" must hold a "message" object with "mHandlerId", "mActionCode",
	 * "mActionString" and "properties", or a JSONException is thrown.
	 */
	public List<Object> createMessages(String data) 
	{
		// Throws JSONException if data is not a JSON array. An empty array returns an empty list
		// and leaves terminalResponseCode unchanged.
		JSONArray array = new JSONArray(data);
		// entries carrying "msgType" are terminal messages; remember their response code
		for(int i =0;i<array.length();i++){
			JSONObject messageObject = array.getJSONObject(i);
				if(messageObject.has("msgType")){
					terminalResponseCode = messageObject.getInt("responseCode");
				}
		}
		List<Object> msgList = new ArrayList<>();
		
		for (int index = 0; index < array.length(); index++) {
			JSONObject obj = array.getJSONObject(index);
		
		// Whether an entry is treated as a Forms message or a terminal message depends only on
		// whether the "msgType" key is present. Its value is never read.
		if (!obj.has("msgType")){
			
		try	{
		JSONObject messageObject = obj.getJSONObject("message");
		
		int mHandlerId = messageObject.getInt("mHandlerId");

		int mActionCode = messageObject.getInt("mActionCode");

		// Read only to fail early when the field is missing
		messageObject.getString("mActionString");

		JSONArray propertiesArray = messageObject.getJSONArray("properties");
		
		// The action code is narrowed to a byte, so only its low 8 bits survive. For example, 300
		// becomes 44.
		LightweightMessage msg  = new LightweightMessage((byte)mActionCode);
				
		for (int i = 0; i < propertiesArray.length(); i++) {
			JSONObject propertyObject = propertiesArray.getJSONObject(i);
			String actionString = propertyObject.getString("actionString");
			int action = propertyObject.getInt("action");
			String type = propertyObject.getString("type");
			// Action names are matched case-insensitively. An unrecognised name is skipped
			// silently, while its "action" and "type" keys must still be present or the call
			// fails.
			if(actionString.equalsIgnoreCase("PRESSED")){
				msg.add(FormsID.PRESSED, null);
			}
			else if(actionString.equalsIgnoreCase("CANCEL")){
				msg.add(FormsID.CANCEL, null);
			}
			else if(actionString.equalsIgnoreCase("MOUSEUP")){
				
				// The nested key is spelled "messagesss" and must match that spelling exactly.
				// Nested actionString values are compared case-sensitively, unlike the outer
				// names.
				JSONObject nestedObject = propertyObject.getJSONObject("messagesss");
				JSONObject nestedMessage = nestedObject.getJSONObject("message");
				JSONArray nestedProperties = nestedMessage.getJSONArray("properties");
				
				int pointx = 0;
				int pointy = 0;
				int mod =0;
				
				// Coordinates and modifier default to 0 when their entries are absent. If an entry
				// repeats, the last one wins.
				for(int  childIndex = 0; childIndex < nestedProperties.length(); childIndex++){
					
				JSONObject childPropertyObject = nestedProperties.getJSONObject(childIndex);
				
				 if(childPropertyObject.getString("actionString").equals("MOUSEDOWN_POS")){
					
					 pointx = childPropertyObject.getInt("pointx");
					 pointy = childPropertyObject.getInt("pointy");
				}
				 if(childPropertyObject.getString("actionString").equals("MOUSEDOWN_MOD")){
						
					 mod = childPropertyObject.getInt("value");
					
				}
				}
				// The nested message reuses the outer action code and is attached as the value of
				// the MOUSEUP property.
				LightweightMessage mouseUpMessage  = new LightweightMessage((byte)mActionCode);
				mouseUpMessage.add(FormsID.MOUSEDOWN_POS, new Point(pointx,pointy));
				mouseUpMessage.add(FormsID.MOUSEDOWN_MOD, (byte)mod);
				msg.add(FormsID.MOUSEUP, mouseUpMessage);
			}
			else if(actionString.equalsIgnoreCase("MOUSEDOWN")){
				
				JSONObject nestedObject = propertyObject.getJSONObject("messagesss");
				JSONObject nestedMessage = nestedObject.getJSONObject("message");
				JSONArray nestedProperties = nestedMessage.getJSONArray("properties");
				
				int pointx = 0;
				int pointy = 0;
				int mod =0;
				
				for(int  childIndex = 0; childIndex < nestedProperties.length(); childIndex++){
					
				JSONObject childPropertyObject = nestedProperties.getJSONObject(childIndex);
				
				 if(childPropertyObject.getString("actionString").equals("MOUSEDOWN_POS")){
					
					 pointx = childPropertyObject.getInt("pointx");
					 pointy = childPropertyObject.getInt("pointy");
				}
				 if(childPropertyObject.getString("actionString").equals("MOUSEDOWN_MOD")){
						
					 mod = childPropertyObject.getInt("value");
					
				}
				}
				// Built the same way as the MOUSEUP branch above, but attached under MOUSEDOWN.
				LightweightMessage mouseDownMessage  = new LightweightMessage((byte)mActionCode);
				mouseDownMessage.add(FormsID.MOUSEDOWN_POS, new Point(pointx,pointy));
				mouseDownMessage.add(FormsID.MOUSEDOWN_MOD, (byte)mod);
				msg.add(FormsID.MOUSEDOWN, mouseDownMessage);
			
		}
			else  if(actionString.equalsIgnoreCase("VALUE")){
				// The type is matched by substring, so "java.lang.String" matches here. A type
				// that matches none of the three checks adds no VALUE property.
				if(type.contains("String")){
				String text = propertyObject.getString("value");
				msg.add(FormsID.VALUE, text);
				}
				
				if(type.contains("Integer")){
					int value = propertyObject.getInt("value");
					msg.add(FormsID.VALUE, value);
					}
				
				if(type.contains("Boolean")){
					boolean value = propertyObject.getBoolean("value");
					msg.add(FormsID.VALUE, value);
					}
				
			 }      
		
				else  if(actionString.equalsIgnoreCase("EVENT_MENU")){
					// Menu events carry a single integer read from "value".
					int mvalue = propertyObject.getInt("value");
					msg.add(FormsID.EVENT_MENU, mvalue);
					}
			else  if(actionString.equalsIgnoreCase("TAB_TOPPAGE")){
				msg.add(FormsID.TAB_TOPPAGE, propertyObject.getInt("value"));
				}
			
			else  if(actionString.equalsIgnoreCase("WINDOW_ACTIVATED")){
				msg.add(FormsID.WINDOW_ACTIVATED, propertyObject.getBoolean("value"));
				}
			else  if(actionString.equalsIgnoreCase("LOCATION")){
				// The JSON keys pointx and pointy become the Point's x and y. Several of the
				// branches below use the same mapping.
				int pointx = propertyObject.getInt("pointx");
				 int pointy = propertyObject.getInt("pointy");
				msg.add(FormsID.LOCATION, new Point(pointx,pointy));
				}
			else  if(actionString.equalsIgnoreCase("OUTERSIZE")){
				int pointx = propertyObject.getInt("pointx");
				 int pointy = propertyObject.getInt("pointy");
				msg.add(FormsID.OUTERSIZE, new Point(pointx,pointy));
				}
			else if(actionString.equalsIgnoreCase("CURSOR_POSITION")){
				 int position = propertyObject.getInt("value");
				msg.add(FormsID.CURSOR_POSITION, position);
				}
			else if(actionString.equalsIgnoreCase("CANVASORIGIN")){
				 
				int pointx = propertyObject.getInt("pointx");
				 int pointy = propertyObject.getInt("pointy");
				 Point p = new Point(pointx,pointy);
				msg.add(FormsID.CANVASORIGIN, p);
				}
			else if(actionString.equalsIgnoreCase("FOCUS")){
				boolean focus = propertyObject.getBoolean("value");
				msg.add(FormsID.FOCUS, focus);
				}
			else if(actionString.equalsIgnoreCase("SELECTION")){
				int pointx = propertyObject.getInt("pointx");
				 int pointy = propertyObject.getInt("pointy");
				 Point p = new Point(pointx,pointy);
				msg.add(FormsID.SELECTION,p);
				}
			else if(actionString.equalsIgnoreCase("SKEY")){
				int pointx = propertyObject.getInt("pointx");
				 int pointy = propertyObject.getInt("pointy");
				msg.add(FormsID.SKEY,new Point(pointx,pointy));
				}
			else if(actionString.equalsIgnoreCase("KEY")){
				int pointx = propertyObject.getInt("pointx");
				 int pointy = propertyObject.getInt("pointy");
				msg.add(FormsID.KEY,new Point(pointx,pointy));
				}
			else if(actionString.equalsIgnoreCase("VISIBLE")){
				boolean visible = propertyObject.getBoolean("value");
				msg.add(FormsID.VISIBLE, visible);
				}
				
		else if(actionString.equalsIgnoreCase("CUSTOM_GENERIC_PROPERTY")){
			// The array type is tested first because "[Ljava.lang.String;" also contains "String"
			// and would otherwise fall into the next branch. It always sends an empty String array
			// and ignores any "value".
			if(type.contains("[Ljava.lang.String;"))
				msg.add(FormsID.CUSTOM_GENERIC_PROPERTY, new String[0]);
			else if(type.contains("String")){
				// A missing "value" is allowed here and is sent as null. The other branches throw
				// on a missing value, which fails the call.
				String text = null;
				if(propertyObject.has("value"))
				 text = propertyObject.getString("value");
				msg.add(FormsID.CUSTOM_GENERIC_PROPERTY, text);
				}
			else if(type.contains("Integer")){
				int value = propertyObject.getInt("value");
				msg.add(FormsID.CUSTOM_GENERIC_PROPERTY, value);
				}
				
				else if(type.contains("Boolean")){
					boolean value = propertyObject.getBoolean("value");
					msg.add(FormsID.CUSTOM_GENERIC_PROPERTY, value);
					}
		}
		else if(actionString.equalsIgnoreCase("VISIBLERECT")){
			
			// Rectangle(width, height) puts the origin at 0,0, so only the size comes from the
			// JSON.
			int width = propertyObject.getInt("width");
			int height = propertyObject.getInt("height");
			msg.add(FormsID.VISIBLERECT, new Rectangle(width,height));
			}
		else if(actionString.equalsIgnoreCase("INITIAL_VERSION")){
			
			int value = propertyObject.getInt("value");
			msg.add(FormsID.INITIAL_VERSION, value);
			}
		else if(actionString.equalsIgnoreCase("INITIAL_RESOLUTION")){
			int pointx = propertyObject.getInt("pointx");
			 int pointy = propertyObject.getInt("pointy");
			msg.add(FormsID.INITIAL_RESOLUTION, new Point(pointx,pointy));
			}
		else if(actionString.equalsIgnoreCase("INITIAL_DISP_SIZE")){
			int pointx = propertyObject.getInt("pointx");
			 int pointy = propertyObject.getInt("pointy");
			msg.add(FormsID.INITIAL_DISP_SIZE, new Point(pointx,pointy));
			}
		else  if(actionString.equalsIgnoreCase("INITIAL_CMDLINE")){
			String text = propertyObject.getString("value");
			msg.add(FormsID.INITIAL_CMDLINE, text);
			}
		
		else  if(actionString.equalsIgnoreCase("INITIAL_COLOR_DEPTH")){
			int value = propertyObject.getInt("value");
			msg.add(FormsID.INITIAL_COLOR_DEPTH, value);
			}
		
		else  if(actionString.equalsIgnoreCase("WINSYS_COLOR_ADD")){
			
			if(type.contains("Byte")){
				// The cast keeps the low 8 bits. For example, a value of 200 is sent as the byte
				// -56. Without "Byte" in the type, the full int is sent.
				byte value = (byte) propertyObject.getInt("value");
				msg.add(FormsID.WINSYS_COLOR_ADD, value);
			}else{
				int value = propertyObject.getInt("value");
				msg.add(FormsID.WINSYS_COLOR_ADD, value);
			}
			
			}else  if(actionString.equalsIgnoreCase("FONT_NAME")){
			String text = propertyObject.getString("value");
			msg.add(FormsID.FONT_NAME, text);
			}
		else  if(actionString.equalsIgnoreCase("FONT_SIZE")){
			int value = propertyObject.getInt("value");
			msg.add(FormsID.FONT_SIZE, value);
			}
		else  if(actionString.equalsIgnoreCase("FONT_STYLE")){
			
			// Byte and int values are chosen the same way as in WINSYS_COLOR_ADD.
			if(type.contains("Byte")){
				byte value = (byte) propertyObject.getInt("value");
				msg.add(FormsID.FONT_STYLE, value);
			}else{
				int value = propertyObject.getInt("value");
				msg.add(FormsID.FONT_STYLE, value);
			}
			
			}
		else  if(actionString.equalsIgnoreCase("FONT_WEIGHT")){
			
			if(type.contains("Byte")){
				byte value = (byte) propertyObject.getInt("value");
				msg.add(FormsID.FONT_WEIGHT, value);
			}else{
				int value = propertyObject.getInt("value");
				msg.add(FormsID.FONT_WEIGHT, value);
			}
			
			}
		else  if(actionString.equalsIgnoreCase("INITIAL_SCALE_INFO")){
			int pointx = propertyObject.getInt("pointx");
			 int pointy = propertyObject.getInt("pointy");
			msg.add(FormsID.INITIAL_SCALE_INFO, new Point(pointx,pointy));
			}
		else  if(actionString.equalsIgnoreCase("WINSYS_REQUIREDVA_LIST")){
			boolean value = propertyObject.getBoolean("value");
			msg.add(FormsID.WINSYS_REQUIREDVA_LIST, value);
			}
			else if(actionString.equalsIgnoreCase("SERVER_USER_PARAMS")){
			String text = propertyObject.getString("value");
			msg.add(FormsID.SERVER_USER_PARAMS, text);
			}else  if(actionString.equalsIgnoreCase("LOV_SELECTION")){
			int value = propertyObject.getInt("value");
			msg.add(FormsID.LOV_SELECTION, value);
			}
			
			else if(actionString.equalsIgnoreCase("LOV_FIND_VAL")){
			String text = propertyObject.getString("value");
			msg.add(FormsID.LOV_FIND_VAL, text);
			}

		else  if(actionString.equalsIgnoreCase("CUSTOM_FLEXWINDOW_PROPERTY_FUNCTION")){
			
			// These are three separate checks rather than an else-if chain, so each one that
			// matches the type adds its own property.
			if(type.contains("String")){
				msg.add(FormsID.CUSTOM_FLEXWINDOW_PROPERTY_FUNCTION, propertyObject.getString("value"));
				}
			if(type.contains("Integer")){
				msg.add(FormsID.CUSTOM_FLEXWINDOW_PROPERTY_FUNCTION, propertyObject.getInt("value"));
				}
			if(type.contains("Boolean")){
				msg.add(FormsID.CUSTOM_FLEXWINDOW_PROPERTY_FUNCTION, propertyObject.getBoolean("value"));
				}
			}
		else  if(actionString.equalsIgnoreCase("CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT")){
			
			if(type.contains("String")){
				msg.add(FormsID.CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT, propertyObject.getString("value"));
				}
			if(type.contains("Integer")){
				msg.add(FormsID.CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT, propertyObject.getInt("value"));
				}
			if(type.contains("Boolean")){
				msg.add(FormsID.CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT, propertyObject.getBoolean("value"));
				}
			}
		else  if(actionString.equalsIgnoreCase("LOV_REQUEST_ROW")){
			int pointx = propertyObject.getInt("pointx");
			 int pointy = propertyObject.getInt("pointy");
			msg.add(FormsID.LOV_REQUEST_ROW, new Point(pointx,pointy));
			}
		else  if(actionString.equalsIgnoreCase("HEARTBEAT")){
			// HEARTBEAT, like PRESSED and CANCEL, is added with a null value, so only the property
			// itself is sent.
			msg.add(FormsID.HEARTBEAT, null);
			}
		else  if(actionString.equalsIgnoreCase("WINDOW_CLOSE")){
			msg.add(FormsID.WINDOW_CLOSE, propertyObject.getBoolean("value"));
			}
						
		}
				// The handler id only takes effect here, where the lightweight message becomes an
				// engine Message.
				Message message = Utils.createMessageFromLightweightMessage(mHandlerId, msg);
				msgList.add(message);
					}
				catch(Exception e){
					// The trace is printed and the same exception is rethrown, so the whole parse
					// fails, not just this entry.
					e.printStackTrace();
					throw e;
				}
		}
		else {
			   
				// The terminal code is read again for each terminal entry, so every
				// TerminalMessage carries its own code even though the field keeps only the last
				// one.
				int tmcode = obj.getInt("responseCode");
				TerminalMessage tm = new TerminalMessage(tmcode);
				msgList.add(tm);
				
				}
		}
	return msgList;
	}
}
