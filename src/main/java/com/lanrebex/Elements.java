package com.lanrebex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Elements represents a collection of *sibling* elements, top level elements, leaf elements, etc.
 *
 */
public class Elements extends Element implements Iterable<Element> {

	/**
	 * Every Elements collection uses this name in place of a tag name.
	 */
	private final static String ELEMENT_NAME = "#elements";

	/**
	 * Constructs an Elements collection with no parent and no child Elements.  Use method addChild to add the elements.
	 */
	public Elements() {
		super(ELEMENT_NAME, OPEN_TAG);
	}
	
	/**
	 * Constructs an Elements collection, with {@code childElements} as its default child Elements.
	 * Although a reference, rather than a deep copy of the elements themselves, is placed in this object's data
	 * structures, methods such as add and remove will not affect the original.
	 * @param childElements the initial child elements
	 */
	public Elements(List<Element> childElements) {
		super(ELEMENT_NAME, OPEN_TAG);
		for (Element element : childElements) {
			addChild(element, false);
		}
	}

	Elements(Element root) {
		super(root, ELEMENT_TYPE, ELEMENT_NAME, OPEN_TAG, false);
	}
	
	/**
	 * Returns an Iterator over the elements.
	 * @return an Iterator over the elements.
	 */
	public Iterator<Element> iterator() {
		// Iteration, size and toList all read the same child list, so they reflect later additions
		// and removals.
		return getChildElements().iterator();
	}
	
	/**
	 * Returns the size of the elements.
	 * @return the size of the elements.
	 */
	public int size() {
		return getChildElements().size();
	}
	
	/**
	 * Returns a List representing the Elements.
	 * @return a List representing the Elements object.
	 */
	public List<Element> toList() {
		return getChildElements();
	}
}
