/*
 * Tests EpubView's background caching. startCaching asks the CacheListener which pages are cached.
 * It loads each uncached page into the cache web view from the cache server's port, then hands
 * back a 600 by 800 bitmap with a progress value, and finally reports the finish. The test plays
 * the web view's part itself, and shows that stopCaching or detaching the view ends the run early
 * while onCachingFinished is still called.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CachingTest extends ViewFixture {
	private EpubView view;
	private final List<String> events = new ArrayList<>();
	private final List<Bitmap> bitmaps = new ArrayList<>();
	private final List<String> loaded = new ArrayList<>();
	private final List<Double> progresses = new ArrayList<>();
	/**
	 * By default only page 1 counts as cached, leaving pages 0, 2, 3 and 4; a test may replace
	 * this before startCaching.
	 */
	private IntPredicate cached = index -> index == 1;

	@Before
	public void setUp() {
		view = TestBook.open(activity, base, v -> {
			v.setContentListenerForCache(new TestBook.FileListener());
			v.setTimeForRendering(300);
			v.setCacheListener(new CacheListener() {
				@Override
				public void onCachingStarted(int numberOfUncached) {
					events.add("started " + numberOfUncached);
				}

				@Override
				public void onCached(int index, Bitmap bitmap, double progress) {
					events.add("cached " + index);
					bitmaps.add(bitmap);
					progresses.add(progress);
				}

				@Override
				public void onCachingFinished(int numberOfCached) {
					events.add("finished");
				}

				@Override
				public boolean cacheExist(int index) {
					return cached.test(index);
				}
			});
		});
	}

	/**
	 * Lets the cache timer tick in real time while the main looper runs, playing the web view's
	 * part: each page the cache web view is given is finished at once and kept in loaded. Runs
	 * until done or ms have passed.
	 */
	private void cacheUntil(BooleanSupplier done, long ms) throws InterruptedException {
		ShadowWebView cacheWebView = shadowOf(view.cacheWebView);
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			TestBook.idle(100);
			String url = cacheWebView.getLastLoadedUrl();
			// Only a URL that differs from the last one recorded counts as a new page, so each
			// load is finished exactly once.
			if (url != null && (loaded.isEmpty() || !url.equals(loaded.get(loaded.size() - 1)))) {
				loaded.add(url);
				cacheWebView.getWebViewClient().onPageFinished(view.cacheWebView, url);
			}
		}
	}

	@Test
	public void eachUncachedPageIsRenderedFromTheCacheServerAndHandedOver() throws InterruptedException {
		view.startCaching();
		cacheUntil(() -> events.contains("finished"), 20000);
		// Uncached pages are rendered in spine order, skipping cached page 1.
		assertEquals(List.of("started 4", "cached 0", "cached 2", "cached 3", "cached 4", "finished"), events);
		int[] pages = {0, 2, 3, 4};
		for (int i = 0; i < pages.length; i++) {
			// Page index n is served as p(n+1).xhtml from the cache server's port, for example
			// index 0 as p1.xhtml.
			assertEquals("http://localhost:" + Setting.getPort1() + "/sample/OEBPS/p" + (pages[i] + 1) + ".xhtml", loaded.get(i));
			assertEquals(600, bitmaps.get(i).getWidth());
			assertEquals(800, bitmaps.get(i).getHeight());
			// Progress is position over count minus one: for four pages, 0/3, 1/3, 2/3 and 3/3.
			assertEquals(i / 3.0, progresses.get(i), 1e-9);
		}
	}

	@Test
	public void aSingleUncachedPageIsHandedOverWithAProgressInRange() throws InterruptedException {
		// Only page 3 is uncached; with a single page, position over count minus one would be 0/0,
		// so only the range is checked.
		cached = index -> index != 3;
		view.startCaching();
		cacheUntil(() -> events.contains("finished"), 20000);
		assertEquals(List.of("started 1", "cached 3", "finished"), events);
		double progress = progresses.get(0);
		assertTrue("progress " + progress, progress >= 0 && progress <= 1);
	}

	@Test
	public void stopCachingEndsItEarly() throws InterruptedException {
		view.startCaching();
		cacheUntil(() -> loaded.size() == 2, 20000);
		// The second page has been given to the cache web view but not yet finished, so it must
		// never be reported as cached.
		view.stopCaching(); // while page 2 renders
		// Runs the full 1.5 seconds so that any further load or event would show up.
		cacheUntil(() -> false, 1500);
		assertEquals(List.of("started 4", "cached 0", "finished"), events);
		assertEquals(2, loaded.size());
	}

	@Test
	public void detachingTheViewEndsCaching() throws InterruptedException {
		view.startCaching();
		cacheUntil(() -> loaded.size() == 2, 20000);
		// Replacing the content view detaches EpubView, which must end caching just as stopCaching
		// does.
		activity.setContentView(new View(activity)); // while page 2 renders
		cacheUntil(() -> false, 1500);
		assertEquals(List.of("started 4", "cached 0", "finished"), events);
		assertEquals(2, loaded.size());
	}
}
