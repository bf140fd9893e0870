package com.syrevan.epub;

import android.view.View;

/** Takes the web view's long clicks, so that no text selection starts on a fixed page. */
class WebViewLongClickListener implements View.OnLongClickListener {
	final EpubView view;

	WebViewLongClickListener(EpubView view) {
		this.view = view;
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
