package com.syrevan.epub;

/** Once a scroll change has gone through, keeps the view inside the page's margins. */
class ScrollSettleTask implements Runnable {
	final FixedWebView webView;

	ScrollSettleTask(FixedWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		webView.scrollToPageBoundary();
	}
}
