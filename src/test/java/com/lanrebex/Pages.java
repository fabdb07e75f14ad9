/*
 * The HTML is scanned with one regex into comments, closing tags, opening or self-closing tags,
 * and text runs, and each token is replayed as builder events. A text section stays open between
 * tokens, and document wraps the builder's results as a Document.
 */
package com.lanrebex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanrebex.util.MultiMap;

/**
 * Test set-up only: drives NodeBuilder's public events, in the order Parser calls them, for the
 * small well-formed pages the tests write (comments, tags with double-quoted or valueless
 * attributes, closing tags, text).
 */
final class Pages {

	/**
	 * The groups are: 1 comment body, 2 closing name, 3 opening name, 4 attribute run, 5 optional
	 * slash, 6 text. DOTALL lets comments span lines.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"<!--(.*?)-->|</(\\w+)>|<(\\w+)((?:\\s+[\\w-]+(?:=\"[^\"]*\")?)*)\\s*(/?)>|([^<]+)", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)(?:=\"([^\"]*)\")?");

	static DOMBuilder build(NodeBuilder nb, String url, String html) {
		nb.reset();
		nb.setBaseUrl(url);
		nb.startOfDocument();
		nb.startOfText();
		Matcher m = TOKEN.matcher(html);
		while (m.find()) {
			// Text goes into the already-open text section with no events of its own.
			if (m.group(6) != null) {
				nb.put(m.group(6));
				continue;
			}
			nb.endOfText();
			if (m.group(1) != null) {
				nb.startOfComment();
				nb.put(m.group(1));
				nb.endOfComment();
			} else if (m.group(2) != null) {
				nb.startOfClosingElement();
				nb.startOfElementName();
				nb.put(m.group(2));
				nb.endOfElementName();
				nb.endOfElement(-1);
			} else {
				nb.startOfElement();
				nb.startOfElementName();
				nb.put(m.group(3));
				nb.endOfElementName();
				Matcher a = ATTRIBUTE.matcher(m.group(4));
				while (a.find()) {
					nb.startOfAttributeName();
					nb.put(a.group(1));
					nb.endOfAttributeName();
					// A valueless attribute gets only name events.
					if (a.group(2) != null) {
						nb.startOfDQAttributeValue();
						nb.put(a.group(2));
						nb.endOfAttributeValue();
					}
				}
				// Group 5 holds "/" only for self-closing tags, which pass EMPTY_TAG; all others
				// pass -1.
				nb.endOfElement(m.group(5).isEmpty() ? -1 : NodeBuilder.EMPTY_TAG);
			}
			nb.startOfText();
		}
		nb.endOfText();
		nb.endOfDocument();
		// The size is the input's character count.
		nb.setDocumentSize(html.length());
		return nb.getDOMBuilder();
	}

	// a Document made from the builder's results, as UserAgent makes it
	static Document document(UserAgent ua, String url, String html) {
		DOMBuilder result = build(new NodeBuilder(new DefaultDtd()), url, html);
		return new Document(ua, url, new MultiMap<String, String>(), result.getRoot(), result.getMetaElements(),
				result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated());
	}
}
