/*
 * Holds one run of numbered page links and chooses the link to follow next: getLink prefers the
 * link given for after the skipped page, then the run's first link when its number is 2.
 */
package com.lanrebex;

import java.util.Iterator;
import java.util.List;

final class PageLinkGroup {
   private Element explicitLink;

   private Element firstLink;
   private int firstNumber;
   private Element lastLink;
   private List<Element> elements;

   PageLinkGroup(List<Element> list, int skippedPageNo,
      Element preSkipLink, Element postSkipLink) {
      this.elements = list;
      // The list must be non-empty and the trimmed text of each end link must be an integer, or
      // get or parseInt throws.
      this.firstLink = list.get(0);

      String s = this.firstLink.getChildText().trim();
      this.firstNumber = Integer.parseInt(s);

      this.lastLink = list.get(
         list.size() - 1);
      s = this.lastLink.getChildText().trim();
      Integer.parseInt(s);

      this.explicitLink = postSkipLink;
   }

   public final Element getLink() {
      if (this.explicitLink != null) {
         return this.explicitLink;
      }

      // With no gap link, a run such as texts 2, 3, 4 yields its "2" link, and a run starting at
      // any other number yields null.
      if (this.firstNumber == 2) {
         return this.firstLink;
      }

      return null;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder();
      Iterator<Element> it = this.elements.iterator();

      while (it.hasNext()) {
         Element element = it.next();
         sb.append(element.getChildText().
            trim() + " ");
      }

      return sb.toString();
   }
}
