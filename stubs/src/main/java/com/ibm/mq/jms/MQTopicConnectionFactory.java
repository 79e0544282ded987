/*
 * Stand-in for the MQ JMS classes: the topic connection factory. It hands on to the Apache
 * ActiveMQ client at tcp://<host>:<port>, and its topic sessions create MQTopic instances.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.ActiveMQTopicSession;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

public class MQTopicConnectionFactory extends ActiveMQConnectionFactory {
	private String hostName = "localhost";
	private int port = 1414;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Chooses bindings or client transport; the stand-in always connects as a TCP client.
	 */
	public void setTransportType(int type) {
	}

	/**
	 * Names the queue manager; the stand-in reaches the pub/sub server by host and port alone.
	 */
	public void setQueueManager(String name) {
	}

	@Override
	public TopicConnection createTopicConnection() throws JMSException {
		setBrokerURL("tcp://" + hostName + ":" + port);
		return super.createTopicConnection();
	}

	@Override
	protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception {
		return new ActiveMQConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats) {
			@Override
			public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
				return new ActiveMQTopicSession((ActiveMQSession) createSession(transacted, acknowledgeMode)) {
					@Override
					public Topic createTopic(String name) {
						return new MQTopic(name);
					}
				};
			}
		};
	}
}
