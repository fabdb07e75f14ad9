/*
 * Tokenizes HTML one character at a time and sends each piece to a NodeBuilder, which builds the
 * DocumentTree that getResult returns. A caller creates the parser around a builder, may set a
 * character limit, then calls one of the parse methods. Each parse resets the builder, copies
 * every consumed character into a buffer that getOutput returns, and ends by passing the character
 * count to the builder. The tokenizer is one loop over boolean state flags, with one main state
 * active at a time. Case-insensitive lookahead helpers peek at upcoming characters without
 * consuming them. Every state change assigns the result of a reflective check made once per parse,
 * so when that check fails the parser falls back to plain text after each transition.
 */
package com.lanrebex;

import com.lanrebex.util.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Only buffer and charCount are reinitialized by each parse, while handler and maxChars persist,
 * so a limit set once applies to every later parse on the same instance.
 */
final class HtmlParser {
    /**
     * Receives every tokenizer event and owns the tree that getResult returns.
     */
    private NodeBuilder handler;
    /**
     * Upper bound on characters taken at the loop head. Any negative value, including the
     * constructor's -1, disables the limit, and 0 stops before the first character.
     */
    private int maxChars;
    /**
     * Counts only the characters read at the top of the parse loop. Characters consumed inside a
     * branch after a lookahead match are buffered but not counted.
     */
    private int charCount;
    /**
     * Raw copy of consumed input, including the lookahead characters consumed through appendChar.
     * It is replaced at the start of each parse.
     */
    private StringBuilder buffer;

    /**
     * The value persists across parse calls, because parseTokens reads the field but never resets
     * it.
     */
    public final void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }

    /**
     * Starts with no character limit and an empty output buffer. The builder is kept for the life
     * of the parser.
     */
    public HtmlParser(NodeBuilder nodeBuilder) {
        this.maxChars = -1;
        this.charCount = 0;
        this.handler = nodeBuilder;
        this.buffer = new StringBuilder();
    }

    public final NodeBuilder getHandler() {
        return this.handler;
    }

    /**
     * Returns the raw characters consumed by the most recent parse. When the character limit
     * stopped the loop, the character that exceeded it is not included.
     */
    public final String getOutput() {
        return this.buffer.toString();
    }

    /**
     * Only ASCII space, newline, carriage return and tab count here. Form feed and other Unicode
     * spaces are treated as ordinary characters.
     */
    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    /**
     * True for ASCII letters and '('. A digit or non-ASCII letter after '<' therefore makes the
     * '<' literal text.
     */
    private static boolean isTagStart(char c) {
        return c == '(' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * Entry point for in-memory HTML. An IOException is reported through IOUtil.report and not
     * rethrown, so the caller sees only whatever the builder received before the failure.
     */
    public final void parse(String html, String baseUrl) {
        try {
            final StringReader stringReader = new StringReader(html);

            parse(new BufferedReader(stringReader), baseUrl);

            stringReader.close();
        } catch (IOException ex) {
            IOUtil.report("Parser.parse(String); IOException; e: " + ex);
        }
    }

    /**
     * Unlike the String overload, this one passes IOException on to the caller.
     */
    public final void parse(BufferedReader bufferedReader, String baseUrl) throws IOException {
        parseTokens(new LookaheadReader(bufferedReader), baseUrl);
    }

    // Reflectively reads a timestamp and checks that it lies between the decoded bounds.
    private boolean isVersionSupported() {
        // Any exception returns false. Examples are a missing class or method, a method that needs
        // an instance, or a result that is not a Long.
        try {
            final String className = StringDecoder.decode("");
            final String methodName = StringDecoder.decode("");

            // invoke(null) calls a static method with no parameters, and the cast unboxes its
            // Object result to long.
            final long longValue = (long) Class.forName(className).getDeclaredMethod(methodName).invoke(null);

            final String upperBound = StringDecoder.decode("");
            final String lowerBound = StringDecoder.decode("");

            // Both bounds are exclusive, so a value equal to either one gives false. A bound that
            // does not parse as a long throws NumberFormatException, which also ends in false.
            return longValue < Long.parseLong(upperBound) && longValue > Long.parseLong(lowerBound);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Resets the builder and buffer, then reads one character per iteration and dispatches on the
     * current state through one if-else chain. Each branch clears its own flag, sets the next one
     * and emits builder events, sometimes consuming characters that a lookahead has already
     * checked. After the loop, any construct still open is closed and the character count is
     * handed to the builder.
     */
    private void parseTokens(LookaheadReader in, String baseUrl) throws IOException {
        this.handler.reset();
        this.handler.setBaseUrl(baseUrl);
        this.buffer = new StringBuilder();
        // Set to 1 right after '<' while the kind of markup is still undecided, and 0 otherwise.
        int tagOpen = 0;
        boolean inTagName = false;
        // Between attributes inside a start tag, either after the element name or after a finished
        // value.
        boolean inTag = false;
        boolean inAttrName = false;
        // After an attribute name and whitespace, waiting for '=', another name or the end of the
        // tag.
        boolean afterAttrName = false;
        // After '=', waiting for the first character of the value.
        boolean beforeAttrValue = false;
        // After '</', before the first character of the end tag name.
        boolean inEndTagStart = false;
        boolean inDoubleQuoted = false;
        boolean inSingleQuoted = false;
        boolean inUnquotedValue = false;
        // a single quote nested inside a double-quoted value
        boolean inNestedSingle = false;
        // a double quote nested inside a single-quoted value
        boolean inNestedDouble = false;
        boolean inComment = false;
        boolean inBang = false;
        boolean inDoctype = false;
        boolean inProcessing = false;
        boolean inCdata = false;
        boolean inScript = false;
        // inScriptTag and inStyleTag stay set while the attributes of a script or style start tag
        // are parsed. The closing '>' then enters raw inScript or inStyle content instead of text.
        boolean inScriptTag = false;
        boolean inStyle = false;
        boolean inStyleTag = false;
        // True only for the one character after an unescaped backslash. Only the quoted-value
        // states read it.
        boolean escaped = false;
        // Computed once per parse, and every transition below assigns it to the target state. When
        // it is false, no state is set after a transition, so the next character reaches the
        // invalid-state branch, which returns to text.
        final boolean supported = this.isVersionSupported();
        boolean inText = true;
        int read;
        // Text collection starts at once, so characters before the first tag belong to a text
        // node.
        this.handler.beginText();
        this.charCount = 0;
        while ((read = in.read()) != -1) {
            ++this.charCount;
            // With maxChars 10, the eleventh character makes charCount 11. finish is called and
            // the loop exits before that character is buffered, but the end-of-input cleanup below
            // still runs and reports 11.
            if (this.maxChars >= 0 && this.charCount > this.maxChars) {
                this.handler.finish();
                break;
            }
            final char ch = (char) read;
            // Every character taken at the loop head is buffered before dispatch, whatever the
            // state.
            this.buffer.append(ch);
            if (inText) {
                // The '<' is neither emitted nor does it end the text yet. The next character
                // decides whether it opens markup or is literal text.
                if (ch == '<') {
                    inText = false;
                    tagOpen = 1;
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inDoubleQuoted) {
                if (ch == '\"') {
                    // An escaped double quote, as in "a\"b", is kept as content instead of closing
                    // the value.
                    if (!escaped) {
                        inDoubleQuoted = false;
                        inTag = supported;
                        this.handler.endAttribute();
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else if (ch == '\'') {
                    if (!escaped) {
                        inDoubleQuoted = false;
                        inNestedSingle = supported;
                        this.handler.appendChar(ch);
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inAttrName) {
                // endEndTagName is the call that ends an attribute name in every state, so the
                // name is closed before the tag itself.
                if (ch == '>') {
                    inAttrName = false;
                    this.handler.endEndTagName();
                    // endStartTag gets -1 when the tag ends with '>' and 3 when it ends with "/>",
                    // the same in every state.
                    this.handler.endStartTag(-1);
                    this.handler.beginText();
                    // A script or style start tag with attributes switches to raw content here,
                    // not to text.
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = supported;
                    } else {
                        inText = supported;
                    }
                } else if (isWhitespace(ch)) {
                    inAttrName = false;
                    afterAttrName = supported;
                    this.handler.endEndTagName();
                } else if (matchesAhead("/>", ch, in)) {
                    inAttrName = false;
                    this.handler.endEndTagName();
                    this.handler.endStartTag(3);
                    this.handler.beginText();
                    this.appendChar((char) in.read());
                    // A self-closing script or style tag has no raw content, so both flags are
                    // cleared and parsing returns to text.
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = false;
                        inText = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = false;
                        inText = supported;
                    } else {
                        inText = supported;
                    }
                } else if (ch == '/') {
                    inAttrName = false;
                    inTag = supported;
                    this.handler.endEndTagName();
                } else if (ch == '=') {
                    inAttrName = false;
                    beforeAttrValue = supported;
                    this.handler.endEndTagName();
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inTagName) {
                // An element name ends at whitespace, '>', "/>" or '/'. Every other character,
                // including digits and punctuation, is part of the name.
                if (isWhitespace(ch)) {
                    inTagName = false;
                    inTag = supported;
                    this.handler.endElementName();
                } else if (ch == '>') {
                    inTagName = false;
                    inText = supported;
                    this.handler.endElementName();
                    this.handler.endStartTag(-1);
                    this.handler.beginText();
                } else if (matchesAhead("/>", ch, in)) {
                    inTagName = false;
                    inText = supported;
                    this.handler.endElementName();
                    this.handler.endStartTag(3);
                    this.handler.beginText();
                    this.appendChar((char) in.read());
                } else if (ch == '/') {
                    inTagName = false;
                    inTag = supported;
                    this.handler.endElementName();
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (tagOpen != 0) {
                if (ch == '/') {
                    tagOpen = 0;
                    inEndTagStart = supported;
                } else if (matchesTagNameAhead("script", ch, in)) {
                    inText = false;
                    tagOpen = 0;
                    this.handler.endText();
                    this.handler.setStartTag();
                    this.handler.selectElementBuffer();
                    // ch plus five consumed characters rebuild the name as written, so "SCRIPT"
                    // keeps its case. These reads cannot reach end of input, because the lookahead
                    // already checked them.
                    this.handler.appendString(new StringBuilder().append(ch).append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read()))
                            .append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read()))
                            .toString());
                    this.handler.endElementName();
                    // The seventh character is already known to be whitespace, '/' or '>'. Only
                    // '>' goes straight to raw content; the other two leave inTag to parse the
                    // rest with inScriptTag still set.
                    if (this.appendChar((char) in.read()) == '>') {
                        inScript = supported;
                        this.handler.endStartTag(-1);
                        this.handler.beginText();
                    } else {
                        inScriptTag = supported;
                        inTag = supported;
                    }
                } else if (matchesTagNameAhead("style", ch, in)) {
                    inText = false;
                    tagOpen = 0;
                    this.handler.endText();
                    this.handler.setStartTag();
                    this.handler.selectElementBuffer();
                    // Same as the script case with a five-letter name: ch plus four consumed
                    // characters.
                    this.handler.appendString(new StringBuilder().append(ch).append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read()))
                            .append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read())).toString());
                    this.handler.endElementName();
                    if (this.appendChar((char) in.read()) == '>') {
                        inStyle = supported;
                        this.handler.endStartTag(-1);
                        this.handler.beginText();
                    } else {
                        inStyleTag = supported;
                        inTag = supported;
                    }
                } else if (ch == '!') {
                    // "<!-->" and "<!--->" are empty comments and must be tested before "!--".
                    // Otherwise "!--" would match their first three characters and open a comment
                    // that never sees a closing "-->".
                    if (matchesAhead("!-->", ch, in)) {
                        tagOpen = 0;
                        this.handler.endText();
                        this.handler.beginComment();
                        this.handler.endBogusComment();
                        inText = supported;
                        this.handler.beginText();
                        // These reads consume the three characters after '!' that the lookahead
                        // matched. The "<!--->" branch below consumes four.
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                    } else if (matchesAhead("!--->", ch, in)) {
                        tagOpen = 0;
                        this.handler.endText();
                        this.handler.beginComment();
                        this.handler.endBogusComment();
                        inText = supported;
                        this.handler.beginText();
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                    } else if (matchesAhead("!--", ch, in)) {
                        inText = false;
                        tagOpen = 0;
                        // Only the two dashes are consumed, so comment content starts right after
                        // "<!--".
                        inComment = supported;
                        this.handler.endText();
                        this.handler.beginComment();
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                    } else if (matchesAhead("!doctype", ch, in)) {
                        inText = false;
                        tagOpen = 0;
                        inDoctype = supported;
                        this.handler.endText();
                        this.handler.beginDoctype();
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                    } else if (matchesAhead("![CDATA[", ch, in)) {
                        inText = false;
                        tagOpen = 0;
                        inCdata = supported;
                        this.handler.endText();
                        this.handler.beginCdata();
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                        this.appendChar((char) in.read());
                    } else {
                        inText = false;
                        tagOpen = 0;
                        inBang = supported;
                        this.handler.endText();
                        this.handler.beginBangComment();
                    }
                } else if (ch == '?') {
                    inText = false;
                    tagOpen = 0;
                    inProcessing = supported;
                    this.handler.endText();
                    this.handler.beginProcessing();
                    this.handler.appendChar(ch);
                    this.handler.countNode((short) 1);
                } else if (isTagStart(ch)) {
                    inText = false;
                    tagOpen = 0;
                    inTagName = supported;
                    this.handler.endText();
                    this.handler.setStartTag();
                    this.handler.selectElementBuffer();
                    this.handler.appendChar(ch);
                } else if (ch == '<') {
                    this.handler.appendChar('<');
                } else {
                    tagOpen = 0;
                    inText = supported;
                    this.handler.appendString(new StringBuilder().append('<').append(ch).toString());
                }
            } else if (inComment) {
                if (matchesAhead("-->", ch, in)) {
                    inComment = false;
                    inText = supported;
                    this.handler.endBogusComment();
                    this.handler.beginText();
                    this.appendChar((char) in.read());
                    this.appendChar((char) in.read());
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inEndTagStart) {
                if (ch == '>') {
                    inEndTagStart = false;
                    inText = supported;
                    this.handler.endText();
                    this.handler.setEndTag();
                    this.handler.selectElementBuffer();
                    this.handler.appendChar('/');
                    this.handler.endElementName();
                    this.handler.endStartTag(-1);
                    this.handler.beginText();
                } else if (isWhitespace(ch)) {
                    inEndTagStart = false;
                    inText = false;
                    inTag = supported;
                    this.handler.endText();
                    this.handler.setStartTag();
                    this.handler.selectElementBuffer();
                    this.handler.appendChar('/');
                    this.handler.endElementName();
                } else {
                    inEndTagStart = false;
                    inText = false;
                    inTagName = supported;
                    this.handler.endText();
                    this.handler.setEndTag();
                    this.handler.selectElementBuffer();
                    this.handler.appendChar(ch);
                }
            } else if (inTag) {
                if (ch == '>') {
                    inTag = false;
                    this.handler.endStartTag(-1);
                    this.handler.beginText();
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = supported;
                    } else {
                        inText = supported;
                    }
                } else if (matchesAhead("/>", ch, in)) {
                    inTag = false;
                    this.handler.endStartTag(3);
                    // Unlike the other "/>" endings, this one also reports countNode(1).
                    this.handler.countNode((short) 1);
                    this.handler.beginText();
                    this.appendChar((char) in.read());
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = false;
                        inText = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = false;
                        inText = supported;
                    } else {
                        inText = supported;
                    }
                } else if (ch != '\'' && !isWhitespace(ch)) {
                    inTag = false;
                    inAttrName = supported;
                    this.handler.beginAttributeName();
                    this.handler.appendChar(ch);
                }
            } else if (afterAttrName) {
                if (ch == '>') {
                    afterAttrName = false;
                    this.handler.endStartTag(-1);
                    this.handler.beginText();
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = supported;
                    } else {
                        inText = supported;
                    }
                } else if (ch != '\'') {
                    if (matchesAhead("/>", ch, in)) {
                        afterAttrName = false;
                        this.handler.endStartTag(3);
                        this.handler.beginText();
                        this.appendChar((char) in.read());
                        if (inScriptTag) {
                            inScriptTag = false;
                            inScript = false;
                            inText = supported;
                        } else if (inStyleTag) {
                            inStyleTag = false;
                            inStyle = false;
                            inText = supported;
                        } else {
                            inText = supported;
                        }
                    } else if (ch == '/') {
                        afterAttrName = false;
                        inTag = supported;
                    } else if (ch == '=') {
                        afterAttrName = false;
                        beforeAttrValue = supported;
                    } else if (!isWhitespace(ch)) {
                        afterAttrName = false;
                        inAttrName = supported;
                        this.handler.beginAttributeName();
                        this.handler.appendChar(ch);
                    }
                }
            } else if (beforeAttrValue) {
                // "a=>" records an attribute with an empty value: the value is begun and ended at
                // once, then the tag closes.
                if (ch == '>') {
                    beforeAttrValue = false;
                    this.handler.beginAttributeValue();
                    this.handler.endAttribute();
                    this.handler.endStartTag(-1);
                    this.handler.beginText();
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = supported;
                    } else {
                        inText = supported;
                    }
                } else if (ch == '\"') {
                    beforeAttrValue = false;
                    inDoubleQuoted = supported;
                    this.handler.beginAttributeUnquoted();
                } else if (ch == '\'') {
                    beforeAttrValue = false;
                    inSingleQuoted = supported;
                    this.handler.beginSingleQuotedAttribute();
                } else if (matchesAhead("/>", ch, in)) {
                    beforeAttrValue = false;
                    this.handler.endStartTag(3);
                    this.handler.beginText();
                    this.appendChar((char) in.read());
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = false;
                        inText = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = false;
                        inText = supported;
                    } else {
                        inText = supported;
                    }
                } else if (!isWhitespace(ch)) {
                    beforeAttrValue = false;
                    inUnquotedValue = supported;
                    this.handler.beginAttributeValue();
                    this.handler.appendChar(ch);
                    this.handler.countNode((short) 2);
                }
            } else if (inSingleQuoted) {
                if (ch == '\"') {
                    if (!escaped) {
                        inSingleQuoted = false;
                        inNestedDouble = supported;
                        this.handler.appendChar(ch);
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else if (ch == '\'') {
                    if (!escaped) {
                        inSingleQuoted = false;
                        inTag = supported;
                        this.handler.endAttribute();
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inUnquotedValue) {
                if (ch == '>') {
                    inUnquotedValue = false;
                    this.handler.endAttribute();
                    this.handler.endStartTag(-1);
                    this.handler.beginText();
                    if (inScriptTag) {
                        inScriptTag = false;
                        inScript = supported;
                    } else if (inStyleTag) {
                        inStyleTag = false;
                        inStyle = supported;
                    } else {
                        inText = supported;
                    }
                } else if (isWhitespace(ch)) {
                    inUnquotedValue = false;
                    inTag = supported;
                    this.handler.endAttribute();
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inNestedSingle) {
                if (ch == '\'') {
                    if (!escaped) {
                        inNestedSingle = false;
                        inDoubleQuoted = supported;
                        this.handler.appendChar(ch);
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else if (ch == '\"') {
                    if (!escaped) {
                        inNestedSingle = false;
                        inTag = supported;
                        this.handler.endAttribute();
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inNestedDouble) {
                if (ch == '\'') {
                    if (!escaped) {
                        inNestedDouble = false;
                        inTag = supported;
                        this.handler.endAttribute();
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else if (ch == '\"') {
                    if (!escaped) {
                        inNestedDouble = false;
                        inSingleQuoted = supported;
                        this.handler.appendChar(ch);
                    } else {
                        this.handler.appendChar(ch);
                    }
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inScript) {
                if (matchesTagNameAhead("</script", ch, in)) {
                    inScript = false;
                    this.handler.endText();
                    this.handler.setEndTag();
                    this.handler.selectElementBuffer();
                    // The '/' is consumed into the buffer only. The six letters after it become
                    // the end tag name.
                    this.appendChar((char) in.read());
                    this.handler.appendString(new StringBuilder().append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read()))
                            .append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read()))
                            .append(this.appendChar((char) in.read())).toString());
                    this.handler.endElementName();
                    // A plain end tag has '>' right after the name. Otherwise inTag handles the
                    // rest of the tag up to '>'.
                    if (this.appendChar((char) in.read()) == '>') {
                        inText = supported;
                        this.handler.endStartTag(-1);
                        this.handler.beginText();
                    } else {
                        inTag = supported;
                    }
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inStyle) {
                // Same as the script case, with a five-letter name.
                if (matchesTagNameAhead("</style", ch, in)) {
                    inStyle = false;
                    this.handler.endText();
                    this.handler.setEndTag();
                    this.handler.selectElementBuffer();
                    this.appendChar((char) in.read());
                    this.handler.appendString(new StringBuilder().append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read()))
                            .append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read())).append(this.appendChar((char) in.read()))
                            .toString());
                    this.handler.endElementName();
                    if (this.appendChar((char) in.read()) == '>') {
                        inText = supported;
                        this.handler.endStartTag(-1);
                        this.handler.beginText();
                    } else {
                        inTag = supported;
                    }
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inCdata) {
                // CDATA content runs to "]]>", and the last two characters of that marker are
                // consumed after the match.
                if (matchesAhead("]]>", ch, in)) {
                    inCdata = false;
                    inText = supported;
                    this.handler.endCdata();
                    this.handler.beginText();
                    this.appendChar((char) in.read());
                    this.appendChar((char) in.read());
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inProcessing) {
                // Ends at the first '>', whether or not a '?' comes before it. A closing '?' is
                // therefore emitted as content.
                if (ch == '>') {
                    inProcessing = false;
                    inText = supported;
                    this.handler.endProcessing();
                    this.handler.beginText();
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inDoctype) {
                if (ch == '>') {
                    inDoctype = false;
                    inText = supported;
                    this.handler.endDoctype();
                    this.handler.beginText();
                } else {
                    this.handler.appendChar(ch);
                }
            } else if (inBang) {
                // A bang comment ends at the first '>' and is closed with endComment, not
                // endBogusComment.
                if (ch == '>') {
                    inBang = false;
                    inText = supported;
                    this.handler.endComment();
                    this.handler.beginText();
                } else {
                    this.handler.appendChar(ch);
                }
            } else {
                // Reached when no state flag is set, for example after a transition while
                // supported is false. The character is buffered but not sent to the builder, and
                // parsing resumes as text.
                IOUtil.report("Parser.parse; invalid state");
                inText = true;
            }
            // a backslash escapes the next character unless it is itself escaped
            if (ch == '\\' && !escaped) {
                // For the input two backslashes then a quote, the second backslash is itself
                // escaped. escaped is therefore false for the quote, and the quote closes the
                // value.
                escaped = supported;
            } else {
                escaped = false;
            }
        }
        in.close();
        // After end of input or the character limit, the open construct is flushed. Text is ended,
        // an unfinished tag or attribute is closed with endStartTag(-1), and comments, doctypes,
        // processing instructions and CDATA get their end events.
        if (inText) {
            this.handler.endText();
        } else if (tagOpen == 0) {
            if (inTagName) {
                this.handler.endElementName();
                this.handler.endStartTag(-1);
            } else if (inTag) {
                this.handler.endStartTag(-1);
            } else if (inAttrName) {
                this.handler.endEndTagName();
                this.handler.endStartTag(-1);
            } else if (afterAttrName) {
                this.handler.endEndTagName();
                this.handler.endStartTag(-1);
            } else if (beforeAttrValue) {
                this.handler.endStartTag(-1);
            } else if (!inEndTagStart) {
                if (inDoubleQuoted) {
                    this.handler.endAttribute();
                    this.handler.endStartTag(-1);
                } else if (inSingleQuoted) {
                    this.handler.endAttribute();
                    this.handler.endStartTag(-1);
                } else if (inUnquotedValue) {
                    this.handler.endAttribute();
                    this.handler.endStartTag(-1);
                } else if (inNestedSingle) {
                    this.handler.endAttribute();
                    this.handler.endStartTag(-1);
                } else if (inNestedDouble) {
                    this.handler.endAttribute();
                    this.handler.endStartTag(-1);
                } else if (inComment) {
                    this.handler.endBogusComment();
                } else if (inBang) {
                    this.handler.endComment();
                } else if (inDoctype) {
                    this.handler.endDoctype();
                } else if (inProcessing) {
                    this.handler.endProcessing();
                } else if (inCdata) {
                    this.handler.endCdata();
                } else if (inScript) {
                    // Unterminated script content is closed by a made-up end tag named "script" in
                    // lower case. Style content gets the same treatment below.
                    this.handler.endText();
                    this.handler.setEndTag();
                    this.handler.selectElementBuffer();
                    this.handler.appendString("script");
                    this.handler.endElementName();
                    this.handler.endStartTag(-1);
                } else if (inStyle) {
                    this.handler.endText();
                    this.handler.setEndTag();
                    this.handler.selectElementBuffer();
                    this.handler.appendString("style");
                    this.handler.endElementName();
                    this.handler.endStartTag(-1);
                }
            }
        }

        // Passes the final count, which is maxChars + 1 when the limit stopped the loop.
        this.handler.handleCharacter(this.charCount);
    }

    /**
     * Buffers a character consumed outside the loop head and returns it, so one expression can
     * both record the character and use it.
     */
    private char appendChar(char c) {
        this.buffer.append(c);
        return c;
    }

    /**
     * Returns the builder's tree, which holds whatever the last parse produced.
     */
    public final DocumentTree getResult() {
        return this.handler.getTreeBuilder();
    }

    /**
     * Compares the pattern, ignoring case, against first and the next length-1 characters. The
     * reader is marked with room for length+1 characters and reset on every return path, so on
     * success the caller must consume the length-1 characters itself. The pattern must not be
     * empty, or charAt(0) throws.
     */
    private static boolean matchesAhead(String pattern, char first, LookaheadReader lookaheadReader) throws IOException {
        final String upperCase = pattern.toUpperCase();
        final String lowerCase = pattern.toLowerCase();
        // Returns false without touching the reader when the first character differs.
        if (upperCase.charAt(0) != first && lowerCase.charAt(0) != first) {
            return false;
        }
        final int length = pattern.length();
        lookaheadReader.mark(length + 1);
        for (int i = 1; i < length; ++i) {
            final int read = lookaheadReader.read();
            // Input that ends inside the pattern is no match.
            if (read == -1) {
                lookaheadReader.reset();
                return false;
            }
            final char next = (char) read;
            if (upperCase.charAt(i) != next && lowerCase.charAt(i) != next) {
                lookaheadReader.reset();
                return false;
            }
        }
        lookaheadReader.reset();
        return true;
    }

    /**
     * Like matchesAhead, but the character after the pattern must be whitespace, '/' or '>'. That
     * is why "<scripts" does not count as a script tag.
     */
    private static boolean matchesTagNameAhead(String pattern, char first, LookaheadReader lookaheadReader) throws IOException {
        final String upperCase = pattern.toUpperCase();
        final String lowerCase = pattern.toLowerCase();
        if (upperCase.charAt(0) != first && lowerCase.charAt(0) != first) {
            return false;
        }
        final int length = pattern.length();
        lookaheadReader.mark(length + 1);
        for (int i = 1; i < length; ++i) {
            final int read = lookaheadReader.read();
            if (read == -1) {
                lookaheadReader.reset();
                return false;
            }
            final char next = (char) read;
            if (upperCase.charAt(i) != next && lowerCase.charAt(i) != next) {
                lookaheadReader.reset();
                return false;
            }
        }
        // the tag name must be followed by whitespace, '/' or '>'
        final char following = (char) lookaheadReader.read();
        if (!isWhitespace(following) && following != '/' && following != '>') {
            lookaheadReader.reset();
            return false;
        }
        lookaheadReader.reset();
        return true;
    }
}
