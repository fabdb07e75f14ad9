/*
 * Keeps the requested url and any response next to the message, so a caller can still read a
 * status such as 404 or 401 after catching it.
 */
package com.lanrebex;

/**
 * Thrown when a request fails; holds the response, if there was one, and the requested url.
 */
public class ResponseException extends LanrebexException{
	private HttpResponse response;
	private String requestUrl;

	public ResponseException(String message, HttpResponse response, String requestUrl){
		super(message);
		this.response = response;
		this.requestUrl = requestUrl;
	}
	/** Returns the response, or null if none was received. */
	public HttpResponse getResponse(){
		return response;
	}
	public String getRequestUrl(){
		return requestUrl;
	}
}
