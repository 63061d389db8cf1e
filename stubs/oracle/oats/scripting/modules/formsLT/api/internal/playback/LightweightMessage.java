/*
 * Stand-in for the Forms load-test runtime's LightweightMessage, which no registry serves: a
 * message type and its properties, kept in the order they are added.
 */
package oracle.oats.scripting.modules.formsLT.api.internal.playback;

import java.util.ArrayList;
import java.util.List;

import oracle.oats.scripting.modules.formsLT.shared.FormsID;

public class LightweightMessage {
	private final byte messageType;
	private final List<LightweightProperty> properties = new ArrayList<LightweightProperty>();

	public LightweightMessage(byte messageType) {
		this.messageType = messageType;
	}

	public void add(FormsID propId, Object value) {
		properties.add(new LightweightProperty(propId, value));
	}

	public byte getMessageType() {
		return messageType;
	}

	public List<LightweightProperty> getProperties() {
		return properties;
	}
}
