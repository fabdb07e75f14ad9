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
 * The <code>Element</code> class is a single node of <code>Document</code>.
 * Similar to W3C's HTML DOM Element class, <code>Element</code> implements
 * the methods <code>getFirst(String)</code>,
 * <code>getEach(String)</code>, <code>findFirst(String)</code>,
 * <code>findEach(String)</code> and <code>findEvery(String)</code>.
 */
public class Element extends Node {

    /** How deep a search descends below this element. */
    enum SearchDepth {
        IMMEDIATE_CHILDREN,
        ALL_CHILDREN
    }

    /** Start tag (&lt;tag&gt;). */
    static final short START_TAG = 1;
    /** End tag (&lt;/tag&gt;). */
    static final short END_TAG = 2;
    /** Self-closing tag (&lt;tag/&gt;). */
    static final short SELF_CLOSING_TAG = 3;

    // Node types as returned by getType().
    private static final short TYPE_ELEMENT = 1;
    private static final short TYPE_TEXT = 3;
    private static final short TYPE_COMMENT = 8;

    // Search types.
    private static final short INCLUDE_NESTED_MATCHES = 1;
    private static final short EXCLUDE_NESTED_MATCHES = 2;
    private static final short RETURN_FIRST_MATCH = 3;

    /** Comment type that matches every comment. */
    private static final short ANY_COMMENT_TYPE = -1;

    // Display modes for the markup builder.
    private static final short HTML_INDENTED = 1;
    private static final short XML_COMPACT = 2;
    private static final short XML_INDENTED = 3;
    private static final short HTML_COMPACT = 4;

    // Close modes for the markup builder.
    private static final short CLOSE_UNLESS_SELF_CLOSING = 1;
    private static final short CLOSE_UNLESS_SELF_CLOSING_OR_FORM = 2;

    /** Attribute value type of an attribute without a value. */
    private static final short NO_VALUE = 1;

    private boolean flag = false;

    /** True if queries starting with '&lt;' are interpreted as markup. */
    private boolean queryAsMarkup = true;

    private String name;

    /** One of the three tag types above. */
    private short tagType;

    /**
     * Attributes keyed by lowercase name. If null there aren't any attributes for this element.
     */
    private LinkedHashMap<String, Attribute> attributes;
    private ArrayList<Node> childNodes;

    private String lastAttributeName;

    /**
     * Construct an <code>Element</code> object from given
     * markup string. The first element of the parsed markup is used.
     * @param markup the markup string.
     * @exception NodeNotFound When can't find Node.
     */
    public Element(String markup) throws NodeNotFound {
    	// Only the first element of the parsed markup is kept. The copy constructor takes over its
    	// children and attributes.
    	this(UserAgent.parse(markup).getElement(0));
    }

    private Element() {
    	super(TYPE_ELEMENT);
    }

    /**
     * Create a copy of the given element that takes over its children and attributes.
     * @param element the other element.
     */
    private Element(Element element) {
    	this(element, TYPE_ELEMENT, element.getNameOC(), START_TAG, true);
        // The attribute map is shared with the source element, not copied.
        this.attributes = element.attributes;
        if (this.attributes != null) {
            // The loop walks a snapshot of the values rather than the live map.
            List<Attribute> attributeList = new ArrayList<Attribute>(this.attributes.values());
            for (Attribute attribute : attributeList) {
                attribute.setParent(this);
            }
        }
    }

    /**
     * Create an element from a old element.
     * 
     * @param oldElement An old element
     * @param nodeType Node type for this new element
     * @param tagName Tag name for this new element
     * @param tagType Tag type (the new element is always a start tag)
     * @param updateParent Whether the copied children get this element as parent
     */
    Element(Element oldElement, short nodeType,
			  String tagName, short tagType,
			  boolean updateParent) {

    	this(nodeType, tagName, START_TAG);
        ArrayList<Node> oldChildren = null;
        if (oldElement != null) {
            oldChildren = oldElement.childNodes;
        }
        if (oldChildren != null) {
            // The new list holds the same node objects. With updateParent false, those children
            // still report the old element as their parent.
            this.childNodes = new ArrayList<Node>(oldChildren);
            if (updateParent) {
                for (int i = 0; i < this.childNodes.size(); i++) {
                    this.childNodes.get(i).setParent(this);
                }
            }
        }
    }

    /**
     * Construct an <code>Element</code> object from given
     * tag name and a list of child nodes.
     * @param name the name of this element.
     * @param childNodes list of children of this element.
     */
    public Element(String name, List<Node> childNodes) {
    	this(TYPE_ELEMENT, name, START_TAG);

    	// A null list leaves the empty list created by reset(). Each child's parent is set to this
    	// element.
    	if (childNodes != null) {
            this.childNodes = new ArrayList<Node>(childNodes);
            for (int i=0; i<childNodes.size(); i++) {
                childNodes.get(i).setParent(this);
            }
        }
    }

    /**
     * Mark this element as a self-closing tag.
     */
    final void setSelfClosingTag(short tagType) {
    	this.tagType = SELF_CLOSING_TAG;
    }

    Element(String name, short tagType) {
    	this(TYPE_ELEMENT, name, tagType);
    }

    /**
     * 
     * @param type Node type
     * @param name Tag name
     * @param tagType Tag type
     */
    private Element(short type, String name, short tagType) {
    	super(type);
        this.name = name;
        this.tagType = tagType;
        reset();
    }

    @Override
    final void reset() {
        super.reset();
        // This replaces the child list, so calling reset() on a populated element drops its children
        // without clearing their parents.
        this.childNodes = new ArrayList<Node>();
    }

    /**
     * Return lowercase of element's tag name.
     * @return lowercase version of element's tag name.
     */
    public String getName() {
        // Lowercased on every call, so all name comparisons in searches ignore case. Output uses
        // getNameOC.
        return this.name.toLowerCase();
    }

    /**
     * Return element's original tag name.
     * @return element's original tag name.
     */
    public String getNameOC() {
    	return this.name;
    }

    /**
     * Check the tag type of this element.
     * @return tag type.
     */
    final short getTagType() {
    	return this.tagType;
    }

    /**
     * Set the tag type of this element.
     * @return the new tag type.
     */
    final short setTagType(short tagType) {
    	return this.tagType = tagType;
    }

    /**
     * Get the child size.
     * @return size.
     */
    int size() {
    	return this.childNodes.size();
    }

    /**
     * Get the root element.
     * @return The root element.
     */
    public Element getRoot() {
    	Element element = this;
        // Returns this element when it has no parent.
        while (element.getParent() != null) {
        	element = element.getParent();
        }
        return element;
    }

    /**
     * Find the nearest ancestor whose tag name matches the given regular expression (case-insensitive).
     * @param name the tag name regex.
     * @return the nearest matching ancestor.
     * @exception NodeNotFound If no ancestor matches.
     */
    public Element findNearestAncestor(String name) throws NodeNotFound {
        // The regex is case-insensitive and must match the whole lowercase tag name. The search
        // starts at the parent, never at this element.
        Pattern namePattern = name == null ? null : Pattern.compile("(?i)" + name);
        Element parent = getParent();
        while (parent != null) {
            if (namePattern == null || namePattern.matcher(parent.getName()).matches()) {
                return parent;
            }
            parent = parent.getParent();
        }
        throw new NodeNotFound("Element.findNearestAncestor; not found; tagNameRegex: " + name);
    }

    /**
     * Get next sibling element.
     * @return next sibling element.
     * @exception NodeNotFound If can't find Node.
     */
    public Element nextSiblingElement() throws NodeNotFound {
    	Node node = this;
        // Throws NodeNotFound when the siblings run out without a match.
        while ((node = node.nextSiblingNode()) != null) {
            if (Node.isElement(node)) {
                return (Element)node;
            }
        }
        throw new NodeNotFound("Element.nextSiblingElement; next sibling not found for this element; this: " + this);
    }

    /**
     * Get the index of this element among its parent's child elements.
     * @return sibling index, or -1 if there is no parent.
     */
    public int getSiblingIndex() {
    	Element parent = getParent();
        if (parent == null) {
        	return -1;
        }
        List<Node> siblingElements = parent.childNodes;
        int index = 0;
        // Only element children are counted, so text and comments between siblings do not shift
        // the index. It returns -1 when there is no parent or this element is not found in the
        // parent's list.
        for (int i=0; i<siblingElements.size(); i++) {
            Node node = siblingElements.get(i);
            if (Node.isElement(node)) {
                Element siblingElement = (Element)node;
                if (siblingElement == this) {
                    return index;
                }
                index = index + 1;
            }
        }
        return -1;
    }

    /**
     * Add a child node to this element.
     */
    public void addChild(Node node) {
    	attach(node, true);
    }

    private void attach(Node node, boolean setParent) {
    	if (setParent) {
    		node.setParent(this);
    	}
        this.childNodes.add(node);
    }

    /**
     * Insert a list of <code>Node</code>'s into this element's children at given
     * position <code>pos</code>.
     * @param pos index of child list.
     * @param newChildren the new list.
     */
    public void addChildren(int pos, List<Node> newChildren) {
    	boolean setParent = true;
        for (int i=0; i<newChildren.size(); i++) {
            Node newChild = newChildren.get(i);
            if (setParent) {
            	newChild.setParent(this);
            }
        }
        // pos indexes the full child node list, including text and comments, not the element-only
        // index. It must lie between 0 and size().
        this.childNodes.addAll(pos, newChildren);
    }

    /**
     * Explicitly remove a child node from this element.
     * @param node the child to be removed.
     * @return true if remove was successful.
     */
    public boolean removeChild(Node node) {
    	// Returns false when the node is not a child of this element.
    	node.setParent(null);
        return this.childNodes.remove(node);
    }

    /**
     * Remove all children from this element.
     */
    public void removeChildren() {
        // Every child's parent link is cleared before the list is emptied.
        for (int i=0; i<this.childNodes.size(); i++) {
        	Node node = this.childNodes.get(i);
            node.setParent(null);
        }
        this.childNodes.clear();
    }

    /**
     * Get this element's child <code>Element</code> objects.
     * @return list of child <code>Element</code> objects.
     */
    public List<Element> getChildElements() {
        List<Element> elements = new ArrayList<Element>();
        for (Iterator<Node> iterator = this.childNodes.iterator(); iterator.hasNext(); ) {
            Node node = iterator.next();
            if (node.getType() == TYPE_ELEMENT) {
                Element element = (Element)node;
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * Get the live list of this element's child nodes.
     * @return the child list itself.
     */
    final List<Node> getChildNodeList() {
        // Changes to this live list alter the children directly, with no parent updates.
        return this.childNodes;
    }

    /**
     * Get this element's child nodes immediately under.
     * @return a copy of the child node list.
     */
    public List<Node> getChildNodes() {
        // The copy lets callers change the returned list without affecting the children.
        return new ArrayList<Node>(this.childNodes);
    }

    /**
     * Get nth comment. n starts from 0.
     * @param position the position.
     * @return The found comment at given position.
     * @exception NodeNotFound
     */
    public Comment getComment(int position) throws NodeNotFound {
    	// There are never more comments than children, so a position at or past the child count
    	// fails at once. A negative position never matches and also throws.
    	if (position < this.childNodes.size()) {
            int i = 0;
            for (int j=0; j<this.childNodes.size(); j++) {
                Node node = this.childNodes.get(j);
                if (node.getType() == TYPE_COMMENT) {
                    if (i == position) {
                        return (Comment)node;
                    }
                    i = i + 1;
                }
            }
            throw new NodeNotFound("Element.getComment; no Comment found at position n; n: " + position);
        }
        throw new NodeNotFound("Element.getComment; no Comment found at position n; n: " + position);
    }

    /**
     * Get first comment among the immediate children.
     * @param commentType The type of comment.
     * @return The first found comment of given type.
     * @exception NodeNotFound
     */
    public Comment getFirst(short commentType) throws NodeNotFound {
        List<Comment> comments = new ArrayList<Comment>();
        collectComments(this, commentType, comments, RETURN_FIRST_MATCH, SearchDepth.IMMEDIATE_CHILDREN, null, null);
        try {
            // An empty result list throws IndexOutOfBoundsException here, which is turned into
            // NodeNotFound.
            return comments.get(0);
        } catch (Exception exception) {
            throw new NodeNotFound("Element.getFirst(short); no comment found of specified type; type: " + Comment.typeToString(commentType));
        }
    }

    /**
     * Get all comments among the immediate children.
     * @param commentType The comment type to match.
     * @return The list of matched comments.
     */
    public List<Comment> getEach(short commentType) {
        List<Comment> comments = new ArrayList<Comment>();
        collectComments(this, commentType, comments, EXCLUDE_NESTED_MATCHES, SearchDepth.IMMEDIATE_CHILDREN, null, null);
        return comments;
    }

    /**
     * Find the first Comment of given type among all descendants.
     * @param commentType The type of Comment to match.
     * @return The Comment element.
     * @exception NodeNotFound If can't find Node.
     */
    public Comment findFirst(short commentType) throws NodeNotFound {
        List<Comment> comments = new ArrayList<Comment>();
        collectComments(this, commentType, comments, RETURN_FIRST_MATCH, SearchDepth.ALL_CHILDREN, null, null);
        try {
            return comments.get(0);
        } catch (Exception exception) {
            throw new NodeNotFound("Element.findFirst(short); no comment found of specified type; type: " + Comment.typeToString(commentType));
        }
    }

    /**
     * Find all Comments of given type among all descendants.
     * @param commentType the type of Comment.
     * @return The list of found Comment elements.
     */
    public List<Comment> findEach(short commentType) {
        List<Comment> comments = new ArrayList<Comment>();
        collectComments(this, commentType, comments, EXCLUDE_NESTED_MATCHES, SearchDepth.ALL_CHILDREN, null, null);
        return comments;
    }

    /**
     * Find <code>Comment</code> objects.
     * @param element the starting element.
     * @param matchCommentType the type of Comment, or -1 for any type.
     * @param resultAddr the list to fill up with matched Comment objects.
     * @param matchSearchType either EXCLUDE_NESTED_MATCHES (collect all) or RETURN_FIRST_MATCH
     * (stop at the first match of a child list).
     * @param matchDepth immediate children only or all descendants.
     * @param startCommentInterval start of the range, may be null.
     * @param endCommentInterval end of the range, may be null.
     */
    private static void collectComments(
    	      Element element, short matchCommentType, List<Comment> resultAddr,
		      short matchSearchType, SearchDepth matchDepth,
		      Node startCommentInterval, Node endCommentInterval) {

        List<Node> children = element.childNodes;
        for (int i=0; i<children.size(); i++) {
        	Node node = children.get(i);
            if (Node.isElement(node)) {
                Element childElement = (Element)node;
                if (matchDepth == SearchDepth.ALL_CHILDREN) {
                	collectComments(
                			childElement, matchCommentType, resultAddr,
                			matchSearchType, matchDepth,
        					startCommentInterval, endCommentInterval);
                }
            } else if (node.getType() == TYPE_COMMENT) {
                Comment comment = (Comment)node;
                // Comments have no children, so only EXCLUDE_NESTED_MATCHES and RETURN_FIRST_MATCH
                // collect anything. Any other search type is reported once for every comment met
                // and adds nothing.
                if (matchSearchType == EXCLUDE_NESTED_MATCHES) {
                    if (comment.isBetween(startCommentInterval, endCommentInterval) && (matchCommentType == ANY_COMMENT_TYPE || comment.getCommentType() == matchCommentType)) {
                        resultAddr.add(comment);
                    }
                } else if (matchSearchType == RETURN_FIRST_MATCH) {
                    // As in collectMatches, this return leaves only one recursion level and outer
                    // levels keep scanning. Because subtrees are searched before later siblings,
                    // comments.get(0) in the callers is still the first match in document order.
                    if (comment.isBetween(startCommentInterval, endCommentInterval) && (matchCommentType == ANY_COMMENT_TYPE || comment.getCommentType() == matchCommentType)) {
                        resultAddr.add(comment);
                        return;
                    }
                } else {
                	StringBuilder sb = new StringBuilder();
                	sb.append("Element.findComments; invalid searchType; searchType: ");
                    short searchType = matchSearchType;
					switch (searchType) {
                        case INCLUDE_NESTED_MATCHES: sb.append("INCLUDE_NESTED_MATCHES");
                        	break;
                        case EXCLUDE_NESTED_MATCHES: sb.append("EXCLUDE_NESTED_MATCHES");
                        	break;
                        case RETURN_FIRST_MATCH: sb.append("RETURN_FIRST_MATCH");
                        	break;
                        default: sb.append(String.valueOf(searchType));
                    }
                    IOUtil.report(sb.toString());
                }
            }
        }
    }

    /**
     * Get nth child Element. n starts from 0.
     * @param n the position.
     * @return <code>Element</code> object at given position, or null.
     */
    final Element getElementAt(int n) {
    	// There are never more element children than child nodes, so n at or past size fails
    	// early. A negative n returns null after the scan.
    	if (n < this.childNodes.size()) {
            int i = 0;
            for (int j=0; j<this.childNodes.size(); j++) {
            	Node node = this.childNodes.get(j);
                if (Node.isElement(node)) {
                    if (i == n) {
                        return (Element)node;
                    }
                    i = i + 1;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Get nth Element. n starts from 0.
     * @param n the position.
     * @return <code>Element</code> object at given position.
     * @exception NodeNotFound If can't find Node.
     */
    public Element getElement(int n) throws NodeNotFound {
    	// Same bounds as getElementAt, but a miss throws NodeNotFound instead of returning null.
    	if (n < this.childNodes.size()) {
            int i = 0;
            for (int j=0; j<this.childNodes.size(); j++) {
            	Node node = this.childNodes.get(j);
                if (Node.isElement(node)) {
                    if (i == n) {
                        return (Element)node;
                    }
                    i = i + 1;
                }
            }
            throw new NodeNotFound("Element.getElement; element not found at position n; n: " + n);
        }
        throw new NodeNotFound("Element.getElement; element not found at position n; n: " + n);
    }

    /**
     * Parse a markup query such as <code>&lt;div class="x"&gt;text&lt;/div&gt;</code> and collect
     * the child elements matching its tag name, attributes and text into <code>results</code>.
     * A tag name of "null" matches any tag.
     */
    private void collectMarkupMatches(String query, String methodName, Element results,
                                      short matchSearchType, SearchDepth matchDepth) {
        Element parsed = UserAgent.parse(query);
        Element template = null;
        try {
            template = parsed.getElement(0);
        } catch (NodeNotFound e) {
            IOUtil.report("Element." + methodName + "; invalid query; query: " + query);
        }
        String tagName = template.getName();
        // Tag names match case-insensitively against the whole lowercase name, so "h[1-6]" matches
        // H2 but "div" does not match "divx". The name "null" means any tag.
        Pattern namePattern = tagName.equals("null") ? null : Pattern.compile("(?i)" + tagName);
        String text = template.getText();
        Pattern textPattern = null;
        // Empty template text adds no text condition. Non-empty text is a case-sensitive regex
        // searched with find() in the candidate's own immediate text, so "ab" matches "xaby".
        if (!text.equals("")) {
            textPattern = Pattern.compile(text);
        }
        List<String> attributeNames = template.getAttributeNames();
        Map<String, Pattern> attributePatterns = new HashMap<String, Pattern>(attributeNames.size());
        for (int i = 0; i < attributeNames.size(); i++) {
            String attributeName = attributeNames.get(i);
            // An attribute written without a value in the query, as in "<a href>", maps to a null
            // pattern and only requires presence. A value becomes a case-insensitive whole-value
            // regex.
            Attribute attribute = template.getAttribute(attributeName);
            if (attribute != null) {
                String value = attribute.getValue();
                attributePatterns.put(attributeName, value == null ? null : Pattern.compile("(?i)" + value));
            } else {
                attributePatterns.put(attributeName, null);
            }
        }
        collectMatches(this, namePattern, attributePatterns, textPattern, results, matchSearchType, matchDepth, null, null);
    }

    /**
     * Get first matching child element.
     * @param query a tag name regex, or a markup query starting with '&lt;'.
     * @return <code>Element</code> object matching the query.
     */
    public Element getFirst(String query) throws NodeNotFound {
        if (queryAsMarkup && query.trim().startsWith("<")) {
            // "< attr=..." queries get a placeholder tag name that matches any tag
            query = query.replaceAll("^\\s*<\\s", "<null ");
            Element results = new Element("searchResults", START_TAG);
            collectMarkupMatches(query, "getFirst", results, RETURN_FIRST_MATCH, SearchDepth.IMMEDIATE_CHILDREN);
            try {
                return results.getElement(0);
            } catch (NodeNotFound e) {
                throw new NodeNotFound("Element.getFirst(String); not found: " + query);
            }
        }
        return getFirstNamed(query, null, null);
    }

    private Element getFirstNamed(String tag, String keyword, String rule) throws NodeNotFound {
        Element results = new Element("searchResults", START_TAG);
        // The tag is a case-insensitive regex matched against the whole name, so "div|p" finds
        // either tag. A null tag matches any element.
        Pattern namePattern = tag == null ? null : Pattern.compile("(?i)" + tag);
        collectMatches(this, namePattern, null, null, results, RETURN_FIRST_MATCH, SearchDepth.IMMEDIATE_CHILDREN, null, null);
        try {
            return results.getElement(0);
        } catch (NodeNotFound e) {
            throw new NodeNotFound("Element.getFirst(String, String, String); not found: " + tag + ", " + keyword + ", " + rule);
        }
    }

    /**
     * Get all matching child elements.
     * @param query a tag name regex, or a markup query starting with '&lt;'.
     * @return The matching <code>Element</code> objects.
     */
    public Elements getEach(String query) {
        if (queryAsMarkup && query.trim().startsWith("<")) {
            String markupQuery = query.replaceAll("^\\s*<\\s", "<null ");
            Element results = new Element("searchResults", START_TAG);
            collectMarkupMatches(markupQuery, "getEach", results, EXCLUDE_NESTED_MATCHES, SearchDepth.IMMEDIATE_CHILDREN);
            return new Elements(results);
        }
        return getEachNamed(query, null, null);
    }

    private Elements getEachNamed(String tag, String keyword, String rule) {
        Element results = new Element("searchResults", START_TAG);
        Pattern namePattern = tag == null ? null : Pattern.compile("(?i)" + tag);
        collectMatches(this, namePattern, null, null, results, EXCLUDE_NESTED_MATCHES, SearchDepth.IMMEDIATE_CHILDREN, null, null);
        return new Elements(results);
    }

    /**
     * Find first matching descendant element.
     * @param query a tag name regex, or a markup query starting with '&lt;'.
     * @return Found element matching the query.
     */
    public Element findFirst(String query) throws NodeNotFound {
        if (queryAsMarkup && query.trim().startsWith("<")) {
            query = query.replaceAll("^\\s*<\\s", "<null ");
            Element results = new Element("searchResults", START_TAG);
            collectMarkupMatches(query, "findFirst", results, RETURN_FIRST_MATCH, SearchDepth.ALL_CHILDREN);
            try {
                return results.getElement(0);
            } catch (NodeNotFound e) {
                throw new NodeNotFound("Element.findFirst(String); not found: " + query);
            }
        }
        return findFirstNamed(query, null, null);
    }

    private Element findFirstNamed(String tag, String keyword, String rule) throws NodeNotFound {
        Element results = new Element("searchResults", START_TAG);
        Pattern namePattern = tag == null ? null : Pattern.compile("(?i)" + tag);
        collectMatches(this, namePattern, null, null, results, RETURN_FIRST_MATCH, SearchDepth.ALL_CHILDREN, null, null);
        try {
            return results.getElement(0);
        } catch (NodeNotFound e) {
            throw new NodeNotFound("Element.findFirst(String, String, String); not found: " + tag + ", " + keyword + ", " + rule);
        }
    }

    /**
     * Find all matching descendant elements, not descending into matched elements.
     * @param query a tag name regex, or a markup query starting with '&lt;'.
     * @return The matching <code>Element</code> objects.
     */
    public Elements findEach(String query) {
        if (queryAsMarkup && query.trim().startsWith("<")) {
            String markupQuery = query.replaceAll("^\\s*<\\s", "<null ");
            Element results = new Element("searchResults", START_TAG);
            collectMarkupMatches(markupQuery, "findEach", results, EXCLUDE_NESTED_MATCHES, SearchDepth.ALL_CHILDREN);
            return new Elements(results);
        }
    	return findEachNamed(query, null, null);
    }

    /**
     * Find all descendant elements matching a tag name regex and optionally an attribute.
     * @param tag tag name regex, or null for any tag.
     * @param keyword attribute name the elements must have, or null.
     * @param rule regex for the attribute value, or null to only require the attribute.
     */
    final Elements findEachNamed(String tag, String keyword, String rule) {
        Element results = new Element("searchResults", START_TAG);
        Pattern namePattern = tag == null ? null : Pattern.compile("(?i)" + tag);
        // keyword and rule narrow the search to elements having that attribute. With a null rule,
        // presence of the attribute is enough. With a non-null rule, its value must fully match
        // the regex, ignoring case.
        Pattern valuePattern = rule == null ? null : Pattern.compile("(?i)" + rule);
        Map<String, Pattern> attributes = null;
        if (keyword != null) {
            attributes = new HashMap<String, Pattern>(1);
            attributes.put(keyword, valuePattern);
        }
    	collectMatches(this, namePattern, attributes, null, results, EXCLUDE_NESTED_MATCHES, SearchDepth.ALL_CHILDREN, null, null);
        return new Elements(results);
    }

    /**
     * Find all matching descendant elements, including those nested in other matches.
     * @param query a tag name regex, or a markup query starting with '&lt;'.
     * @return The matching <code>Element</code> objects.
     */
    public Elements findEvery(String query) {
        if (queryAsMarkup && query.trim().startsWith("<")) {
            String markupQuery = query.replaceAll("^\\s*<\\s", "<null ");
            Element results = new Element("searchResults", START_TAG);
            collectMarkupMatches(markupQuery, "findEvery", results, INCLUDE_NESTED_MATCHES, SearchDepth.ALL_CHILDREN);
            return new Elements(results);
        }
    	return findEveryNamed(query, null, null);
    }

    private Elements findEveryNamed(String tag, String keyword, String rule) {
        Element results = new Element("searchResults", START_TAG);
        Pattern namePattern = tag == null ? null : Pattern.compile("(?i)" + tag);
    	collectMatches(this, namePattern, null, null, results, INCLUDE_NESTED_MATCHES, SearchDepth.ALL_CHILDREN, null, null);
        return new Elements(results);
    }

    /**
     * Collect matching child elements.
     * @param element the element whose children are searched
     * @param tagName tag name pattern, or null for any tag
     * @param attributes attribute name to value pattern; a null pattern only requires the attribute
     * @param text pattern searched in the element's text, or null
     * @param results element receiving the matches
     * @param matchSearchType INCLUDE_NESTED_MATCHES, EXCLUDE_NESTED_MATCHES or RETURN_FIRST_MATCH
     * @param matchDepth immediate children only or all descendants
     * @param startElement start of the range, may be null
     * @param endElement end of the range, may be null
     */
    private static void collectMatches(Element element, Pattern tagName, Map<String, Pattern> attributes, Pattern text, Element results,
    				   				   short matchSearchType, SearchDepth matchDepth, Node startElement, Node endElement) {

    	List<Node> childNodes = element.childNodes;

    	for (int i = 0; i < childNodes.size(); i++) {

    		boolean match = false;

        	Node childNode = childNodes.get(i);

        	if (Node.isElement(childNode)) {
                Element child = (Element)childNode;
                if ((tagName == null || tagName.matcher(child.getName()).matches()) &&
                	(attributes == null || isMatched(child, attributes)) &&
                	(text == null || text.matcher(child.getText()).find())) {
                    if (matchSearchType == EXCLUDE_NESTED_MATCHES) {
                        if (child.isBetween(startElement, endElement)) {
                            // setParent is false, so a match keeps its real parent. The
                            // searchResults element only holds references and leaves the matches
                            // inside their own tree.
                            results.attach(child, false);
                            match = true;
                        }
                    } else if (matchSearchType == INCLUDE_NESTED_MATCHES) {
                        if (child.isBetween(startElement, endElement)) {
                        	results.attach(child, false);
                        }
                    } else if (matchSearchType == RETURN_FIRST_MATCH) {
                        // This return leaves only the current level of the recursion. Callers up
                        // the stack keep scanning their later siblings and may attach more
                        // matches, so RETURN_FIRST_MATCH callers read only element 0. Each child
                        // is tested before its own subtree, and earlier siblings' subtrees are
                        // searched before later siblings. Element 0 is therefore the first match
                        // in document order.
                        if (child.isBetween(startElement, endElement)) {
                            results.attach(child, false);
                            return;
                        }
                    }
                }
                // Only EXCLUDE_NESTED_MATCHES sets match, so only that mode skips the subtree of a
                // matched element. INCLUDE_NESTED_MATCHES keeps descending into matches. An
                // element that matches but lies outside the start/end range is still searched
                // below.
                if (match == false) {
                    if (matchDepth == SearchDepth.ALL_CHILDREN) {
                    	collectMatches(child, tagName, attributes, text, results, matchSearchType, matchDepth, startElement, endElement);
                    }
                }
            }
        }
    }

    /**
     * Check whether the element has all given attributes with matching values.
     */
    private static boolean isMatched(Element element, Map<String, Pattern> attributes) {
        for (Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext(); ) {
            String attributeName = iterator.next();
            Pattern valuePattern = attributes.get(attributeName);
            // A null pattern means presence only. The attribute must exist, and any value, or
            // none, is accepted.
            if (valuePattern == null) {
                if (!element.hasKeyword(attributeName)) {
                    return false;
                }
            } else if (!valuePattern.matcher(element.getAttx(attributeName)).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get all attribute names of this element.
     * @return list of attribute names.
     */
    public List<String> getAttributeNames() {

    	// A fresh empty list, so callers may add to the result.
    	if (this.attributes == null) {
    		return new ArrayList<String>(0);
    	}

    	List<String> attributeNames = new ArrayList<String>();
    	List<String> attributeKeys = new ArrayList<String>();
        attributeKeys.addAll(this.attributes.keySet());
        Iterator<String> iterator = attributeKeys.iterator();
        String key = null;

        while (iterator.hasNext()) {
            key = iterator.next();
            attributeNames.add(getAttribute(key).getName());
        }

        return attributeNames;
    }

    /**
     * Get an attribute object of this element by name.
     * @param key the name.
     * @return the attribute object, or null.
     */
    final Attribute getAttribute(String key) {

    	if(this.attributes == null) {
    		 return null;
    	}

    	// Lookups lowercase the key, so getAttribute("HREF") finds an attribute set as "href".
    	return this.attributes.get(key.toLowerCase());
    }

    /**
     * Like getAt(String), but returns the empty string instead of throwing.
     * @param key the name.
     */
    public String getAttx(String key) {

        try {
            return getAt(key);
        } catch (NodeNotFound nodeNotFound) {
        	return "";
        }
    }

    /**
     * Check if this element contains an attribute with given name.
     * @param key the name.
     * @return true if contains.
     */
    public boolean hasKeyword(String key) {

    	if(this.attributes == null)
    		return false;

    	return this.attributes.containsKey(key.toLowerCase());
    }

    /**
     * Get value of an attribute of this element by name.
     * @param key the name.
     * @return value of the attribute.
     * @exception NodeNotFound If can't find Node.
     */
    public String getAt(String key) throws NodeNotFound {

    	if (this.attributes == null) {
    		throw new NodeNotFound("Element.getAt; non-existent attributeName; attributeName: " + key);
    	}

    	Attribute attribute = attributes.get(key.toLowerCase());

        if (attribute == null) {
        	throw new NodeNotFound("Element.getAt; non-existent attributeName; attributeName: " + key);
        }

        String value = attribute.getValue();

        if (value != null) {
        	return value;
        }

        // A bare attribute, as in <input checked>, exists but has no value. It throws here with a
        // message distinct from the missing-attribute case.
        throw new NodeNotFound("Element.getAt; no attribute value for attributeName; attributeName: " + key);
    }

    /**
     * Set an attribute for this element.
     * @param key the name.
     * @param value the value.
     */
    public void setAttribute(String key, String value) {
        // Null becomes a valueless attribute, written as a bare name. Any other value, including
        // "", is stored with value type 3.
        if (value == null) {
            // <br checked>
            putAttribute(key, value, NO_VALUE);
        } else {
            putAttribute(key, value, Attribute.DQ);
        }
    }

    /**
     * Set an attribute for this element by specifying exact value type.
     */
    private void putAttribute(String key, String value, short valueType) {

    	String attributeKey = key.toLowerCase();

    	if (this.attributes == null) {
    		this.attributes = new LinkedHashMap<String, Attribute>(10);
    	}

    	// Keys are lowercased, so "HREF" and "href" share one entry and the later call replaces
    	// the earlier one. LinkedHashMap keeps a replaced key at its first insertion position, so
    	// the attribute order in the output does not change.
    	attributes.put(attributeKey, new Attribute(this, key, value, valueType));
    }

    // Set the value of the attribute named last
    final void setAttributeValue(String value, short valueType) {
        // Only value types 2, 3 and NO_VALUE with a non-null value are stored. The value goes to
        // the attribute named most recently by setAttributeName. lastAttributeName is not cleared
        // after use, so a second call overwrites the same attribute.
        if (value != null && lastAttributeName != null && (valueType == Attribute.SQ || valueType == Attribute.DQ || valueType == NO_VALUE)) {
        	putAttribute(lastAttributeName, value, valueType);
        } else {
            IOUtil.report("Element.setAttributeValue; invalid state; attributeValue/quoteType/lastModifiedAttName: " + value + "/" + valueType + "/" + lastAttributeName);
        }
    }

    // Add an attribute without value and remember its name
    final void setAttributeName(String name) {
        if (name == null) {
        	IOUtil.report("Element.setAttributeName; attributeName is null");
        }
        // The attribute is stored at once with no value, so a name never followed by
        // setAttributeValue still appears as a bare attribute.
        putAttribute(name, null, NO_VALUE);
        lastAttributeName = name;
    }

    /**
     * Remove an attribute of this element.
     * @param an_attributeName attribute name to remove.
     * @return The removed attribute instance.
     */
    public Attribute removeAttribute(String an_attributeName) {

    	String attName = an_attributeName.toLowerCase();

    	if(this.attributes == null)
    		return null;

    	return this.attributes.remove(attName);
    }

    /**
     * Remove all attributes.
     */
    public void removeAttributes() {

    	if(this.attributes != null){
    		this.attributes.clear();
    	}
    }

    /**
     * Check if an attribute with the given name exists.
     * @param name the attribute name.
     * @return true if yes.
     */
    public boolean hasAttribute(String name) {
        if (this.attributes == null || attributes.get(name.toLowerCase()) == null) {
        	return false;
        } else {
        	return true;
        }
    }

    /**
     * Call method getInlineStyles() to get the list of this element's
     * inline styles and return the value of which matches <code>propertyName</code>.
     *
     * @param propertyName the name of the inline style. case-insensitive.
     * @return Value of inline style.
     */
    public String getInlineStyle(String propertyName) {
    	Map<String, String> inlineStyles = getInlineStyles();
        if (inlineStyles != null) {
            return inlineStyles.get(propertyName.toLowerCase());
        } else {
        	return null;
        }
    }

    /**
     * Return this element's inline styles.
     * @return map of lowercase property names to values.
     */
    public Map<String, String> getInlineStyles() {

    	// The map is returned empty, never null, when there is no style attribute. getInlineStyle
    	// returns null only for an absent property.
    	Map<String, String> inlineStyles = new LinkedHashMap<String, String>();

        try {
            String str = getAt("style");
            String[] styles = str.split(";");
            int i = 0;
            while (true) {
                if (i >= styles.length) break;
                if (styles[i].indexOf(":") != -1) {
                    String[] parts = styles[i].split(":", 2);
                    // Each ';' piece is split at its first ':' only, so colons inside the value
                    // survive. "Color: Red; margin:0;x" gives {color=Red, margin=0}. Names are
                    // lowercased, values are trimmed but keep their case, and the piece without
                    // ':' is skipped. A repeated name keeps its last value at its first position.
                    inlineStyles.put(parts[0].trim().toLowerCase(), parts[1].trim());
                }
                i += 1;
            }
        } catch (NodeNotFound nodeNotFound) {
        	;
        }

        return inlineStyles;
    }

    /**
     * Remove this element from its parent and insert its children at its former position.
     */
    public void erase() {
        Element parent = getParent();
        if (parent != null) {
            // The position is read before delete() so the children are inserted where this element
            // stood, keeping document order.
            int index = parent.childNodes.indexOf(this);
            List<Node> children = this.childNodes;
            delete();
            int i=0;
            while (i < children.size()) {
                Node child = children.get(i);
                child.setParent(parent);
                i = i + 1;
            }
            parent.addChildren(index, children);
        }
    }
    
    /**
	 * Save this element's outer HTML as a file relative to the working directory.
	 * @param fileName Filename
	 * @throws IOException
	 */
	public void saveAs(String fileName) throws IOException {

		Charset charset = Charset.forName("UTF-8");

		String currentUserDir = System.getProperty("user.dir");
		// The name is always appended to the working directory with '/', even when it is already
		// an absolute path.
		FileOutputStream fileOutputStream = new FileOutputStream(new File(currentUserDir + '/' + fileName));
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, charset);
		PrintWriter printWriter = new PrintWriter(outputStreamWriter);

		// println adds the platform line separator after the markup, which is written as UTF-8.
		printWriter.println(this.outerHTML());

		// Closing the PrintWriter closes the writer and stream beneath it. The two later closes
		// act on streams that are already closed.
		printWriter.close();
		outputStreamWriter.close();
		fileOutputStream.close();
	}

	/**
	 * Save this element's outer XML as a file relative to the working directory.
	 * 
	 * @param fileName Filename
	 * @throws IOException
	 */
	public void saveAsXML(String fileName) throws IOException {

		Charset charset = Charset.forName("UTF-8");

		String currentUserDir = System.getProperty("user.dir");
		FileOutputStream fileOutputStream = new FileOutputStream(new File(currentUserDir + '/' + fileName));
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, charset);
		PrintWriter printWriter = new PrintWriter(outputStreamWriter);

		printWriter.println(this.outerXML());

		printWriter.close();
		outputStreamWriter.close();
		fileOutputStream.close();
	}

	/**
     * Return the text of the immediate child text nodes.
     * @return extracted text.
     */
    public String getText() {

    	StringBuilder sb = new StringBuilder();

        for (int i = 0; i < this.childNodes.size(); i++) {
        	Node node = this.childNodes.get(i);
            // Only immediate text children are used. Text inside child elements is left out.
            if (node.getType() == TYPE_TEXT) {
            	sb.append(((Text)node).toString());
            }
        }
        return sb.toString();
    }

    /**
     * Return the text of all descendants (comments and scripts are not included).
     * @return extracted text with no delimeter.
     */
    public String innerText() {

    	StringBuilder sb = new StringBuilder();

        // Comments and scripts are excluded, no delimiter is used, and null range bounds with
        // inclusive true take in every node.
        appendText(this, null, sb, null, null, true, false, false, false);

        return sb.toString();
    }

    /**
     * Return the text of all descendants.
     * @param delimeter String delimiter placed between text pieces
     * @param excludeScripts whether text inside script tags is skipped
     * @param replaceEntities whether entities are replaced
     */
    public String innerText(String delimeter, boolean excludeScripts, boolean replaceEntities) {


    	StringBuilder sb = new StringBuilder();

        // Comments are never included in this form. Only scripts and entity replacement are
        // selectable.
        appendText(this, delimeter, sb, null, null, true, false , !excludeScripts, false);

        if (replaceEntities)
        	return HtmlEntities.unescape(sb.toString());

        return sb.toString();

    }

    /**
     * Return the text of all descendants between two nodes.
     * @param delimeter String delimiter placed between text pieces
     * @param startNode start of the range
     * @param endNode end of the range
     * @param rangeInclusive whether the range bounds are included
     * @param includeComments whether comment text is included
     * @param excludeScripts whether text inside script tags is skipped
     * @param replaceEntities whether entities are replaced
     */
    public String innerText(String delimeter, Node startNode, Node endNode, boolean rangeInclusive, boolean includeComments, boolean excludeScripts, boolean replaceEntities) {
    	StringBuilder sb = new StringBuilder();
        appendText(this, delimeter, sb, startNode, endNode, rangeInclusive, includeComments, !excludeScripts, false);
        if (replaceEntities) {
        	return HtmlEntities.unescape(sb.toString());
        } else {
        	return sb.toString();
        }
    }

    /**
     * Append the text within the element's tag.
     * @param element current element
     * @param delimeter delimiter placed between text pieces, may be null
     * @param sb appender
     * @param startNode start of the range
     * @param endNode end of the range
     * @param rangeInclusive whether the range bounds are included
     * @param includeComments whether comment text is appended
     * @param includeScripts whether script elements are descended into
     * @param delimiterPending whether a delimiter goes before the next piece
     */
    private boolean appendText(Element element, String delimeter, StringBuilder sb, Node startNode, Node endNode,
                            boolean rangeInclusive, boolean includeComments, boolean includeScripts, boolean delimiterPending) {

    	// delimiterPending carries into a child element's call and comes back as its result. With
    	// delimiter "|", <div>a<p>b</p>c</div> gives "a|b|c", and <div><p>b</p>c</div> gives "b|c".
    	List<Node> children = element.childNodes;
        for (int i=0; i<children.size(); i++) {
        	Node node = children.get(i);
            if (node.getType() == TYPE_TEXT && node.isBetween(startNode, endNode, rangeInclusive)) {
                if (delimiterPending && delimeter != null) {
                    sb.append(delimeter);
                }
                sb.append(((Text)node).toString());
                delimiterPending = true;
            } else if (Node.isElement(node)) {
                Element elementChild = (Element)node;
                // Script elements are descended into only when includeScripts is true. Every other
                // element is always descended into.
                if (!elementChild.getName().equals("script") || elementChild.getName().equals("script") && includeScripts) {
                    delimiterPending = appendText((Element)node, delimeter, sb, startNode, endNode, rangeInclusive, includeComments, includeScripts, delimiterPending);
                }
            } else if (node.getType() == TYPE_COMMENT && includeComments && node.isBetween(startNode, endNode, rangeInclusive)) {
                if (delimiterPending && delimeter != null) {
                    sb.append(delimeter);
                }
                sb.append(((Comment)node).toString());
                delimiterPending = true;
            }
        }
        return delimiterPending;
    }

    /**
     * Get element start tag as string.
     * @return start tag as string.
     */
    @Override
    public String toString() {
        return buildStartTag(false, null, null);
    }

    /**
     * Build the HTML start tag.
     *
     * @param fixURL whether URL attributes are rewritten against baseURL
     * @param dtd supplies the URL attribute names
     * @param baseURL baseURL string
     */
    private String buildStartTag(boolean fixURL, Dtd dtd, String baseURL) {

    	StringBuilder sb1 = new StringBuilder();

        if (attributes != null) {
            Set<String> attNames = attributes.keySet();
            Iterator<String> itr = attNames.iterator();
            while (itr.hasNext()) {
            	String attName = itr.next();
            	Attribute attribute = attributes.get(attName);
                String attributeName = attribute.getName();
                String value = attribute.getQuotedHTMLValue();

                // convert relative to absolute URL
                if (fixURL) {
                    if (dtd != null) {
                        if (value != null) {
                        	String[] urlAttributeNames = dtd.getUriAttrs(this, Dtd.URI_ATT_LOC);
                            if (urlAttributeNames != null) {
                                String[] names = urlAttributeNames;
                                int length = urlAttributeNames.length;
                                for (int i = 0; i < length; i++) {
                                	String urlAttributeName = names[i];
                                    if (urlAttributeName.equalsIgnoreCase(attributeName)) {
                                        // The new value is appended after '=' verbatim, so it must
                                        // carry its own double quotes. Matching against the URL
                                        // attribute names ignores case. Values that are null (bare
                                        // attributes) are never rewritten.
                                        value = new StringBuilder("\"").append(baseURL).append("/").append(Document.toFileName(attribute.getValue())).append("\"").toString();
                                    }
                                }
                            }
                        }
                    }
                }

                // Attributes are written in map order, which is insertion order, using the
                // original-case name. A null value writes only the name.
                sb1.append(new StringBuilder(" ").append(attributeName).toString());
                if (value != null) {
                    sb1.append(new StringBuilder("=").append(value).toString());
                }
            }
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append('<');
        if (tagType == END_TAG) {
        	sb2.append('/');
        }
        // The HTML form never writes "/>". A self-closing <br> with no attributes prints "<br>"
        // here and "<br/>" in the XML form.
        sb2.append(new StringBuilder(String.valueOf(name)).append(sb1).append(">").toString());

        return sb2.toString();
    }

    /**
     * Get element start tag as XML string.
     * @return start tag as string; self-closing tags end with "/&gt;".
     */
    @Override
    public String toXMLString() {
        return buildStartXmlTag(false, null, null);
    }

    /**
     * Build the XML start tag.
     *
     * @param fixURL whether URL attributes are rewritten against baseURL
     * @param dtd supplies the URL attribute names
     * @param baseURL Base URL
     */
    private String buildStartXmlTag(boolean fixURL, Dtd dtd, String baseURL) {

    	StringBuilder sb1 = new StringBuilder();

        if (attributes != null) {

        	Set<String> attNames = attributes.keySet();
            Iterator<String> itr = attNames.iterator();

            while (itr.hasNext()) {
            	String attName = itr.next();
            	Attribute attribute = attributes.get(attName);
                String attributeName = attribute.getName();
                String value = attribute.getQuotedXMLValue();

                // convert relative to absolute URL
                if (fixURL) {
                    if (dtd != null) {
                        if (value != null) {
                            String[] urlAttributeNames = dtd.getUriAttrs(this, Dtd.URI_ATT_LOC);
                            if (urlAttributeNames != null) {
                                String[] names = urlAttributeNames;
                                int length = urlAttributeNames.length;
                                for (int i = 0; i < length; i++) {
                                    String urlAttributeName = names[i];
                                    if (urlAttributeName.equalsIgnoreCase(attributeName)) {
                                        value = new StringBuilder("\"").append(baseURL).append("/").append(Document.toFileName(attribute.getValue())).append("\"").toString();
                                    }
                                }
                            }
                        }
                    }
                }

                sb1.append(new StringBuilder(" ").append(attributeName).toString());
                if (value != null) {
                    sb1.append(new StringBuilder("=").append(value).toString());
                }
            }
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append('<');
        if (tagType == END_TAG) {
            sb2.append('/');
        }
        sb2.append(new StringBuilder(String.valueOf(name)).append(sb1).toString());
        // Only self-closing tags get '/' before '>'. An END_TAG element prints "</name>".
        if(tagType == SELF_CLOSING_TAG){
            sb2.append('/');
        }
        sb2.append(">");

        return sb2.toString();
    }

    /**
     * Return the element's outer HTML.
     * @return extracted HTML.
     */
    public String outerHTML() {

        StringBuilder sb = new StringBuilder();
        appendHtml(this, null, sb, 0, HTML_COMPACT, CLOSE_UNLESS_SELF_CLOSING, false, null, null);

        return sb.toString();
    }

    /**
     * Return the element's outer HTML, indented.
     * @return extracted HTML.
     */
    public String outerHTML(int indent) {

    	StringBuilder sb = new StringBuilder();
        appendHtml(this, null, sb, indent, HTML_INDENTED, CLOSE_UNLESS_SELF_CLOSING, false, null, null);

        return sb.toString();
    }

    /**
     * Return inner HTML of this element.
     * @return extracted HTML.
     */
    public String innerHTML() {

        StringBuilder sb = new StringBuilder();
        appendHtml(this, this, sb, 0, HTML_COMPACT, CLOSE_UNLESS_SELF_CLOSING, false, null, null);

        return sb.toString();
    }

    /**
     * Return inner HTML of this element, indented.
     * @return extracted HTML.
     */
    public String innerHTML(int indent) {
    	StringBuilder sb = new StringBuilder();
        appendHtml(this, this, sb, indent, HTML_INDENTED, CLOSE_UNLESS_SELF_CLOSING, false, null, null);
        return sb.toString();
    }

    /**
     * Inner HTML setter.
     * @param markup new HTML markup.
     */
    public void innerHTML(String markup) {
        Element element = UserAgent.parse(markup);
        ArrayList<Node> children = element.childNodes;
        // Old children are detached and the list cleared first. Adding before removing would have
        // removed the new children as well.
        removeChildren();
        addChildren(0, children);
    }

    /**
     * Return outer XML.
     * @return extracted XML.
     */
    public String outerXML() {

    	StringBuilder sb = new StringBuilder();
        appendHtml(this, null, sb, 0, XML_COMPACT, CLOSE_UNLESS_SELF_CLOSING, false, null, null);
        return sb.toString();
    }

    /**
     * Return outer XML, indented.
     * @return extracted XML.
     */
    public String outerXML(int indent) {

    	StringBuilder sb = new StringBuilder();
        appendHtml(this, null, sb, indent, XML_INDENTED, CLOSE_UNLESS_SELF_CLOSING, false, null, null);
        return sb.toString();
    }

    /**
     * Return inner XML.
     * @return inner XML.
     */
    public String innerXML() {

    	StringBuilder sb = new StringBuilder();
        appendHtml(this, this, sb, 0, XML_COMPACT, CLOSE_UNLESS_SELF_CLOSING, false, null, null);
        return sb.toString();
    }

    /**
     * Return inner XML, indented.
     * @return inner XML.
     */
    public String innerXML(int indent) {

    	StringBuilder sb = new StringBuilder();
        appendHtml(this, this, sb, indent, XML_INDENTED, CLOSE_UNLESS_SELF_CLOSING, false, null, null);
        return sb.toString();
    }

    /**
     * Inner XML setter.
     */
    public void innerXML(String markup) {

        Element element = UserAgent.parse(markup, null, true);
        ArrayList<Node> children = element.childNodes;
        removeChildren();
        addChildren(0, children);
    }

    /**
     * Append the markup of a node and its descendants. The start and end tags of
     * <code>snapshotContent</code> are left out.
     */
    static void appendHtml(Node node, Node snapshotContent, StringBuilder sb, int level,
            		 	   short displayMode, short closeMode,
                           boolean fixURL, Dtd dtd, String baseURL) {

        // When node equals snapshotContent, its own start and end tags are left out and only the
        // children are written. This is how the inner* methods work.
        if (node != snapshotContent) {
            // Indentation is two spaces per level. outerHTML(1) starts the root with two spaces
            // and its children with four. innerHTML(0) indents children by two spaces, since they
            // are written at level + 1.
            if (displayMode == HTML_INDENTED || displayMode == XML_INDENTED) {
                for (int i=0; i<level; i++) {
                    sb.append("  ");
                }
            }
            String buf = null;
            if (displayMode == HTML_INDENTED || displayMode == HTML_COMPACT) {
                if (Node.isElement(node)) {
                    buf = ((Element)node).buildStartTag(fixURL, dtd, baseURL);
                } else {
                	buf = node.toString();
                }
            } else if (displayMode == XML_COMPACT || displayMode == XML_INDENTED) {
                if (Node.isElement(node)) {
                    buf = ((Element)node).buildStartXmlTag(fixURL, dtd, baseURL);
                } else {
                	buf = node.toXMLString();
                }
            } else {
            	IOUtil.report("Element.toStringBuilder(); unknown displayMode; displayMode: " + displayMode);
            }
            sb.append(buf);
            if (displayMode == HTML_INDENTED || displayMode == XML_INDENTED) {
                sb.append("\n");
            }
        }
        // Nodes other than elements end after their own text and have no end tag.
        if (!Node.isElement(node)) {
            return;
        }

        Element element = (Element)node;
        List<Node> children = element.childNodes;

        level = level + 1;
        for (int i = 0; i < children.size(); i++) {
            appendHtml(children.get(i), null, sb, level, displayMode, closeMode, fixURL, dtd, baseURL);
        }
        level = level - 1;

        short mode = closeMode;

        boolean print;
        if (element == snapshotContent) {
            print = false;
        } else {
            boolean selfClosingTag = element.tagType == SELF_CLOSING_TAG;
            boolean endTag = element.tagType == END_TAG;
            // Every caller passes CLOSE_UNLESS_SELF_CLOSING. Self-closing and END_TAG elements
            // then get no closing tag, while every other element gets one, even when it has no
            // children.
            switch (mode) {
                case CLOSE_UNLESS_SELF_CLOSING: {
                    print = !selfClosingTag && !endTag;
                    break;
                }
                case CLOSE_UNLESS_SELF_CLOSING_OR_FORM: {
                    print = !selfClosingTag && !endTag && !element.getName().equals("form");
                    break;
                }
                default: {
                    print = true;
                }
            }
        }
        if (print) {
            if (displayMode == HTML_INDENTED || displayMode == XML_INDENTED) {
                for (int i=0; i<level; i++) {
                    sb.append("  ");
                }
            }
            // A temporary END_TAG element with the original-case name makes toString print
            // "</name>" and toXMLString print "</name>".
            Element end = new Element(element.getNameOC(), END_TAG);
            if (displayMode == HTML_INDENTED) {
                sb.append(new StringBuilder(String.valueOf(end.toString())).append('\n').toString());
                return;
            }
            if (displayMode == HTML_COMPACT) {
                sb.append(end.toString());
                return;
            }
            if (displayMode == XML_COMPACT) {
                sb.append(end.toXMLString());
                return;
            }
            if (displayMode == XML_INDENTED) {
                sb.append(new StringBuilder(String.valueOf(end.toXMLString())).append('\n').toString());
                return;
            }
            System.err.println("error Element.toStringBuilder(): unknown displayMode");
            sb.append(end.toString());
        }
    }

	/**
	 * Get the deepest last node: follows the last child element down, then
	 * returns the last child node of that element, or the element itself if it has none.
	 * @return The deepest last node
	 */
	final Node getDeepestLast() {

		Element branch = this;

		while (true) {

			// The descent follows the last child element, not the last node. For
			// <div><p>a</p>b</div> it enters p and returns the text "a", not the trailing "b".
			List<Element> childElements = branch.getChildElements();

        	Element lastElementChild = null;
        	if (childElements.size() == 0)
        		lastElementChild = null;
        	else
        		lastElementChild = childElements.get(childElements.size() - 1);
    		if (lastElementChild == null) {
    			List<Node> childNodes = branch.getChildNodes();
    			if (childNodes.size() == 0)
    				return branch;
    			else
    				return childNodes.get(childNodes.size() - 1);
        	} else {
        		branch = lastElementChild;
        	}
		}
	}

}
