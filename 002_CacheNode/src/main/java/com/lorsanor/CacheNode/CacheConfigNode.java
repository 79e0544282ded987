package com.lorsanor.CacheNode;

import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.Publisher;
import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;
import com.ibm.broker.plugin.MbOutputTerminal;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is the implementation of the CacheConfig user defined node with configurable
 *  properties.
 */
public class CacheConfigNode extends MbNode implements MbNodeInterface {
	
	/**
	 * DISABLE_RECACHE is set internally when a source can never load; NO_RECACHE loads once with
	 * no recache task. DEFAULT_RECACHE is 3600000 ms (one hour), and MIN_WAIT (5000 ms) is the
	 * delay for the first and retry tasks.
	 */
	public static final long	DISABLE_RECACHE = -2;
	public static final long	NO_RECACHE = -1;
	public static final long	DEFAULT_RECACHE = 60 * 60 * 1000;
	public static final long	MIN_WAIT = 5000;
	
	private boolean		initCache	= false;	// whether to initialize the cache or not
	/**
	 * TYPE_LOCAL keeps cache changes local to the execution group; any other value publishes them.
	 */
	private int			localGlobal = CacheNode.TYPE_LOCAL;		// when to publish cache changes
	private long		interval	= DEFAULT_RECACHE;	// recache interval
	String name = "default";

	// sql
	private String		driver		= "COM.ibm.db2.jdbc.app.DB2.driver";
	private String		userid		= "wbiadmin";
	private String		url			= "jdbc.db2.SAMPLE";
	private String		passwd		= "";
	private String		table		= "STAFF";
	private String		key			= "ID";
	private String		data		= "DATA";
	
	// tcp/ip
	private int			port		= Publisher.DEFAULT_PORT;
	private String		host		= Publisher.DEFAULT_HOST;
	private int			checkConnectPeriod = 60000;
	private int			reconnectPeriod	= 5000;
	
	private RecacheTask	firstTask	= null;
	private RecacheTask task = null;
	private RecacheTask retryTask = null;
	/**
	 * Destination and filePath are static, so the last node configured sets tracing for every
	 * node.
	 */
	private static int	destination	= Trace.DEST_NONE; // trace destination
	private static String filePath 	= ""; // trace file
	/**
	 * One daemon timer serves every node in the JVM, so its thread never keeps the JVM alive, and
	 * onDelete cancels this node's tasks but leaves the timer running.
	 */
	private static java.util.Timer timer = new java.util.Timer(true);
	/**
	 * Maps a recache key to RecacheData for every node in the JVM.
	 */
	private static Hashtable recachelist = new Hashtable();
	
	/**
	 * lastRecache 0 means the source has not been loaded yet; publish records whether the last
	 * load went to the publisher.
	 */
	private class RecacheData {
		long lastRecache = 0;
		boolean publish = false;
	}

	/**
	 * When a message arrives at the input terminal of the node, method evaluate is called.
	 *  The message is propagated to the 'next' node connected to the output.
	 * 
	 * @param assembly
	 *            Message Assembly
	 * @param in
	 *            Input terminal
	 */
	public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
		Trace.nameAppendTid("C");
		if (Trace.on)
			Trace.in(this, "evaluate");

		MbOutputTerminal out = getOutputTerminal("out");

		// Runs on the message thread before propagating, so the message continues only after any
		// due load has finished.
		recache(true, null); // recache is called here (in Evaluate() method).

		if (Trace.on)
			Trace.out(this, "evaluate");
		
		if (out != null) {
			out.propagate(assembly);
		}
	}

	/**
	 * Constructor
	 * 
	 * @throws MbException
	 */
	public CacheConfigNode() throws MbException {
		if (Trace.on) Trace.in(this, "CacheConfigNode", "Constructor - started");

		createInputTerminal("in");
		createOutputTerminal("out");
		createOutputTerminal("failure");
		
		// The publisher instance must exist before the first task fires, because recache only
		// calls the no-argument getInstance.
		Publisher.getInstance(getBroker().getQueueManagerName());
		// The first task fires once after MIN_WAIT and does the initial load from a timer thread.
		initialiseTimerTask();
		if (Trace.on) Trace.out(this, "CacheConfigNode");
	}

	/**
	 * The name of the node
	 * 
	 * @return name 
	 */
	public static String getNodeName() {
		if (Trace.on) Trace.one("getNodeName", "CacheConfigNode");
		return "CacheConfigNode";
	}

	/**
	 * Called when this node is deleted. Synchronized with recache, so a task that recache is
	 * creating at that moment is cancelled too.
	 * 
	 * @throws MbException
	 */
	public synchronized void onDelete() throws MbException {
		if (Trace.on) Trace.in(this, "onDelete");
		if (firstTask != null) firstTask.cancel();
		if (task != null) task.cancel();
		if (retryTask != null) retryTask.cancel();
		if (Trace.on) Trace.out(this, "onDelete");
	}
	
	public long getRecacheTime() {
		if (Trace.on) Trace.one(this, "getRecacheTime interval=" + this.interval);
		return interval;
	}
	
	
	public int getIntPort() {
		if (Trace.on) Trace.one(this, "getIntPort port=" + port);
		return port;
	}

	public void setIntPort(int port) {
		if (Trace.on) Trace.one(this, "setIntPort port=" + port);
		this.port = port;
	}

	public String getStrHost() {
		if (Trace.on) Trace.one(this, "getStrHost host=" + host);
		return host;
	}

	public void setStrHost(String host) {
		if (Trace.on) Trace.one(this, "setStrHost host=" + host);
		this.host = host;
	}
	/**
	 * Reloads the cache when it is due and creates the retry or permanent
	 * recache task as needed.
	 * This is called from evaluate and from the recache timer tasks, so it
	 * is synchronized.
	 * @param forEvaluate true when called from evaluate; no tasks are scheduled then
	 * @param whatTask the timer task that called this, or null
	 */
	public synchronized void recache(boolean forEvaluate, RecacheTask whatTask) {
		if (Trace.on) Trace.in(this, "recache");

		boolean isForRetry = false;
		// Any task that fires while a retry is pending clears retryTask, so at most one retry is
		// tracked. When the permanent task fires, the pending retry is cancelled as well.
		if (whatTask != null) {
			if (retryTask != null) {
				if (whatTask.equals(retryTask))
					isForRetry = true;
				if (whatTask.equals(task)) {
					// If the permanent task is running, cancel any retry tasks
					// left over from the first creation attempt.
					retryTask.cancel();
					if (Trace.on) Trace.mid(this, "recache", "retry task cancelled by permanent task");
				}
				retryTask = null;
			}
			// The first task is done to drive the initial creation
			// of a local cache, if needed.
			if (whatTask.equals(firstTask)) firstTask = null;
		}
		
		// Without the V7 publisher, a host or port that differs from the live publisher's (host
		// compared case-insensitively) closes the old connection and opens one to the configured
		// address.
		if (Publisher.getInstance().isUsingV7()) {
			if (!Publisher.getInstance().isInitialized())
				Publisher.getInstance().initPubSub();
		} else {
			String presentHost = Publisher.getInstance().getHost().toLowerCase();
			int presentPort = Publisher.getInstance().getPort();
			if (port != presentPort || !(host.toLowerCase().equals(presentHost))) {
				if (Trace.on) Trace.mid(this, "recache", "Host or Port changed! Present(" + presentHost +
						"(" + presentPort + ") New " + host.toLowerCase() + "(" + port + ")");
				Publisher.getInstance().closePubSub();
				Publisher.getInstance(host, port).initPubSub();
			}
		}
		// Sources are shared across nodes through the static recachelist, so two nodes with
		// identical settings load only once per interval. Table, key and data are lowercased, but
		// name, userid, passwd and url are not. Example:
		// "default/staff/id/data/wbiadmin/x/jdbc:db2:SAMPLE".
		String recacheKey = name + "/" + table.toLowerCase() + "/" + key.toLowerCase() + "/" + data.toLowerCase() + 
			"/" + userid + "/" + passwd + "/" + url;
		long lastRecache = 0; // taken from the recache table if this source was loaded before
		boolean wasPublished = false;
		boolean publish = (localGlobal != CacheNode.TYPE_LOCAL);
		RecacheData recached;
		if (recachelist.containsKey(recacheKey)) {
			recached = (RecacheData) recachelist.get(recacheKey);
			lastRecache = recached.lastRecache;
			wasPublished = recached.publish;
		} else
			recached = new RecacheData();

		long now = System.currentTimeMillis();
		if (Trace.on) {
			Trace.mid(this, "recache", "initCache=" + initCache + ", forEvaluate=" + forEvaluate + ", isForRetry=" + isForRetry + ", pub=" + publish + ", waspub=" + wasPublished + ", now=" + now + ", last=" + lastRecache + ", interval=" + interval);
		}
		
		boolean doRecache = false;
		// Load when this source was never loaded (lastRecache 0), when a retry task fired, or when
		// publishing was switched on after a local-only load. Otherwise load only when more than
		// interval ms have passed: with interval 3600000 and last 1000000, now 4600001 reloads but
		// 4600000 does not.
		if (initCache) {
			if (lastRecache == 0)
				doRecache = true;
			else {
				if (isForRetry)
					doRecache = true;
				else {
					if (publish & !wasPublished)
						doRecache = true;
					else {
						if (interval == NO_RECACHE || interval == DISABLE_RECACHE)
							doRecache = false;
						else {
							if (now - lastRecache > interval)
								doRecache = true;
							else
								doRecache = false;	// calling too soon
						}
					}
				}
			}
		}
		if (Trace.on) Trace.mid(this, "recache", "doRecache =" + doRecache);

		boolean pubWorked = true;
		boolean dbWorked = true;
		if (doRecache) {
			if (!Publisher.getInstance().isInitialized()) { // publisher not up, local only
				if (Trace.on) Trace.mid(this, "recache", "Unable to publish; will do local only");
				pubWorked = !publish;	// failed only when publishing was wanted
				publish = false;
			} else
				publish |= wasPublished;			// publisher up, keep publishing if published before
			// A retry exists to get the publisher up; when it is still down the load is skipped,
			// dbWorked stays true, and the failed pubWorked schedules another retry below.
			if (isForRetry && !pubWorked) {
				if (Trace.on) Trace.mid(this, "recache", "retry cancelled; publish still not available");
			} else {
				dbWorked = initCache(publish, driver, url, userid, passwd, table, key, data, name, forEvaluate);
				if (dbWorked) {
					recached.lastRecache = now;
					recached.publish = publish;
					recachelist.put(recacheKey, recached);
				}
			}
		}
		
		// This is written on every call, even when no load happened; lastRecache 0 formats as the
		// epoch. Spaces in the node name become underscores: "My Node" gives
		// "SYSTEM.GTO.RECACHE.My_Node".
		String cachekey = "SYSTEM.GTO.RECACHE." + getName().replace(' ', '_');
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		if (publish) {
			if (Trace.on) Trace.mid(this, "recache", "Publish lastRecache");
			Publisher.getInstance().put(
					"default",
					cachekey, 
					sdf.format(new java.util.Date(recached.lastRecache)), 
					new Long(Cache.UNLIMITED));
		} else {
			if (Trace.on) Trace.mid(this, "recache", "Store lastRecache");
			Cache.getInstance().put( // Store the local cache recache key value
					"default",
					cachekey, 
					sdf.format(new java.util.Date(recached.lastRecache)), 
					Cache.UNLIMITED);
		}
		
		// Only timer calls create tasks, so message traffic through evaluate never adds timer
		// work.
		if (forEvaluate) {
			if (Trace.on) Trace.mid(this, "recache", "for evaluate; no tasks scheduled");
		} else {
		  // Create/update recache tasks.
		  if (pubWorked && dbWorked) {
			if (interval == NO_RECACHE || interval == DISABLE_RECACHE) {
				if (Trace.on) Trace.mid(this, "recache", "no recache requested");
			} else {
				// The permanent task is created once per node and repeats every interval ms; later
				// successful loads reuse it.
				if (task == null) {
					if (Trace.on) Trace.mid(this, "recache", "creating the permanent recache task");
					task = new RecacheTask(this);
					try {
					  // Timer.schedule throws IllegalStateException if the shared timer has been
					  // cancelled or the task was already scheduled; the field is reset so a later
					  // call can try again.
					  timer.schedule(task, interval, interval);
					} catch (IllegalStateException e) {
					  task = null;
					  if (Trace.on) Trace.mid(this, "recache", "Illegal State Exception caught!");
					  if (Trace.on) Trace.exception(e);
					}
				} else {
					if (Trace.on) Trace.mid(this, "recache", "permanent recache task already exists");
				}
			}
		  } else {	
			// Service loads only run from evaluate; initCacheService returns false for timer
			// calls, so a retry here would fail and reschedule itself every MIN_WAIT forever.
			if (url.toLowerCase().startsWith("service:")) {
				if (Trace.on) Trace.mid(this, "recache", "service url, retry/recache task not created");
			} else {
				if (interval == DISABLE_RECACHE) {
					if (Trace.on) Trace.mid(this, "recache", "recache disabled, task not created");
				} else {
					if (Trace.on) Trace.mid(this, "recache", "scheduling a retry task");
					// Each failed one-shot retry fires after MIN_WAIT (5 s) and, if it fails
					// again, schedules the next one, so retries continue until a load works.
					retryTask = new RecacheTask(this);
					try {
					  timer.schedule(retryTask, MIN_WAIT);
					} catch (IllegalStateException e) {
					  retryTask = null;
					  if (Trace.on) Trace.mid(this, "recache", "Illegal State Exception caught!");
					  if (Trace.on) Trace.exception(e);
					}
				}
			}
		  }
		}
	    if (Trace.on) Trace.out(this, "recache");
	}

	/**
	 * This routine schedules the first, one-time recache task
	 */
	void initialiseTimerTask() {
		if (Trace.on) Trace.in(this, "initialiseTimerTask");
		
			if (Trace.on) Trace.mid(this, "initialiseTimerTask", "creating the temp recache task");
			firstTask = new RecacheTask(this);
			try {
	    		timer.schedule(firstTask, MIN_WAIT);
			} catch (IllegalStateException e) {
				firstTask = null;
				if (Trace.on) Trace.mid(this, "initialiseTimerTask", "Illegal State Exception caught!");
				if (Trace.on) Trace.exception(e);
			}
		
		if (Trace.on) Trace.mid(this, "initialiseTimerTask", "Initialised!");
		if (Trace.on) Trace.out(this, "initialiseTimerTask");
	}
	
	/**
	 * Read the current cache settings to a publisher or local cache.
	 *   Values starting with '$' are taken from the named system property.
	 *   Returns false only if loading failed and should be retried;
	 *   an unusable url disables recache and returns true.
	 */
	boolean initCache(boolean pub, String driver, String inurl, String inuserid, String inpasswd, 
			String table, String key, String data, String name, boolean forEvaluate) {
		String f = "initCache";
		String url = inurl;
		String userid = inuserid;
		String passwd = inpasswd;
		
		// Start by checking for Java substitution variables for property values
		if (inurl.startsWith("$")) {
			// A value such as "$cache.url" is read from the system property "cache.url". A missing
			// url property disables recache and returns true, so no retry is scheduled.
			String tempurl = System.getProperty(url.substring(1));
			if (tempurl == null) {
				if (Trace.on) Trace.one(this, f, "Did not find System Property for " + url + ", disabling recache");
				// DISABLE_RECACHE is only ever set here and in initCacheService; setInterval maps
				// every negative input to NO_RECACHE.
				interval = DISABLE_RECACHE;
				return true;
			}
			url = tempurl;
		}
		// A missing userid or password property leaves the literal "$..." value in use.
		if (inuserid.startsWith("$")) {
			String tempid = System.getProperty(inuserid.substring(1));
			if (tempid != null)
				userid = tempid;
		}
		if (inpasswd.startsWith("$")) {
			String temppass = System.getProperty(inpasswd.substring(1));
			if (temppass != null)
				passwd = temppass;
		}

		if (Trace.on) Trace.one(this, f, 
				"pub?=" + pub + 
				", driver=" + driver + 
				", url=" + url + 
				", userid=" + userid + 
				", passwd=****" + 
				", table=" + table + 
				", key=" + key + 
				", data=" + data + 
				", name=" + name);

		if (url.toLowerCase().startsWith("jdbc:")) {
			return initCacheSQL(pub, driver, url, userid, passwd, table, key, data, name);
		} else if (url.toLowerCase().startsWith("file:")) {
			return initCacheProperties(pub, url, name);
		} else if (url.toLowerCase().startsWith("service:")) {
			return initCacheService(pub, url, table, key, data, name, forEvaluate);
		} else {
			if (Trace.on) Trace.one(this, f, "Unrecognized URL format, disabling recache");
			// Returning true for an unknown url stops recache from scheduling a retry for a source
			// that can never load.
			interval = DISABLE_RECACHE;
			return true;
		}				
	}

	/**
	 * Read the current cache settings from a database into a publisher or local cache
	 */
	boolean initCacheSQL(boolean pub, String driver, String url, String userid, String passwd, 
			String table, String key, String data, String name) {
		String f = "initCacheSQL";
		if (Trace.on) Trace.in(this, f, 
			"pub?=" + pub + 
			", driver=" + driver + 
			", url=" + url + 
			", userid=" + userid + 
			", passwd=****" + 
			", table=" + table + 
			", key=" + key + 
			", data=" + data + 
			", name=" + name);
		
		if (Trace.on) Trace.mid(this, f, "Classpath=" + System.getProperty("java.class.path"));

		boolean itWorked = false;
		Connection conn = null;
		Statement stmt = null;
		try {
			if (Trace.on) Trace.mid(this, f, "driver = " + driver);
			Class.forName(driver);
			
			if (Trace.on) Trace.mid(this, f, "Create connection url=" + url + ", userid=" + userid + ", passwd=****");
			if (userid != null) 
				conn = DriverManager.getConnection(url, userid, passwd);
			else 
				conn = DriverManager.getConnection(url);
			
			String select = "select " + key + ", " + data + " from " + table;
			if (Trace.on) Trace.mid(this, f, "Select [" + select + "]");
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select);
			ResultSetMetaData meta = rs.getMetaData();
			
			while (rs.next()) {
				// Rows are read by the column names the driver reports, so the key and data
				// arguments are reused as loop variables.
				key = rs.getString(meta.getColumnName(1));
				data = rs.getString(meta.getColumnName(2));
				if (Trace.on) Trace.mid(this, f, name + ", key = {" + key + "}, data = {" + data + "}");
				if (pub) 
					Publisher.getInstance().put(name, key, data, new Long(Cache.UNLIMITED));
				else
					Cache.getInstance().put(name, key, data, Cache.UNLIMITED);
			}
			
			itWorked = true;
			if (Trace.on) Trace.mid(this, f, "Completed");
		} catch (Exception e) {
			if (Trace.on) Trace.mid(this, f, "" + e);
			if (Trace.on) Trace.exception(e);
		} finally {
			// Also reached when the query or a put fails; closing the statement closes its result set.
			try { if (stmt != null) stmt.close(); } catch (Exception e) { }
			try { if (conn != null) conn.close(); } catch (Exception e) { }
		}
		if (Trace.on) Trace.out(this, f);
		return itWorked;
	}
	
	/**
	 * Read the current cache settings from a properties or XML file into a publisher or local cache.
	 * XML is detected by the file name extension and needs Java 1.4 or later.
	 */
	boolean initCacheProperties(boolean pub, String url, String name) {
		String f = "initCacheProperties";
		if (Trace.on) Trace.in(this, f, 
			"pub?=" + pub + 
			", url=" + url + 
			", name=" + name);
		
		boolean itWorked = false;
		Properties p = new Properties();
		FileInputStream propFile = null;
		try {
			// new File(URI) needs an absolute "file:" URI, as in "file:/opt/cache.properties"; any
			// failure returns false and leads to a retry.
			propFile = new FileInputStream(new File(new URI(url)));
			// XML is chosen only by a ".xml" ending on the url, in any case.
			if (System.getProperty("java.version").compareTo("1.4") >= 0 && url.toLowerCase().endsWith(".xml")) {
				Class pclass = p.getClass();
				Class [] xmlLoadArgsTypes = new Class[1];
				xmlLoadArgsTypes[0] = java.io.InputStream.class;
				Method xmlLoad = pclass.getMethod("loadFromXML", xmlLoadArgsTypes);
				Object [] xmlLoadArgs = new Object[1];
				xmlLoadArgs[0] = propFile;
				xmlLoad.invoke(p, xmlLoadArgs);
			} else
				p.load(propFile);
			
			for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				String data = p.getProperty(key);
				if (Trace.on) Trace.mid(this, f, name + ", key = {" + key + "}, data = {" + data + "}");
				if (pub) 
					Publisher.getInstance().put(name, key, data, new Long(Cache.UNLIMITED));
				else
					Cache.getInstance().put(name, key, data, Cache.UNLIMITED);
			}
			itWorked = true;
			if (Trace.on) Trace.mid(this, f, "Completed");
		} catch (Exception e) {
			if (Trace.on) Trace.mid(this, f, "" + e);
			if (Trace.on) Trace.exception(e);
		} finally {
			try { if (propFile != null) propFile.close(); } catch (Exception e) { }
		}
		if (Trace.on) Trace.out(this, f);
		return itWorked;
	}
	
	/**
	 * Read the current cache settings from a database reached through the configurable
	 * service named in the url into a publisher or local cache. Only done for evaluate.
	 */
	boolean initCacheService(boolean pub, String url, String table, String key, String data, String name, boolean forEvaluate) {
		String f = "initCacheService";
		if (Trace.on) Trace.in(this, f, 
			"pub?=" + pub + 
			", url=" + url + 
			", forEval=" + forEvaluate +
			", table=" + table + 
			", key=" + key + 
			", data=" + data + 
			", name=" + name);
		
		// Timer threads never load through a configurable service; returning false makes recache
		// treat the call as a failed load, which is why recache schedules no retry task for
		// "service:" urls.
		if (forEvaluate == false) {
			if (Trace.on) Trace.mid(this, f, "Service refresh not for evaluate");
			if (Trace.on) Trace.out(this, f);
			return false;
		}

		// Check the level of support for jdbc for a service.
		Class [] internalClasses = MbNode.class.getDeclaredClasses();
		boolean supported = false;
		int i;
		Class transTypes = null;
		for (i=0; i<internalClasses.length; i++)
			if (internalClasses[i].getName().equals("com.ibm.broker.plugin.MbNode$JDBC_TransactionType")) {
				supported = true;
				transTypes = internalClasses[i];
				break;
			}
		if (!supported) {
			if (Trace.on) Trace.mid(this, f, "ConfigurableService not supported!  Disabling recache");
			interval = DISABLE_RECACHE;
			if (Trace.on) Trace.out(this, f);
			return true;
		}
		
		// Make a connection to the named service
		boolean itWorked = false;
		Statement stmt = null;
		try {
			// "service:MyDB" gives the service name "MyDB".
			String serviceName = url.substring("service:".length());
			if (Trace.on) Trace.mid(this, f, "Create connection via service " + serviceName);
			Class argtypes[] = {String.class, transTypes.getField("MB_TRANSACTION_AUTO").getType()};
			Object args[] = new Object[2];
			if (Trace.on) Trace.mid(this, f, "Finding getJDBCType4Connection method");
			// The method is found by reflection, so this class still loads where the broker API
			// does not have it.
			Method getconn = MbNode.class.getDeclaredMethod("getJDBCType4Connection", argtypes);
			args[0] = serviceName;
			args[1] = transTypes.getField("MB_TRANSACTION_AUTO").get(null);
			if (Trace.on) Trace.mid(this, f, "Calling getJDBCType4Connection method");
			Connection conn = (Connection) getconn.invoke(this, args);

			String select = "select " + key + ", " + data + " from " + table;
			if (Trace.on) Trace.mid(this, f, "Select [" + select + "]");
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select);
			ResultSetMetaData meta = rs.getMetaData();
			
			while (rs.next()) {
				key = rs.getString(meta.getColumnName(1));
				data = rs.getString(meta.getColumnName(2));
				if (Trace.on) Trace.mid(this, f, name + ", key = {" + key + "}, data = {" + data + "}");
				if (pub) 
					Publisher.getInstance().put(name, key, data, new Long(Cache.UNLIMITED));
				else
					Cache.getInstance().put(name, key, data, Cache.UNLIMITED);
			}
			itWorked = true;
			if (Trace.on) Trace.mid(this, f, "Completed");
		} catch (Exception e) {
			if (Trace.on) Trace.mid(this, f, "" + e);
			if (Trace.on) Trace.exception(e);
		} finally {
			// The connection stays with the service; the statement, with its result set, is closed.
			try { if (stmt != null) stmt.close(); } catch (Exception e) { }
		}
		if (Trace.on) Trace.out(this, f);
		return itWorked;
	}
	
	/**
	 * Whether the cache is loaded on recache.
	 * 
	 * @return "true" if the cache is loaded, "false" otherwise.
	 */
	public String getInitCache() {
		if (Trace.on) Trace.one(this, "getInitCache", "<== " + initCache);
		return "" + initCache;
	}

	/**
	 * This sets whether or not to refresh the Cache.
	 * 
	 * @param i
	 *            pass TRUE to refresh the Cache OR FALSE to not refresh the
	 *            Cache
	 */
	public void setInitCache(String i) {
		if (Trace.on) Trace.one(this, "setInitCache = ", i);
		// Case-insensitive: "true" or "TRUE" turns loading on; any other text turns it off.
		if (i.toUpperCase().equals("TRUE"))
			initCache = true;
		else
			initCache = false;
	}

	/**
	 * The recache interval.
	 *  
	 * @return if >= 0, the number of milliseconds CacheConfig will wait before loading
	 *  the cache again. It will always try to load the cache once if initCache == true.
	 *  If -1, CacheConfig only loads the cache once if initCache == true.
	 *  If -2, recache has been disabled.
	 */

	public String getInterval() {
		if (Trace.on) Trace.one(this, "getInterval", "<== " + interval);
		return "" + interval;
	}

	/**
	 * This sets the refresh interval.
	 * 
	 * @param i
	 *            the interval to refresh the cache: >=0: The number of
	 *            milliseconds CacheConfig will wait before loading the cache again.
	 *            Will always try to load the cache once if initCache == true. <0: CacheConfig will load the
	 *            cache once if initCache == true and no recache task is created.
	 */

	public void setInterval(String i) {
		if (Trace.on) Trace.mid(this, "setinterval = ", i);
		// Throws NumberFormatException on non-numeric input. Every negative value becomes
		// NO_RECACHE, so "-2" gives -1.
		interval = new Long(i).longValue();
		if (interval < 0)
			interval = NO_RECACHE;
	}

	public String getLocalGlobal() {
		if (localGlobal == CacheNode.TYPE_LOCAL) {
			if (Trace.on) Trace.one(this, "getType", "<== local");
			return ("Execution-group");
		} else {
			if (Trace.on) Trace.one(this, "getType", "<== global");
			return ("Broker-domain");
		}
	}

	public void setLocalGlobal(String t) {
		if (Trace.on) Trace.one(this, "setLocalGlobal", "t=" + t);
		// Only the exact text "Execution-group" means local; any other value publishes and starts
		// pub/sub at once.
		if (t.equals("Execution-group"))
			localGlobal = CacheNode.TYPE_LOCAL;
		else
			localGlobal = CacheNode.TYPE_GLOBAL;
		if (localGlobal == CacheNode.TYPE_GLOBAL) Publisher.getInstance().initPubSub();
	}

	// jdbc

	public String getDriver() {
		if (Trace.on) Trace.one(this, "getDriver", "<== " + driver);
		return "" + driver;
	}

	public void setDriver(String i) {
		if (Trace.on) Trace.one(this, "setDriver", i);
		driver = new String(i);
	}

	public String getUserid() {
		if (Trace.on) Trace.one(this, "getUserid", "<== " + userid);
		return "" + userid;
	}

	public void setUserid(String i) {
		if (Trace.on) Trace.one(this, "setUserid", i);
		userid = new String(i);
	}

	public String getUrl() {
		if (Trace.on) Trace.one(this, "getUrl", "<== " + url);
		return "" + url;
	}

	public void setUrl(String i) {
		if (Trace.on) Trace.one(this, "setUrl = ", i);
		url = new String(i);
	}

	public String getPasswd() {
		if (Trace.on) Trace.one(this, "getPasswd", "<== ****");
		return "" + passwd;
	}

	public void setPasswd(String i) {
		if (Trace.on) Trace.one(this, "setPasswd", "****");
		passwd = new String(i);
	}

	public String getTable() {
		if (Trace.on) Trace.one(this, "getTable", "<== " + table);
		return "" + table;
	}

	public void setTable(String i) {
		if (Trace.on) Trace.one(this, "setTable", i);
		table = new String(i);
	}
    
	public String getKey() {
		if (Trace.on) Trace.one(this, "getKey", "<== " + key);
		return "" + key;
	}

	public void setKey(String i) {
		if (Trace.on) Trace.one(this, "setKey", i);
		key = new String(i);
	}

	public String getData() {
		if (Trace.on) Trace.one(this, "getData", "<== " + data);
		return "" + data;
	}

	public void setData(String i) {
		if (Trace.on) Trace.one(this, "setData", i);
		data = new String(i);
	}

	// tcpip
	
	public String getHost() {
		if (Trace.on) Trace.one(this, "getHost", "<== " + host);
		return "" + host;
	}

	public void setHost(String i) {
		if (Trace.on) Trace.one(this, "setHost", i);
		host = new String(i);
	}

	public String getPort() {
		if (Trace.on) Trace.one(this, "getPort", "<== " + port);
		return "" + port;
	}

	public void setPort(String i) {
		if (Trace.on) Trace.one(this, "setPort", i);
		port = new Integer(i).intValue();
	}

	public String getCheckConnectPeriod() {
		if (Trace.on) Trace.one(this, "getCheckConnectPeriod", "<== " + checkConnectPeriod);
		return "" + checkConnectPeriod;
	}

	public void setCheckConnectPeriod(String i) {
		if (Trace.on) Trace.one(this, "setCheckConnectPeriod", i);
		// The publisher receives the text before it is parsed here.
		Publisher.getInstance().setCheckConnectPeriod(i);
		checkConnectPeriod = new Integer(i).intValue();
	}

	public String getReconnectPeriod() {
		if (Trace.on) Trace.one(this, "getReconnectPeriod", "<== " + reconnectPeriod);
		return "" + reconnectPeriod;
	}

	public void setReconnectPeriod(String i) {
		if (Trace.on) Trace.one(this, "setReconnectPeriod", i);
		Publisher.getInstance().setReconnectPeriod(i);
		reconnectPeriod = new Integer(i).intValue();
	}

	// internal
	
	public String getDestination() {
		String o = "none";
		if (Trace.on) Trace.one(this, "getDestination", "<== " + destination);
		switch (destination) {
		case Trace.DEST_NONE:
			o = "none";
			break;
		case Trace.DEST_STDOUT:
			o = "stdout";
			break;
		case Trace.DEST_FILE:
			o = "file";
			break;
		case Trace.DEST_SYSTEM:
			o = "system";
			break;
		case Trace.DEST_SYSLOG:
			o = "syslog";
			break;
		default:
			break;
		}
		return o;
	}

	public void setDestination(String i) {
		if (Trace.on) Trace.one(this, "setDestination = ", i);
		
		// Unknown names fall back to "none", which turns tracing off.
		if (i.toLowerCase().equals("none"))
			destination = Trace.DEST_NONE;
		else if (i.toLowerCase().equals("stdout"))
			destination = Trace.DEST_STDOUT;
		else if (i.toLowerCase().equals("file"))
			destination = Trace.DEST_FILE;
		else if (i.toLowerCase().equals("system"))
			destination = Trace.DEST_SYSTEM;
		else if (i.toLowerCase().equals("syslog"))
			destination = Trace.DEST_SYSLOG;
		else
			destination = Trace.DEST_NONE;
		
		setupTrace(destination, filePath);
	}

	private void setupTrace(int destination, String fn) {
		if (Trace.on) Trace.in(this, "setupTrace", "dest=" + destination + ", filename=" + fn);
		if (destination == Trace.DEST_NONE) {
			Trace.traceOn(false);
		}
		else {
			Trace.setDestination(destination);
			try {
				Trace.setFileWriter(fn);
				Trace.traceOn(true);
			} catch (Exception e) {
				// Any failure to open the trace file turns tracing off instead of failing node
				// configuration.
				Trace.traceOn(false);
				System.out.println("Ignoring trace settings.  Error setting PrintWriter for trace file: " + e);
				e.printStackTrace();
			}
		}
		if (Trace.on) Trace.out(this, "setupTrace");
	}

	public String getFilePath() {
		if (Trace.on) Trace.one(this, "getFilePath", "<== " + filePath);
		return "" + filePath;
	}

	public void setFilePath(String i) {
		if (Trace.on) Trace.one(this, "setFilePath = ", i);
		filePath = new String(i);
		setupTrace(destination, filePath);
	}
}
