/*
 * Stand-in for the MQ classes for Java: the exception of a failed MQ call.
 */
package com.ibm.mq;

public class MQException extends Exception {
	public MQException(String text) {
		super(text);
	}
}
