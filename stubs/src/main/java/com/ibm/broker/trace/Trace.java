/*
 * Stand-in for the broker's own trace: while isOn (the system property broker.trace=true) each
 * entry is printed to standard output.
 */
package com.ibm.broker.trace;

public class Trace {
	public static boolean isOn = Boolean.getBoolean("broker.trace");

	public static void logNamedEntryData(Object source, String method, String text) {
		print("{", source, method, text);
	}

	public static void logNamedTrace(Object source, String method, String text) {
		print("|", source, method, text);
	}

	public static void logNamedExitData(Object source, String method, String text) {
		print("}", source, method, text);
	}

	private static void print(String kind, Object source, String method, String text) {
		if (isOn) {
			System.out.println("BrokerTrace " + kind + " " + source + " " + method + " " + text);
		}
	}
}
