package com.syrevan.epub;

/** Shows the first pages once the page frame has loaded; from then on the view takes touches. */
class FirstPageRunnable implements Runnable {
	final EpubView view;

	FirstPageRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.applyViewportScale();
		view.showPage(view.currentPageIndex);
		view.syncCurlView();
		view.restarting = false;
		view.initialized = true;
	}
}
