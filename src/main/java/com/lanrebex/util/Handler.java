package com.lanrebex.util;

import com.lanrebex.HttpResponse;
import com.lanrebex.UserAgent;

import java.io.BufferedReader;
import java.io.InputStream;

/**
 * Takes the body of a response whose content-type it is registered for (UserAgent#setHandler).
 */
public interface Handler<T> {

    /** Reads the body, from the raw stream is or from the decoding reader br. */
    void handle(UserAgent ua, HttpResponse response, InputStream is, BufferedReader br) throws Exception;

    /** Returns what the last handle call read. */
    T getContent();
}
