package com.lanrebex;

import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**Cookie manager; stores the Cookie objects under the corresponding domain values.
 * 
 */
public class Cookies {
	private static final int initialDomainCapacity = 10;
	private MultiMap<String, Cookie> cookies;
	private UserAgentSettings settings; //shared object with UserAgent

	/** Construct Cookies object from given UserAgentSettings object. 
	 * 
	 * @param settings
	 */
	Cookies(UserAgentSettings settings) {
		this.settings = settings;
		this.cookies = new MultiMap<String, Cookie>(initialDomainCapacity, settings.maxCookieDomains);
	}

	/**  constructs the clone object to set the cookies and enables the deep copy.
	 * 
	 * @param settings
	 * @param deepCopy
	 * @return
	 */
	Cookies buildClone(UserAgentSettings settings, boolean deepCopy) {
		Cookies cookiesClone = new Cookies(settings);
		Set<Map.Entry<String, List<Cookie>>> entries = this.cookies.entrySet();
		for (Map.Entry<String, List<Cookie>> entry : entries) {
			String key = entry.getKey();
			List<Cookie> valueList = entry.getValue();
			if (deepCopy) {
				cookiesClone.cookies.putAll(key, deepCopy(valueList));
			} else {
				// Both managers share the same Cookie objects, so a setter called through one is
				// seen by the other.
				cookiesClone.cookies.putAll(key, valueList); //shallow copy
			}
		}
		return cookiesClone;
	}

	/** copies the Cookie.
	 * 
	 * @param cookies
	 * @return
	 */
	private List<Cookie> deepCopy(List<Cookie> cookies) {
		List<Cookie> listCopy = new ArrayList<Cookie>();
		for (Cookie cookie : cookies) {
			listCopy.add(cookie.copy());
		}
		return listCopy;
	}

	/** Remove the domain from the MultiMap.
	 * 
	 * @param domain
	 * @return
	 */
	public List<Cookie> remove(String domain) {
		// Domains are stored lowercased, so lookups ignore case but require an exact host match.
		return this.cookies.remove(domain.toLowerCase());
	}

	/** Return the list of Cookies from this MultiMap for the appropriate domain.
	 * 
	 * @param domain
	 * @return
	 */
	public List<Cookie> get(String domain) {
		return this.cookies.get(domain.toLowerCase());
	}
	 
	/** Remove any duplicate with the same name+path.
	 * If a higher number of cookies exists for the Cookie object's domain than settings.maxCookiesPerDomain, then 1 cookie is removed since 1 is being added. Cookie is automatically added to appropriate list according to its domain. 
	 * A Cookie is added with a call to the private MultiMap put(String domain, Cookie) method.
	 * @param cookie
	 */
	public void addCookie(Cookie cookie) {
		// The domain must be non-null. Lowercasing here keeps the key the same as the one get()
		// uses.
		String domain = cookie.getDomain().toLowerCase();
		List<Cookie> cookiesList = get(domain);
		if (cookiesList != null) { //already have cookies list for this cookie's domain
			// The size check runs before the duplicate check and the put, so a domain list can
			// hold up to maxCookiesPerDomain + 1 entries. Even a replacement of a duplicate can
			// drop the oldest cookie. Index 0 is oldest only while the list keeps insertion order.
			if (cookiesList.size() > this.settings.maxCookiesPerDomain) { //too many cookies for this domain
				cookiesList.remove(0); //just remove oldest cookies
			}
			Cookie currentExistingCookie = null;
			// At most one duplicate is removed. The domain already matches through the key, so
			// name plus path decides.
			for (int j = cookiesList.size() - 1; j >= 0; j--) { //start with most recently added cookies
				currentExistingCookie = cookiesList.get(j);
				if (currentExistingCookie.getName().equals(cookie.getName()) == true) { //case sensitive
					if (currentExistingCookie.getPath().equals(cookie.getPath()) == true) { //case sensitive
						if (this.settings.showCookieActivity == true) {
							System.out.println("Cookie removed for newer duplicate: " + cookiesList.get(j).toString());
						}
						cookiesList.remove(j);
						break;
					}
				}
			}
		}
		// The new cookie is appended after any removal, so it becomes the newest entry for its
		// domain.
		this.cookies.put(domain, cookie);
		if (settings.showCookieActivity == true) {
			System.out.println("cookie added: " + cookie);
		}
	}

	/**Remove the given Cookie; returns true if it was removed.
	 * 
	 * @param cookie
	 * @return
	 */
	public boolean removeCookie(Cookie cookie) {
		List<Cookie> cookies = this.get(cookie.getDomain().toLowerCase());
		// Cookie does not override equals(), so only this same instance is removed; a copy() of it
		// will not match.
		return cookies != null && cookies.remove(cookie);
	}

	/** Return the Cookies in the list.
	 * 
	 * @return
	 */
	public List<Cookie> getCookies() {
		// The result merges the cookies of every domain into one list.
		return this.cookies.values();
	}

	/** Convert the mapped object to the string.
	 * 
	 */
	public String toString() {
		return this.cookies.toString();
	}

	/** Remove all name-value mappings from this map.
	 * 
	 */
	public void empty() {
		this.cookies.clear();
	}

	/** loads the cookie in the given location
	 * 
	 * @param cookiesFile
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void loadCookies(File cookiesFile) throws IOException, ClassNotFoundException {
		// The store is cleared first, so if reading fails, no cookies remain. The file must hold a
		// serialized MultiMap of String to Cookie.
		this.empty();
		this.cookies = (MultiMap<String, Cookie>)IOUtil.readObj(cookiesFile);
		if (cookies.size() > 0) {
			if (settings.showCookieActivity == true) { System.out.println("Cookies loaded from " + cookiesFile); }
		} else { //zero cookies loaded
			if (settings.showCookieActivity == true) { System.out.println("No cookies loaded from " + cookiesFile); }
		}
	}
	 
	/**Write the cookies to the given file.
	 * 
	 * @param outputFile
	 * @throws IOException
	 */
	public void saveCookies(File outputFile) throws IOException {
		// Saving relies on Cookie implementing Serializable, with its fixed serialVersionUID.
		IOUtil.writeObj(outputFile, this.cookies);
	}
}
