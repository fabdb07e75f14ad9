/*
 * Callback that receives a Document through documentLoaded.
 */
package com.lanrebex;

interface DocumentListener {
	public void documentLoaded(Document doc);
}
