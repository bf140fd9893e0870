package com.syrevan.epub;

import android.graphics.Bitmap;

/** Keeps the page images that startCaching makes, and says which pages it has. */
public interface CacheListener {
	public void onCachingStarted(int numberOfUncached);
	public void onCached(int index, Bitmap bitmap, double progress);
	public void onCachingFinished(int numberOfCached);
	public boolean cacheExist(int index);
}
