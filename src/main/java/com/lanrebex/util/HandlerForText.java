/*
 * Reads a response body one character at a time from the supplied reader and keeps the whole text,
 * which getContent returns once handle has run.
 */
package com.lanrebex.util;

import com.lanrebex.HttpResponse;
import com.lanrebex.UserAgent;

import java.io.BufferedReader;
import java.io.InputStream;

/**
 * The Class HandlerForText.
 */
public class HandlerForText implements Handler<String> {

    /** The content. */
    private String content;

    public HttpResponse getResponse() {
        return null;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void handle(final UserAgent userAgent,
                        final HttpResponse response,
                        final InputStream is,
                        final BufferedReader isr) throws Exception {

        StringBuilder strbld = new StringBuilder();
        try {
            int read;
            while ((read = isr.read()) != -1) {
                strbld.append((char) read);
            }
        } catch (Exception e) {
            // A read failure is rethrown unchanged, and the finally block closes the reader in
            // every case.
            throw e;
        } finally {
            if (isr != null) {
                isr.close();
            }
        }
        // Reached only when reading succeeds, so content stays null after a failure.
        content = strbld.toString();
    }
}
