/*
 * Does the broker's part of running the cache nodes and the ESQL procedures, on the stand-in of
 * the broker's plug-in API. Arguments are handled in order:
 *   <file>.properties  deploys a flow: "nodes" lists the node labels in wiring order,
 *                      <label>.class names the node's class and every other
 *                      <label>.<attribute>=<value> is passed to the node's setter. A node of class
 *                      com.lorsanor.CacheNode.ESQL is a Compute step calling the procedure
 *                      <label>.call with the arguments <label>.args.
 *   <file>.xml         is a message, handed to the first node of the latest flow.
 *   <number>           waits that many milliseconds.
 * Every assembly that reaches the end of a flow or a failure terminal is printed.
 */
package com.lorsanor.example;

import com.lorsanor.Cache.BkrUtils;
import com.lorsanor.CacheNode.ESQL;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlowRunner {
	private MbNode first;

	public static void main(String[] args) {
		FlowRunner runner = new FlowRunner();
		try {
			for (String arg : args) {
				try {
					if (arg.endsWith(".properties")) {
						runner.deploy(arg);
					} else if (arg.endsWith(".xml")) {
						runner.send(arg);
					} else {
						Thread.sleep(Long.parseLong(arg));
					}
				} catch (MbException e) {
					System.out.println("MbException: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Ends the deployed flows and any open pub/sub connection with the program.
		System.exit(0);
	}

	/**
	 * Creates the flow's nodes, sets their properties as the broker does and wires them in order.
	 */
	void deploy(String file) throws Exception {
		Map<String, String> props = new LinkedHashMap<>();
		try (Reader r = new FileReader(file)) {
			new Properties() {
				@Override
				public synchronized Object put(Object key, Object value) {
					return props.put((String) key, (String) value);
				}
			}.load(r);
		}
		Printer printer = new Printer();
		List<MbNode> nodes = new ArrayList<>();
		for (String label : props.get("nodes").trim().split("[\\s,]+")) {
			String cls = props.get(label + ".class");
			MbNode node;
			if (cls.equals(ESQL.class.getName())) {
				node = new ComputeStep(props.get(label + ".call"), props.getOrDefault(label + ".args", ""));
			} else {
				node = (MbNode) Class.forName(cls).getConstructor().newInstance();
				for (Map.Entry<String, String> p : props.entrySet()) {
					if (p.getKey().startsWith(label + ".") && !p.getKey().equals(label + ".class")) {
						setProperty(node, p.getKey().substring(label.length() + 1), p.getValue());
					}
				}
			}
			node.setName(label);
			nodes.add(node);
		}
		for (int i = 0; i < nodes.size(); i++) {
			MbNode node = nodes.get(i);
			node.getOutputTerminal("out").attach(i + 1 < nodes.size()
					? nodes.get(i + 1).getInputTerminal("in")
					: printer.createInputTerminal(node.getName() + ".out"));
			node.getOutputTerminal("failure").attach(printer.createInputTerminal(node.getName() + ".failure"));
		}
		first = nodes.get(0);
	}

	/**
	 * Calls the node's public setter of one String whose name is "set" + attribute, ignoring case.
	 */
	static void setProperty(MbNode node, String attribute, String value) throws Exception {
		for (Method m : node.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + attribute) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0] == String.class) {
				m.invoke(node, value);
				return;
			}
		}
		throw new IllegalArgumentException(node.getClass().getName() + " has no property " + attribute);
	}

	/**
	 * Parses the XML file into Root.XMLNSC and hands it, read-only with an empty LocalEnvironment
	 * and Environment, to the first node of the latest flow.
	 */
	void send(String file) throws Exception {
		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		MbMessage msg = new MbMessage();
		addElement(msg.getRootElement().createElementAsLastChild(MbElement.TYPE_NAME, "XMLNSC", null), doc);
		msg.setReadOnly();
		MbMessage local = new MbMessage();
		local.setReadOnly();
		MbMessageAssembly assembly = new MbMessageAssembly(local, new MbMessage(), new MbMessage(), msg);
		((MbNodeInterface) first).evaluate(assembly, first.getInputTerminal("in"));
	}

	/**
	 * A leaf element's text becomes its String value.
	 */
	static void addElement(MbElement parent, Element x) throws MbException {
		boolean leaf = true;
		for (Node n = x.getFirstChild(); n != null; n = n.getNextSibling()) {
			leaf &= n.getNodeType() != Node.ELEMENT_NODE;
		}
		MbElement e = parent.createElementAsLastChild(MbElement.TYPE_NAME, x.getTagName(),
				(leaf && x.hasChildNodes()) ? x.getTextContent() : null);
		for (Node n = x.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				addElement(e, (Element) n);
			}
		}
	}

	/**
	 * The end of every flow: prints each element that holds a value, for the trees Root,
	 * LocalEnvironment and Environment, behind the label and terminal it came from.
	 */
	static class Printer extends MbNode implements MbNodeInterface {
		public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
			print(in.getName(), "Root", assembly.getMessage().getRootElement());
			print(in.getName(), "LocalEnvironment", assembly.getLocalEnvironment().getRootElement());
			print(in.getName(), "Environment", assembly.getGlobalEnvironment().getRootElement());
		}

		static void print(String from, String path, MbElement e) throws MbException {
			for (MbElement c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				String p = path + "." + c.getName();
				if (c.getValueState() == 1) {
					System.out.println(from + " " + p + "=" + c.getValue());
				}
				print(from, p, c);
			}
		}
	}

	/**
	 * A Compute step: calls an ESQL procedure on a writable copy of the message (OutputRoot) and
	 * passes the copy on. An argument Root.<path> is the element at that path in the copy, created
	 * if absent; InputRoot.<path> is the element in the read-only input; any other argument is
	 * converted to the parameter's type.
	 */
	static class ComputeStep extends MbNode implements MbNodeInterface {
		private final String call;
		private final String[] args;

		ComputeStep(String call, String args) throws MbException {
			this.call = call;
			this.args = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
			createInputTerminal("in");
			createOutputTerminal("out");
			createOutputTerminal("failure");
		}

		public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
			MbMessage out = new MbMessage(assembly.getMessage());
			Method procedure = null;
			for (Method m : ESQL.class.getMethods()) {
				if (m.getName().equals(call) && m.getParameterCount() == args.length) {
					procedure = m;
				}
			}
			if (procedure == null) {
				throw new MbException("No ESQL procedure " + call + " with " + args.length + " arguments");
			}
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = procedure.getParameterTypes()[i];
				String a = args[i];
				if (a.equals("Root") || a.startsWith("Root.")) {
					values[i] = BkrUtils.createTree(out.getRootElement(), a);
				} else if (a.equals("InputRoot") || a.startsWith("InputRoot.")) {
					values[i] = assembly.getMessage().getRootElement().getFirstElementByPath(
							BkrUtils.CorrNameToPath(a.substring("Input".length())));
				} else if (type == Long.class) {
					values[i] = Long.valueOf(a);
				} else if (type == Boolean.class) {
					values[i] = Boolean.valueOf(a);
				} else {
					values[i] = a;
				}
			}
			Object returned;
			try {
				returned = procedure.invoke(null, values);
			} catch (InvocationTargetException e) {
				throw new MbException(call + ": " + e.getCause(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new MbException(call + ": " + e, e);
			}
			System.out.println(getName() + " " + call + ": " + returned);
			getOutputTerminal("out").propagate(new MbMessageAssembly(assembly, out));
		}
	}
}
