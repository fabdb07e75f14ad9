/*
 * Page text keyed by url; both get and put may throw CacheException, so callers must handle a
 * storage failure.
 */
package com.lanrebex.util;

/**
 * A store of page contents by url.
 */
public interface Cache {
	/** Returns the content stored for url, or null if none is. */
	String get(String url) throws CacheException;

	void put(String url, String content) throws CacheException;
}
