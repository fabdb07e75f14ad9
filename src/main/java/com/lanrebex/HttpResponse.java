package com.lanrebex;

import com.lanrebex.util.MultiMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP response, kept as a map of its data (requested url, headers, message, status, cached flag).
 *
 */
public class HttpResponse extends LinkedHashMap {
	
	/**
	 * The data is held as entries of this map under fixed string keys; the getters cast on read,
	 * so each key must keep the type its setter stores.
	 */
	HttpResponse(String requestUrlData) {
		put("requestURL", requestUrlData);
	}
	
	/**
	 * @return the text about the requested url given when this response was created.
	 */
	public String getRequestedUrlMsg()   {return (String) get("requestURL");}

	void setHeaders(MultiMap<String, String> headers) {
		put("responseHeaders", headers);
	}
	
	/**
	 * Returns a map of the headers returned from the server (response headers). This function will not clone the map for you, it is
	 * not true immutable, so play nice.
	 * @return the map mapping response headers to their values.
	 */
	public MultiMap<String, String> getHeaders() {
		// This is the stored map itself, not a copy, and null when no headers were set.
		return (MultiMap<String, String>)get("responseHeaders");
	}
	
	/**
	 * Returns the value in the headers map corresponding to key (a header) in a case-insensitive way.
	 * @param key
	 * @return the last entry with the specified key or null if it does not exist.
	 */
	public String getHeader(String key) {
		MultiMap<String, String> m = getHeaders();
		if (m != null) {
			// When a header repeats, the last value wins, and names are matched ignoring case.
			List<String> results = m.getIgnoreCase(key);
			if (results != null && results.size() > 0) {
				return results.get(results.size() - 1);
			} else {
				return null;
			}
		}
		return null;
		
	}
	
	void setMessage(String msg) {
		put("message", msg);
	}
	/**
	 * @return the http status message, or null if none was set.
	 */
	public String getMessage() {return (String) get("message");}

	void setStatus(int status) {
		put("status", status);
	}
	
	/**
	 * @return the http response code, or -1 if none was set.
	 */
	public int getStatus()		 {
		Integer iobj = ((Integer) get("status"));
		// An unset status yields -1 instead of failing on null unboxing.
		return iobj == null ? -1 : iobj;
	}
	
	void setCached(boolean cached) {
		put("cached", cached);
	}
	
	/**
	 * @return whether the response is marked as cached; false if not set.
	 */
	public boolean cached()				{
		Boolean obj = (Boolean) get("cached");
		if (obj != null) {
			return obj;
		}
		// An unset flag reads as false.
		return false;
	}

	/**
	 * @return a string representation of the object.
	 */
	public String toString() {
		return mapToString(this);
	}

// ======================= DATA ======================================================
	
	static String mapToString(Map m) {
		StringBuilder r = new StringBuilder();
		// The keys are copied to a list first, and each value is looked up again by the key's
		// string form.
		List keys = new ArrayList(m.keySet());
		for (int i=0; i < keys.size(); i++) {
			String key = keys.get(i).toString();
			Object val = m.get(key);
			if (val instanceof MultiMap) {
				MultiMap mul = (MultiMap) val;
				// The entries of a multimap value are each put on their own line, indented four
				// spaces, under the key.
				String s = "    "+mul.toString(": ", "\n    ", false, "null");
				r.append("  "+key+":\n");
				r.append(s+"\n");
			} else {
				String sval = val == null ? "null" : val.toString();
				r.append("  "+key+": "+sval+"\n");
			}
		}
		return r.toString();
	}
	
}
