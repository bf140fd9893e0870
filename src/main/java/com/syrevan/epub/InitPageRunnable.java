package com.syrevan.epub;

/** Starts loading the page frame once the view has had its first layouts. */
class InitPageRunnable implements Runnable {
	final EpubView view;

	InitPageRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.restartPageLoad();
	}
}
