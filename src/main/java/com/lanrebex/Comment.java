package com.lanrebex;

import com.lanrebex.util.IOUtil;

/**Stores HTML comments: IRREGULAR (text between &lt;! &gt;), CDATA, PROCESSING_INSTRUCTION, REGULAR (text between &lt;!-- --&gt;), DOCTYPE.
 * The type can be determined by getCommentType(), which will return one of the above short values.
 * 
 *
 */
public class Comment extends Node {
	/** Comment hasn't been specially handled by parser.
	 * 
	 */
	public static final short IRREGULAR = 0;

	/** Comment is between &lt;![CDATA[ and ]]&gt; tags.
	 * 
	 */
	public static final short CDATA = 4;

	/** Comment is between &lt;? and ?&gt; tags (processing instruction).
	 * 
	 */
	public static final short PROCESSING_INSTRUCTION = 7;

	/** Comment is between &lt;!-- and --&gt; tags.
	 * 
	 */
	public static final short REGULAR = 8;

	/** Text is between &lt;!DOCTYPE and &gt; tags.
	 * 
	 */
	public static final short DOCTYPE = 10;

	String text; 
	short commentType;

	/** Constructs the Comment with given comment type; commentType should be one of 
	 * (IRREGULAR, CDATA, PROCESSING_INSTRUCTION, REGULAR, DOCTYPE) short values.
	 * 
	 * @param text
	 * @param commentType
	 */
	public Comment(String text, short commentType) {
		super(COMMENT_TYPE);
		this.commentType = commentType;
		this.text = text;
	}

	/** Return the type of Comment; one of 
	 * (IRREGULAR, CDATA, PROCESSING_INSTRUCTION, REGULAR, DOCTYPE) short values.
	 * 
	 * @return
	 */
	public short getCommentType() {
		return this.commentType;
	}

	/** Set the text of Comment field.
	 */ 
	public void setText(String text) {
		this.text = text;
	}

	/** Return the text of Comment. 
	 * 
	 * @return
	 */
	public String getText() {
		return this.text;
	}

	/** converts the comment type to respective string
	 * for the values.
	 * @param commentType
	 * @return
	 */
	public static String commentTypeToString(short commentType) {
		// An unknown code is returned as its decimal text, so 5 gives "5".
		switch (commentType) {
		case com.lanrebex.Comment.PROCESSING_INSTRUCTION: return "PROCESSING_INSTRUCTION";
		case com.lanrebex.Comment.IRREGULAR: return "IRREGULAR"; 
		case com.lanrebex.Comment.REGULAR: return "REGULAR"; 
		case com.lanrebex.Comment.CDATA: return "CDATA";
		case com.lanrebex.Comment.DOCTYPE: return "DOCTYPE";
		default: return commentType + "";
		}
	}

	/**Returns the comment text wrapped in the delimiters of its comment type.
	 */
	@Override
	public String toString() {
		// text holds only the inner content and the delimiters are added here, so text passed to
		// setText must not include them or they appear twice.
		if (commentType == Comment.REGULAR) {
			return "<!--" + this.text + "-->";
		} else if (commentType == Comment.IRREGULAR) {
			return "<!" + this.text + ">";
		} else if (commentType  == Comment.CDATA) {
			return "<![CDATA[" + text + "]]>";
		} else if (commentType == Comment.DOCTYPE) {
			// A space is added after DOCTYPE, so text starts with the document type name.
			return "<!DOCTYPE " + this.text + ">";
		} else if (commentType == Comment.PROCESSING_INSTRUCTION) {
			// Only the angle brackets are added, so text must keep its own leading and trailing
			// '?'.
			return "<" + this.text + ">";
		} else {
			// An unknown commentType yields null, which toXMLString() passes on unchanged.
			IOUtil.report("Comment.toString; invalid commentType; commentType: " + commentType);
			return null;
		}
	}

	/**Same as toString().
	 */
	@Override
	String toXMLString() {
		return toString();
	}
}
