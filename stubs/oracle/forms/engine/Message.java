/*
 * Stand-in for the Forms client's engine Message, which no registry serves: an action code, a
 * handler and its properties in order. Each property's type code is taken from its value when it
 * is added: 2 a String[] and 8 a nested Message, as the Forms client numbers them; the others are
 * this stub's own.
 */
package oracle.forms.engine;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class Message {
	public static final int TYPE_NULL = 0, TYPE_STRING = 1, TYPE_STRING_ARRAY = 2, TYPE_INTEGER = 3,
			TYPE_BOOLEAN = 4, TYPE_BYTE = 5, TYPE_POINT = 6, TYPE_RECTANGLE = 7, TYPE_MESSAGE = 8;

	private final byte actionCode;
	private final int handlerClassId;
	private final int handlerId;
	private final List<Integer> propIds = new ArrayList<Integer>();
	private final List<Object> values = new ArrayList<Object>();
	private final List<Integer> types = new ArrayList<Integer>();

	public Message(byte actionCode, int handlerClassId, int handlerId) {
		this.actionCode = actionCode;
		this.handlerClassId = handlerClassId;
		this.handlerId = handlerId;
	}

	public void add(int propId, Object value) {
		propIds.add(propId);
		values.add(value);
		types.add(typeOf(value));
	}

	private static int typeOf(Object value) {
		if (value == null) return TYPE_NULL;
		if (value instanceof String) return TYPE_STRING;
		if (value instanceof String[]) return TYPE_STRING_ARRAY;
		if (value instanceof Integer) return TYPE_INTEGER;
		if (value instanceof Boolean) return TYPE_BOOLEAN;
		if (value instanceof Byte) return TYPE_BYTE;
		if (value instanceof Point) return TYPE_POINT;
		if (value instanceof Rectangle) return TYPE_RECTANGLE;
		if (value instanceof Message) return TYPE_MESSAGE;
		throw new IllegalArgumentException("No property type for " + value.getClass().getName());
	}

	public int size() {
		return propIds.size();
	}

	public int getPropertyAt(int i) {
		return propIds.get(i);
	}

	public Object getValueAt(int i) {
		return values.get(i);
	}

	public int getPropertyTypeAt(int i) {
		return types.get(i);
	}

	public byte getActionCode() {
		return actionCode;
	}

	public int getHandlerClassId() {
		return handlerClassId;
	}

	public int getHandlerId() {
		return handlerId;
	}
}
