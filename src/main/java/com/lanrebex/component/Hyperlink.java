package com.lanrebex.component;

import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.NotFound;
import com.lanrebex.ResponseException;
import com.lanrebex.UserAgent;

/**
 * Represents the &lt;a&gt; HTML element.
 * 
 * &lt;a&gt;...&lt;/a&gt;. The href attribute is stored as a String.
 */

public class Hyperlink {

  private UserAgent userAgent;
  public Element element;
  private String href;

  /**
   * Throws NotFound when the anchor has no href attribute.
   */
  public Hyperlink(Element anchorElement, UserAgent userAgent) throws NotFound {
    this.userAgent = userAgent;
    element = anchorElement;
    href = element.getAt("href");
  }
  
  public Element getElement() {
    return element;
  }
  
  public String getHref() {
    return href;
  }

  public Document follow() throws ResponseException {
    if (href != null) {
      // The stored href is replaced by its trimmed, "&amp;"-unescaped form, so getHref returns
      // that afterwards.
      href = href.trim();
      href = href.replace("&amp;", "&");
      return userAgent.visit(href);
    } else {
      // A null href visits nothing and returns the user agent's current document.
      return userAgent.doc;
    }
  }

}
