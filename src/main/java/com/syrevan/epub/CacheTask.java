package com.syrevan.epub;

import java.util.TimerTask;

/** Ticks the CacheHandler from the cache timer. */
class CacheTask extends TimerTask {
	final EpubView view;

	CacheTask(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.cacheHandler.sendEmptyMessage(0);
	}
}
