/*
 * Stand-in for the MQ classes for Java: a queue manager connection. No queue manager can be had
 * here, so connecting always fails with MQException.
 */
package com.ibm.mq;

public class MQQueueManager {
	public MQQueueManager(String name) throws MQException {
		throw new MQException("No queue manager " + name + " is reachable from this stand-in");
	}

	public void inquire(int[] selectors, int[] intAttrs, byte[] charAttrs) throws MQException {
		throw new MQException("Not connected");
	}

	public void disconnect() throws MQException {
	}
}
