package com.syrevan.epub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Brings the server's word that a page was served to the UI thread, and on to the PageMovedListener. */
class ServerHandler extends Handler {
	private final EpubView view;

	ServerHandler(EpubView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (view.pageMovedListener == null || view.book == null) return;
		for (int i = 0; i < view.book.spine.size(); i++) {
			if (((ItemRef) view.book.spine.get(i)).fullPath.endsWith((String) msg.obj)) {
				view.pageMovedListener.onChapterLoaded(i);
				return;
			}
		}
	}
}
