package com.syrevan.epub;

import java.util.TimerTask;

/** Ticks the web view's ScrollRunnable on the UI thread, one pending at a time. */
class ScrollTimerTask extends TimerTask {
	final FixedWebView webView;

	ScrollTimerTask(FixedWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		webView.handler.removeCallbacks(webView.scrollRunnable);
		webView.handler.post(webView.scrollRunnable);
	}
}
