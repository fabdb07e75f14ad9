package com.lanrebex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
A Json array of JNode items. May be empty.
*/
public class JNodes extends JNode{
	/**
	 * Once set, this switches toJSON to one item per line. It is only set through add(JNode,
	 * boolean) and never cleared.
	 */
	private boolean hasNonPrimitiveItem = false;
	private ArrayList<JNode> nodes = new ArrayList<JNode>();
	
	JNodes(JNode parent, String name, int nameQuoteType){ super(parent, name, nameQuoteType, JNode.Type.ARRAY); }
	
	/**
	Append a string to this array.
	*/
	public boolean addString(String literal){
		// Strings added here are always written with double quotes.
		JNode node = new JNode(this, null, JNode.NQ, Type.STRING, literal, JNode.DQ);
		node.parent = this;
		return nodes.add(node);
	}
	
	/**
	Insert a string to this array.
	@param index: the index at which the string was inserted
	@param literal: the string to add
	*/
	public void addString(int index, String literal){
		JNode node = new JNode(this, null, JNode.NQ, Type.STRING, literal, JNode.DQ);
		node.parent = this;
		nodes.add(index, node);
	}
	
	/**
	Append a boolean to this array.
	@param value: the boolean to add
	*/
	public boolean addBoolean(boolean value){
		JNode node = new JNode(this, null, JNode.NQ, Type.BOOLEAN, value, JNode.NQ);
		node.parent = this;
		return nodes.add(node);
	}
	
	/**
	Insert a boolean to this array.
	@param index: the index at which the value was inserted
	@param value: the boolean to add
	*/
	public void addBoolean(int index, boolean value){
		JNode node = new JNode(this, null, JNode.NQ, Type.BOOLEAN, value, JNode.NQ);
		node.parent = this;
		nodes.add(index, node);
	}
	
	/**
	Append a numeric value to this array.
	@param numeric: the number to add
	*/
	public boolean addNumber(String numeric){
		JNode node = new JNode(this, null, JNode.NQ, Type.NUMBER, numeric, JNode.NQ);
		node.parent = this;
		return nodes.add(node);
	}
	
	/**
	Insert a numeric value to this array.
	@param index: the index at which the value was inserted
	@param numeric: the numeric value to add
	*/
	public void addNumber(int index, String numeric){
		JNode node = new JNode(this, null, JNode.NQ, Type.NUMBER, numeric, JNode.NQ);
		node.parent = this;
		nodes.add(index, node);
	}
	
	/**
	Append a Json object to this array.
	@param jsonObj: the object to add, as JSON text
	*/
	public boolean addObj(String jsonObj){
		// The text is wrapped as a member value so the parser accepts it, then unwrapped again.
		// Malformed text reaches the parser, and a missing "foo" member is rethrown as
		// RuntimeException.
		JNode root = parse("{\"foo\":" + jsonObj + "}");
		try{
			JNode foo = root.getFirst("foo");
			// The node is moved from the temporary wrapper object to this array, without the wrapper's name.
			foo.parent = this;
			foo.name = null;
			return nodes.add(foo);
		} catch(NotFound nf){ throw new RuntimeException(nf.toString()); }
	}
	
	/**
	Insert a Json object into this array. If a child node exists at the specified index, its current and all nodes to the right will be shifted by one index to the right.
	@param index: the index at which the object was inserted
	@param jsonObj: the object to add, as JSON text
	*/
	public void addObj(int index, String jsonObj){
		JNode root = parse("{\"foo\":" + jsonObj + "}");
		try{
			JNode foo = root.getFirst("foo");
			foo.parent = this;
			foo.name = null;
			nodes.add(index, foo);
		} catch(NotFound nf){ throw new RuntimeException(nf.toString()); }
	}
	
	 /**
	 Append a node to this array.
	 @param jNode: the node to add
	 */
	public boolean addJNode(JNode jNode){
		jNode.parent = this;
		return nodes.add(jNode);
	}

	/**
	Insert a node into this array. If a child node exists at the specified index, its current and all nodes to the right will be shifted by one index to the right.
	@param index: the index at which the node was inserted
	@param jNode: the node to add
	*/
	public void addJNode(int index, JNode jNode){
		jNode.parent = this;
		nodes.add(index, jNode);
	}
	
	/**
	Append an array as a child of this array.
	@param jsonAr: the array to add, as JSON text
	*/
	public boolean addAr(String jsonAr){
		// Same wrapping as addObj, but the value is fetched by exact key rather than by name
		// regex.
		JNode root = parse("{\"foo\":" + jsonAr + "}");
		try{
			JNode foo = root.get("foo");
			foo.parent = this;
			foo.name = null;
			return nodes.add(foo);
		} catch(NotFound nf){ throw new RuntimeException(nf.toString()); }
	}
	
	/**
	Insert a Json array as a child of this array. If a child node exists at the specified index, its current and all nodes to the right will be shifted by one index to the right.
	@param index: the index at which the array was inserted
	@param jsonAr: the array to add, as JSON text
	*/
	public void addAr(int index, String jsonAr){
		JNode root = parse("{\"foo\":" + jsonAr + "}");
		try{
			JNode foo = root.getFirst("foo");
			foo.parent = this;
			foo.name = null;
			nodes.add(index, foo);
		} catch(NotFound nf){ throw new RuntimeException(nf.toString()); }
	}
	
	private static JNode parse(String json){
		JsonParser parser = new JsonParser();
		ObjectBuilder builder = new ObjectBuilder();
		parser.setBuilder(builder);
		parser.parse(json);
		return builder.getRoot();
	}
	
	/**
	Removes a JNode from this array by index.
	@return the removed JNode
	*/
	public JNode remove(int index){
		JNode removed = nodes.remove(index);
		// Clears the back-reference so the detached node no longer counts as a value or item of
		// this array.
		removed.parent = null;
		return removed;
	}
	
	/**
	Remove the specified JNode from this array. The array may become empty (but still exists as an empty array).
	Returns true if the JNode was contained in this array.
	*/
	public boolean remove(JNode jnode){
		boolean removed = nodes.remove(jnode);
		if(removed) jnode.parent = null;
		return removed;
	}
	
	/**
	Returns the index of the specified node, else -1
	*/
	public int indexOf(JNode jnode){
		return nodes.indexOf(jnode);
	}
	
	/**
	Arrays have no named children, so this always throws NotFound.
	@param name: the name of the node
	@throw NotFound: always
	*/
	public JNode get(String name) throws NotFound{throw new NotFound("JNodes.get, invalid operation for node type, type: " + this.getType());}

	boolean hasNonPrimitiveItem(){ return this.hasNonPrimitiveItem; }
	
	/**
	Gets a child node of this array by index. An array is a set of json nodes that have no names. No other node types have array elements (items).
	@param index: the index of the desired node
	@return: the requested JNode
	@throw NotFound: if the specified node could not be found
	*/
	public JNode get(int index) throws NotFound{
		// Out-of-range indexes, including negative ones, are reported as NotFound rather than
		// IndexOutOfBoundsException.
		try{
			return nodes.get(index);
		} catch(IndexOutOfBoundsException e){ throw new NotFound("JNodes.get, no node exists at specified index, index: " + index); }
	}
	
	/**
	@return: the number of child nodes
	*/
	public int size(){ return nodes.size(); }
	
	/**
	@return: an iterator to the set of child nodes of this array
	*/
	public Iterator<JNode> iterator(){ return nodes.iterator(); }
	
	/**
	@return: this array as Json text
	*/
	public String toString(){
		final int indents = 0;
		final boolean trailComma = false;
		final boolean isSearchResult = false;
		return toJSON(indents, trailComma, isSearchResult);
	}
	
	String toJSON(int offset, boolean trailComma, boolean isSearchResult){
		StringBuilder sb = new StringBuilder();
		// Inline arrays that are object values take no leading spaces. Search-result containers
		// are always indented.
		if(!isValue() || isSearchResult) sb.append(getSpaces(offset));
		sb.append("[");
		if(this.hasNonPrimitiveItem()) sb.append("\n");
		for(int i = 0;i < this.nodes.size();i++){
			JNode node = this.nodes.get(i);
			boolean nodeTrailComma = i != this.nodes.size() - 1;
			boolean nodeTrailNewline = hasNonPrimitiveItem();
			// Items are indented two spaces past the array only in multi-line layout. Inline items
			// get no indent.
			int total = hasNonPrimitiveItem() ? offset + 2 : 0;
			// A node whose parent is not this array was added as a search result and is printed
			// with its own indent.
			boolean nodeIsSearchResult = node.getParent() != this;
			sb.append(node.toJSON(total, nodeTrailComma, nodeTrailNewline, nodeIsSearchResult));
		}
		if(hasNonPrimitiveItem()) sb.append(getSpaces(offset));
		sb.append("]");
		if(trailComma) sb.append(",");
		// A newline is always appended, even after the last array in a document.
		sb.append("\n");
		return sb.toString();
	}
	private String getSpaces(int indents){
		StringBuilder sb = new StringBuilder();
		for(int i = 0;i < indents;i++) sb.append(" ");
		return sb.toString();
	}
	
	void add(JNode item){
		add(item, true);
	}
	
	void add(JNode item, boolean updateParent){
		nodes.add(item);
		// Search results pass false so the matched node stays attached to its real parent.
		if(updateParent) item.parent = this;
		// The null check runs after the add, so a null item is stored but does not change the
		// layout.
		if(item != null && !item.isPrimitive()) hasNonPrimitiveItem = true;
	}
	
	/**
	@return: a java.util.List copy of the underlying ArrayList containing the nodes of this Array
	*/
	public List<JNode> toList(){ return new ArrayList<JNode>(nodes); }
}
