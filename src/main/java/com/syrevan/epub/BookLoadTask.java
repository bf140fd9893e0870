package com.syrevan.epub;

import android.os.AsyncTask;

/** Sends the analytics line off the UI thread once the book is loaded. */
class BookLoadTask extends AsyncTask<Void, Void, Void> {
	private final EpubView view;

	BookLoadTask(EpubView view) {
		this.view = view;
	}

	@Override
	protected Void doInBackground(Void... params) {
		view.sendAnalytics();
		return null;
	}
}
