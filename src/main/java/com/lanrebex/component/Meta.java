package com.lanrebex.component;

import com.lanrebex.Document;
import com.lanrebex.Element;
import com.lanrebex.ResponseException;
import com.lanrebex.UserAgent;

/**
 * Represents the &lt;meta&gt; HTML element.
 * 
 * A Meta redirects only when it has a "http-equiv" attribute value of
 * "refresh", and the "content" attribute value is in the format of:
 * [number of seconds]; url=[url].
 * 
 * Meta also stores the url, the refresh delay if specified, and whether the Meta
 * redirects or "refreshes". meta.redirects() returns true if there is a
 * redirect address.
 * 
 */
public class Meta {

  public Element element;
  private String redirectUrl = null;
  private long redirectDelay = -1;
  private boolean redirects = false;

  public Meta(Element element) {
    this.element = element;

    // only a refresh meta can redirect
    if (!this.element.getAtString("http-equiv").equalsIgnoreCase("refresh")) {
      return;
    }
    String contentAtt = element.getAtString("content");
    // The delay comes from before the first ';' and the URL from after the first '='. For "5;
    // url=a?b=c" the delay is 5 and the URL "a?b=c".
    int semiPos = contentAtt.indexOf(';');
    int eqPos = contentAtt.indexOf('=');
    if (semiPos == -1 || eqPos == -1) { // check invalid assignment cases
      return;
    }
    // A content value ending in '=' has no URL and does not redirect.
    if (contentAtt.length() <= eqPos + 1) {
      return;
    }
    // Set before the delay is parsed, so an unparsable delay still redirects, with delay -1.
    redirects = true;
    String redirectUrlStr = contentAtt.substring(eqPos + 1).trim();
    // One pair of matching outer quotes is stripped, so "url='x'" gives x.
    boolean squoted = redirectUrlStr.startsWith("\'") && redirectUrlStr.endsWith("\'");
    boolean dquoted = redirectUrlStr.startsWith("\"") && redirectUrlStr.endsWith("\"");
    if (squoted || dquoted) {
      redirectUrl = redirectUrlStr.substring(1, redirectUrlStr.length() - 1);
    } else {
      redirectUrl = redirectUrlStr;
    }
    try {
      redirectDelay = Long.parseLong(contentAtt.substring(0, semiPos).trim());
    } catch (Exception e) { // maybe invalid value was used
    }
  }
  
  public Element getElement() {
    return element;
  }

  /**
   * Returns whether the Meta tag refreshes the page.
   * 
   * @return whether the Meta tag refreshes the page
   */
  public boolean redirects() {
    return redirects;
  }

  /**
   * Returns the url of the redirect or refresh.
   * 
   * @return the url of the redirect or refresh
   */
  public String getRedirectUrl() {
    return redirectUrl;
  }

  /**
   * Returns the delay of the redirect or refresh in seconds from the Meta tag
   * attribute content of "n; url=url" where "n" is seconds.
   *
   * @return the delay of the redirect or refresh in seconds, or -1 if not known
   */
  public long getRedirectDelay() {
    return redirectDelay;
  }

  public Document follow(UserAgent userAgent, int visitCount) throws ResponseException {

    if (redirects) {
      // The visit count grows by one per redirect followed; a non-redirecting meta returns null.
      visitCount++;
      return userAgent.visit(redirectUrl, visitCount);
    } else {
      return null;
    }
  }
}
