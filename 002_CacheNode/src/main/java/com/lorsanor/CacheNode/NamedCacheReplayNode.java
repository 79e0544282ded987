/*
 * Replay node that keeps its cache name in the inherited name field, with tracing on each access.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.Trace;
import com.ibm.broker.plugin.MbException;

public class NamedCacheReplayNode extends CacheReplayNode  {
	
	// constructor
	public NamedCacheReplayNode() throws MbException {
		
		if( Trace.on ) Trace.one(this, "NamedCacheReplayNode", "Constructor");
	}
	
    public static String getNodeName() {
        String name = "NamedCacheReplayNode";
        if( Trace.on ) Trace.one(name, "getNodeName", "name=" + name);
        return name;
    }
    
	public String getCacheName() {
		if( Trace.on ) Trace.one(this, "getCacheName", "<== " + name);
		// Concatenating with an empty string yields a fresh String, and the text "null" if no name
		// was set.
		return name+"";
	}
	
	public void setCacheName(String cacheName) {
		if( Trace.on ) Trace.one(this, "setCacheName", cacheName);
		name = new String(cacheName);
	}

}
