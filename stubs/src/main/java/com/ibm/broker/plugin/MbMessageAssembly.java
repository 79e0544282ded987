/*
 * Stand-in for the broker's plug-in API: the message, local environment, global environment and
 * exception list that travel together through a flow.
 */
package com.ibm.broker.plugin;

public class MbMessageAssembly {
	private final MbMessage localEnvironment;
	private final MbMessage globalEnvironment;
	private final MbMessage exceptionList;
	private final MbMessage message;

	/**
	 * A new assembly from its four trees (the host's part: the broker creates input assemblies).
	 */
	public MbMessageAssembly(MbMessage localEnvironment, MbMessage globalEnvironment,
			MbMessage exceptionList, MbMessage message) {
		this.localEnvironment = localEnvironment;
		this.globalEnvironment = globalEnvironment;
		this.exceptionList = exceptionList;
		this.message = message;
	}

	public MbMessageAssembly(MbMessageAssembly assembly, MbMessage message) throws MbException {
		this(assembly.localEnvironment, assembly.globalEnvironment, assembly.exceptionList, message);
	}

	public MbMessageAssembly(MbMessageAssembly assembly, MbMessage localEnvironment,
			MbMessage exceptionList, MbMessage message) throws MbException {
		this(localEnvironment, assembly.globalEnvironment, exceptionList, message);
	}

	public MbMessage getMessage() throws MbException {
		return message;
	}

	public MbMessage getLocalEnvironment() throws MbException {
		return localEnvironment;
	}

	public MbMessage getGlobalEnvironment() throws MbException {
		return globalEnvironment;
	}

	public MbMessage getExceptionList() throws MbException {
		return exceptionList;
	}
}
