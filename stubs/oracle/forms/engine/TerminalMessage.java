/*
 * Stand-in for the Forms client's TerminalMessage, which no registry serves: it closes a batch of
 * messages with a response code.
 */
package oracle.forms.engine;

public class TerminalMessage {
	private final int responseCode;

	public TerminalMessage(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
