package com.syrevan.epub;

import android.graphics.Bitmap;

/** Hands the curl view the captured page images. */
class CurlPageProvider {
	private final EpubView view;

	CurlPageProvider(EpubView view) {
		this.view = view;
	}

	Bitmap getPageBitmap(int spinePageIndex) {
		return view.getPageBitmap(spinePageIndex);
	}

	int getPageCount() {
		return view.getPageCount();
	}
}
