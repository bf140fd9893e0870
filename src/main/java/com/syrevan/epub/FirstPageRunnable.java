package com.syrevan.epub;

/** Shows the first pages once the page frame has loaded; from then on the view takes touches. */
class FirstPageRunnable extends ReloadPageRunnable {
	FirstPageRunnable(EpubView view) {
		super(view);
	}

	@Override
	public void run() {
		super.run();
		view.initialized = true;
	}
}
