/*
 * Tests the cache configuration nodes, which load a properties file, an XML file, a JDBC table or
 * a configurable service into a named cache and pass the message on. Each node is built by node,
 * recorded in nodes, and deleted after each test. The tests check loading on the first message,
 * URLs read from system properties, disabling on a bad URL, reloading by interval, and publishing
 * the load in the broker domain. A final test checks that the destination and file path settings
 * drive Trace.
 */
package com.lorsanor.CacheNode;

import static com.lorsanor.CacheNode.Broker.attach;
import static com.lorsanor.CacheNode.Broker.input;
import static com.lorsanor.CacheNode.Broker.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.PubSub;
import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbMessageAssembly;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheConfigNodeTest {
	@TempDir
	Path dir;

	/**
	 * Every node built is kept here, so undeploy can call onDelete on each after the test.
	 */
	private final Cache c = Cache.getInstance();
	private final List<CacheConfigNode> nodes = new ArrayList<>();

	/**
	 * A node that loads the url into the cache named, with the publisher's host and port.
	 */
	private CacheConfigNode node(String cacheName, String url) throws Exception {
		// The node name "config cf.props" reappears as the recache stamp key
		// "SYSTEM.GTO.RECACHE.config_cf.props", with the space turned into an underscore.
		NamedCacheConfigNode n = new NamedCacheConfigNode();
		nodes.add(n);
		n.setName("config " + cacheName);
		n.setCacheName(cacheName);
		// Makes the node load when the first message arrives.
		n.setInitCache("true");
		n.setUrl(url);
		// Points the node's publisher at the shared broker.
		n.setPort("" + PubSub.port);
		return n;
	}

	private String file(String name, String text) throws Exception {
		// Returns a file: URI. Writing the same name again overwrites the file, which the reload
		// tests rely on.
		return Files.writeString(dir.resolve(name), text).toUri().toString();
	}

	@AfterEach
	void undeploy() throws Exception {
		for (CacheConfigNode n : nodes) n.onDelete();
	}

	@Test
	void loadsAPropertiesFileOnTheFirstMessageAndPassesItOn() throws Exception {
		PubSub.connect();
		CacheConfigNode n = node("cf.props", file("a.properties", "k1=v1\nk2=v2\n"));
		Broker.Sink out = attach(n, "out");
		MbMessageAssembly in = input();
		send(n, in);
		// The very same assembly object goes out on the out terminal.
		assertSame(in, out.passed.get(0));
		assertEquals("v1", c.get("cf.props", "k1"));
		assertEquals("v2", c.get("cf.props", "k2"));
		// The default cache holds the load time in this pattern, and it must be within 5 s of now.
		long loaded = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(
				(String) c.get("SYSTEM.GTO.RECACHE.config_cf.props")).getTime();
		assertTrue(System.currentTimeMillis() - loaded < 5000);
	}

	@Test
	void loadsAnXmlFileAJdbcTableAndAConfigurableService() throws Exception {
		PubSub.connect();
		send(node("cf.xml", file("a.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"x1\">y1</entry><entry key=\"x2\">y2</entry></properties>")), input());
		assertEquals("y1", c.get("cf.xml", "x1"));
		assertEquals("y2", c.get("cf.xml", "x2"));

		String url = "jdbc:h2:mem:config;DB_CLOSE_DELAY=-1";
		// H2 user sa with an empty password.
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("CREATE TABLE ITEMS (ID VARCHAR(9), INFO VARCHAR(9)); INSERT INTO ITEMS VALUES ('d1', 'e1')");
		}
		CacheConfigNode n = node("cf.jdbc", url);
		n.setDriver("org.h2.Driver");
		n.setUserid("sa");
		n.setTable("ITEMS");
		n.setKey("ID");
		n.setData("INFO");
		send(n, input());
		assertEquals("e1", c.get("cf.jdbc", "d1"));
		// A table that does not exist makes the next load fail, and afterwards only the checking
		// session may exist.
		n.setTable("NONE");
		send(n, input());
		// The failed query left no session open.
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			ResultSet r = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
			r.next();
			assertEquals(1, r.getInt(1));
		}

		// The service URL "service:ItemsDB" is resolved through the system property
		// broker.jdbc.ItemsDB.
		System.setProperty("broker.jdbc.ItemsDB", url + ";USER=sa");
		n = node("cf.service", "service:ItemsDB");
		n.setTable("ITEMS");
		n.setKey("ID");
		n.setData("INFO");
		// A direct recache before any message leaves the cache empty; the first message does the
		// load.
		n.recache(false, null);
		assertNull(c.get("cf.service", "d1"));
		send(n, input());
		assertEquals("e1", c.get("cf.service", "d1"));
	}

	@Test
	void aDollarUrlIsReadFromASystemPropertyAndAMissingOrUnknownOneDisablesRecache() throws Exception {
		PubSub.connect();
		// A "$" URL names a system property holding the real URL.
		System.setProperty("cf.url", file("b.properties", "k=v"));
		send(node("cf.dollar", "$cf.url"), input());
		assertEquals("v", c.get("cf.dollar", "k"));
		CacheConfigNode missing = node("cf.missing", "$cf.nothing");
		send(missing, input());
		// A missing property or an unsupported scheme sets the interval to "-2".
		assertEquals("-2", missing.getInterval());
		CacheConfigNode unknown = node("cf.unknown", "ftp://x");
		send(unknown, input());
		assertEquals("-2", unknown.getInterval());
	}

	@Test
	void reloadsOnlyWhenTheIntervalHasPassed() throws Exception {
		PubSub.connect();
		String url = file("c.properties", "k=old");
		CacheConfigNode due = node("cf.due", url);
		// Interval "0" reloads on every message. The default interval does not come due within the
		// test, and "-5" is stored as "-1", which never reloads.
		due.setInterval("0");
		CacheConfigNode notDue = node("cf.notdue", url);
		CacheConfigNode once = node("cf.once", url);
		once.setInterval("-5");
		assertEquals("-1", once.getInterval());
		for (CacheConfigNode n : nodes) send(n, input());
		file("c.properties", "k=new");
		// The pause makes the time since the first load greater than 0 ms before the second round.
		Thread.sleep(5);
		for (CacheConfigNode n : nodes) send(n, input());
		assertEquals("new", c.get("cf.due", "k"));
		assertEquals("old", c.get("cf.notdue", "k"));
		assertEquals("old", c.get("cf.once", "k"));
	}

	@Test
	void anExecutionGroupNodeWithoutThePublisherReloadsEveryInterval() throws Exception {
		String url = file("e.properties", "k=old");
		CacheConfigNode n = node("cf.local", url);
		// No pub/sub server listens there, so the publisher stays down.
		n.setPort("1");
		n.setInterval("50");
		// As the first timer task does
		n.recache(false, null);
		assertEquals("old", c.get("cf.local", "k"));
		file("e.properties", "k=new");
		// Well before the node's own first task, due after 5 s
		Thread.sleep(1000);
		assertEquals("new", c.get("cf.local", "k"));
	}

	@Test
	void aBrokerDomainNodePublishesTheLoad() throws Exception {
		PubSub.connect();
		CacheConfigNode n = node("cf.global", file("d.properties", "k=v"));
		// In the broker domain the data pair is published first, then the recache stamp in the
		// default cache. The stamp's varying time is cut off after its last "@@" before comparing.
		n.setLocalGlobal("Broker-domain");
		PubSub.received.clear();
		send(n, input());
		String first = PubSub.next();
		String second = PubSub.next();
		assertEquals(Set.of("Icf.global@@k@@-1@@v", "Idefault@@SYSTEM.GTO.RECACHE.config_cf.global@@-1@@"),
				Set.of(first, second.substring(0, second.lastIndexOf("@@") + 2)));
	}

	@Test
	void destinationAndFilePathSetTheTrace() throws Exception {
		// A plain CacheConfigNode is enough here because no cache is loaded.
		CacheConfigNode n = new CacheConfigNode();
		nodes.add(n);
		Path f = dir.resolve("trace.log");
		try {
			// The file path is set before the destination, so choosing FILE turns trace on. The
			// setPort call is then written into the file, and "none" turns trace off again.
			n.setFilePath(f.toString());
			n.setDestination("FILE");
			assertTrue(Trace.on);
			n.setPort("" + PubSub.port);
		} finally {
			n.setDestination("none");
		}
		assertTrue(!Trace.on);
		assertTrue(Files.readString(f).contains("setPort"));
	}
}
