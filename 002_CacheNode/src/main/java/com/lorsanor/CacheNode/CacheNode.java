/*
 * Base broker node holding the properties shared by the cache get and put nodes: key path, data
 * path, null-key and null-data flags, execution-group or broker-domain scope, cache name, get
 * option and clean-up settings. The broker sets each property as text through its getter and
 * setter pair, and the subclasses' evaluate methods read the fields directly. The constructor
 * creates the in, out and failure terminals and calls Publisher.getInstance with the queue manager
 * name; choosing broker-domain scope also calls initPubSub. cleanup passes the cache name,
 * frequency and timed period to Cache.checkAndClean.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.Publisher;
import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

public class CacheNode extends MbNode implements MbNodeInterface
{
	/**
	 * Correlation names as entered, such as Root.XML.Order.Id; subclasses test their prefixes and
	 * convert them with BkrUtils.CorrNameToPath.
	 */
	String			keyPath; 
	String			dataPath; 
	
	/**
	 * When true, a missing key element or missing data is replaced by the empty string instead of
	 * raising a user exception.
	 */
	boolean			allowNullKey; 
	boolean			allowNullData;
	
	/**
	 * TYPE_LOCAL or TYPE_GLOBAL; after construction only setLocalGlobal changes it.
	 */
	int	 			type = TYPE_LOCAL;
	/**
	 * Cache name passed to each Cache and Publisher call in the get and put nodes; it stays
	 * default unless a named subclass sets it.
	 */
	String    		name = "default";

	/**
	 * Cache.GET_DESTRUCTIVE or GET_NON_DESTRUCTIVE, read only by the get nodes.
	 */
	int				getOption;
	/**
	 * Both are passed unchanged to Cache.checkAndClean by cleanup and are 0 until their properties
	 * are set.
	 */
	int				frequency;
	long			timedPeriod;

	static final int	TYPE_LOCAL = 0;
	static final int	TYPE_GLOBAL = 1;
	
	static String message = "v0.8";
	
	static boolean threadInitialised = false;
	
	/**
	 * Runs only when this base class itself is the node; it traces and propagates nothing, so a
	 * message entering here goes no further.
	 */
	public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException
	{
		if (Trace.on) Trace.in(this,"evaluate");

		if (Trace.on) Trace.mid(this,"evaluate", "**** ERROR How did we get here?" );

		if (Trace.on) Trace.out(this,"evaluate");
	}

	public CacheNode() throws MbException
	{
		if (Trace.on) Trace.in(this,"CacheNode");

		createInputTerminal("in");
		createOutputTerminal("out");
		createOutputTerminal("failure");

		type = TYPE_LOCAL;
		getOption = Cache.GET_NON_DESTRUCTIVE;

		// Publisher.getInstance is called with the queue manager name on each node construction,
		// before the LocalGlobal property is applied.
		Publisher.getInstance(getBroker().getQueueManagerName());

		if (Trace.on) Trace.out(this,"CacheNode");
	}

	public static String getNodeName()
	{
		String nn = "ComLorsanorCacheNode";
		if (Trace.on) Trace.one("CacheNode", "getNodeName", "name=" + nn );
		return nn;
	}
	
	public void onDelete() throws MbException 
	{
		if (Trace.on) Trace.one(this, "onDelete");
	}

	void cleanup(String name)
	{
		Cache.getInstance().checkAndClean(name, frequency, timedPeriod);
	}
	
	/* Getter and setters for the Type property */
	public String getLocalGlobal() 
	{
		if (type == TYPE_LOCAL)
		{
			if (Trace.on) Trace.one(this,"getType", "<== local");
			return new String("Execution-group");
		} 
		else
		{
			if (Trace.on) Trace.one(this,"getType", "<== global");
			return new String("Broker-domain");
		}
	}

	public void setLocalGlobal(String t) 
	{
		if (Trace.on) Trace.one(this,"setLocalGlobal", "t=" + t + ", hash=" + hashCode());
		
		// Only the exact text Execution-group selects local scope; every other value, the empty
		// string included, selects broker-domain scope and calls initPubSub each time it is set.
		if (t.equals("Execution-group")) 
		{
			type = TYPE_LOCAL; 
		}
		else
		{
			type = TYPE_GLOBAL;
		}

		if (Trace.on) Trace.one(this,"setLocalGlobal", "type now " + type );
		
		if ( type == TYPE_GLOBAL )
		{
			Publisher.getInstance().initPubSub();
		}
	}

	/* Getter and setter for the KeyPath property */
	public String getKeyPath() 
	{
		if (Trace.on) Trace.one(this,"getKeyPath", "<== " + keyPath );
		return keyPath;
	}

	public void setKeyPath(String s) 
	{
		if (Trace.on) Trace.one(this,"setKeyPath", s );
		keyPath = s;
	}

	/* Getter and setter for the DataPath property */
	public String getDataPath() 
	{
		if (Trace.on) Trace.one(this,"getDataPath", "<== " + dataPath );
		return dataPath;
	}

	public void setDataPath(String s) 
	{
		if (Trace.on) Trace.one(this,"setDataPath", s );
		dataPath = s;
	}
	
	/* Getter and setter for the Frequency property */
	public String getFrequency() 
	{
		if (Trace.on) Trace.one(this,"getFrequency", "<== " + frequency );
		return new String("" + frequency );
	}

	public void setFrequency(String value) 
	{
		if (Trace.on) Trace.one(this,"setFrequency", value);
		// Non-numeric text throws NumberFormatException out of the setter and leaves frequency as
		// it was; setTimedPeriod behaves the same way with Long.
		frequency = new Integer(value).intValue();
	}
	
	/* Getter and setter for the TimedPeriod property */
	public String getTimedPeriod() 
	{
		if (Trace.on) Trace.one(this,"getTimedPeriod", "<== " + timedPeriod );
		return new String("" + timedPeriod );
	}

	public void setTimedPeriod(String value) 
	{
		if (Trace.on) Trace.one(this,"setTimedPeriod", value);
		timedPeriod = new Long(value).longValue();
	}
	
	public String getAllowNullKey()
	{
		if (Trace.on) Trace.one(this,"getAllowNullKey", "<== " + allowNullKey );

		return new String("" + allowNullKey );
	}
	
	public void setAllowNullKey(String value)
	{
		if (Trace.on) Trace.one(this,"setAllowNullKey = ", value);

		// Case-insensitive, so TRUE, true and True all enable it; anything else, yes included,
		// disables it.
		if (value.toUpperCase().equals("TRUE"))
		{
			allowNullKey = true;
		}
		else
		{
			allowNullKey = false;
		}
	}

	public String getAllowNullData()
	{
		if (Trace.on) Trace.one(this,"getAllowNullData", "<== " + allowNullData );

		return new String("" + allowNullData );
	}
	
	public void setAllowNullData(String value)
	{
		if (Trace.on) Trace.one(this,"setAllowNullData = ", value);

		if (value.toUpperCase().equals("TRUE"))
		{
			allowNullData = true;
		}
		else
		{
			allowNullData = false;
		}
	}

	


}
