/*
 * Answers HTML nesting and URI-attribute questions from static tables that the static initializer
 * fills once. The elements map, built from the inline, block and combined blockOrInline name sets,
 * gives each upper-cased tag its closing kind and allowed children, and getType and isValidChild
 * read it. Three maps keyed by lower-case element name list the attributes holding URIs, and
 * getUriAttrs and getFramesrcAttr read them. Every instance shares these tables, so all instances
 * give the same answers.
 */
package com.lanrebex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class DefaultDtd implements Dtd {

	
	private static final String DIV = "DIV", TR = "TR", TD = "TD", TH = "TH";
	
	public DefaultDtd() {
	}
	
	/**
	 * Lookup is by upper-cased name because every key in elements is upper case. A tag with no
	 * entry, such as SPAN, counts as REQUIRED_OPEN_AND_CLOSE.
	 */
	public short getType(String tagName) {
		DtdElement dtdElement = elements.get(tagName.toUpperCase());
		if (dtdElement == null) return DtdElement.REQUIRED_OPEN_AND_CLOSE;
		else return dtdElement.getType();
	}

	/**
	 * These instance fields carry the same values as the interface constants, so passing either
	 * selects the same branch in getUriAttrs.
	 */
	short URI_ATT = 1;		short URI_ATT_LOC = 2;		short URI_ATT_FRAMESRC = 3;
	/**
	 * Returns null when nothing applies. Any type other than URI_ATT or URI_ATT_LOC,
	 * URI_ATT_FRAMESRC included, yields null, because frame sources come from getFramesrcAttr.
	 */
	public String[] getUriAttrs(Element el, short uriAttType) {
		if (uriAttType == URI_ATT) { //plain old uri attribute
			return uriAtts.get(el.getName().toLowerCase());
		} else if (uriAttType == URI_ATT_LOC) {
			String elName = el.getName();
			// The name is compared as given, so only a lower-case link takes this branch, and
			// other spellings fall to the general lookup. Here the list applies only when rel is
			// exactly stylesheet or icon in any letter case, so rel="preload" gives null.
			if (elName.equals("link")) {
				String rel = el.getAtString("rel");
				if (rel.matches("(?i)(stylesheet|icon)")) {
					return uriAttsLoc.get(elName);
				}
				return null;
			} else {
				return uriAttsLoc.get(el.getName().toLowerCase());
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the one source attribute for frame and iframe, and null for any other name.
	 */
	public String getFramesrcAttr(Element el) {
		return uriAttsFramesrc.get(el.getName().toLowerCase());
	}

	/**
	 * Tags absent from this map are unrestricted in isValidChild.
	 */
	private static final HashMap<String, DtdElement> elements = new HashMap<String, DtdElement>();
	private static final HashSet<String> inline = new HashSet<String>(80);
	private static final HashSet<String> block = new HashSet<String>(60);
	/**
	 * The child set for P, DT, DD, LI, TD, TH and OPTION.
	 */
	private static final HashSet<String> blockOrInline = new HashSet<String>(140);
	/**
	 * uriAttsLoc lacks area, meta, frame, a, form and the iframe SRC entry that uriAtts has.
	 */
	private static final Map<String, String[]> uriAtts;
	private static final Map<String, String[]> uriAttsLoc;
	private static final Map<String, String> uriAttsFramesrc;

	static {
		inline.add("TT");
		inline.add("I");
		inline.add("B");
		inline.add("U");
		inline.add("S");
		inline.add("STRIKE");
		inline.add("BIG");
		inline.add("SMALL");
		inline.add("EM");
		inline.add("STRONG");
		inline.add("DFN");
		inline.add("CODE");
		inline.add("SAMP");
		inline.add("KBD");
		inline.add("VAR");
		inline.add("CITE");
		inline.add("ABBR");
		inline.add("ACRONYM");
		inline.add("A");
		inline.add("IMG");
		inline.add("APPLET");
		inline.add("OBJECT");
		inline.add("FONT");
		inline.add("BASEFONT");
		inline.add("BR");
		inline.add("SCRIPT");
		inline.add("MAP");
		inline.add("Q");
		inline.add("SUB");
		inline.add("SUP");
		inline.add("SPAN");
		inline.add("BDO");
		inline.add("IFRAME");
		inline.add("INPUT");
		inline.add("SELECT");
		inline.add("TEXTAREA");
		inline.add("LABEL");
		inline.add("BUTTON");
		inline.add("BDI");
		inline.add("MARK");
		inline.add("METER");
		inline.add("PROGRESS");
		inline.add("RP");
		inline.add("RT");
		inline.add("TIME");
		inline.add("WBR");
		
		block.add("P");
		block.add("LI");
		block.add("H1");
		block.add("H2");
		block.add("H3");
		block.add("H4");
		block.add("H5");
		block.add("H6");
		block.add("UL");
		block.add("OL");
		block.add("DIR");
		block.add("MENU");
		block.add("PRE");
		block.add("DL");
		block.add("DIV");
		block.add("CENTER");
		block.add("NOSCRIPT");
		block.add("NOFRAMES");
		block.add("BLOCKQUOTE");
		block.add("FORM");
		block.add("ISINDEX");
		block.add("HR");
		block.add("TABLE");
		block.add("FIELDSET");
		block.add("ADDRESS");

		block.add("ARTICLE");
		block.add("ASIDE");
		block.add("DETAILS");
		block.add("DIALOG");
		block.add("FIGCAPTION");
		block.add("FIGURE");
		block.add("FOOTER");
		block.add("HEADER");
		block.add("MAIN");
		block.add("MENU");
		block.add("MENUITEM");
		block.add("NAV");
		block.add("RUBY");
		block.add("SECTION");
		block.add("SUMMARY");
		
		block.add("NOBR");
		block.add("SPACER");
		block.add("STYLE");
		block.add("SCRIPT");
		blockOrInline.addAll(block);
		blockOrInline.addAll(inline);
		
		uriAtts = new HashMap<String, String[]>(14);
		uriAtts.put("area", new String[]{"href"});
		uriAtts.put("link", new String[]{"Href"});
		uriAtts.put("img", new String[]{"Src", "Usemap"});
		uriAtts.put("meta", new String[]{"content"});
		uriAtts.put("frame", new String[]{"SRC"});
		
		uriAtts.put("a", new String[]{"href"});
		uriAtts.put("form", new String[]{"action"});
		uriAtts.put("iframe", new String[]{"SRC", "Longdesc"});
		uriAtts.put("script", new String[]{"Src"});
		uriAtts.put("body", new String[]{"Background"});
		uriAtts.put("table", new String[]{"Background"});
		uriAtts.put("td", new String[]{"Background"});
		uriAtts.put("th", new String[]{"Background"});
		uriAtts.put("menuitem", new String[]{"Icon"});
		
		uriAttsLoc = new HashMap<String, String[]>(9);
		uriAttsLoc.put("link", new String[]{"Href"});
		uriAttsLoc.put("img", new String[]{"Src", "Usemap"});
		uriAttsLoc.put("iframe", new String[]{"Longdesc"});
		uriAttsLoc.put("script", new String[]{"Src"});
		uriAttsLoc.put("body", new String[]{"Background"});
		uriAttsLoc.put("table", new String[]{"Background"});
		uriAttsLoc.put("td", new String[]{"Background"});
		uriAttsLoc.put("th", new String[]{"Background"});
		uriAttsLoc.put("menuitem", new String[]{"Icon"});
		
		uriAttsFramesrc = new HashMap<String, String>(2);
		uriAttsFramesrc.put("frame", "SRC");
		uriAttsFramesrc.put("iframe", "SRC");
		
		
		// EMPTY entries get no child set, so isChild rejects every child under them.
		elements.put("BR",  new DtdElement(DtdElement.EMPTY));
		elements.put("INPUT",  new DtdElement(DtdElement.EMPTY));
		elements.put("AREA",  new DtdElement(DtdElement.EMPTY));
		elements.put("LINK",  new DtdElement(DtdElement.EMPTY));
		elements.put("IMG",  new DtdElement(DtdElement.EMPTY));
		elements.put("PARAM",  new DtdElement(DtdElement.EMPTY));
		elements.put("HR",  new DtdElement(DtdElement.EMPTY));
		elements.put("COL",  new DtdElement(DtdElement.EMPTY));
		elements.put("BASE",  new DtdElement(DtdElement.EMPTY));
		elements.put("META",  new DtdElement(DtdElement.EMPTY));
		elements.put("BASEFONT",  new DtdElement(DtdElement.EMPTY));
		elements.put("FRAME",  new DtdElement(DtdElement.EMPTY));
		elements.put("ISINDEX",  new DtdElement(DtdElement.EMPTY));
		elements.put("WBR",  new DtdElement(DtdElement.EMPTY));
		elements.put("SPACER",  new DtdElement(DtdElement.EMPTY));

		// The third argument is removed from the copied set, so P cannot directly hold P, LI
		// cannot hold LI, and DT cannot hold DD.
		elements.put("P",  new DtdElement(DtdElement.OPTIONAL_CLOSE, blockOrInline, "P"));
		elements.put("DT",  new DtdElement(DtdElement.OPTIONAL_CLOSE, blockOrInline, "DD"));
		elements.put("DD",  new DtdElement(DtdElement.OPTIONAL_CLOSE, blockOrInline));
		elements.put("LI",  new DtdElement(DtdElement.OPTIONAL_CLOSE, blockOrInline, "LI"));
		// Table sections take only the listed names, so TD directly under THEAD is rejected while
		// TR is accepted.
		elements.put("THEAD",  new DtdElement(DtdElement.OPTIONAL_CLOSE, new String[] {TR, "FORM", "SCRIPT"}));
		elements.put("TFOOT",  new DtdElement(DtdElement.OPTIONAL_CLOSE, new String[] {TR, "FORM", "SCRIPT"}));
		elements.put("TR",  new DtdElement(DtdElement.OPTIONAL_CLOSE, new String[] {TD, TH, "FORM", "SCRIPT"}));
		elements.put(TD,  new DtdElement(DtdElement.OPTIONAL_CLOSE, blockOrInline));
		elements.put(TH,  new DtdElement(DtdElement.OPTIONAL_CLOSE, blockOrInline));
		elements.put("OPTION",  new DtdElement(DtdElement.OPTIONAL_CLOSE, blockOrInline));
		elements.put("COLGROUP",  new DtdElement(DtdElement.OPTIONAL_CLOSE, "COL"));
		
		
	}
	
	public DtdElement getDtdElement(String theName) {
		DtdElement tc = elements.get(theName.toUpperCase());
		return tc;
	}
	
	/**
	 * Checks run in order: DIV accepts anything; a parent with no entry accepts anything; TD and
	 * TH reject only TR, TD and TH; other parents defer to isChild. Example: parent "p" with child
	 * "ul" finds UL in blockOrInline minus P and gives true, while child "p" gives false.
	 */
	public boolean isValidChild(String parentTagName, String childTagName) {
		
		if (parentTagName.equalsIgnoreCase(DIV)) return true;
		
		DtdElement eleDtd = getDtdElement(parentTagName);
		
		if (eleDtd == null) return true;
		
		// Unlike isChild, this branch also accepts names outside blockOrInline, such as THEAD or
		// an unknown tag.
		if (parentTagName.equalsIgnoreCase(TD) || parentTagName.equalsIgnoreCase(TH)) {
			// Special case: TR, TD, TH should not be in TD
			if (childTagName.equalsIgnoreCase(TR) || childTagName.equalsIgnoreCase(TD) || childTagName.equalsIgnoreCase(TH)) return false;
			return true;
		}
		
		return eleDtd.isChild(childTagName);
	}
}
