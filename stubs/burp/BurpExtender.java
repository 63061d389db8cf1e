/*
 * Stand-in for the Forms wire codec, which no registry serves. Messages are written in this stub's
 * own simple binary form and encrypted with RC4 keyed with rc4Key, one continuous stream for each
 * extender; a new stream starts only when rc4Key changes. A reply body may end in the middle of a
 * message: the unread tail is kept and completed by the next body.
 */
package burp;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import opkey.Utils;
import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;

import org.json.JSONObject;

public class BurpExtender {
	private static final int TAG_TERMINAL = 0, TAG_MESSAGE = 1;

	public byte[] rc4Key;
	private byte[] cipherKey;
	private Cipher cipher;
	private final ByteArrayOutputStream unread = new ByteArrayOutputStream();

	public byte[] convertMessageIntoEncryptedBytes(Message message, int terminalRespCode)
			throws IOException, GeneralSecurityException {
		return convertMessagesIntoEncryptedBytes(Collections.<Object>singletonList(message), terminalRespCode);
	}

	public byte[] convertMessagesIntoEncryptedBytes(List<Object> messages, int terminalRespCode)
			throws IOException, GeneralSecurityException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Object last = null;
		for (Object message : messages) {
			if (message instanceof TerminalMessage) {
				out.writeByte(TAG_TERMINAL);
				out.writeInt(((TerminalMessage) message).getResponseCode());
			} else if (message instanceof Message) {
				out.writeByte(TAG_MESSAGE);
				writeMessage(out, (Message) message);
			}
			last = message;
		}
		if (!(last instanceof TerminalMessage)) {
			out.writeByte(TAG_TERMINAL);
			out.writeInt(terminalRespCode);
		}
		return crypt(bytes.toByteArray());
	}

	public List<JSONObject> decryptResponseBody(byte[] body) throws IOException, GeneralSecurityException {
		unread.write(crypt(body));
		byte[] plain = unread.toByteArray();
		unread.reset();
		ByteArrayInputStream bytes = new ByteArrayInputStream(plain);
		DataInputStream in = new DataInputStream(bytes);
		List<JSONObject> out = new ArrayList<JSONObject>();
		while (bytes.available() > 0) {
			bytes.mark(0);
			try {
				if (in.readByte() == TAG_TERMINAL) {
					in.readInt();
				} else {
					out.add(Utils.getJson(readMessage(in)));
				}
			} catch (EOFException e) {
				bytes.reset();
				break;
			}
		}
		unread.write(plain, plain.length - bytes.available(), bytes.available());
		return out;
	}

	private byte[] crypt(byte[] data) throws GeneralSecurityException {
		if (cipher == null || !Arrays.equals(cipherKey, rc4Key)) {
			cipherKey = rc4Key.clone();
			cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cipherKey, "ARCFOUR"));
		}
		byte[] out = cipher.update(data);
		return out == null ? new byte[0] : out;
	}

	private static void writeMessage(DataOutputStream out, Message message) throws IOException {
		out.writeByte(message.getActionCode());
		out.writeInt(message.getHandlerClassId());
		out.writeInt(message.getHandlerId());
		out.writeInt(message.size());
		for (int i = 0; i < message.size(); i++) {
			int type = message.getPropertyTypeAt(i);
			Object value = message.getValueAt(i);
			out.writeInt(message.getPropertyAt(i));
			out.writeByte(type);
			switch (type) {
			case Message.TYPE_STRING:
				writeString(out, (String) value);
				break;
			case Message.TYPE_STRING_ARRAY:
				String[] strings = (String[]) value;
				out.writeInt(strings.length);
				for (String string : strings) {
					writeString(out, string);
				}
				break;
			case Message.TYPE_INTEGER:
				out.writeInt((Integer) value);
				break;
			case Message.TYPE_BOOLEAN:
				out.writeBoolean((Boolean) value);
				break;
			case Message.TYPE_BYTE:
				out.writeByte((Byte) value);
				break;
			case Message.TYPE_POINT:
				out.writeInt(((Point) value).x);
				out.writeInt(((Point) value).y);
				break;
			case Message.TYPE_RECTANGLE:
				Rectangle rectangle = (Rectangle) value;
				out.writeInt(rectangle.x);
				out.writeInt(rectangle.y);
				out.writeInt(rectangle.width);
				out.writeInt(rectangle.height);
				break;
			case Message.TYPE_MESSAGE:
				writeMessage(out, (Message) value);
				break;
			default:
				break;
			}
		}
	}

	private static Message readMessage(DataInputStream in) throws IOException {
		Message message = new Message(in.readByte(), in.readInt(), in.readInt());
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			int propId = in.readInt();
			Object value = null;
			switch (in.readByte()) {
			case Message.TYPE_STRING:
				value = readString(in);
				break;
			case Message.TYPE_STRING_ARRAY:
				String[] strings = new String[in.readInt()];
				for (int j = 0; j < strings.length; j++) {
					strings[j] = readString(in);
				}
				value = strings;
				break;
			case Message.TYPE_INTEGER:
				value = in.readInt();
				break;
			case Message.TYPE_BOOLEAN:
				value = in.readBoolean();
				break;
			case Message.TYPE_BYTE:
				value = in.readByte();
				break;
			case Message.TYPE_POINT:
				value = new Point(in.readInt(), in.readInt());
				break;
			case Message.TYPE_RECTANGLE:
				value = new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
				break;
			case Message.TYPE_MESSAGE:
				value = readMessage(in);
				break;
			default:
				break;
			}
			message.add(propId, value);
		}
		return message;
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
