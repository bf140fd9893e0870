package com.syrevan.epub;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/** The web view's chrome client: the pages' console goes to the log while debugging. */
class FixedChromeClient extends WebChromeClient {
	final EpubView view;

	FixedChromeClient(EpubView view) {
		this.view = view;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		if (Setting.isDebug()) Log.w("EPub", message.sourceId() + ":" + message.lineNumber() + " " + message.message());
		return true;
	}
}
