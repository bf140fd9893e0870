package com.syrevan.epub;

/** Starts a newly loaded div's page (its media) once it has had time to load, if it is still in front. */
class DivLoadCheckRunnable implements Runnable {
	final EpubView view;
	final int divIndex;

	DivLoadCheckRunnable(EpubView view, int divIndex) {
		this.view = view;
		this.divIndex = divIndex;
	}

	@Override
	public void run() {
		if (view.currentDivIndex == divIndex) view.startPage(divIndex);
	}
}
