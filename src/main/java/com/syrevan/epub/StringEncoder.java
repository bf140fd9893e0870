package com.syrevan.epub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Makes a text safe for a URL query. */
class StringEncoder {
	private static final StringEncoder instance = new StringEncoder();

	static StringEncoder getInstance() {
		return instance;
	}

	String encode(String data) throws UnsupportedEncodingException {
		return URLEncoder.encode(data, "UTF-8");
	}
}
