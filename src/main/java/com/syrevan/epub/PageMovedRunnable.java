package com.syrevan.epub;

/** Hands the shown page's information to the PageMovedListener. */
class PageMovedRunnable implements Runnable {
	final EpubView view;

	PageMovedRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.pageMovedListener != null) view.pageMovedListener.onPageMoved(view.pageInformation);
	}
}
