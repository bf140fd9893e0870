package com.syrevan.epub;

/** Shows the page that postPageChange asked for. */
class PageChangeRunnable implements Runnable {
	final EpubView view;

	PageChangeRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.showPage(view.pendingPageIndex);
		view.syncCurlView();
	}
}
