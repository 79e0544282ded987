package com.lorsanor.Cache;

/**
* ConnThread.java
*
* This acts as a thread that runs in the background and attempts to connect
* the publisher, reconnecting when the connection is lost.
*/
public class ConnThread extends Thread {
/**
* connection state
*/
	private static int NOT_CONNECTED=0;
	private static int CONNECTED=1;
/**
* singleton instance
*/
	private static ConnThread ct=null;
/**
* local scope
*/
	private static String This="ConnThread";

/**
* Constructor is called once, as this object is a singlton
*/
	private ConnThread() {
		if (Trace.on) { Trace.one(this,"ConnThread","Constructor"); }
	}

/**
* This is a singleton method! Returns the singleton instance
*/
	public static synchronized ConnThread getInstance() {
		// getInstance only creates the thread and never starts it. The caller starts it, and
		// Thread.start may be called only once per instance.
		if (ct == null) {
			if (Trace.on) { Trace.one(This,"getInstance","ConnThread is being created"); }
			ct = new ConnThread();
		}
			
		return ct;
	}
	
/**
* Thread code
*/
	@Override
	public void run() {
		Trace.name("ConnT");
		if (Trace.on) { Trace.in(this,"run"); }

		// The thread starts as NOT_CONNECTED, so even the first connect attempt waits one full
		// reconnect period.
		int status = ConnThread.NOT_CONNECTED;
		
		Thread.currentThread().setName("pub");
		if (Trace.on) { Trace.mid(this,"run","started"); }

		boolean keepRunning = true;
				
		while(keepRunning) {
			try {
				
				// Each pass sleeps first. When not connected, it waits the reconnect period and
				// then tries initPubSub. When connected, it waits the check period, polls
				// isConnected, and falls back to reconnecting if the connection is lost.
				if (status==ConnThread.NOT_CONNECTED) {
					// pause for the reconnect period

					Thread.sleep(Publisher.getInstance().getIntReconnectPeriod());
					// try to connect
					
					Publisher.getInstance().initPubSub();
					
					// did connect work?
					
					if (Publisher.getInstance().isInitialized()) {
						// connect went OK
						
						if (Trace.on) { Trace.mid(this,"run","Initialised = true"); }
												
						status=ConnThread.CONNECTED;
					} else {
						// try to reconnect later
						if (Trace.on) { Trace.mid(this,"run","Had problems connecting - try later!"); }
					}
				} else {
					Thread.sleep(Publisher.getInstance().getIntCheckConnectPeriod());
					if (!Publisher.getInstance().isConnected()) {
						if (Trace.on) { Trace.mid(this,"run","**** ERROR - lost connection - will reconnect ****"); }
						status = ConnThread.NOT_CONNECTED;
					}
				}
					
			} catch (java.lang.InterruptedException x) {
				if (Trace.on)  { Trace.mid(this,"run","Interrupted"); }
				keepRunning=false;

			} catch (Exception e) {
				if (Trace.on) { Trace.mid(this,"run","Exception: e="+e); }
				if (Trace.on) { Trace.exception(e); }
			}
		}
	}
}
