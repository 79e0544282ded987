/*
 * Stand-in for the broker's plug-in API: the broker log. Each entry is printed to standard error
 * as its level, message source, key and inserts.
 */
package com.ibm.broker.plugin;

import java.util.Arrays;

public class MbService {
	public static void logError(Object source, String method, String messageSource, String messageKey,
			String traceText, Object[] inserts) {
		log("ERROR", messageSource, messageKey, inserts);
	}

	public static void logWarning(Object source, String method, String messageSource, String messageKey,
			String traceText, Object[] inserts) {
		log("WARNING", messageSource, messageKey, inserts);
	}

	public static void logInformation(Object source, String method, String messageSource, String messageKey,
			String traceText, Object[] inserts) {
		log("INFORMATION", messageSource, messageKey, inserts);
	}

	private static void log(String level, String messageSource, String messageKey, Object[] inserts) {
		System.err.println(level + " " + messageSource + " " + messageKey + " " + Arrays.toString(inserts));
	}
}
