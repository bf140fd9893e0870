/*
 * Tests EpubView end to end on the sample book. The view serves a blank.html page frame from the
 * content server's port and loads pages into its divs with scripts, which RecordingWebView
 * records. The tests cover the start page, two pages per div in landscape, how executeJavascript
 * wraps scripts, curl state changes, license keys, and server shutdown on detach.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EpubViewTest extends ViewFixture {
	private final List<Integer> pages = new ArrayList<>();

	private static List<String> scripts(EpubView view) {
		return RecordingWebView.of(view.webView).scripts;
	}

	private static String frame(EpubView view, String side, int div, int page) {
		// The expected load script: the -normal suffix asks the content server for the page with
		// the custom style and script added, as LocalServerTest shows.
		return "loadContentTo" + side + "Frame(" + div + ",'" + view.getChapterURL(page) + "-normal');";
	}

	@Test
	public void opensTheBookThroughTheServerAndShowsTheFirstPage() {
		EpubView view = TestBook.open(activity, base, v -> v.setPageMovedListener(TestBook.recordPages(pages)));
		assertEquals("The Little Red Boat", view.getBook().title);
		assertEquals("http://localhost:" + Setting.getPort0() + "/blank.html", RecordingWebView.of(view.webView).getLastLoadedUrl());
		assertTrue(view.initialized);
		assertTrue(scripts(view).contains(frame(view, "Left", 0, 0)));
		assertTrue(scripts(view).contains("bringDivToFront(0);"));
		assertEquals(List.of(0), pages);
		// Five pages, one for each spine entry of the sample book.
		assertEquals(5, view.pageInformation.numberOfPagesInChapter);

		assertEquals(5, view.getNavPoints().getSize());
		assertEquals("http://localhost:" + Setting.getPort0() + "/sample/OEBPS/images/cover.png", view.getCoverURL());
		assertTrue(view.getChapterURL(3).endsWith("/sample/OEBPS/p4.xhtml"));
		// An index out of range at either end gives null.
		assertNull(view.getChapterURL(5));
		assertNull(view.getChapterURL(-1));
		assertEquals(5, view.getNumberOfChaptersInBook());
		assertEquals(ScriptProvider.getVersion(), view.getVersion());

		view.executeJavascript("mark()");
		// The script is wrapped as execute('...',true); followed by a space.
		assertEquals("execute('mark()',true); ", scripts(view).get(scripts(view).size() - 1));
		view.executeJavascript("say('hi')");
		// Single quotes are escaped, so say('hi') becomes execute('say(\'hi\')',true);.
		assertEquals("execute('say(\\'hi\\')',true); ", scripts(view).get(scripts(view).size() - 1));
	}

	@Test
	public void aBookThatCannotBeOpenedIsReported() {
		// A folder holding no book leaves the view uninitialized and logs an error with its
		// throwable under the EPub tag.
		EpubView view = TestBook.open(activity, folder.getRoot().getPath() + "/elsewhere", v -> {});
		assertFalse(view.initialized);
		assertTrue(ShadowLog.getLogsForTag("EPub").stream().anyMatch(log -> log.type == Log.ERROR && log.throwable != null));
	}

	@Test
	public void setStartPageIndexOpensOnThatPage() {
		EpubView view = TestBook.open(activity, base, v -> {
			v.setPageMovedListener(TestBook.recordPages(pages));
			v.setStartPageIndex(3);
		});
		// Start page 3 loads p4 into div 0's left frame, and the listener hears 3.
		assertTrue(scripts(view).contains(frame(view, "Left", 0, 3)));
		assertEquals(List.of(3), pages);
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeADivHoldsTwoPagesWithTheCenterAndStackImagesFromTheirPaths() {
		String image = base + "/sample/OEBPS/images/cover.png";
		EpubView view = TestBook.open(activity, base, v -> {
			v.setStartPageIndex(2);
			v.setPagesCenterImagePath(image);
			v.setPagesStackImagePath(image);
		});
		// In landscape, start index 2 pairs pages 1 and 2 in div 0, with page 2 on the right. The
		// center and stack images are embedded in pageHtml as base64 data URIs, in both quoting
		// styles.
		assertTrue(view.isDoublePaged());
		assertTrue(scripts(view).contains(frame(view, "Left", 0, 1)));
		assertTrue(scripts(view).contains(frame(view, "Right", 0, 2)));
		assertTrue(view.pageHtml.contains("<div id='PagesCenterLayer0'"));
		assertTrue(view.pageHtml.contains("<div id='LeftStackLayer0'"));
		assertTrue(view.pageHtml.contains("<img src=\"data:image/png;base64,"));
		assertTrue(view.pageHtml.contains("<img src='data:image/png;base64,"));

		view.executeJavascript("mark()");
		// With two pages in view, the script runs for each side: first with true, then with false.
		assertEquals("execute('mark()',true); execute('mark()',false); ", scripts(view).get(scripts(view).size() - 1));
	}

	@Test
	public void withCurlTheStateListenerHearsBusyThenNormalAndTheCurlViewFollows() {
		List<State> states = new ArrayList<>();
		EpubView view = TestBook.open(activity, base, v -> {
			v.setPageTransition(PageTransition.Curl, true);
			v.setStateListener(states::add);
		});
		// Loading reports BUSY, then NORMAL once the pages are captured; the curl view then stands
		// at index 1.
		assertEquals(List.of(State.BUSY, State.NORMAL), states);
		assertEquals(1, view.curlView.getCurrentIndex());
		assertEquals(State.NORMAL, view.state);
	}

	@Test
	public void onlyAWellFormedValidKeyIsLicensed() {
		// Every key here must be refused: null, empty, a trailing dash, groups of five and three
		// characters, letters G to J, and a well-formed key that is still not valid.
		String[] keys = {null, "", "1234-5678-9ABC-DEF0-", "12345-678-9ABC-DEF0", "GHIJ-5678-9ABC-DEF0", "1234-5678-9ABC-DEF0"};
		for (String key : keys) {
			EpubView view = new EpubView(activity);
			view.setLicenseKey(key);
			assertFalse(key, view.isLicensed());
		}
	}

	@Test
	public void detachingStopsTheServersAndResetsThePorts() throws IOException {
		EpubView view = TestBook.open(activity, base, v -> v.setContentListenerForCache(new TestBook.FileListener()));
		// The ports are read after opening, so they are the running servers' ports. The cache
		// server is up because a cache content listener was set, and the 200 proves it answers.
		int port0 = Setting.getPort0();
		int port1 = Setting.getPort1();
		assertEquals(200, LocalServerTest.get(port1, "/sample/OEBPS/p1.xhtml").status);
		activity.setContentView(new View(activity));
		LocalServerTest.assertRefused(port0);
		LocalServerTest.assertRefused(port1);
	}
}
