/*
 * Stand-in for the Forms load-test runtime's IfError, which no registry serves: an error the Forms
 * servlet reported, its type and detailed message.
 */
package oracle.oats.scripting.modules.formsLT.api.internal.playback;

public class IfError {
	private final IfErrorType type;
	private final String detailedMessage;

	public IfError(IfErrorType type, String detailedMessage) {
		this.type = type;
		this.detailedMessage = detailedMessage;
	}

	public IfErrorType getType() {
		return type;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}
}
