/*
 * Per-thread trace state: name, indentation, priority limit and id.
 */
package com.lorsanor.Cache;

class ThreadTrace
{
	int indent = 0;
	int priorityMax = 7;
	String name;
	int TID;
	
	ThreadTrace() { this("thread"); }
	ThreadTrace(String n) { name = n; }
}
