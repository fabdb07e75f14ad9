/*
 * Turns a stream of parser events into Element, Text and Comment nodes and hands them to a
 * DOMBuilder. Each startOf... call points currentToken at one reusable buffer, put appends
 * characters to it, and the matching endOf... call reads the buffer, builds a node and clears the
 * buffer. Closing tags are passed to the DOMBuilder by name as soon as the name ends, and any
 * attributes after them go to a placeholder element that is never added. Opening tags are added
 * only in endOfElement, after their attributes are set and, when a Dtd and base URL are present,
 * after URI attributes are made absolute.
 */
package com.lanrebex;

import com.lanrebex.util.IOUtil;

class NodeBuilder {

		// debugging:
	private boolean showDebugging = false;

	/**
	 * Receives every finished node and close-tag name; reset clears it as well as this object's
	 * buffers.
	 */
	private DOMBuilder builder;
	/**
	 * While null, no URL rewriting happens; an absolute http(s) href on a base tag replaces it
	 * mid-parse, and reset leaves it unchanged.
	 */
	private String baseUrl = null;
	
		// used with tagType:
	static final short OPEN_OR_EMPTY_TAG = 0;
	static final short CLOSE_TAG = 2;
	/**
	 * endOfElement compares this with its tokenCount argument, not with tagType, so a count of 3
	 * marks the element as self-closing.
	 */
	static final short EMPTY_TAG = 3;

		// token types:
	private static final int KEYWORD = 0x01;
	private static final int NAME = 0x02;	
	
	private StringBuilder tagName;
	private String tagNameStr;
	private int tagType;
	private StringBuilder attName;
	private String attNameStr;
	private StringBuilder attType;
	private StringBuilder attValue;
	private int attValueType;
	private StringBuilder comment;
	private StringBuilder text;
	private String[] uriAttrNames;
	private StringBuilder lastAttName;

	private boolean termIsValid;
	private Element currentElement;
	/**
	 * Attributes of closing tags are written here so they never reach the tree; reset replaces it
	 * with a fresh element.
	 */
	private Element bogusElement;
	private Text currentText;
	private Comment currentComment;
	/**
	 * Null after reset, so put fails until some startOf... call has chosen a buffer.
	 */
	private StringBuilder currentToken;
	private Dtd dtd = null;
	private boolean wasTruncated = false;

	/**
	 * The builder must exist before reset runs, because reset calls builder.reset.
	 */
	public NodeBuilder(Dtd dtd){
		this.dtd = dtd;
		builder = new DOMBuilder(dtd);
		reset();
	}

	public void setWasTruncated(){
		builder.setWasTruncated();
	}
	
	public void setBaseUrl(String baseUrl){
		this.baseUrl = baseUrl;
	}
	
	public void setDtd(Dtd dtd){
		this.dtd = dtd;
	}

	public Dtd getDtd(){
		return builder.getDtd();
	}
	
	public DOMBuilder getDOMBuilder(){
		return builder;
	}

	public void reset(){
		builder.reset();
		tagName = new StringBuilder();
		tagNameStr = null;
		attName = new StringBuilder();
		attNameStr = null;
		attType = new StringBuilder();
		attValue = new StringBuilder();
		comment = new StringBuilder();
		text = new StringBuilder();
		uriAttrNames = null;
		lastAttName = null;
		currentElement = null;
		bogusElement = new Element("#BOGUS", Element.OPEN_TAG);
		currentText = null;
		currentComment = null;
		currentToken = null;
	}

	/**
	 * Format 1 counts as an XML hint and 2 as an HTML hint; any other value is ignored.
	 */
	public void nativeFormatHint(short format){
		if(format == 1)
			builder.xmlFormatHints++;
		else if (format == 2)
			builder.htmlFormatHints++;
	}
	
	public void setLogPage(boolean isLogPage){
		builder.setLogPage(isLogPage);
	}

	private void resetElementName(){
		tagName.setLength(0);
	}

	private void resetAttName(){
		attName.setLength(0);
	}

	private void resetAttValue(){
		attValue.setLength(0);
	}

	private void resetComment(){
		comment.setLength(0);
	}

	private void resetText(){
		text.setLength(0);
	}

	public void put(String str){
		currentToken.append(str);
	}

	public void put(char character){
		currentToken.append(character);
	}
	
	public void startOfDocument(){

	}
	
	public void startOfElement(){
		tagType = OPEN_OR_EMPTY_TAG;
	}
	
	public void startOfClosingElement(){
		tagType = CLOSE_TAG;
	}

	public void startOfElementName(){
		currentToken = tagName;
	}

	/**
	 * Only opening tags get an element here; closing tags are closed by name at once, and any
	 * other tagType is only reported.
	 */
	public void endOfElementName(){
		tagNameStr = tagName.toString();
		if(tagType == CLOSE_TAG){
			currentElement = bogusElement;
			builder.closeTag(tagNameStr);
		}
		else if(tagType == OPEN_OR_EMPTY_TAG)
			currentElement = new Element(tagNameStr, Element.OPEN_TAG);
		else IOUtil.report("NodeBuilder.endOfElementName; invalid tag type; tagType: "+tagType);
	}

	public void startOfAttributeName() {
		currentToken = attName;
	}

	/**
	 * Leading slashes are stripped while more than one character remains, so "//id" becomes "id"
	 * but "/" stays "/".
	 */
	public void endOfAttributeName() {
		attNameStr = attName.toString();
		termIsValid = true;
		lastAttName = attName;
		while(attNameStr.startsWith("/")&&attNameStr.length()>1)
			attNameStr = attNameStr.substring(1);
		currentElement.setAttributeName(attNameStr);
		resetAttName();
	}

	public void startOfNQAttributeValue() {
		attValueType = Attribute.NQ;
		currentToken = attValue;
	}

	public void startOfSQAttributeValue() {
		attValueType = Attribute.SQ;
		currentToken = attValue;
	}

	public void startOfDQAttributeValue() {
		attValueType = Attribute.DQ;
		currentToken = attValue;
	}

	/**
	 * An attValueType other than NQ, SQ or DQ sets no value, though the buffer is still cleared.
	 */
	public void endOfAttributeValue() {
		String attValueStr = attValue.toString();
		switch(attValueType){
			case Attribute.NQ: currentElement.setAttributeValue(attValueStr, Attribute.NQ); break;
			case Attribute.SQ: currentElement.setAttributeValue(attValueStr, Attribute.SQ); break;
			case Attribute.DQ: currentElement.setAttributeValue(attValueStr, Attribute.DQ); break;
		}
		resetAttValue();
	}

	public void startOfText() {
		currentToken = text;
	}

	/**
	 * Empty text creates no node; the buffer is already empty in that case, so it needs no reset.
	 */
	public void endOfText() {
		String textStr = text.toString();
		if(textStr.length()>0){
			currentText = new Text(textStr);
			builder.add(currentText);
			resetText();
		}
	}

	public void startOfComment() {
		currentToken = comment;
	}

	/**
	 * Comments, irregular comments, doctypes, processing instructions and CDATA all share the
	 * comment buffer and differ only in the Comment kind given.
	 */
	public void endOfComment() {
		currentComment = new Comment(comment.toString(), Comment.REGULAR);
		builder.add(currentComment);
		resetComment();	
	}

	public void startOfCommentIrregular() {
		currentToken = comment;		
	}

	public void endOfCommentIrregular() {
		currentComment = new Comment(comment.toString(), Comment.IRREGULAR);
		builder.add(currentComment);
		resetComment();
	}

	public void startOfDoctype() {
		currentToken = comment;		
	}

	public void endOfDoctype() {
		// Only one leading whitespace character is removed, so " html" becomes "html" but "  html"
		// keeps one space.
		String comStr = comment.toString().replaceAll("^\\s","");
		currentComment = new Comment(comStr, Comment.DOCTYPE);
		builder.add(currentComment);
		resetComment();
	}

	public void startOfProcessingInstruction() {
		currentToken = comment;		
	}

	public void endOfProcessingInstruction() {
		String comStr = comment.toString();
		currentComment = new Comment(comStr, Comment.PROCESSING_INSTRUCTION);
		builder.add(currentComment);
		resetComment();
	}

	public void startOfCDATA() {
		currentToken = comment;		
	}

	public void endOfCDATA() {
		String comStr = comment.toString();
		currentComment = new Comment(comStr, Comment.CDATA);
		builder.add(currentComment);
		resetComment();
	}	
	
	public void endOfElement(int tokenCount) {
		// Only opening or empty tags are added; for closing tags this method just clears the name
		// buffer.
		if(tagType == OPEN_OR_EMPTY_TAG){
			if(tokenCount == EMPTY_TAG)
				currentElement.setTagType(Element.EMPTY_TAG);
			short componentHint = DOMBuilder.NO_HINT;
			if(dtd != null){
				if(tagNameStr.equalsIgnoreCase("meta"))
					componentHint = DOMBuilder.META_HINT;
				if(baseUrl != null){		
					if(tagNameStr.equalsIgnoreCase("base")){
						// A base element is never rewritten itself; it only updates baseUrl for
						// the elements that follow it.
						String href = currentElement.getAtString("href");
						if(href.toLowerCase().startsWith("http"))
							baseUrl = href;// only accept absolute http(s) base urls
					}
					else{
						// The Dtd supplies the names of this element's URI attributes; each one
						// present is resolved against baseUrl.
						uriAttrNames = dtd.getUriAttrs(currentElement, Dtd.URI_ATT);
						if(uriAttrNames != null){
							String metaTimeDelay = "0";
							for(String uriAttrName : uriAttrNames){
								Attribute att = currentElement.getAttribute(uriAttrName);
								if(att != null){
									String attValueStr = att.getValue();
									boolean isMetaRedirectValue = false;
									if(uriAttrName.equals("content")){
										if(attValueStr != null){// <meta http-equiv="refresh" content="0;url=...">
											int semiColonPos = attValueStr.indexOf(';');
											int equalsPos = attValueStr.indexOf('=');
											// Only http-equiv="refresh" contents are rewritten;
											// refresh values lacking ';', '=' or anything after
											// '=' are left unchanged. For "5; url='/a'" the delay
											// is "5", and the quoted "/a" is unwrapped, made
											// absolute and rebuilt as "5;url=...".
											if(semiColonPos == -1 || equalsPos == -1 || attValueStr.length()<=equalsPos+1
													|| !currentElement.getAtString("http-equiv").equalsIgnoreCase("refresh"))
												continue;
											isMetaRedirectValue = true;
											metaTimeDelay = attValueStr.substring(0,semiColonPos).trim();
											attValueStr = attValueStr.substring(equalsPos+1).trim();
											boolean squoted = attValueStr.startsWith("'")&&attValueStr.endsWith("'");
											boolean dquoted = attValueStr.startsWith("\"")&&attValueStr.endsWith("\"");
											if((squoted || dquoted) && attValueStr.length() > 1)
												attValueStr = attValueStr.substring(1,attValueStr.length()-1);
										}	
									}
									// If resolving throws, the exception is swallowed before
									// setValue, so the attribute keeps its original value.
									try{ 
										attValueStr = UserAgent.toAbsoluteUrl(baseUrl,attValueStr);
										if(isMetaRedirectValue)
											attValueStr = metaTimeDelay+";url="+attValueStr;
										att.setValue(attValueStr);
									}catch(Exception e){}
								}
							}
						}									
					}
				}
			}//end if dtd != null
			// Added only after attributes and URL rewriting are done, so the builder sees the
			// final attribute values.
			builder.add(currentElement,componentHint);
		}
		resetElementName();
	}

	/**
	 * Finishes the tree through the DOMBuilder.
	 */
	public void endOfDocument() {
		builder.close();
		if(showDebugging)
			System.out.println("endOfDocument");
	}
	
	public void setDocumentSize(int size){
		builder.setDocumentSize(size);
	}
}
