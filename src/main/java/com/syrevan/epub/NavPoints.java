/*
 * Keeps NavPoint entries in insertion order, read and removed by index.
 */
package com.syrevan.epub;

import java.util.ArrayList;

public class NavPoints {
	ArrayList navPointList = new ArrayList();
	
	public void addNavPoint(NavPoint np) {
		navPointList.add(np);
	}
	
	public NavPoint getNavPoint(int index) {
		
		// Returns null for an out-of-range index, including any index on an empty list;
		// removeNaviPoint likewise ignores such indexes.
		if ( (index > navPointList.size()-1) || (index < 0) ) return null;
		
		return (NavPoint)navPointList.get(index);
	}
	
	public int getSize() {
		return navPointList.size();
	}
	
	public void removeAll() {
		navPointList.clear();
	}
	
	public void removeNaviPoint(int index) {
		if ( (index > navPointList.size()-1) || (index < 0) ) return;		
		navPointList.remove(index);
	}
}
