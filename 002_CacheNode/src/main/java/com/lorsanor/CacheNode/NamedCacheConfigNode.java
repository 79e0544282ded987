/*
 * Adds a CacheName property to the configuration node by storing the given text in the inherited
 * name field; the rest of its behaviour comes from CacheConfigNode.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbException;

public class NamedCacheConfigNode extends CacheConfigNode
{
	static String This = "NamedCacheConfigNode";

	public NamedCacheConfigNode() throws MbException
	{
		if (Trace.on) Trace.in(this,"NamedCacheConfigNode", "Constructor - started");
		if (Trace.on) Trace.out(this,"NamedCacheConfigNode");
	}

	public static String getNodeName()
	{
		if (Trace.on) Trace.one("getNodeName","NamedCacheConfigNode");
		return new String("NamedCacheConfigNode");
	}

	public String getCacheName()
	{
		if (Trace.on) Trace.one(this,"getCacheName", "<== " + name);
		// Concatenation with the empty string returns the text null instead of throwing when name
		// is null.
		return new String("" + name ); 
	}

	public void setCacheName(String cacheName)
	{
		if (Trace.on) Trace.one(this,"setCacheName", cacheName);
		// A null cache name throws NullPointerException here.
		name = new String(cacheName);
	}
}
