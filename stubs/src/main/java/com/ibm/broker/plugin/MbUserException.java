/*
 * Stand-in for the broker's plug-in API: the exception a node throws with a message key and
 * inserts. Its text shows the source, the key and the inserts.
 */
package com.ibm.broker.plugin;

import java.util.Arrays;

public class MbUserException extends MbException {
	public MbUserException(Object source, String method, String messageSource, String messageKey,
			String traceText, Object[] inserts) {
		super(messageSource + " " + messageKey + " " + Arrays.toString(inserts) + " (" + method + ")");
	}
}
