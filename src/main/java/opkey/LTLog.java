/*
 * Static helpers that print log messages to standard output. The overloads that take a session id
 * append two spaces and the id, so lines from different sessions can be told apart.
 */
package opkey;

import java.util.UUID;
import java.util.logging.Logger;

public class LTLog {
	private static Logger logger = Logger.getLogger("LTLog");

	public static void info(String message) {
		System.out.println(message);
	}

	public static void info(String message, UUID sessionId) {
		System.out.println(message +"  "+sessionId);
	}
	public static void info(int message, UUID sessionId) {
		System.out.println(message +"  "+sessionId);
	}
	public static void info(Object message, UUID sessionId) {
		System.out.println(message.toString() +"  "+sessionId);
	}
}
