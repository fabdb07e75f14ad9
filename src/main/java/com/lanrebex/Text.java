package com.lanrebex;

import com.lanrebex.util.IOUtil;

/**
 * User facing Text Object.
 * 
 */


public class Text extends Node{

	
	String textValue;
	
	
	/**
	 * Instantiates a new Text node holding the given text.
	 */
	
	public Text(String textString){
		super( TEXT_TYPE );
		// There is no null check here, unlike setValue, so a null passed in stays and getValue and
		// toString return null.
		textValue = textString;
	}
	

	/**
	 * Gets the value of the text node.
	 * <p>
	 * <i>User API method.</i>
	 *	
	 * @return the string value of the text node
	 */
	
	public String getValue(){
		return textValue;
	}
	
	
	/**
	 * Sets the value of the text node.
	 * A null value is reported and leaves the current value unchanged.
	 * <p>
	 * <i>User API method.</i>
	 * 
	 * @param textValue the replacement text
	 *
	 */
	
	public void setValue(String textValue){
		if (textValue== null)
			IOUtil.report("Text.setValue; null parameter; textValue: null");
		else
			this.textValue= textValue;
	}
	
	
	/**
	 * Returns text value 
	 * <p>
	 * <i>User API method.</i>
	 * <p>
	 * @return the string value of the text node
	 */
		
	public String toString(){
		return getValue();
	}
	
	
	/** 
	 * Returns same output as <code>toString()</code>
	 */

	String toXMLString(){
		// The text is returned as is, with no XML escaping applied here.
		return toString();
	}
}
