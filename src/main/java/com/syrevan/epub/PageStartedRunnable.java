package com.syrevan.epub;

/** Tells the StateListener that pages are loading. */
class PageStartedRunnable implements Runnable {
	final EpubView view;

	PageStartedRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.stateListener != null) view.stateListener.onStateChanged(State.BUSY);
	}
}
