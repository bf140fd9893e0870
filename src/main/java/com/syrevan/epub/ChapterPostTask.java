package com.syrevan.epub;

import android.util.Log;

/**
 * Posted by Book.parseXML once the package is parsed: reads the table of contents, then gives each
 * spine item its title.
 */
class ChapterPostTask implements Runnable {
	private final Book book;

	ChapterPostTask(Book book) {
		this.book = book;
	}

	@Override
	public void run() {
		try {
			book.parseNCX();
		}
		catch (Exception e) {
			Log.w("EPub", "table of contents: " + e);
		}
		book.assignSpineTitles();
	}
}
