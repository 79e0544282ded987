package com.lorsanor.Cache;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsanor.stubs.PubSubServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The pub/sub stand-in on a free loopback port, shared by the tests of this JVM, with a plain JMS
 * client on topic Cache.Node that collects what is published (but the Z probes) and sends as
 * another node would.
 */
public class PubSub {
	public static int port;
	public static final BlockingQueue<TextMessage> received = new LinkedBlockingQueue<>();
	private static TopicSession sendSession;
	private static TopicPublisher sender;

	/**
	 * The Publisher, connected to the shared broker.
	 */
	public static synchronized Publisher connect() throws Exception {
		if (port == 0) {
			port = PubSubServer.portOf(PubSubServer.start(0));
			// Before the first initPubSub starts the connection thread: it checks and reconnects
			// every 100 ms, so a test sees it act within its wait.
			Publisher.getInstance().setCheckConnectPeriod("100");
			Publisher.getInstance().setReconnectPeriod("100");
			TopicConnection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection();
			Topic topic = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createTopic("Cache.Node");
			c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic).setMessageListener(m -> {
				try {
					if (!((TextMessage) m).getText().equals("Z")) received.add((TextMessage) m);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			sendSession = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			sender = sendSession.createPublisher(topic);
			c.start();
		}
		if (Publisher.getInstance().getPort() != port) {
			Publisher.getInstance().closePubSub();
		}
		Publisher p = Publisher.getInstance("127.0.0.1", port);
		p.initPubSub();
		waitFor(p::isInitialized);
		return p;
	}

	/**
	 * The text of the next message published, waiting up to 5 s.
	 */
	public static String next() throws InterruptedException {
		TextMessage m = received.poll(5, TimeUnit.SECONDS);
		try {
			return (m == null) ? null : m.getText();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized void send(String text, String pubid) throws Exception {
		TextMessage m = sendSession.createTextMessage(text);
		if (pubid != null) m.setStringProperty("pubid", pubid);
		sender.publish(m);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
