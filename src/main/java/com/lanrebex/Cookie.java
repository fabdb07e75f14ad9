package com.lanrebex;

import com.lanrebex.util.IOUtil;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

/** a cookie object from a source URL (which may be null if the Cookie is being added
 * from an addCookie() call.
 * <b>Implementation distinctions:</b><br>
 * <ul>
 *   <li>version is ignored
 * </ul>
 */
public class Cookie implements Serializable {
	private static final long serialVersionUID = 2153335302483778211L;
	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance. The four
	 * patterns differ only in the separator (dash or space) and in a month name versus a month
	 * number.
	 */
	private static final ThreadLocal<DateFormat> dateFormat1Thread = new ThreadLocal<DateFormat>() {
		 protected DateFormat initialValue() {
		     return new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.ENGLISH);
		 }
	};
	private static final ThreadLocal<DateFormat> dateFormat2Thread = new ThreadLocal<DateFormat>() {
		 protected DateFormat initialValue() {
		     return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		 }
	};
	private static final ThreadLocal<DateFormat> dateFormat3Thread = new ThreadLocal<DateFormat>() {
		 protected DateFormat initialValue() {
		     return new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm:ss z", Locale.ENGLISH);
		 }
	};
	private static final ThreadLocal<DateFormat> dateFormat4Thread = new ThreadLocal<DateFormat>() {
		 protected DateFormat initialValue() {
		     return new SimpleDateFormat("EEE, dd MM yyyy HH:mm:ss z", Locale.ENGLISH);
		 }
	};
	private String name;
	private String value;
	private String expires;
	private String path;
	private String domain;
	private boolean secure;
	private boolean httpOnly;

	/**Construct a Cookie with given params. 
	 * 
	 * @param name
	 * @param value
	 * @param expires
	 * @param path
	 * @param domain
	 * @param secure
	 * @param httpOnly
	 */
	Cookie(String name, String value, String expires, String path, String domain, boolean secure, boolean httpOnly) {
		// A null name, or the text "null" in any case, is reported and the name field stays null.
		if (name == null || name.equalsIgnoreCase("null") == true) {
			IOUtil.report("Cookie.Cookie; null name field in cookie.");
		} else {
			this.name = name;
		}
		// A missing value becomes "", so getNameValuePair() yields "name=".
		if (value == null || value.equalsIgnoreCase("null") == true) {
			this.value = "";
		} else {
			this.value = value;
		}
		if (expires == null || expires.equalsIgnoreCase("null") == true) {
			this.expires = null;
		} else {
			this.expires = expires;
		}
		// A missing path becomes "". Cookies.addCookie compares paths with equals(), so a null
		// path would fail there.
		if (path == null || path.equalsIgnoreCase("null") == true) {
			this.path = "";
		} else {
			this.path = path;
		}
		// Unlike the other fields, the text "null" is kept as a domain; only a real null is
		// reported and left unset.
		if (domain == null) {
			IOUtil.report("Cookie.Cookie; null domain field in cookie.");
		} else {
			this.domain = domain;
		}
		this.secure = secure;
		this.httpOnly = httpOnly;
	}

	/** Returns a deep copy of this cookie.
	 * 
	 * @return
	 */
	public Cookie copy() {
		// The copy passes through the normalizing constructor, so a value of "NULL" comes out as
		// "" and a name of "null" becomes null.
		return new Cookie(this.getName(), this.getValue(), this.getExpires(), this.getPath(), this.getDomain(), this.getSecure(), this.getHttpOnly());
	}

	/** Construct a Cookie from a cookie string received from the given source URL.
	 * 
	 * @param sourceUrl (used to populate path + domain)
	 * @param cookieStr
	 * @throws com.lanrebex.LanrebexException
	 */
	public Cookie(String sourceUrl, String cookieStr) throws LanrebexException {
		String nameValueStr = null;
		String fieldsStr = null;
		java.net.URL sourceURL = null;
		try {
			sourceURL = new java.net.URL(sourceUrl);
		} catch (Exception e) {
			throw new LanrebexException("Cookie.Cookie; invalid sourceUrl; sourceUrl: " + sourceUrl);
		}
		this.path = sourceURL.getPath();  //e.g. /about/
		this.domain = sourceURL.getHost();
		// The first ';' ends the name=value part. For example, "a=1; Path=/; Secure" gives name a,
		// value 1, and the fields " Path=/" and " Secure".
		if (cookieStr.indexOf(';') != -1) {
			nameValueStr = cookieStr.substring(0, cookieStr.indexOf(';'));
			try {
				// The split is at the first '=', so t=a=b gives name t and value a=b. With no '=',
				// indexOf returns -1, substring throws, and the cookie is rejected.
				this.name = nameValueStr.substring(0, nameValueStr.indexOf('=')).trim();
				this.value = nameValueStr.substring(nameValueStr.indexOf('=') + 1).trim();
			} catch (Exception e) {
				throw new LanrebexException("Cookie.Cookie; corrupt name-value field; nameValueStr: " + nameValueStr);
			}
			fieldsStr = cookieStr.substring(cookieStr.indexOf(';') + 1);
			StringTokenizer st = new StringTokenizer(fieldsStr, ";");
			while (st.hasMoreElements() == true) {
				String currentField = st.nextToken().trim();
				// Only Secure and HttpOnly may appear without '='. Any other field lacking '=', or
				// any name addField() does not know (e.g. Max-Age=60), throws and is skipped.
				if ((currentField.equalsIgnoreCase("secure") == false) && (currentField.equalsIgnoreCase("httpOnly") == false)) {
					try {
						String fieldName = currentField.substring(0, currentField.indexOf('=')).trim();
						String fieldValue = currentField.substring(currentField.indexOf('=') + 1).trim();
						addField(fieldName, fieldValue);
					} catch (Exception e) {
						continue; //corrupt or unrecognized fields are skipped
					}
				} else {
					String fieldName = currentField;
					addField(fieldName, null);
				}
			}
		} else { //there is no path, domain, or expires portion
			// With no ';', the whole string is the name=value pair.
			nameValueStr = cookieStr;
			try {
				this.name = nameValueStr.substring(0, nameValueStr.indexOf('=')).trim();
				this.value = nameValueStr.substring(nameValueStr.indexOf('=') + 1).trim();
			} catch (Exception e) {
				throw new LanrebexException("Cookie.Cookie; corrupt name-value field; nameValueStr: " + nameValueStr);
			}
		}
	}

	/** Determine if this cookie is expired (using the expires field). Returns true if expired.
	 * 
	 * @return
	 */
	public boolean isExpired() {
		// A parse failure counts as expired.
		try {
			return isExpired(this.expires);
		} catch (ParseException e) {
			return true;
		}
	}

	/** True when expDate is before now; false for null. The four formats are tried in turn.
	 * 
	 * @param expDate
	 * @return
	 * @throws ParseException if no format fits
	 */
	static boolean isExpired(String expDate) throws ParseException {
		if (expDate == null) {
			return false;
		}
		java.util.Date expires;
		try {
			expires = dateFormat1Thread.get().parse(expDate);
		} catch (ParseException e1) {
			try {
				expires = dateFormat2Thread.get().parse(expDate);
			} catch (ParseException e2) {
				try {
					expires = dateFormat3Thread.get().parse(expDate);
				} catch (ParseException e3) {
					expires = dateFormat4Thread.get().parse(expDate);
				}
			}
		}
		return new java.util.Date().compareTo(expires) > 0;
	}

	/** Set the field according to fieldName and fieldValue.
	 * 
	 * @param fieldName
	 * @param fieldValue
	 * @throws LanrebexException
	 */
	void addField(String fieldName, String fieldValue) throws LanrebexException {
		// Field names match in any case, and expires is stored as raw text. A flag given a value,
		// such as Secure=1, is rejected.
		if (fieldName.equalsIgnoreCase("expires")) {
			this.expires = fieldValue;
		} else if (fieldName.equalsIgnoreCase("path")) {
			this.path = fieldValue;
		} else if (fieldName.equalsIgnoreCase("domain")) {
			this.domain = fieldValue;
		} else if ((fieldName.equalsIgnoreCase("secure")) && ((fieldValue == null) || (fieldValue.equals("")))) {
			this.secure = true;
		} else if ((fieldName.equalsIgnoreCase("httpOnly")) && ((fieldValue == null) || (fieldValue.equals("")))) {
			this.httpOnly = true;
		} else {
			throw new LanrebexException("Cookie.adField; unrecognized field; fieldName/fieldValue: " + fieldName + "/" + fieldValue);
		}
	}

	/** set the name
	 * 
	 */ 
	public void setName(String name) {
		this.name = name;
	}

	/** set the value
	 * 
	 */ 
	public void setValue(String value) {
		this.value = value;
	}


	/** set the expires
	 * 
	 */ 
	public void setExpires(String expires) {
		this.expires = expires;
	}
	/** set the path
	 * 
	 */ 
	public void setPath(String path) {
		this.path = path;
	}
	/** set the domain
	 * 
	 */ 
	public void setDomain(String domain) {
		this.domain = domain;
	}
	/** set secure
	 * 
	 */ 
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	/**set httpOnly
	 * 
	 */ 
	public void setHttpOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
	}
	/** Return the name
	 * 
	 * @return
	 */
	public String getName() {
		return this.name;
	}

	/** Return the value
	 * 
	 * @return
	 */
	public String getValue() {
		return this.value;
	}

	/** Return the expires
	 * 
	 * @return
	 */
	public String getExpires() {
		return this.expires;
	}
	/** Return the path
	 * 
	 * @return
	 */
	public String getPath() {
		return this.path;
	}

	/** Return the domain
	 * 
	 * @return
	 */
	public String getDomain() {
		return this.domain;
	}

	/** Return secure
	 * 
	 * @return
	 */
	public boolean getSecure() {
		return this.secure;
	}
	/** Return httpOnly
	 * 
	 * @return
	 */
	public boolean getHttpOnly() {
		return this.httpOnly;
	}
	 
	/** returns the name and value as name=value
	 *  
	 * @return
	 */
	String getNameValuePair() {
		// Name and value are joined as is, with no encoding.
		return this.name + "=" + this.value;
	}

	/** converts the attributes in the class into suitable format to print.
	 * @return
	 */
	public String toString() {
		return "name: " + this.name + "\n" +
		"value: " + this.value + "\n" +
		"expires: " + this.expires + "\n" +
		"path: " + this.path + "\n" +
		"domain: " + this.domain + "\n" +
		"secure: " + this.secure + "\n" +
		"httpOnly: " + this.httpOnly + "\n";
	}
	static void main(String args[]) throws Exception {
	}
}
