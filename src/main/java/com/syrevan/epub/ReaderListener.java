package com.syrevan.epub;

import java.util.ArrayList;

/** The media overlay player's listener: it fills the player's parallels and hears each one play. */
public interface ReaderListener {
	public void onParallelStart(Parallel parallel);
	public void onParallelCompleted(Parallel parallel);
	public void onParallelsCompleted();
	public int getPageIndexForMediaOverlay();
	public void makeParallels(ArrayList list);
}
