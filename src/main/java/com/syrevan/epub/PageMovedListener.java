/*
 * Notified when the visible page changes and when a chapter has been loaded.
 */
package com.syrevan.epub;

public interface PageMovedListener {
	
	public void onPageMoved(PageInformation pi);	
	public void onChapterLoaded(int chapterIndex);
	
}
