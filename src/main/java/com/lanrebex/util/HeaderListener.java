/*
 * Receives notices of headers sent and received, and of outgoing and incoming starts and ends.
 */
package com.lanrebex.util;

public interface HeaderListener {

    void headerSent(String name, String value);

    void headerReceived(String name, String value);

    void startOutgoing(String url);

    void endOutgoing();

    void startIncoming();

    void endIncoming();
}
