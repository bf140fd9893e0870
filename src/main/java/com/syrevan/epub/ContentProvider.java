package com.syrevan.epub;

/** The same role as ContentListener, under the name setContentProvider takes. */
public interface ContentProvider extends ContentListener {
}
