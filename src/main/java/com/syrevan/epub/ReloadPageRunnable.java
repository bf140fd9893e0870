package com.syrevan.epub;

/** Shows the saved pages again once the page frame has reloaded. */
class ReloadPageRunnable implements Runnable {
	final EpubView view;

	ReloadPageRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.applyViewportScale();
		view.showPage(view.currentPageIndex);
		view.syncCurlView();
		view.restarting = false;
	}
}
