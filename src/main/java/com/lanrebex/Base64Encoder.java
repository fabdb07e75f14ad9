/*
 * Turns credential text into Base64 of its UTF-8 bytes, whatever the platform charset is; the
 * decoding direction always throws instead of returning text.
 */
package com.lanrebex;

/** Base64 for BASIC authentication credentials.
 */
class Base64Encoder {
	/** Standard Base64 with padding and no line breaks. */
	static String encodeString(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
	/** Not available in this build: it decodes nothing. */
	static String decodeString(String s) {
		throw new UnsupportedOperationException("Base64Encoder.decodeString; not available");
	}
}
