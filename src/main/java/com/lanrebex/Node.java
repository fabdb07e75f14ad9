package com.lanrebex;

import java.util.ArrayList;
import java.util.List;

/**
 * Node is the abstract base of the nodes in a parsed document tree, such as Element and Text.
 *
 * Node is an abstract class.  Instances of concrete subclasses are constructed during
 * parsing and built into a tree structure.
 */
public abstract class Node {
	
	/**
	 * The ELEMENT_TYPE constant represents nodes produced from tagged markup, that is, html elements.
	 */
	public static final short ELEMENT_TYPE = 1;
	
	/**
	 * The ATTRIBUTE_TYPE constant represents attribute nodes.
	 */
	static final short ATTRIBUTE_TYPE = 2;
	
	/**
	 * The TEXT_TYPE constant is the type of Text nodes, which are nodes representing text/content
	 * between tagged elements.
	 */
	public static final short TEXT_TYPE = 3;
	
	/**
	 * The COMMENT_TYPE constant represents comments, processing instructions, doctype tags and
	 * similar tags.
	 */
	public static final short COMMENT_TYPE = 8;
	
	/**
	 * The DOCUMENT_TYPE constant represents the root element of a document.
	 */
	public static final short DOCUMENT_TYPE = 9;
	
	static final int SHOW_INDEX = 0x01;
	static final int HIDE_INDEX = 0x02;
	
    /**
     * getRelativePosition describes the argument relative to this node. BEFORE means it precedes
     * this node in pre-order, AFTER means it follows, and UNRELATED means they share no root.
     */
    private static final short UNRELATED = -1;
    private static final short SAME = 0;
    private static final short BEFORE = 1;
    private static final short AFTER = 2;
        
	short type;
	private Element parent = null;
	
	Node(short nodeType){
		type = nodeType;
	}

	/**
	 * previousNode returns the node that precedes this node in pre-order traversal, or null if there
	 * is no preceding node.
	 * 
	 * @return the preceding node in pre-order traversal
	 */
	public Node previousNode(){
		// Attributes sit outside the sibling order: their parent precedes them and nothing follows
		// them.
		if(type == ATTRIBUTE_TYPE)
			return getParent();
		// The predecessor is the deepest last descendant of the previous sibling, or the parent
		// when there is no previous sibling.
		Node previous = previousNodeSibling();
		if(previous != null){
			if(previous.type == TEXT_TYPE|| previous.type == COMMENT_TYPE || previous.type == DOCUMENT_TYPE)
				return previous;
			if(previous.type == ELEMENT_TYPE)
				return ((Element)previous).getLastDescendantNode();
			else
				return null;
		}
		return getParent();
	}

	/**
	 * The nextNode method returns the node that follows this node in pre-order traversal, or null if
	 * there is no such node.
	 * 
	 * @return The next node in pre-order traversal
	 */
	public Node nextNode(){
		if(type == ATTRIBUTE_TYPE)
			return null;
		if(type == TEXT_TYPE || type == COMMENT_TYPE){
			Node sibling = nextNodeSibling();
			if(sibling != null)
				return sibling;
			return nextNonDescendantNode();
		}
		if(type ==  DOCUMENT_TYPE || type == ELEMENT_TYPE){
			Element element = (Element) this;
			List<Node> children = element.getChildren();
			// An element without children continues the way a leaf would.
			if(children.size() > 0)
				return children.get(0);
			return nextNonDescendantNode();
		}
		return null;
	}
	
	
	/**
	 * nextNonDescendantNode returns the first node following this node in document order that is not a
	 * descendant of this node.
	 * 
	 * @return The first node not in the subtree of this node
	 */
	public Node nextNonDescendantNode(){
		if(getParent() == null || getType() == ATTRIBUTE_TYPE)
			return null;
		// indexOf scans the sibling list, so each call costs time linear in the number of
		// siblings.
		int index = getParent().getChildren().indexOf(this);
		// A last child continues at the next sibling of the nearest ancestor that has one, or null
		// if there is none.
		if (index == getParent().getChildren().size() - 1){
			Node ancestor = getParent();
			while(ancestor != null){
				Node sibling = ancestor.nextNodeSibling();
				if(sibling != null)
					return sibling;
				ancestor = ancestor.getParent();
			}
			return null;
		}
		return getParent().getChildren().get(index+1);
	}
	
	/**
	 * nextNodeSibling returns the next node associated with the same parent as this node.
	 * 
	 * If this node has no parent or no following sibling node, a null value is returned.
	 * 
	 * @return This node's next sibling node if it exists, else null
	 */
	public Node nextNodeSibling(){
		if(getParent() == null || getType() == ATTRIBUTE_TYPE)
			return null;
		int index = getParent().getChildren().indexOf(this);
		if (index == getParent().getChildren().size() - 1)
			return null;
		return getParent().getChildren().get(index+1);
	}

	/**
	 * previousNodeSibling returns the node preceding (and on the same level as) this node in document
	 * order.  If there is no such node, or no parent node, null is returned.
	 * 
	 * @return The node preceding this node, if it exists, else null
	 */
	public Node previousNodeSibling(){
		if(getParent() == null|| getType() == ATTRIBUTE_TYPE)
			return null;
		int index = getParent().getChildren().indexOf(this);
		if (index == 0)
			return null;
		return getParent().getChildren().get(index-1);
	}
	
	/**
	 * isBetween is equivalent to isBetween(left, right, true);
	 *
     * @param left Left-most possible bounding element
     * @param right Right-most possible bounding element
	 * @return True if this node falls between the given nodes, endpoints inclusive
	 */
	public boolean isBetween(Node left, Node right){
		return isBetween(left, right, true);
	}

	/**
	 * The isBetween interface is useful for comparing this node to one or two other nodes for a 
	 * potentially inclusive range check.  This might be used in combination with nextNode() and 
	 * previousNode() as part of a traversal, for example.
	 * 
	 * Either bounding node may be null, in which case that side of the range is not checked.  If
	 * the test against a non-null bound fails, boolean false is returned.
	 * 
	 * If inclusive is true, then both range endpoints are allowed to be this node.  Otherwise
	 * the node must fall strictly between the two bounds. 
	 * 
     * @param left Left-most possible bounding element
     * @param right Right-most possible bounding element
	 * @param inclusive Whether this node may be equal to one of the bounds
	 * @return True if this node falls within the range of the passed in elements, endpoints inclusive
	 * if inclusive is true
	 */
	public boolean isBetween(Node left, Node right, boolean inclusive){
		// A bound equal to this node passes only in inclusive mode. In strict mode it yields SAME
		// and fails. Unrelated bounds always fail.
		if (inclusive){
			if ((left != null && this != left && getRelativePosition(left) != BEFORE) ||
					(right != null && this != right && getRelativePosition(right) != AFTER))
				return false;
		}
		else{
			if ((left != null && getRelativePosition(left) != BEFORE) ||
				(right != null && getRelativePosition(right) != AFTER))
					return false;
		}
		return true;
	}
	
	short getRelativePosition(Node node){
		if(this == node)
			return SAME;
		List<Node> nodes1 = new ArrayList<Node>();
		// If this node is on the argument's ancestor chain, it contains the argument and so comes
		// first. Otherwise nodes1 ends up holding the argument's whole chain up to its root, which
		// the search below needs.
		boolean overlap = node.getAncestorList(nodes1, this);
		if(overlap)
			return AFTER;
		List<Node> nodes2 = new ArrayList<Node>();
		overlap = getAncestorList(nodes2, node);
		if(overlap)
			return BEFORE;
		Node commonNode = null; 
		int index = -1;
		int commonIndex = -1;
		for(int i=0; i<nodes1.size();i++){
			Node parentNode = nodes1.get(i);
			commonIndex= nodes2.indexOf(parentNode);
			if(commonIndex != -1){
				index = i;
				commonNode = parentNode;
				break;
			}	
		}
		if(commonNode != null){
			// Both indexes are at least 1, since neither node contains the other. child1 is this
			// node's branch under the common ancestor and child2 is the argument's branch. Their
			// order among its children decides the result.
			Node child1 = nodes2.get(commonIndex-1);
			Node child2 = nodes1.get(index-1);
			Element parentElement = (Element)commonNode;
			List<Node> children = parentElement.getChildren();
			int childIndex = children.indexOf(child1);
			int parentIndex = children.indexOf(child2);
			if(parentIndex < childIndex)
				return BEFORE;
			return AFTER;
		}
		return UNRELATED;
	}

	/**
	 * findNearestCommonAncestor returns, for this node and the given node (must not be null), an
	 * Element which is their nearest common ancestor.
	 * 
	 * If the two nodes share no common ancestor, null is returned.
	 * 
	 * @param node Node with which to compare ancestry
	 * @return Nearest common ancestor Element or null if none exists
	 */
	public Element findNearestCommonAncestor(Node node){
		if(this == node)
			return parent;
		List<Node> nodes1 = new ArrayList<Node>();
		// The result is always a proper ancestor of both nodes. When they are equal or one
		// contains the other, the higher node's parent is returned, which is null for a root.
		boolean overlap = node.getAncestorList(nodes1, this);
		if(overlap)
			return parent;
		List<Node> nodes2 = new ArrayList<Node>();
		overlap = getAncestorList(nodes2, node);
		if(overlap)
			return node.parent;
		Node commonNode = null; 
		int index = -1;
		int commonIndex = -1;
		for(int i=0; i<nodes1.size();i++){
			Node parentNode = nodes1.get(i);
			index = nodes2.indexOf(parentNode);
			if (index != -1){
				commonNode = parentNode;
				break;
			}
		}
		return (Element)commonNode;
	}
		
	/**
	 * Fills nodes with this node and then its ancestors, nearest first, stopping after node if it
	 * is met. Returns whether node was met.
	 */
	private boolean getAncestorList(List<Node> nodes, Node node){
		Node next = this;
		while(next != null){
			nodes.add(next);
			if(next == node)
				return true;
			next = next.getParent();
		}
		return false;
	}

	/**
	 * isBefore determines whether or not this node occurs prior to (that is ordinally numbered less
	 * than) the given node in pre-order.  If this node is unrelated to the given node, false
	 * is returned.
	 * 
	 * @param node The node with which to compare
	 * @return True if this node occurs in pre-order prior to the supplied node
	 */
	public boolean isBefore(Node node) {
		// AFTER means the argument follows this node. SAME and UNRELATED give false.
		if(getRelativePosition(node) == AFTER)
			return true;
		return false;
	}

	/**
	 * isAfter determines whether or not this node occurs after (that is ordinally numbered greater 
	 * than) the supplied node.  If this node is unrelated to the given node, false is returned.
	 * 
	 * @param node Node to be compared with
	 * @return True if this node occurs later in pre-order than the supplied node
	 */
	public boolean isAfter(Node node) {
		if(getRelativePosition(node) == BEFORE)
			return true;
		return false;
	}


	void reset(){
		parent = null;
	}

	/**
	 * getType returns the type of this node.
	 * 
	 * @return The short enumerated value of this nodes type
	 */
	public short getType(){
		return type;
	}


	static boolean isElement(Node node){
		// Document nodes count as elements here, except when getElementType() is 2. The node must
		// not be null.
		if(!(node.getType() == ELEMENT_TYPE || node.getType() == DOCUMENT_TYPE) || ((Element)node).getElementType() == Element.CLOSE_TAG)
			return false;
		return true;
	}

	
	/**
	 * getParent retrieves the parent of this node.  Null is returned if this is a root of a document 
	 * tree in construction, or an independent node, etc.
	 * 
	 * @return This nodes parent if it exists, else null
	 */
	public Element getParent() {
		return parent;
	}

	void setParent(Element parent) {
		this.parent = parent;
	}
	
	/**
	 * typeToString compiles and returns the string representation of the given node type.  This is
	 * for use in log files etc, not for serialization. 
	 * 
	 * @param type Valid Lanrebex node type
	 * @return The string variable name representation of the type
	 */
	public static String typeToString(short type){
		switch(type){
			case ELEMENT_TYPE:	return "ELEMENT_TYPE";
			case ATTRIBUTE_TYPE:	return "ATTRIBUTE_TYPE";
			case TEXT_TYPE:	return "TEXT_TYPE";
			case DOCUMENT_TYPE:	return "DOCUMENT_TYPE";
			case COMMENT_TYPE:	return "COMMENT_TYPE";
			default:	return type +"";
		}
	}

	static String positionToString(short position){
		switch(position){
			case UNRELATED:	return "UNRELATED";
			case SAME:	return "SAME";
			case BEFORE:	return "BEFORE";
			case AFTER:	return "AFTER";
			default:	return position +"";
		}		
	}

	abstract String toXMLString();
	

    /**
     * delete removes this node from the node tree by detaching it from its parent.
     */
    public void delete(){
        Element parent = getParent();
        // The parent is read before the link is cleared. For a node with no parent, only the null
        // link is set again.
        setParent(null);
        if(parent != null)
            parent.getChildren().remove(this);
    }

}
