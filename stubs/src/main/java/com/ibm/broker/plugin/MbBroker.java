/*
 * Stand-in for the broker's plug-in API: the broker a node runs in. This stand-in runs beside no
 * queue manager, so its queue manager name is empty.
 */
package com.ibm.broker.plugin;

public class MbBroker {
	public String getQueueManagerName() throws MbException {
		return "";
	}
}
