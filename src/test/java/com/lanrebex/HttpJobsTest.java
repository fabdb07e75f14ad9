/*
 * Runs each test against a JDK HttpServer on a free loopback port. Its handlers record every
 * request before answering, so assertions can check what the UserAgent actually sent as well as
 * what it did with the replies. Each test gets a fresh server, an agent from Agents.behindCheck
 * and a temp folder as outputPath, and the server is stopped afterwards.
 */
package com.lanrebex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanrebex.util.HandlerForBinary;
import com.lanrebex.util.HandlerForText;
import com.lanrebex.util.HeaderListener;
import com.lanrebex.util.MultiMap;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpJobsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private UserAgent ua;
	/**
	 * The server's own thread writes to this list and the test thread reads it, hence the
	 * copy-on-write list.
	 */
	private final List<Request> received = new CopyOnWriteArrayList<Request>();

	static final class Request {
		String method;
		String path;
		Headers headers;
		byte[] body;

		String text() {
			// ISO-8859-1 maps each byte to one char, so binary bodies such as an uploaded 0xff
			// byte survive the trip to text and back.
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		ua = Agents.behindCheck();
		// Cookies saved on close are written into this folder.
		ua.settings.outputPath = temp.getRoot().getPath();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	// every request to path is recorded, then answered by handler
	private void serve(String path, HttpHandler handler) {
		server.createContext(path, exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().toString();
			request.headers = exchange.getRequestHeaders();
			request.body = exchange.getRequestBody().readAllBytes();
			received.add(request);
			handler.handle(exchange);
		});
	}

	private void serve(String path, int status, String contentType, String body, String... headers) {
		serve(path, exchange -> respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8), headers));
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body, String... headers) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().add("Content-Type", contentType);
		}
		// Extra headers come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
		}
		// A length of -1 tells HttpExchange there is no body; a HEAD reply must not write one even
		// when a body was given, yet its Content-Type still goes out for sendHEAD to read.
		boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private Request last() {
		return received.get(received.size() - 1);
	}

	@Test
	public void newUserAgentPrintsExpiryNoticeAndStaysUnusable() {
		PrintStream err = System.err;
		ByteArrayOutputStream notice = new ByteArrayOutputStream();
		// The notice goes to System.err, which is captured here and restored in finally so later
		// tests print normally.
		System.setErr(new PrintStream(notice));
		UserAgent expired;
		try {
			expired = new UserAgent();
		} finally {
			System.setErr(err);
		}
		assertTrue(notice.toString().contains("EXPIRED"));
		// The constructor leaves cookieJar null, which is why the other tests use
		// Agents.behindCheck.
		assertNull(expired.cookieJar);
	}

	@Test
	public void getFillsResponseAndDocument() throws Exception {
		serve("/page", 200, "text/html; charset=UTF-8", "<html><body>hi</body></html>", "X-Served", "yes");
		Document doc = ua.visit(base + "/page");
		// visit keeps the returned document as ua.doc and the response as ua.response.
		assertSame(doc, ua.doc);
		assertEquals(base + "/page", doc.getUrl());
		assertEquals(200, ua.response.getStatus());
		assertEquals("OK", ua.response.getMessage());
		assertEquals("yes", ua.response.getHeader("X-Served"));
		// Extra headers are name:value strings split at the first colon only, so X-Time:12:30
		// arrives with the value 12:30.
		ua.sendGET(base + "/page", "X-Extra:1", "X-Time:12:30");
		assertEquals("GET", last().method);
		assertEquals("1", last().headers.getFirst("X-Extra"));
		assertEquals("12:30", last().headers.getFirst("X-Time"));
		// The previously visited url goes out as the Referer.
		assertEquals(base + "/page", last().headers.getFirst("Referer"));
	}

	@Test
	public void postSendsUrlencodedAndMultipartBodies() throws Exception {
		serve("/form", 200, "text/html", "<p>ok</p>");
		// sendPOST sends the given string as the body, unchanged.
		ua.sendPOST(base + "/form", "a=1&b=2");
		assertEquals("POST", last().method);
		assertEquals("a=1&b=2", last().text());

		MultiMap<String, String> pairs = new MultiMap<String, String>();
		pairs.put("q", "x");
		ua.send(HttpRequest.makePOST(base + "/form", pairs));
		assertEquals("q=x", last().text());

		File upload = temp.newFile("upload.bin");
		Files.write(upload.toPath(), new byte[] {0, 1, (byte) 0xff, 'z'});
		MultiMap<String, File> files = new MultiMap<String, File>();
		files.put("file", upload);
		ua.send(HttpRequest.makePOST(base + "/form", HttpRequest.ENCTYPE_MULTIPART_FORM_DATA, pairs, files, null));
		String body = last().text();
		String contentType = last().headers.getFirst("Content-Type");
		// The boundary is generated, so it is read back from the header as everything after the
		// first =.
		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		// Each text part carries its own Content-Type line with UTF-8, then a blank line and the
		// value.
		assertTrue(body.contains("name=\"q\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nx\r\n"));
		int part = body.indexOf("name=\"file\"; filename=\"upload.bin\"");
		assertTrue(part > 0);
		String end = "\r\n--" + contentType.substring(contentType.indexOf('=') + 1) + "--\r\n";
		assertTrue(body.endsWith(end));
		// The file's bytes lie between the blank line after its part header and the closing
		// boundary; read as ISO-8859-1 they must equal the file, 0xff included.
		String received = body.substring(body.indexOf("\r\n\r\n", part) + 4, body.length() - end.length());
		assertArrayEquals(Files.readAllBytes(upload.toPath()), received.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void putDeleteAndHead() throws Exception {
		serve("/item", 200, "text/html", "<p>done</p>");
		ua.sendPUT(base + "/item", "new content");
		assertEquals("PUT", last().method);
		assertEquals("new content", last().text());
		ua.sendDELETE(base + "/item");
		assertEquals("DELETE", last().method);
		HttpResponse head = ua.sendHEAD(base + "/item");
		assertEquals("HEAD", last().method);
		assertEquals(200, head.getStatus());
		// Header names are looked up ignoring case, so content-type finds Content-Type.
		assertEquals("text/html", head.getHeader("content-type"));
	}

	@Test
	public void downloadWritesTheBodyBytes() throws Exception {
		byte[] bytes = {1, 2, 3, (byte) 0x80};
		serve("/file", exchange -> respond(exchange, 200, "application/octet-stream", bytes));
		File target = new File(temp.getRoot(), "file.bin");
		ua.download(base + "/file", target);
		// Bytes above 0x7f, such as 0x80, reach the file unchanged.
		assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void handlersGetTheDecodedBody() throws Exception {
		byte[] bytes = {5, 6, 7, (byte) 0x90};
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(bytes);
		}
		serve("/bin", exchange -> respond(exchange, 200, "application/octet-stream", bytes));
		serve("/gz", exchange -> respond(exchange, 200, "application/octet-stream", zipped.toByteArray(), "Content-Encoding", "gzip"));
		serve("/text", 200, "text/plain", "plain words");
		HandlerForBinary binary = new HandlerForBinary();
		HandlerForText text = new HandlerForText();
		// setHandler returns the agent, so registrations chain; a handler is chosen by the
		// response's content type.
		ua.setHandler("application/octet-stream", binary).setHandler("text/plain", text);

		// When a handler takes the body, sendGET returns null and the content is read from the
		// handler instead.
		assertNull(ua.sendGET(base + "/bin"));
		assertArrayEquals(bytes, binary.getContent());
		// The gzip body is decoded before the handler sees it, so both routes give the same four
		// bytes.
		ua.sendGET(base + "/gz");
		assertArrayEquals(bytes, binary.getContent());
		ua.sendGET(base + "/text");
		assertEquals("plain words", text.getContent());

		serve("/json", 201, "application/json", "{name:apple, price:0.5}");
		HandlerForJson json = new HandlerForJson();
		ua.setHandler("application/json", json);
		ua.sendGET(base + "/json");
		// The relaxed JSON body, with unquoted names and values, is parsed; the handler also keeps
		// the response, whose status 201 is accepted.
		assertEquals("apple", json.getContent().get("name").toString());
		assertEquals(201, json.getResponse().getStatus());
	}

	@Test
	public void cookiesGoBackToTheirPathAndAreSavedOnClose() throws Exception {
		serve("/app/login", 200, "text/html", "<p>in</p>", "Set-Cookie", "session=42; Path=/app");
		serve("/app/page", 200, "text/html", "<p>page</p>");
		serve("/other", 200, "text/html", "<p>other</p>");
		ua.visit(base + "/app/login");
		ua.cookieJar.addCookie(new Cookie("near", "1", null, "/", "7.0.0.1", false, false));
		ua.visit(base + "/app/page");
		// The path /app covers /app/page, so session=42 goes back there, while /other gets no
		// Cookie header.
		assertEquals("session=42", last().headers.getFirst("Cookie"));
		ua.visit(base + "/other");
		assertNull(last().headers.getFirst("Cookie"));

		// close writes the jar to cookies.obj in settings.outputPath, the temp folder set in
		// start.
		ua.close();
		Cookies saved = new Cookies(ua.settings);
		saved.loadCookies(new File(temp.getRoot(), "cookies.obj"));
		// The saved cookie is filed under the host 127.0.0.1.
		assertEquals("42", saved.get("127.0.0.1").get(0).getValue());
	}

	@Test
	public void relativeRedirectIsFollowedOnTheSamePort() throws Exception {
		// Location ../new?x=1, sent from /dir/old, resolves to /new?x=1 on the same host and port;
		// the 302 has no content type and no body.
		serve("/dir/old", 302, null, "", "Location", "../new?x=1");
		serve("/new", 200, "text/html", "<p>new</p>");
		Document doc = ua.visit(base + "/dir/old");
		assertEquals(base + "/new?x=1", doc.getUrl());
		assertEquals("/new?x=1", last().path);
		assertEquals(200, ua.response.getStatus());
	}

	@Test
	public void tooManyRedirectsEndWith409() throws Exception {
		serve("/loop", 302, null, "", "Location", "/loop");
		ua.settings.maxRedirects = 2;
		try {
			ua.visit(base + "/loop");
			fail();
		} catch (ResponseException e) {
			// The server only ever sends 302, so the 409 is produced by the agent once the
			// redirect limit is passed.
			assertEquals(409, e.getResponse().getStatus());
		}
		// With maxRedirects 2, the first request plus two followed redirects reach the server, 3
		// in all, before the agent stops.
		assertEquals(3, received.size());
	}

	@Test
	public void errorStatusAndContentTypesAreRefused() throws Exception {
		serve("/missing", 404, "text/html", "<p>gone</p>");
		serve("/untyped", 200, null, "what");
		serve("/pdf", 200, "application/pdf", "%PDF");
		try {
			ua.visit(base + "/missing");
			fail();
		} catch (ResponseException e) {
			assertEquals(404, e.getResponse().getStatus());
			// The failed response still replaces ua.response.
			assertEquals(404, ua.response.getStatus());
		}
		try {
			ua.visit(base + "/untyped");
			fail();
		} catch (ResponseException e) {
			// A missing content type and an unsupported one, application/pdf, are refused with
			// different messages.
			assertTrue(e.getMessage().contains("fails to specify content-type"));
		}
		try {
			ua.visit(base + "/pdf");
			fail();
		} catch (ResponseException e) {
			assertTrue(e.getMessage().contains("unsupported content type"));
		}
	}

	@Test
	public void basicAuthenticatorsSendCredentials() throws Exception {
		serve("/private", exchange -> {
			// The server accepts only the Authorization value the agent builds for user u and
			// password p; every other request gets a 401 naming realm vault.
			if ("Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				respond(exchange, 200, "text/html", "<p>secret</p>".getBytes());
			} else {
				respond(exchange, 401, "text/html", "<p>no</p>".getBytes(), "WWW-Authenticate", "Basic realm=\"vault\"");
			}
		});
		// The last request to each url under base/private carries the credentials, PUT as well as
		// GET; removing them reports one authenticator removed.
		ua.addBasicAuthenticator("vault", base + "/private", "u", "p");
		ua.visit(base + "/private/page");
		assertEquals("Basic dTpw", last().headers.getFirst("Authorization"));
		ua.sendPUT(base + "/private/item", "x");
		assertEquals("PUT", last().method);
		assertEquals("Basic dTpw", last().headers.getFirst("Authorization"));
		assertEquals(1, ua.removeBasicAuthenticators("vault"));

		received.clear();
		ua.addBasicAuthenticator("vault", "u", "p");
		Document doc = ua.visit(base + "/private/page");
		// With no url given, the first request goes out bare, the 401 names realm vault, and the
		// agent retries once with the credentials: two requests in all.
		assertEquals(2, received.size());
		assertNull(received.get(0).headers.getFirst("Authorization"));
		assertEquals("Basic dTpw", last().headers.getFirst("Authorization"));
		assertEquals(200, ua.response.getStatus());
		assertEquals(base + "/private/page", doc.getUrl());

		ua.removeBasicAuthenticators("vault");
		try {
			ua.visit(base + "/private/page");
			fail();
		} catch (ResponseException e) {
			// With no authenticator left, the 401 is thrown as a ResponseException.
			assertEquals(401, e.getResponse().getStatus());
		}
	}

	@Test
	public void headerListenersSeeSentAndReceivedHeaders() throws Exception {
		serve("/page", 200, "text/html", "<p>hi</p>", "X-Reply", "r");
		List<String> seen = new ArrayList<String>();
		ua.addHeaderListener(new HeaderListener() {
			public void headerSent(String name, String value) { seen.add("sent " + name + ": " + value); }
			public void headerReceived(String name, String value) { seen.add("received " + name + ": " + value); }
			public void startOutgoing(String url) { seen.add("start " + url); }
			public void endOutgoing() { }
			public void startIncoming() { }
			public void endIncoming() { }
		});
		ua.sendGET(base + "/page", "X-Ask:q");
		assertTrue(seen.contains("start " + base + "/page"));
		assertTrue(seen.contains("sent X-Ask: q"));
		// The JDK server's Headers lower-cases every letter of a name after the first, so X-Reply
		// reaches the listener as X-reply, while sent headers keep the given name, X-Ask.
		assertTrue(seen.contains("received X-reply: r"));
	}

	@Test
	public void secondGetComesFromTheCache() throws Exception {
		serve("/cached", 200, "text/html", "<p>once</p>");
		ua.setCacheEnabled(true);
		ua.visit(base + "/cached");
		// The first visit fetches the page and fills the cache; the second is answered from it, so
		// the server sees only one request.
		assertFalse(ua.response.cached());
		ua.visit(base + "/cached");
		assertTrue(ua.response.cached());
		assertEquals(1, received.size());
	}

	@Test
	public void pageLongerThanMaxContentSizeIsTruncated() throws Exception {
		serve("/long", 200, "text/html", "0123456789");
		ua.setMaxContentSize(4);
		// A 10-byte page under a 4-byte limit comes back with truncated set.
		assertTrue(ua.visit(base + "/long").truncated);
	}

	@Test
	public void buildCloneCarriesProxyCookiesRefererAndSettings() throws Exception {
		ua.setProxyHost("proxy.invalid").setProxyPort(3128).setReferer("http://from/");
		ua.settings.maxRedirects = 9;
		ua.cookieJar.addCookie(new Cookie("a", "1", null, "/", "host", false, false));
		// With false, the clone shares the Cookie objects themselves, as assertSame shows, while
		// the proxy, referer and settings values carry over.
		UserAgent clone = ua.buildClone(false);
		assertEquals("proxy.invalid", clone.getProxyHost());
		assertEquals(3128, clone.getProxyPort());
		assertEquals("http://from/", clone.getReferer());
		assertEquals(9, clone.settings.maxRedirects);
		assertSame(ua.cookieJar.get("host").get(0), clone.cookieJar.get("host").get(0));
	}
}
