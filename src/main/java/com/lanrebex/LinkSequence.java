/*
 * Holds one run of numbered page links and picks the link to the next page. The first and last
 * link texts must parse as integers, so the run cannot be empty.
 */
package com.lanrebex;

import java.util.List;

class LinkSequence {
	
	int currentPageNo;
	List<Element> linkGroup;
	Element firstLink, lastLink;
	int firstLinkPageNo, lastLinkPageNo;
	Element preSkipLink, postSkipLink;
	
	LinkSequence(List<Element> linkGroup, int skippedPageNo, Element preSkipLink, Element postSkipLink){
		// Stays -1 when the run had no gap.
		this.currentPageNo = skippedPageNo;
		this.linkGroup = linkGroup;
		firstLink = linkGroup.get(0);
		firstLinkPageNo = Integer.parseInt(firstLink.getChildText().trim());
		lastLink = linkGroup.get(linkGroup.size() - 1);
		lastLinkPageNo = Integer.parseInt(lastLink.getChildText().trim());
		this.preSkipLink = preSkipLink;
		this.postSkipLink = postSkipLink;
	}
	
	public List<Element> getLinks(){
		return linkGroup;
	}
	
	/**
	 * A gap marks the page being shown: for 1 2 3 5 6 this returns link 5. Without a gap, only a
	 * run that starts at 2 returns a link, its first one.
	 */
	public Element getNextPageLink(){
		if(postSkipLink != null){
			return postSkipLink;
		}
		else if(firstLinkPageNo == 2) {
			return firstLink;
		}
		else {
			return null;
		}
	}
	
	public String toString(){
		StringBuilder buffer = new StringBuilder();
		for(Element linkPart:linkGroup){
			buffer.append(linkPart.getChildText().trim() +  " ");
		}
		return buffer.toString();
	}
}
