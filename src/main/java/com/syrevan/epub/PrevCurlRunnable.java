package com.syrevan.epub;

/** Ends the drag startPrevCurl began, at the far edge. */
class PrevCurlRunnable extends NextCurlRunnable {
	PrevCurlRunnable(EpubView view) {
		super(view);
	}

	@Override
	int endX() {
		return view.curlView.getWidth() - view.dragStartX;
	}
}
