package com.syrevan.epub;

/** Captures the page the cache web view has rendered, unless caching was stopped meanwhile. */
class CacheRunnable implements Runnable {
	final EpubView view;

	CacheRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.cacheTimer == null) view.pageLoading = false;
		else view.processCapture(view.cacheWebView);
	}
}
