package com.syrevan.epub;

/** Tells the StateListener that the pages are loaded and captured. */
class PageEndedRunnable implements Runnable {
	final EpubView view;

	PageEndedRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.stateListener != null) view.stateListener.onStateChanged(State.NORMAL);
	}
}
