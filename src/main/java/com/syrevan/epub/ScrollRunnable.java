package com.syrevan.epub;

/** Tells the overlay when the web view's scale has changed, as a pinch does without scrolling. */
class ScrollRunnable implements Runnable {
	final FixedWebView webView;

	ScrollRunnable(FixedWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		float scale = webView.getScale();
		if (scale == webView.scale) return;
		webView.scale = scale;
		webView.pageController.fixedControlView.updateScale(null, scale, true);
	}
}
