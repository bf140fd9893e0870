/*
 * Reports per-chapter pagination start, finish and results, and asks the host for a stored page
 * count for a layout.
 */
package com.syrevan.epub;

public interface PagingListener {
	public void onPagingStarted(int chapterIndex);
	public void onPagingFinished(int chapterIndex);
	public int getNumberOfPagesForPagingInformation(PagingInformation pagingInfo);	
	public void onPaged(PagingInformation pagingInfo);
}
