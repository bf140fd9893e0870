package com.syrevan.epub;

/** Captures the newly shown pages for the curl view. */
class PageLoadedRunnable implements Runnable {
	final EpubView view;

	PageLoadedRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.captureCurrentPage();
		view.curlView.invalidate();
	}
}
