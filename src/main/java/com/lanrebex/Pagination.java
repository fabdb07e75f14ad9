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
    * A step of 1 extends the run. A step of 2 is taken as the unlinked current page:
    * skippedPageNo is the skipped number and the link after it becomes the group's next link. For
    * texts 1, 2, 4, 5, skippedPageNo is 3 and the "4" link is the next link. Any other step ends
    * the run, which is kept only with at most one gap, and its link starts the next run.
    */
   Pagination(Element element, UserAgent userAgent)
      throws NotFound, MultipleFound {
      int lastElementNo = -1;
      int no;
      int skippedPageNo = -1;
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
         no = Integer.parseInt(link.getChildText().trim());

         if (lastElementNo == -1) {
            lastElementNo = no;

            if (list == null) {
               list = new ArrayList<>();
            }

            list.add(link);
         } else {
            int diff = no - lastElementNo;
            if (diff == 1) {
               list.add(link);
               lastElementNo = no;
            } else if (diff == 2) {
               firstLink = list.get(
                  list.size() - 1);
               lastLink = link;
               list.add(link);
               skippedPageNo = lastElementNo + 1;
               ++gaps;
               lastElementNo = no;
            } else {
               if (gaps <= 1) {
                  this.groups.add(new PageLinkGroup(list, skippedPageNo, firstLink, lastLink));
               }

               list = new ArrayList<>();
               list.add(link);
               lastElementNo = no;
               skippedPageNo = -1;
               gaps = 0;
               firstLink = null;
               lastLink = null;
            }
         }
      }

      if (!list.isEmpty() && gaps <= 1) {
         this.groups.add(new PageLinkGroup(list, skippedPageNo, 
            firstLink, lastLink));
      }
      // Several groups are accepted only if all their next links have the same href, or all have
      // none; lastElementNo now holds the group count.
      if ((lastElementNo = this.groups.size()) > 1) {
         String href = this.groups.get(0).getLink()
            == null ? null : this.groups.get(0).
            getLink().getAt("href");

         for(int m = 1; m < this.groups.size() ;
            ++m) {
            Element otherLink = this.groups.get(m).
               getLink();
            String otherHref = otherLink == null ? null :
               otherLink.getAt("href");

            if (!(href == null && otherHref == null) && 
               (href == null || otherHref == null ||
               !href.equals(otherHref))) {
               throw new MultipleFound("Pagination." +
                  "Pagination; multiple paginations (" +
                  lastElementNo + ") found");
            }
         }
      } else if (lastElementNo == 0) {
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
      Iterator<PageLinkGroup> it = this.groups.iterator();

      while (it.hasNext()) {
         PageLinkGroup group = 
            it.next();
         sb.append(group.toString() + "\n");
      }

      return sb.toString();
   }
}
