/*
 * Builds pages offline from fixed HTML through Pages and NodeBuilder, with no server. It then
 * checks the tree, url resolution against BASE, meta collection, filters, truncation, element
 * editing, HTML and XML output, form requests and complete-page saving. Documents get their
 * UserAgent from Agents.behindCheck, because a plain constructor leaves the agent without its
 * parts.
 */
package com.lanrebex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanrebex.component.Form;
import com.lanrebex.util.Filter;
import com.lanrebex.util.FilterCallback;
import com.lanrebex.util.MultiMap;

public class HtmlJobsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static final String BASE = "http://h:8080/dir/page.html";
	/**
	 * Two meta elements, a nested list, a relative link, a void img, a comment and a form with a
	 * relative action give each assertion below its own case.
	 */
	private static final String PAGE = "<html><head>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
			+ "<meta http-equiv=\"refresh\" content=\"5; url=next.html\"><title>T</title></head>"
			+ "<body><ul><li><p>x &amp; y</p></li><li>two</li></ul>"
			+ "<a href=\"../a.html\">A</a><img src=\"i.png\"><!-- note -->"
			+ "<form action=\"go?q=1\">Name <input type=\"text\" name=\"n\"></form></body></html>";

	private static Element body(Document doc) throws NotFound {
		// The second child element of the first one: for PAGE, that is body, after head, inside
		// html.
		return doc.getElement(0).getElement(1);
	}

	@Test
	public void pageEventsBuildTheTree() throws Exception {
		NodeBuilder nb = new NodeBuilder(new DefaultDtd());
		DOMBuilder result = Pages.build(nb, BASE, PAGE);
		Document doc = new Document(Agents.behindCheck(), BASE, new MultiMap<String, String>(), result.getRoot(),
				result.getMetaElements(), result.getDocumentSize(), result.getNativeFormat(), result.wasTruncated());
		Element body = body(doc);
		Element ul = body.getElement(0);
		assertEquals("p", ul.getElement(0).getElement(0).getName());
		assertEquals("two", ul.getElement(1).getChildText());
		// Attribute values come back already resolved, so ../a.html reads as an absolute url.
		assertEquals("http://h:8080/a.html", body.getElement(1).getAt("href"));
		Element img = body.getElement(2);
		assertEquals("http://h:8080/dir/i.png", img.getAt("src"));
		// img is void, so the comment after it lands in body rather than inside img.
		assertTrue(img.getChildren().isEmpty());
		// The comment's toString includes the markers; stripping them leaves the text with its
		// surrounding spaces.
		assertEquals(" note ", body.getComment(0).toString().replaceAll("<!--|-->", ""));
		assertEquals("http://h:8080/dir/go?q=1", body.getElement(3).getAt("action"));
		assertEquals(2, result.getMetaElements().size());
		assertEquals("text/html; charset=UTF-8", result.getMetaElements().get(0).getAt("content"));
		// The refresh meta's url part is resolved like a link, and the 5 before it becomes the
		// delay.
		assertEquals("http://h:8080/dir/next.html", doc.getRedirectingMeta().getRedirectUrl());
		assertEquals(5, doc.getRedirectingMeta().getRedirectDelay());
		// With no html around it, the lone meta is the root's first element; even a bare quote
		// after url= is resolved and written back into content.
		Element lone = Pages.build(nb, BASE, "<meta http-equiv=\"refresh\" content=\"0;url='\">").getRoot().getElement(0);
		assertEquals("0;url=http://h:8080/dir/'", lone.getAt("content"));

		// The filter stays on the shared DOMBuilder for later builds, which is why it is set back
		// to Filter at the end.
		nb.getDOMBuilder().setFilter(new FilterCallback() {
			public boolean childElementAllowed(Element parent, Element child) { return !child.getName().equals("img"); }
			public boolean childTextAllowed(Element parent, Text child) { return true; }
			public boolean childCommentAllowed(Element parent, Comment child) { return false; }
		});
		Element filtered = Pages.build(nb, BASE, PAGE).getRoot().getElement(0).getElement(1);
		assertEquals("form", filtered.getElement(2).getName());
		// Refusing img and all comments leaves ul, a and form, so form moves to index 2.
		assertEquals(3, filtered.getChildElements().size());
		nb.getDOMBuilder().setFilter(new Filter());
		// With everything allowed again, img is back and body has four elements.
		assertEquals(4, Pages.build(nb, BASE, PAGE).getRoot().getElement(0).getElement(1).getChildElements().size());
	}

	@Test
	public void maxBytesTruncatesOnlyTheLongPage() throws Exception {
		Parser parser = new Parser(new NodeBuilder(new DefaultDtd()));
		// With a 4-byte limit, the long text keeps only a lo and is flagged; the same parser then
		// reads abc, 3 bytes, with the flag cleared, so the flag belongs to each parse.
		parser.setMaxBytes(4);
		parser.parse("a long text", BASE);
		assertTrue(parser.getDOMBuilder().wasTruncated());
		assertEquals("a lo", parser.getDOMBuilder().getRoot().getChildText());
		parser.parse("abc", BASE);
		assertFalse(parser.getDOMBuilder().wasTruncated());
		assertEquals(3, parser.getDOMBuilder().getDocumentSize());
	}

	@Test
	public void elementsAreReadAndChangedWithoutQueries() throws Exception {
		Document doc = Pages.document(Agents.behindCheck(), BASE,
				"<div id=\"d\" style=\"color: red; background:url(http://x/y.png); margin:\">a &lt;b&gt;<span>s</span>c<i>i</i><b checked>b</b></div>");
		Element div = doc.getElement(0);
		// Counts span, i and b; text nodes are not counted.
		assertEquals(3, div.getChildElements().size());
		assertEquals("d", div.getAt("id"));
		// A missing attribute reads as empty through getAtString, so hasAttribute is how to tell
		// absent from empty.
		assertEquals("", div.getAtString("title"));
		assertFalse(div.hasAttribute("title"));
		// A valueless attribute such as checked still counts as present.
		assertTrue(div.getElement(2).hasAttribute("checked"));
		div.setAttribute("title", "t");
		assertEquals("t", div.getAt("title"));
		assertNotNull(div.removeAttribute("title"));
		assertFalse(div.hasAttribute("title"));
		// Entities are decoded, and only direct text is joined, with no separator: a <b> plus c.
		assertEquals("a <b>c", div.getChildText(true));
		// innerText walks all descendants and puts the separator only between pieces, as the
		// two-piece s|c shows with no leading bar.
		assertEquals("a <b>|s|c|i|b", div.innerText("|", true, true));
		assertEquals("s|c", Pages.document(doc.getUserAgent(), BASE, "<p><b>s</b>c</p>").getElement(0).innerText("|", true, true));
		Map<String, String> styles = div.getInlineStyles();
		assertEquals("red", styles.get("color"));
		// Declarations split at the first colon only, so the colon in the url survives; margin:
		// with nothing after it gives an empty value.
		assertEquals("url(http://x/y.png)", styles.get("background"));
		assertEquals("", styles.get("margin"));

		Element span = div.getElement(0);
		assertEquals("i", span.nextSiblingElement().getName());
		// d.v matches div, so the name is taken as a pattern in which the dot matches any
		// character.
		assertSame(div, div.getElement(1).findNearestAncestor("d.v"));
		div.getElement(1).erase();
		// erase removes the i tag but keeps its text in place, so the text stays the same while
		// the element count drops to 2.
		assertEquals("a <b>|s|c|i|b", div.innerText("|", true, true));
		assertEquals(2, div.getChildElements().size());
		assertTrue(div.removeChild(span));
		// removeChild reports success, and b, the only other element, moves to index 0.
		assertEquals("b", div.getElement(0).getName());
	}

	@Test
	public void elementsAreWrittenAsHtmlAndXml() throws Exception {
		Document doc = Pages.document(Agents.behindCheck(), BASE, "<p class=\"c\">t<input name=\"x\" checked><br/></p>");
		Element p = doc.getElement(0);
		// HTML output writes checked bare and br without a slash, although the source had br/.
		assertEquals("<p class=\"c\">t<input name=\"x\" checked><br></p>", p.outerHTML());
		assertEquals("t<input name=\"x\" checked><br>", p.innerHTML());
		// outerHTML(0) puts each child on its own line, indented two spaces per level, with a
		// newline after the closing tag.
		assertEquals("<p class=\"c\">\n  t\n  <input name=\"x\" checked>\n  <br>\n</p>\n", p.outerHTML(0));
		// XML output self-closes empty elements but still writes checked with no value.
		assertEquals("<p class=\"c\">t<input name=\"x\" checked/><br/></p>", p.outerXML());
		assertEquals("t<input name=\"x\" checked/><br/>", p.innerXML());
		File html = temp.newFile("p.html");
		File xml = temp.newFile("p.xml");
		// both save relative to the working directory
		Path workingDir = Paths.get(System.getProperty("user.dir"));
		// Relativizing the temp paths against the working directory makes both files land in the
		// temp folder.
		p.saveAs(workingDir.relativize(html.toPath()).toString());
		p.saveAsXML(workingDir.relativize(xml.toPath()).toString());
		assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("<input name=\"x\" checked>"));
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<input name=\"x\" checked/>"));
	}

	@Test
	public void formRequestCarriesFilledValues() throws Exception {
		UserAgent ua = Agents.behindCheck();
		Document doc = Pages.document(ua, BASE, "<form action=\"go\" method=\"post\" enctype=\"multipart/form-data\">"
				+ "Name <input type=\"text\" name=\"n\" value=\"old\"> Mail <input type=\"email\" name=\"m\"> <textarea name=\"t\">x</textarea>"
				+ "Notes <textarea name=\"t2\"></textarea>"
				+ "<input type=\"checkbox\" name=\"c\" value=\"1\" checked><input type=\"checkbox\" name=\"d\" value=\"2\">"
				+ "<input type=\"radio\" name=\"r\" value=\"a\" checked><input type=\"radio\" name=\"r\" value=\"b\">"
				+ "<input type=\"file\" name=\"f\"><input type=\"button\" name=\"bt\" value=\"B\"><input type=\"reset\" name=\"rs\" value=\"R\">"
				+ "<input type=\"submit\" name=\"plain\"><input type=\"submit\" name=\"go\" value=\"Send\"></form>");
		Element formElement = doc.getElement(0);
		Form form = new Form(formElement, new ArrayList<Element>(formElement.getChildElements()), doc, ua);
		File upload = temp.newFile("up.txt");
		form.fillout("Name", "Bob").apply("a@b.c", "hi");
		assertTrue(form.getRequest("Send").getNameValuePairs().toString("=", "&", false, "").startsWith("n=Bob&m=a@b.c&t=hi&"));
		// Each setter returns the form, so calls chain; the file goes into the name-file pairs,
		// not the value pairs.
		form.setTextField("n", "Ann").set("m", "x@y.z").setTextArea("t", "hello").fillout("Notes", "more")
				.setCheckBox("c", false).setCheckBox("d", true).setRadio("r", "b").setFile("f", upload);
		HttpRequest request = form.getRequest("Send");
		assertEquals(HttpRequest.TYPE_POST, request.getMethod());
		assertEquals(HttpRequest.ENCTYPE_MULTIPART_FORM_DATA, request.getEnctype());
		assertEquals("http://h:8080/dir/go", request.getUrl());
		// Unchecked c is left out, radio r sends only b, button bt and reset rs add nothing, and
		// of the submits only the chosen one, go=Send, is sent.
		assertEquals("n=Ann&m=x@y.z&t=hello&t2=more&d=2&r=b&go=Send", request.getNameValuePairs().toString("=", "&", false, ""));
		assertEquals(upload, request.getNameFilePairs().getFirst("f"));
		// An empty label picks the submit with no value, plain, which is then sent with an empty
		// value.
		assertEquals("n=Ann&m=x@y.z&t=hello&t2=more&d=2&r=b&plain=", form.getRequest("").getNameValuePairs().toString("=", "&", false, ""));
	}

	@Test
	public void completePageIsSavedAndReported() throws Exception {
		UserAgent ua = Agents.behindCheck();
		Document doc = Pages.document(ua, BASE, "<html><body><img src=\"i.png\"><p>saved</p></body></html>");
		File file = new File(temp.getRoot(), "page.html");
		assertTrue(doc.saveCompleteWebPage(file).isEmpty());
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(saved.contains("saved"));
		// The saved page points its resources at a folder named after the file; that folder is
		// created but stays empty here.
		assertTrue(saved.contains("content_for_page.html/"));
		assertEquals("saveCompleteWebPage", ua.json.getFirst("reportId").toString());
		// The downloader threads work through buildClone, a new UserAgent that the expiry check
		// leaves without its parts, so no resource is fetched and no item is reported.
		assertEquals(0, ua.json.get("contentItems").size());
		assertEquals(0, new File(temp.getRoot(), "content_for_page.html").list().length);
	}
}
