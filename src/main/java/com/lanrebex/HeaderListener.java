/*
 * Callbacks for each header sent or received, bracketed by the start and end of outgoing and
 * incoming messages.
 */
package com.lanrebex;

interface HeaderListener {
	public void headerReceived(String name, String value);
	public void headerSent(String name, String value);
	public void startOutgoing(String url);
	public void endOutgoing();
	public void startIncoming(int statusCode, String statusLine);
	public void endIncoming();
}
