package com.lanrebex;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Represents a collection of cookies.
 */
public class CookieJar {

	private UserAgentSettings settings;
	/**
	 * Keys are lowercased domains. addCookie treats index 0 of each list as the oldest cookie.
	 */
	private com.lanrebex.util.MultiMap<String, Cookie> cookies;

	CookieJar(UserAgentSettings settings) {
		this.settings = settings;
		cookies = new com.lanrebex.util.MultiMap<String, Cookie>(10, settings.maxCookieDomains);
	}

	/*package protected*/
	final CookieJar copy(UserAgentSettings settings) {
		CookieJar cj = new CookieJar(settings);
		Set<String> keys = cookies.keySet();
		for(String k : keys) {
			List<Cookie> domainCookies = cookies.get(k);
			cj.cookies.putAll(k, domainCookies); // adds list of cookies for each key to the new hashmap.
		}
		return cj;
	}

	/**
	 * Removes the {@link Cookie}s of the specified domain.
	 * @param domain the {@link Cookie}s to remove.
	 * @return The removed {@link Cookie}s of the specified <code>domain</code>.
	 */
	public List<Cookie> remove(String domain) {
		// Lowercasing matches the keys addCookie stores, so domain lookups ignore case. A null
		// domain throws NullPointerException.
		return cookies.remove(domain.toLowerCase());
	}

	/**
	 * Returns the {@link Cookie}s of the specified domain.
	 * @param domain the specified domain to match.
	 * @return the {@link Cookie}s of the specified domain.
	 */
	public List<Cookie> get(String domain) {
		return cookies.get(domain.toLowerCase());
	}

	/**
	 * Adds a {@link Cookie}; multiple {@link Cookie}s of the same domain may exist.
	 * @param cookie the {@link Cookie} to add.
	 */
	public void addCookie(Cookie cookie) {

		// The domain must be non-null. The oldest cookie is evicted before the replacement search.
		// Only the newest cookie with an equal name and path (compared case-sensitively) is
		// replaced.
		String domain = cookie.getDomain().toLowerCase();

		List<Cookie> all = get(domain);
		if(all != null) {
			if(all.size() > settings.maxCookiesPerDomain) {
				// we get rid of the first one, which is the oldest...
				all.remove(0);
			}

			Cookie temp = null;
			for(int i=all.size()-1; i>=0; i--) {							
				temp = all.get(i);
				if(temp.getName().equals(cookie.getName()) && temp.getPath().equals(cookie.getPath())) {
					all.remove(i);
					break;
				}
			}
		}

		cookies.put(domain, cookie);
	}

	public boolean removeCookie(Cookie removeCookie)
	{
		// Cookie does not override equals, so only the identical instance is removed, not an
		// equal-looking copy.
		List<Cookie> list = get(removeCookie.getDomain().toLowerCase());
		return list != null && list.remove(removeCookie);
	}
	
	/**
	 * Returns the {@link Cookie}s.
	 * @return the {@link Cookie}s.
	 */
	public List<Cookie> getCookies() {
		return cookies.values();
	}

	/**
	 * Returns the String representation of the {@link Cookie} map.
	 * @return the String representation of the {@link Cookie} map.
	 */
	public String toString() {
		return this.cookies.toString();
	}

	/**
	 * Removes all {@link Cookie}s.
	 */
	public void empty() {
		cookies.clear();
	}

	/**
	 * Loads cookies from the path <code>UserAgentSettings.outputPath + "/cookies.obj"</code>. 
	 * This method is intended for <code>com.lanrebex</code> internal use only.
	 * @throws IOException if an io problem occurs.
	 * @throws ClassNotFoundException if a lanrebex class could not be found.
	 */
	public void loadCookies() throws IOException, ClassNotFoundException {	
		File serializedCookies = new File(settings.outputPath + "/cookies.obj");		
		loadCookies(serializedCookies);
	}

	/**
	 * Loads cookies from the file at <code>jarFile</code>. 
	 * This method is intended for <code>com.lanrebex</code> internal use only.
	 * @param jarFile the file to read the serialized <code>Map&lt;String,List&lt;Cookie>></code> from. 
	 * @throws IOException if an io problem occurs.
	 * @throws ClassNotFoundException if a lanrebex class could not be found.
	 */
	public void loadCookies(File jarFile) throws IOException, ClassNotFoundException {
		// Cleared before reading, so if readObj throws, the jar is left empty rather than holding
		// its old cookies.
		empty();
		
		cookies = (com.lanrebex.util.MultiMap<String, Cookie>) com.lanrebex.util.IOUtil.readObj(jarFile);
	}

	/**
	 * Writes the cookies to serialized <code>Map&lt;String,List&lt;Cookie>></code> file. 
	 * The file is overwritten if it already exists.
	 * @param destFile of the outputted file.
	 * @throws IOException if an io problem occurs.
	 */
	public void saveCookies(File destFile) throws IOException {
		com.lanrebex.util.IOUtil.writeObj(destFile, cookies);
	}

}
