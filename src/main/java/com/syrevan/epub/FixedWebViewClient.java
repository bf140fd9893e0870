package com.syrevan.epub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web views' client. A link to an outside address opens outside; a link to another page of the
 * book shows that page. When the cache web view has finished a page, it is captured once the
 * rendering time has passed.
 */
class FixedWebViewClient extends WebViewClient {
	private EpubView epubView;

	FixedWebViewClient(EpubView epubView) {
		this.epubView = epubView;
	}

	void setEpubView(EpubView epubView) {
		this.epubView = epubView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith("http://localhost:")) {
			if (!url.startsWith("http:") && !url.startsWith("https:")) return false;
			epubView.openExternalUrl(url);
			return true;
		}
		if (epubView.isNextPage(url)) return false;
		epubView.postPageChange(epubView.findSpineIndex(url));
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (view == epubView.cacheWebView && epubView.pageLoading) {
			epubView.cacheHandler.postDelayed(epubView.cacheRunnable, epubView.renderTimeMs);
		}
	}
}
