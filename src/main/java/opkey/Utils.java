/*
 * Helpers that connect session state with the Forms engine message model. checkLoginSucced uses
 * the SessionManager singleton to refuse work for a session that has not logged in.
 * createMessageFromLightweightMessage turns a LightweightMessage built by keyword code into an
 * engine Message, recursing into nested messages. getJson and getXML go the other way: they walk a
 * Message's properties by index and write each value according to its runtime class, recursing
 * into nested messages. Both serializers share escapeXMLChar and the action-name and property-name
 * lookups, but they resolve property names against different FormsVersion values (Version12 and
 * Version11g).
 */
package opkey;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import opkey.exceptions.AuthenticateException;

import oracle.forms.engine.Message;
import oracle.oats.scripting.modules.formsLT.api.internal.playback.LightweightMessage;
import oracle.oats.scripting.modules.formsLT.api.internal.playback.LightweightProperty;
import oracle.oats.scripting.modules.formsLT.shared.FormsID;
import oracle.oats.scripting.modules.formsLT.shared.FormsVersion;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Throws AuthenticateException unless the SessionData stored under sessionId reports a
     * successful login, so callers run it before reading any session fields. The session must
     * already be registered in SessionManager, because the lookup result is dereferenced directly.
     */
    public static void checkLoginSucced(UUID sessionId) throws AuthenticateException {
        // Check whether current user/instance is logged in or not. If not, throw an error
        if (!SessionManager.get().getSessionData(sessionId).isLoginSucced()) {
            throw new AuthenticateException();
        }
    }

    /**
     * Maps a message action byte to a readable label for mActionString. Codes 0 to 8 have fixed
     * names, and any other value is printed as its decimal text, so 12 gives "12" and -1 gives
     * "-1".
     */
    private static String getWrappedMessageActionString(byte action) {
        switch (action) {
            case 0:
                return "MSG_UNKNOWN_ACTION";
            case 1:
                return "MSG_CREATE";
            case 2:
                return "MSG_UPDATE";
            case 3:
                return "MSG_DESTROY";
            case 4:
                return "MSG_GET";
            case 5:
                return "MSG_CREATE_DELTA";
            case 6:
                return "MSG_UPDATE_DELTA";
            case 7:
                return "MSG_CLIENT_GET";
            case 8:
                return "MSG_CLIENT_SET";
            default:
                return String.valueOf(action);
        }
    }

    /**
     * Replaces double quote, ampersand and less-than with their XML entities so the text can sit
     * inside a double-quoted attribute. Every other character is copied unchanged, and null comes
     * back as null. For example, a<"b becomes a&lt;&quot;b.
     */
    public static String escapeXMLChar(String theStringToBeConverted) {
        if (theStringToBeConverted == null) {
            return null;
        } else {
            StringBuilder aBuf = new StringBuilder(theStringToBeConverted.length());

            for (int anIdx = 0; anIdx < theStringToBeConverted.length(); ++anIdx) {
                switch (theStringToBeConverted.charAt(anIdx)) {
                    case '\"':
                        aBuf.append("&quot;");
                        break;
                    case '&':
                        aBuf.append("&amp;");
                        break;
                    case '<':
                        aBuf.append("&lt;");
                        break;
                    default:
                        aBuf.append(theStringToBeConverted.charAt(anIdx));
                }
            }

            return aBuf.toString();
        }
    }

    /**
     * A property id that has no FormsID is labelled with the literal text "null" instead of a
     * name.
     */
    private static String getMessagePropStringFromID(FormsID id) {
        return id == null ? "null" : id.getName();
    }

    /**
     * Builds {"message": {mActionString, mActionCode, mHandlerClassId, mHandlerId, properties}},
     * with one properties entry per message index, in index order. Each entry carries
     * actionString, action, a type naming the value's class, and value fields chosen by that
     * class.
     */
    public static JSONObject getJson(Message pMessage) {
        FormsVersion formsVersion = FormsVersion.Version12;

        JSONObject mainObject = new JSONObject();
        JSONObject mainActionObject = new JSONObject();
        // The inner object is attached before it is filled; JSONObject keeps the reference, so the
        // later puts still appear under "message".
        mainObject.put("message", mainActionObject);
        mainActionObject.put("mActionString", getWrappedMessageActionString(pMessage.getActionCode()));
        mainActionObject.put("mActionCode", pMessage.getActionCode());
        mainActionObject.put("mHandlerClassId", pMessage.getHandlerClassId());
        mainActionObject.put("mHandlerId", pMessage.getHandlerId());

        JSONArray propertiesArray = new JSONArray();

        for (int i = 0; i < pMessage.size(); i++) {
            int propId = pMessage.getPropertyAt(i);
            FormsID propFormsID = FormsID.getInstance(formsVersion, propId);
            Object propValue = pMessage.getValueAt(i);
            int propType = pMessage.getPropertyTypeAt(i);

            JSONObject property = new JSONObject();
            // Added to the array before being filled, which works for the same reason: the array
            // holds the reference and later puts show through it.
            propertiesArray.put(property);
            property.put("actionString", getMessagePropStringFromID(propFormsID));
            property.put("action", propId);

            // For property type 2 the real value is dropped and replaced by an empty String[].
            // Such an entry therefore gets type "[Ljava.lang.String;" and length 0, with no value
            // keys.
            if (propType == 2) {
                propValue = new String[0];
            }

            // Null values get type "null" and no value field at all.
            if (propValue == null) {
                property.put("type", "null");
            } else {
                // Type 8 is always labelled as a Forms engine Message whatever the value's runtime
                // class; the value itself is still written according to that runtime class below.
                if (propType == 8) {
                    property.put("type", "oracle.forms.engine.Message");
                } else {
                    property.put("type", propValue.getClass().getName());
                }

                if (propValue instanceof Integer || propValue instanceof Boolean || propValue instanceof Float || propValue instanceof Character || propValue instanceof Byte) {
                    property.put("value", propValue);
                } else if (propValue instanceof String) {
                    property.put("value", escapeXMLChar((String) propValue));
                } else if (propValue instanceof Date) {
                    // Dates are written as milliseconds since the epoch.
                    property.put("value", ((Date) propValue).getTime());
                } else if (propValue instanceof Point) {
                    // Point and Rectangle coordinates are taken from the double-returning getX,
                    // getY, getWidth and getHeight accessors.
                    property.put("pointx", ((Point) propValue).getX());
                    property.put("pointy", ((Point) propValue).getY());
                } else if (propValue instanceof Rectangle) {
                    property.put("topleftx", ((Rectangle) propValue).getX());
                    property.put("toplefty", ((Rectangle) propValue).getY());
                    property.put("width", ((Rectangle) propValue).getWidth());
                    property.put("height", ((Rectangle) propValue).getHeight());
                } else if (propValue instanceof Message) {
                    // Recurses into getJson, so the child's complete object, including its own
                    // "message" wrapper, is stored under this key.
                    property.put("messagesss", getJson((Message) propValue));
                } else {
                    // Only arrays are written below. Values of any other type get only "type",
                    // "actionString" and "action", with no value field.
                    if (propValue instanceof String[]) {
                        // Each element gets its own numbered key: ["a","b"] yields length 2,
                        // value0 "a" and value1 "b".
                        String[] data = (String[]) propValue;
                        property.put("length", data.length);

                        for (int j = 0; j < data.length; ++j) {
                            property.put("value" + j, escapeXMLChar(data[j]));
                        }
                    } else if (propValue instanceof byte[]) {
                        // Bytes are written as signed decimals joined by commas. For example, {1,
                        // -2, 3} gives length 3 and value "1,-2,3", and an empty array gives value
                        // "".
                        byte[] data = (byte[]) propValue;
                        property.put("length", data.length);
                        StringBuffer buffer = new StringBuffer();

                        for (int j = 0; j < data.length; ++j) {
                            buffer.append(data[j]);
                            if (j < data.length - 1) {
                                buffer.append(',');
                            }
                        }

                        property.put("value", buffer.toString());
                    }
                }
            }
        }

        mainActionObject.put("properties", propertiesArray);
        return mainObject;
    }

    /**
     * Writes the same information as getJson as CRLF-terminated XML: a Message element, one
     * Property element per message index, then a closing tag. A null message yields an empty
     * string. If any Throwable is raised, its stack trace is printed and the text built so far is
     * still returned.
     */
    public static String getXML(Message pMessage) {
        // mHandlerClassId is always written as 0 here, not read from the message.
        int handlerClassId = 0;
        FormsVersion formsVersion = FormsVersion.Version11g;
        if (pMessage != null) {
            StringBuilder buffer = new StringBuilder(512);

            try {
                buffer.append("<Message mActionString=\"");
                buffer.append(getWrappedMessageActionString(pMessage.getActionCode()));
                buffer.append("\" mActionCode=\"");
                buffer.append(pMessage.getActionCode());
                buffer.append("\" mHandlerClassId=\"");
                buffer.append(handlerClassId);
                buffer.append("\" mHandlerId=\"");
                buffer.append(pMessage.getHandlerId());
                buffer.append("\">\r\n");

                for (int i = 0; i < pMessage.size(); ++i) {
                    int propId = pMessage.getPropertyAt(i);
                    FormsID propFormsID = FormsID.getInstance(formsVersion, propId);
                    Object propValue = pMessage.getValueAt(i);
                    int propType = pMessage.getPropertyTypeAt(i);
                    buffer.append("<Property actionString=\"");
                    buffer.append(getMessagePropStringFromID(propFormsID));
                    buffer.append("\" action=\"");
                    buffer.append(propId);
                    buffer.append("\" type=\"");
                    // A null value closes the element right after type="null".
                    if (propValue == null) {
                        buffer.append("null\" />\r\n");
                    } else {
                        if (propType == 8) {
                            buffer.append("oracle.forms.engine.Message");
                        } else {
                            buffer.append(propValue.getClass().getName());
                        }

                        // The boxed Integer, Boolean, Float, Character and Byte values skip this
                        // block and are written through their toString in the final else.
                        if (!(propValue instanceof Integer) && !(propValue instanceof Boolean) && !(propValue instanceof Float) && !(propValue instanceof Character) && !(propValue instanceof Byte)) {
                            if (propValue instanceof String) {
                                buffer.append("\" value=\"");
                                buffer.append(escapeXMLChar((String) propValue));
                                buffer.append("\"/>\r\n");
                            } else if (propValue instanceof Date) {
                                buffer.append("\" value=\"");
                                buffer.append(((Date) propValue).getTime());
                                buffer.append("\"/>\r\n");
                            } else if (propValue instanceof Point) {
                                buffer.append("\" pointx=\"");
                                // getX and getY return double, so Point(96, 96) is written as
                                // pointx="96.0" pointy="96.0".
                                buffer.append(((Point) propValue).getX());
                                buffer.append("\" pointy=\"");
                                buffer.append(((Point) propValue).getY());
                                buffer.append("\"/>\r\n");
                            } else if (propValue instanceof Rectangle) {
                                buffer.append("\" topleftx=\"");
                                buffer.append(((Rectangle) propValue).getX());
                                buffer.append("\" toplefty=\"");
                                buffer.append(((Rectangle) propValue).getY());
                                buffer.append("\" width=\"");
                                buffer.append(((Rectangle) propValue).getWidth());
                                buffer.append("\" height=\"");
                                buffer.append(((Rectangle) propValue).getHeight());
                                buffer.append("\"/>\r\n");
                            } else if (propValue instanceof Message) {
                                // A nested Message becomes a child element: the Property start tag
                                // stays open, the recursive getXML output follows, and an explicit
                                // closing tag ends it.
                                buffer.append("\" >\r\n");
                                buffer.append(getXML((Message) propValue));
                                buffer.append("</Property>\r\n");
                            } else {
                                if (propValue instanceof String[]) {
                                    String[] data = (String[]) propValue;
                                    buffer.append("\" length=\"");
                                    buffer.append(data.length);

                                    for (int j = 0; j < data.length; ++j) {
                                        // Each element becomes its own attribute, so ["a","b"]
                                        // produces length="2" value0="a" value1="b".
                                        buffer.append("\" value").append(j).append("=\"");
                                        buffer.append(escapeXMLChar(data[j]));
                                    }

                                    buffer.append("\"/>\r\n");
                                } else if (propValue instanceof byte[]) {
                                    byte[] data = (byte[]) propValue;
                                    buffer.append("\" length=\"");
                                    buffer.append(data.length);
                                    buffer.append("\" value=\"");

                                    // Bytes are joined by commas the same way as in getJson, so
                                    // {1, -2, 3} gives value="1,-2,3".
                                    for (int j = 0; j < data.length; ++j) {
                                        buffer.append(data[j]);
                                        if (j < data.length - 1) {
                                            buffer.append(',');
                                        }
                                    }

                                    buffer.append("\"/>\r\n");
                                } else {
                                    // For an unknown type the Property element is closed with no
                                    // value, and an Error element follows it.
                                    buffer.append("\"/>\r\n<Error value=\"Unexpected property type " + propValue.getClass().getName() + "\"/>\r\n");
                                }
                            }
                        } else {
                            buffer.append("\" value=\"");
                            buffer.append(propValue);
                            buffer.append("\"/>\r\n");
                        }
                    }
                }

                buffer.append("</Message>\r\n");
            } catch (Throwable th) {
                th.printStackTrace();
            }

            return buffer.toString();
        } else {
            return "";
        }
    }

    /**
     * Creates a Message from the lightweight message's type, handler class 0 and controlId, then
     * copies every property in iterator order. Each property id is resolved to its Version12
     * numeric id. A LightweightMessage value is converted recursively with the same controlId
     * before it is added, and any other value is added as is.
     */
    public static Message createMessageFromLightweightMessage(int controlId, LightweightMessage lwMsg) {
        FormsVersion formsVersion = FormsVersion.Version12;
        int handlerClassId = 0;
        Message msg = new Message(lwMsg.getMessageType(), handlerClassId, controlId);
        Iterator<LightweightProperty> propertyIterator = lwMsg.getProperties().iterator();

        while (propertyIterator.hasNext()) {
            LightweightProperty lwProp = propertyIterator.next();

            if (lwProp.getValue() instanceof LightweightMessage) {
                LightweightMessage sub = (LightweightMessage) lwProp.getValue();
                Message data = createMessageFromLightweightMessage(controlId, sub);
                int propId = lwProp.getPropId().getVersionSpecificID(formsVersion);
                msg.add(propId, data);
            } else {
                int propId = lwProp.getPropId().getVersionSpecificID(formsVersion);
                // Each plain property id is logged under a fresh random UUID rather than a session
                // id, and a String[] value adds one more log line.
                LTLog.info(lwProp.getPropId(), UUID.randomUUID());
                if (lwProp.getValue() instanceof String[]) {
                    LTLog.info("String array found", UUID.randomUUID());
                }

                msg.add(propId, lwProp.getValue());
            }
        }

        return msg;
    }
}
