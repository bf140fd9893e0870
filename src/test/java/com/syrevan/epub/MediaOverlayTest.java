/*
 * Tests media overlay playback on the sample book's pages. Setup opens the book with a listener
 * that writes each start, end and all-ended event into heard, and registers the clip audio with
 * the media player shadow. Each test shows a page, drives play, pause, resume, jumps and stop, and
 * compares the event order. TestBook.idle moves the simulated main-looper clock forward, so clip
 * ends fire only while a test idles.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaOverlayTest extends ViewFixture {
	private EpubView view;
	/**
	 * Events in the order the listener received them; JUnit makes a new instance per test, so it
	 * starts empty each time.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		view = TestBook.open(activity, base, v -> v.setMediaOverlayListener(new MediaOverlayListener() {
			@Override
			public void onParallelStarted(Parallel parallel) {
				heard.add("start " + parallel.identifier);
			}

			@Override
			public void onParallelEnded(Parallel parallel) {
				heard.add("end " + parallel.identifier);
			}

			@Override
			public void onParallelsEnded() {
				heard.add("all ended");
			}
		}));
		// The player shadow needs media info for each data source the view hands it; this gives
		// the shared clip a 3000 ms duration and no preparation delay.
		String audio = "http://localhost:" + Setting.getPort0() + "/sample/OEBPS/audio/p2.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private void showPage(int page) {
		view.goToPage(page);
		// 6000 ms of simulated time lets the page's delayed loading finish before playback is
		// asked for.
		TestBook.idle(6000);
	}

	@Test
	public void playsEachClipOfThePageFromItsBeginToItsEnd() {
		showPage(1);
		assertEquals(2, view.parallelCount());
		assertEquals(view.book.opfDir + "/audio/p2.mp3", view.getParallelByIndex(1).timing.fullPath);
		view.playFirstParallel();
		assertEquals(List.of("start par1"), heard);
		assertTrue(view.isPlayingStarted());
		// Within 1300 ms the first clip has ended and the second has started, with no pause
		// between them.
		TestBook.idle(1300);
		assertEquals(List.of("start par1", "end par1", "start par2"), heard);

		view.pausePlayingParallel();
		assertTrue(view.isPlayingPaused());
		// While paused, 5000 ms pass with no new event, so pausing also holds back the clip's end.
		TestBook.idle(5000);
		assertEquals(3, heard.size());
		view.resumePlayingParallel();
		assertFalse(view.isPlayingPaused());
		TestBook.idle(2000);
		assertEquals(List.of("start par1", "end par1", "start par2", "end par2", "all ended"), heard);
		assertFalse(view.isPlayingStarted());
	}

	@Test
	public void playsByIndexNextAndPreviousAndStops() {
		showPage(1);
		// A jump fires only a start for the new clip, never an end for the one it leaves.
		view.playParallelByIndex(1);
		view.playPrevParallel();
		view.playNextParallel();
		assertEquals(List.of("start par2", "start par1", "start par2"), heard);
		view.stopPlayingParallel();
		assertFalse(view.isPlayingStarted());
		// After stop, no end or all-ended event arrives, however long the clock runs.
		TestBook.idle(5000);
		assertEquals(3, heard.size());
	}

	@Test
	public void aPageWithoutOverlayHasNothingToPlay() {
		showPage(2);
		assertEquals(0, view.parallelCount());
		// With no clips on the page this starts nothing and fires no event.
		view.playFirstParallel();
		assertFalse(view.isPlayingStarted());
		assertEquals(List.of(), heard);
	}

	@Test
	public void changeElementColorHandsHashThenColorToThePage() {
		// The last argument 1 reaches the page script as true; no page needs to be shown, since
		// the call only records a script.
		view.changeElementColor("w1", "#ffff00", 1);
		List<String> scripts = RecordingWebView.of(view.webView).scripts;
		assertEquals("changeElementColor('w1','#ffff00',true);", scripts.get(scripts.size() - 1));
	}
}
