/*
 * Stand-in for the broker's plug-in API: thrown when a read-only message tree is changed.
 */
package com.ibm.broker.plugin;

public class MbReadOnlyMessageException extends MbException {
	public MbReadOnlyMessageException(String text) {
		super(text);
	}
}
