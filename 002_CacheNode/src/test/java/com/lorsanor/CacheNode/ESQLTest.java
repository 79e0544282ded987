/*
 * Calls each ESQL procedure against both the default and a named cache, using elements of one
 * message tree as key, data and target, and checks the status strings returned. It also sets the
 * frequency and timed period and reads them back.
 */
package com.lorsanor.CacheNode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorsanor.Cache.Cache;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessage;

import org.junit.jupiter.api.Test;

class ESQLTest {
	@Test
	void eachProcedureReachesTheNamedAndTheDefaultCache() throws Exception {
		MbElement root = new MbMessage().getRootElement();
		MbElement key = root.createElementAsLastChild(MbElement.TYPE_NAME, "key", "w.k");
		MbElement out = root.createElementAsLastChild(MbElement.TYPE_NAME, "out", null);
		// The values d and n are stored under the key element's value w.k.
		assertEquals("Ok", ESQL.putIntoCache(key, root.createElementAsLastChild(MbElement.TYPE_NAME, "v", "d"), 60000L, false));
		assertEquals("Ok", ESQL.putIntoCache("w.named", key, root.createElementAsLastChild(MbElement.TYPE_NAME, "v", "n"), 60000L, false));
		assertEquals("d", Cache.getInstance().get("w.k"));
		assertEquals("n", Cache.getInstance().get("w.named", "w.k"));
		assertEquals("Ok", ESQL.getFromCache(key, out, false, false));
		assertEquals("d", out.getValue());
		assertEquals("Ok", ESQL.getFromCache("w.named", key, out, false, false));
		assertEquals("n", out.getValue());
		// createFromCache adds a child named A or B under root holding the cached value.
		assertEquals("Ok", ESQL.createFromCache(key, root, "A", false, false));
		assertEquals("Ok", ESQL.createFromCache("w.named", key, root, "B", true, false));
		assertEquals("d", root.getFirstElementByPath("A").getValue());
		assertEquals("n", root.getFirstElementByPath("B").getValue());
		// The true passed to the named createFromCache removed that entry, so this get finds
		// nothing.
		assertEquals("Null returned by get", ESQL.getFromCache("w.named", key, out, false, false));
		try {
			ESQL.setFrequency(7L);
			ESQL.setTimedPeriod(8L);
			assertEquals(7L, ESQL.getFrequency());
			assertEquals(8L, ESQL.getTimedPeriod());
		} finally {
			// The finally puts back 10000 and 300000 even when an assertion fails.
			ESQL.setFrequency(10000L);
			ESQL.setTimedPeriod(300000L);
		}
	}
}
