/*
 * Receives start, end and character events in order and keeps a cursor, current, on the open
 * container. Opening an object or array attaches it to current and descends into it, and closing
 * climbs back to the parent. Each finished value becomes a typed leaf in current. A member name is
 * read into token first and then waits until the next value or container takes it.
 */
package com.lanrebex;

import java.util.regex.Pattern;

/**
 * Builds a JNode tree from JsonParser's events. Quote types: 0 unquoted, 1 single, 2 double
 * (JNode.NQ, SQ, DQ). Objects become Obj nodes and arrays JNodes; the first top-level object is
 * the root. One builder may be reused: init() resets it, root included.
 */
class ObjectBuilder {

	/**
	 * Allows an optional minus, digits, an optional fraction and an optional exponent, so 0.5, -2
	 * and 1e3 become numbers, while .5, 1. and +1 fall through to unquoted strings.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

	private JNode root;
	private JNode current;
	private StringBuilder token = new StringBuilder();
	private boolean inName;
	private String name;
	private int nameQuoteType;
	private int quoteType;

	void init() {
		root = null;
		current = null;
		token.setLength(0);
		inName = false;
		name = null;
		nameQuoteType = -1;
		quoteType = JNode.NQ;
	}

	/** Returns the root object, or null if no '{' was seen. */
	JNode getRoot() {
		return root;
	}

	void done() {
	}

	void startOfObject() {
		open(new Obj(current, name, nameQuoteType));
	}

	void endOfObject() {
		close();
	}

	void startOfArray() {
		open(new JNodes(current, name, nameQuoteType));
	}

	void endOfArray() {
		close();
	}

	// a container is linked to its parent when it opens and takes the pending name
	private void open(JNode container) {
		if (current != null) {
			current.add(container);
		} else if (root == null) {
			// Only the first top-level container becomes root; a later one opened while current is
			// null is added nowhere, so what goes into it never reaches getRoot.
			root = container;
		}
		current = container;
		name = null;
		nameQuoteType = -1;
	}

	private void close() {
		if (current != null) {
			current = current.getParent();
		}
	}

	void startOfName(int q) {
		token.setLength(0);
		nameQuoteType = q;
		inName = true;
	}

	// may come twice for one name: the second is ignored
	void endOfName() {
		if (!inName) {
			return;
		}
		// Unquoted names are trimmed and quoted ones are kept as written, so a bare  a  becomes a,
		// while a quoted ' a ' keeps its spaces.
		name = nameQuoteType == JNode.NQ ? token.toString().trim() : token.toString();
		token.setLength(0);
		inName = false;
	}

	void startOfValue(int q) {
		token.setLength(0);
		quoteType = q;
	}

	void endOfValue() {
		addLeaf(name, nameQuoteType);
		name = null;
		nameQuoteType = -1;
	}

	void startOfArrayItem(int q) {
		startOfValue(q);
	}

	void endOfArrayItem() {
		addLeaf(null, -1);
	}

	void put(char c) {
		token.append(c);
	}

	// a literal (escaped) char keeps its backslash
	void put(char c, boolean literal) {
		if (literal) {
			token.append('\\');
		}
		token.append(c);
	}

	private void addLeaf(String name, int nameQuoteType) {
		String text = token.toString();
		// The token is read and cleared before the null check, so text that arrives outside any
		// container is dropped and does not leak into the next value.
		token.setLength(0);
		if (current == null) {
			return;
		}
		JNode leaf;
		// Quoted values always stay strings, so '5' and "true" never become a number or a boolean;
		// unquoted matching is exact, so True stays a string.
		if (quoteType != JNode.NQ) {
			leaf = JNode.makeStringNode_Named(current, name, nameQuoteType, text, quoteType);
		} else {
			text = text.trim();
			if (text.equals("true") || text.equals("false")) {
				leaf = JNode.makeBooleanNode(current, name, nameQuoteType, Boolean.parseBoolean(text));
			} else if (text.equals("null")) {
				leaf = JNode.makeNullNode(current, name, nameQuoteType);
			} else if (NUMBER.matcher(text).matches()) {
				leaf = JNode.makeNumberNode_Named(current, name, nameQuoteType, text);
			} else {
				leaf = JNode.makeStringNode_Named(current, name, nameQuoteType, text, JNode.NQ);
			}
		}
		current.add(leaf);
	}
}
