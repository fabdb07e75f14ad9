package com.lanrebex;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
JNode supers the common functionality implemented by the Obj and JNodes classes.
*/
public class JNode implements Iterable<JNode>{
	/**
	 * Quote style codes used for both names and string values. Factory methods pass -1 where a
	 * name or value carries no quote style at all.
	 */
	static final int NQ = 0,SQ = 1,DQ = 2;	// nq = no quotes e.g. {foo: ...}, sq = single quotes e.g. {'foo':...}, dq = double quotes e.g. {"foo":...}
	/**
	 * Search modes for find(): EXCLUDE_NESTED_MATCHES stops descending into a matched object or
	 * array, INCLUDE_NESTED_MATCHES keeps descending, and RETURN_FIRST_MATCH returns after the
	 * first hit.
	 */
	private static final short EXCLUDE_NESTED_MATCHES = 1, INCLUDE_NESTED_MATCHES = 2, RETURN_FIRST_MATCH = 3;
	String name;
	private int nameQuoteType;
	protected JNode parent;
	private Type type;
	private int quoteType;
	private Object value;
	
	private enum SearchScope{IMMEDIATE_CHILDREN, ALL_DESCENDANTS}
	/**
	A literal (Type.UNDEFINED, Type.STRING, Type.BOOLEAN, or Type.NUMBER) Json string/name/number/boolean/undefined.
	*/
	public enum Type {
		/**
		 * UNDEFINED is the type given to Json null nodes (see makeNullNode), so its value is null.
		 */
		UNDEFINED,/**A JSON object*/OBJECT,/**A JSON array*/ARRAY,/**A JSON string*/STRING,/**A JSON boolean*/BOOLEAN,/**A JSON number*/NUMBER,
	}
	
	JNode(JNode parent, String name, int nameQuoteType, Type type){
		this.name = name;
		this.nameQuoteType = nameQuoteType;
		this.parent = parent;
		this.type = type;
		this.value = null;
		this.quoteType = NQ;
	}
	
	JNode(JNode parent, String name, int nameQuoteType, Type type, Object value, int quoteType){
		this.parent = parent;
		this.name = name;
		this.nameQuoteType = nameQuoteType;
		this.type = type;
		this.value = value;
		this.quoteType = quoteType;
	}
	
	/**
	Set the value of this node. PRE: type can be appropriately set to the specified value
	@param value: the new value of this node
	*/
	public void setValue(Object value) throws LanrebexException {
		try {
			// A null value passes this cast, so null is accepted only by a STRING node and
			// rejected for every other type.
			String stringValue = (String) value;
			if(this.type != Type.STRING) throw new LanrebexException("JNode.setValue, invalid value for this Node type, value: " + value);
			this.value = value;
		} catch (ClassCastException ex) {
			try {
				Boolean booleanValue = (Boolean) value;
				if(this.type != Type.BOOLEAN) throw new LanrebexException("JNode.setValue, invalid value for this Node type, value: " + value);
				this.value = value;
			} catch (ClassCastException ex3) {
				try{
					// NUMBER nodes accept a Float, Integer or Double here, stored as its text like a
					// parsed number. Any other class falls through to the final throw.
					Float floatValue = (Float) value;
					if(this.type != Type.NUMBER) throw new LanrebexException("JNode.setValue, invalid value for this Node type, value: " + value);
					this.value = value.toString();
				} catch (ClassCastException ex4) {
					try{
						Integer intValue = (Integer) value;
						if(this.type != Type.NUMBER) throw new LanrebexException("JNode.setValue, invalid value for this Node type, value: " + value);
						this.value = value.toString();
					} catch (ClassCastException ex5) {
						try{
							Double doubleValue = (Double) value;
							if(this.type != Type.NUMBER) throw new LanrebexException("JNode.setValue, invalid value for this Node type, value: " + value);
							this.value = value.toString();
						} catch (ClassCastException ex6) {
							throw new LanrebexException("JNode.setValue, invalid value for this Node type, value: " + value);
						}
					}
				}
			}
		}
	}

	/**
	@return: true if this Json node does not represent a Json Object or Array, else false
	*/
	public boolean isPrimitive(){
		if(this.type == Type.UNDEFINED || this.type == Type.STRING || this.type == Type.BOOLEAN || this.type == Type.NUMBER) return true;
		else return false;
	}

	/**
	@return: true if this Json node is a value inside an Object, else false
	*/
	protected boolean isValue(){
		// A root node has no parent, so it is neither a value nor an item.
		if(this.parent == null) return false;
		if(this.parent.type == Type.OBJECT) return true;
		else return false;
	}

	/**
	@return: true if this Json node is an Array child, else false
	*/
	protected boolean isItem(){
		if(this.parent == null) return false;
		if(this.parent.type == Type.ARRAY) return true;
		else return false;
	}

	static JNode makeStringNode_Named(JNode parent, String name, int nameQuoteType, String value, int quoteType){
		return new JNode(parent, name, nameQuoteType, Type.STRING, value, quoteType);
	}

	static JNode makeStringNode_Unnamed(JNode parent, String value, int quoteType){
		String name = null;
		// -1 marks a node with no name, such as an array item.
		int nameQuoteType = -1;
		return new JNode(parent, name, nameQuoteType, Type.STRING, value, quoteType);
	}

	static JNode makeNumberNode_Named(JNode parent, String name, int nameQuoteType, String value){
		// Numbers are written without quotes, so the value quote type is -1.
		int quoteType = -1;
		return new JNode(parent, name, nameQuoteType, Type.NUMBER, value, quoteType);
	}

	static JNode makeNumberNode_Unnamed(JNode parent, String value){
		String name = null;
		int nameQuoteType = -1;
		int quoteType = -1;
		return new JNode(parent, name, nameQuoteType, Type.NUMBER, value, quoteType);
	}

	static JNode makeNullNode(JNode parent, String name, int nameQuoteType){
		return new JNode(parent, name, nameQuoteType, Type.UNDEFINED, null, -1);
	}

	static JNode makeBooleanNode(JNode parent, String name, int nameQuoteType, boolean value){
		return new JNode(parent, name, nameQuoteType, Type.BOOLEAN, value, -1);
	}

	/**
	Returns the first immediate child node that matches the query specified, else throws NotFound.
	@param query: a regular expression for the node name (optionally quoted and followed by a colon), and/or a Json object whose primitive values
	are regular expressions that the values of a matching object must match (null matches only null values, an unquoted empty value matches anything,
	and a key beginning with '(' is treated as a regular expression for the key)
	@return: the first matching node as a JNode on success, else throws NotFound if no match is found
	@throw NotFound: if no node matching the search query is found
	*/
	public JNode getFirst(String query) throws NotFound{
		Object[] queryComponents = queryToComponents("JNode.getFirst", query);
		Pattern namePat = (Pattern) queryComponents[0];
		Map<String, Pattern> attributePats = (Map<String, Pattern>) queryComponents[1];
		
		// Throwaway result container with no parent or name. Results are added with updateParent
		// false, so matched nodes keep their real parent.
		JNodes searchResults = new JNodes(null, null, -1);
		JNode.find(this, namePat, attributePats, searchResults, RETURN_FIRST_MATCH, SearchScope.IMMEDIATE_CHILDREN);
		try{
			// Results are added in depth-first order, so index 0 is the earliest match.
			return searchResults.get(0);
		} catch (NotFound nf){
			throw new NotFound("JNode.getFirst(String); not found: " + query);
		}
	}
	
	/**
	Returns the immediate child nodes that match the query specified.
	@param query: a regular expression for the node name (optionally quoted and followed by a colon), and/or a Json object whose primitive values
	are regular expressions that the values of a matching object must match (null matches only null values, an unquoted empty value matches anything,
	and a key beginning with '(' is treated as a regular expression for the key)
	@return: a JNode containing the search results. If no results are found, a 0-size JNode is returned.
	*/
	public JNode getEach(String query) throws NotFound {
		Object[] queryComponents = queryToComponents("JNode.getEach", query);
		Pattern namePat = (Pattern) queryComponents[0];
		Map<String, Pattern> attributePats = (Map<String, Pattern>) queryComponents[1];
		
		JNodes searchResults = new JNodes(null, null, -1);
		find(this, namePat, attributePats, searchResults, JNode.EXCLUDE_NESTED_MATCHES, SearchScope.IMMEDIATE_CHILDREN);
		return searchResults;
	}
	
	/**
	Returns the first descendant node (searched depth-first) that matches the query specified, else throws NotFound.
	@param query: a regular expression for the node name (optionally quoted and followed by a colon), and/or a Json object whose primitive values
	are regular expressions that the values of a matching object must match (null matches only null values, an unquoted empty value matches anything,
	and a key beginning with '(' is treated as a regular expression for the key)
	@return: the first matching node
	@throw NotFound: if no node matching the search query is found
	*/
	public JNode findFirst(String query) throws NotFound{
		Object[] queryComponents = queryToComponents("JNode.findFirst", query);
		Pattern namePat = (Pattern) queryComponents[0];
		Map<String, Pattern> attributePats = (Map<String, Pattern>) queryComponents[1];
		
		JNodes searchResults = new JNodes(null, null, -1);
		find(this, namePat, attributePats, searchResults, JNode.RETURN_FIRST_MATCH, SearchScope.ALL_DESCENDANTS);
		try{
			return searchResults.get(0);
		} catch (NotFound nf){
			throw new NotFound("JNode.findFirst; not found: " + query);
		}
	}
	
	/**
	Returns a JNodes containing (potentially zero) descendant nodes which matched the specified query. The children of a matching object or array
	are not searched.
	@param query: a regular expression for the node name (optionally quoted and followed by a colon), and/or a Json object whose primitive values
	are regular expressions that the values of a matching object must match (null matches only null values, an unquoted empty value matches anything,
	and a key beginning with '(' is treated as a regular expression for the key)
	@return: a JNode containing the search results. If no results are found, a 0-size JNode is returned
	*/
	public JNode findEach(String query) throws NotFound{
		Object[] queryComponents = queryToComponents("JNode.findEach", query);
		Pattern namePat = (Pattern) queryComponents[0];
		Map<String, Pattern> attributePats = (Map<String, Pattern>) queryComponents[1];
		
		JNodes searchResults = new JNodes(null, null, -1);
		find(this, namePat, attributePats, searchResults, JNode.EXCLUDE_NESTED_MATCHES, SearchScope.ALL_DESCENDANTS);
		return searchResults;
	}
	
	/**
	Returns a JNodes containing (potentially zero) JNode which matched the specified query. If obj or array nodes contain objects or array objects that match
	the supplied query, those objects will also be added to the search results, and then their children will be searched.
	@param query: a regular expression for the node name (optionally quoted and followed by a colon), and/or a Json object whose primitive values
	are regular expressions that the values of a matching object must match (null matches only null values, an unquoted empty value matches anything,
	and a key beginning with '(' is treated as a regular expression for the key)
	@return: a JNode containing the search results. If no results are found, a 0-size JNode is returned.
	*/
	public JNode findEvery(String query) throws NotFound{
		Object[] queryComponents = queryToComponents("JNode.findEvery", query);
		Pattern namePat = (Pattern) queryComponents[0];
		Map<String, Pattern> attributePats = (Map<String, Pattern>) queryComponents[1];
		
		JNodes searchResults = new JNodes(null, null, -1);
		find(this, namePat, attributePats, searchResults, JNode.INCLUDE_NESTED_MATCHES, SearchScope.ALL_DESCENDANTS);
		return searchResults;
	}
	
	private static Object[] queryToComponents(String callerName, String query){
		Pattern namePat = null;
		Map<String, Pattern> attributePats = null;
		Object[] results = new Object[2];
		
		// Forms accepted: "name", "name:", "'name'", "\"name\"", "{...}" or "name{...}". For
		// example "item:{\"id\":\"4.*\"}" gives a name pattern "item" and one attribute pattern,
		// id -> "4.*".
		query = query.trim();
		JNode queryNode = null;
		String nameStr = null;
		if(query.startsWith("{")){
			// A query made only of an object leaves nameStr null, so any name matches, including
			// no name.
			queryNode = UserAgent.parseJSON(query);
		} else{
			int braceIndex = query.indexOf('{');
			if(braceIndex == -1){
				queryNode = null;
				// A trailing colon is dropped first so that a quoted name like "'foo':" is still
				// unquoted below.
				if(query.endsWith(":")) query = query.substring(0, query.length() - 1).trim();
				if((query.startsWith("\"") && query.endsWith("\"")) || (query.startsWith("'") && query.endsWith("'"))){
					nameStr = query.substring(1, query.length() - 1);
				} else nameStr = query;
				
			} else{
				String objStr = query.substring(braceIndex);
				queryNode = UserAgent.parseJSON(objStr);
				nameStr = query.substring(0, braceIndex).trim();
				if(nameStr.endsWith(":")) nameStr = nameStr.substring(0, nameStr.length() - 1).trim();
				if((nameStr.startsWith("\"") && nameStr.endsWith("\"")) || (nameStr.startsWith("'") && nameStr.endsWith("'"))) nameStr = query.substring(1, nameStr.length() - 1);
			}
		}
		// Always a map, never null. It stays empty when the query has no object part, and then any
		// node passes the attribute check.
		attributePats = new HashMap<String, Pattern>();
		if(queryNode != null){
			Iterator<JNode> queryChildren = queryNode.iterator();
			while(queryChildren.hasNext()){
				JNode queryChild = queryChildren.next();
				String queryChildName = queryChild.getName();
				// Nested objects or arrays in the query object are ignored. Only primitive values
				// become patterns.
				if(queryChild.isPrimitive() == false) continue;
				else{
					Pattern valuePat = null;
					String value = queryChild.toString();
					// A Json null maps to a null pattern, which requires the target value to be
					// null.
					if(queryChild.getType() == Type.UNDEFINED) valuePat = null;
					else if(queryChild.getType() == Type.STRING && queryChild.getQuoteType() == JNode.NQ && value.equals("")) valuePat = Pattern.compile("(?i).*");
					else valuePat = Pattern.compile(value);
					// An unquoted empty value matches any value. Every other value is compiled as
					// a regex, which must match the whole value string.
					attributePats.put(queryChildName, valuePat);
				}
			}
		}
		// Name patterns also use matches(), so "foo" does not match "foobar" but "foo.*" does.
		namePat = nameStr == null ? null : Pattern.compile(nameStr);
		results[0] = namePat;
		results[1] = attributePats;
		return results;
	}
	
	private static void find(JNode node, Pattern targetNodeNameRx, Map<String, Pattern> attributePats, JNodes searchResults, final short searchType, final SearchScope scopeType){
		Iterator<JNode> children = node.iterator();
		while(children.hasNext()){
			boolean found = false;
			JNode currentChild = children.next();
			if(currentChild.getType() == Type.OBJECT){
				Obj currentObj = (Obj) currentChild;
				// Unnamed nodes (array items) can match only when the query has no name part.
				if((targetNodeNameRx == null || (currentObj.getName() != null && targetNodeNameRx.matcher(currentObj.getName()).matches())) && attributesMatch(attributePats, currentObj)){
					if(searchType == JNode.EXCLUDE_NESTED_MATCHES){
						searchResults.add(currentObj, false);
						// Marks the object as found so its children are not searched below. This
						// is what keeps nested matches out of findEach results.
						found = true;
					} else if(searchType == JNode.INCLUDE_NESTED_MATCHES){
						searchResults.add(currentObj, false);
					} else if(searchType == JNode.RETURN_FIRST_MATCH){
						searchResults.add(currentObj, false);
						// Ends the scan at this level only. A caller higher up keeps looping, so
						// later nodes can still be appended, but index 0 stays the first match.
						return;
					}
				}
				// Immediate-children scopes never recurse.
				if(found == false && scopeType == SearchScope.ALL_DESCENDANTS) find(currentObj, targetNodeNameRx, attributePats, searchResults, searchType, scopeType);
			} else if(currentChild.getType() == Type.ARRAY){
				JNodes currentArr = (JNodes) currentChild;
				if((targetNodeNameRx == null || (currentArr.getName() != null && targetNodeNameRx.matcher(currentArr.getName()).matches())) && attributesMatch(attributePats, currentArr)){
					if(searchType == JNode.EXCLUDE_NESTED_MATCHES){
						searchResults.add(currentArr, false);
						found = true;
					} else if(searchType == JNode.INCLUDE_NESTED_MATCHES){
						searchResults.add(currentArr, false);
					} else if(searchType == JNode.RETURN_FIRST_MATCH){
						searchResults.add(currentArr, false);
						return;
					}
				}
				if(found == false && scopeType == SearchScope.ALL_DESCENDANTS) find(currentArr, targetNodeNameRx, attributePats, searchResults, searchType, scopeType);
			} else{
				JNode currentPrim = currentChild;
				if((targetNodeNameRx == null || (currentPrim.getName() != null && targetNodeNameRx.matcher(currentPrim.getName()).matches())) && attributesMatch(attributePats, currentPrim)){
					if(searchType == JNode.EXCLUDE_NESTED_MATCHES) searchResults.add(currentPrim, false);
					else if(searchType == JNode.INCLUDE_NESTED_MATCHES) searchResults.add(currentPrim, false);
					else if(searchType == JNode.RETURN_FIRST_MATCH){
						searchResults.add(currentPrim, false);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Primitives and arrays have no keys, so any non-empty attribute query rules them out.
	 */
	private static boolean attributesMatch(Map<String, Pattern> attributePats, JNode primNode){ if(attributePats != null && attributePats.size() != 0) return false; else return true; }
	
	private static boolean attributesMatch(Map<String, Pattern> attributePats, JNodes nodes){ if(attributePats != null && attributePats.size() != 0) return false; else return true; }
	
	private static boolean attributesMatch(Map<String, Pattern> attributePats, Obj obj){
		if(attributePats == null || attributePats.size() == 0) return true;
		// A key that cannot be found throws NotFound below, which is turned into a false result.
		if(obj.getType() != Type.OBJECT) return false;
		Iterator<String> keys = attributePats.keySet().iterator();
		try{
			while(keys.hasNext()){
				String attName = keys.next();
				Pattern attValuePat = attributePats.get(attName);
				JNode valueNode = getFromObj(obj, attName);
				// A null pattern requires the value node to be a Json null.
				if(attValuePat == null){
					if(valueNode.getType() == Type.UNDEFINED) continue;
					else return false;
				} else if(valueNode.isPrimitive()){
					String valueStr = valueNode.toString();
					if(attValuePat.matcher(valueStr).matches() == false) return false;
					else continue;
				} else{
					// A nested object or array value is not compared, so the key only has to
					// exist.
					continue;
				}
			}
			return true;
		} catch(NotFound ex){ return false; }
	}
	
	private static JNode getFromObj(Obj targetObj, String key) throws NotFound{
		// A key starting with '(' is a regex over the key names, e.g. "(id|key)". The first
		// matching key in the object's key order is used, and if no key matches, NotFound is
		// thrown.
		if(key.startsWith("(")){
			Pattern keyPat = Pattern.compile(key);
			Iterator<String> attributes = targetObj.keys();
			while(true){
				if(attributes.hasNext()){
					String attribute = attributes.next();
					if(keyPat.matcher(attribute).matches()) return targetObj.get(attribute);
				} else throw new NotFound("");
			}
		} else return targetObj.get(key);
	}
	
	/**
	@return: this Json Node's immediate parent, else null if this node is the root node
	*/
	public JNode getParent(){ return this.parent; }
	
	/**
	@return: the type of this Json Node, e.g. Type.STRING
	*/
	public Type getType(){ return this.type; }
	
	/**
	@return: this Json Node's name, else null if this node has no name.
	*/
	public String getName(){ return this.name; }
	
	/**
	 * -1 for unnamed nodes, else NQ, SQ or DQ.
	 */
	int getNameQuoteType(){ return this.nameQuoteType; }
	
	/**
	Gets a child node of this object by name. An object is a set of name:value pairs. No other node types have named elements.
	@param name: the name of the node, as a String
	@return: the requested JNode
	@throw NotFound: if the specified node could not be found
	*/
	public JNode get(String name) throws NotFound{ throw new NotFound("JNode.get(String), invalid operation for node type, type: " + type); }

	/**
	Gets an item by index. An array is a set of items that have no names. No other node types have array elements (items).
	@param index: the index of the requested item
	@return: the requested JNode
	@throw NotFound: if the specified node could not be found
	*/
	public JNode get(int index) throws NotFound{ throw new NotFound("JNodes.get(int), invalid operation for node type, type: " + type); }

	/**
	@return: the number of child nodes, or -1 for a leaf node
	*/
	public int size(){ return -1; }

	/**
	Adds a child node. No effect if the calling node is a leaf node. E.g. String nodes have no children.
	@param item: The node to add.
	*/
	void add(JNode item){}

	int getQuoteType(){ return this.quoteType; }

	/**
	@return: the value of this node as a string
	*/
	public String toString(){ return value + ""; }

	/**
	 * Values inside an object are not indented because they follow their name on the same line.
	 * Objects and arrays delegate and ignore trailNewline.
	 */
	String toJSON(int indentSize, boolean trailComma, boolean trailNewline, boolean isSearchResult){
		StringBuilder sb = new StringBuilder();
		if(this.type == Type.UNDEFINED){
			if(isValue() == false) appendIndents(sb, indentSize);
			sb.append("null");
			if(trailComma) sb.append(",");
			if(trailNewline) sb.append("\n");
		} else if(this.type == Type.STRING){
			if(isValue() == false) appendIndents(sb, indentSize);
			// The string is wrapped in double quotes, whatever its original quote type; its double quotes are escaped.
			sb.append("\"" + String.valueOf(value).replace("\"", "\\\"") + "\"");
			if(trailComma) sb.append(",");
			if(trailNewline) sb.append("\n");
		} else if(this.type == Type.BOOLEAN){
			if(isValue() == false) appendIndents(sb, indentSize);
			sb.append(this.value);
			if(trailComma) sb.append(",");
			if(trailNewline) sb.append("\n");
		} else if(this.type == Type.NUMBER){
			if(isValue() == false) appendIndents(sb, indentSize);
			sb.append(this.value);
			if(trailComma) sb.append(",");
			if(trailNewline) sb.append("\n");
		} else if(this.type == Type.OBJECT){
			Obj obj = (Obj) this;
			return obj.toJSON(indentSize, trailComma, isSearchResult);
		} else if(this.type == Type.ARRAY){
			JNodes arr = (JNodes) this;
			return arr.toJSON(indentSize, trailComma, isSearchResult);
		}
		return sb.toString();
	}	
	
	private void appendIndents(StringBuilder sb, int indentSize){	for(int i = 0;i < indentSize;i++) sb.append(" "); }
	
	/**
	 * Throws ClassCastException unless the value is a Boolean.
	 */
	public boolean toBoolean(){ return ((Boolean) this.value).booleanValue(); }
	
	/**
	@return: this Value as an int, else throws ArithmeticException if the value has a fractional part or does not fit in an int
	*/
	public int toInt(){
		// The numeric value must be stored as a String. For example "3.0" gives 3, while "3.5" or
		// "3000000000" throw ArithmeticException.
		BigDecimal bd = new BigDecimal((String) this.value);
		return bd.intValueExact();
	}
	
	/**
	@return: this Value as a float
	*/
	public float toFloat(){
		BigDecimal bd = new BigDecimal((String) this.value); 
		return bd.floatValue();
	}
	
	/**
	@return: this Value as a double
	*/
	public double toDouble(){
		BigDecimal bd = new BigDecimal((String) this.value); 
		return bd.doubleValue();
	}
	
	/**
	@return: this Value as a long
	*/
	public long toLong(){
		BigDecimal bd = new BigDecimal((String) this.value);
		// longValue drops any fractional part, and on overflow keeps only the low 64 bits without
		// throwing.
		return bd.longValue();
	}
	
	// Leaf nodes have no children, so their iterator is empty; node types with children override this.
	public Iterator<JNode> iterator(){ return java.util.Collections.emptyIterator(); }
}
