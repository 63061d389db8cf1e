package opkey.exceptions;

/**
 * Thrown when a step is asked of a session that is not logged in.
 */
public class AuthenticateException extends Exception {
	/**
	 * Steps throw this before sending, so no request goes out.
	 */
	public AuthenticateException() {
		super("The session is not logged in");
	}
}
