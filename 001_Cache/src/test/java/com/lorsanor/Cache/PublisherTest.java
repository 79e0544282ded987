/*
 * Tests Publisher against the shared pub/sub broker. Each put and remove is applied to the local
 * cache and published in wire format. Incoming messages from other publishers are applied, while
 * those carrying this publisher's own pubid are skipped, and control messages switch Trace on and
 * off. A lost broker connection is noticed on a publish and restored by the connection thread once
 * a broker listens at the same port again.
 */
package com.lorsanor.Cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsanor.stubs.PubSubServer;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class PublisherTest {
	private final Cache c = Cache.getInstance();

	@Test
	void putAndRemoveArePublishedInTheWireFormatAndAppliedLocally() throws Exception {
		Publisher p = PubSub.connect();
		PubSub.received.clear();
		p.put("p.wire", "k1", "v@@1", 5000L);
		assertEquals("Ip.wire@@k1@@5000@@v@@1", PubSub.next());
		assertEquals("v@@1", c.get("p.wire", "k1"));
		p.remove("p.wire", "k1");
		assertEquals("Dp.wire@@k1", PubSub.next());
		assertNull(c.get("p.wire", "k1"));
	}

	@Test
	void messagesFromOtherPublishersAreAppliedAndOwnOnesSkipped() throws Exception {
		Publisher p = PubSub.connect();
		PubSub.received.clear();
		p.put("p.own", "probe", "x", 60000L);
		// The probe's pubid property is taken so messages can be sent as if from this publisher.
		String ownId = PubSub.received.take().getStringProperty("pubid");
		PubSub.send("Ip.own@@mine@@60000@@skipped", ownId);
		PubSub.send("Ip.own@@k@@60000@@v@@w", "other");
		PubSub.waitFor(() -> "v@@w".equals(c.get("p.own", "k")));
		assertNull(c.get("p.own", "mine"));
		// A remove with the own pubid is skipped, so probe stays, while a remove with no pubid is
		// applied.
		PubSub.send("Dp.own@@probe", ownId);
		PubSub.send("Dp.own@@k", null);
		PubSub.waitFor(() -> c.get("p.own", "k") == null);
		assertEquals("x", c.get("p.own", "probe"));
	}

	@Test
	void controlMessagesTurnTraceOnAndOff() throws Exception {
		PubSub.connect();
		// "T" turns trace on and "n" turns it off.
		PubSub.send("T", "other");
		PubSub.waitFor(() -> Trace.on);
		PubSub.send("n", "other");
		PubSub.waitFor(() -> !Trace.on);
	}

	@Test
	void aLostConnectionIsClosedOnPublishAndReopenedByTheConnectionThreadAtTheSamePort() throws Exception {
		// Closing the shared-broker publisher lets getInstance bind a publisher to this test's own
		// broker port.
		PubSub.connect().closePubSub();
		BrokerService lost = PubSubServer.start(0);
		int port = PubSubServer.portOf(lost);
		Publisher p = Publisher.getInstance("127.0.0.1", port);
		p.initPubSub();
		PubSub.waitFor(p::isInitialized);
		lost.stop();
		lost.waitUntilStopped();
		// The client sees the lost connection a moment after the server has gone.
		PubSub.waitFor(() -> {
			// Each put is still applied locally. The loop repeats until a failed publish marks the
			// publisher uninitialized.
			p.put("p.lost", "k", "v", 60000L);
			return !p.isInitialized();
		});
		assertFalse(p.isConnected());
		assertEquals("v", c.get("p.lost", "k"));
		// Restarting at the same port lets the connection thread, checking every 100 ms, reconnect
		// without any call here.
		BrokerService back = PubSubServer.start(port);
		try {
			PubSub.waitFor(p::isInitialized);
			assertEquals(port, p.getPort());
			assertTrue(p.isConnected());
		} finally {
			// Closing and stopping here leaves the next test's PubSub.connect free to reconnect to
			// the shared broker.
			p.closePubSub();
			back.stop();
		}
	}
}
