package com.lanrebex;

/**
 * Thrown when a search of the DOM or of a JSON tree fails.
 */
public class SearchException extends LanrebexException{
	public SearchException(String message){
		super(message);
	}
}
