/*
 * Groups the numbered page links inside a container into runs and checks that the runs agree on a
 * single next-page link. Links are read in document order. A step of one extends the current run,
 * a step of two records a skipped page and the links around it, and any other step closes the run
 * and starts a new one. A closed run is kept only if it skipped at most one page. The constructor
 * throws NotFound when no run is kept, and MultipleFound when kept runs disagree on the href of
 * their next link.
 */
package com.lanrebex;

import com.lanrebex.component.Hyperlink;

import java.util.ArrayList;
import java.util.List;

class LinkSequences {
	List<LinkSequence> linkSequenceList = new ArrayList<LinkSequence>();
	UserAgent ua;
		
	LinkSequences(Element container, UserAgent userAgent) throws MultipleFound, NotFound {
		ua = userAgent;
		
		// Each link's trimmed text is passed to Integer.parseInt, so every match must be all
		// digits.
		List<Element> linkPartList = container.findEvery("<a href>^\\s*\\d+\\s*$").toList();
       
		// -1 means no link has been seen yet, so the first link only starts the group.
		int lastElementNo = -1;
		List<Element> linkGroup = new ArrayList<Element>();
		int skippedPageNo = -1, skippedPagesCount=0;
		Element preSkipLink = null, postSkipLink = null;
		
		for(Element b:linkPartList){
			int no = Integer.parseInt(b.getChildText().trim());
			if(lastElementNo == -1){
				lastElementNo = no;
				//first
				if(linkGroup == null) {
					linkGroup = new ArrayList<Element>();
				}
				linkGroup.add(b);
			}
			else{
				int diff = no - lastElementNo;
				if(diff == 1){
					linkGroup.add(b);
					lastElementNo = no;
				}
				else if(diff == 2){
					preSkipLink = linkGroup.get(linkGroup.size()-1);
					postSkipLink = b;
					linkGroup.add(b);
					
					skippedPageNo= lastElementNo+1;
					skippedPagesCount++;
					lastElementNo = no;
				}
				else{
					// Example: the texts 1 2 3 5 6 10 11 12 give the run 1 2 3 5 6, with skipped
					// page 4 between links 3 and 5. That run is closed when 10 arrives (a step of
					// 4), and 10 11 12 is kept at the end. A run with two gaps is dropped.
					if(skippedPagesCount<=1){
						//create a new link sequence within the link sequences for this ElementList.
						linkSequenceList.add(new LinkSequence(linkGroup, skippedPageNo, preSkipLink, postSkipLink));
					}
					// The state is reset, and this link starts a new run.
					linkGroup = new ArrayList<Element>();
					linkGroup.add(b);
					lastElementNo = no;
					skippedPageNo = -1;
					skippedPagesCount=0;
					preSkipLink = null;
					postSkipLink = null;
				}
			}
		}
		
		//full loop done, now the last process		
		if(linkGroup != null && !linkGroup.isEmpty() && skippedPagesCount<=1) {
			linkSequenceList.add(new LinkSequence(linkGroup, skippedPageNo, preSkipLink, postSkipLink));
		}
		
		int size = linkSequenceList.size();
		
		// With the runs above, the first yields the href of link 5 and the second yields null (no
		// gap, and it does not start at 2), so MultipleFound is thrown.
		if(size > 1) {
			String firstLinkSeqHref = linkSequenceList.get(0).getNextPageLink() == null ? null : linkSequenceList.get(0).getNextPageLink().getAt("href");
			for(int i=1; i<linkSequenceList.size(); i++){
				String href = linkSequenceList.get(i).getNextPageLink() == null ? null : linkSequenceList.get(i).getNextPageLink().getAt("href");
				if(!equal(firstLinkSeqHref, href)){
					throw new MultipleFound("Pagination.Pagination; multiple paginations (" + size + ") found");
				}
			}
		}
		else if(size == 0) {
			throw new NotFound("Pagination.Pagination; no pagination links found.");
		}
	}
	
	/**
	 * Null-safe equality: two nulls count as equal, and one null never matches a string.
	 */
	private boolean equal(String one, String two) {
		if(one!=null && two!= null){
			return one.equals(two);
		}
		else if(two==one){
			return true;
		}
		else{
			return false;
		}
	}
	
	Hyperlink getNextLinkInSequence(){
		return getNextLinkFromSequence(0);
	}
	
	/**
	 * Returns null for an index out of range, for a run with no next link, or when Hyperlink
	 * throws NotFound.
	 */
	Hyperlink getNextLinkFromSequence(int linkSequenceIndex){
		
		LinkSequence linkSequence = null;
		try{
			linkSequence = linkSequenceList.get(linkSequenceIndex);
		}catch(IndexOutOfBoundsException ie){
			return null;
		}
		
		Element nextLink = linkSequence.getNextPageLink();
		if(nextLink != null){
			try {
				return new Hyperlink(nextLink, ua);
			} catch (NotFound e) {
				return null;
			}
		}
		else {
			return null;
		}		
	}
	
	public String toString(){
		StringBuilder buffer = new StringBuilder();
		for(LinkSequence linkSequence:linkSequenceList){
			buffer.append(linkSequence.toString() + "\n");
		}
		return buffer.toString();
	}
}
