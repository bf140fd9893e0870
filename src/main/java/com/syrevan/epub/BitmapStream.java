package com.syrevan.epub;

import java.io.ByteArrayOutputStream;

/** Collects what Bitmap.compress writes. */
class BitmapStream extends ByteArrayOutputStream {
	byte[] getBytes() {
		return toByteArray();
	}
}
