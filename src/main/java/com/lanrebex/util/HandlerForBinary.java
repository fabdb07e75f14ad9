/*
 * Reads a response body stream to its end and keeps every byte in one array, which getContent
 * returns once handle has finished.
 */
package com.lanrebex.util;

import com.lanrebex.HttpResponse;
import com.lanrebex.UserAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The Class HandlerForBinary.
 */
public class HandlerForBinary implements Handler<byte[]> {

    /** The content. */
    private byte[] content;

    /**
     * Always returns null; the response given to handle is not kept.
     */
    public HttpResponse getResponse() {
        return null;
    }

    @Override
    public byte[] getContent() {
        // Null until handle has completed.
        return content;
    }

    @Override
    public void handle(UserAgent userAgent, HttpResponse response,
            InputStream is, BufferedReader isr) throws Exception {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Copies in chunks of up to 16384 bytes; the BufferedReader argument is not used here.
        byte[] bytes = new byte[16384];
        int read = -1;
        while ( (read = is.read(bytes, 0, bytes.length)) != -1 ) {
            bao.write(bytes, 0, read);
        }
        bao.flush();
        content = bao.toByteArray();
    }
}
