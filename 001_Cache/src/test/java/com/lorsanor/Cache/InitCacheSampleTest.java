/*
 * Tests InitCacheSample both as a command-line program and through its static initCache. It loads
 * key/value pairs from a properties file, an XML properties file or a JDBC table into a named
 * cache, and can publish them. Command-line runs start a child JVM and return its exit code and
 * merged output. Published pairs are read back from the shared PubSub client's queue, and pairs
 * loaded in-process are read from the Cache singleton.
 */
package com.lorsanor.Cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitCacheSampleTest {
	/**
	 * A static temp directory is shared by all tests of the class.
	 */
	@TempDir
	static Path dir;

	/**
	 * Runs a main class in a child JVM; its exit code comes first, then its output.
	 */
	static String[] java(Class<?> main, String... args) throws Exception {
		// Uses this JVM's java binary and class path, so the child sees the same classes,
		// including the H2 and broker libraries.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		// Standard error is merged into the output, and the output is read to the end before
		// waitFor, so the child cannot stall on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The exit code is made a string so it can be asserted against "0", "1" and so on.
		return new String[] { "" + p.waitFor(), out };
	}

	@Test
	void mainPublishesEveryPairOfAPropertiesFile() throws Exception {
		PubSub.connect();
		PubSub.received.clear();
		Path f = Files.writeString(dir.resolve("main.properties"), "k1=v1\nk2=v2\n");
		// -h and -p point the child at the shared broker, -n names the cache and -f gives the
		// file.
		String[] run = java(InitCacheSample.class, "-h", "127.0.0.1", "-p", "" + PubSub.port, "-n", "i.main", "-f", f.toString());
		assertEquals("0", run[0], run[1]);
		// A Set is used because the two pairs may be published in either order. The lifetime field
		// is -1 for both.
		assertEquals(Set.of("Ii.main@@k1@@-1@@v1", "Ii.main@@k2@@-1@@v2"), Set.of(PubSub.next(), PubSub.next()));
		// This JVM's Publisher applies what the other process published.
		PubSub.waitFor(() -> "v2".equals(Cache.getInstance().get("i.main", "k2")));

		// A relative name, here with a space in it, is a file in the current directory.
		f = Files.writeString(dir.resolve("a b.properties"), "k3=v3\n");
		// The path is made relative to the working directory, and contains a space, yet still
		// loads.
		run = java(InitCacheSample.class, "-h", "127.0.0.1", "-p", "" + PubSub.port, "-n", "i.main", "-f",
				Path.of("").toAbsolutePath().relativize(f).toString());
		assertEquals("0", run[0], run[1]);
		assertEquals("Ii.main@@k3@@-1@@v3", PubSub.next());
	}

	@Test
	void propertiesXmlAndJdbcSourcesLoadEveryPair() throws Exception {
		Path props = Files.writeString(dir.resolve("a.properties"), "k1=v1\nk2=v2\n");
		// The upper-case .XML extension is still read as an XML properties file, as the lookups
		// below show.
		Path xml = Files.writeString(dir.resolve("a.XML"), "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"x1\">y1</entry><entry key=\"x2\">y2</entry></properties>");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
		// the connection initCache opens sees the table.
		String url = "jdbc:h2:mem:items;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE ITEMS (ID VARCHAR(9), DATA VARCHAR(9));"
					+ "INSERT INTO ITEMS VALUES ('d1', 'e1'), ('d2', 'e2')");
		}
		// The first flag false loads without publishing. File sources pass no driver, table or
		// column names.
		assertTrue(InitCacheSample.initCache(false, null, "file:" + props, null, null, null, null, null, "i.props"));
		assertTrue(InitCacheSample.initCache(false, null, xml.toUri().toString(), null, null, null, null, null, "i.xml"));
		assertTrue(InitCacheSample.initCache(false, "org.h2.Driver", url, null, null, "ITEMS", "ID", "DATA", "i.jdbc"));
		Cache c = Cache.getInstance();
		assertEquals(List.of("v1", "v2", "y1", "y2", "e1", "e2"), List.of(c.get("i.props", "k1"), c.get("i.props", "k2"),
				c.get("i.xml", "x1"), c.get("i.xml", "x2"), c.get("i.jdbc", "d1"), c.get("i.jdbc", "d2")));
		// A missing table and an unsupported URL scheme both give false.
		assertFalse(InitCacheSample.initCache(false, "org.h2.Driver", url, null, null, "NONE", "ID", "DATA", "i.none"));
		assertFalse(InitCacheSample.initCache(false, null, "ftp://x", null, null, null, null, null, "i.none"));
	}

	@Test
	void jdbcRowsArePublished() throws Exception {
		PubSub.connect();
		PubSub.received.clear();
		String url = "jdbc:h2:mem:pub;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE T (K VARCHAR(9), V VARCHAR(9)); INSERT INTO T VALUES ('p1', 'q1')");
		}
		// The first flag true publishes each row with lifetime -1.
		assertTrue(InitCacheSample.initCache(true, "org.h2.Driver", url, null, null, "T", "K", "V", "i.pub"));
		assertEquals("Ii.pub@@p1@@-1@@q1", PubSub.next());
	}

	@Test
	void usageErrorsExitWithOneForTheSourceTwoForTheConnectionThreeForCredentials() throws Exception {
		// With no arguments the exit code is 1 and the usage follows the error line.
		String[] run = java(InitCacheSample.class);
		assertEquals("1", run[0]);
		assertTrue(run[1].startsWith("Error: file name or JDBC url required\nUsage: InitCacheSample"), run[1]);
		// A JDBC source given no -i column also exits 1.
		assertEquals("1", java(InitCacheSample.class, "-h", "h", "-j", "jdbc:x", "-d", "D", "-t", "T", "-k", "K")[0]);
		// A file with no -h exits 2, and so does a port of 70000, which is beyond 65535.
		assertEquals("2", java(InitCacheSample.class, "-f", "/x")[0]);
		assertEquals("2", java(InitCacheSample.class, "-f", "/x", "-h", "h", "-p", "70000")[0]);
		// A user id given alone exits 3.
		assertEquals("3", java(InitCacheSample.class, "-f", "/x", "-h", "h", "-u", "me")[0]);
	}

	@Test
	void aFailedLoadPrintsItsErrorAndExitsWithOne() throws Exception {
		// The table NONE does not exist, so the H2 exception text is printed and the exit code is
		// 1.
		String[] run = java(InitCacheSample.class, "-h", "127.0.0.1", "-p", "" + PubSub.port, "-j", "jdbc:h2:mem:none",
				"-d", "org.h2.Driver", "-t", "NONE", "-k", "K", "-i", "V");
		assertEquals("1", run[0], run[1]);
		assertTrue(run[1].contains("Error: org.h2.jdbc.JdbcSQLSyntaxErrorException: Table \"NONE\" not found"), run[1]);
	}
}
