/*
 * Callbacks that hand highlight work to the host: supplying a chapter's highlights and note icon,
 * drawing carets and highlight rectangles on a Canvas, and reporting hits, inserts, updates and
 * deletes.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public interface HighlightListener {
	public void onHighlightHit(Highlight highlight, int pageIndex, int chapterIndex, Rect rectOnPage, Rect rectOnScreen);
	
	public void onDrawCaret(Canvas canvas,Caret caret);
	public void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect rect);	
	public Highlights getHighlightsForChapter(int chapterIndex);
	public Rect getNoteIconRect(int width, int height);
	public Bitmap getNoteIconBitmapForColor(int width, int height);
	public void onHighlightUpdated(Highlight highlight);
	
	public void onHighlightInserted(Highlight highlight);
	public void onHighlightDeleted(Highlight highlight);
	public void onNoteIconHit(Highlight highlight);
}
