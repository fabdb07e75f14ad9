package com.lanrebex.util;

import com.lanrebex.LanrebexException;

/**
 * The Class CacheException.
 */
public class CacheException extends LanrebexException {

    /**
     * Instantiates a new cache exception.
     *
     * @param s the message
     */
    public CacheException(final String s) {
        // Only a message is passed on; no cause is kept.
        super(s);
    }
}
