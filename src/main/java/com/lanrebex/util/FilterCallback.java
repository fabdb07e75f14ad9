/*
 * Asks three separate questions, one per node kind, each given the parent element, so a filter can
 * keep text while refusing comments or only certain element names.
 */
package com.lanrebex.util;

import com.lanrebex.Comment;
import com.lanrebex.Element;
import com.lanrebex.Text;

/**
 * Decides which nodes the DOM builder keeps; a node refused here is dropped.
 */
public interface FilterCallback {

    boolean childElementAllowed(Element parent, Element child);

    boolean childTextAllowed(Element parent, Text child);

    boolean childCommentAllowed(Element parent, Comment child);
}
