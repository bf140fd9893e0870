package com.syrevan.epub;

/**
 * Ends the drag startNextCurl began: the touch-up at the near edge turns the page. Then the curl
 * view follows the shown page and another turn may start; a slide ends here.
 */
class NextCurlRunnable implements Runnable {
	final EpubView view;

	NextCurlRunnable(EpubView view) {
		this.view = view;
	}

	int endX() {
		return view.dragStartX;
	}

	@Override
	public void run() {
		view.sendCurlTouchUp(endX(), view.curlView.getHeight() / 3);
		view.syncCurlView();
		view.dragging = false;
		view.curlView.curling = false;
		if (view.pageTransition != PageTransition.Curl) view.finishPageTransition();
	}
}
