package com.lanrebex;

import com.lanrebex.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
* Represents an HTML or XML element. This class encapsulates the same concept as the
* Element class in the DOM3 Core Recommendation. The name is the same for better or for
* worse.
*
* The Element class supports hierarchical, or tree-like, document structures.
*/
public class Element extends Node {

	enum Scope {
		IMMEDIATE_CHILDREN, ALL_CHILDREN
	}

	private boolean debugging = false;

	private final static int ATTRIBUTES_HASH_INITIAL_CAPACITY = 10;

	/** Indicates a begin tag **/
	static final short OPEN_TAG = 1;

	/** Indicates an end tag **/
	static final short CLOSE_TAG = 2;

	/** Indicates an empty tag **/
	static final short EMPTY_TAG = 3;

	/** Indicates that output should use HTML form, with indentation **/
	static final short HTML_DISPLAY_MODE = 1;

	/** Indicates that output should use XML form **/
	static final short XML_DISPLAY_MODE = 2;

	/** Indicates that output should use XHTML form **/
	static final short XHTML_DISPLAY_MODE = 3;

	/** Indicates that output should use HTML form, with no indentation **/
	static final short HTML_NOINDENT_DISPLAY_MODE = 4;

	/** Return matching elements, even if they are nested within a previously matched element **/
	private static final short INCLUDE_NESTED_MATCHES = 1;

	/** Return only matching elements that are not nested at all within a previously matched element **/
	private static final short EXCLUDE_NESTED_MATCHES = 2;

	/** Return only the first match **/
	private static final short RETURN_FIRST_MATCH = 3;

	/** Close-tag mode: emits end tags for all begin tags **/
	static final short CLOSE_ALL = 1;

	/** Close-tag mode: emits end tags for all begin tags except those of forms **/
	static final short SUPPORT_NONNESTED_FORMS = 2;

	private String baseUrl;

	/** The name, in its original case **/
	private String name;

	/**
	 * Holds OPEN_TAG, CLOSE_TAG or EMPTY_TAG, which decides slashes and end tags in the output.
	 */
	private short tagType;

	/**
	 * Stays null until the first attribute is set. Its insertion order is the order attributes are
	 * written out.
	 */
	private LinkedHashMap<String, Attribute> attributesHa;

	/** Holds a list of Node objects; at this time, only Element, Text, or Comment objects **/
	private ArrayList<Node> children;

	private String lastModifiedAttName;

	/**
	* A public constructor that takes a String containing HTML markup and returns an
	* Element created from that markup.
	* 
	* If more than one element is present in that markup, this method returns the first
	* one. This method won't fail if no associated begin tag is found, if, for example,
	* <code>"&lt;input name=address type=text&gt;"</code> is passed to it.
	*
	* @param markup a String containing HTML or XML markup
	* @exception NotFound if no tag is found in markup
	*/
	public Element(String markup) throws NotFound {
		// parse() wraps the markup in a root element. Element 0 is the first top-level element,
		// and this element takes over its name, children and attributes.
		this(UserAgent.parse(markup).getElement(0));
	}

	/**
	 * Creates an element with the name and children of the given element; the attributes
	 * map is shared and its attributes are re-parented to the new element.
	 * @param element
	 */
	private Element(Element element) {
		this(element, ELEMENT_TYPE, element.getNameOC(), OPEN_TAG, true);
		// The attribute map is shared with the parsed element, not copied, so changing attributes
		// through either element affects both. The attributes are re-parented to this element
		// below.
		this.attributesHa = element.attributesHa;
		// The loop iterates over a snapshot of the map's values rather than the live map.
		List<Attribute> attributes = (attributesHa == null) ? new ArrayList<Attribute>() : new ArrayList<Attribute>(attributesHa.values());
		for (Attribute attribute : attributes) {
			attribute.setParent(this);
		}
	}

	Element(Element root, short nodeType, String elementName, short tagType, boolean setAsParent) {
		this(nodeType, elementName, tagType);
		// The new element gets its own list holding the same child nodes as root. When setAsParent
		// is false, those children still report their old parent.
		List<Node> rootChildren = (root == null) ? null : root.getChildren();
		if (rootChildren != null) {
			this.children = new ArrayList<Node>(rootChildren);
			if (setAsParent) {
				for (int i = 0; i < children.size(); i++) {
					Node currentChild = children.get(i);
					currentChild.setParent(this);
				}
			}
		}
	}

	/**
	* Creates an element with the given name and children; the children are re-parented to it.
	*/
	public Element(String name, List<Node> children) {
		this(ELEMENT_TYPE, name, OPEN_TAG);
		if (children != null) {
			this.children = new ArrayList<Node>(children);
			for (int i = 0; i < children.size(); i++) {
				Node currentChild = children.get(i);
				currentChild.setParent(this);
			}
		}
	}

	/**
	* Set the tag type.
	* @param tagType
	*/
	void setTagType(short tagType) {
		this.tagType = tagType;
	}

	Element(String name, short tagType) {
		this(ELEMENT_TYPE, name, tagType);
	}

	private Element(short nodeType, String name, short tagType) {
		super(nodeType);
		this.name = name;
		this.tagType = tagType;
		// reset() replaces children with an empty list. Constructors that fill children must do so
		// only after this constructor has returned, as the ones above do.
		reset();
		if (debugging) System.out.println(name + " created as type " + getType());
	}

	/**
	* Resets the Element&#8217;s fields, including an empty children list.
	* @see com.lanrebex.Node
	*/
	@Override
	void reset() {
		super.reset();
		children = new ArrayList<Node>();
	}

	/**
	* Determines the element-name.
	*
	* This name is the word immediately after the tag's initial angled bracket.
	*
	* @return the name of this Element, in lowercase.
	*/
	public String getName() {
		// All name matching in this class goes through this lowercase form: queries, the script
		// check and the form check.
		return name.toLowerCase();
	}

	/**
	* Gets the original case of a name in case-sensitive markup; name case isn&#8217;t normalized.
	*
	* @return the name of this Element, in the original case.
	*/
	public String getNameOC() {
		return name;
	}

	/**
	* This method does not have any error checking or type-checking; the
	* programmers are responsible for passing in a valid name.
	* @param name
	*/
	void setName(String name) {
		this.name = name;
	}

	short getElementType() {
		return tagType;
	}

	short setElementType(short tagType) {
		this.tagType = tagType;
		return tagType;
	}

	int size() {
		return children.size();
	}

	/**
	* Returns the root element of the hierarchy where the current Element resides.
	* 
	* @return the topmost ancestor, or this element if it has no parent
	*/
	public Element getRoot() {
		Element currentElement = this;
		while (currentElement.getParent() != null) {
			currentElement = currentElement.getParent();
		}
		return currentElement;
	}

	/**
	 * Returns the nearest ancestor whose element-name matches the passed-in regex
	 * (case-insensitive). This method does not check the current element.
	 * A null regex matches any ancestor.
	 * @param tagNameRegex
	 * @return <code>Element</code>
	 * @exception NotFound if no matching ancestor is found
	 */
	public Element findNearestAncestor(String tagNameRegex) throws NotFound {
		Pattern tagNamePat = (tagNameRegex == null) ? null : Pattern.compile(tagNameRegex, Pattern.CASE_INSENSITIVE);
		Element currentElement = getParent();
		while (currentElement != null) {
			// The search starts at the parent, and the pattern must match the whole lowercase
			// name, ignoring case.
			if (tagNamePat == null || tagNamePat.matcher(currentElement.getName()).matches()) {
				return currentElement;
			}
			currentElement = currentElement.getParent();
		}
		throw new NotFound("Element.findNearestAncestor; not found; tagNameRegex: " + tagNameRegex);
	}

	/**
	 * Returns the next sibling element; throws NotFound if no such sibling found; for the purposes of this method, non-element nodes such as text do not constitute a sibling.
	 */
	public Element nextSiblingElement() throws NotFound {
		Node nodeCur = this;
		while (true) {
			// Non-element nodes such as text and comments are stepped over.
			Node nextNode = nodeCur.nextNodeSibling();
			if (nextNode == null) {
				throw new NotFound("Element.nextSiblingElement; next sibling not found for this element; this: " + this);
			}
			if (isElement(nextNode)) {
				return (Element) nextNode;
			}
			nodeCur = nodeCur.nextNodeSibling();
		}
	}

	/**
	* Returns the index of the current Element among the parent&#8217;s child elements.
	* If no parent, then returns -1.
	 */
	public int getSiblingIndex() {
		Element parent = getParent();
		if (parent == null) {
			return -1;
		}
		List<Node> pchildren = parent.getChildren();
		int tagIndex = 0;
		for (int i = 0; i < pchildren.size(); i++) {
			Node currentNode = pchildren.get(i);

			if (!isElement(currentNode)) {
				continue;
			}
			Element currentElement = (Element) currentNode;

			// Compares by identity and counts only element siblings. Example: [text, A, text, B]
			// gives B the index 1.
			if (currentElement == this) {
				return tagIndex;
			}
			tagIndex++;
		}
		return -1;
	}

	/**
	* Adds a child to the end of the children <code>List</code><Node> and updates the child&#8217;s parent property.
	*/
	public void addChild(Node node) {
		this.addChild(node, true);
	}

	/**
	* Adds node to the end of this Element&#8217;s children <code>List</code><Node>.
	* <p>If updateParentProperty, then node&#8217;s parent property is also updated.
	* @param node
	* @param updateParentProperty
	*/
	void addChild(Node node, boolean updateParentProperty) {
		if (updateParentProperty) {
			node.setParent(this);
		}
		this.children.add(node);
	}

	/**
	* Inserts node at index; if updateParentProperty, node&#8217;s parent property is also updated.
	* @param index
	* @param node
	*/
	void addChild(int index, Node node, boolean updateParentProperty) {
		if (updateParentProperty) {
			node.setParent(this);
		}
		this.children.add(index, node);
	}

	/**
	* Adds a set of nodes to the indicated index, in order.
	* <p>Updates each node&#8217;s parent property; all nodes are assumed to have no parent prior to this.
	 */
	public void addChildren(int index, List<Node> nodes) {
		this.addChildren(index, nodes, true);
	}

	/**
	* Does not check to ensure that nodes are unincorporated into tree (have null parent property)
	* <p>Updates each node&#8217;s parent property, unless updateParentProperty resolves to <strong>false</strong>.
	 */
	void addChildren(int index, List<Node> nodes, boolean updateParentProperty) {
		if (updateParentProperty) {
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get(i);
				node.setParent(this);
			}
		}
		// nodes are inserted in order starting at index, which must lie between 0 and size().
		children.addAll(index, nodes);
	}

	/**
	* Remove this node from the children List; returns true if found and removed, otherwise returns false.
	* @param node
	* @return true or false
	*/
	public boolean removeChild(Node node) {
		// The parent is cleared even when node is not a child of this element.
		node.setParent(null);
		return children.remove(node);
	}

	/**
	* Removes this instance&#8217;s children List entries.
	 */
	public void removeChildren() {
		for (int i = 0; i < children.size(); i++) {
			Node currentChild = children.get(i);
			// Each child's parent is cleared before the list is emptied, so removed nodes do not
			// point back here.
			currentChild.setParent(null);
		}
		children.clear();
	}

	/**
	 * Returns the child elements as a <code>List</code>&lt;Element&gt;.
	 * @return <code>List</code>&lt;Element&gt;
	 */
	public List<Element> getChildElements() {
		List<Element> results = new ArrayList<Element>();
		Iterator<Node> iterator = children.iterator();
		while (iterator.hasNext()) {
			Node node = iterator.next();
			// Type 1 is an element node, following DOM numbering. The returned list is new, but
			// its elements are the live children.
			if (node.getType() == ELEMENT_TYPE) {
				results.add((Element) node);
			}
		}
		return results;
	}

	/**
	* Gets children for internal Element use.
	* @return this instance&#8217;s children
	*/
	List<Node> getChildren() {
		// This is the live list, so changes made through it change the tree. getChildNodes returns
		// a copy instead.
		return this.children;
	}

	/**
	* Gets the children.
	* @return a copy of the children List
	*/
	public List<Node> getChildNodes() {
		return new ArrayList<Node>(this.children);
	}

	/**
	* Gets the node at index.
	* @param index
	* @return Node
	* @throws NotFound
	*/
	Node getNode(int index) throws NotFound {
		// An out-of-range index throws IndexOutOfBoundsException from ArrayList. NotFound only
		// covers a stored null.
		Node result = children.get(index);
		if (result != null) {
			return result;
		} else {
			throw new NotFound("Element.getNode; null value at Node index; index: " + index);
		}
	}

	/**
	* Returns the nth comment, starting from 0, within the current element.
	* @param n
	* @return Comment
	*/
	public Comment getComment(int n) throws NotFound {
		// The n-th comment cannot lie past the child count, so a larger n fails without scanning.
		if (n < children.size()) {
			int commentIndex = 0;
			for (int i = 0; i < children.size(); i++) {
				Node currentNode = children.get(i);
				// Type 8 is a comment node. A negative n never matches, so it ends in NotFound.
				if (currentNode.getType() == COMMENT_TYPE) {
					if (commentIndex == n) {
						return (Comment) currentNode;
					} else {
						commentIndex++;
					}
				}
			}
			throw new NotFound("Element.getComment; no Comment found at position n; n: " + n);
		}
		throw new NotFound("Element.getComment; no Comment found at position n; n: " + n);
	}

	/**
	 * Returns first comment of specified type within current element; only returns immediate children; throws NotFound if no such comment found.
	 * @param commentType
	 * @return Comment
	 */
	public Comment getFirst(short commentType) throws NotFound {
		List<Comment> searchResults = new ArrayList<Comment>();
		findComments(this, commentType, searchResults, RETURN_FIRST_MATCH, Scope.IMMEDIATE_CHILDREN, null, null);
		try {
			// An empty result makes get(0) throw, and that is reported as NotFound.
			return searchResults.get(0);
		} catch (Exception e) {
			throw new NotFound("Element.getFirst(short); no comment found of specified type; type: " + Comment.typeToString(commentType));
		}
	}

	/**
	 * Returns the comments of the specified type among the immediate children.
	 * @param commentType
	 * @return List<Comment>
	 */
	public List<Comment> getEach(short commentType) {
		List<Comment> searchResults = new ArrayList<Comment>();
		findComments(this, commentType, searchResults, EXCLUDE_NESTED_MATCHES, Scope.IMMEDIATE_CHILDREN, null, null);
		return searchResults;
	}

	public Comment findFirst(short commentType) throws NotFound {
		List<Comment> searchResults = new ArrayList<Comment>();
		findComments(this, commentType, searchResults, RETURN_FIRST_MATCH, Scope.ALL_CHILDREN, null, null);
		try {
			return searchResults.get(0);
		} catch (Exception e) {
			throw new NotFound("Element.findFirst(short); no comment found of specified type; type: " + Comment.typeToString(commentType));
		}
	}

	public List<Comment> findEach(short commentType) {
		List<Comment> searchResults = new ArrayList<Comment>();
		findComments(this, commentType, searchResults, EXCLUDE_NESTED_MATCHES, Scope.ALL_CHILDREN, null, null);
		return searchResults;
	}

	private static void findComments(Element tag, short commentType, List<Comment> searchResults, short searchType, Scope scopeType, Node startNode, Node endNode) {

		List<Node> children = tag.getChildren();
		for (int i = 0; i < children.size(); i++) {
			boolean found = false;
			Node currentChild = children.get(i);
			if (Node.isElement(currentChild)) {
				Element currentElement = (Element) currentChild;
				// Comments have no children, so the nesting check never applies. Under
				// ALL_CHILDREN every element is searched.
				if (!found && scopeType == Scope.ALL_CHILDREN) {
					findComments(currentElement, commentType, searchResults, searchType, scopeType, startNode, endNode);
				}
			} else {
				if (currentChild.getType() == COMMENT_TYPE) {
					Comment currentComment = (Comment) currentChild;
					if (searchType == EXCLUDE_NESTED_MATCHES) {
						if (currentComment.isBetween(startNode, endNode)) {
							// A commentType of -1 matches every comment type.
							if (commentType == -1 || currentComment.getCommentType() == commentType) {
								searchResults.add(currentComment);
								found = true;
							}
						}
					} else if (searchType == RETURN_FIRST_MATCH) {
						if (currentComment.isBetween(startNode, endNode)) {
							if (commentType == -1 || currentComment.getCommentType() == commentType) {
								searchResults.add(currentComment);
								return;
							}
						}
					} else {
						IOUtil.report("Element.findComments; invalid searchType; searchType: " + searchTypeToString(searchType));
					}
				}
			}
		}
	}

	/**
	 * Returns true if a descendant Element is found that matches the query.
	 * @param query
	 * @return boolean
	 */
	boolean has(String query) {
		try {
			findFirst(query);
			return true;
		} catch (NotFound n) {
			return false;
		}
	}

	/**
	 * Returns true if an immediate child Element is found that matches the criteria
	 * @param query
	 * @return boolean
	 */
	boolean hasChild(String query) {
		try {
			getFirst(query);
			return true;
		} catch (NotFound n) {
			return false;
		}
	}

	/**
	 * Returns nth child element, starting from 0, or null if there is none.
	 * @param n
	 * @return <code>Element</code>
	 */
	Element get(int n) {
		// Unlike getElement, a missing element gives null rather than NotFound.
		if (n < children.size()) {
			int tagIndex = 0;
			for (int i = 0; i < children.size(); i++) {
				Node currentNode = children.get(i);
				if (isElement(currentNode)) {
					if (tagIndex == n) {
						return (Element) currentNode;
					}
					tagIndex++;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns nth child element, starting from 0.
	 * @param n
	 * @return <code>Element</code>
	 * @exception NotFound
	 */
	public Element getElement(int n) throws NotFound {
		if (n < children.size()) {
			int tagIndex = 0;
			for (int i = 0; i < children.size(); i++) {
				Node currentNode = children.get(i);
				if (isElement(currentNode)) {
					if (tagIndex == n) {
						return (Element) currentNode;
					}
					tagIndex++;
				}
			}
			throw new NotFound("Element.getElement; element not found at position n; n: " + n);
		}
		throw new NotFound("Element.getElement; element not found at position n; n: " + n);
	}

	/**
	 * Helper method to create HashMap of attribute-value patterns; a null pattern means only the attribute name must be present.
	 * @param element
	 * @return HashMap<String,Pattern>
	 */
	private static HashMap<String, Pattern> makeAttributePats(Element element) {
		List<String> attNames = element.getAttributeNames();
		HashMap<String, Pattern> attributePats = new HashMap<String, Pattern>(attNames.size());
		for (int i = 0; i < attNames.size(); i++) {
			String attName = attNames.get(i);
			Attribute attribute = element.getAttribute(attName);
			if (attribute != null) {
				String attValue = attribute.getValue();
				// A query attribute with a value matches only if that whole value matches,
				// ignoring case. A query attribute without a value (null) only requires the
				// attribute to be present.
				Pattern attValuePattern = (attValue == null) ? null : Pattern.compile(attValue, Pattern.CASE_INSENSITIVE);
				attributePats.put(attName, attValuePattern);
			} else {
				attributePats.put(attName, null);
			}
		}
		return attributePats;
	}
	
	public Element getFirst(String query) throws NotFound {
		if (query.trim().startsWith("<")) {

			Element searchResults = new Element("searchResults", OPEN_TAG);
			// A query that opens with "<" followed by whitespace names no tag. The "<" and one
			// whitespace character are replaced with "<null ", so the parser still yields an
			// element. Its name "null" then turns into a null tag-name pattern that matches any
			// tag. Example: " < href=x>" becomes "<null href=x>".
			query = query.replaceAll("^\\s*<\\s", "<null ");
			Element root = UserAgent.parse(query);
			Element element = null;

			try {
				element = root.getElement(0);
			} catch (NotFound e) {
				IOUtil.report("Element.getFirst; invalid query; query: " + query);
				throw e;
			}

			String tagName = element.getName();
			// getName() is lowercase and the pattern is case-insensitive. matches() anchors the
			// pattern to the whole name, so "d" does not match "div", but "d.*" does.
			Pattern tagNamePat = (tagName.equals("null")) ? null : Pattern.compile(tagName, Pattern.CASE_INSENSITIVE);

			// Text inside the query element becomes a case-sensitive, unanchored pattern. It is
			// tested with find() against each candidate's immediate child text only. Example:
			// "<p>price</p>" matches a p whose own text contains "price".
			String text = element.getChildText();
			Pattern textPattern = null;
			if (!text.equals("")) {
				textPattern = Pattern.compile(text);
			}

			HashMap<String, Pattern> attributePats = makeAttributePats(element);

			find(this, tagNamePat, attributePats, textPattern, searchResults, RETURN_FIRST_MATCH, Scope.IMMEDIATE_CHILDREN, null, null);

			try {
				return searchResults.getElement(0);
			} catch (NotFound e) {
				throw new NotFound("Element.getFirst(String); not found: " + query);
			}
		}
		// A bare query such as "div" is wrapped as "<div>" and run again. The recursion ends after
		// one step, because the wrapped string starts with "<".
		query = "<" + query + ">";
		return getFirst(query);
	}

	public Elements getEach(String query) {
		if (query.trim().startsWith("<")) {

			Element searchResults = new Element("searchResults", OPEN_TAG);
			query = query.replaceAll("^\\s*<\\s", "<null ");
			Element root = UserAgent.parse(query);
			Element element = null;

			try {
				element = root.getElement(0);
			} catch (NotFound e) {
				IOUtil.report("Element.getEach; invalid query; query: " + query);
				return new Elements(searchResults);
			}

			String tagName = element.getName();
			Pattern tagNamePat = (tagName.equals("null")) ? null : Pattern.compile(tagName, Pattern.CASE_INSENSITIVE);

			String text = element.getChildText();
			Pattern textPattern = null;
			if (!text.equals("")) {
				textPattern = Pattern.compile(text);
			}

			HashMap<String, Pattern> attributePats = makeAttributePats(element);

			find(this, tagNamePat, attributePats, textPattern, searchResults, EXCLUDE_NESTED_MATCHES, Scope.IMMEDIATE_CHILDREN, null, null);

			return new Elements(searchResults);
		}
		query = "<" + query + ">";
		return getEach(query);
	}

	public Element findFirst(String query) throws NotFound {
		if (query.trim().startsWith("<")) {

			Element searchResults = new Element("searchResults", OPEN_TAG);
			query = query.replaceAll("^\\s*<\\s", "<null ");
			Element root = UserAgent.parse(query);
			Element element = null;

			try {
				element = root.getElement(0);
			} catch (NotFound e) {
				IOUtil.report("Element.findFirst; invalid query; query: " + query);
				throw e;
			}

			String tagName = element.getName();
			Pattern tagNamePat = (tagName.equals("null")) ? null : Pattern.compile(tagName, Pattern.CASE_INSENSITIVE);

			String text = element.getChildText();
			Pattern textPattern = null;
			if (!text.equals("")) {
				textPattern = Pattern.compile(text);
			}

			HashMap<String, Pattern> attributePats = makeAttributePats(element);

			find(this, tagNamePat, attributePats, textPattern, searchResults, RETURN_FIRST_MATCH, Scope.ALL_CHILDREN, null, null);

			try {
				return searchResults.getElement(0);
			} catch (NotFound e) {
				throw new NotFound("Element.findFirst(String); not found: " + query);
			}
		}
		query = "<" + query + ">";
		return findFirst(query);
	}

	public Elements findEach(String query) {
		if (query.trim().startsWith("<")) {

			Element searchResults = new Element("searchResults", OPEN_TAG);
			query = query.replaceAll("^\\s*<\\s", "<null ");
			Element root = UserAgent.parse(query);
			Element element = null;

			try {
				element = root.getElement(0);
			} catch (NotFound e) {
				IOUtil.report("Element.findEach; invalid query; query: " + query);
				return new Elements(searchResults);
			}

			String tagName = element.getName();
			Pattern tagNamePat = (tagName.equals("null")) ? null : Pattern.compile(tagName, Pattern.CASE_INSENSITIVE);

			String text = element.getChildText();
			Pattern textPattern = null;
			if (!text.equals("")) {
				textPattern = Pattern.compile(text);
			}

			HashMap<String, Pattern> attributePats = makeAttributePats(element);

			find(this, tagNamePat, attributePats, textPattern, searchResults, EXCLUDE_NESTED_MATCHES, Scope.ALL_CHILDREN, null, null);

			return new Elements(searchResults);
		}
		query = "<" + query + ">";
		return findEach(query);
	}

	/**
	 * Returns an <code>Elements</code> object if matching elements are found, including nested elements; if no match found, findEvery method returns an empty <code>Elements</code> object
	 * @param query
	 * @see #findEach(String)
	 */
	public Elements findEvery(String query) {
		if (query.trim().startsWith("<")) {

			Element searchResults = new Element("searchResults", OPEN_TAG);
			query = query.replaceAll("^\\s*<\\s", "<null ");
			Element root = UserAgent.parse(query);
			Element element = null;

			try {
				element = root.getElement(0);
			} catch (NotFound e) {
				IOUtil.report("Element.findEvery; invalid query; query: " + query);
				return new Elements(searchResults);
			}

			String tagName = element.getName();
			Pattern tagNamePat = (tagName.equals("null")) ? null : Pattern.compile(tagName, Pattern.CASE_INSENSITIVE);

			String text = element.getChildText();
			Pattern textPattern = null;
			if (!text.equals("")) {
				textPattern = Pattern.compile(text);
			}

			HashMap<String, Pattern> attributePats = makeAttributePats(element);

			find(this, tagNamePat, attributePats, textPattern, searchResults, INCLUDE_NESTED_MATCHES, Scope.ALL_CHILDREN, null, null);

			return new Elements(searchResults);
		}
		query = "<" + query + ">";
		return findEvery(query);
	}

	/**
	 * Searches the children of tag (and, for ALL_CHILDREN, their descendants) for elements matching
	 * the tag-name pattern, the attribute patterns and the child-text pattern, adding matches to searchResults.
	 * A null pattern for an attribute means only the attribute name must be present.
	 *
	 * @param tag
	 * @param targetTagNameRx
	 * @param attributePats
	 * @param targetText
	 * @param searchResults
	 * @param searchType
	 * @param scopeType
	 * @param startNode
	 * @param endNode
	 */
	private static void find(Element tag, Pattern targetTagNameRx, Map<String, Pattern> attributePats, Pattern targetText, Element searchResults, short searchType, Scope scopeType,
			Node startNode, Node endNode) {
		List<Node> children = tag.getChildren();
		for (int i = 0; i < children.size(); i++) {
			boolean found = false;
			Node currentChild = children.get(i);
			if (isElement(currentChild)) {
				Element currentElement = (Element) currentChild;
				if ((targetTagNameRx == null || targetTagNameRx.matcher(currentElement.getName()).matches()) && attributesMatch(attributePats, currentElement)
						&& (targetText == null || targetText.matcher(currentElement.getChildText()).find())) {
					if (searchType == EXCLUDE_NESTED_MATCHES) {
						if (currentElement.isBetween(startNode, endNode)) {
							// Matches are added without changing their parent, so they stay in
							// their own tree; searchResults is only a holder. Elements are visited
							// depth-first in document order, so element 0 of searchResults is the
							// earliest match.
							searchResults.addChild(currentElement, false);
							found = true;
						}
					} else if (searchType == INCLUDE_NESTED_MATCHES) {
						if (currentElement.isBetween(startNode, endNode)) {
							searchResults.addChild(currentElement, false);
						}
					} else if (searchType == RETURN_FIRST_MATCH) {
						if (currentElement.isBetween(startNode, endNode)) {
							searchResults.addChild(currentElement, false);
							return;
						}
					}
				}
				// Under EXCLUDE_NESTED_MATCHES a matched element is not searched further, so
				// matches nested inside it are left out. INCLUDE_NESTED_MATCHES keeps descending.
				// A RETURN_FIRST_MATCH return ends only the current recursion level.
				if (!found && scopeType == Scope.ALL_CHILDREN) {
					find(currentElement, targetTagNameRx, attributePats, targetText, searchResults, searchType, scopeType, startNode, endNode);
				}
			}
		}
	}

	private static boolean attributesMatch(Map<String, Pattern> attributePats, Element element) {
		if (attributePats == null) {
			return true;
		}
		Iterator<String> keys = attributePats.keySet().iterator();
		while (keys.hasNext()) {
			String attName = keys.next();
			Pattern attValuePat = attributePats.get(attName);
			if (attValuePat == null) {
				if (!element.hasKeyword(attName)) {
					return false;
				}
				continue;
			} else if (!attValuePat.matcher(element.getAtString(attName)).matches()) {
				return false;
			}
		}
		return true;
	}

	/**
	* Returns <code>this</code> Element instance&#8217;s attribute map; used for internal purposes.
	* @return attributes as <code>LinkedHashMap</code>&lt;String, Attribute&gt;
	 */
	LinkedHashMap<String, Attribute> getAttributes() {
		if (this.attributesHa != null) {
			return attributesHa;
		}
		return null;
	}

	/**
	 * Returns the attribute names of this <code>Element</code>, in their original case.
	 * @return <code>List</code>&lt;String&gt;
	 */
	public List<String> getAttributeNames() {
		// Keys are lowercase; the original-case names come from each Attribute, in insertion
		// order.
		if (this.attributesHa != null) {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> namesLc = new ArrayList<String>();
			namesLc.addAll(attributesHa.keySet());
			Iterator<String> it = namesLc.iterator();
			while (it.hasNext()) {
				String nameLc = it.next();
				Attribute attribute = getAttribute(nameLc);
				names.add(attribute.getName());
			}
			return names;
		} else {
			return new ArrayList<String>(0);
		}
	}

	/**
	 * Returns the case-preserved Attribute matching attributeName; case doesn&#8217;t matter with retrieval.
	 * @param attributeName attribute name
	 * @return <code>Attribute</code>, or null if not found
	 */
	Attribute getAttribute(String attributeName) {
		return (this.attributesHa == null) ? null : this.attributesHa.get(attributeName.toLowerCase());
	}

	/**
	 * Returns the value of the attribute with matching case-insensitive attributeName,
	 * or an empty String if there is no such attribute or it has no value.
	 * Example: FINDME in &lt;element att="FINDME"&gt;
	 * @param attributeName attribute name
	 * @return The value of the Attribute.
	 */
	public String getAtString(String attributeName) {
		try {
			String result = getAt(attributeName);
			return result;
		} catch (NotFound n) {
			return "";
		}
	}

	/**
	 * Returns true if this attribute map contains a key for the attribute having the matching name (case doesn&#8217;t matter).
	 * @param keyword attribute name
	 * @return boolean
	 */
	public boolean hasKeyword(String keyword) {
		return (this.attributesHa == null) ? false : this.attributesHa.containsKey(keyword.toLowerCase());
	}

	/**
	 * Returns the value of the attribute with matching case-insensitive attributeName.
	 * @param attributeName attribute name
	 * @return The value of the Attribute.
	 * @exception NotFound if no attribute with that name is found, or it has no value
	 */
	public String getAt(String attributeName) throws NotFound {
		if (this.attributesHa != null) {
			Attribute attribute = this.attributesHa.get(attributeName.toLowerCase());
			if (attribute == null) {
				throw new NotFound("Element.getAt; non-existent attributeName; attributeName: " + attributeName);
			}
			String result = attribute.getValue();
			if (result != null) {
				return result;
			} else {
				throw new NotFound("Element.getAt; no attribute value for attributeName; attributeName: " + attributeName);
			}
		} else {
			throw new NotFound("Element.getAt; non-existent attributeName; attributeName: " + attributeName);
		}
	}

	/**
	 * Sets the attribute-name and value; the value is quoted if non-null.
	 *
	 * <p>Only adds or updates; does not delete.
	 * @param attributeName
	 * @param attributeValue <b>String</b> or <b>null</b>
	 */
	public void setAttribute(String attributeName, String attributeValue) {
		if (attributeValue == null) {
			// A null value is stored with quote type NQ, and any other value with quote type DQ.
			setAttribute(attributeName, attributeValue, Attribute.NQ);
		} else {
			setAttribute(attributeName, attributeValue, Attribute.DQ);
		}
	}

	/**
	 * Sets the attribute-name and value with the given quote type; the attribute is
	 * stored under the lowercase name.
	 *
	 * <p>Only adds or updates; does not delete.
	 * @param attributeName
	 * @param attributeValue <b>String</b> or <b>null</b>
	 */
	void setAttribute(String attributeName, String attributeValue, short quoteType) {
		String attNameLc = attributeName.toLowerCase();
		if (attributesHa == null) {
			attributesHa = new LinkedHashMap<String, Attribute>(ATTRIBUTES_HASH_INITIAL_CAPACITY);
		}
		// The map is keyed by the lowercase name, while the Attribute keeps the name as given.
		// Setting "Href" and then "HREF" leaves one entry with the name "HREF". For a
		// LinkedHashMap, replacing an existing key keeps its original position in the output
		// order.
		attributesHa.put(attNameLc, new Attribute(this, attributeName, attributeValue, quoteType));
	}

	/**
	 * Sets the value of the most recently named attribute (lastModifiedAttName).
	 * Accepted quote types are NQ, SQ and DQ; a null value or another quote type is reported.
	 * @param attributeValue
	 * @param quoteType
	 */
	void setAttributeValue(String attributeValue, short quoteType) {

		// Only quote types NQ, SQ and DQ are accepted. Anything else, a null value, or no earlier
		// setAttributeName call is only reported, and nothing changes.
		if (attributeValue != null && lastModifiedAttName != null

		&& (quoteType == Attribute.SQ || quoteType == Attribute.DQ || quoteType == Attribute.NQ)

		) {
			setAttribute(lastModifiedAttName, attributeValue, quoteType);
		} else {
			IOUtil.report("Element.setAttributeValue; invalid state; attributeValue/quoteType/lastModifiedAttName: " + attributeValue + "/" + quoteType + "/" + lastModifiedAttName);
		}
	}

	/**
	 * Adds or updates an attribute with this name and a null value, and remembers
	 * the name so that a following setAttributeValue call applies to it.
	 * @param attributeName
	 */
	void setAttributeName(String attributeName) {
		if (attributeName == null) {
			IOUtil.report("Element.setAttributeName; attributeName is null");
		}
		// This is the first step of a two-step protocol. The name is stored with a null value and
		// remembered, so the next setAttributeValue call fills in that value.
		setAttribute(attributeName, null, Attribute.NQ);
		lastModifiedAttName = attributeName;
	}

	/**
	 * Removes the attribute, if found, associated with the specified attName, and returns that Attribute item; returns null if attribute not found.
	 * @param attName
	 * @return Attribute
	 */
	public Attribute removeAttribute(String attName) {
		String attNameLc = attName.toLowerCase();
		return (attributesHa == null) ? null : attributesHa.remove(attNameLc);
	}

	/**
	 * Removes all Attribute instances associated with this Element.
	 */
	public void removeAttributes() {
		if (this.attributesHa != null) {
			this.attributesHa.clear();
		}
	}

	public boolean hasAttribute(String attributeName) {
		return (attributesHa == null) ? false : attributesHa.get(attributeName.toLowerCase()) != null;
	}

	/**
	* Returns the value of an inline style, given the style name; returns null if none exists.
	 * @param attributeName
	 * @return String
	 */
	public String getInlineStyle(String attributeName) {
		Map<String, String> styles = getInlineStyles();
		if (styles != null) {
			return styles.get(attributeName.toLowerCase());
		} else {
			return null;
		}
	}

	/**
	* Returns the styles of the style attribute in a linked hash map, keyed by lowercase style name.
	 * @return <code>LinkedHashMap</code>String, String
	 */
	public Map<String, String> getInlineStyles() {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		try {
			String styles = getAt("style");
			// Each ";"-separated part without a colon is skipped. A style name that appears again
			// replaces the earlier value. Names are lowercased and values trimmed.
			String[] pairs = styles.split(";");
			for (int i = 0; i < pairs.length; i++) {
				if (pairs[i].indexOf(":") != -1) {
					String styleName = pairs[i].split(":", 2)[0].trim().toLowerCase();
					String styleValue = pairs[i].split(":", 2)[1].trim();
					map.put(styleName, styleValue);
				}
			}
			return map;
		} catch (NotFound n) {
			return map;
		}
	}

	/**
	 * Removes this Element from its parent; like {@link #delete()}, but the children of this element are incorporated into the parent at its position, without change in sequence order.
	 */
	public void erase() {
		Element parent = getParent();
		if (parent != null) {
			// The index is taken before delete() removes this element from the parent. The
			// children then go back in at that spot, in order. Example: parent [a, X, b], where X
			// holds [c, d], becomes [a, c, d, b].
			int thisIndex = parent.getChildren().indexOf(this);
			// This is this element's live list, so it still holds the children after delete().
			List<Node> thisChildren = getChildren();
			delete();
			for (int i = 0; i < thisChildren.size(); i++) {
				Node child = thisChildren.get(i);
				child.setParent(parent);
			}
			parent.addChildren(thisIndex, thisChildren);
		}
	}

	/**
	* Saves the element in HTML, relative to the current directory.
	* UTF-8 is always used.
	 */
	public void saveAs(String filename) throws IOException {

		PrintWriter out = null;
		String userDir = "";
		Charset charset = Charset.forName("UTF-8");
		userDir = System.getProperty("user.dir");

		// The file goes in the working directory given by user.dir. println adds a line separator
		// after the markup.
		FileOutputStream fout = new FileOutputStream(new File(userDir + '/' + filename));
		OutputStreamWriter osw = new OutputStreamWriter(fout, charset);
		out = new PrintWriter(osw);
		String content = outerHTML();
		out.println(content);
		out.close();
		osw.close();
		fout.close();
	}

	/**
	* Saves the element in XML, relative to the current directory.
	* UTF-8 is always used.
	 */
	public void saveAsXML(String filename) throws IOException {

		PrintWriter out = null;
		String userDir = "";
		Charset charset = Charset.forName("UTF-8");
		userDir = System.getProperty("user.dir");

		FileOutputStream fout = new FileOutputStream(new File(userDir + '/' + filename));
		OutputStreamWriter osw = new OutputStreamWriter(fout, charset);
		out = new PrintWriter(osw);
		String content = outerXML();
		out.println(content);
		out.close();
		osw.close();
		fout.close();
	}

	/**
	* Similar to getTextContent except that only the immediate children are checked for text.
	* @return <code>String</code>
	 */
	public String getChildText() {
		return getChildText(null, false);
	}

	/**
	* Returns the text of the immediate text children only.
	* Example: for &lt;element&gt;&lt;child&gt;banana&lt;/child&gt;apple&lt;/element&gt;
	* this method returns &quot;apple&quot;.
	* @return <code>String</code>
	 * @param replaceEntities
	 */
	public String getChildText(boolean replaceEntities) {
		return getChildText(null, replaceEntities);
	}

	private String getChildText(String delimeter, boolean replaceEntities) {
		StringBuilder sb = new StringBuilder();
		boolean foundFirst = false;
		for (int i = 0; i < children.size(); i++) {
			Node currentNode = children.get(i);
			// Type 3 is a text node, following DOM numbering. Only immediate text children count;
			// text inside child elements is ignored.
			if (currentNode.getType() == TEXT_TYPE) {
				if (foundFirst && delimeter != null) {
					sb.append(delimeter);
				}
				sb.append(((Text) currentNode).toString());
				foundFirst = true;
			}
		}
		if (replaceEntities) {
			// After entity replacement, every U+00A0 (no-break space) is deleted rather than
			// turned into a space.
			return HtmlEntities.unescape(sb.toString()).replaceAll("\u00a0", "");
		} else {
			return sb.toString();
		}
	}

	/**
	* Returns the text of all descendant text nodes, excluding scripts.
	* @return the text content
	 */
	public String getTextContent() {
		StringBuilder sb = new StringBuilder();
		childrensText(this, null, sb, null, null, true, false, false, false);
		return sb.toString();
	}
	
	/**
	* @deprecated use getTextContent()
	 * @return the text content
	 */
	@Deprecated
	public String innerText() {
		StringBuilder sb = new StringBuilder();
		childrensText(this, null, sb, null, null, true, false, false, false);
		return sb.toString();
	}

	/**
	 * Returns the text of descendant text nodes within the given node range, excluding scripts.
	 * @param delimeter
	 * @param startNode
	 * @param endNode
	 * @param rangeInclusive
	 * @return the text content
	 */
	String getTextContent(String delimeter, Node startNode, Node endNode, boolean rangeInclusive) {
		StringBuilder sb = new StringBuilder();
		childrensText(this, delimeter, sb, startNode, endNode, rangeInclusive, false, false, false);
		return sb.toString();
	}

	/**
	 * @param delimeter
	 * @param excludeScripts
	 * @param replaceEntities
	 */
	public String getTextContent(String delimeter, boolean excludeScripts, boolean replaceEntities) {
		StringBuilder sb = new StringBuilder();
		boolean includeScripts = !excludeScripts;
		childrensText(this, delimeter, sb, null, null, true, false, includeScripts, false);
		if (replaceEntities) {
			return HtmlEntities.unescape(sb.toString()).replaceAll("\u00a0", "");
		} else {
			return sb.toString();
		}
	}

	/**
	 * @deprecated use getTextContent(delimiter, excludeScripts, replaceEntities)
	 * @param delimeter
	 * @param excludeScripts
	 * @param replaceEntities
	 * @return the text content
	 */
	@Deprecated
	public String innerText(String delimeter, boolean excludeScripts, boolean replaceEntities) {
		StringBuilder sb = new StringBuilder();
		boolean includeScripts = !excludeScripts;
		childrensText(this, delimeter, sb, null, null, true, false, includeScripts, false);
		if (replaceEntities) {
			return HtmlEntities.unescape(sb.toString()).replaceAll("\u00a0", "");
		} else {
			return sb.toString();
		}
	}

	/**
	 * @param delimeter
	 */
	public String getTextContent(String delimeter, Node startNode, Node endNode, boolean rangeInclusive, boolean includeComments, boolean excludeScripts, boolean replaceEntities) {
		StringBuilder sb = new StringBuilder();
		boolean includeScripts = !excludeScripts;
		childrensText(this, delimeter, sb, startNode, endNode, rangeInclusive, includeComments, includeScripts, false);
		if (replaceEntities) {
			return HtmlEntities.unescape(sb.toString()).replaceAll("\u00a0", "");
		} else {
			return sb.toString();
		}
	}

	/**
	 * @deprecated use getTextContent
	 * @param delimeter
	 * @param startNode
	 * @param endNode
	 * @param rangeInclusive
	 * @param includeComments
	 * @param excludeScripts
	 * @param replaceEntities
	 * @return the text content
	 */
	@Deprecated
	public String innerText(String delimeter, Node startNode, Node endNode, boolean rangeInclusive, boolean includeComments, boolean excludeScripts, boolean replaceEntities) {
		StringBuilder sb = new StringBuilder();
		boolean includeScripts = !excludeScripts;
		childrensText(this, delimeter, sb, startNode, endNode, rangeInclusive, includeComments, includeScripts, false);
		if (replaceEntities) {
			return HtmlEntities.unescape(sb.toString()).replaceAll("\u00a0", "");
		} else {
			return sb.toString();
		}
	}

	private boolean childrensText(Element currentElement, String delimeter, StringBuilder sb, Node startNode, Node endNode, boolean rangeInclusive, boolean includeComments, boolean includeScripts,
			boolean firstFound) {

		List<Node> children = currentElement.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Node currentChild = children.get(i);
			// The node range and rangeInclusive are tested only on text and comment nodes.
			// Elements are always descended into.
			if (currentChild.getType() == TEXT_TYPE && currentChild.isBetween(startNode, endNode, rangeInclusive)) {
				if (firstFound && delimeter != null) {
					sb.append(delimeter);
				}
				sb.append(((Text) currentChild).toString());
				firstFound = true;
			} else if (isElement(currentChild)) {
				Element child = (Element) currentChild;
				// A script element's whole subtree is skipped unless includeScripts is set. The
				// name comparison works because getName() is lowercase.
				if (!child.getName().equals("script") || (child.getName().equals("script") && includeScripts)) {
					firstFound = childrensText(child, delimeter, sb, startNode, endNode, rangeInclusive, includeComments, includeScripts, firstFound);
				}
			} else if (currentChild.getType() == COMMENT_TYPE && includeComments && currentChild.isBetween(startNode, endNode, rangeInclusive)) {
				if (firstFound && delimeter != null) {
					sb.append(delimeter);
				}
				sb.append(((Comment) currentChild).toString());
				firstFound = true;
			}
		}
		return firstFound;
	}

	/**
	* Returns the HTML markup of this element&#8217;s tag, with its attributes.
	 */
	@Override
	public String toString() {
		return toString(false, null, null);
	}

	/**
	* Returns the HTML markup of this element&#8217;s tag. If makeUrisLocal and a dtd are given,
	* URI attribute values are rewritten to local file names under contentDirRelPath.
	 */
	String toString(boolean makeUrisLocal, Dtd dtd, String contentDirRelPath) {

		StringBuilder attributesSb = new StringBuilder();
		if (attributesHa != null) {
			Set<String> keySet = attributesHa.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String attributeNameLc = iterator.next();
				Attribute attribute = attributesHa.get(attributeNameLc);
				String attributeName = attribute.getName();

				String attributeValue = attribute.getQuotedHTMLValue();
				if (makeUrisLocal && dtd != null && attributeValue != null) {
					String[] uriAttrs = dtd.getUriAttrs(this, Dtd.URI_ATT_LOC);
					if (uriAttrs != null) {
						for (String uriAttName : uriAttrs) {
							if (uriAttName.equalsIgnoreCase(attributeName)) {
								// Any attribute listed as a URI attribute is rewritten to a quoted
								// local path. Example: contentDirRelPath "files" and a filename
								// result "a.png" give "files/a.png" in quotes. Matching the
								// attribute name ignores case.
								attributeValue = "\"" + contentDirRelPath + "/" + (Document.urlToFilename(attribute.getValue())) + "\"";
							}
						}
					}
				}
				attributesSb.append(" " + attributeName);
				// An attribute with no value is written as a bare name, for example " checked".
				if (attributeValue != null) {
					attributesSb.append("=" + attributeValue);
				}
			}
		}
		StringBuilder tagSb = new StringBuilder();
		tagSb.append('<');
		if (this.getElementType() == CLOSE_TAG) {
			tagSb.append('/');
		}
		tagSb.append(getNameOC() + attributesSb + ">");
		String noSpaceOnClose = tagSb.toString();
		return noSpaceOnClose;
	}

	@Override
	public String toXMLString() {
		return toXMLString(false, null, null);
	}

	/**
	 * Used by toStringBuilder to implement innerXML() and outerXML().
	 */
	String toXMLString(boolean makeUrisLocal, Dtd dtd, String contentDirRelPath) {

		StringBuilder attributesSb = new StringBuilder();
		if (attributesHa != null) {
			Set<String> keySet = attributesHa.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String attributeNameLc = iterator.next();
				Attribute attribute = attributesHa.get(attributeNameLc);
				String attributeName = attribute.getName();

				String attributeValue = attribute.getQuotedXMLValue();
				if (makeUrisLocal && dtd != null && attributeValue != null) {
					String[] uriAttrs = dtd.getUriAttrs(this, Dtd.URI_ATT_LOC);
					if (uriAttrs != null) {
						for (String uriAttName : uriAttrs) {
							if (uriAttName.equalsIgnoreCase(attributeName)) {
								attributeValue = "\"" + contentDirRelPath + "/" + (Document.urlToFilename(attribute.getValue())) + "\"";
							}
						}
					}
				}
				attributesSb.append(" " + attributeName);
				if (attributeValue != null) {
					attributesSb.append("=" + attributeValue);
				}
			}
		}
		StringBuilder tagSb = new StringBuilder();
		tagSb.append('<');
		if (this.getElementType() == CLOSE_TAG) {
			tagSb.append('/');
		}
		tagSb.append(getNameOC() + attributesSb);
		// Only the XML form self-closes EMPTY_TAG elements, for example <br/>. The HTML form at
		// 1346 never adds the slash.
		if (this.getElementType() == EMPTY_TAG) {
			tagSb.append('/');
		}
		tagSb.append(">");
		String noSpaceOnClose = tagSb.toString();
		return noSpaceOnClose;
	}

	/**
	 * Returns the HTML of this element, including its own tags, without indentation.
	 * @return <code>String</code>
	 */
	public String outerHTML() {
		int indents = 0;
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, null, sb, indents, HTML_NOINDENT_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	/**
	* Same as outerHTML, but one node per line, indented with two spaces per level starting at the given indent level.
	 */
	public String outerHTML(int indents) {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, null, sb, indents, HTML_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	/**
	 * Returns the HTML of this element&#8217;s children, without this element&#8217;s own tags and without indentation.
	 * @return <code>String</code>
	 * @see #outerHTML()
	 */
	public String innerHTML() {
		int indents = 0;
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, this, sb, indents, HTML_NOINDENT_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	public String innerHTML(int indents) {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, this, sb, indents, HTML_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	/**
	 * Replaces the children of this element with the nodes parsed from the given HTML.
	 * @param innerHTML inner html
	 */
	public void innerHTML(String innerHTML) {
		Element root = UserAgent.parse(innerHTML);
		List<Node> newChildren = root.getChildren();
		// The new markup is parsed before the old children are dropped. The parsed root's own list
		// still refers to the new children, which addChildren re-parents to this element.
		removeChildren();
		addChildren(0, newChildren);
	}

	/**
	 * Returns the element as an XML string.
	 * For more information see {@link #outerHTML()}.
	 * @return the XML string
	 */
	public String outerXML() {
		int indents = 0;
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, null, sb, indents, XML_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	/**
	* Returns the element as an XML string; one node per line, indented using spaces.
	* For more information see {@link #outerHTML()}.
	* @param indents
	* @return the XML string
	 */
	public String outerXML(int indents) {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, null, sb, indents, XHTML_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	/**
	 * Returns the element&#8217;s children as an XML string. For more information see {@link #innerHTML()}.
	 * @return the XML string
	 */
	public String innerXML() {
		int indents = 0;
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, this, sb, indents, XML_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	/**
	 * Returns the element&#8217;s children as an XML string; one node per line, indented using spaces.
	 * For more information see {@link #innerHTML()}.
	* @param indents
	* @return the XML string
	 */
	public String innerXML(int indents) {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(this, this, sb, indents, XHTML_DISPLAY_MODE, CLOSE_ALL, false, null, null);
		return sb.toString();
	}

	/**
	* Replaces the children of this element with the nodes parsed from the given XML.
	* @param innerXML
	 */
	public void innerXML(String innerXML) {
		// The extra arguments select XML parsing; otherwise this works like innerHTML(String).
		Element root = UserAgent.parse(innerXML, null, true);
		List<Node> newChildren = root.getChildren();
		removeChildren();
		addChildren(0, newChildren);
	}

	/**
	 * Appends the markup of node and its descendants to sb, in the given display mode; ignoreNode&#8217;s own tags are skipped.
	 * Static for expediency; there's lots of state to pass in, and it's easier to pass it in as an argument than as a class field.
	 */
	static void toStringBuilder(Node node, Node ignoreNode, StringBuilder sb, int indents, short displayMode, short closeTagMode, boolean makeUrisLocal, Dtd dtd, String uriDirPath) {

		boolean debugging = false;

		// ignoreNode is how the inner* methods leave out the element's own start and end tags
		// while still writing its children. Only the top call passes it; recursive calls pass
		// null.
		if (node != ignoreNode) {
			if (displayMode == HTML_DISPLAY_MODE || displayMode == XHTML_DISPLAY_MODE) {
				for (int i = 0; i < indents; i++) {
					sb.append("  ");
				}
			}

			String nodeValue = null;
			if (displayMode == HTML_DISPLAY_MODE || displayMode == HTML_NOINDENT_DISPLAY_MODE) {
				if (Node.isElement(node)) {
					nodeValue = ((Element) node).toString(makeUrisLocal, dtd, uriDirPath);
				} else {
					nodeValue = node.toString();
				}
			} else if (displayMode == XML_DISPLAY_MODE || displayMode == XHTML_DISPLAY_MODE) {
				if (Node.isElement(node)) {
					nodeValue = ((Element) node).toXMLString(makeUrisLocal, dtd, uriDirPath);
				} else {
					nodeValue = node.toXMLString();
				}
			} else {
				IOUtil.report("Element.toStringBuilder(); unknown displayMode; displayMode: " + displayMode);
			}

			if (debugging) System.out.println(nodeValue + " added");

			sb.append(nodeValue);
			if (displayMode == HTML_DISPLAY_MODE || displayMode == XHTML_DISPLAY_MODE) {
				sb.append("\n");
			}
		}

		if (!Node.isElement(node)) {
			return;
		}
		Element currentElement = (Element) node;
		List<Node> children = currentElement.getChildren();
		// 1 level into the HTML page from the current element
		indents++;
		for (int i = 0; i < children.size(); i++) {
			toStringBuilder(children.get(i), null, sb, indents, displayMode, closeTagMode, makeUrisLocal, dtd, uriDirPath);
		}

		// restore current indent
		indents--;
		if (needsClosingTag(currentElement, ignoreNode, closeTagMode)) {
			if (displayMode == HTML_DISPLAY_MODE || displayMode == XHTML_DISPLAY_MODE) {
				for (int j = 0; j < indents; j++) {
					sb.append("  ");
				}
			}
			// The closing tag comes from a throwaway element of type CLOSE_TAG. Its toString or
			// toXMLString writes "</" plus the name in its original case, with no attributes.
			Element closingElement = new Element(currentElement.getNameOC(), CLOSE_TAG);
			if (displayMode == HTML_DISPLAY_MODE) {
				sb.append(closingElement.toString() + '\n');
				if (debugging) System.out.println(closingElement + "added");
			} else if (displayMode == HTML_NOINDENT_DISPLAY_MODE) {
				sb.append(closingElement.toString());
				if (debugging) System.out.println(closingElement + "added");
			} else if (displayMode == XML_DISPLAY_MODE) {
				sb.append(closingElement.toXMLString());
				if (debugging) System.out.println(closingElement + "added");
			} else if (displayMode == XHTML_DISPLAY_MODE) {
				sb.append(closingElement.toXMLString() + '\n');
				if (debugging) System.out.println(closingElement + "added");
			} else {
				System.err.println("error Element.toStringBuilder(): unknown displayMode");
				sb.append(closingElement.toString());
			}
		}
	}

	/**
	 * Used by toStringBuilder; determines whether element needs an end tag in the output,
	 * given the close-tag mode; ignoreNode never gets one.
	 * @param element
	 * @param ignoreNode
	 * @param closeTagMode
	 * @return boolean
	 */
	private static boolean needsClosingTag(Element element, Node ignoreNode, short closeTagMode) {
		
		// The ignored node never gets an end tag. EMPTY_TAG and CLOSE_TAG elements never get one
		// either, except under an unknown mode, which always adds one.
		if (element == ignoreNode) {
			return false;
		}
		 
		boolean isEmptyTag = element.getElementType() == EMPTY_TAG;
		boolean isClosingTag = element.getElementType() == CLOSE_TAG;

		switch (closeTagMode) {
		case CLOSE_ALL:
			return !(isEmptyTag || isClosingTag);

		case SUPPORT_NONNESTED_FORMS:
			// In this mode a form is left unclosed, even when it has children.
			return !(isEmptyTag || isClosingTag || element.getName().equals("form"));

		default:
			return true;
		}
	}

	/**
	 * @param searchType
	 * @return String
	 */
	private static String searchTypeToString(short searchType) {
		switch (searchType) {

		case INCLUDE_NESTED_MATCHES:
			return "INCLUDE_NESTED_MATCHES";

		case EXCLUDE_NESTED_MATCHES:
			return "EXCLUDE_NESTED_MATCHES";

		case RETURN_FIRST_MATCH:
			return "RETURN_FIRST_MATCH";

		default:
			return searchType + "";
		}
	}

	static void main(String[] args) throws Exception {
		UserAgent ua = new UserAgent();

		ua.open(new File("c:\\junk.htm"));
		ua.doc.fillout("first name2:", "fname");
		ua.doc.fillout("last name:", "lname");
		ua.doc.fillout("password:", "pword");
		ua.doc.fillout("address:", "addy");
		System.out.println(ua.doc.getForm(0).getRequest().asUrl());

	}

	Node getLastDescendantNode() {
		Element element = this;
		Element next = null;
		while (true) {
			// The descent follows the last child element even when text nodes come after it. For
			// <div><p>a</p>tail</div> the result is the text "a", not "tail". An element with no
			// children returns itself.
			next = element.getLastChildElement();
			if (next == null) {
				List<Node> childNodes = element.getChildNodes();
				if (childNodes.size() == 0) {
					return element;
				}
				return childNodes.get(childNodes.size() - 1);
			}
			element = next;
		}
	}
	
	Element getLastChildElement() {
		List<Element> childElements = getChildElements();
		if (childElements.size() == 0) {
			return null;
		}
		return childElements.get(childElements.size() - 1);
	}
	
	public List<String> findAttributeValues(String query) {
		List<String> results = new ArrayList<String>();
		if (query.trim().startsWith("<")) {
			Elements elements = findEvery(query);
			String queryNormalized = query.replaceAll("^\\s*<\\s", "<null ");
			Element queryRoot = UserAgent.parse(queryNormalized);
			Element queryElement = null;
			String targetAttName = null;
			try {
				queryElement = queryRoot.getElement(0);
				// The attribute collected is the first one named in the query, using its lowercase
				// key in insertion order. Elements without a value for it are skipped.
				targetAttName = queryElement.attributesHa.keySet().iterator().next();
			} catch (Exception e) {
				IOUtil.report("Element.findAttributeValues; invalid query; query: " + query);
				return results;
			}
			for (Element element : elements) {
				try {
					results.add(element.getAt(targetAttName));
				} catch (NotFound notFound) {}
			}
			return results;
		}
		// A query that does not start with "<" returns an empty list here; it is never wrapped the
		// way the find methods wrap it.
		return results;
	}
}
