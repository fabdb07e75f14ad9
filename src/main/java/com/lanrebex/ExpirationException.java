/*
 * Unchecked exception, so callers need not declare or catch it.
 */
package com.lanrebex;

public class ExpirationException extends RuntimeException{
	public ExpirationException(String expiredFeature){
		// The argument becomes the message that getMessage returns.
		super(expiredFeature);
	}
}
