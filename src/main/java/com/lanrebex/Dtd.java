/*
 * A contract for tag nesting, closing kinds and which element attributes carry URIs.
 */
package com.lanrebex;

interface Dtd {
	
	public short getType(String tagName);
	
	public boolean isValidChild(String parentTagName, String childTagName);
	
	short URI_ATT = 1;		short URI_ATT_LOC = 2;	short URI_ATT_FRAMESRC = 3;
	public String[] getUriAttrs(Element el, short uriAttType);
	
	public String getFramesrcAttr(Element el);

}
