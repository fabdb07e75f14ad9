package com.lanrebex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An Obj is a JNode representing a composite type consisting of 0 to many subordinate JNodes.
 */
public class Obj extends JNode implements Iterable<JNode> {

	/**
	 * LinkedHashMap keeps insertion order, so JSON output lists keys in the order they were first
	 * added. Replacing a key keeps its original position.
	 */
	private LinkedHashMap<String, JNode> children = new LinkedHashMap<String, JNode>();

	Obj(JNode parent, String name, int nameQuoteType){
		super(parent, name, nameQuoteType, Type.OBJECT);
	}

	/**
	 * toMap returns a java.util.LinkedHashMap of the String keys to subordinate JNodes of this JNode.
	 * 
	 * @return Map of the name/value pairs that make up this object
	 */
	Map<String, JNode> toMap(){
		// Returns the backing map itself. Changes made through it alter this Obj and skip the
		// parent updates done by put and remove.
		return children;
	}

	/**
	 * putString adds a subordinate node with the given string value to the current Obj.  If name 
	 * already exists in this object, the pre-existing node will be replaced. If no such subordinate
	 * node already exists, null will be returned, else the replaced object will be returned.
	 * 
     * @param name Name/key to associate with the subordinate JNode
     * @param str The string value of the subordinate JNode
	 * @return The JNode that was replaced, or null if no such node pre-existed in this object
	 */
	public JNode putString(String name, String str){
		JNode obj = new JNode(this, name, DQ, Type.STRING, str, DQ);
		return children.put(name, obj);
	}

	/**
	 * putBoolean adds a subordinate node with the given boolean value to the current Obj.  If name 
	 * already exists in this object, the pre-existing node will be replaced. If no such subordinate
	 * node already exists, null will be returned, else the replaced object will be returned.
	 * 
     * @param name Name/key to associate with the subordinate JNode
     * @param b The boolean value of the subordinate JNode
	 * @return The JNode that was replaced, or null if no such node pre-existed in this object
	 */
	public JNode putBoolean(String name, boolean b){
		JNode obj = new JNode(this, name, DQ, Type.BOOLEAN, Boolean.valueOf(b), NQ);
		return children.put(name, obj);
	}

	/**
	 * putNumber adds a subordinate node with the given string numeric format to the current Obj.  If 
	 * name already exists in this object, the pre-existing node will be replaced. If no such 
	 * subordinate node already exists, null will be returned, else the replaced object will be 
	 * returned.
	 * 
	 * No verification is performed to ensure that the passed in value is well formed in any respect.
	 * 
     * @param name Name/key to associate with the subordinate JNode
     * @param number The string representation of the numeric value
	 * @return The JNode that was replaced, or null if no such node pre-existed in this object
	 */
	public JNode putNumber(String name, String number){
		JNode obj = new JNode(this, name, DQ, Type.NUMBER, number, NQ);
		return children.put(name, obj);
	}

	/**
	 * putObj adds a subordinate node which is an Object (Obj) parsed from the given JSON string.
	 * 
     * @param name Name/key to associate with the subordinate JNode
     * @param obj A JSON object in string formatted form
	 * @return The JNode that was replaced, or null if no such node pre-existed in this object
	 */
	public JNode putObj(String name, String obj){
		// The value text is parsed inside a one-key wrapper object and then taken out, and its
		// parent is switched from the wrapper to this Obj. NotFound surfaces as an unchecked
		// RuntimeException.
		JNode jnObj = Obj.parse("{\""+name+"\":"+obj+"}");
		try {
			jnObj = jnObj.get(name);
			jnObj.parent = this;
			return children.put(name, jnObj);
		} catch (NotFound e) {
			throw new RuntimeException(e.toString());
		}
	}

	private static JNode parse(String obj){
		JsonParser parser = new JsonParser();
		ObjectBuilder builder = new ObjectBuilder();
		parser.setBuilder(builder);
		parser.parse(obj);
		return builder.getRoot();
	}

	/**
	 * putArray adds a subordinate node which is an array parsed from the given JSON string.
	 * 
     * @param name Name/key to associate with the subordinate JNode
     * @param arrayObj The JSON array in string formatted form
	 * @return The JNode that was replaced, or null if no such node pre-existed in this object
	 */
	public JNode putArray(String name, String arrayObj){
		// Uses the same wrapping as putObj. The text is not checked to be an array.
		JNode jnArr = Obj.parse("{\""+name+"\":"+arrayObj+"}");
		try {
			jnArr = jnArr.get(name);
			jnArr.parent =  this;
			return children.put(name, jnArr);
		} catch (NotFound e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * put adds the given JNode to this Obj and returns the JNode previously associated with the key
	 * or null if no such key existed.
	 * 
     * @param key String name/key of the subordinate node
     * @param obj The JNode to be added to this Obj
	 * @return The JNode previously associated with the key or null if no such key existed
	 */
	public JNode put(String key, JNode obj){
		obj.parent = this;
		return children.put(key, obj);
	}
	
	/**
	 * remove deletes the JNode object associated with the given key, and returns that object.
	 * 
     * @param key String name/key of the JNode to remove
	 * @return The JNode removed, or null if no such key existed in this Obj
	 */
	public JNode remove(String key){
		JNode obj = children.remove(key);
		// Only a node that was actually removed has its parent link cleared. An absent key changes
		// nothing.
		if(obj != null)
			obj.parent = null;
		return obj;
	}

	boolean containsKey(String key, boolean caseSensitive){
		if(caseSensitive)
			return children.containsKey(key);
		// The case-insensitive lookup scans every key, so it is linear in the number of entries.
		Iterator<String> keySet = children.keySet().iterator();
		String childKey;
		while(keySet.hasNext()){
			childKey = keySet.next();
			if(childKey.equalsIgnoreCase(key))
				return true;
		}
		return false;
	}

	/**
	 * get returns the subordinate JNode associated with the given String key.  If the given key does
	 * not exist in the current Obj, a NotFound exception is thrown.
	 * 
     * @param key Name String name in this parent JNode
	 * @return The JNode associated with the given String key
	 * @throws NotFound If the given key does not exist in the current Obj
	 */
	@Override
	public JNode get(String key) throws NotFound{
		JNode obj = children.get(key);
		if(obj == null)
			throw new NotFound("JNode.get, no node associated with specified name, name: "+key);
		return obj;
	}

	/**
	 * size returns the number of subordinate JNodes in this Obj.
	 * 
     * @return The number of properties contained in this Obj.
	 */
	@Override
	public int size(){
		return children.size();
	}	

	/**
	 * iterator returns an iterator for the values in this Obj.
	 * 
     * @return An Iterator for the properties contained in this Obj
	 */
	@Override
	public Iterator<JNode> iterator() {
		return children.values().iterator();
	}

	Iterator<String> keys(){
		return children.keySet().iterator();
	}

	/**
	 * toString outputs the subordinate JNodes for this Obj as JSON.
	 * 
	 * @return The String representation of the JSON object
	 */
	@Override
	public String toString(){
		// toString renders at indent 0 with no trailing comma, ending in a newline.
		return toJSON(0, false, false);
	}

	/**
	 * toJSON renders this Obj and its subordinate JNodes as indented JSON.
	 * 
	 * @param indent Number of spaces to indent this object by
	 * @param comma Whether a trailing comma is appended after the closing brace
	 * @param partOfList Whether the object is rendered as a search result, forcing the leading indent
	 * @return The JSON representation of this Obj
	 */
	String toJSON(int indent, boolean comma, boolean partOfList){
		StringBuilder sb = new StringBuilder(100);
		// Leading indentation is written only when isValue() is false or the Obj is rendered as
		// part of a list. Otherwise the brace follows the key on the same line.
		if(!isValue() || partOfList)
			sb.append(getSpaces(indent));
		sb.append("{\n");

		Iterator<String> keys = children.keySet().iterator();
		String key;
		JNode obj;
		while(keys.hasNext()){
			key = keys.next();
			obj = children.get(key);
			sb.append(getSpaces(indent+2)+"\""+key.replace("\"", "\\\"")+"\":");
			// Only the last entry gets no trailing comma, since comma is passed as keys.hasNext().
			sb.append(obj.toJSON(indent+2, keys.hasNext(), true, false));
		}

		// An empty Obj at indent 0 renders as "{", a newline, "}" and a newline.
		sb.append(getSpaces(indent)+"}");
		if(comma)
			sb.append(",");
		sb.append("\n");
		return sb.toString();
	}
	
	private String getSpaces(int numSpaces){
		StringBuilder sb = new StringBuilder();
		// Counts of zero or less give an empty string.
		for(int i=0; i<numSpaces; i++)
			sb.append(" ");
		return sb.toString();
	}
	
	@Override
	void add(JNode obj){
		add(obj, true);
	}
	
	void add(JNode obj, boolean fixParent){
		// Entries are keyed by the node's own name, so a later node with the same name replaces
		// the earlier one.
		children.put(obj.getName(), obj);
		// With fixParent false, the node's parent link is left as it was.
		if(fixParent)
			obj.parent = this;
	}
	
}
