/*
 * Timer job that runs a recache on one config node each time the timer fires.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.Trace;

import java.util.TimerTask;

public class RecacheTask extends TimerTask {
	
	private CacheConfigNode ccn = null;

	public RecacheTask (CacheConfigNode ccn) {
		
		if(Trace.on) Trace.in(this, "RecacheThread", "Constructor");
		
		this.ccn = ccn; 
		
		if(Trace.on) Trace.out(this, "RecacheThread");
		
	}
	
	public void run(){
		
		Trace.nameAppendTid("D");
		if(Trace.on) Trace.in(this, "run", "Recache: started for " + ccn.getName());
		
		// Catching here keeps a failing recache from ending the java.util.Timer thread, which
		// would cancel every later scheduled run.
		try {
			
			ccn.recache(false, this);
		
		} catch (Exception e) {
			if(Trace.on) Trace.mid(this, "run", "Exception: e="+e);
			if(Trace.on) Trace.exception(e);
		}
						
		if(Trace.on) Trace.out(this, "run", "Recache: ending for " + ccn.getName());
	
	}
	
   	
}
