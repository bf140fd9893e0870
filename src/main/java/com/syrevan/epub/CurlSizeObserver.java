package com.syrevan.epub;

/** Sets the curl view's view mode from the view's paging when its size changes. */
class CurlSizeObserver {
	private final EpubView view;

	CurlSizeObserver(EpubView view) {
		this.view = view;
	}

	void onSizeChanged(int width, int height) {
		view.curlView.setViewMode(view.isDoublePaged() ? 2 : 1);
	}
}
