package com.syrevan.epub;

/** The curl view's listener: told how each page turn ends, and asked whether one may start. */
public interface PageEventListener {
	public void movedToNext();
	public void movedToPrev();
	public void moveDone();
	public void moveCancelled();
	public boolean curlAvailable(boolean forNext);
}
