/*
 * Writes one value from a message tree into a cache as a broker node step, then passes the input
 * assembly on unchanged. evaluate runs the inherited cleanup for the cache name, resolves the key
 * as the get node does, finds the data element from the data path prefix and hands its value with
 * the timeout to Publisher.put for a broker-domain cache or to Cache.put for an execution-group
 * cache. The TimeOut property, set as text, supplies the timeout passed with every put.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.BkrUtils;
import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.Publisher;
import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;
import com.ibm.broker.plugin.MbUserException;

public class CachePutNode extends CacheNode 
{
	/**
	 * Starts at 60000 and changes only through setTimeOut.
	 */
	private Long timeOut = new Long(60000);
	
	public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException 
	{		
		Trace.nameAppendTid("P");
		
		if (Trace.on) Trace.in(this,"evaluate", "===================================================================");

		if (Trace.on) Trace.mid(this,"evaluate", "In Evaluate for " + getName() + ", hash=" + hashCode() + ": " + name + ", type=" + type + ", keyPath=" + keyPath + ", dataPath=" + dataPath + ", " + "timeOut=" + timeOut 
									+ " ," + "freq=" + frequency +", timed period=" + timedPeriod );

		MbOutputTerminal out = getOutputTerminal("out");

		@SuppressWarnings("unused")
		MbOutputTerminal alt = getOutputTerminal("failure");

		// The clean-up check runs on every message before the key is read.
		cleanup(name);

		String fkp = new String (getKeyPath());
		String kp = new String (BkrUtils.CorrNameToPath(fkp));

		Object key = null;

		boolean usingConstantKey = false;

		if (Trace.on) Trace.mid(this,"evaluate", "KeyPath = " + kp );

		MbElement e = null;
		
		// Root., LocalEnvironment. and Environment. key paths are looked up in the message, local
		// environment or global environment; any other text is the key itself, so a key path of
		// CustomerList stores under CustomerList.
		if (fkp.startsWith("Root.")) 
		{
			e = assembly.getMessage().getRootElement().getFirstElementByPath(kp);
		}
		else if (fkp.startsWith("LocalEnvironment.")) 
		{
			e = assembly.getLocalEnvironment().getRootElement().getFirstElementByPath(kp);
		}
		else if (fkp.startsWith("Environment.")) 
		{
			e = assembly.getGlobalEnvironment().getRootElement().getFirstElementByPath(kp);
		}
		else 
		{
			usingConstantKey = true;
		}

		if (usingConstantKey) 
		{
			key = fkp;
			if (Trace.on) Trace.mid(this,"evaluate", "Constant Key = {" + key + "}");
		}
		else if (e != null) 
		{
			if (Trace.on) Trace.mid(this,"evaluate", "e=" + BkrUtils.displayMbElement(e) );

			key = e.getValue();
			if (Trace.on) Trace.mid(this,"evaluate", "Key = {" + key + "}");
		}
		else 
		{
			// A key path that finds no element raises user exception 2001 unless null keys are
			// allowed, in which case the empty string becomes the key.
			if ( !allowNullKey )
			{
				Object[] args = new String[1];
				args[0] = new String(fkp);
				if (Trace.on) Trace.mid(this,"evaluate", "Null Key exception " );
				throw new MbUserException("CachePutNode", "evaluate", "Cache", "2001", "", args);
			}
			else
			{
				key = new String("");
				if (Trace.on) Trace.mid(this,"evaluate", "Null Key = {" + key + "}");
			}
		}

		String fdp = new String (getDataPath());
		String dp = new String (BkrUtils.CorrNameToPath(fdp));

		if (Trace.on) Trace.mid(this,"evaluate", "DataPath = " + dp );

		// The data element is read straight from the input trees without a copy, since a put only
		// reads; any path without one of the environment prefixes is searched in the message.
		if ( fdp.startsWith("LocalEnvironment.") )
		{
			e = assembly.getLocalEnvironment().getRootElement().getFirstElementByPath(dp);
		}
		else if ( fdp.startsWith("Environment.") )
		{
			e = assembly.getGlobalEnvironment().getRootElement().getFirstElementByPath(dp);
		}
		else
		{
			e = assembly.getMessage().getRootElement().getFirstElementByPath(dp);
		}

		if (e == null) 
		{
			// Missing data raises user exception 2002 with the data path as its insert, unless
			// null data is allowed.
			if ( !allowNullData )
			{
				Object[] args = new String[1];
				args[0] = new String(fdp);
				if (Trace.on) Trace.mid(this,"evaluate", "Null Data exception " );
				throw new MbUserException("CachePutNode", "evaluate", "Cache", "2002", "", args);
			}
			else
			{

				/* missing data is stored as an empty string, locally or published to the other caches */
				if (type == TYPE_GLOBAL)
				{
					if (Trace.on) Trace.mid(this,"evaluate", "Publish out null to put in cache" );
					Publisher.getInstance().put(name, key, "", timeOut);
				}
				else
				{
					if (Trace.on) Trace.mid(this,"evaluate", "Put null in cache" );
					Cache.getInstance().put(name, key, "", timeOut);
				}
			}
		}
		else
		{

			// This method makes no Cache.put call for broker-domain puts; those go only to
			// Publisher.put, while execution-group puts go straight to Cache.put.
			if (type == TYPE_GLOBAL)
			{
				if (Trace.on) Trace.mid(this,"evaluate", "Publish out to put in cache" );
				Publisher.getInstance().put(name, key, e.getValue(), timeOut);
			}
			else
			{
				if (Trace.on) Trace.mid(this,"evaluate", "Put in cache" );
				Cache.getInstance().put(name, key, e.getValue(), timeOut);
			}
		}

		if (Trace.on) Trace.mid(this,"evaluate", "Put in cache - published / done, " );

		if (Trace.on) Trace.out(this,"evaluate");

		// The input assembly is propagated as received, since a put leaves the message unchanged.
		if(out != null) out.propagate(assembly);
	}

	public String getTimeOut()
	{
		if (Trace.on) Trace.one(this,"getTimeOut", "<== " + (timeOut == null ? "null" : timeOut.toString()) + " ("+hashCode() + ")");
		return (timeOut == null ? "null" : timeOut.toString());
	}
	
	public void setTimeOut(String value)
	{
		if (Trace.on) Trace.one(this,"setTimeOut", value + " ("+hashCode() + ")");
		// Text that is not a valid long is ignored and the previous timeout stays, so setTimeOut
		// with 5s leaves 60000 in place.
		try 
		{
			timeOut = new Long(value);
		}
		catch (NumberFormatException nfe)
		{
		}
	}

	public CachePutNode() throws MbException
	{
		if (Trace.on) Trace.one(this,"CachePutNode");
	}

	public static String getNodeName()
	{
		String nn = "CachePutNode";
		if (Trace.on) Trace.one("CachePutNode", "name = " + nn);
		return nn;
	}
}
