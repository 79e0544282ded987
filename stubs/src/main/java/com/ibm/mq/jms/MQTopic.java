/*
 * Stand-in for the MQ JMS classes: a topic, as the Apache ActiveMQ topic of the same name.
 */
package com.ibm.mq.jms;

import org.apache.activemq.command.ActiveMQTopic;

public class MQTopic extends ActiveMQTopic {
	public MQTopic(String name) {
		super(name);
	}

	/**
	 * Chooses the MQ broker protocol; the ActiveMQ pub/sub stand-in speaks only one.
	 */
	public void setBrokerVersion(int version) {
	}
}
