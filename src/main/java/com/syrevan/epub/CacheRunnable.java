package com.syrevan.epub;

/** Captures the page the cache web view has rendered. */
class CacheRunnable implements Runnable {
	final EpubView view;

	CacheRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.processCapture(view.cacheWebView);
	}
}
