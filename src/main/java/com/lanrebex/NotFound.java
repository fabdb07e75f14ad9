/*
 * A SearchException subtype holding only its message, so callers can tell an empty search from
 * MultipleFound.
 */
package com.lanrebex;

/**
 * Thrown when a search finds nothing.
 */
public class NotFound extends SearchException{
	public NotFound(String message){
		super(message);
	}
}
