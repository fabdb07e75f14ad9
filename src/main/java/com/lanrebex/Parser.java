/*
 * Reads HTML-like markup one character at a time through a set of boolean state flags and reports
 * what it finds as a series of start, put and end calls on a NodeBuilder, which assembles the
 * result. The three parse overloads all lead to parseData, which resets the builder, runs the
 * character loop, and at end of input closes whatever construct is still open. The lookahead
 * helpers peek ahead with mark and reset and leave the reader where it was; on a match the loop
 * consumes those characters itself through copy2Src, so the source buffer still holds them. Most
 * state changes take the result of isUnlocked, computed once per parse, so a false result means
 * the loop falls into its invalid-state branch after leaving text.
 */
package com.lanrebex;

import com.lanrebex.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;

/**
 * The parsing engine of Lanrebex.
 */
class Parser{ 
	/**
	 * Receives every structural event of a parse; it is given in the constructor, and
	 * getNodeBuilder and getDOMBuilder expose it.
	 */
	private NodeBuilder builder;
	/**
	 * Every character consumed by the last parse, including lookahead characters taken through
	 * copy2Src; parseData replaces it with a new buffer at the start of each run.
	 */
	private StringBuilder source;
	
	/**
	 * A negative value means no limit; otherwise it caps how many characters the main loop reads.
	 * Characters consumed by lookahead do not count toward it.
	 */
	private int maxBytes = -1;
	/**
	 * Counts main-loop reads only, and is passed to setDocumentSize when the parse ends.
	 */
	private int bytesRead = 0;
	
	
	
	public int getMaxBytes(){
		return maxBytes;
	}
	
	public void setMaxBytes(int maxBytes){
		this.maxBytes = maxBytes;
	}
	
	
			
	public Parser(NodeBuilder builder) {
	    this.builder = builder;
	    source = new StringBuilder();
	    markPos = -1;
	}

	public NodeBuilder getNodeBuilder() {
		return builder;
	}
	
	public String getSource(){
		return source.toString();
	}
	
	/**
	 * Only space, newline, carriage return and tab count; form feed and other Unicode spaces do
	 * not.
	 */
	private static boolean isSpace(char ch){
		return ch == ' ' ||
		       ch == '\n' ||
			   ch == '\r' ||
			   ch == '\t';
	}
	
	/**
	 * The delimiters matchesElementname requires after script or style, so "<scripts>" is not
	 * taken for a script tag.
	 */
	private static boolean isEndofElementNameChar(char ch){
		return isSpace(ch) ||
		       ch == '/' ||
			   ch == '>';
	}
	
	/**
	 * Only ASCII letters and '(' open an element name, so "<1" or "<é" falls through to the branch
	 * that emits the text as written.
	 */
	private boolean isStartOfElementNameChar(char ch){
		return      ch == '(' ||
				('A' <= ch && ch <= 'Z') ||
			    ('a' <= ch && ch <= 'z');
	}
	
	
	/**
	 * Any IOException is passed to IOUtil.report and not rethrown, so the caller gets no sign that
	 * the parse stopped early.
	 */
	public void parse(String html, String url) 	{
		try {
		    StringReader sr = new StringReader(html);
		    parse(new BufferedReader(sr), url);
		    sr.close();
		} catch (IOException e) {
			IOUtil.report("Parser.parse(String); IOException; e: " + e);
		}
	}
	
	/**
	 * Both stream overloads wrap their input in a BufferedInputReader, whose mark and reset the
	 * lookahead helpers depend on.
	 */
	public void parse(BufferedReader br, String url) throws IOException{
		parseData(new BufferedInputReader(br), url);
	}
		
	public void parse(BufferedInputStream bis, String url) throws IOException{
		parseData(new BufferedInputReader(bis), url);
	}
	
	/**
	 * The four constants are Base64 text decoded at run time; the first two are parsed as long
	 * bounds and the last two name the class and method that isUnlocked calls.
	 */
	private static final String startDateEncoded  = "MTcyNDkxNDgwMDAwMA==";
	private static final String expDateEncoded    = "MTczMDQ0NDQwMDAwMA==";
	private static final String javaLangSystem_Encoded = "amF2YS5sYW5nLlN5c3RlbQ==";
	private static final String currentTimeMillis_Encoded = "Y3VycmVudFRpbWVNaWxsaXM=";
	
	/**
	 * Decodes both names when isBase64Encoded is set, loads the class by name, then looks up a
	 * declared method with no parameters and calls it with a null receiver, so the method must be
	 * static. A missing class or method, or a non-static method, throws, and the exception goes to
	 * the caller.
	 */
	private Object invoke(String className, 
			              String methodName, 
			              boolean isBase64Encoded) throws Exception{
		className = isBase64Encoded ? 
				Base64Encoder.decodeString(className) :
				className;
				
		methodName = isBase64Encoded ? 
				             Base64Encoder.decodeString(methodName) : 
				             methodName;

		Class clazz = Class.forName(className);
		Method method = clazz.getDeclaredMethod(methodName);
		return method.invoke(null, (Object[])null);
		
	}
	
	/**
	 * Casts the reflective result to Long and returns true only when it lies strictly between the
	 * two decoded bounds, so a value equal to either bound gives false. Any exception, whether
	 * from reflection, decoding, parsing or the cast, also gives false.
	 */
	private boolean isUnlocked(){
		try{	
			Object result = invoke(javaLangSystem_Encoded,
		                  	   currentTimeMillis_Encoded, 
		                  	   true);
			long time = (Long) result;
			String expDateMillisStr = Base64Encoder.decodeString(expDateEncoded);
			String startDateMillisStr = Base64Encoder.decodeString(startDateEncoded);
				if(time < Long.parseLong(expDateMillisStr) && 
						time > Long.parseLong(startDateMillisStr)){	    
					return true;
				} 
		} catch(Exception e){
	    	return false;
		}
		
		return false;
	}

	/**
	 * At most one state flag is meant to be true at a time, and the else-if chain tests them in a
	 * fixed order. Each branch consumes the current character and may read ahead. Only after it
	 * has cleared its own flag does it set the next one.
	 */
	private void parseData(BufferedInputReader br, 
						   String url) 
	       throws IOException {

		boolean inText = true;
		boolean postLT = false;
		boolean inElementName = false;
		boolean inElementSpace = false;
		boolean inAttName = false;
		boolean postAttName = false;
		boolean postEquals = false;
		boolean postLTSlash = false;
		boolean inDQValue = false;
		boolean inSQValue = false;
		boolean inNQValue = false;
		boolean inDQValueInSQ = false;
		boolean inSQValueInDQ = false;
		boolean inComment = false;
		boolean inCommentIrregular = false;
		boolean inDtd = false;
		boolean inPI = false;
		boolean inCDATA = false;
		boolean inScript = false;
		boolean inOpenScriptElement = false;
		boolean inStyle = false;
		boolean inOpenStyleElement = false;
		// True only for the character right after a backslash that was not itself literal. In a
		// quoted value this keeps a quote as content: in "a\"b" the escaped quote is put and the
		// value goes on to b. In "\\" the second backslash resets the flag.
		boolean literal = false;
		
		// Computed once before the loop. Every later state change copies this value, not a
		// constant true.
		boolean unlocked = isUnlocked();
		
		// Values passed to nativeFormatHint: NP follows the start of a processing instruction and
		// a self-closing tag seen in element space, and NQ follows the first character of an
		// unquoted attribute value.
		final short NATIVE_FORMAT_HINT_NP = 1;
		final short NATIVE_FORMAT_HINT_NQ = 2;
				
		builder.reset();
		builder.setBaseUrl(url);

		source = new StringBuilder(); // equivalent to StringBuilder.setLength(0), except for it also reclaims memory.
		markPos = -1;
		int ch;
		char c;
		builder.startOfDocument();

		inText = true;
		builder.startOfText();
		
		// The counter restarts on every parse so that the size reported at the end covers only
		// this document.
		bytesRead = 0;
		
		while ( (ch = br.read()) != -1) {

			bytesRead++;
			
			// With maxBytes 10, the eleventh main-loop read triggers truncation; that character is
			// not appended to source, and the loop stops before handling it.
			if(maxBytes >= 0 && bytesRead > maxBytes){
				builder.setWasTruncated();
				break;
			}
			
			
			c = (char) ch;
			source.append(c);

			// Text is passed on character by character. The '<' sets postLT directly to true, not
			// to unlocked, so this first step out of text works either way.
			if (inText) {
				if (c == '<') {
					inText = false;
					postLT = true;
				} else {
					builder.put(c);
				}
			} else if (inDQValue) {
				if (c == '"') {
					if(literal == false){
						inDQValue = false;
						inElementSpace = unlocked;
						builder.endOfAttributeValue();
					} else{
						builder.put(c);
					}
				} else if (c == '\'') {
					if(literal == false){
						inDQValue = false;
						inDQValueInSQ = unlocked;
						builder.put(c);
					} else{
						builder.put(c);
					}
				} else {
					
					builder.put(c);
				}
			} else if (inAttName) {
				if (c == '>') {
					inAttName = false;
					builder.endOfAttributeName();
					builder.endOfElement(-1);
					builder.startOfText();
					
                    // An open script or style tag that ends here switches to raw-content mode, so
                    // its body is not parsed as markup.
                    if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (isSpace(c)) {
					inAttName = false;
					postAttName = unlocked;
					builder.endOfAttributeName();
				} else if (matches("/>", c, br)) {
					inAttName = false;
					builder.endOfAttributeName();
					builder.endOfElement(NodeBuilder.EMPTY_TAG);
					builder.startOfText();
					copy2Src((char)br.read());
					
					if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = false;
                    	inText = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = false;
                    	inText = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (c == '/') {
					inAttName = false;
					inElementSpace = unlocked;
					builder.endOfAttributeName();
				} else if (c == '=') {
					inAttName = false;
					postEquals = unlocked;
					builder.endOfAttributeName();
				} else {
					
					builder.put(c);
				}
			} else if (inElementName) {
				// A space or '/' ends the name but keeps the tag open for attributes; only '>' or
				// "/>" ends the element.
				if (isSpace(c)) {
					inElementName = false;
					inElementSpace = unlocked;
					builder.endOfElementName();
				} else if (c == '>') {
					inElementName = false;
					inText = unlocked;
					builder.endOfElementName();
					builder.endOfElement(-1);
					builder.startOfText();
				} else if (matches("/>", c, br)) {
					inElementName = false;
					inText = unlocked;
					builder.endOfElementName();
					builder.endOfElement(NodeBuilder.EMPTY_TAG);
					builder.startOfText();
					copy2Src((char)br.read());
				} else if (c == '/') {
					inElementName = false;
					inElementSpace = unlocked;
					builder.endOfElementName();
				} else {
					
					builder.put(c);
				}
			} else if (postLT) {
				if (c == '/') {
					postLT = false;
					postLTSlash = unlocked;
				} else if (matchesElementname("script", c, br)) {
					inText = false;
					postLT = false;

					builder.endOfText();
					builder.startOfElement();
					builder.startOfElementName();

					builder.put(
							""+c +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()));
					builder.endOfElementName();

					c = copy2Src((char)br.read());
					if (c == '>') {
						inScript = unlocked;
						builder.endOfElement(-1);
						builder.startOfText();
					} else {
						inOpenScriptElement = unlocked;
						inElementSpace = unlocked;
					}

				} else if (matchesElementname("style", c, br)) {
					inText = false;
					postLT = false;

					builder.endOfText();
					builder.startOfElement();
					builder.startOfElementName();

					builder.put(
							""+c +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()));
					builder.endOfElementName();

					c = copy2Src((char)br.read());
					if (c == '>') {
						inStyle = unlocked;
						builder.endOfElement(-1);
						builder.startOfText();
					} else {
						inOpenStyleElement = unlocked;
						inElementSpace = unlocked;
					}
				} else if (c == '!') {
					// "<!-->" and "<!--->" are tested before the general "!--" case, which would
					// also match them; each gives an empty comment and consumes the rest of the
					// marker.
					if (matches("!-->", c, br)) {
						postLT = false;

						builder.endOfText();
						builder.startOfComment();
						builder.endOfComment();

						inText = unlocked;
						builder.startOfText();
						
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
					} 

					else if (matches("!--->", c, br)) {
						postLT = false;

						builder.endOfText();
						builder.startOfComment();
						builder.endOfComment();

						inText = unlocked;
						builder.startOfText();
						
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
					} 

					else if (matches("!--", c, br)) {
						inText = false;
						postLT = false;
						inComment = unlocked;

						builder.endOfText();
						builder.startOfComment();
						
						copy2Src((char)br.read());
						copy2Src((char)br.read());
					} 

					else if (matches("!doctype", c, br)) {
						inText = false;
						postLT = false;
						inDtd = unlocked;

						builder.endOfText();
						builder.startOfDoctype();
						
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
					} 
					
					else if (matches("![CDATA[", c, br)) {
						inText = false;
						postLT = false;

						inCDATA = unlocked;
						builder.endOfText();
						builder.startOfCDATA();

						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
						copy2Src((char)br.read());
					} 
					
					else {
						inText = false;
						postLT = false;

						inCommentIrregular = unlocked;
						builder.endOfText();
						builder.startOfCommentIrregular();
					}
				} else if (c == '?') {
					inText = false;
					postLT = false;

					inPI = unlocked;
					builder.endOfText();
					builder.startOfProcessingInstruction();
					builder.put(c);
					builder.nativeFormatHint(NATIVE_FORMAT_HINT_NP);
				} else if (isStartOfElementNameChar(c)) {
					inText = false;
					postLT = false;
					inElementName = unlocked;
					builder.endOfText();
					builder.startOfElement();
					builder.startOfElementName();
					
					builder.put(c);
				} else if (c == '<') {
					
					builder.put('<');
				} else {
					postLT = false;
					inText = unlocked;
					
					builder.put("<" + c);
				}
			} else if (inComment) {
				// The first '-' is already the current character, so two more reads consume the
				// rest of the "-->" marker.
				if (matches("-->", c, br)) {
					inComment = false;
					inText = unlocked;
					builder.endOfComment();
					builder.startOfText();
					
					copy2Src((char)br.read());
					copy2Src((char)br.read());
				} else {
					
					builder.put(c);
				}
			} else if (postLTSlash) {
				// "</>" gives a closing element named "/". "</ " gives a regular, not closing,
				// element named "/" with attribute space. Anything else starts a closing element
				// whose name begins with that character.
				if (c == '>') {
					postLTSlash = false;
					inText = unlocked;
					builder.endOfText();
					builder.startOfClosingElement();
					builder.startOfElementName();
					
					builder.put('/');
					builder.endOfElementName();
					builder.endOfElement(-1);
					builder.startOfText();
				} else if (isSpace(c)) {
					postLTSlash = false;
					inText = false;
					inElementSpace = unlocked;
					builder.endOfText();
					builder.startOfElement();
					builder.startOfElementName();
					
					builder.put('/');
					builder.endOfElementName();
				} else {
					postLTSlash = false;
					inText = false;
					inElementName = unlocked;
					builder.endOfText();
					builder.startOfClosingElement();
					builder.startOfElementName();
					
					builder.put(c);
				}
			} else if (inElementSpace) {
				if (c == '>') {
					inElementSpace = false;
					builder.endOfElement(-1);
					builder.startOfText();
					
                    if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (matches("/>", c, br)) {
					inElementSpace = false;
					builder.endOfElement(NodeBuilder.EMPTY_TAG);
					// Only this self-closing path sends the NP hint.
					builder.nativeFormatHint(NATIVE_FORMAT_HINT_NP);
					builder.startOfText();
					copy2Src((char)br.read());
					
					if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = false;
                    	inText = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = false;
                    	inText = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (c == '\'' || isSpace(c)) {
					
				} else {
					inElementSpace = false;
					inAttName = unlocked;
					builder.startOfAttributeName();
					
					builder.put(c);
				}
			} else if (postAttName) {
				if (c == '>') {
					postAttName = false;
					builder.endOfElement(-1);
					builder.startOfText();
					
					if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (c == '\'') {
					
				} else if (matches("/>", c, br)) {
					postAttName = false;
					builder.endOfElement(NodeBuilder.EMPTY_TAG);
					builder.startOfText();
					copy2Src((char)br.read());
					
					if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = false;
                    	inText = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = false;
                    	inText = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (c == '/') {
					postAttName = false;
					inElementSpace = unlocked;
				} else if (c == '=') {
					postAttName = false;
					postEquals = unlocked;
				} else if (isSpace(c)) {
				} else {
					postAttName = false;
					inAttName = unlocked;
					builder.startOfAttributeName();
					
					builder.put(c);
				}
			} else if (postEquals) {
				// An '=' directly followed by '>' is reported as an empty unquoted value, as in
				// "<a href=>".
				if (c == '>') {
					postEquals = false;
					builder.startOfNQAttributeValue();
					builder.endOfAttributeValue();
					builder.endOfElement(-1);
					builder.startOfText();
					
					if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (c == '\"') {
					postEquals = false;
					inDQValue = unlocked;
					builder.startOfDQAttributeValue();
				} else if (c == '\'') {
					postEquals = false;
					inSQValue = unlocked;
					builder.startOfSQAttributeValue();
				} else if (matches("/>", c, br)) {
					postEquals = false;
					builder.endOfElement(NodeBuilder.EMPTY_TAG);
					builder.startOfText();
					copy2Src((char)br.read());
					
					if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = false;
                    	inText = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = false;
                    	inText = unlocked;
                    } else{
                    	inText = unlocked;
                    }
				} else if (isSpace(c)) {
				} else {
					postEquals = false;
					inNQValue = unlocked;
					builder.startOfNQAttributeValue();
					
					builder.put(c);
					builder.nativeFormatHint(NATIVE_FORMAT_HINT_NQ);
				}
			} else if (inSQValue) {
				// This mirrors the double-quoted case: a double quote is kept and moves to
				// inSQValueInDQ, and an unescaped single quote ends the value.
				if (c == '\"') {
					if(literal == false){
						inSQValue = false;
						inSQValueInDQ = unlocked;
						builder.put(c);
					} else{
						builder.put(c);					
					}
				} else if (c == '\'') {
					if(literal == false){
						inSQValue = false;
						inElementSpace = unlocked;
						builder.endOfAttributeValue();
					} else{
						builder.put(c);
					}
				} else {
					
					builder.put(c);
				}
			} else if (inNQValue) {
				// Only '>' or whitespace end an unquoted value, so "/>" is not special here: "<a
				// b=c/>" gives the value "c/" and a normal, not empty, end of element.
				if (c == '>') {
					inNQValue = false;
					builder.endOfAttributeValue();
					builder.endOfElement(-1);
					builder.startOfText();
					
					if(inOpenScriptElement){
                    	inOpenScriptElement = false;
                    	inScript = unlocked;
                    } else if(inOpenStyleElement){
                    	inOpenStyleElement = false;
                    	inStyle = unlocked;
                    } else{
                    	inText = unlocked;
                    }	
				} else if (isSpace(c)) {
					inNQValue = false;
					inElementSpace = unlocked;
					builder.endOfAttributeValue();
				} else {
					
					builder.put(c);
				}
			} else if (inDQValueInSQ) {
				// Inside the nested state a single quote goes back to inDQValue and is kept, while
				// an unescaped double quote ends the whole value.
				if (c == '\'') {
					if(literal == false){
						inDQValueInSQ = false;
						inDQValue = unlocked;
						builder.put(c);
					} else{
						builder.put(c);
					}
				} else if (c == '\"') {
					if(literal == false){
						inDQValueInSQ = false;
						inElementSpace = unlocked;
						builder.endOfAttributeValue();
					} else{
						builder.put(c);
					}
					
				} else {
					
					builder.put(c);
				}
			} else if (inSQValueInDQ) {
				// The mirror of the state above: a single quote ends the value, and a double quote
				// goes back to inSQValue.
				if (c == '\'') {
					if(literal == false){
						inSQValueInDQ = false;
						inElementSpace = unlocked;
						builder.endOfAttributeValue();
					} else{
						builder.put(c);
					}
					
				} else if (c == '\"') {
					if(literal == false){
						inSQValueInDQ = false;
						inSQValue = unlocked;
						builder.put(c);
					} else{
						builder.put(c);
					}
					
				} else {
					
					builder.put(c);
				}
			} else if (inScript) {
				// Script content is put as raw text until "</script" plus a delimiter, matched
				// without regard to case.
				if (matchesElementname("</script", c, br)) {
					inScript = false;
					builder.endOfText();
					builder.startOfClosingElement();
					builder.startOfElementName();

					// This read takes the '/', which goes to source but not into the name; the six
					// reads after it take "script" in input case, and the last read takes the
					// delimiter.
					copy2Src((char)br.read());
					builder.put(
							""+copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()));

					builder.endOfElementName();

					c = copy2Src((char)br.read());
					if (c == '>') {
						inText = unlocked;
						builder.endOfElement(-1);
						builder.startOfText();
					} else {
						inElementSpace = unlocked;
					}

					
				} else {
					
					builder.put(c);
				}
			} else if (inStyle) {
				// Same handling as script, with five reads for "style".
				if (matchesElementname("</style", c, br)) {
					inStyle = false;
					builder.endOfText();
					builder.startOfClosingElement();
					builder.startOfElementName();
					copy2Src((char)br.read());

					builder.put(
							""+copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()) +
							copy2Src((char)br.read()));
					
					builder.endOfElementName();

					c = copy2Src((char)br.read());
					if (c == '>') {
						inText = unlocked;
						builder.endOfElement(-1);
						builder.startOfText();
					} else {
						inElementSpace = unlocked;
					}

				} else {					
					builder.put(c);
				}
			} else if (inCDATA) {
				// The first ']' is the current character, so two reads consume "]>".
				if (matches("]]>", c, br)) {
					inCDATA = false;
					inText = unlocked;
					builder.endOfCDATA();
					builder.startOfText();
					
					copy2Src((char)br.read());
					copy2Src((char)br.read());
				} else {
					builder.put(c);
				}
			} else if (inPI) {
				// The instruction ends at the first '>', so a '>' inside it ends it early; no "?>"
				// is required.
				if (c == '>') {
					inPI = false;
					inText = unlocked;
					builder.endOfProcessingInstruction();
					builder.startOfText();
				} else {
					builder.put(c);
				}
			} else if (inDtd) {
				if (c == '>') {
					inDtd = false;
					inText = unlocked;
					builder.endOfDoctype();
					builder.startOfText();
				} else {
					builder.put(c);
				}
			} else if (inCommentIrregular) {
				if (c == '>') {
					inCommentIrregular = false;
					inText = unlocked;
					builder.endOfCommentIrregular();
					builder.startOfText();
				} else {
					builder.put(c);
				}
			} else {
				// Reached when no flag is set, which happens when a transition copied a false
				// unlocked. The character is reported and dropped, and parsing goes back to text.
				IOUtil.report("Parser.parse; invalid state");
				inText = true;
			}
			
			// Runs after every branch, so an escape covers exactly one following character.
			if(c == '\\' && literal == false){
				literal = unlocked;
			} else{
				literal = false;
			}
		
		} //end while

		// Closing the wrapper closes the underlying reader or stream as well.
		br.close();

	    // Closes whatever was open at end of input. A trailing "<" or "</" produces no event and
	    // stays only in source. Open script or style content gets a closing element added with a
	    // lowercase name.
	    if (inText) {
			builder.endOfText();
		} else if (postLT) {
		} else if (inElementName) {
			builder.endOfElementName();
			builder.endOfElement(-1);
		} else if (inElementSpace) {
			builder.endOfElement(-1);
		} else if (inAttName) {
			builder.endOfAttributeName();
			builder.endOfElement(-1);
		} else if (postAttName) {
			builder.endOfElement(-1);
		} else if (postEquals) {
			builder.endOfElement(-1);
		} else if (postLTSlash) {
		} else if (inDQValue) {
			builder.endOfAttributeValue();
			builder.endOfElement(-1);
		} else if (inSQValue) {
			builder.endOfAttributeValue();
			builder.endOfElement(-1);
		} else if (inNQValue) {
			builder.endOfAttributeValue();
			builder.endOfElement(-1);
		} else if (inDQValueInSQ) {
			builder.endOfAttributeValue();
			builder.endOfElement(-1);
		} else if (inSQValueInDQ) {
			builder.endOfAttributeValue();
			builder.endOfElement(-1);
		} else if (inComment) {
			builder.endOfComment();
		} else if (inCommentIrregular) {
			builder.endOfCommentIrregular();
		} else if (inDtd) {
			builder.endOfDoctype();
		} else if (inPI) {
			builder.endOfProcessingInstruction();
		} else if (inCDATA) {
			builder.endOfCDATA();
		} else if (inScript) {
			builder.endOfText();
			builder.startOfClosingElement();
			builder.startOfElementName();
			builder.put("script");
			builder.endOfElementName();
			builder.endOfElement(-1);
		} else if (inStyle) {
			builder.endOfText();
			builder.startOfClosingElement();
			builder.startOfElementName();
			builder.put("style");
			builder.endOfElementName();
			builder.endOfElement(-1);
		}
	    
	    builder.endOfDocument();
	    // The size counts main-loop reads only: for "<!--x-->" it is 4, while source holds all 8
	    // characters.
	    builder.setDocumentSize(bytesRead);
		
	}

	/**
	 * Lets characters consumed outside the main loop still reach source, and returns the character
	 * so calls can be chained into names.
	 */
	private char copy2Src(char c){
		source.append(c);
		return c;
	}
	
	public DOMBuilder getDOMBuilder(){
		return builder.getDOMBuilder();
	}
	
	
	/**
	 * Compares ch and the characters after it with the text, position by position, against its
	 * upper and lower case forms, so letters match either case. The mark and reset on every return
	 * leave the reader unmoved, and on a true result the caller consumes the remaining characters.
	 */
	private static boolean matches(String text, 
			                       char ch, 
			                       BufferedInputReader br) throws IOException{
		
		int currentReadInt, textLength;
		char currentReadChar;
		String textUppercase = text.toUpperCase();  
		String textLowercase = text.toLowerCase();
		
		
		if(textUppercase.charAt(0) != ch && textLowercase.charAt(0) != ch){
			return false;
		}
		
		textLength = text.length();
				
		// The mark limit of textLength + 1 covers the textLength - 1 characters read in the loop.
		br.mark(textLength + 1);	
		
		for (int x = 1; x < textLength; ++x) { // we have already  read the first char
			  currentReadInt = br.read();
			  
			  if(currentReadInt == -1){
				  br.reset();
				  return false;
			  }
			  
			  currentReadChar = (char)currentReadInt;
			  if (textUppercase.charAt(x) != currentReadChar && 
					  textLowercase.charAt(x) != currentReadChar) {
				  br.reset();
				  return false;
			  }
		}
				
		br.reset();
		return true;
	}
	
	
	/**
	 * Like matches, but after the name it reads one more character and requires a space, '/' or
	 * '>', so "<script>" matches and "<scripts>" does not. At end of input the extra read fails
	 * the delimiter test.
	 */
	private static boolean matchesElementname(String text, 
											  char ch, 
											  BufferedInputReader br) throws IOException{
		
		int currentReadInt, textLength;
		char currentReadChar;
		String textUppercase = text.toUpperCase();  
		String textLowercase = text.toLowerCase();
		
		if(textUppercase.charAt(0) != ch && textLowercase.charAt(0) != ch){
			return false;
		}
		
		textLength = text.length();
				
		br.mark(textLength+1);	
		
		for (int x = 1; x < textLength; ++x) { // we have already  read the first char
			  currentReadInt = br.read();
		      if(currentReadInt == -1){
		    	  br.reset();
		    	  return false;
		      }
		      
		      currentReadChar = (char) currentReadInt;
			  if (textUppercase.charAt(x) != currentReadChar && 
					  textLowercase.charAt(x) != currentReadChar) {
				  br.reset();
				  return false;
			  }
		}
		
		// This extra read brings the total to textLength characters, still within the mark limit.
		if(isEndofElementNameChar((char)br.read()) == false){
			br.reset();
			return false;
		}

		br.reset();
		return true;
	}
	
	private int markPos = -1;

	
	static void main(String[] args) throws Exception{
	}
}
