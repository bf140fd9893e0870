/*
 * A WebView that shows a fixed-layout page and turns touches into page turns on its EpubView
 * controller. On every scroll change and touch it reads scale, scroll offsets and ranges into
 * fields, keeps the vertical scroll inside the current page's margins, and writes the scroll
 * position back to the controller. Taps in the left or right navigation strip curl the page when
 * the transition is Curl. A swipe turns the page only while the view is pinned at a horizontal
 * edge and enough move events have qualified in a row. pageController is dereferenced without a
 * null check, so it must be set before any scroll or touch arrives.
 */
package com.syrevan.epub;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Timer;

class FixedWebView extends WebView {
	
	/**
	 * Supplies margins, book size, transition type and navigation settings to every scroll and
	 * touch path.
	 */
	public EpubView pageController;
	
	/**
	 * Refreshed from the compute* methods on each scroll change and touch; the values are scaled
	 * screen pixels, not document units.
	 */
	public int horizontalScrollOffset;
	public int verticalScrollOffset;
	public int horizontalScrollRange;
	public int verticalScrollRange;
	
	/**
	 * Zoom factor from getScale; screen pixels are divided by it to get document coordinates.
	 */
	float scale;
	
	public FixedWebView(Context context) {
		super(context);		
		startScrollTimer();
	}
	
	Timer scrollTimer = null;	
	
	/**
	 * Runs ScrollTimerTask every 10 ms after a 20 ms delay on the Timer's own thread until
	 * stopScrollTimer cancels it.
	 */
	private void startScrollTimer() {
		scrollTimer = new Timer();
		ScrollTimerTask task = new ScrollTimerTask(this); 
		scrollTimer.schedule(task, 20, 10);
	}
	
	public int getHorizontalScrollOffset() {
		return computeHorizontalScrollOffset();		
	}
	
	/**
	 * Uses the current uptime for both down time and event time; onTouchEvent uses it to send an
	 * ACTION_DOWN to the curl view at the swipe position.
	 */
	public MotionEvent createTouchEvent(int x,int y,int action) {
		return MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);		
	}
	
	public void setTouchEnabled(boolean touchEnabled) {
		touchLocked = !touchEnabled;
	}
	
	/**
	 * Example: offset 200, x 100, scale 2 gives xInDocument 150; with leftMargin 20, fixedWidth
	 * 600 and ratio 0.1 the strip ends at 80, so this returns false. It is always false while a
	 * page turn is in progress.
	 */
	public boolean isInLeftNavigationArea(int x, int y) {
		scale = getScale();
		horizontalScrollOffset = computeHorizontalScrollOffset();
		verticalScrollOffset = computeVerticalScrollOffset();
		
		int xInDocument = (int) ((horizontalScrollOffset+x)/scale);
		
		if (xInDocument <= (pageController.leftMargin+pageController.book.fixedWidth*pageController.navigationAreaWidthRatio) && !pageTurning) return true;
		
		return false;
	}

	
	public int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();		
	}
	/**
	 * The right strip ends at the right edge of a two-page spread, or of one page when single
	 * paged; with leftMargin 20, fixedWidth 600 and ratio 0.1 a spread's strip starts at
	 * 20+1200-60 = 1160.
	 */
	public boolean isInRightNavigationArea(int x, int y) {
		scale = getScale();
		horizontalScrollOffset = computeHorizontalScrollOffset();
		verticalScrollOffset = computeVerticalScrollOffset();
		
		int xInDocument = (int) ((horizontalScrollOffset+x)/scale);
		int pageWidth = pageController.book.fixedWidth*2;
		if ( pageController.isSinglePaged() ) {
			pageWidth = pageController.book.fixedWidth;
		}
		
		if (xInDocument >= (pageController.leftMargin+pageWidth-pageController.book.fixedWidth*pageController.navigationAreaWidthRatio) && !pageTurning) return true;
		
		return false;
	}
	
	public int getHorizontalScrollRange() {
		return computeHorizontalScrollRange();
	}	

	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}
	
	/**
	 * Scroll offsets seen at the previous ACTION_MOVE; a swipe only counts when the view has not
	 * scrolled since then.
	 */
	private int lastScrollX;
	private int lastScrollY;
	Handler handler = new Handler();
	Runnable scrollRunnable = new ScrollRunnable(this);	
	
	/**
	 * Move events at the edge that have not yet fired a page turn; reset on ACTION_UP.
	 */
	private int pendingSwipeCount = 0;
	/**
	 * Set once a swipe has fired a page turn in the current gesture; it suppresses
	 * navigation-strip taps and the click listener.
	 */
	private boolean pageTurning = false;
	
	/**
	 * Whether the synthetic ACTION_DOWN has already gone to the curl view in this gesture.
	 */
	private boolean curlStarted = false;
	
	int lastTouchX = 0;
	int lastTouchY = 0;
	
	/**
	 * ACTION_DOWN position; a click fires only if ACTION_UP lands on exactly the same pixel.
	 */
	int pressX = 0;
	int pressY = 0;
	
	/**
	 * System.currentTimeMillis truncated to int; only differences between close events are used,
	 * and these stay correct after the truncation.
	 */
	int lastTime = 0;
	int currentTime = 0;
	
	/**
	 * Set by a move that fired a page turn; that path returns before the reset at the end of
	 * onTouchEvent, so the next move also counts as a swipe.
	 */
	boolean swipePending = false;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return true;
	}
	
	/**
	 * Edge moves that did not count as swipes; once it reaches 3, even fast moves stop counting
	 * until the next ACTION_DOWN.
	 */
	int slowSwipeCount = 0;
	
	public int getScrollWidth() {
		return getHorizontalScrollRange();
	}
	
	public void scrollToPageCenter() {
		int scrollViewHeightInDocument = (int) ((double)getHeight()/(double)scale);		
		// Page centre minus half the visible height, converted back to pixels. Example: topMargin
		// 40, fixedHeight 800, height 600, scale 1 gives (80+800)/2 - 300 = 140. It uses the
		// cached scale and horizontalScrollOffset, which must be current.
		int scrollTargetY = (int) (((pageController.topMargin*2+pageController.book.fixedHeight)/2-(scrollViewHeightInDocument/2))*scale);		
		scrollTo(horizontalScrollOffset,scrollTargetY);
		
		pageController.scrollY = scrollTargetY;
	}	
	
	public boolean isPortrait() {
		return (getHeight() > getWidth());
	}	
	
	/**
	 * Returns the scaled vertical scroll range, so callers divide by scale, as isMultiPageContent
	 * does.
	 */
	@Override
	public int getContentHeight() {
		return getVerticalScrollRange();
	}

	public boolean isMultiPageContent() {
		double scale = getScale();
		// Example: range 3000 at scale 1.5 is 2000 document units; with totalContentHeight 900 the
		// limit is 1800, so this returns true.
		return ((int)(getContentHeight()/scale) > (int)pageController.totalContentHeight*2);
	}
	
	public int getCurrentDivOffset() {		
		if ( !isMultiPageContent() ) return 0;		
		// Example: currentDivIndex 2 with totalContentHeight 900 gives a vertical offset of 1800.
		return (int)(pageController.currentDivIndex * pageController.totalContentHeight);
	}

	// Keeps the visible area inside the current page's vertical margins; returns true when no adjustment was needed.
	boolean scrollToPageBoundary() {
		
		int currentDivOffsetInContent = getCurrentDivOffset();
		
		double scale = getScale();
		
		int xOffset = computeHorizontalScrollOffset();
		int yOffset = (int)(computeVerticalScrollOffset()/scale);
		int bottom = yOffset + (int)(getHeight()/scale);
		
		int contentMarginBottomPosition = pageController.topMargin + pageController.book.fixedHeight + currentDivOffsetInContent;
		
		int scrollViewHeightInDocument = (int) (getHeight()/scale);
	    int scrollTargetY = (int) (((pageController.topMargin*2+pageController.book.fixedHeight)/2-(scrollViewHeightInDocument/2)+currentDivOffsetInContent)*scale);
	    
		// A view taller than the page is centred on it instead. This path does not update
		// pageController.scrollY.
		if ( scrollViewHeightInDocument > pageController.book.fixedHeight ) {			
			scrollTo(xOffset,scrollTargetY);			
			return false;
		}		
		
		double targetY;
		// Past the page bottom, the view's bottom edge is aligned with it. Example: topMargin 40,
		// fixedHeight 800, view 600 at scale 1, yOffset 300 gives bottom 900 >= 840, so targetY =
		// 240.
		if (bottom >= contentMarginBottomPosition) {
			targetY = contentMarginBottomPosition-(int)(getHeight()/scale);
		}
		else if (yOffset <= pageController.topMargin+currentDivOffsetInContent) {
			targetY = pageController.topMargin+currentDivOffsetInContent;
		}
		else {					
			return true;
		}
		
		int targetScrollY = (int)(targetY*scale);
		scrollTo(xOffset,targetScrollY);
		
		pageController.scrollY = targetScrollY;
		
		return false;
	}
	
	public void stopScrollTimer() {
		if (scrollTimer != null) scrollTimer.cancel();		
		// Clearing the field makes a second call do nothing.
		scrollTimer = null;
	}
	
	@Override
	protected void onScrollChanged(int x,int y,int oldX,int oldY) {
		// Order matters: refresh the cached values, update the control view's scale, clamp to the
		// page, and recompute GL factors before publishing scrollY. Each change also posts a
		// ScrollSettleTask 10 ms later on a new Handler.
		super.onScrollChanged(x, y, oldX, oldY);
		
		scale = getScale();
		horizontalScrollOffset = computeHorizontalScrollOffset();
		verticalScrollOffset = computeVerticalScrollOffset();
		
		horizontalScrollRange = computeHorizontalScrollRange();
		verticalScrollRange = computeVerticalScrollRange();
		
		pageController.fixedControlView.updateScale(null,getScale(),true);
		
		scrollToPageBoundary();
		
		pageController.calcGlFactors();
		
		pageController.scrollY = verticalScrollOffset;		
		
		final Handler handler = new Handler();
		handler.postDelayed(new ScrollSettleTask(this), 10);		
		
	}
	
	boolean touchLocked = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The superclass always sees the event first, so WebView scrolling and zooming keep
		// working even when this method returns false.
		super.onTouchEvent(ev);

		if ( !pageController.initialized ) return false;
		
		if (touchLocked) return false;
		
		currentTime = (int) System.currentTimeMillis();
		
		int action = ev.getAction();
		
		int xOnScreen = (int)ev.getX();
		int yOnScreen = (int)ev.getY();
		
		scale = getScale();
		horizontalScrollOffset = computeHorizontalScrollOffset();
		verticalScrollOffset = computeVerticalScrollOffset();
		
		horizontalScrollRange = computeHorizontalScrollRange();
		verticalScrollRange = computeVerticalScrollRange();
		
		// At the right edge, range minus offset equals the visible width, hence the 15 px test
		// against getWidth below.
		int maxScrollX = horizontalScrollRange - horizontalScrollOffset;
		int xInDocument = (int) ((horizontalScrollOffset+xOnScreen)/scale);		
		int pointerCount = ev.getPointerCount(); 
		
		switch (action) {
			// A new gesture clears the page-turn and slow-swipe state.
			case MotionEvent.ACTION_DOWN:
				pageTurning = false;
				
				lastTouchX = xOnScreen;
				lastTouchY = yOnScreen;
				
				pressX = xOnScreen;
				pressY = yOnScreen;				
				
				slowSwipeCount = 0;
				
				break;
			case MotionEvent.ACTION_UP:
				pendingSwipeCount = 0;
				
				// In Curl mode, a tap in a navigation strip curls the page unless it is already
				// the first or last page. It returns early, skipping the click listener and
				// startBringTask. Any other release goes to the curl view.
				if (pageController.pageTransition == PageTransition.Curl ) {								
										
					if (xInDocument <= (pageController.leftMargin+pageController.book.fixedWidth*pageController.navigationAreaWidthRatio) && !pageTurning && !pageController.isFirstPage() ) {
						
						pageController.calcGlFactors();
						
						pageController.curlToLeft();
						
						pageTurning = false;
						lastTime = currentTime;
						return false;
					}
					
					int pageWidth = pageController.book.fixedWidth*2;										
					if ( pageController.isSinglePaged() ) pageWidth = pageController.book.fixedWidth;
					
					if (xInDocument >= (pageController.leftMargin+pageWidth-pageController.book.fixedWidth*pageController.navigationAreaWidthRatio) && !pageTurning && !pageController.isLastPage() ) {
						
						pageController.calcGlFactors();
						
						pageController.curlToRight();
						
						pageTurning = false;
						lastTime = currentTime;
						return false;
					}
					
					if ( pageController.curlView != null ) pageController.curlView.handleTouch(ev);
				}
				else {
					// Outside Curl mode, the sign of the drag picks the direction: a leftward drag
					// (pressX > release x) calls curlToRight.
					if (pageTurning && (pressX-xOnScreen) > 0) {						
						pageController.curlToRight();
					}
					else if (pageTurning && (pressX-xOnScreen)<0){						
						pageController.curlToLeft();
					}		
				}		
				
				if ( !pageTurning && pageController.clickListener != null ) {
					if ( pressX == xOnScreen && pressY == yOnScreen ) {
						pageController.clickListener.onClick(pressX, pressY);
					}
				}								
								
				// Restarted on each release that does not return early; each move stops it.
				pageController.startBringTask();
				
				curlStarted = false;
				pageTurning = false;
				
				break;
			case MotionEvent.ACTION_MOVE:				
				pageController.stopBringTask();
				
				// Swipes only turn pages while the view is pinned at a horizontal edge.
				if ( horizontalScrollOffset == lastScrollX
					 && verticalScrollOffset == lastScrollY 
					 && pointerCount == 1 
					 && (horizontalScrollOffset < 15 || Math.abs(maxScrollX-getWidth()) < 15) ) {
				 
					int timeDifference = (currentTime-lastTime);
					
					double width = getWidth();
					// Scales the drag to a reference width of 1920 in landscape or 1080 in
					// portrait. Example: a 960 px landscape view gives ratio 0.5, so a 40 px drag
					// counts as 20.
					double adaptiveWidthRatio = width/1920;
					
					if ( isPortrait() ) {
						adaptiveWidthRatio = width/1080;
					}
					
					double dragDistance = Math.abs(lastTouchX-xOnScreen)*adaptiveWidthRatio;

					boolean swipe = false;
					
					// Speed is scaled distance per millisecond. With a zero time difference, the
					// double division gives infinity, so any drag over 10 counts as fast.
					if ( (dragDistance > 10 && dragDistance / timeDifference > pageController.swipeSpeedForPageTransition) || swipePending ) {
						if (slowSwipeCount < 3) {
							swipe = true;													
						}
						else {
							slowSwipeCount++;
						}
					}
					else {
						slowSwipeCount++;
					}
					
					swipePending = swipe;
					
					int pendingSwipeCountThreshold = 3;
					
					if ( !pageController.isPortrait() ) pendingSwipeCountThreshold = 2;
					
					// Fires once pendingSwipeCount has reached 3 in portrait, or 2 in landscape;
					// orientation comes from the controller, not from this view.
					if ( pendingSwipeCount >= pendingSwipeCountThreshold && swipe ) {
																				
						pageTurning = true;						
										
						pageController.calcGlFactors();
						
						if (pageController.pageTransition == PageTransition.Curl ) {
							// The first qualifying move brings the curl view forward and sends it
							// a synthetic ACTION_DOWN; later moves forward the real event.
							if (!curlStarted) {								
								if ( pointerCount == 1 ) pageController.bringCurlViewToFront();								
								MotionEvent ev2 = createTouchEvent(xOnScreen, yOnScreen, MotionEvent.ACTION_DOWN);
								if ( pageController.curlView != null ) pageController.curlView.handleTouch(ev2);
							}
							else {
								if ( pageController.curlView != null ) pageController.curlView.handleTouch(ev);							
							}	
															
							curlStarted = true;							
						}
							
						lastTouchX = xOnScreen;
						lastTouchY = yOnScreen;
						
						lastTime = currentTime;
						// Returns before the lastScroll update and the swipePending reset.
						return true;
					}
					else {
						pendingSwipeCount++;
					}											
				}
			
				lastTouchX = xOnScreen;
				lastTouchY = yOnScreen;			
				
				// Saved for the no-scroll test on the next move.
				lastScrollX = horizontalScrollOffset;
				lastScrollY = verticalScrollOffset;
				
				break;
		}
		
		lastTime = currentTime;
		swipePending = false;
		return true;
	}
	
	@Override
	public boolean zoomIn() {
		return super.zoomIn();
	}
	
	@Override
	public boolean zoomOut() {
		return super.zoomOut();
	}	
	
}
