package com.syrevan.epub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Loads the next uncached page into the cache web view when none is loading; ends caching after the last. */
class CacheHandler extends Handler {
	final EpubView view;

	CacheHandler(EpubView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (view.cacheTimer == null || view.pageLoading) return;
		if (view.captureCount >= view.cacheIndexList.size()) {
			view.stopCachingTask();
			return;
		}
		view.captureIndex = (Integer) view.cacheIndexList.get(view.captureCount);
		view.loadPageIntoCache(view.captureIndex);
	}
}
