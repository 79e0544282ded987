/*
 * Checks the get nodes against entries put straight into the default Cache instance. Each test
 * builds a node from a key path and a data path, attaches a sink to a terminal, sends an input
 * assembly and reads what the sink collected. The assertions cover where keys are read and data
 * written, destructive gets, errors 2001 and 2003 and their allow flags, a published remove for a
 * broker-domain destructive get, and the named-cache form.
 */
package com.lorsanor.CacheNode;

import static com.lorsanor.CacheNode.Broker.attach;
import static com.lorsanor.CacheNode.Broker.input;
import static com.lorsanor.CacheNode.Broker.node;
import static com.lorsanor.CacheNode.Broker.send;
import static com.lorsanor.CacheNode.Broker.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.PubSub;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbUserException;

import org.junit.jupiter.api.Test;

class CacheGetNodeTest {
	private final Cache c = Cache.getInstance();

	@Test
	void getsTheEntryForTheKeyIntoACopyOfTheMessage() throws Exception {
		// The third argument is the entry's lifetime, long enough that it cannot lapse while the
		// test runs.
		c.put("g.k1", "v1", 60000);
		CacheGetNode n = node(new CacheGetNode(), "Root.XMLNSC.Order.Id", "Root.XMLNSC.Order.Item");
		Broker.Sink out = attach(n, "out");
		MbMessageAssembly in = input("Root.XMLNSC.Order.Id", "g.k1");
		send(n, in);
		assertEquals("v1", value(out.got.get(0), "Root.XMLNSC.Order.Item"));
		assertEquals("g.k1", value(out.got.get(0), "Root.XMLNSC.Order.Id"));
		// The input assembly is left unchanged: the data lands only in the propagated copy.
		assertNull(value(in, "Root.XMLNSC.Order.Item"));
		// A plain get leaves the entry in place, unlike the Destructive option below.
		assertEquals("v1", c.get("g.k1"));
	}

	@Test
	void keysComeFromEachTreeOrAConstantAndDataGoesToEachTree() throws Exception {
		c.put("g.k2", "v2", 60000);
		CacheGetNode n = node(new CacheGetNode(), "LocalEnvironment.Key", "LocalEnvironment.Out.Data");
		Broker.Sink out = attach(n, "out");
		MbMessageAssembly in = input("LocalEnvironment.Key", "g.k2", "Root.Body", "b");
		send(n, in);
		assertEquals("v2", value(out.got.get(0), "LocalEnvironment.Out.Data"));
		// Root travels into the copy unchanged, so Root.Body still holds b beside the
		// LocalEnvironment data.
		assertEquals("b", value(out.got.get(0), "Root.Body"));
		assertNull(value(in, "LocalEnvironment.Out.Data"));

		n = node(new CacheGetNode(), "Environment.Key", "Environment.Data");
		out = attach(n, "out");
		in = input("Environment.Key", "g.k2");
		send(n, in);
		// Environment is written in place: the input sees the data, and so does the output
		// assembly.
		assertEquals("v2", value(in, "Environment.Data"));
		assertEquals("v2", value(out.got.get(0), "Environment.Data"));

		// A key that names no tree is taken as a constant, so g.k2 is looked up directly and the
		// input needs no fields.
		n = node(new CacheGetNode(), "g.k2", "Root.Data");
		out = attach(n, "out");
		send(n, input());
		assertEquals("v2", value(out.got.get(0), "Root.Data"));
	}

	@Test
	void destructiveGetRemovesTheEntry() throws Exception {
		c.put("g.once", "v", 60000);
		CacheGetNode n = node(new CacheGetNode(), "g.once", "Root.Data");
		n.setGetOption("Destructive");
		Broker.Sink out = attach(n, "out");
		send(n, input());
		assertEquals("v", value(out.got.get(0), "Root.Data"));
		// Destructive returns the data and leaves no entry behind.
		assertNull(c.get("g.once"));
	}

	@Test
	void aMissingKeyOrEntryThrowsUnlessAllowed() throws Exception {
		CacheGetNode n = node(new CacheGetNode(), "Root.Id", "Root.Data");
		Broker.Sink out = attach(n, "out");
		MbUserException e = assertThrows(MbUserException.class, () -> send(n, input()));
		assertTrue(e.getMessage().contains("2001 [Root.Id]"), e.getMessage());
		// With no Root.Id the key is missing and 2001 names the key path; a key that is present
		// but has no entry gives 2003.
		e = assertThrows(MbUserException.class, () -> send(n, input("Root.Id", "g.none")));
		assertTrue(e.getMessage().contains("2003 [Root.Id]"), e.getMessage());
		// Both spellings, TRUE and true, turn the flags on.
		n.setAllowNullKey("TRUE");
		n.setAllowNullData("true");
		// With null keys allowed, a missing key is looked up as the empty string, so this entry is
		// what the next send finds.
		c.put("", "empty key", 60000);
		send(n, input());
		assertEquals("empty key", value(out.got.get(0), "Root.Data"));
		send(n, input("Root.Id", "g.none"));
		// With null data allowed, a missing entry is written as an empty string instead of
		// throwing.
		assertEquals("", value(out.got.get(1), "Root.Data"));
		// Only the two allowed sends reached out; the two that threw propagated nothing.
		assertEquals(2, out.got.size());
	}

	@Test
	void aBrokerDomainDestructiveGetPublishesARemove() throws Exception {
		PubSub.connect();
		c.put("g.global", "v", 60000);
		CacheGetNode n = node(new CacheGetNode(), "g.global", "Root.Data");
		n.setLocalGlobal("Broker-domain");
		n.setGetOption("Destructive");
		// Clearing first means next() returns what this send published.
		PubSub.received.clear();
		send(n, input());
		// The remove message is D, then the cache name default, then @@ and the key.
		assertEquals("Ddefault@@g.global", PubSub.next());
	}

	@Test
	void theNamedFormReadsItsOwnCache() throws Exception {
		c.put("g.named", "k", "named", 60000);
		// The same key k also sits in the default cache with another value, so the result shows
		// which cache the node read.
		c.put("k", "default", 60000);
		NamedCacheGetNode n = node(new NamedCacheGetNode(), "k", "Root.Data");
		n.setCacheName("g.named");
		Broker.Sink out = attach(n, "out");
		send(n, input());
		assertEquals("named", value(out.got.get(0), "Root.Data"));
	}
}
