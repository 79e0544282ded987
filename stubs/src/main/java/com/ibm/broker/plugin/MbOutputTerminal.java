/*
 * Stand-in for the broker's plug-in API: a node's output terminal. propagate hands the assembly
 * to the evaluate of the node whose input terminal it is attached to, as that node's read-only
 * input, and does nothing when it is not attached.
 */
package com.ibm.broker.plugin;

public class MbOutputTerminal {
	private MbInputTerminal target;

	/**
	 * Wires this terminal to an input terminal (the host's part: the broker deploys the flow).
	 */
	public void attach(MbInputTerminal in) {
		target = in;
	}

	public boolean isAttached() throws MbException {
		return target != null;
	}

	public void propagate(MbMessageAssembly assembly) throws MbException {
		if (target == null) {
			return;
		}
		assembly.getMessage().setReadOnly();
		assembly.getLocalEnvironment().setReadOnly();
		((MbNodeInterface) target.getNode()).evaluate(assembly, target);
	}
}
