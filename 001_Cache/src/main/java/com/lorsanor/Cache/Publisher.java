package com.lorsanor.Cache;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQPoolToken;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQTopic;
import com.ibm.mq.jms.MQTopicConnectionFactory;

import java.rmi.server.UID;
import java.util.Random;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Process-wide broadcaster for cache changes. Each put or remove is published on one topic, and
 * each node's listener applies changes from other publishers to its local Cache. All connection
 * state is static, so there is one connection per class loader however many references exist.
 */
public class Publisher implements MessageListener
{
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int	   DEFAULT_PORT = 1506;

	/**
	 * Milliseconds: 60*1000 = 60000, one minute; reconnectPeriod is 5*1000 = 5000.
	 */
	private static int  checkConnectPeriod      	  = 60*1000;
	private static int  reconnectPeriod			  = 5*1000;
	private static boolean createdSub			  = false;
	private static TopicConnection connection	  = null;
	private static TopicSession session           = null;
	private static TopicSession session2          = null;
	private static TopicSubscriber subscriber     = null;
	private static TopicPublisher publisher       = null;
	private static String host 					  = DEFAULT_HOST;
	private static int    port 					  = DEFAULT_PORT;
	private static String topicString			  = "Cache.Node";
	
	/**
	 * Used only when the V7 probe succeeds; otherwise host and port choose the endpoint.
	 */
	private static String qmgrname				  = "";
	private static boolean usingV7				  = false;
	
	private static Publisher instance             = null;
	private static ConnThread initThread          = null;
    /**
     * Sent as the "pubid" property on every message so onMessage can skip this node's own puts and
     * deletes. It is regenerated each time initPub runs.
     */
    private static String publisherId			  = null;
	


   /**
    * Return "the" Publisher object
    *
    * @return static Publisher
    */

	public static synchronized Publisher getInstance() 
	{
		if (Trace.on)
		{
			Trace.one("Publisher", "getInstance");
		}
		if (instance == null)
		{
			// Keeps the host and port already set; they start as the defaults.
			return getInstance(host,port);
		}
		return instance;
	}


   /**
    * Return or create "the" Publisher object
    *
    * @param host String hostname to use
    * @param port int port to use
    * @return static Publisher
    */

	public static synchronized Publisher getInstance(String host, int port) 
	{
		if (instance==null)
		{
			if (Trace.on)
			{
				Trace.one("Publisher", "getInstance", "host="+host+", port="+port);
			}
			instance = new Publisher();
		}
		// These are overwritten even when the instance already exists, but an open connection
		// keeps its endpoint until initPub runs again.
		Publisher.host = host;
		Publisher.port = port;
		return instance;
	}


   /**
    * Return or create "the" Publisher object
    *
    * @param qmgrnameArg String queue manager to connect to
    * @return static Publisher
    */

	public static synchronized Publisher getInstance(String qmgrnameArg)
	{
		if (instance==null)
		{
			if (Trace.on)
			{
				Trace.one("Publisher", "getInstance", "qmgr="+qmgrnameArg);
			}
			instance = new Publisher();
		}
		qmgrname = qmgrnameArg;
		return instance;
	}


   /**
    * Private constructor used for singleton 
    */

	private Publisher() 
	{
		if (Trace.on)
		{
			Trace.one(this,"Publisher","constructor");
		}
	}
	
	
	@Override
	public String toString() {
		return "[Con="+connection+", sess="+session+", pub="+publisher+", sub="+subscriber+"]";
	}

	
	/**
	 * Get host name currently target
	 * @return host name
	 */
	
	public String getHost() {
		if (Trace.on)
		{
			Trace.one("Publisher", "getHost host="+host);
		}
		return host;
	}


	/**
	 * Get port number currently target
     * @return port number
	 */
	
	public int getPort() {
		if (Trace.on)
		{
			Trace.one("Publisher", "getPort port="+port);
		}
		return port;
	}

	
	
	/**
	 * Get queue manager name
	 * @return queue manager name
	 */
	
	public String getQmgrname() {
		if (Trace.on)
		{
			Trace.one("Publisher", "getQmgrname qmgrname="+qmgrname);
		}
		return qmgrname;
	}

	
	/**
	 * Set queue manager name
	 * @param qmgrnameArg queue manager name
	 */
	
	public void setQmgrname(String qmgrnameArg) {
		if (Trace.on)
		{
			Trace.one("Publisher", "setQmgrname qmgrname="+qmgrnameArg);
		}
		qmgrname = qmgrnameArg;
	}
	

	/**
	 * Check on connection to broadcast topic
	 * @return true if connected 
	 */
	
	boolean isConnected()
	{
		if (Trace.on) 
		{
			Trace.in(this,"isConnected");
		}
		boolean connected = false;
		pub("Z"); // Publish a test message; a failure closes the connection
		// If initPubSub was never called, session is null and the probe throws inside pub. pub
		// catches that and closes everything, so this reports false.
		if (connection == null)
		{
			if (Trace.on)
			{
				Trace.mid(this,"isConnected","Not connected connection=null");
			}
		}
		else
		{
			connected = true;
		}
		if (Trace.on)
		{
			Trace.out(this,"isConnected "+connected);
		}
		return connected;
	}

	
	/**
	 * Check if initialized and we created the subscriber here
	 * @return true if created
	 */
	
	public boolean isInitialized() 
	{
		if (Trace.on) 
		{
			Trace.one(this,"isInitialized",createdSub+"");
		}
		return createdSub;
	}

	
	/**
	 * Check if MQ V7+ publish/subscribe is in use
	 * @return true if in use
	 */
	
	public boolean isUsingV7() 
	{
		if (Trace.on) 
		{
			Trace.one(this,"isUsingV7",usingV7+"");
		}
		return usingV7;
	}

	
   /**
    * Initialize the broadcast.  Can safely be called multiple times.
    */

	public synchronized void initPubSub()
	{
		// createdSub becomes true only after initPub has created the subscriber, so a failed
		// attempt can be retried by calling again.
		if (!isInitialized())
		{
			if (Trace.on) 
			{
				Trace.in(this,"initPubSub");
			}
			try
			{
				if (Trace.on)
				{
					Trace.mid(this,"initSub","Creating ConnThread");
				}
				initThread = ConnThread.getInstance();
				if (!initThread.isAlive())
				{
					if (Trace.on)
					{
						Trace.mid(this,"initSub","Starting thread="+initThread);
					}
					// Must come before start(), which Thread requires. Daemon status keeps it from
					// holding the JVM open.
					initThread.setDaemon(true);
					initThread.start();
				}
				// initPub must run first, because initSub attaches the listener only if initPub
				// set createdSub.
				initPub();
				initSub();
			}
			catch (Exception e)
			{
				if (Trace.on) Trace.mid(this,"initPubSub","Exception caught ..");
				createdSub = false;
				if (Trace.on) Trace.exception(e);
			}
			if (Trace.on) 
			{
				Trace.out(this,"initPubSub");
			}
		}
		
	}
	
	
	/**
	 * Generate a unique ID for this Publisher
	 * @return the random id
	 */
	
	String randomID()
	{
		// Joins a java.rmi UID, the class hash code and a random int with colons. It is the pubid
		// whenever the queue manager cannot be queried.
		UID u = new UID();
		Random r = new Random();
		int rint = r.nextInt();
		return u + ":" + getClass().hashCode() + ":" + rint;
	}
	
	
	/**
	 * Check if using MQ V7 or later
	 * @return true if MQ V7 or later
	 */
	
	boolean checkMQ7OrLater()
	{
		final String checkWMQ = "Websphere MQ classes for Java v";
		final String checkIMQ = "IBM MQ classes for Java v";

		// For the Websphere prefix, only the single character after "v" is compared as a string,
		// so digits 7 to 9 pass. Any version notice with the IBM MQ prefix passes.
		if (MQEnvironment.getVersionNotice().startsWith(checkWMQ))
		{
		   if (MQEnvironment.getVersionNotice().substring(checkWMQ.length(),checkWMQ.length()+1).compareTo("7") >= 0)
		   {
			   return true;
   		   }
		}
		else
		if (MQEnvironment.getVersionNotice().startsWith(checkIMQ))
		{
		   return true;
		}
		return false;
	}
	

	/**
	 * Initialize the broadcast publisher
	 */
	
	void initPub()
	{
		if (Trace.on)
		{
			Trace.in(this, "initPub");
		}
		if (createdSub)
		{
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "Already initialised");
			}
			if (Trace.on)
			{
				Trace.out(this, "initPub");
			}
			return;
		}
		try
		{
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "Started");
			}
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "create TopicConnectionFactory");
			}
			MQTopicConnectionFactory jmsf = new MQTopicConnectionFactory();
			// Reset before probing, so a failed inquiry falls back to the host and port
			// connection.
			usingV7 = false;
			publisherId = randomID();
			
			if (checkMQ7OrLater())
			{
				if (Trace.on)
				{
					Trace.mid(this, "initPub", "Found MQ V7+ jar files");
				}

			    MQPoolToken token = MQEnvironment.addConnectionPoolToken();
				try
				{
					if (Trace.on)
					{
						Trace.mid(this, "initPub", "Querying QM "+qmgrname);
					}
					MQQueueManager testPS = new MQQueueManager(qmgrname);
					// Pubsub mode and queue manager identifier
					int[] inqSelectors = {187, 2032};
					// One int selector and one character selector; the character result fills the
					// 48-byte buffer.
					int[] inqIntValues = new int[1];
					byte[] inqCharValues = new byte[48];
					try
					{
						testPS.inquire(inqSelectors, inqIntValues, inqCharValues);
						// usingV7 is set only when the returned int equals 2.
						if (inqIntValues[0] == 2)
						{
							if (Trace.on)
							{
								Trace.mid(this, "initPub", "V7+ pubsub in use");
							}
							usingV7 = true;
						}
						else
						{
							if (Trace.on)
							{
								Trace.mid(this, "initPub", "V7+ pubsub NOT in use");
							}
						}
						int rint = new Random().nextInt();
						// The pubid becomes the trimmed queue manager identifier, a colon and a random
						// int, replacing the UID-based one.
						publisherId = new String(inqCharValues, 0, 48).trim() + ":" + rint;
					}
					catch (MQException mqe)
					{
					}
					// Reached after a failed inquiry too. That failure is ignored: usingV7 stays false
					// and the UID-based ID is kept.
					testPS.disconnect();
				}
				catch (MQException mqe)
				{
					// The queue manager cannot be reached: usingV7 stays false, so the host and
					// port are used below.
				}
			    MQEnvironment.removeConnectionPoolToken(token);
			}
			
			// The V7 path connects by queue manager name; the other path connects by host and
			// port.
			if (usingV7)
			{
				if (Trace.on)
				{
					Trace.mid(this, "initPub", "USING QMGR "+qmgrname);
				}
				jmsf.setQueueManager(qmgrname);
				jmsf.setTransportType(0);
			}
			else
			{
				if (Trace.on)
				{
					Trace.mid(this, "initPub", "USING IP "+host+"("+port+")");
				}
				jmsf.setHostName(host);
				jmsf.setTransportType(2);
				jmsf.setPort(port);
			}
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "My ID = "+publisherId);
			}
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "IP make connection");
			}
			connection = jmsf.createTopicConnection();
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "IP start connection");
			}
			connection.start();
			if (Trace.on) Trace.mid(this, "initPub", "IP creating session..");
			// There are two sessions because a JMS session must not be used by more than one
			// thread. The subscriber's listener runs asynchronously on session2 while publishing
			// uses session.
			session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			if (Trace.on) Trace.mid(this, "initPub", "IP creating session2..");
			session2 = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "IP creating topic..");
			}
			Topic topic = session.createTopic(topicString);
			((MQTopic)topic).setBrokerVersion(1);
			if (Trace.on) Trace.mid(this, "initPub", "IP creating publisher");
			publisher = session.createPublisher(topic);
			// Non-persistent messages are not kept by the broker, so a broker restart can drop
			// cache updates.
			publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			if (Trace.on) Trace.mid(this, "initPub", "Publisher = " + publisher);
			if (Trace.on) Trace.mid(this, "initPub", "IP creating subscriber");
			// This node subscribes to the topic it publishes on, so it receives its own messages;
			// pubid filters them.
			subscriber = session2.createSubscriber(topic);
			// Set only after every object exists; any earlier exception leaves it false.
			createdSub = true;
			if (Trace.on)
			{
				Trace.mid(this, "initPub", "Completed");
			}
		} catch (Exception e)
		{
			if (Trace.on)
				Trace.mid(this, "initPub", "Exception caught ..");
			createdSub = false;
			if (Trace.on)
				Trace.exception(e);
			// Closes what was opened before the failure, so a retry leaves nothing open behind.
			closePubSub();
		}
		if (Trace.on)
			Trace.out(this, "initPub");
	}
	
	

	
	/**
	 * Initialize the broadcast subscriber
	 */
	
	void initSub()
	{
		if (Trace.on)
		{
			Trace.in(this, "initSub");
		}
		try
		{
			if (Trace.on)
			{
				Trace.mid(this, "initSub", "Receiving message");
			}
			if (createdSub)
			{
				// Delivery starts here; the connection was already started in initPub.
				subscriber.setMessageListener(this);
				if (Trace.on)
				{
					Trace.mid(this, "initSub", "Subscriber started");
				}
			}
			else if (Trace.on)
			{
				Trace.mid(this, "initSub", "No Subscriber created by initPub");
			}
		} catch (Exception e)
		{
			if (Trace.on)
				Trace.mid(this, "initSub", "Exception caught ..");
			createdSub = false;
			if (Trace.on)
				Trace.exception(e);
		}
		if (Trace.on)
			Trace.out(this, "initSub");
	}

	
	/**
	 * Publish a 'default' cache item
	 * @param key 
	 * @param obj
	 * @param timeout
	 */
	
	public void put(Object key, Object obj, Long timeout)
	{
		put("default", key, obj, timeout);
	}
	
	
	/**
	 * Publish a cache item
	 * @param name
	 * @param key
	 * @param obj
	 * @param timeout
	 */
	
	public void put(String name, Object key, Object obj, Long timeout)
	{
		// Wire format: put("default","k1","v",5000L) gives "Idefault@@k1@@5000@@v". onMessage
		// splits on the first three "@@", so name and key must not contain "@@". The value may
		// contain it. timeout must not be null, or longValue throws after the message was sent.
		String msg = "I" + name + "@@" + key + "@@" + timeout + "@@" + obj;
		// Published before the local update. If publishing fails, pub closes the connection, but
		// the local cache is still updated.
		pub(msg);
		Cache.getInstance().put(name, key, obj, timeout.longValue());
	}

	
	/**
	 * Remove a key from the 'default' cache
	 * @param key
	 */
	
	public void remove(Object key)
	{
		remove("default", key);
	}
	
	
	/**
	 * Remove a key from a cache
	 * @param name
	 * @param key
	 */
	
	public void remove(String name, Object key)
	{
		// Example: "Ddefault@@k1". onMessage splits on the first "@@", so the name must not
		// contain it.
		String msg = "D" + name + "@@" + key;
		pub(msg);
		Cache.getInstance().get(name, key, Cache.GET_DESTRUCTIVE);
	}
	
	
	/**
	 * Send the message
	 * @param msg
	 */
	
	void pub(String msg) 
	{
		// The session and publisher are shared by every thread and are closed and cleared by
		// closePubSub, so publishing and closing take the class lock in turn.
		synchronized (Publisher.class)
		{
			if (Trace.on)
			{
				Trace.in(this, "pub");
			}
			try
			{
				// Any failure here, including a null session or publisher, closes everything and
				// clears instance. initPubSub must then be called again before publishing works.
				TextMessage message = session.createTextMessage();
				if (Trace.on)
				{
					Trace.mid(this, "pub", "Create message");
				}
				message.setText(msg);
				message.setStringProperty("pubid",publisherId);
				if (Trace.on)
				{
					Trace.mid(this, "pub", "Publishing message = " + msg);
				}
				publisher.publish(message);
			} catch (Exception e)
			{
				if (Trace.on)
				{
					Trace.mid(this, "pub", "Exception caught ..");
				}
				if (Trace.on)
				{
					Trace.exception(e);
				}
				closePubSub();
			}
			if (Trace.on)
			{
				Trace.out(this, "pub");
			}
		}
	}
	
	
	/**
	 * Close everything and interrupt the connection thread
         * @param kill unused
	 */

    public void closePubSub(boolean kill) {
	closePubSub();
	if (initThread != null) {
	    initThread.interrupt();
	}
    }
	
	
	/**
	 * Close everything
	 */
	
	public void closePubSub()
	{
		// Under the class lock, so no thread publishes on what is being closed.
		synchronized (Publisher.class)
		{
			if (Trace.on)
			{
				Trace.in(this, "closePubSub");
			}
			try
			{
				if (Trace.on)
				{
					Trace.mid(this, "closePubSub", "Cleaning");
				}
				// Close order is publisher, subscriber, sessions, connection. If any close throws, the
				// rest are skipped, but the connection is closed and everything cleared below.
				if (publisher != null)
				{
					publisher.close();
				}
				if (subscriber != null)
				{
					subscriber.close();
				}
				if (session != null)
				{
					session.close();
				}
				if (session2 != null)
				{
					session2.close();
				}
			} catch (Exception e)
			{
				if (Trace.on)
				{
					Trace.mid(this, "closePubSub", "Exception caught ..");
				}
				if (Trace.on)
				{
					Trace.exception(e);
				}
			} finally
			{
				// Closing the connection also closes its sessions, publisher and subscriber, so
				// nothing stays open when a close above threw; createdSub is cleared in any case, so
				// initPubSub connects again.
				try
				{
					if (connection != null)
					{
						connection.close();
					}
				} catch (Exception e)
				{
					if (Trace.on)
					{
						Trace.exception(e);
					}
				}
				publisher = null;
				subscriber = null;
				session = null;
				session2 = null;
				connection = null;
				createdSub = false;
				// The next getInstance builds a new object. Old references still work because all
				// state is static.
				instance = null;
				if (Trace.on)
				{
					Trace.mid(this, "closePubSub", "Cleaning completed");
				}
			}
			if (Trace.on)
			{
				Trace.out(this, "closePubSub");
			}
		}
	}
	
	
	/**
	 * Get check connect period
	 * @return check connect period
	 */
	
	public String getCheckConnectPeriod() {
		if (Trace.on)
		{
			Trace.one(this, "getCheckConnectPeriod", "<== "+checkConnectPeriod);
		}
		return checkConnectPeriod+"";
	}

	
	/**
	 * Set check connect period
	 * @param newch check connect period
	 */
	
	public void setCheckConnectPeriod(String newch) {
		if (Trace.on)
		{
			Trace.one(this, "setCheckConnectPeriod", newch);
		}
		// Throws NumberFormatException for null or non-numeric text.
		checkConnectPeriod = new Integer(newch);
	}
	

	/**
	 * Get reconnect period
	 * @return reconnect period
	 */
	
	public String getReconnectPeriod() {
		if (Trace.on)
		{
			Trace.one(this, "getReconnectPeriod", "<== "+reconnectPeriod);
		}
		return reconnectPeriod+"";
	}

	
	/**
	 * Set reconnect period 
	 * @param newrp reconnect period
	 */
	
	public void setReconnectPeriod(String newrp) {
		if (Trace.on)
		{
			Trace.one(this, "setReconnectPeriod", newrp);
		}
		reconnectPeriod = new Integer(newrp);
	}
	
	
	/**
	 * Get check connect period
	 * @return check connect period
	 */
	
	public int getIntCheckConnectPeriod() { return checkConnectPeriod; }
	
	
	/**
	 * Get reconnect period 
	 * @return reconnect period
	 */
	
	public int getIntReconnectPeriod() { return reconnectPeriod; }

	
	/**
	 * Listen for specified topic messages (onMessage callback)
	 * @param message 
	 */
	
	public void onMessage(Message message) 
	{
		Trace.name("PublT");
		if (Trace.on)
		{
			Trace.in(this, "onMessage");
		}
		try
		{
			TextMessage inMessage = (TextMessage) message;
			String msg = inMessage.getText();
			if (Trace.on)
				Trace.mid(this, "onMessage", "Received message ("+msg+")");
			// The first character, upper-cased, is the operation. Empty text or a non-text message
			// throws, and the outer catch handles it.
			char op = msg.substring(0,1).toUpperCase().charAt(0);
			String pubid = null;
			try
			{
				// A message without pubid is treated as coming from another node.
				pubid = inMessage.getStringProperty("pubid");
			}
			catch (JMSException ex)
			{
				
			}
			if (op == 'I')
			{
				// Own puts are skipped because put already updated the local cache.
				if (pubid == null || !pubid.equals(publisherId)) 
				{
					int idx1 = msg.indexOf("@@");
					int idx2 = msg.indexOf("@@", idx1+2);
					int idx3 = msg.indexOf("@@", idx2+2);

					String name = msg.substring(1, idx1);
					String key = msg.substring(idx1+2, idx2);
					// A timeout sent as "null" fails to parse here and the message is dropped.
					Long timeout = new Long(msg.substring(idx2+2, idx3));
					String value = msg.substring(idx3+2);

					if (Trace.on)
					{
						Trace.mid(this, "onMessage", "Put in cache "+name+", key="+key+", timeout="+timeout+", value="+value);
					}
					// Remote entries are stored with String key and value, the sender's toString()
					// text, not the original objects.
					Cache.getInstance().put(name, key, value, timeout.longValue());
				}
				else
				{
					if (Trace.on)
					{
						Trace.mid(this, "onMessage", "Ignoring message from "+pubid);
					}
				}
			}
			else
			if (op == 'Z')
			{
				if (Trace.on)
				{
					Trace.mid(this, "onMessage", "Ignoring isConnected message");
				}
			}
			else
			if (op == 'D')
			{
				if (pubid == null || !pubid.equals(publisherId)) 
				{
					if (Trace.on)
					{
						Trace.mid(this, "onMessage", "Delete it!");
					}
					int idx1 = msg.indexOf("@@");
	
					String name = msg.substring(1, idx1);
					String key = msg.substring(idx1+2);
	
					// Mirrors the local call in remove(String, Object).
					Cache.getInstance().get(name, key, Cache.GET_DESTRUCTIVE);
				}
			}
			else
			if (op == 'L')
			{
				if (Trace.on)
				{
					Trace.mid(this, "onMessage", "List Cache");
				}
				Cache.getInstance().display();
			}
			else
			if (op == 'N')
			{
				if (Trace.on)
				{
					Trace.mid(this, "onMessage", "Trace has been turned off");
				}
				Trace.traceOn(false);
			}
			else
			if (op == 'T')
			{
				// Tracing is switched on before logging so this message is traced.
				Trace.traceOn(true);
				if (Trace.on)
				{
					Trace.mid(this, "onMessage", "Trace has been turned on");
				}
			}
			else
			{
				if (Trace.on)
				{
					Trace.mid(this, "onMessage", "Invalid message");
				}
				BkrUtils.syslog(this, "onMessage", 0, "Invalid message ["+op+"] has been ignored");
			}
		}
		catch (Exception e)
		{
			if (Trace.on)
			{
				Trace.mid(this, "onMessage", "Exception Caught : e="+e);
			}
			if (Trace.on)
			{
				Trace.exception(e);
			}
		}
		if (Trace.on)
		{
			Trace.out(this, "onMessage");
		}
	}


}
