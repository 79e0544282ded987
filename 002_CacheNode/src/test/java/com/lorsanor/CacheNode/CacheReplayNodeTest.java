/*
 * Checks the named replay node, which writes a cache's entries as name=value children under
 * <path>.results of each message it propagates. One helper builds a node sorted by key; another
 * sends one input, expects exactly one output and returns those children. The tests vary output
 * format, chunking, time window, key prefix, sort order, run-time overrides read from the message,
 * and where an empty replay goes.
 */
package com.lorsanor.CacheNode;

import static com.lorsanor.CacheNode.Broker.attach;
import static com.lorsanor.CacheNode.Broker.children;
import static com.lorsanor.CacheNode.Broker.input;
import static com.lorsanor.CacheNode.Broker.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.Utils;
import com.ibm.broker.plugin.MbMessageAssembly;

import java.util.List;

import org.junit.jupiter.api.Test;

class CacheReplayNodeTest {
	private final Cache c = Cache.getInstance();

	private NamedCacheReplayNode node(String cacheName, String path) throws Exception {
		NamedCacheReplayNode n = new NamedCacheReplayNode();
		n.setName("replay");
		n.setCacheName(cacheName);
		n.setPath(path);
		// Sorting by key makes the entry order predictable for the list comparisons.
		n.setaSortCategory("key");
		return n;
	}

	private List<String> replay(NamedCacheReplayNode n, String... input) throws Exception {
		Broker.Sink out = attach(n, "out");
		send(n, input(input));
		assertEquals(1, out.got.size());
		// The children end with start, end and size, giving the first and last entry numbers in
		// this message and the total count.
		return children(out.got.get(0), n.getPath() + ".results");
	}

	@Test
	void writesTheEntriesInEachFormat() throws Exception {
		c.put("r.fmt", "a", "1", 60000);
		c.put("r.fmt", "b", "2", 60000);
		// The creation time of a, formatted as the time child is expected to read.
		String t = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(c.getCreated("r.fmt", "a"));
		NamedCacheReplayNode n = node("r.fmt", "Root.XMLNSC.Replay");
		List<String> tail = List.of("start=1", "end=2", "size=2");
		// With no format set, each entry is one key=data child.
		assertEquals(List.of("a=1", "b=2"), replay(n).subList(0, 2));
		n.setaFormat("kd");
		assertEquals(List.of("key=a", "data=1", "key=b", "data=2", "start=1", "end=2", "size=2"), replay(n));
		n.setaFormat("KI");
		// An i in the format, either case, numbers the names by entry, so KI and kit both give
		// key1 and data1.
		assertEquals(List.of("key1=a", "data1=1", "key2=b", "data2=2"), replay(n).subList(0, 4));
		n.setaFormat("kdt");
		assertEquals(List.of("key=a", "data=1", "time=" + t), replay(n).subList(0, 3));
		n.setaFormat("kit");
		assertEquals(List.of("key1=a", "data1=1", "time1=" + t), replay(n).subList(0, 3));
		// Three children per entry for two entries puts the tail at positions 6 to 8.
		assertEquals(tail, replay(n).subList(6, 9));
	}

	@Test
	void chunksTheMessageBodyButNotTheEnvironments() throws Exception {
		for (String k : new String[] { "a", "b", "c" }) c.put("r.chunk", k, k, 60000);
		NamedCacheReplayNode n = node("r.chunk", "Root.Replay");
		n.setaChunkSize("2");
		n.setaFormat("k");
		Broker.Sink out = attach(n, "out");
		send(n, input());
		// Chunk size 2 splits three entries into two messages: entries 1 to 2, then 3 to 3, each
		// of size 3.
		assertEquals(2, out.got.size());
		assertEquals(List.of("a=a", "b=b", "start=1", "end=2", "size=3"), children(out.got.get(0), "Root.Replay.results"));
		assertEquals(List.of("c=c", "start=3", "end=3", "size=3"), children(out.got.get(1), "Root.Replay.results"));

		n.setPath("LocalEnvironment.Replay");
		// In LocalEnvironment or Environment everything stays in one message despite the chunk
		// size: three entries plus three tail lines make 6.
		assertEquals(6, replay(n).size());
		n.setPath("Environment.Replay");
		assertEquals(6, replay(n).size());
	}

	@Test
	void selectsByTimeWindowAndKeyPrefixAndSorts() throws Exception {
		c.put("r.sel", "5", "d", 60000);
		// The pause gives 5 a creation time earlier than the other four keys, so a time window can
		// separate them.
		Thread.sleep(3);
		for (String k : new String[] { "2", "10", "30", "100" }) c.put("r.sel", k, "d", 60000);
		NamedCacheReplayNode n = node("r.sel", "Root.R");
		n.setaFormat("k");
		// Starting at the creation time of 2 excludes 5.
		n.setaStartTime(Utils.longToDateString(c.getCreated("r.sel", "2")));
		n.setaEndTime("END");
		// nr sorts numerically in reverse: 100, 30, 10, 2, where alphabetical order would put 10
		// before 2.
		n.setaSortOrder("nr");
		assertEquals(List.of("100=d", "30=d", "10=d", "2=d"), replay(n).subList(0, 4));
		n.setaStartTime("");
		// Ending at the creation time of 5 selects only 5 once the start time is empty.
		n.setaEndTime(Utils.longToDateString(c.getCreated("r.sel", "5")));
		assertEquals(List.of("5=d", "start=1", "end=1", "size=1"), replay(n));
		n.setaEndTime("");
		n.setaKeyStart("1");
		n.setaSortOrder("reverse_alphabetical");
		// Prefix 1 keeps 10 and 100, and reverse alphabetical order puts 100 first.
		assertEquals(List.of("100=d", "10=d", "start=1", "end=2", "size=2"), replay(n));
	}

	@Test
	void runTimeValuesInTheMessageOverrideTheAttributes() throws Exception {
		for (String k : new String[] { "a1", "a2", "b1" }) c.put("r.run", k, "d" + k, 60000);
		NamedCacheReplayNode n = node("r.run", "Root.Replay");
		// Each r setter names a child under the node's path whose value replaces the matching a
		// attribute.
		n.setrKeyStart("Prefix");
		n.setrFormat("Format");
		n.setrSortOrder("Order");
		n.setrChunkSize("Chunk");
		// Prefix a keeps a1 and a2, ar puts a2 first, and chunk 5 keeps both in one message.
		assertEquals(List.of("a2=da2", "a1=da1", "start=1", "end=2", "size=2"),
				replay(n, "Root.Replay.Prefix", "a", "Root.Replay.Format", "k", "Root.Replay.Order", "ar", "Root.Replay.Chunk", "5"));
	}

	@Test
	void anEmptyReplayGoesToTheFailureTerminalWhenAttached() throws Exception {
		NamedCacheReplayNode n = node("r.empty", "Root.Replay");
		Broker.Sink out = attach(n, "out");
		send(n, input());
		// With no entries and no failure terminal attached, nothing is propagated.
		assertTrue(out.got.isEmpty());
		Broker.Sink failure = attach(n, "failure");
		MbMessageAssembly in = input();
		send(n, in);
		// Once failure is attached, the unchanged input goes there instead.
		assertSame(in, failure.passed.get(0));
		assertTrue(out.got.isEmpty());
	}
}
