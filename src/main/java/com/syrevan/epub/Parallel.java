/*
 * One media-overlay parallel entry with its timing, data, page index and position in the overlay
 * sequence.
 */
package com.syrevan.epub;

import android.util.Log;

public class Parallel extends MediaOverlayItem {
	String identifier = new String();
	String type       = new String();
	
	ParallelTiming timing = new ParallelTiming();
	ParallelData data = new ParallelData();

	public String hash;
	public int pageIndex;
	
	public int parallelIndex;

	@Override
	boolean isValid() {
		return false;
	}
	
	/**
	 * Matches on timing begin, end and index only; identifier, type and data are not compared.
	 */
	public boolean isEqual(Parallel p2) {
		return (this.timing.begin == p2.timing.begin && this.timing.end == p2.timing.end && this.timing.index == p2.timing.index);
	}
	
	/**
	 * Logs identifier, type, timing, data and page index at warning level under the tag EPub.
	 */
	public void print() {
		Log.w("EPub", "Parallel id:"+identifier+"    type:"+type+this.timing.toLogString()+"   "+this.data.toLogString()+"    pageIndex:"+pageIndex);
	}
}
