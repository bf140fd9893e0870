package com.syrevan.epub;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * The transparent overlay kept on top. While a page turn is under way it hands the touches inside
 * the curl rect to the curl view, unless touch is off; every other touch passes through.
 */
class FixedControlView extends View {
	private EpubView epubView;
	private final Rect curlRect = new Rect();
	private boolean touchEnabled = true;

	FixedControlView(Context context) {
		super(context);
	}

	void setEpubView(EpubView epubView) {
		this.epubView = epubView;
	}

	void setCurlRect(Rect rect, float scale, boolean scrolled) {
		curlRect.set(rect);
	}

	/** Takes the web view's new scale; a rect, when given, is the curl rect at that scale. */
	void updateScale(Rect rect, float scale, boolean scrolled) {
		if (rect != null) curlRect.set(rect);
	}

	void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled || epubView == null || !epubView.curlView.curling) return false;
		if (!curlRect.contains((int) event.getX(), (int) event.getY())) return false;
		epubView.curlView.handleTouch(event);
		return true;
	}
}
