/*
 * A SearchException subtype, so callers can catch it alone or together with NotFound.
 */
package com.lanrebex;

/**
 * Thrown when a search that expects one match finds several.
 */
public class MultipleFound extends SearchException{
	public MultipleFound(String message){
		super(message);
	}
}
