/*
 * Gives tests a UserAgent whose cookie jar, parser, referer, authenticator map and listener lists
 * are set, because the constructor leaves them unset. Private fields are written through
 * reflection by name.
 */
package com.lanrebex;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import com.lanrebex.util.HeaderListener;

/**
 * Test set-up only: a new UserAgent made ready as its constructor does after its expiry check.
 */
final class Agents {

	static UserAgent behindCheck() throws Exception {
		UserAgent ua = new UserAgent();
		ua.cookieJar = new Cookies(ua.settings);
		set(ua, "engine", new Parser(new NodeBuilder(new DefaultDtd())));
		set(ua, "referer", null);
		set(ua, "basicAuthenticators", new HashMap<Realm, BasicAuthenticator>());
		set(ua, "documentListeners", new ArrayList<DocumentListener>());
		set(ua, "headerListeners", new Vector<HeaderListener>());
		// headerListeners must be set before this step, because addHeaderListener adds the agent's
		// own headerListener to that list.
		Field listener = UserAgent.class.getDeclaredField("headerListener");
		listener.setAccessible(true);
		ua.addHeaderListener((HeaderListener) listener.get(ua));
		return ua;
	}

	private static void set(UserAgent ua, String name, Object value) throws Exception {
		Field field = UserAgent.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(ua, value);
	}
}
