/*
 * Reads one value from a cache into a message tree as a broker node step. evaluate first runs the
 * inherited cleanup for the cache name, then resolves the key from the key path, picks the tree
 * that receives the value from the data path prefix, fetches with the configured get option and
 * propagates an assembly built around the changed tree. The Destructive or Non-destructive text
 * given to setGetOption decides the get option, while the scope, cache name and null-handling
 * flags inherited from CacheNode shape the other steps.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.BkrUtils;
import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.Publisher;
import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;
import com.ibm.broker.plugin.MbUserException;

public class CacheGetNode extends CacheNode 
{	
	public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException 
	{		
		Trace.nameAppendTid("G");

		if (Trace.on) Trace.in(this,"evaluate");
		
		if (Trace.on) Trace.mid(this,"evaluate", "===================================================================");
		
		if (Trace.on) Trace.mid(this,"evaluate", "In Evaluate for " + getName() + ": " + name + ", type=" + type + ", keyPath=" + keyPath + ", dataPath=" + dataPath + ", " + "getOption=" + getOption + " ," + "freq=" + frequency +", timed period=" + timedPeriod );
    
		MbOutputTerminal out = getOutputTerminal("out");

		@SuppressWarnings("unused")
		MbOutputTerminal alt = getOutputTerminal("failure");
		
		// The clean-up check for this cache name runs on every message, before the key is
		// resolved.
		cleanup(name);

		if (Trace.on) Trace.mid(this,"evaluate", "Get from cache" );

		MbMessage msg = null;

		// The prefix tests below use the original correlation name fkp, while
		// getFirstElementByPath receives the form converted by BkrUtils.CorrNameToPath.
		String fkp = new String (getKeyPath());
		String kp = new String (BkrUtils.CorrNameToPath(fkp));

		Object key = null;

		boolean usingConstantKey = false;

		if (Trace.on) Trace.mid(this,"evaluate", "KeyPath = " + kp );

		MbElement e = null;
	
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
			// Any other prefix means the key path is not a path at all: its text becomes the key,
			// so a key path of Orders looks up the key Orders.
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
			// A path that names no element leaves e null; unless null keys are allowed this throws
			// user exception 2001 with the key path as its insert, otherwise the empty string is
			// the key, so every missing key maps to that one entry.
			if ( !allowNullKey )
			{
				Object[] args = new String[1];
				args[0] = new String(fkp);
				if (Trace.on) Trace.mid(this,"evaluate", "Null Key exception " );
				throw new MbUserException("CacheGetNode", "evaluate", "Cache", "2001", "", args);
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

		// The value is written into a copy of LocalEnvironment or of the message, but into the
		// global Environment tree itself; any data path without one of the two environment
		// prefixes, Root. included, targets the message copy.
		if ( fdp.startsWith("LocalEnvironment.") )
		{
			msg = new MbMessage(assembly.getLocalEnvironment());
			e = msg.getRootElement().getFirstElementByPath(dp);
		}
		else if ( fdp.startsWith("Environment.") )
		{
			msg = assembly.getGlobalEnvironment();
			e = msg.getRootElement().getFirstElementByPath(dp);
		}
		else
		{
			msg = new MbMessage(assembly.getMessage());
			e = msg.getRootElement().getFirstElementByPath(dp);
		}

		try
		{
			if (Trace.on) Trace.mid(this,"evaluate", "e=" + BkrUtils.displayMbElement(e) );

			if ( e == null )
			{
				// A missing target element is created from the full correlation name fdp, not the
				// converted dp, under the chosen root.
				e = BkrUtils.createTree( msg.getRootElement(), fdp );
			}

			/* Do the get */
			Object cached = Cache.getInstance().get(name, key, getOption);

			if (cached != null) 
			{
				e.setValue(cached);
			}
			else 
			{
				// No cached value for the key throws user exception 2003, whose insert is the key
				// path, unless null data is allowed, in which case the target is set to the empty
				// string and the flow goes on.
				if ( !allowNullData )
				{
					Object[] args = new String[1];
					args[0] = new String(fkp);
					if (Trace.on) Trace.mid(this,"evaluate", "Null Data exception " );
					throw new MbUserException("CacheGetNode", "evaluate", "Cache", "2003", "", args);
				}
				else
				{
					e.setValue("");
					if (Trace.on) Trace.mid(this,"evaluate", "Data was null");
				}
			}

			if (Trace.on) Trace.mid(this,"evaluate", "Get from cache - done, " + key + "={" + e.getValue() + "}");

			/* Do the remove */
			if (type == CacheNode.TYPE_GLOBAL && getOption == Cache.GET_DESTRUCTIVE)
			{
				// Reached only for a broker-domain cache with a destructive get; Publisher.remove
				// receives the same name and key after the get above has run.
				if (Trace.on) Trace.mid(this,"evaluate", "Publish out the get global destructive");
				Publisher.getInstance().remove(name, key);
			}

			msg.finalizeMessage(0);

			MbMessageAssembly outMsg = null;

			// Each output assembly pairs with the tree that was changed: a LocalEnvironment target
			// keeps the input message and carries the changed environment copy, an Environment
			// target reuses the input message because the shared tree was changed in place, and
			// otherwise the changed message copy replaces the input message.
			if ( fdp.startsWith("LocalEnvironment.") )
			{
				outMsg = new MbMessageAssembly(assembly, msg, assembly.getExceptionList(), assembly.getMessage());
			}
			else if ( fdp.startsWith("Environment.") )
			{
				outMsg = new MbMessageAssembly(assembly, assembly.getMessage());
			}
			else
			{
				outMsg = new MbMessageAssembly(assembly, msg);
			}
		
			if (Trace.on) Trace.out(this,"evaluate");
			// When no out terminal is returned nothing is propagated, yet the finally block still
			// clears the copy.
			if(out != null) out.propagate(outMsg);
		}
		finally
		{
			// The copy is released once propagation has returned, or when an exception leaves this
			// node. Environment is the shared tree itself, not a copy, and stays.
			if ( !fdp.startsWith("Environment.") )
			{
				msg.clearMessage();
			}
		}
	}

	public CacheGetNode() throws MbException 
	{
		if (Trace.on) Trace.one(this,"CacheGetNode","Constructor");
	}

	public static String getNodeName() 
	{
		String nn = "CacheGetNode";
		if (Trace.on) Trace.one("CacheGetNode", "getNodeName", "name=" + nn );
		return nn;
	}

	
	
	/* Getter and setters for the GetOption property */
	public String getGetOption() 
	{
		// Any stored value other than GET_DESTRUCTIVE reads back as Non-destructive.
		if (getOption == Cache.GET_DESTRUCTIVE)
		{
			if (Trace.on) Trace.one(this,"getGetOption", "<== Destructive");
			return new String("Destructive");
		} 
		else
		{
			if (Trace.on) Trace.one(this,"getGetOption", "<== Non destructive");
			return new String("Non-destructive");
		}
	}

	/**
	 * Only the exact, case-sensitive text Destructive selects a destructive get; any other text,
	 * such as destructive, selects non-destructive, and a null value throws NullPointerException
	 * from equals.
	 */
	public void setGetOption(String value) 
	{
		if (Trace.on) Trace.one(this,"setGetOption", value);
		if (value.equals("Destructive")) 
		{
			getOption = Cache.GET_DESTRUCTIVE; 
		}
		else
		{
			getOption = Cache.GET_NON_DESTRUCTIVE;
		}
	}

}
