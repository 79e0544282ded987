/*
 * Stand-in for the broker's plug-in API (not the broker itself): the exception its calls throw.
 */
package com.ibm.broker.plugin;

public class MbException extends Exception {
	public MbException(String text) {
		super(text);
	}

	public MbException(String text, Throwable cause) {
		super(text, cause);
	}
}
