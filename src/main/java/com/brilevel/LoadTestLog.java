/*
 * Static logging helpers that write to the shared java.util.logging logger named "LTLog". The
 * one-argument form logs at FINE level. The overloads that take a session id log at INFO and do
 * not include the id in the message.
 */
package com.brilevel;

import java.util.UUID;
import java.util.logging.Logger;

public class LoadTestLog {
	private static Logger logger = Logger.getLogger("LTLog");

	public static void info(String message) {
		logger.fine(message);
	}

	public static void info(String message, UUID sessionId) {
		logger.info(message);
	}
	public static void info(int message, UUID sessionId) {
		logger.info(""+message);
	}
	public static void info(Object message, UUID sessionId) {
		logger.info(message.toString());
	}
}
