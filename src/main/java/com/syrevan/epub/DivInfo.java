package com.syrevan.epub;

import android.graphics.Bitmap;

/** One div of the page frame: the pages loaded into it and their captured images. */
class DivInfo {
	final EpubView view;
	int index;
	int leftPageIndex;
	int rightPageIndex;
	Bitmap leftBitmap;
	Bitmap rightBitmap;

	DivInfo(EpubView view) {
		this.view = view;
	}
}
