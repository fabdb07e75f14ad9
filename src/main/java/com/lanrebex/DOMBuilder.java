package com.lanrebex;

import com.lanrebex.util.FilterCallback;
import com.lanrebex.util.IOUtil;

import java.util.ArrayList;
import java.util.List;

/** <ol>
 * <li>This class is responsible for establishing the proper DOM tree structure (as given by the nodes between start-tags and end-tags). It receives
 * tags via add and closeTag messages.</li>
 * <li>It also performs some Tag corrections, based on the DTD:</li>
 * <ol> 
 * <li>closes improperly unclosed tags in line with valid parent/child relationships specified in the DTD. For example, since &lt;b&gt; in HTML can't contain a &lt;p&gt; tag, if &lt;p&gt; is encountered within b, &lt;b&gt; will be closed out.</li>
 * <li>self-closes invalid nonclosed tags, such as the meta tags in "&lt;meta charset=UTF-8&gt;&lt;p&gt;" --> "&lt;meta charset=UTF-8 /&gt;".  This is necessary because the &lt;meta&gt; isn't closed
 * by an end tag, and if it isn't self-closed it will be translated as a parent with &lt;p&gt; as a child when converted back to an HTML byte array from the DOM.</li> 		
 * <ol>
 * <li>These Tag correction rules only apply to the HTML nodes which are non-empty (i.e. those that require a closing tag and can have children).</li>
 * <li>Empty nodes, such as meta and br, which weren't self-closing in the HTML,
 * are converted into self-closing elements, so that calling toString() on them doesn't produce a child.</li>
 * </ol></ol>
 */
class DOMBuilder {
	private static final String ROOT_NAME = "#root";
	private boolean debugging = false;
	private boolean wasTruncated = false; //did the input stop before the end of the document
	static final short NO_HINT = 0;
	static final short META_HINT = 1; //add to metaElements list if add() on element with this hint was successful
	private Element rootElement; //typically the #root node
	private Element redirectingMetaElement;
	private List<Element> metaElements;
	private Element currentElement; //current element (to contain processed elements within processed element)
	private Dtd dtd;
	private int documentSize; //size of the HTML document in bytes
	public boolean logPage = false;
	private FilterCallback filter = null;

	int xmlFormatHints = 0; //number of components seen so far which hint that the format is likely XML
	int htmlFormatHints = 0; //number of components seen so far which hint that the format is likely HTML

	/**Construct domBuilder Element from Dtd.
	 * 
	 * @param dtd
	 */
	public DOMBuilder(Dtd dtd) {
		this.dtd = dtd;
		reset();
	}

	/** Return the Dtd used for Tag Corrections by this DOMBuilder. 
	 * 
	 * @return
	 */
	public Dtd getDtd() {
		return this.dtd;
	}

	/** Set the Dtd that is to be used by this DOMBuilder. 
	 * 
	 * @param dtd
	 */
	public void setDtd(Dtd dtd) {
		this.dtd = dtd;
	}

	/** Return the format (HTML or XML) of the components processed so far
	 * 
	 * @return
	 */
	public short getNativeFormat() {
		// Only a strict XML majority gives 1; ties, including no hints at all, give 2.
		if (this.xmlFormatHints > this.htmlFormatHints) {
			return 1;
		} else {
			return 2;
		}
	}

	/** Returns whether the input was truncated (e.g. stopped by the parser before the end of the document).
	 * This attribute can be checked by the sender of the messages after parsing.   
	 * 
	 * @return
	 */
	public boolean wasTruncated() {
		return this.wasTruncated;
	}

	/** set if it was truncated document. 
	 * 
	 */
	public void setWasTruncated() {
		this.wasTruncated = true;
	}

	/** gets the filter for acceptable elements of the children.
	 * 
	 * @return
	 */
	public FilterCallback getFilter() {
		return this.filter;
	}

	/** sets the given filter to process it.
	 * 
	 * @param filter
	 */
	public void setFilter(FilterCallback filter) {
		this.filter = filter;
	}

	/** Create a new root element, clear metaElements and make the root the currentElement.
	 * 
	 */
	public void reset() {
		// The tree, the meta list, wasTruncated, both hint counters and documentSize start anew.
		// Lists returned earlier by getMetaElements() keep their old entries.
		this.wasTruncated = false;
		this.xmlFormatHints = 0;
		this.htmlFormatHints = 0;
		this.documentSize = 0;
		this.rootElement = new Element(ROOT_NAME, Element.OPEN_TAG);
		this.metaElements = new ArrayList<Element>();
		this.currentElement = this.rootElement;
	}

	/** Adds the given element to the currentElement; an open element then becomes the currentElement.
	 * 
	 * @param element
	 */
	public void add(Element element, short componentHint) {
		// The filter sees the current parent before any DTD correction. A rejected element is
		// never made current, so its later children go to the current element, and its end tag
		// either does nothing or closes a same-named ancestor.
		if ((this.filter != null) && (this.filter.childElementAllowed(this.currentElement, element) == false)) {
			return; //child not allowed (can't be added)
		}
		short elementType = element.getElementType(); 
		if (this.dtd != null) { //use the Dtd to convert currently empty tags into self-closing if necessary
			// EMPTY_TAG means self-closed and OPEN_TAG means open. Only the change to
			// self-closed counts as an HTML hint.
			if (this.dtd.getType(element.getName()) == DtdElement.EMPTY) { //e.g. meta, link
				if (elementType != Element.EMPTY_TAG) { //not yet self-closed
					elementType = element.setElementType(Element.EMPTY_TAG);
					this.htmlFormatHints++;
				}
			} else if (elementType == Element.EMPTY_TAG) { //non-empty tag which was self-closed in the HTML
				// A self-closed tag that the DTD says is non-empty becomes open, so the following
				// nodes become its children until its end tag.
				elementType = element.setElementType(Element.OPEN_TAG);
			}
		}
		if (elementType == Element.OPEN_TAG) { //open element must be added as child to currentElement
			// An invalid child moves currentElement up one level and retries, which closes the
			// current element for good. For example, in <b><p>, b cannot hold p, so p is added to
			// b's parent. If no ancestor accepts it, the element is not added.
			if ((this.dtd != null) && (! this.dtd.isValidChild(this.currentElement.getName(), element.getName()))) { //this is an invalid child of parent --> try using the grandparent as parent
				this.currentElement = this.currentElement.getParent();
				if (this.currentElement != null) { //didn't reach root
					add(element, componentHint); //try adding again with the parent
				} else { //not even the root accepts it: the element is dropped
					this.currentElement = this.rootElement;
				}
			} else {
				this.currentElement.addChild(element);
				this.currentElement = element; //set current element to just-added element (children will be added to it instead of parent)
				// The hint travels through the retries, so a meta element is recorded once, at the
				// level where it is finally added.
				if (componentHint == DOMBuilder.META_HINT) { //keep track of meta elements
					this.metaElements.add(element);
				}
			}
		} else if (elementType == Element.EMPTY_TAG) {
			if ((this.dtd != null) && (! this.dtd.isValidChild(this.currentElement.getName(), element.getName()))) { //this is an invalid child of parent --> try using the grandparent as parent
				this.currentElement = this.currentElement.getParent();
				if (this.currentElement != null) { //didn't reach root
					add(element, componentHint); //try adding again with the parent
				} else { //not even the root accepts it: the element is dropped
					this.currentElement = this.rootElement;
				}
			} else {
				// A self-closed element is added but never becomes current, so nothing is nested
				// under it.
				this.currentElement.addChild(element);
				if (componentHint == DOMBuilder.META_HINT) { //keep track of meta elements
					this.metaElements.add(element);
				} 
			} 
		} else {
			// Any other element type is reported and the element is dropped.
			IOUtil.report("DOMBuilder.add; unknown element type: " + element.getElementType());
		}
	} 

	/** Set the currentElement to the parent of the element (or nearest matching ancestor) named tagName.
	 * 
	 * @param tagName
	 */
	public void closeTag(String tagName) {
		// The current element is compared with equals() against the lowercased name, while
		// ancestors are compared ignoring case.
		tagName = tagName.toLowerCase();
		if (this.currentElement.getName().equals(tagName)) {
			this.currentElement = this.currentElement.getParent();
		} else {
			Element matchingAncestor = findMatchingAncestor(this.currentElement, tagName);
			// An end tag with no open match, such as a stray </div>, changes nothing.
			if (matchingAncestor != null) { //otherwise no matching start-tag found -> ignore
				// Closing an ancestor also closes every open element between it and the current
				// one.
				this.currentElement = matchingAncestor.getParent();
			}
		}
	} 

	/**Set the logPage attribute in this DOMBuilder to the given value.
	 * 
	 * @param b
	 */
	public void setLogPage(boolean b) {
		this.logPage = b;
	} 

	/** Recursively searches for an open tag matching closingTagName, which is expected to be a current open tag.
	 * If any "table" parents are encountered on route, then searching is stopped unless closingTagName is "table".
	 *
	 * @param currentElement
	 * @param closingTagName
	 * @return
	 */
	private Element findMatchingAncestor(Element currentElement, String closingTagName) {
		Element ancestor = currentElement.getParent();
		// The search stops at a table, so in <b><table><td>, a </b> is ignored instead of closing
		// the table.
		if ((ancestor != null) && ((! ancestor.getName().equals("table")) || (closingTagName.equals("table")))) { //stop at table unless closing a table
			if (ancestor.getName().equalsIgnoreCase(closingTagName)) {
				return ancestor;
			} else {
				return findMatchingAncestor(ancestor, closingTagName);
			}
		} else {
			return null;
		}
	}

	/** add Text to the Element
	 * @param text
	 */
	public void add(Text text) {
		// Text rejected by the filter is dropped.
		if (this.filter == null || ((this.filter != null) && (this.filter.childTextAllowed(this.currentElement, text) == true))) {
			this.currentElement.addChild(text);
		}
	} 

	/** Add comment to the Element
	 * 
	 * @param comment
	 */
	public void add(Comment comment) {
		if (this.filter == null || (this.filter != null) && (this.filter.childCommentAllowed(this.currentElement, comment) == true)) {
			this.currentElement.addChild(comment);
		}
	} 

	/** there is no actual implementation
	 * 
	 */
	public void close() {
		
	} 

	/** set the size of the document.
	 * 
	 * @param bytesRead
	 */
	public void setDocumentSize(int bytesRead) {
		// This only records the value given; it is not computed from the tree.
		this.documentSize = bytesRead;
	} 

	/** Return the size of the current document.
	 * 
	 * @return
	 */
	public int getDocumentSize() {
		return this.documentSize;
	} 

	/** Return the root Element.
	 * 
	 * @return
	 */
	public Element getRoot() {
		return this.rootElement;
	}

	/** Return the meta Elements.
	 * 
	 * @return
	 */
	public List<Element> getMetaElements() {
		return this.metaElements;
	}
	static void main(String[] args) {
	}
}
