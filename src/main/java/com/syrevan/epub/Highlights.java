/*
 * Keeps Highlight objects in an untyped list in insertion order. getHighlight casts each element
 * back, and get and remove throw on an out-of-range index.
 */
package com.syrevan.epub;

import java.util.ArrayList;

public class Highlights {
	
	ArrayList highlightList = new ArrayList();
	
	public void addHighlight(Highlight highlight) {
		highlightList.add(highlight);
	}
	
	public Highlight getHighlight(int index) {
		return (Highlight)highlightList.get(index);
	}
	
	public int getSize() {
		return highlightList.size();
	}
	
	public void removeAll() {
		highlightList.clear();
	}
	
	public void removeHighlight(int index) {
		highlightList.remove(index);
	}

}
