/*
 * Stand-in for the MQ classes for Java: the client environment. It reports a client older than
 * version 7, so callers connect to the pub/sub stand-in by host and port.
 */
package com.ibm.mq;

public class MQEnvironment {
	public static String getVersionNotice() {
		return "Websphere MQ classes for Java v6.0 stand-in, publishing through Apache ActiveMQ";
	}

	public static MQPoolToken addConnectionPoolToken() {
		return new MQPoolToken();
	}

	public static void removeConnectionPoolToken(MQPoolToken token) {
	}
}
