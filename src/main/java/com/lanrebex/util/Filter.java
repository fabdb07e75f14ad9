/*
 * Returns true for every element, text and comment, so setting it on a DOM builder brings back the
 * full tree after a narrower FilterCallback was in use.
 */
package com.lanrebex.util;

import com.lanrebex.Comment;
import com.lanrebex.Element;
import com.lanrebex.Text;

/**
 * A FilterCallback that allows every node.
 */
public class Filter implements FilterCallback {

    public boolean childElementAllowed(Element parent, Element child) {
        return true;
    }

    public boolean childTextAllowed(Element parent, Text child) {
        return true;
    }

    public boolean childCommentAllowed(Element parent, Comment child) {
        return true;
    }
}
