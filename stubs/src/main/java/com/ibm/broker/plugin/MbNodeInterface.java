/*
 * Stand-in for the broker's plug-in API: what a node offers the flow.
 */
package com.ibm.broker.plugin;

public interface MbNodeInterface {
	void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException;
}
