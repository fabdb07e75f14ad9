package com.lanrebex;

import com.lanrebex.util.IOUtil;
import com.lanrebex.util.MultiMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Models an HTTP request.
 *
 */
public class HttpRequest {
	
	/**
	 * Our constructor.
	 * NOTE: We take responsibility for objects passed in.
	 * Never modify from 'outside' of this class.
	 */
	HttpRequest(short method, String url, short enctype, MultiMap<String, String> nameValuePairs, MultiMap<String, File> nameFilePairs, String content, Map<String, String> additionalHeaders) {
		this.enctype = enctype;
		// Caller collections are stored by reference, not copied, so later edits by the caller
		// show up in this request.
		if (nameFilePairs != null) this.nameFilePairs = nameFilePairs;
		else this.nameFilePairs = new MultiMap<String, File>();
		if (nameValuePairs != null) this.nameValuePairs = nameValuePairs;
		else this.nameValuePairs = new MultiMap<String, String>();
		if (additionalHeaders != null) this.additionalHeaders = additionalHeaders;
		else this.additionalHeaders = new LinkedHashMap<String, String>();
		// A null url is only passed to IOUtil.report here; asUrl calls indexOf on it.
		if (url == null) IOUtil.report("HttpRequest.HttpRequest; null url parameter");
		// Only PUT and POST may carry content; for other methods any content is passed to the
		// report but is still stored.
		if (method != HttpRequest.TYPE_PUT && method != HttpRequest.TYPE_POST && content != null)
			IOUtil.report("HttpRequest.HttpRequest; content present for non-PUT or non-POST request");
		this.content = content;
		this.method = method;
		this.url = url;

	}
	
	/**
	 * Creates and returns a new HTTP request as described by the parameters.
	 * @param httpMethod can be any of the HttpRequest.TYPE_* constants.
	 * @param url base url (excluding any query information such as name-value pairs or '#5')
	 * @param enctype can be any of the HttpRequest.ENCTYPE_* constants; passing N/A where inappropriate is good practice
	 * @param nameValuePairs can be null
	 * @param nameFilePairs can be null
	 * @param content can be null
	 * @param additionalHeaders can be null
	 * @return the new request
	 */
	public static HttpRequest make(short httpMethod, String url, short enctype, MultiMap<String, String> nameValuePairs, MultiMap<String, File> nameFilePairs, String content, Map<String, String> additionalHeaders) {
		return new HttpRequest(httpMethod, url, enctype, nameValuePairs, nameFilePairs, content, additionalHeaders);
	}

	/**
	 * Creates a new get with the specified parameters.
	 * Does not let you upload files.
	 */
	public static HttpRequest makeGET(String url, MultiMap<String, String> nameValuePairs, Map<String, String> additionalHeaders) {
		// The form enctype is set even though a GET has no body.
		return new HttpRequest(HttpRequest.TYPE_GET, url, HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED, nameValuePairs, null, null, additionalHeaders);
	}
	
	/**
	 * Creates a new get with the specified parameters.
	 */
	public static HttpRequest makeGET(String url) {
		return new HttpRequest(HttpRequest.TYPE_GET, url, HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED, null, null, null, null);
	}

	
	/**
	 * Creates a new post with the specified parameters.
	 */
	public static HttpRequest makePOST(String url, short enctype, MultiMap<String, String> nameValuePairs, MultiMap<String, File> nameFilePairs, Map<String, String> additionalHeaders) {
		// Content is always null here; a POST body comes only from the pairs and files.
		return new HttpRequest(HttpRequest.TYPE_POST, url, enctype, nameValuePairs, nameFilePairs, null, additionalHeaders);
	}
	
	/**
	 * Creates a new form post with the specified parameters.
	 */
	public static HttpRequest makePOST(String url, MultiMap<String, String> nameValuePairs) {
		return new HttpRequest(HttpRequest.TYPE_POST, url, HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED, nameValuePairs, null, null, null);
	}

	/**
	 * Creates a new HTTP PUT as described by the specified parameters.
	 */
	public static HttpRequest makePUT(String url, String content, Map<String, String> additionalHeaders) {
		// Pairs and files are always empty for a PUT made here; the body is the content string.
		return new HttpRequest(HttpRequest.TYPE_PUT, url, HttpRequest.ENCTYPE_NA, null, null, content, additionalHeaders);
	}
	
	/**
	 * Creates a new HTTP PUT as described by the specified parameters.
	 */
	public static HttpRequest makePUT(String url, String content) {
		return new HttpRequest(HttpRequest.TYPE_PUT, url, HttpRequest.ENCTYPE_NA, null, null, content, null);
	}

	/**
	 * Creates a new HTTP DELETE as described by the specified parameters.
	 */
	public static HttpRequest makeDELETE(String url, Map<String, String> additionalHeaders) {
		return new HttpRequest(HttpRequest.TYPE_DELETE, url, HttpRequest.ENCTYPE_NA, null, null, null, additionalHeaders);
	}
	
	/**
	 * Creates a new HTTP DELETE as described by the specified parameters.
	 */
	public static HttpRequest makeDELETE(String url) {
		return new HttpRequest(HttpRequest.TYPE_DELETE, url, HttpRequest.ENCTYPE_NA, null, null, null, null);
	}

	/**
	 * Creates a new HTTP HEAD as described by the specified parameters.
	 */
	public static HttpRequest makeHEAD(String url, Map<String, String> additionalHeaders) {
		return new HttpRequest(HttpRequest.TYPE_HEAD, url, HttpRequest.ENCTYPE_NA, null, null, null, additionalHeaders);
	}
	
	/**
	 * Creates a new HTTP HEAD as described by the specified parameters.
	 */
	public static HttpRequest makeHEAD(String url) {
		return new HttpRequest(HttpRequest.TYPE_HEAD, url, HttpRequest.ENCTYPE_NA, null, null, null, null);
	}

	/**
	 * Defaults to null, meaning the response is not written to a file.
	 */
	private File downloadFile  = null;
	/**
	 * Set file to be written to, or null if the response contents should not be written to file (default).
	 */
	void setDownloadFile(File destFile) {
		this.downloadFile = destFile;
	}

	/**
	 * @return the file in which the result will be written, or null if none is set.
	 */
	File getDownloadFile() {
		return downloadFile;
	}

	/**
	 * @return a map of the additional headers for this http request.
	 */
	public Map<String, String> getAdditionalHeaders() {
		return additionalHeaders;
	}
	
	/**
	 * Returns content supplied by the user for this REST request, or null.
	 */
	public String getContent()			{return content;}

	/**
	 * @return method of a REST request (constants are {@link HttpRequest#TYPE_GET}, {@link HttpRequest#TYPE_POST}, and corresponding ones for HEAD, PUT, and DELETE.
	 */
	public short getMethod()			{return method;}
	
	/**
	 * The request URL exactly as specified by the user. Does <b>not</b> contain the name-value pairs.
	 */
	public String getUrl()				{return url;}

	/**
	 * @param enctype a new enctype, one of {@link HttpRequest#ENCTYPE_MULTIPART_FORM_DATA}, {@link HttpRequest#ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED}, and {@link HttpRequest#ENCTYPE_TEXT_PLAIN}.
	 */
	public void 		  setEnctype(short enctype) {this.enctype = enctype;}
	
	/**
	 * @return short enctype, one of possible enctypes
	 * @see HttpRequest#ENCTYPE_TEXT_PLAIN
	 * @see HttpRequest#ENCTYPE_MULTIPART_FORM_DATA
	 * @see HttpRequest#ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED
	 */
	public short			  getEnctype() {return enctype;}
	
	/**
	 * @return the name-file pairs (files to upload) of this request.
	 */
	public MultiMap<String, File> getNameFilePairs() {return nameFilePairs;}
	
	/**
	 * This drops every pair whose name matches case-insensitively, so "ID" and "id" are both
	 * replaced by the single new pair.
	 */
	public void setNameValuePair(String name, String value) {
		removeNameValuePairs(name);
		addNameValuePair(name, value);
	}

	
	/**
	 * Repeated names are kept side by side and are not replaced.
	 */
	public void addNameValuePair(String name, String value) {
		nameValuePairs.put(name, value);
	}

	public void removeNameValuePairs(String name) {
		nameValuePairs.removeAllIgnoreCase(name);
	}

	/**
	 * @return the name-value pairs of this request; they are kept apart from the URL.
	 */
	public MultiMap<String, String> getNameValuePairs()		{return nameValuePairs;}
	

	/**
	 * @param method use on the constants {@link HttpRequest#TYPE_GET}, {@link HttpRequest#TYPE_POST}, etc...
	 * @return the name of the method, or the number itself if it is not a known method.
	 */
	public static String methodToString(short method) {
		switch (method) {
		case HttpRequest.TYPE_DELETE: 	return "DELETE";
		case HttpRequest.TYPE_GET: 		return "GET";
		case HttpRequest.TYPE_HEAD:		return "HEAD";
		case HttpRequest.TYPE_POST:		return "POST";
		case HttpRequest.TYPE_PUT: 		return "PUT";
		// An unknown code comes back as its digits, e.g. 7 gives "7".
		default: 						return ""+method;
		}
	}

	/**
	 * @return returns the string associated with the enctype
	 */
	public static String enctypeToString(short enctype) {
		switch (enctype) {
		case HttpRequest.ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED:	return "application/x-www-form-urlencoded";
		case HttpRequest.ENCTYPE_MULTIPART_FORM_DATA:				return "multipart/form-data";
		case HttpRequest.ENCTYPE_TEXT_PLAIN:						return "text/plain";
		case HttpRequest.ENCTYPE_NA:								return "N/A";
		}
		// Unknown codes come back as digits; ENCTYPE_NA is handled above and gives "N/A".
		return ""+enctype;
	}

	/**
	 * @return
	 	the base url followed by the name-value pairs as its query string. An existing query string is replaced;
	 	in a url without query string, a '#' fragment is kept at the end.
	 */
	public String asUrl() {
		String url = getUrl();
		
		// The query string is rebuilt from the pairs, so any text already after '?' is discarded.
		int qmark = url.indexOf('?');
		
		String r;
		String hash;
		// A '?' is always appended, even when there are no pairs.
		if (qmark == -1) {
			int poundIndex = url.indexOf('#');
			if (poundIndex != -1) {
				hash = url.substring(poundIndex);
				url = url.substring(0, poundIndex);
				r = url + '?' + getNameValuePairs().toString("=", "&", false, "") + hash;
			} else {
				r = url + '?' + getNameValuePairs().toString("=", "&", false, "");
			}
		} else {
			// Everything from '?' on is cut here, including any '#' fragment that came after it.
			url = url.substring(0, qmark);
			// This finds only a '#' that comes before the '?'.
			int poundIndex = url.indexOf('#');
			if (poundIndex != -1) {
				hash = url.substring(poundIndex);
				url = url.substring(0, poundIndex);
				r = url + '?' + getNameValuePairs().toString("=", "&", false, "") + hash;
			} else {
				r = url + '?' + getNameValuePairs().toString("=", "&", false, "");
			}
		}

		return r;
	}
	 
	public String toString() {
		String requestContent = this.content == null ? "" : "\ncontent: "+content;
		String downloadFile   = this.downloadFile == null ? "" : "\ndownload file: "+this.downloadFile;
		// The upload list ends with its own newline, so the content or headers that follow start
		// on a fresh line.
		String uploadFiles = nameFilePairs.size() == 0 ? "" : "\nupload files:"+nameFilePairs.toString(":", ",", false, "null")+"\n";
		return "method: "+methodToString(this.method)+"\n" +
			   "enctype: "+enctypeToString(this.enctype)+"\n" +
			   "base url: "+getUrl()+"\n" +
			   "full url: "+asUrl() + uploadFiles + requestContent +
			   "\nadditional headers: "+mapToString(additionalHeaders)+
			   downloadFile;
	}
	
// ===================== DATA =====================================================	

	static String mapToString(Map<String, String> m) {
		StringBuilder r = new StringBuilder();
		for (String key : m.keySet()) {
			// Each header is indented two spaces and ends with a newline; entries appear in the
			// map's iteration order.
			r.append("  "+key+": "+m.get(key)+"\n");
		}
		return r.toString();
	}

	private short method;
	private String url;
	private MultiMap<String, String> nameValuePairs;
	private String content;
	private short enctype;
	private MultiMap<String, File> nameFilePairs;
	private Map<String, String> additionalHeaders;

	/**
	 * The enctype and method codes below are matched by value in the switches above, so each code
	 * must stay distinct within its group.
	 */
	public static final short ENCTYPE_MULTIPART_FORM_DATA 			= 10;
	public static final short ENCTYPE_APPLICATION_X_WWW_FORM_URLENCODED = 11;
	public static final short ENCTYPE_TEXT_PLAIN 					= 12;	
	public static final short ENCTYPE_NA 							= -1;
	
	/**
	 * Only PUT and POST are allowed content by the constructor check.
	 */
	public static final short TYPE_POST 		= 1;
	public static final short TYPE_GET 			= 2;
	public static final short TYPE_HEAD 		= 3;
	public static final short TYPE_DELETE 		= 4;
	public static final short TYPE_PUT 			= 5;
}
