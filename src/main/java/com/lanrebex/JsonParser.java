/*
 * Reads JSON-like text one character at a time and turns it into calls on an ObjectBuilder: start
 * and end of objects, arrays, names, values and array items, with put handing over the characters
 * of each token. Parsing state is a set of boolean flags tested in a fixed order inside one loop,
 * plus a stack that records whether the innermost open container is an object or an array. The
 * stack is only consulted when no flag is set. Input is accepted loosely: single quotes, unquoted
 * tokens, missing names or values, and extra or missing commas. A builder must be set before
 * parsing, and each parse calls its init first and its done last.
 */
package com.lanrebex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

class JsonParser {
	
	/**
	 * Receives every parse event; parseData calls builder.init() straight away, so a null builder
	 * fails with a NullPointerException before any input is read.
	 */
	private ObjectBuilder builder;
	
	/**
	 * Echo of every character read, backslashes included, appended before the character is
	 * interpreted; it is replaced at the start of each parse.
	 */
	private StringBuilder source = new StringBuilder();
		
	/**
	 * Holds one entry per open object (MEMBER) or array (LIST), pushed on '{' or '[' and popped on
	 * the matching close. It is recreated on every parse.
	 */
	private Stack<Context> contextStack;
	
	private static final int LOOKAHEAD_LIMIT = 100;
				
	/**
	 * OUTER is never pushed; peekContext reports it when the stack is empty.
	 */
	private enum Context {LIST, MEMBER, OUTER}
		
	public JsonParser() {
	}
		
	public void setBuilder(ObjectBuilder b) {
		builder = b;
	}
	
	public ObjectBuilder getObjectBuilder() {
		return builder;
	}
	
	public String getSource() {
		return source.toString();
	}
	
	/**
	 * Used only to skip whitespace between tokens; inside an unquoted token a space is kept, and
	 * only '\r' or '\n' ends the token.
	 */
	private static boolean isSpace(char ch) {
		if(ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void pushMemberContext() {
		contextStack.push(Context.MEMBER);
	}
	
	private void pushListContext() {
		contextStack.push(Context.LIST);
	}
	
	private void popContext() {
		contextStack.pop();
	}
	
	/**
	 * Returns OUTER instead of throwing on an empty stack, so the fallback branch can tell that
	 * the top-level object has closed.
	 */
	private Context peekContext() {
		if(contextStack.size() > 0) {
			return contextStack.peek();
		}
		else {
			return Context.OUTER;
		}
	}
	
	/**
	 * Any IOException from reading the string is caught and dropped, so this overload declares
	 * none.
	 */
	public void parse(String json) {
		StringReader sr = new StringReader(json);
		try{
			parse(new BufferedReader(sr));
		} catch (IOException ex) {}
		sr.close();
	}
	
	public void parse(BufferedReader br) throws IOException {
		parseData(br);
	}
	
	//token types passed to the builder: 0 = unquoted/unknown, 1 = single-quoted, 2 = double-quoted
	private void parseData(BufferedReader br) throws IOException {
		// init comes before the state is reset, and fresh buffers and stack are made, so one
		// parser can be reused for successive inputs.
		builder.init();
		source = new StringBuilder();
		contextStack = new Stack<Context>();
			
		// Starts true, so everything before the first '{' is skipped but still echoed to source;
		// for "x = {a:1}" the builder first hears startOfObject.
		boolean outsideObj = true;
		
		boolean postOpenBrace = false;
		boolean postOpenSquare = false;
		
		boolean inName = false;
		boolean postName = false;
		boolean postColon = false;
		
		boolean inValue = false;
		boolean inArrayItem = false;
		
		boolean inDQ = false;
		boolean inSQ = false;
		boolean inNQ = false;
		
		boolean postValue = false;
		boolean postValueComma = false;
		
		boolean postItem = false;
		boolean postItemComma = false;
		
		// Set by an unescaped backslash, which is never passed to the builder. It marks only the
		// next character and is cleared at the bottom of the loop.
		boolean literal = false;
		
		for(;;){
			int charInt = br.read();
			if(charInt == -1){
				break;
			}
			
			char c = (char)charInt;
			source.append(c);
			
			// Because this test needs literal to be false, the second backslash of "\\" is handed
			// over as a character instead of starting another escape.
			if(!literal) {
				if(c == '\\') {
					literal = true;
					continue;
				}
			}

			// Token states are tested before the waiting states, so a brace, comma or colon inside
			// a token is never taken as structure.
			if(inValue){
				if(inDQ){
					// An unescaped double quote ends the value; an escaped one stays in the token.
					if(c == '\"'){
						if(!literal){
							inDQ = false;
							inValue = false;
							postValue = true;
							
							builder.endOfValue();
						}
						else{
							builder.put(c, false);			//will convert the literal back to char and append it to the token value	
						}
					}
					else{
						// Passes whether this character followed a backslash, so the builder can
						// treat escapes itself.
						builder.put(c, literal);
					}
				}
				else if(inNQ){
					// An unquoted value ends only at ',', '}' or a line break. For "{a: 1 2,b:3}"
					// the value is "1 2", and a ']' would be kept as text.
					if(c == ','){
						inNQ = false;
						inValue = false;
						
						builder.endOfValue();
						postValueComma = true;
					}
					else if(c == '}'){
						inNQ = false;
						inValue = false;
						
						builder.endOfValue();
						
						builder.endOfObject();
						
						popContext();
					}
					else if(c == '\r' || c == '\n'){
						inNQ = false;
						inValue = false;
						postValue = true;
						
						builder.endOfValue();
					}
					else{
						builder.put(c, literal);
					}
				}
				else if(inSQ){
					if(c == '\''){
						if(!literal){
							inSQ = false;
							inValue = false;
							postValue = true;
							
							builder.endOfValue();
						}
						else{
							builder.put(c, false);			//will convert the literal back to char and append it to the token value	
						}
					}
					else{
						builder.put(c, literal);					
					}
				}
			}
			else if(inName){
				if(inDQ){
					if(c == '\"'){
						if(!literal){
							inDQ = false;
							inName = false;
							postName = true;
							
							builder.endOfName();
						}
						else{
							builder.put(c, false);			//will convert the literal back to char and append it to the token value	
						}
					}
					else{
						builder.put(c, literal);
					}
				}
				else if(inNQ){
					// A colon ends an unquoted name and moves straight to waiting for the value,
					// skipping postName.
					if(c == ':'){
						inNQ = false;
						inName = false;
						
						builder.endOfName();
						
						postColon = true;
					}
					else if(c == '}'){
						
						//to support {abc}
						
						inNQ = false;
						// For "{abc}" the builder hears startOfName, put a, b, c, endOfName, then
						// an empty unquoted value, then endOfObject.
						inName = false;
						
						builder.endOfName();
						
						//StartOfValue and EndOfValue should pair
						
						//in this case the name actually serves as the value.
						builder.startOfValue(JNode.NQ);
						
						builder.endOfValue();
						
						builder.endOfObject();
						
						popContext();
					}
					else if(c == '\r' || c == '\n'){
						// A name ended by a line break waits in postName for its colon.
						inNQ = false;
						inName = false;
						postName = true;
						
						builder.endOfName();
					}
					else{
						builder.put(c, literal);
					}
				}
				else if(inSQ){
					if(c == '\''){
						if(!literal){
							inSQ = false;
							inName = false;
							postName = true;
							
							builder.endOfName();
						}
						else{
							builder.put(c, false);			//will convert the literal back to char and append it to the token value	
						}
					}
					else{
						builder.put(c, literal);					
					}
				}
			}
			else if(postName){
				// Reached after a quoted name or a line-ended unquoted name. Any character other
				// than ':' starts a value with no colon, so {"a" "b"} gives name a with value b.
				if( !isSpace(c))
				{
					if(c == ':'){
						postName = false;
						postColon = true;
					}
					else{
						//name acting as a value, this will happen if json data is not written in std. json form.
						//let's do following actions to deal with it.
						
						postName = false;
						
						if(c == '\"'){
							inValue = true;
							inDQ = true;			//yes as the value  is acutally the name

							builder.startOfValue(JNode.DQ);
						}
						else if(c == '{'){
							postOpenBrace = true;
								
							builder.startOfObject();
							
							pushMemberContext();
						}
						else if(c == '['){
							builder.startOfArray();
							
							pushListContext();
							
							postOpenSquare = true;
						}
						else if(c == ','){
							// A comma right after a name gives that name an empty value;
							// {"a","b":1} yields a with an empty value, then b with 1.
							builder.startOfValue(JNode.NQ);
							
							builder.endOfValue();
							
							postValueComma = true;
						}
						else if(c == '}'){
							builder.startOfValue(JNode.NQ);
							
							builder.endOfValue();
							
							builder.endOfObject();
							
							popContext();							
						}
						else if(c == '\''){
							inValue = true;
							inSQ = true;			//yes as the value  is acutally the name

							builder.startOfValue(JNode.SQ);
						}
						else{
							inValue = true;
							inNQ = true;			//yes as the value  is acutally the name

							builder.startOfValue(JNode.NQ);
							builder.put(c);
						}
					}
				}
			}
			else if(postColon){
				// The first non-space character after the colon chooses the value form: quoted,
				// object, array, empty, or unquoted.
				if( !isSpace(c))
				{
					if(c == '\"'){
						postColon = false;
						inValue = true;
						inDQ = true;
						
						builder.startOfValue(JNode.DQ);
					}
					else if(c == '{'){
						postColon = false;
						postOpenBrace = true;
						
						builder.startOfObject();
						
						pushMemberContext();
					}
					else if(c == '['){
						postColon = false;
						
						builder.startOfArray();
						
						pushListContext();
						
						postOpenSquare = true;
					}
					else if(c == ','){
						postColon = false;
						
						//support for json that does not specify the value
						builder.startOfValue(JNode.NQ);
						
						builder.endOfValue();
						
						postValueComma = true;
					}
					else if(c == '}'){
						// The '}' closes an empty value and then the object, keeping the start and
						// end calls to the builder paired.
						postColon = false;
						
						inValue = false;
						
						//support for json that does not specify the value
						builder.startOfValue(JNode.NQ);
						
						builder.endOfValue();
						
						builder.endOfObject();
						
						popContext();
					}
					else if(c == '\''){
						postColon = false;
						inValue = true;
						inSQ = true;
						
						builder.startOfValue(JNode.SQ);
					}
					else{
						postColon = false;
						inValue = true;
						inNQ = true;
						
						builder.startOfValue(JNode.NQ);
						builder.put(c);
					}
				}
			}
			else if(postOpenBrace || postValueComma){
				// Waits for a name after '{' or after a comma. A '}' here closes the object, so
				// {"a":1,} is accepted.
				if( !isSpace(c))
				{
					if(c == '\"'){
						postOpenBrace = false;
						postValueComma = false;
						inName = true;
						inDQ = true;
						
						builder.startOfName(JNode.DQ);
					}
					else if(c == '}'){
						//this logic allows for comma at end
						postOpenBrace = false;
						postValueComma = false;
						
						builder.endOfObject();
						
						popContext();
					}
					else if(c == ':'){
						//to support {,:
						
						postOpenBrace = false;
						// A colon with no name before it produces an empty unquoted name, then
						// waits for the value.
						postValueComma = false;
						
						//support for json that does not specify the name
						builder.startOfName(JNode.NQ);
						
						builder.endOfName();
						
						postColon = true;		//again what comes after :?? We judge things as we goe along
					}
					else if(c == '\''){
						postOpenBrace = false;
						postValueComma = false;
						inName = true;
						inSQ = true;
						
						builder.startOfName(JNode.SQ);
					}
					else{
						postOpenBrace = false;
						postValueComma = false;
						
						inName = true;
						inNQ = true;
						
						builder.startOfName(JNode.NQ);
						builder.put(c);
					}
				}
			}
			else if(inArrayItem){
				// Array items follow the value rules, except that an unquoted item ends at ']'
				// instead of '}'.
				if(inDQ){
					if(c == '\"'){
						if(!literal){
							inDQ = false;
							inArrayItem = false;
							
							builder.endOfArrayItem();
							postItem = true;
						}
						else{
							builder.put(c, false);
						}
					}
					else{
						builder.put(c, literal);
					}
				}
				else if(inNQ){
					// The comma ends the item and waits for the next item or ']'.
					if(c == ','){
						inNQ = false;
						inArrayItem = false;
						
						builder.endOfArrayItem();
						postItemComma = true;
					}
					else if(c == ']'){
						inNQ = false;
						inArrayItem = false;
						
						builder.endOfArrayItem();
						
						builder.endOfArray();
						
						popContext();
					}
					else if(c == '\r' || c == '\n'){
						inNQ = false;
						inArrayItem = false;
						
						builder.endOfArrayItem();
						postItem = true;
					}
					else{
						builder.put(c, literal);
					}
				}
				else if(inSQ){
					if(c == '\''){
						if(!literal){
							inSQ = false;
							inArrayItem = false;
							
							builder.endOfArrayItem();
							postItem = true;
						}
						else{
							builder.put(c, false);
						}
					}
					else{
						builder.put(c, literal);					
					}
				}			
			}
			else if(postValue){
				// Reached after a quoted value or a line-ended unquoted value. Any character other
				// than ',' or '}' starts the next name with no comma in between.
				if( !isSpace(c))
				{
					if(c == ','){
						postValue = false;
						postValueComma = true;
					}
					else if(c == '}'){
						postValue = false;
						builder.endOfObject();
						
						popContext();
					}
					else{
						postValue = false;
						
						if(c == '\"'){
							inName = true;
							inDQ = true;
							
							builder.startOfName(JNode.DQ);
						}
						else if(c == ':'){
							//to support something like [{ { { abc:""} : ""} : ""}]
							//support for json that does not specify the name
							builder.startOfName(JNode.NQ);
							
							builder.endOfName();
							
							postColon = true;		//again what comes after :?? We judge things as we goe along
						}
						else if(c == '\''){
							inName = true;
							inSQ = true;
							
							builder.startOfName(JNode.SQ);
						}
						else{
							inName = true;
							inNQ = true;
							
							builder.startOfName(JNode.NQ);
							builder.put(c);
						}
					}
				}
			}
			else if(postOpenSquare || postItemComma){
				// Waits for an item after '[' or a comma. Extra commas are ignored, so "[1,,2]"
				// gives two items, and '[1,]' closes cleanly.
				if( !isSpace(c))
				{
					if(c == '\"'){
						postOpenSquare = false;
						postItemComma = false;
						inArrayItem = true;
						inDQ = true;
						
						builder.startOfArrayItem(JNode.DQ);
					}
					else if(c == '{'){
						postOpenSquare = false;
						postItemComma = false;
						postOpenBrace = true;
						
						builder.startOfObject();
						
						pushMemberContext();
					}
					else if(c == '['){
						// A nested array pushes its own LIST context and keeps this state, ready
						// for its first item.
						builder.startOfArray();
						
						pushListContext();
						
						postOpenSquare = true;
						postItemComma = false;
					}
					else if(c == ']'){
						builder.endOfArray();
						
						popContext();
						
						postOpenSquare = false;
						postItemComma = false;
					}
					else if(c == ','){
						//do nothing here because if the comma is followed by an item, then this comma here is no need.
						//if the comma is followed by ], then the effect will be as if nothing happened
					}
					else if(c == '\''){
						postOpenSquare = false;
						postItemComma = false;
						inArrayItem = true;
						inSQ = true;
						
						builder.startOfArrayItem(JNode.SQ);
					}
					else{
						postOpenSquare = false;
						postItemComma = false;
						inArrayItem = true;
						inNQ = true;
							
						builder.startOfArrayItem(JNode.NQ);
						builder.put(c);
					}
				}
			}
			else if(postItem){
				// Reached only after a quoted item; a following item without a comma is accepted.
				if( !isSpace(c))
				{
					if(c == ','){
						postItem = false;
						postItemComma = true;
					}
					else if(c == ']'){
						postItem = false;
						
						builder.endOfArray();
						
						popContext();
					}
					else{
						postItem = false;
						
						if(c == '\"'){
							inArrayItem = true;
							inDQ = true;
							
							builder.startOfArrayItem(JNode.DQ);
						}
						else if(c == '{'){
							postOpenBrace = true;
							
							builder.startOfObject();
							
							pushMemberContext();
						}
						else if(c == '['){
							builder.startOfArray();
							
							pushListContext();
							
							postOpenSquare = true;
						}
						else if(c == '\''){
							postOpenSquare = false;
							postItemComma = false;
							
							inArrayItem = true;
							inSQ = true;
							
							builder.startOfArrayItem(JNode.SQ);
						}
						else {
							inArrayItem = true;
							inNQ = true;
							
							builder.startOfArrayItem(JNode.NQ);
							builder.put(c);
						}
					}
				}
			}
			else if(outsideObj){
				// Only '{' leaves this state; any other character, including '[', is skipped, so a
				// top-level array is not parsed.
				if(c == '{'){
					builder.startOfObject();
					outsideObj = false;
					postOpenBrace = true;
					pushMemberContext();
				}
			}
			else{
				// Reached when no flag is set, which happens after a nested object or array
				// closes. The context on top of the stack tells whether the surrounding container
				// expects a name or an item.
				Context context = peekContext();
				
			    if( !isSpace(c))
			    {
					if(context == Context.MEMBER){
						if(c == ','){
							postValueComma = true;
						}
						else if(c == '\"'){
							inName = true;
							inDQ = true;
							
							builder.startOfName(JNode.DQ);
						}
						else if(c == '}'){
							builder.endOfObject();
							popContext();
						}
						else if(c == '\''){
							inName = true;
							inSQ = true;
							
							builder.startOfName(JNode.SQ);
						}
						else{
							inName = true;
							inNQ = true;
							
							builder.startOfName(JNode.NQ);
							builder.put(c);
						}
					}
					else if(context == Context.LIST){
						if(c == ','){
							postItemComma = true;
						}
						else if(c == '\"'){
							inArrayItem = true;
							inDQ = true;
							
							builder.startOfArrayItem(JNode.DQ);
						}
						else if(c == '{'){
							postOpenBrace = true;
							
							builder.startOfObject();
							
							pushMemberContext();
						}
						else if(c == '['){
							builder.startOfArray();
							
							pushListContext();
							
							postOpenSquare = true;
						}
						else if(c == ']'){
							builder.endOfArray();
							popContext();
						}
						else if(c == '\''){
							inArrayItem = true;
							inSQ = true;
							
							builder.startOfArrayItem(JNode.SQ);
						}
						else{
							inArrayItem = true;
							inNQ = true;
							
							builder.startOfArrayItem(JNode.NQ);
							builder.put(c);
						}
					}
					else if(context == Context.OUTER){
						// With the stack empty the top-level object has closed, so scanning goes
						// back to looking for a '{'.
						outsideObj = true;
					}
				}
			}
			
			// Clearing here limits an escape to exactly one character.
			if(literal){
				literal = false;
			}
		}
		// After end of input, any unfinished token is closed so start and end calls stay paired.
		// Containers still open get no endOfObject or endOfArray.
		br.close();
		
		//cleanup code
		if(outsideObj || postOpenBrace || postOpenSquare){
		}
		else if(inName || postName || postColon){
			// A dangling name, or a colon with nothing after it, gets an empty unquoted value.
			builder.endOfName();
			builder.startOfValue(JNode.NQ);
			builder.endOfValue();
		}
		else if(inValue){
			builder.endOfValue();
		}
		else if(inArrayItem){
			builder.endOfArrayItem();
		}
		
		// done runs once per parse, after the cleanup.
		builder.done();		
	}
}
