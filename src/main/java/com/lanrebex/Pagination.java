package com.lanrebex;

import com.lanrebex.component.Hyperlink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Groups anchors whose whole text is a number into runs of consecutive page numbers.
 */
final class Pagination {
   private List<PageLinkGroup> groups =
      new ArrayList<>();
   private UserAgent userAgent;

   /**
    * A step of 1 extends the run. A step of 2 is taken as the unlinked current page: l is the
    * skipped number and the link after it becomes the group's next link. For texts 1, 2, 4, 5, l
    * is 3 and the "4" link is the next link. Any other step ends the run, which is kept only with
    * at most one gap, and its link starts the next run.
    */
   Pagination(Element element, UserAgent userAgent)
      throws NotFound, MultipleFound {
      int k = -1;
      int i;
      int l = -1;
      // number of single-page gaps seen in the current run
      int gaps = 0;
      List<Element> list = new ArrayList<>();
      Element firstLink = null; 
      Element lastLink = null;
      this.userAgent = userAgent;
      List<Element> elementsList = element.findEvery("<a href>^\\s*\\d+\\s*$").toList();
      Iterator<Element> iterator = elementsList.iterator();

      Element link;

      while(iterator.hasNext()) {
         link = iterator.next();
         i = Integer.parseInt(link.getChildText().trim());

         if (k == -1) {
            k = i;

            if (list == null) {
               list = new ArrayList<>();
            }

            list.add(link);
         } else {
            int j = i - k;
            if (j == 1) {
               list.add(link);
               k = i;
            } else if (j == 2) {
               firstLink = list.get(
                  list.size() - 1);
               lastLink = link;
               list.add(link);
               l = k + 1;
               ++gaps;
               k = i;
            } else {
               if (gaps <= 1) {
                  this.groups.add(new PageLinkGroup(list, l, firstLink, lastLink));
               }

               list = new ArrayList<>();
               list.add(link);
               k = i;
               l = -1;
               gaps = 0;
               firstLink = null;
               lastLink = null;
            }
         }
      }

      if (!list.isEmpty() && gaps <= 1) {
         this.groups.add(new PageLinkGroup(list, l, 
            firstLink, lastLink));
      }
      // Several groups are accepted only if all their next links have the same href, or all have
      // none; k now holds the group count.
      if ((k = this.groups.size()) > 1) {
         String href = this.groups.get(0).getLink()
            == null ? null : this.groups.get(0).
            getLink().getAt("href");

         for(int m = 1; m < this.groups.size() ;
            ++m) {
            Element link2 = this.groups.get(m).
               getLink();
            String s1 = link2 == null ? null :
               link2.getAt("href");

            if (!(href == null && s1 == null) && 
               (href == null || s1 == null ||
               !href.equals(s1))) {
               throw new MultipleFound("Pagination." +
                  "Pagination; multiple paginations (" +
                  k + ") found");
            }
         }
      } else if (k == 0) {
         throw new NotFound("Pagination.Pagination" +
            "; no pagination links found.");
      }
   }

   /**
    * The argument is unused. This returns null when there are no groups, when the first group has
    * no next link, or when Hyperlink throws NotFound.
    */
   final Hyperlink getHyperlink(int i) {
      Element link;
      try {
         link = this.groups.get(0).getLink();
      }
      catch(IndexOutOfBoundsException e) {
         return null;
      }

      if (link != null) {
         try {
            return new Hyperlink(link, this.userAgent);
         }
         catch(NotFound e) {
            return null;
         }
      }

      return null;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder();
      Iterator it = this.groups.iterator();

      while (it.hasNext()) {
         PageLinkGroup group = 
            (PageLinkGroup)it.next();
         sb.append(group.toString() + "\n");
      }

      return sb.toString();
   }
}
