package com.syrevan.epub;

/** Lays the pages out anew after a configuration change. */
class ConfigurationChangeRunnable implements Runnable {
	final EpubView view;

	ConfigurationChangeRunnable(EpubView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.layoutReady = true;
		view.startRotation();
	}
}
