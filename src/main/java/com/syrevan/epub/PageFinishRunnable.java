package com.syrevan.epub;

/** Ends the page turn: the web view comes to the front again. */
class PageFinishRunnable implements Runnable {
	final EpubView view;

	PageFinishRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.finishPageTransition();
	}
}
