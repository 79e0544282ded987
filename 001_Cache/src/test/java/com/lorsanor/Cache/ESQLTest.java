/*
 * Tests the static ESQL entry points that copy values between broker message elements and the
 * cache. Each call returns status text, "Ok" or an error message, instead of throwing. Keys and
 * values are elements built by el under one message root. The tests cover the default and named
 * caches, global puts and removes published through the shared PubSub client, the error strings,
 * the allow-null variants, and the clamping of the frequency and timed-period settings.
 */
package com.lorsanor.Cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;

import org.junit.jupiter.api.Test;

class ESQLTest {
	/**
	 * This exact text comes back when the output element belongs to a read-only message.
	 */
	static final String READ_ONLY = "Error Output value is in a Read Only Message (e.g. InputRoot)";

	private final MbMessage msg = new MbMessage();
	private final Cache c = Cache.getInstance();

	/**
	 * Adds a name element as the last child of the message root. A null value makes an element
	 * with no value, which the error test uses as a missing key.
	 */
	private MbElement el(String name, Object value) throws MbException {
		return msg.getRootElement().createElementAsLastChild(MbElement.TYPE_NAME, name, value);
	}

	@Test
	void putGetAndCreateRoundTripInTheDefaultAndANamedCache() throws Exception {
		MbElement key = el("key", "e1");
		MbElement out = el("out", null);
		MbElement root = msg.getRootElement();
		// The last argument false keeps the put local. The key element's value "e1" becomes the
		// key in the default cache.
		assertEquals("Ok", ESQL.putIntoCache(key, el("value", "v1"), 60000L, false));
		assertEquals("v1", c.get(Cache.DEFAULT_CACHE, "e1"));
		assertEquals("Ok", ESQL.getFromCache(key, out, false, false));
		assertEquals("v1", out.getValue());
		assertEquals("Ok", ESQL.putIntoCache("e.named", key, el("value2", "v2"), 60000L, false));
		// Builds the dotted path A.B under the root and sets the cached value there. The next call
		// reuses A and adds C beside B.
		assertEquals("Ok", ESQL.createFromCache("e.named", key, root, "A.B", false, false));
		assertEquals("Ok", ESQL.createFromCache(key, root, "A.C", false, false));
		assertEquals("v2", root.getFirstElementByPath("A/B").getValue());
		assertEquals("v1", root.getFirstElementByPath("A/C").getValue());
		// Null Boolean flags are accepted here as well as false.
		assertEquals("Ok", ESQL.getFromCache("e.named", key, out, null, null));
		assertEquals("v2", out.getValue());
	}

	@Test
	void globalPutIsPublishedAndGlobalDestructiveGetPublishesARemove() throws Exception {
		// Global calls need a connected publisher; clearing the queue drops messages left by
		// earlier tests.
		PubSub.connect();
		PubSub.received.clear();
		MbElement key = el("key", "g1");
		assertEquals("Ok", ESQL.putIntoCache("e.global", key, el("value", "gv"), 60000L, true));
		// The wire format is "I", then cache, key, lifetime and value joined by "@@".
		assertEquals("Ie.global@@g1@@60000@@gv", PubSub.next());
		// The first flag is destructive and the second global, so the value is removed locally and
		// a "D" message with cache and key is published.
		assertEquals("Ok", ESQL.createFromCache("e.global", key, msg.getRootElement(), "Out", true, true));
		assertEquals("De.global@@g1", PubSub.next());
		assertNull(c.get("e.global", "g1"));
		// A destructive global get of a missing key still publishes the remove; a create does not.
		assertEquals("Null returned by get", ESQL.createFromCache("e.global", key, msg.getRootElement(), "Out", true, true));
		assertEquals("Null returned by get", ESQL.getFromCache("e.global", key, el("out", null), true, true));
		assertEquals("De.global@@g1", PubSub.next());
		// An empty queue shows that the failed create above published nothing, while the
		// destructive get did.
		assertNull(PubSub.received.poll());
	}

	@Test
	void errorsAreReturnedAsText() throws Exception {
		MbElement key = el("key", "e.missing");
		MbElement noKey = el("nokey", null);
		MbElement out = el("out", "before");
		MbElement root = msg.getRootElement();
		// An element with no value serves as the null key for put, get and create alike.
		assertEquals("Null Key not allowed", ESQL.putIntoCache(noKey, out, 1000L, false));
		assertEquals("Null Key not allowed", ESQL.getFromCache(noKey, out, false, false));
		assertEquals("Null Key not allowed", ESQL.createFromCache(noKey, root, "X", false, false));
		assertEquals("Null Value not allowed", ESQL.getFromCache(key, null, false, false));
		assertEquals("Empty value path not allowed", ESQL.createFromCache(key, root, "", false, false));
		assertEquals("Null returned by get", ESQL.getFromCache(key, out, false, false));
		// A failed get leaves the output element's earlier value untouched.
		assertEquals("before", out.getValue());
		assertEquals("Null returned by get", ESQL.createFromCache(key, root, "Made", false, false));
		// A null Boolean for the global flag raises an exception, which comes back as text
		// starting with "Exception" and the class name.
		assertTrue(ESQL.putIntoCache(el("k", "x"), out, 1000L, null).startsWith("Exception java.lang.NullPointerException"));

		// Stored in the default cache under "e.ro", which is the value of roKey below.
		c.put("e.ro", "v", 60000);
		MbMessage input = new MbMessage();
		MbElement inputOut = input.getRootElement().createElementAsLastChild(MbElement.TYPE_NAME, "out", null);
		// Made read-only as an input tree is, so both the get and the create report READ_ONLY
		// instead of writing.
		input.setReadOnly();
		MbElement roKey = el("rokey", "e.ro");
		assertEquals(READ_ONLY, ESQL.getFromCache(roKey, inputOut, false, false));
		assertEquals(READ_ONLY, ESQL.createFromCache(roKey, input.getRootElement(), "out", false, false));
	}

	@Test
	void allowNullValueSetsTheNullAndDestructiveGetRemoves() throws Exception {
		MbElement out = el("out", "before");
		// The extra trailing true allows a null result: a missing key then gives "Ok" and sets the
		// output's value to null.
		assertEquals("Ok", ESQL.getFromCache(el("key", "e.none"), out, false, false, true));
		assertNull(out.getValue());
		assertEquals("Ok", ESQL.createFromCache(el("key2", "e.none"), msg.getRootElement(), "N", false, false, true));
		c.put("e.once", "v", 60000);
		// A destructive local get returns the value and removes it from the default cache.
		assertEquals("Ok", ESQL.getFromCache(el("key3", "e.once"), out, true, false));
		assertEquals("v", out.getValue());
		assertNull(c.get("e.once"));
	}

	@Test
	void frequencyAndTimedPeriodAreClamped() {
		try {
			// The frequency is held as an int, so 3000000000 clamps to Integer.MAX_VALUE and any
			// negative value becomes -1. The timed period keeps the full long, and a negative one
			// also becomes -1.
			ESQL.setFrequency(3000000000L);
			assertEquals(Integer.MAX_VALUE, ESQL.getFrequency());
			ESQL.setFrequency(-5L);
			assertEquals(-1, ESQL.getFrequency());
			ESQL.setTimedPeriod(-5L);
			assertEquals(-1, ESQL.getTimedPeriod());
			ESQL.setTimedPeriod(3000000000L);
			assertEquals(3000000000L, ESQL.getTimedPeriod());
		} finally {
			// These settings are static and seen by every test in the JVM, so they are set back
			// afterwards.
			ESQL.setFrequency(10000L);
			ESQL.setTimedPeriod(300000L);
		}
	}
}
