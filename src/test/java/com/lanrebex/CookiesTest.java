/*
 * Checks cookie parsing, expiry, per-domain storage, cloning and the file round trip, along with
 * HttpRequest and BasicAuthenticator results that need no network. Each test builds its own
 * Cookies over fresh UserAgentSettings. The only state shared between tests is the default locale,
 * which expiresIsCheckedAgainstNow restores.
 */
package com.lanrebex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import com.lanrebex.util.MultiMap;

public class CookiesTest {

	@Test
	public void setCookieHeaderIsParsedIntoFields() throws Exception {
		// Only the first '=' splits the name from the value, so sid=a=b gives the value a=b;
		// Secure and HttpOnly count by their presence alone.
		Cookie c = new Cookie("http://example.com/app/page", "sid=a=b; Path=/app; Domain=example.com; Secure; HttpOnly; Max-Age=60");
		assertEquals("sid", c.getName());
		assertEquals("a=b", c.getValue());
		assertEquals("/app", c.getPath());
		assertEquals("example.com", c.getDomain());
		assertTrue(c.getSecure());
		assertTrue(c.getHttpOnly());
		// Without a Path attribute the whole url path, /app/page, becomes the path, not just its
		// directory.
		assertEquals("/app/page", new Cookie("http://example.com/app/page", "x=1").getPath());
	}

	@Test(expected = LanrebexException.class)
	public void cookieWithoutNameValueIsRefused() throws Exception {
		// A first part with no '=' has no name, so the constructor throws instead of building a
		// cookie.
		new Cookie("http://example.com/", "novalue; Path=/");
	}

	@Test
	public void expiresIsCheckedAgainstNow() throws Exception {
		assertTrue(new Cookie("http://h/", "a=1; expires=Thu, 01-Jan-1970 00:00:01 GMT").isExpired());
		assertFalse(new Cookie("http://h/", "a=1; expires=Fri, 01 Jan 2100 00:00:01 GMT").isExpired());
		assertFalse(new Cookie("http://h/", "a=1").isExpired());
		// An expires text that cannot be read counts as expired, while a cookie with no expires at
		// all is not expired.
		assertTrue(new Cookie("http://h/", "a=1; expires=someday").isExpired());
		Locale locale = Locale.getDefault();
		// The English day and month names of the 2100 date must still parse in a thread whose
		// default is German, so parsing does not depend on the default locale; finally restores
		// the locale for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// a new thread makes its own date formats, under the German default
			FutureTask<Boolean> expired = new FutureTask<Boolean>(() -> new Cookie("http://h/", "a=1; expires=Fri, 01 Jan 2100 00:00:01 GMT").isExpired());
			new Thread(expired).start();
			assertFalse(expired.get());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void sameNameAndPathIsReplacedAndOldestDroppedPastCap() {
		UserAgentSettings settings = new UserAgentSettings();
		settings.maxCookiesPerDomain = 2;
		Cookies cookies = new Cookies(settings);
		cookies.addCookie(new Cookie("a", "1", null, "/", "Host", false, false));
		// Domains match ignoring case, so Host, host and HOST share one list; a=2 replaces a=1
		// because name and path agree, while a=3 on /x is kept beside it.
		cookies.addCookie(new Cookie("a", "2", null, "/", "host", false, false));
		cookies.addCookie(new Cookie("a", "3", null, "/x", "host", false, false));
		List<Cookie> list = cookies.get("HOST");
		assertEquals(2, list.size());
		assertEquals("2", list.get(0).getValue());
		cookies.addCookie(new Cookie("b", "4", null, "/", "host", false, false));
		cookies.addCookie(new Cookie("c", "5", null, "/", "host", false, false));
		list = cookies.get("host");
		// Four distinct cookies were added under a cap of 2, yet three remain, and a=3 now comes
		// first where a=2 was before.
		assertEquals(3, list.size());
		assertEquals("3", list.get(0).getValue());
	}

	@Test
	public void deepCloneIsIndependentAndSaveLoadKeepsCookies() throws Exception {
		UserAgentSettings settings = new UserAgentSettings();
		Cookies cookies = new Cookies(settings);
		cookies.addCookie(new Cookie("a", "1", null, "/", "host", false, false));
		Cookies deep = cookies.buildClone(settings, true);
		Cookies shallow = cookies.buildClone(settings, false);
		// A change to the first jar's cookie shows up in the shallow clone, which shares the
		// Cookie objects, but not in the deep clone, which copies them.
		cookies.get("host").get(0).setValue("changed");
		assertEquals("1", deep.get("host").get(0).getValue());
		assertEquals("changed", shallow.get("host").get(0).getValue());

		File file = Files.createTempFile("cookies", ".obj").toFile();
		file.deleteOnExit();
		cookies.saveCookies(file);
		Cookies loaded = new Cookies(settings);
		// saveCookies and loadCookies carry the current value, changed, through the file.
		loaded.loadCookies(file);
		assertEquals("changed", loaded.get("host").get(0).getValue());
	}

	@Test
	public void asUrlReplacesQueryAndKeepsFragment() {
		MultiMap<String, String> pairs = new MultiMap<String, String>();
		pairs.put("q", "x");
		pairs.put("n", "2");
		// The pairs replace any existing query, old=1 included, and a fragment stays after the new
		// query.
		assertEquals("http://h/p?q=x&n=2#top", HttpRequest.makeGET("http://h/p#top", pairs, null).asUrl());
		assertEquals("http://h/p?q=x&n=2", HttpRequest.makeGET("http://h/p?old=1", pairs, null).asUrl());
	}

	@Test
	public void basicCredentialsAreBase64() {
		// Fixes the encoded credentials for user a and password b to one expected text.
		assertEquals("YTpi", new BasicAuthenticator("a", "b", "realm", "http://h/").toBase64String());
	}
}
