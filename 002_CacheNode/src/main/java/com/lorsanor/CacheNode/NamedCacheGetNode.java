/*
 * Get node whose cache is chosen per node through the CacheName property; setCacheName overwrites
 * the inherited name, which otherwise stays default, and every other step comes from
 * CacheGetNode.evaluate.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbException;

public class NamedCacheGetNode extends CacheGetNode
{
	public NamedCacheGetNode() throws MbException
	{
		if (Trace.on) Trace.one(this,"NamedCacheGetNode","Constructor");
	}

	public static String getNodeName()
	{
		String nn = "NamedCacheGetNode";
		if (Trace.on) Trace.one("NamedCacheGetNode", "getNodeName", "name=" + nn );
		return nn;
	}

	public String getCacheName()
	{
		if (Trace.on) Trace.one(this,"getCacheName", "<== " + name);
		return new String("" + name ); 
	}

	public void setCacheName(String cacheName)
	{
		if (Trace.on) Trace.one(this,"setCacheName", cacheName);
		// A null cache name throws NullPointerException from the String constructor.
		name = new String(cacheName);
	}
}
