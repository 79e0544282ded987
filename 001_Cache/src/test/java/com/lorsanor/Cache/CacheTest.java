/*
 * Tests the shared Cache singleton. Entries are put into string-named caches with a lifetime in
 * milliseconds and read back, and reads, destructive reads and creation times are checked. The
 * tests also cover the count- and time-driven cleaning of checkAndClean, and replay with its time
 * window, key prefix and sort options. Every test uses the one instance from Cache.getInstance, so
 * each test works in its own cache name starting "c." to keep other tests' entries out of its
 * sizes.
 */
package com.lorsanor.Cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CacheTest {
	private final Cache c = Cache.getInstance();

	@Test
	void localCacheKeepsNamedCachesApartAndExpiresOnRead() {
		// A negative lifetime makes the entry already expired when it is put, though it stays
		// stored until something touches it.
		c.put("c.a", "k", "va", Cache.UNLIMITED);
		c.put("c.b", "k", "vb", 60000);
		c.put("c.a", "old", "x", -1000);
		assertEquals("va", c.get("c.a", "k"));
		assertEquals("vb", c.get("c.b", "k"));
		assertNull(c.get("c.none", "k"));
		// The count of 2 still includes the expired "old" entry, because it is dropped only when
		// read on the next line, which brings the size down to 1.
		assertEquals(2, c.size("c.a"));
		assertNull(c.get("c.a", "old"));
		assertEquals(1, c.size("c.a"));
	}

	@Test
	void aLifetimePastLongMaxValueNeverExpires() {
		// Adding Long.MAX_VALUE to the current time would overflow, yet the entry must stay
		// readable, so the lifetime cannot wrap into the past.
		c.put("c.clamp", "k", "v", Long.MAX_VALUE);
		assertEquals("v", c.get("c.clamp", "k"));
	}

	@Test
	void destructiveGetRemovesAndDefaultCacheIsDefault() {
		// With no cache name the put lands in DEFAULT_CACHE. The two-argument get then takes the
		// key first and the destructive flag second, so the value comes back once and is gone
		// afterwards.
		c.put("c.destroy", "v", 60000);
		assertEquals("v", c.get(Cache.DEFAULT_CACHE, "c.destroy"));
		assertEquals("v", c.get("c.destroy", Cache.GET_DESTRUCTIVE));
		assertNull(c.get("c.destroy"));
	}

	@Test
	void getCreatedGivesThePutTimeOrMinusOne() {
		// The creation time must fall between the clock read before the put and the clock read
		// after it.
		long before = System.currentTimeMillis();
		c.put("c.created", "k", "v", 60000);
		c.put("c.created", "gone", "v", -1000);
		long created = c.getCreated("c.created", "k");
		assertTrue(created >= before && created <= System.currentTimeMillis());
		// An expired entry, a missing key and a missing cache all give -1.
		assertEquals(-1, c.getCreated("c.created", "gone"));
		assertEquals(-1, c.getCreated("c.created", "none"));
		assertEquals(-1, c.getCreated("c.nocache", "k"));
	}

	@Test
	void checkAndCleanSeedsOnTheFirstCallAndThenCleansAtTheFrequency() {
		c.put("c.freq", "stale", "x", -1000);
		// On the first call with frequency 3, the counter SYSTEM.GTO.FREQUENCY is seeded at 1. The
		// size of 3 is the stale entry plus two bookkeeping entries, so nothing was cleaned yet.
		c.checkAndClean("c.freq", 3, Cache.UNLIMITED);
		assertEquals(1L, c.get("c.freq", "SYSTEM.GTO.FREQUENCY"));
		assertEquals(3, c.size("c.freq"));
		// The second and third calls raise the counter to 3, still without cleaning.
		c.checkAndClean("c.freq", 3, Cache.UNLIMITED);
		c.checkAndClean("c.freq", 3, Cache.UNLIMITED);
		assertEquals(3L, c.get("c.freq", "SYSTEM.GTO.FREQUENCY"));
		assertEquals(3, c.size("c.freq"));
		// The fourth call passes the frequency, so the counter resets to 0 and the stale entry
		// goes: 3 entries become 2.
		c.checkAndClean("c.freq", 3, Cache.UNLIMITED);
		assertEquals(0L, c.get("c.freq", "SYSTEM.GTO.FREQUENCY"));
		assertEquals(2, c.size("c.freq"));
	}

	@Test
	void checkAndCleanCleansWhenTheTimedPeriodHasPassed() {
		c.put("c.time", "stale", "x", -1000);
		// Seeds a last-clean time 10 s in the past and a counter of 5. Casting UNLIMITED to int as
		// the frequency keeps the count from causing the clean, so only the elapsed time matters.
		c.put("c.time", "SYSTEM.GTO.CLEANLASTTIME", System.currentTimeMillis() - 10000, Cache.UNLIMITED);
		c.put("c.time", "SYSTEM.GTO.FREQUENCY", 5L, Cache.UNLIMITED);
		// A period of 60000 ms has not passed since the seeded 10000 ms, so the size stays 3. A
		// period of 5000 ms has passed, so the stale entry is removed and the counter resets.
		c.checkAndClean("c.time", (int) Cache.UNLIMITED, 60000);
		assertEquals(3, c.size("c.time"));
		c.checkAndClean("c.time", (int) Cache.UNLIMITED, 5000);
		assertEquals(2, c.size("c.time"));
		assertEquals(0L, c.get("c.time", "SYSTEM.GTO.FREQUENCY"));
	}

	@Test
	void replayWindowIsInclusiveAndSkipsOtherPrefixesAndBookkeeping() throws Exception {
		c.put("c.window", "a1", "x", 60000);
		// The 3 ms pause gives a1 a creation time earlier than a2's, so a window from t1 to t1 can
		// hold only a1.
		Thread.sleep(3);
		c.put("c.window", "a2", "y", 60000);
		c.put("c.window", "b1", "z", 60000);
		// This adds the bookkeeping entries to the cache, and the full-range replay below must
		// still list only the three user keys.
		c.checkAndClean("c.window", 10, 60000);
		long t1 = c.getCreated("c.window", "a1");
		long t2 = c.getCreated("c.window", "a2");
		// A window whose start and end both equal t1 includes a1, so both bounds are inclusive.
		assertEquals(List.of("a1"), c.replay("c.window", t1, t1, Cache.SORT_ORDER_ALPHABETICAL, Cache.SORT_CATEGORY_KEY, ""));
		// b1 may share a2's creation time, so it is the prefix "a" that leaves it out.
		assertEquals(List.of("a2"), c.replay("c.window", t1 + 1, t2, Cache.SORT_ORDER_ALPHABETICAL, Cache.SORT_CATEGORY_KEY, "a"));
		assertEquals(List.of("a1", "a2", "b1"), c.replay("c.window", 0, Long.MAX_VALUE, Cache.SORT_ORDER_ALPHABETICAL, Cache.SORT_CATEGORY_KEY, ""));
		// An unknown cache replays as an empty list.
		assertTrue(c.replay("c.nocache", 0, Long.MAX_VALUE, 0, 0, "").isEmpty());
	}

	@Test
	void replaySortsByEachCategoryAndOrder() throws Exception {
		for (String k : new String[] { "10", "9", "x" }) {
			// "10" has length 2, so its data is d18; "9" and "x" get d19. The pause orders the
			// insertion times strictly.
			c.put("c.sort", k, "d" + (20 - k.length()), 60000);
			Thread.sleep(3);
		}
		// Alphabetical order compares strings, so "10" sorts before "9".
		assertEquals(Arrays.asList("10", "9", "x"), replay(Cache.SORT_CATEGORY_KEY, Cache.SORT_ORDER_ALPHABETICAL));
		assertEquals(Arrays.asList("x", "9", "10"), replay(Cache.SORT_CATEGORY_KEY, Cache.SORT_ORDER_REVERSE_ALPHABETICAL));
		// Numerical order puts 9 before 10 and the non-numeric "x" last. The reverse numerical
		// order on the next line is its exact mirror.
		assertEquals(Arrays.asList("9", "10", "x"), replay(Cache.SORT_CATEGORY_KEY, Cache.SORT_ORDER_NUMERICAL));
		assertEquals(Arrays.asList("x", "10", "9"), replay(Cache.SORT_CATEGORY_KEY, Cache.SORT_ORDER_REVERSE_NUMERICAL));
		// data: 10 -> d18, 9 and x -> d19
		assertEquals("10", replay(Cache.SORT_CATEGORY_DATA, Cache.SORT_ORDER_ALPHABETICAL).get(0));
		// Time-inserted order follows the loop's put order: 10, then 9, then x.
		assertEquals(Arrays.asList("10", "9", "x"), replay(Cache.SORT_CATEGORY_TIME_INSERTED, Cache.SORT_ORDER_NUMERICAL));
		assertEquals(Arrays.asList("x", "9", "10"), replay(Cache.SORT_CATEGORY_TIME_INSERTED, Cache.SORT_ORDER_REVERSE_NUMERICAL));
		// With no category the order is the sequence found, whatever order is asked for.
		assertEquals(replay(Cache.SORT_CATEGORY_NONE, Cache.SORT_ORDER_NUMERICAL), replay(Cache.SORT_CATEGORY_NONE, Cache.SORT_ORDER_REVERSE_NUMERICAL));
	}

	/**
	 * replay takes the sort order before the category; this helper takes them the other way round
	 * and covers the whole time range with no prefix.
	 */
	private List<?> replay(int category, int order) {
		return c.replay("c.sort", 0, Long.MAX_VALUE, order, category, "");
	}
}
