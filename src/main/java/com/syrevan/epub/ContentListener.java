package com.syrevan.epub;

import java.io.InputStream;

/** What the app hands EpubView so that its server can read the book's files. */
public interface ContentListener {
	/** The file at this path (the view's baseDirectory and the requested path), or null when missing. */
	InputStream getInputStream(String path);
}
