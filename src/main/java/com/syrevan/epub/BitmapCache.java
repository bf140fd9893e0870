package com.syrevan.epub;

import android.graphics.Bitmap;

import java.util.HashMap;

/** Page images by page index; clear() recycles them. */
class BitmapCache extends HashMap<Integer, Bitmap> {
	@Override
	public void clear() {
		for (Bitmap bitmap : values()) {
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
		super.clear();
	}
}
