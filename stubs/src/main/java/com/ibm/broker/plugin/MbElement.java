/*
 * Stand-in for the broker's plug-in API: one element of a message tree, with a name, a value and
 * ordered children. Changing an element of a read-only message throws MbReadOnlyMessageException.
 */
package com.ibm.broker.plugin;

import java.util.ArrayList;
import java.util.List;

public class MbElement {
	public static final int TYPE_NAME = 0x01000000;

	private final MbMessage message;
	private final int type;
	private final String name;
	private Object value;
	private MbElement parent;
	private final List<MbElement> children = new ArrayList<>();

	MbElement(MbMessage message, int type, String name, Object value) {
		this.message = message;
		this.type = type;
		this.name = name;
		this.value = value;
	}

	/**
	 * A deep copy of this element and its children, owned by the given message.
	 */
	MbElement copy(MbMessage owner) {
		MbElement c = new MbElement(owner, type, name, value);
		for (MbElement child : children) {
			MbElement cc = child.copy(owner);
			cc.parent = c;
			c.children.add(cc);
		}
		return c;
	}

	/**
	 * Drops the children and the value (the host's part: the broker frees a cleared message).
	 */
	void clear() {
		children.clear();
		value = null;
	}

	public MbElement createElementAsLastChild(int type, String name, Object value) throws MbException {
		message.checkWritable();
		MbElement child = new MbElement(message, type, name, value);
		child.parent = this;
		children.add(child);
		return child;
	}

	public MbElement getFirstChild() throws MbException {
		return children.isEmpty() ? null : children.get(0);
	}

	public MbElement getLastChild() throws MbException {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public MbElement getNextSibling() throws MbException {
		if (parent == null) {
			return null;
		}
		int i = parent.children.indexOf(this);
		return (i + 1 < parent.children.size()) ? parent.children.get(i + 1) : null;
	}

	public String getName() throws MbException {
		return name;
	}

	public Object getValue() throws MbException {
		return value;
	}

	public void setValue(Object value) throws MbException {
		message.checkWritable();
		this.value = value;
	}

	/**
	 * 1 when the element holds a value, 0 when it holds none.
	 */
	public int getValueState() throws MbException {
		return (value == null) ? 0 : 1;
	}

	/**
	 * The first element at a path relative to this one, names separated by "/" (for example
	 * "XMLNSC/Order/Id"), or null when there is none. An empty path gives this element.
	 */
	public MbElement getFirstElementByPath(String path) throws MbException {
		MbElement e = this;
		for (String n : path.split("/")) {
			if (n.isEmpty()) {
				continue;
			}
			MbElement found = null;
			for (MbElement child : e.children) {
				if (child.name.equals(n)) {
					found = child;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			e = found;
		}
		return e;
	}
}
