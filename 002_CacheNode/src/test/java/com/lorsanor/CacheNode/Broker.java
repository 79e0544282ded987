package com.lorsanor.CacheNode;

import com.lorsanor.Cache.BkrUtils;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The broker's part in the node tests: input assemblies, read-only as a node receives them, and a
 * node at the end of a terminal that keeps what reaches it.
 */
class Broker {
	static class Sink extends MbNode implements MbNodeInterface {
		final List<MbMessageAssembly> passed = new ArrayList<>();
		final List<MbMessageAssembly> got = new ArrayList<>();

		/**
		 * Keeps the assembly as passed and, in got, copies of its message and local environment:
		 * a node clears its own copies once propagate returns. Environment is shared, not copied.
		 */
		public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
			passed.add(assembly);
			got.add(new MbMessageAssembly(new MbMessage(assembly.getLocalEnvironment()), assembly.getGlobalEnvironment(),
					assembly.getExceptionList(), new MbMessage(assembly.getMessage())));
		}
	}

	static Sink attach(MbNode node, String terminal) throws MbException {
		Sink sink = new Sink();
		node.getOutputTerminal(terminal).attach(sink.createInputTerminal("in"));
		return sink;
	}

	/**
	 * Sets each correlation name (Root., LocalEnvironment. or Environment.) to the value after it.
	 */
	static MbMessageAssembly input(String... pathsAndValues) throws MbException {
		MbMessageAssembly a = new MbMessageAssembly(new MbMessage(), new MbMessage(), new MbMessage(), new MbMessage());
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			BkrUtils.createTree(tree(a, pathsAndValues[i]).getRootElement(), pathsAndValues[i]).setValue(pathsAndValues[i + 1]);
		}
		a.getMessage().setReadOnly();
		a.getLocalEnvironment().setReadOnly();
		return a;
	}

	static MbMessage tree(MbMessageAssembly a, String path) throws MbException {
		return path.startsWith("LocalEnvironment.") ? a.getLocalEnvironment()
				: path.startsWith("Environment.") ? a.getGlobalEnvironment() : a.getMessage();
	}

	static MbElement element(MbMessageAssembly a, String path) throws MbException {
		return tree(a, path).getRootElement().getFirstElementByPath(BkrUtils.CorrNameToPath(path));
	}

	static Object value(MbMessageAssembly a, String path) throws MbException {
		MbElement e = element(a, path);
		return (e == null) ? null : e.getValue();
	}

	/**
	 * Names of the children of the element at the path, each with its value.
	 */
	static List<String> children(MbMessageAssembly a, String path) throws MbException {
		List<String> l = new ArrayList<>();
		for (MbElement c = element(a, path).getFirstChild(); c != null; c = c.getNextSibling()) {
			l.add(c.getName() + "=" + c.getValue());
		}
		return l;
	}

	/**
	 * A get or put node with its key and data paths set.
	 */
	static <T extends CacheNode> T node(T node, String keyPath, String dataPath) {
		node.setKeyPath(keyPath);
		node.setDataPath(dataPath);
		return node;
	}

	static void send(MbNode node, MbMessageAssembly a) throws MbException {
		((MbNodeInterface) node).evaluate(a, node.getInputTerminal("in"));
	}
}
