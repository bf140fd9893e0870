/*
 * Notified as each media-overlay Parallel starts and ends, and when all have ended.
 */
package com.syrevan.epub;

public interface MediaOverlayListener {
	public void onParallelStarted(Parallel parallel);
	public void onParallelEnded(Parallel parallel);
	public void onParallelsEnded();
}
