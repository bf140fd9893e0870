/*
 * Tests page turns in EpubView with the Curl and Slide transitions: calls to turn, swipes and
 * taps, links, configuration changes and the rotation lock. The open helper sets the transition
 * and records every reported page index and every click, then applies the test's own settings
 * last. Each action is followed by several seconds of simulated time so turns and their delayed
 * steps end before the checks. assertSettled checks that after a turn the view is back in its
 * normal state, with the web view and the fixed control view as its two topmost children.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTurnTest extends ViewFixture {
	/**
	 * Every page index the view reported, in order; the first is the page shown when the book
	 * opened.
	 */
	private final List<Integer> pages = new ArrayList<>();
	private final List<String> clicks = new ArrayList<>();

	private EpubView open(PageTransition transition, Consumer<EpubView> settings) {
		return TestBook.open(activity, base, v -> {
			v.setPageTransition(transition, true);
			v.setPageMovedListener(TestBook.recordPages(pages));
			v.setClickListener((x, y) -> clicks.add(x + "," + y));
			settings.accept(v);
		});
	}

	private static int shownPage(List<Integer> pages) {
		return pages.get(pages.size() - 1);
	}

	private static void assertSettled(EpubView view) {
		assertEquals(State.NORMAL, view.state);
		// The web view must sit just below the fixed control view, so nothing left from the turn
		// covers it.
		assertEquals(view.webView, view.getChildAt(view.getChildCount() - 2));
		assertEquals(view.fixedControlView, view.getChildAt(view.getChildCount() - 1));
	}

	private static void touch(EpubView view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the meta state is 0; the event goes straight
		// to the web view, where touches arrive on a device.
		view.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void swipeLeft(EpubView view) {
		touch(view, MotionEvent.ACTION_DOWN, 300, 200);
		// Moves through x = 250, 200, 150, 100 and 50, so a finger drawn leftward turns forward.
		for (int x = 250; x >= 50; x -= 50) touch(view, MotionEvent.ACTION_MOVE, x, 200);
		touch(view, MotionEvent.ACTION_UP, 50, 200);
		TestBook.idle(6000);
	}

	/** Turns right, right again and back left, checking the pages shown after the first two turns. */
	private void turnsForthAndBack(EpubView view, int next, int afterNext, Runnable duringFirstTurn) {
		view.curlToRight();
		// Runs after the turn starts but before any time passes, while its animation is still
		// running.
		duringFirstTurn.run();
		TestBook.idle(6000);
		assertEquals(next, shownPage(pages));
		assertEquals(2, view.curlView.getCurrentIndex());
		assertSettled(view);
		view.curlToRight();
		TestBook.idle(6000);
		assertEquals(afterNext, shownPage(pages));
		view.curlToLeft();
		TestBook.idle(6000);
		assertEquals(next, shownPage(pages));
		assertSettled(view);
	}

	@Test
	public void curlTurnsForthAndBack() {
		// In portrait each turn moves one page: 0, then 1, then 2, and back to 1.
		turnsForthAndBack(open(PageTransition.Curl, v -> { }), 1, 2, () -> { });
	}

	@Test
	public void slideTurnsForthAndBackSlidingTheWebViewOutAndIn() {
		EpubView view = open(PageTransition.Slide, v -> { });
		turnsForthAndBack(view, 1, 2, () -> {
			// Robolectric does not run view animations: the test ends the slide-out as the host would.
			Animation slideOut = view.webView.getAnimation();
			// The slide-out takes 350 ms; ending it makes the view start a 150 ms slide back in.
			assertEquals(350, slideOut.getDuration());
			ReflectionHelpers.<Animation.AnimationListener>getField(slideOut, "mListener").onAnimationEnd(slideOut);
			assertEquals("slid back in", 150, view.webView.getAnimation().getDuration());
		});
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeATurnShowsTheNextSpread() {
		// In landscape the second forward turn goes from 1 to 3, a whole spread, and the turn back
		// returns to 1.
		turnsForthAndBack(open(PageTransition.Curl, v -> { }), 1, 3, () -> { });
	}

	@Test
	public void noTurnBeforeTheFirstOrAfterTheLastPageAndGoToPageStaysInTheBook() {
		EpubView view = open(PageTransition.Slide, v -> { });
		// Turning back on page 0 reports nothing.
		view.curlToLeft();
		TestBook.idle(6000);
		assertEquals(List.of(0), pages);
		// Index 5 is past the end, so nothing is reported; 4 is the last page, since the forward
		// turn from it reports nothing either.
		view.goToPage(5);
		TestBook.idle(6000);
		assertEquals(List.of(0), pages);
		view.goToPage(4);
		TestBook.idle(6000);
		assertEquals(4, shownPage(pages));
		view.curlToRight();
		TestBook.idle(6000);
		assertEquals(List.of(0, 4), pages);
	}

	@Test
	public void aSwipeTurnsAndATapClicksUnlessInteractionIsOff() {
		EpubView view = open(PageTransition.Slide, v -> { });
		swipeLeft(view);
		assertEquals(1, shownPage(pages));
		// A down and an up at the same point count as a tap and reach the click listener with
		// their coordinates.
		touch(view, MotionEvent.ACTION_DOWN, 100, 120);
		touch(view, MotionEvent.ACTION_UP, 100, 120);
		assertEquals(List.of("100,120"), clicks);

		// With interaction off, neither the swipe nor the tap below has any effect: no page and no
		// second click.
		view.setUserInteractionEnabled(false);
		swipeLeft(view);
		touch(view, MotionEvent.ACTION_DOWN, 100, 120);
		touch(view, MotionEvent.ACTION_UP, 100, 120);
		TestBook.idle(6000);
		assertEquals(List.of(0, 1), pages);
		assertEquals(1, clicks.size());
	}

	@Test
	public void withCurlATapInTheLeftNavigationAreaTurnsBack() {
		EpubView view = open(PageTransition.Curl, v -> v.setStartPageIndex(2));
		// x = 20 lies in the left navigation area, so with Curl the tap turns back from 2 to 1.
		touch(view, MotionEvent.ACTION_DOWN, 20, 200);
		touch(view, MotionEvent.ACTION_UP, 20, 200);
		TestBook.idle(6000);
		assertEquals(List.of(2, 1), pages);
		assertSettled(view);
	}

	@Test
	@Config(qualifiers = "w900dp-h1200dp-port-mdpi")
	public void withCurlInPortraitATapInTheRightNavigationAreaTurnsForward() {
		EpubView view = open(PageTransition.Curl, v -> v.setStartPageIndex(2));
		// On this 900 px wide portrait screen, x = 560 falls in the right navigation area: the tap
		// turns to 3 and is not reported as a click.
		touch(view, MotionEvent.ACTION_DOWN, 560, 200);
		touch(view, MotionEvent.ACTION_UP, 560, 200);
		TestBook.idle(6000);
		assertEquals(List.of(2, 3), pages);
		assertEquals(List.of(), clicks);
		assertSettled(view);
	}

	@Test
	public void linksShowABookPageOrOpenOutside() {
		EpubView view = open(PageTransition.Slide, v -> { });
		// The client the view installed, called the way the web view would call it for a followed
		// link.
		WebViewClient client = shadowOf(view.webView).getWebViewClient();
		// A link to a book chapter is handled inside the view and shows page 3.
		assertTrue(client.shouldOverrideUrlLoading(view.webView, view.getChapterURL(3)));
		TestBook.idle(6000);
		assertEquals(3, shownPage(pages));

		// An outside link opens through an ACTION_VIEW intent and leaves the shown page as it was.
		assertTrue(client.shouldOverrideUrlLoading(view.webView, "http://www.example.com/boats"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.com/boats", intent.getDataString());
		assertEquals(List.of(0, 3), pages);
	}

	@Test
	public void aConfigurationChangeAndARotationKeepThePage() {
		EpubView view = open(PageTransition.Curl, v -> v.setStartPageIndex(2));
		// A configuration change reloads and reports the same page, loading its chapter URL with
		// the "-normal" suffix into the left frame.
		view.onConfigurationChanged(activity.getResources().getConfiguration());
		TestBook.idle(6000);
		assertEquals(List.of(2, 2), pages);
		assertTrue(RecordingWebView.of(view.webView).scripts.contains("loadContentToLeftFrame(0,'" + view.getChapterURL(2) + "-normal');"));
		// A rotation also ends on page 2 and reports it once more.
		view.startRotation();
		TestBook.idle(6000);
		assertEquals(List.of(2, 2, 2), pages);
	}

	@Test
	public void rotationLockHoldsTheCurrentOrientation() {
		EpubView view = open(PageTransition.Slide, v -> { });
		// Locking fixes the requested orientation to the current one, portrait here; unlocking
		// sets it back to unspecified.
		view.setRotationLocked(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		view.setRotationLocked(false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}
}
