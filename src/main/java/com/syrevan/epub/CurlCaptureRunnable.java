package com.syrevan.epub;

/** Captures the reloaded pages for the curl view, then ends the busy state. */
class CurlCaptureRunnable implements Runnable {
	final EpubView view;

	CurlCaptureRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.captureCurrentPage();
		view.pageReloadNeeded = false;
		view.curlView.invalidate();
		view.postPageEnded();
	}
}
