/*
 * Stand-in for the broker's publish/subscribe endpoint: an embedded Apache ActiveMQ broker, not
 * persistent and without JMX, listening on 127.0.0.1 at the port given as the argument (default
 * 1506, the publisher's default port). It runs until it is stopped.
 */
package com.lorsanor.stubs;

import org.apache.activemq.broker.BrokerService;

public class PubSubServer {
	public static void main(String[] args) throws Exception {
		BrokerService broker = start(args.length > 0 ? Integer.parseInt(args[0]) : 1506);
		System.out.println("Pub/sub stand-in listening on 127.0.0.1:" + portOf(broker));
		broker.waitUntilStopped();
	}

	/**
	 * Starts a broker on 127.0.0.1 at the port; port 0 takes a free one, which portOf then gives.
	 */
	public static BrokerService start(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("pubsub" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		return broker;
	}

	public static int portOf(BrokerService broker) throws Exception {
		return broker.getTransportConnectors().get(0).getConnectUri().getPort();
	}
}
