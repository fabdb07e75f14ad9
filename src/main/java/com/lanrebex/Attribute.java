package com.lanrebex;

/** Attribute of an Element represents a name-value pair in the opening tag of an Element.
 *If there is no value portion, then name is only returned for toString() and toXMLString().
 * 
 */
class Attribute extends Node implements Cloneable {
	/** Indicates that the attribute value was not quoted.
	 * 
	 */
	public static final short NQ = 1;
	/** Indicates that the attribute value was quoted with single quotes /''.
	 * 
	 */
	public static final short SQ = 2;
	/** Indicates that the attribute value was quoted with double quotes /"".
	 * 
	 */
	public static final short DQ = 3;
	private String name;
	private String value;
	private short quoteType;

	/** Construct Attribute from given params. Sets the parent as given.
	 * Sets the attribute name and value with params name and value.
	 * quotetype can be NQ(1), SQ(2), DQ(3).
	 * 
	 * @param parent
	 * @param name
	 * @param value
	 * @param quoteType
	 */
	public Attribute(Element parent, String name, String value, short quoteType) {
		// The copy keeps the same parent as the original, and name and value are shared String
		// references.
		super(ATTRIBUTE_TYPE);
		setParent(parent);
		this.name = name;
		this.value = value;
		this.quoteType = quoteType;
	}

	/** Return the quoteType
	 * 
	 * @return
	 */
	public short getQuoteType() {
		return quoteType;
	}

	/** Set the quoteType with given value.
	 * 
	 * @param quoteType
	 */
	public void setQuoteType(short quoteType) {
		this.quoteType = quoteType;
	}

	/* (non-Javadoc)
	 * @see com.lanrebex.Node#clone()
	 */
	@Override
	public Object clone() {
		// The copy points at the same parent element, but the constructor never adds it to that
		// parent.
		return new Attribute(getParent(), this.name, this.value, this.quoteType);
	}

	/** Return the attribute name.
	 * 
	 * @return
	 */
	public String getName() {
		return this.name;
	}

	/** Return the attribute value.
	 * 
	 * @return
	 */
	public String getValue() {
		return this.value;
	}
	/** set value 
	 *     */ 
	void setValue(String value) {
		this.value = value;
	}

	/** Returns the value of this Attribute, quoted according to its quoteType.
	 * 
	 * @return
	 */
	public String getQuotedHTMLValue() {
		// Any quoteType other than SQ or DQ returns the bare value, the same as NQ. The value is
		// inserted as is, so a quote character inside it is not escaped.
		switch (this.quoteType) {
		case Attribute.NQ:
			return this.value;
		case Attribute.SQ:
			return "'" + this.value + "'";
		case Attribute.DQ:
			return "\"" + this.value + "\"";
		default:
			return this.value;
		}
	}

	/** Return quoted XML value; unquoted values get double quotes; null for a bare attribute.
	 * 
	 * @return
	 */
	public String getQuotedXMLValue() {
		// Unlike the HTML form, NQ values are wrapped in double quotes here; an unknown quoteType
		// still returns the bare value.
		if (this.value == null) return null;
		switch (this.quoteType) {
		case Attribute.NQ:
			return "\"" + this.value + "\"";
		case Attribute.SQ:
			return "'" + this.value + "'";
		case Attribute.DQ:
			return "\"" + this.value + "\"";
		default:
			return this.value;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanrebex.Node#toString()
	 */
	@Override
	public String toString() {
		// A null value means a bare attribute such as checked, so only the name is written and no
		// '=' follows. For example, id with value x and DQ gives id="x".
		if (this.value != null) {
			return this.name + "=" + this.getQuotedHTMLValue();
		} else {
			return this.name;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanrebex.Node#toXMLString()
	 */
	@Override
	public String toXMLString() {
		// Same rule as toString(), but with XML quoting, so id with value x and NQ gives id="x".
		if (this.value != null) {
			return this.name + "=" + this.getQuotedXMLValue();
		} else {
			return this.name;
		}
	}
}
