package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the product's OpenGL page-curl renderer: a plain View that draws the current page
 * images from its CurlPageProvider flat, with no curl effect. Its page-turn logic is real: a drag
 * that starts on the right half and ends further left turns to the next page, one from the left
 * half rightwards to the previous one, when the listener allows it; anything else is cancelled.
 */
public class CurlView extends View {
	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public boolean curling;
	public boolean evenPageCount;
	private int renderMode = RENDERMODE_WHEN_DIRTY;
	private int viewMode = 1;
	private final float[] margins = new float[4];
	private final RectF renderRect = new RectF();
	private CurlPageProvider pageProvider;
	private CurlSizeObserver sizeObserver;
	private PageEventListener curlListener;
	private int currentIndex;
	private boolean tracking;
	private boolean fromRight;
	private float downX;

	public CurlView(Context context, boolean translucent) {
		super(context);
	}

	public void setRenderMode(int mode) {
		renderMode = mode;
		invalidate();
	}

	/** 1 shows one page, 2 a spread of two. */
	public void setViewMode(int mode) {
		viewMode = mode;
		invalidate();
	}

	/** The margins around the pages, each a fraction of the view's width or height. */
	public void setMargins(float left, float top, float right, float bottom) {
		margins[0] = left;
		margins[1] = top;
		margins[2] = right;
		margins[3] = bottom;
		invalidate();
	}

	/** The visible part of the page area, as the renderer's camera takes it. */
	public void setRenderRect(float left, float right, float top, float bottom) {
		renderRect.set(left, top, right, bottom);
	}

	public void setPageProvider(CurlPageProvider provider) {
		pageProvider = provider;
	}

	public void setSizeChangedObserver(CurlSizeObserver observer) {
		sizeObserver = observer;
	}

	public void setCurlListener(PageEventListener listener) {
		curlListener = listener;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		invalidate();
	}

	public void handleTouch(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			fromRight = downX > getWidth() / 2f;
			tracking = true;
		}
		else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && tracking) {
			tracking = false;
			if (curlListener == null) return;
			float dragX = event.getX() - downX;
			boolean released = action == MotionEvent.ACTION_UP;
			if (released && fromRight && dragX < 0 && curlListener.curlAvailable(true)) curlListener.movedToNext();
			else if (released && !fromRight && dragX > 0 && curlListener.curlAvailable(false)) curlListener.movedToPrev();
			else curlListener.moveCancelled();
			curlListener.moveDone();
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (sizeObserver != null) sizeObserver.onSizeChanged(width, height);
	}

	/** The shown page (its index in the view's page numbering follows currentIndex), or the spread it opens. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (renderMode != RENDERMODE_WHEN_DIRTY) postInvalidateOnAnimation();
		if (pageProvider == null) return;
		float width = getWidth();
		float height = getHeight();
		RectF area = new RectF(margins[0] * width, margins[1] * height, width - margins[2] * width, height - margins[3] * height);
		int first = currentIndex * 2 - 3;
		if (viewMode == 2) {
			float middle = area.centerX();
			drawPage(canvas, first, new RectF(area.left, area.top, middle, area.bottom));
			drawPage(canvas, first + 1, new RectF(middle, area.top, area.right, area.bottom));
		}
		else {
			drawPage(canvas, first, area);
		}
	}

	private void drawPage(Canvas canvas, int index, RectF rect) {
		if (index < -1 || index >= pageProvider.getPageCount()) return;
		Bitmap bitmap = pageProvider.getPageBitmap(index);
		if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, null, rect, null);
	}
}
