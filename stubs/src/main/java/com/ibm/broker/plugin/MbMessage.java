/*
 * Stand-in for the broker's plug-in API: a message tree under a root element. A copy made with
 * MbMessage(MbMessage) is writable; a message a node receives is read-only.
 */
package com.ibm.broker.plugin;

public class MbMessage {
	private final MbElement root;
	private boolean readOnly;

	/**
	 * An empty, writable message (the host's part: the broker creates input messages).
	 */
	public MbMessage() {
		root = new MbElement(this, MbElement.TYPE_NAME, "Root", null);
	}

	public MbMessage(MbMessage message) throws MbException {
		root = message.root.copy(this);
	}

	public MbElement getRootElement() throws MbException {
		return root;
	}

	/**
	 * Makes the message read-only, as the broker gives it to a node (the host's part).
	 */
	public void setReadOnly() {
		readOnly = true;
	}

	/**
	 * The tree is held in memory as it is built, so there is nothing left to complete.
	 */
	public void finalizeMessage(int options) throws MbException {
	}

	/**
	 * Frees the tree, as the broker does: the message is empty afterwards.
	 */
	public void clearMessage() throws MbException {
		root.clear();
	}

	void checkWritable() throws MbReadOnlyMessageException {
		if (readOnly) {
			throw new MbReadOnlyMessageException("The message is read-only");
		}
	}
}
