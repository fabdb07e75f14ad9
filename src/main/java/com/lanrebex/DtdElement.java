/*
 * Holds one tag's closing kind, a code from the four constants, and an optional set of upper-case
 * child names. The constructors build the set from a shared set (copied, minus one excluded name),
 * from a single name or from an array. The type-only constructor leaves the set null, and isChild
 * then rejects every name.
 */
package com.lanrebex;

import java.util.HashSet;
import java.util.Set;

class DtdElement {

	static short EMPTY = 1;
	static short OPTIONAL_CLOSE = 2;
	static short REQUIRED_OPEN_AND_CLOSE = 3;
	static short OPTIONAL_OPEN_AND_CLOSE = 4;

	
	private short type;
	private Set<String> children = null;
	
	public DtdElement(short type) {
		this.type = type;
	}
	
	public DtdElement(short type, Set<String> children) {
		this(type, children, null);
	}
	
	public DtdElement(short type, Set<String> children, String exception) {
		this.type = type;
		// Copying keeps the removal below from altering the shared set passed in.
		this.children = new HashSet<String>(children);
		if (exception != null) this.children.remove(exception);
	}
	
	public DtdElement(short type, String child) {
		this.type = type;
		children = new HashSet<String>(1);
		children.add(child);
	}
	
	public DtdElement(short type, String[] childAr) {
		this.type = type;
		children = new HashSet<String>();
		for (String child:childAr) children.add(child);
	}
	
	public boolean isEmpty() {
		if (type == EMPTY) return true;
		return false;
	}
	
	public short getType() {
		return type;
	}
	
	public boolean isChild(String str) {
		if (children == null) return false;
		return children.contains(str.toUpperCase());
	}


}
