/*
 * Tests the Utils date helpers and Utils.main, BkrUtils' correlation-name paths and tree building,
 * and Trace writing to a file. Utils.main runs in a child JVM through InitCacheSampleTest.java and
 * is judged by its printed trace lines. The date tests compare against the same pattern parsed in
 * the local time zone. Trace is static, so the file test puts its destination back to none when
 * done.
 */
package com.lorsanor.Cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Utils, BkrUtils and Trace.
 */
class UtilsTest {
	@Test
	void mainPrintsADateRoundTripThroughTrace() throws Exception {
		// The expected output holds the trace prefix for main and two converted dates printed with
		// milliseconds.
		String[] run = InitCacheSampleTest.java(Utils.class);
		assertEquals("0", run[0]);
		assertTrue(run[1].contains("Main  Utils        main            | Date = "), run[1]);
		assertTrue(run[1].contains(", 2003-12-02 22:26:03.104\n"), run[1]);
		assertTrue(run[1].contains(", 2003-12-02 22:26:03.304\n"), run[1]);
	}

	@Test
	void datesParseWithOrWithoutTimestampAndKeywordsMapToTheEnds() throws Exception {
		long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2003-12-02 22:26:03.294").getTime();
		// An ESQL-style TIMESTAMP literal and a bare timestamp string give the same millisecond
		// value.
		assertEquals(t, Utils.dateStringToLong2("TIMESTAMP '2003-12-02 22:26:03.294'"));
		assertEquals(t, Utils.dateStringToLong("2003-12-02 22:26:03.294", 0));
		assertEquals("2003-12-02 22:26:03.294", Utils.longToDateString(t));
		// "end" maps to Long.MAX_VALUE, while "SOD", an empty string and null all return the
		// second argument.
		assertEquals(Long.MAX_VALUE, Utils.dateStringToLong("end", 5));
		assertEquals(5, Utils.dateStringToLong("SOD", 5));
		assertEquals(7, Utils.dateStringToLong("", 7));
		assertEquals(9, Utils.dateStringToLong(null, 9));
	}

	@Test
	void corrNameToPathDropsTheTreeNameOfTheThreeRoots() {
		// Only the Root, LocalEnvironment and Environment prefixes are dropped, and the dots
		// become slashes.
		assertEquals("XMLNSC/Order/Id", BkrUtils.CorrNameToPath("Root.XMLNSC.Order.Id"));
		// Consecutive dots collapse to a single separator.
		assertEquals("A/B", BkrUtils.CorrNameToPath("LocalEnvironment.A..B"));
		assertEquals("X", BkrUtils.CorrNameToPath("Environment.X"));
		// An unrecognised prefix such as InputRoot gives an empty path.
		assertEquals("", BkrUtils.CorrNameToPath("InputRoot.X"));
	}

	@Test
	void createTreeReusesExistingChildren() throws Exception {
		MbElement root = new MbMessage().getRootElement();
		// createTree returns the deepest element, and later calls reuse children that already
		// exist.
		MbElement b = BkrUtils.createTree(root, "Root.A.B");
		MbElement c = BkrUtils.createTree(root, "Root.A.C");
		assertSame(b, BkrUtils.createTree(root, "Root.A.B"));
		// First child equal to last child shows only one A was created.
		assertSame(root.getFirstChild(), root.getLastChild());
		assertSame(c, root.getFirstChild().getLastChild());
		assertSame(b, root.getFirstElementByPath("A/B"));
	}

	@Test
	void traceToAFileDestinationWritesTheLines(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("trace.log");
		// The destination and file are set before trace is turned on.
		Trace.setDestination(Trace.DEST_FILE);
		Trace.setFileWriter(f.toString());
		Trace.traceOn(true);
		try {
			Trace.in("UtilsTest", "traced", "hello");
			Trace.out("UtilsTest", "traced");
			// Deeper than the indent column is wide
			for (int i = 0; i < 25; i++) Trace.in("UtilsTest", "deep");
			for (int i = 0; i < 25; i++) Trace.out("UtilsTest", "deep");
		} finally {
			Trace.traceOn(false);
			Trace.setDestination(Trace.DEST_NONE);
		}
		String s = Files.readString(f);
		// An entry line ends in "{ hello" and an exit line in "} ", each after the padded class
		// and method names.
		assertTrue(s.matches("(?s).* UtilsTest    traced        \\s*\\{ hello\n.* UtilsTest    traced        \\s*\\} \n.*"), s);
	}
}
