/*
 * Stand-in for the Forms load-test runtime's LightweightProperty, which no registry serves: one
 * property of a LightweightMessage.
 */
package oracle.oats.scripting.modules.formsLT.api.internal.playback;

import oracle.oats.scripting.modules.formsLT.shared.FormsID;

public class LightweightProperty {
	private final FormsID propId;
	private final Object value;

	public LightweightProperty(FormsID propId, Object value) {
		this.propId = propId;
		this.value = value;
	}

	public FormsID getPropId() {
		return propId;
	}

	public Object getValue() {
		return value;
	}
}
