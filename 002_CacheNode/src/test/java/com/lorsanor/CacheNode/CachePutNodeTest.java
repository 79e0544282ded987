/*
 * Checks the put nodes by sending an assembly that holds a key and data, then reading the stored
 * entry back through the Cache instance. Coverage spans key and data taken from Root, Environment
 * and LocalEnvironment, the time-out, errors 2001 and 2002 with their allow flags, and the insert
 * published for a broker-domain named put.
 */
package com.lorsanor.CacheNode;

import static com.lorsanor.CacheNode.Broker.attach;
import static com.lorsanor.CacheNode.Broker.input;
import static com.lorsanor.CacheNode.Broker.node;
import static com.lorsanor.CacheNode.Broker.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.PubSub;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbUserException;

import org.junit.jupiter.api.Test;

class CachePutNodeTest {
	private final Cache c = Cache.getInstance();

	@Test
	void storesTheDataUnderTheKeyAndPassesTheMessageOn() throws Exception {
		CachePutNode n = node(new CachePutNode(), "Root.XMLNSC.Order.Id", "Root.XMLNSC.Order.Item");
		Broker.Sink out = attach(n, "out");
		MbMessageAssembly in = input("Root.XMLNSC.Order.Id", "p.k1", "Root.XMLNSC.Order.Item", "v1");
		send(n, in);
		assertEquals("v1", c.get("p.k1"));
		// The put node propagates the very input assembly, not a copy.
		assertSame(in, out.passed.get(0));
		n = node(new CachePutNode(), "Environment.K", "LocalEnvironment.D");
		send(n, input("Environment.K", "p.k2", "LocalEnvironment.D", "v2"));
		assertEquals("v2", c.get("p.k2"));
	}

	@Test
	void theTimeOutEndsTheEntry() throws Exception {
		CachePutNode n = node(new CachePutNode(), "p.short", "Root.D");
		n.setTimeOut("1");
		// A time-out that is not a number leaves the earlier value 1 in force, as the expiry after
		// 5 ms shows.
		n.setTimeOut("not a number");
		send(n, input("Root.D", "v"));
		assertEquals("v", c.get("p.short"));
		Thread.sleep(5);
		assertNull(c.get("p.short"));
	}

	@Test
	void aMissingKeyOrDataThrowsUnlessAllowed() throws Exception {
		CachePutNode n = node(new CachePutNode(), "Root.Id", "Root.Data");
		MbUserException e = assertThrows(MbUserException.class, () -> send(n, input("Root.Data", "x")));
		assertTrue(e.getMessage().contains("2001 [Root.Id]"), e.getMessage());
		// A missing key path gives 2001 and missing data gives 2002, each naming its path.
		e = assertThrows(MbUserException.class, () -> send(n, input("Root.Id", "p.nodata")));
		assertTrue(e.getMessage().contains("2002 [Root.Data]"), e.getMessage());
		n.setAllowNullKey("true");
		n.setAllowNullData("true");
		// Allowed null data is stored as the empty string; an allowed null key stores under the
		// empty key.
		send(n, input("Root.Id", "p.nodata"));
		assertEquals("", c.get("p.nodata"));
		send(n, input("Root.Data", "for the empty key"));
		assertEquals("for the empty key", c.get(""));
	}

	@Test
	void aBrokerDomainPutIsPublished() throws Exception {
		PubSub.connect();
		NamedCachePutNode n = node(new NamedCachePutNode(), "Root.K", "Root.D");
		n.setCacheName("p.global");
		n.setLocalGlobal("Broker-domain");
		PubSub.received.clear();
		send(n, input("Root.K", "k", "Root.D", "v"));
		assertEquals("Ip.global@@k@@60000@@v", PubSub.next());
		assertEquals("v", c.get("p.global", "k"));
	}
}
