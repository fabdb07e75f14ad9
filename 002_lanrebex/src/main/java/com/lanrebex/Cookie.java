package com.lanrebex;

import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
Represents an Internet cookie of a document visited using a {@link UserAgent}.
<br/><br/>
The {@link UserAgent} automatically manages all {@link Cookie}s for you,
so use of this class is entirely optional.
*/
public class Cookie implements Serializable {

	/**
	 * isExpiredDate tries the four patterns in declaration order. These two expect a month name,
	 * with day, month and year separated by dashes or by spaces.
	 */
	private static final SimpleDateFormat dashMonthNameFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.ENGLISH);
	private static final SimpleDateFormat spaceMonthNameFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

	/**
	 * Numeric-month variants. They are tried only after both month-name patterns fail, and the
	 * last one's ParseException is the one that propagates.
	 */
	private static final SimpleDateFormat dashMonthNumberFormat = new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm:ss z", Locale.ENGLISH);
	private static final SimpleDateFormat spaceMonthNumberFormat = new SimpleDateFormat("EEE, dd MM yyyy HH:mm:ss z", Locale.ENGLISH);

/**
The name of this {@link Cookie}.
 */
	private String name;
/**
The value of this {@link Cookie}.
 */
	private String value;
/**
The expiration date of this {@link Cookie}.
 */
	private String expires;
/**
The path of this {@link Cookie}.
 */
	private String path;
/**
The domain of this {@link Cookie}.
 */
	private String domain;
/**
The secure description of this {@link Cookie}.
 */
	private boolean secure;
/**
The HttpOnly description of this {@link Cookie}.
 */
	private boolean httpOnly;

/**
 * Constructs a {@link Cookie} using a URL and a <tt>Set-Cookie</tt> header field.
 * The URL is used to set the domain and path of the {@link Cookie}.
<br/><br/>
A {@link Cookie} can also be directly constructed from a Set-Cookie header field, fetched from an {@link HttpRequest} for example:
<br /><br />
<tt>List&lt;String&gt; setCookieHeaders = hr.getHeaders().get("Set-Cookie");</tt>
<br/><br/>
Here, since it's possible to receive multiple Set-Cookie headers from a response, setCookieHeaders is a List.
If setCookieHeaders is non-empty, then a Cookie.java object can be constructed from each of the Set-Cookie headers via this command:
<br/><br/>
<tt>Cookie cookie = new Cookie(url, setCookieHeader);</tt>
<br/><br/>
@param sourceUrl the url of a page containing a Set-Cookie header field.
@param setCookieHeader a Set-Cookie response header, as it appears on the wire.
@throws Exception if sourceUrl or setCookieHeader is malformed/invalid.
*/
	public Cookie(String sourceUrl, String setCookieHeader) throws Exception {
		// Path and domain start out as the path and host of sourceUrl. Attributes after the first
		// ';' in the header may overwrite them through setField.
		URL url = null;

		try {
			url = new URL(sourceUrl);
		}
		catch(Exception e) {
			throw new Exception("Cookie.Cookie; invalid sourceUrl; sourceUrl: " + sourceUrl);
		}

		this.path = url.getPath();
		this.domain = url.getHost();

		String nameValueStr = null;

		// With no ';', the whole header is the name-value pair and no attributes are parsed, so
		// path and domain stay as taken from the URL.
		if(setCookieHeader.indexOf(';') == -1) {
			nameValueStr = setCookieHeader;

			try {
				// Splits at the first '='. A pair with no '=' makes substring throw (indexOf gives
				// -1), which is reported as a corrupt field. The value keeps any later '=', e.g.
				// "a=b=c" gives name "a" and value "b=c".
				name = nameValueStr.substring(0, nameValueStr.indexOf('='));
				name = name.trim();
				value = nameValueStr.substring(nameValueStr.indexOf('=')+1);
				value = value.trim();
			}
			catch(Exception e) {
				throw new Exception("Cookie.Cookie; corrupt name-value field; nameValueStr: " + nameValueStr);
			}

			return;
		}

		// first field is the nameValue field...
		nameValueStr = setCookieHeader.substring(0, setCookieHeader.indexOf(';'));

		try {
			name = nameValueStr.substring(0, nameValueStr.indexOf('='));
			name = name.trim();
			value = nameValueStr.substring(nameValueStr.indexOf('=')+1);
			value = value.trim();
		}
		catch(Exception e) {
			throw new Exception("Cookie.Cookie; corrupt name-value field; nameValueStr: " + nameValueStr);
		}

		// parse rest of setCookieHeader str, separated by semicolons...
		String restStr = setCookieHeader.substring(setCookieHeader.indexOf(';')+1);
		// StringTokenizer skips empty tokens, so ";;" or a trailing ';' add no fields.
		StringTokenizer tokenizer = new StringTokenizer(restStr, ";");

		String sub = null;
		while(tokenizer.hasMoreElements()) {
			sub = tokenizer.nextToken();
			sub = sub.trim(); 
			
		    // Flag attributes have no '=' and would be dropped by the substring failure below.
		    // Passing null lets setField accept them. The match ignores case.
		    if(sub.equalsIgnoreCase("secure") || sub.equalsIgnoreCase("httpOnly")) {
		      	setField(sub, null);
		      	continue;
		    }
			
			// Tokens without '=' and attributes setField rejects (for example "secure=x") are
			// skipped, so one bad attribute never rejects the whole cookie.
			try {
				String fieldName = sub.substring(0, sub.indexOf('='));
				fieldName = fieldName.trim();

				String fieldValue = sub.substring(sub.indexOf('=')+1);
				fieldValue = fieldValue.trim();

				setField(fieldName, fieldValue);
			}
			catch(Exception e) {}
		}
		// parsed rest of setCookieHeader...
	}

	/**
	 * A cookie with no expires attribute is never expired. An expires value that none of the four
	 * formats can parse counts as expired.
	 */
	public boolean isExpired() {
		try {
			return Cookie.isExpiredDate(expires);
		} 
		catch (ParseException ex) {
			return true; // If the date cant be parsed, return that it is expired.
		}
	}

	/**
	 * Returns false for null. It throws ParseException only when all four formats fail.
	 */
	private static boolean isExpiredDate(String cookieExpires) throws ParseException {
		if(cookieExpires == null) {
			return false;
		}
		Date currentDate = new Date();
		Date expires;
		try {
			expires = dashMonthNameFormat.parse(cookieExpires);	
		} catch (ParseException ex) {
			try {
				expires = spaceMonthNameFormat.parse(cookieExpires);
			} catch (ParseException ex1) {
				try {
					expires = dashMonthNumberFormat.parse(cookieExpires);
				} catch (ParseException ex2) {
					expires = spaceMonthNumberFormat.parse(cookieExpires);
				}
			}
		}
		// Strictly greater, so an expiry equal to the current instant is not yet expired.
		return currentDate.compareTo(expires) > 0;
	}

/**
 Sets a field of this {@link Cookie}; this method is intended for <code>com.lanrebex</code> internal use only.
@param fieldName the name of the field to set.
@param fieldValue the value of the field to set.
@throws Exception if the field does not exist.
 */
	private void setField(String fieldName, String fieldValue) throws Exception {
		// Names match case-insensitively, and a repeated attribute overwrites the earlier one (two
		// Path attributes keep the last). Secure and HttpOnly are accepted only with a null or
		// empty value.
		if(fieldName.equalsIgnoreCase("expires")) {
			this.expires = fieldValue;
		}
		else if(fieldName.equalsIgnoreCase("path")) {
			path = fieldValue;
		}
		else if(fieldName.equalsIgnoreCase("domain")) {
			this.domain = fieldValue;
		}
		else if(fieldName.equalsIgnoreCase("secure") && (fieldValue == null || fieldValue.equals(""))) {
			this.secure = true;
		}
		else if(fieldName.equalsIgnoreCase("httpOnly") && (fieldValue == null || fieldValue.equals(""))) {
			this.httpOnly = true;
		}
		else {
			// The constructor swallows this, so any other attribute name (for example Max-Age) is
			// silently ignored.
			throw new Exception("Cookie.adField; unrecognized field; fieldName/fieldValue: " + fieldName + "/" + fieldValue);
		}
	}

/**
 Sets the name field of this {@link Cookie}.
@param name the name field of this {@link Cookie}.
 */
	public void setName(String name) {
		this.name = name;
	}

/**
 Sets the value field of this {@link Cookie}.
@param value the value field of this {@link Cookie}.
 */
	public void setValue(String value) {
		this.value = value;
	}

/**
 Sets the expires field of this {@link Cookie}. Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@param expires the expires field value of this {@link Cookie}.
 */
	public void setExpires(String expires) {
		this.expires = expires;
	}

/**
 Sets the path field of this {@link Cookie}. Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@param path the path field value of this {@link Cookie}.
 */
	public void setPath(String path) {
		this.path = path;
	}

/**
 Sets the domain field value of this {@link Cookie}. Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@param domain the domain field value of this {@link Cookie}.
 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

/**
 Sets the secure field value of this {@link Cookie}. Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@param secure the secure field value of this {@link Cookie}.
 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

/**
 Sets the httpOnly field value of this {@link Cookie}. Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@param httpOnly the httpOnly field value of this {@link Cookie}.
 */
	public void setHttpOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
	}

/**
 Returns the name field of this {@link Cookie}.
@return the name field of this {@link Cookie}.
 */
	public String getName() {
		return name;
	}

/**
 Returns the value field of this {@link Cookie}.
@return the value field of this {@link Cookie}.
 */
	public String getValue() {
		return value;
	}

/**
 Gets the expires field of this {@link Cookie}. 
Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
 <br />
A <code>null</code> value signifies that the expiration is sometime in the future.
@return the expires field value of this {@link Cookie}.
 */
	public String getExpires() {
		return expires;
	}

/**
 Returns the path field of this {@link Cookie}.
Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@return the path field of this {@link Cookie}.
 */
	public String getPath() {
		return path;
	}

/**
 Returns the domain field of this {@link Cookie}.
Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@return the domain field of this {@link Cookie}.
 */
	public String getDomain() {
		return domain;
	}

/**
 Returns the secure field of this {@link Cookie}.
Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@return the secure field of this {@link Cookie}.
 */
	public boolean getSecure() {
		return secure;
	}

/**
 Returns the httpOnly field of this {@link Cookie}.
Taxonomically: <em>expires</em> &lt; <em>path</em> &lt; <em>domain</em> &lt; <em>secure</em> &lt; <em>name-value</em>.
@return the httpOnly field of this {@link Cookie}.
 */
	public boolean getHttpOnly() {
		return httpOnly;
	}

/**
 Returns the name-value pair of this {@link Cookie} in <tt>name=value</tt> form. 
@return the name-value pair of this {@link Cookie} in <tt>name=value</tt> form.
 */
	public String getNameValuePair() {
		// A null name or value set through the setters appears as the text "null".
		return name + "=" + value;
	}

/**
 Returns a string representation of this {@link Cookie}.
@return a string representation of this {@link Cookie}.
 */
	public String toString() {
		String str = 
		"name: " + name + "\n"  
		+ "value: " + value + "\n" 
		+ "expires: " + expires + "\n"
		+ "path: " + path + "\n"  
		+ "domain: " + domain + "\n"  
		+ "secure: " + secure + "\n"  
		+ "httpOnly: " + httpOnly + "\n" ; 

		return str;
	}

}
