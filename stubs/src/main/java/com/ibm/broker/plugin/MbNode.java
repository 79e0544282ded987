/*
 * Stand-in for the broker's plug-in API: the base of a message-flow node, with its terminals, its
 * name and its JDBC connections. getJDBCType4Connection opens the JDBC url that the system
 * property broker.jdbc.<service name> gives for a configurable service.
 */
package com.ibm.broker.plugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class MbNode {
	public enum JDBC_TransactionType {
		MB_TRANSACTION_AUTO
	}

	private final Map<String, MbInputTerminal> inputs = new HashMap<>();
	private final Map<String, MbOutputTerminal> outputs = new HashMap<>();
	private final MbBroker broker = new MbBroker();
	private String name = "";

	public MbInputTerminal createInputTerminal(String name) throws MbException {
		MbInputTerminal t = new MbInputTerminal(this, name);
		inputs.put(name, t);
		return t;
	}

	public MbOutputTerminal createOutputTerminal(String name) throws MbException {
		MbOutputTerminal t = new MbOutputTerminal();
		outputs.put(name, t);
		return t;
	}

	/**
	 * The input terminal of that name, or null (the host's part: the broker wires the flow).
	 */
	public MbInputTerminal getInputTerminal(String name) throws MbException {
		return inputs.get(name);
	}

	public MbOutputTerminal getOutputTerminal(String name) throws MbException {
		return outputs.get(name);
	}

	public String getName() {
		return name;
	}

	/**
	 * Names the node with its label in the flow (the host's part).
	 */
	public void setName(String name) {
		this.name = name;
	}

	public MbBroker getBroker() throws MbException {
		return broker;
	}

	public Connection getJDBCType4Connection(String serviceName, JDBC_TransactionType type) throws MbException {
		String url = System.getProperty("broker.jdbc." + serviceName);
		if (url == null) {
			throw new MbException("No JDBC configurable service " + serviceName);
		}
		try {
			return DriverManager.getConnection(url);
		} catch (SQLException e) {
			throw new MbException("Configurable service " + serviceName + ": " + e, e);
		}
	}
}
