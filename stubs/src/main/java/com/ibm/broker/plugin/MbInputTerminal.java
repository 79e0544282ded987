/*
 * Stand-in for the broker's plug-in API: a node's input terminal.
 */
package com.ibm.broker.plugin;

public class MbInputTerminal {
	private final MbNode node;
	private final String name;

	MbInputTerminal(MbNode node, String name) {
		this.node = node;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	MbNode getNode() {
		return node;
	}
}
