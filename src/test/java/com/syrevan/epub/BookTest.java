/*
 * Tests Book against the sample EPUB that TestBook copies into a temporary folder. It covers
 * package metadata, manifest, spine and cover, and the navigation map, which only fills in after a
 * task posted to the main looper runs. It also covers media overlay clip times, markup with
 * optional parts removed, getXML across a read-buffer boundary, and refusal of a folder without
 * container.xml.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Book read(String baseDirectory) {
		// The true flag is the direct read from disk that LocalServerTest compares with a read
		// over HTTP; parseXML(0) is given port 0 here.
		Book book = new Book(true);
		book.baseDirectory = baseDirectory;
		book.fileName = "sample.epub";
		book.parseXML(0);
		return book;
	}

	@Test
	public void parsesThePackageThenTheTableOfContents() {
		Book book = read(TestBook.copyTo(folder.getRoot()));
		assertEquals("The Little Red Boat", book.title);
		assertEquals("Ada Fisher", book.creator);
		assertEquals("en", book.language);
		assertEquals("urn:uuid:0d2f8a3c-4b1e-4c55-9a57-2f1c3e6b7a10", book.identifier);
		assertEquals(10, book.manifest.size());
		// The first manifest entry is the navigation document.
		assertEquals("nav", ((Item) book.manifest.get(0)).properties);
		assertTrue(book.isFixedLayout);
		String[] spine = {"p1", "p2", "p3", "p4", "p5"};
		assertEquals(spine.length, book.spine.size());
		for (int i = 0; i < spine.length; i++) {
			ItemRef ref = (ItemRef) book.spine.get(i);
			assertEquals(spine[i], ref.idRef);
			// fullPath resolves each idref to a file under the copied folder's sample/OEBPS; the
			// path itself is the failure message.
			assertTrue(ref.fullPath, ref.fullPath.endsWith("/sample/OEBPS/" + spine[i] + ".xhtml"));
		}
		// The fifth spine entry is marked non-linear.
		assertEquals("no", ((ItemRef) book.spine.get(4)).linear);
		assertTrue(((ItemRef) book.spine.get(1)).hasMediaOverlay);
		assertTrue(book.getCoverURL().endsWith("/sample/OEBPS/images/cover.png"));

		// Parsing has returned, but the table of contents is read in a task posted to the main
		// looper; idle() runs it.
		assertEquals("the table of contents waits for the posted task", 0, book.navMap.getSize());
		shadowOf(Looper.getMainLooper()).idle();
		String[] titles = {"Cover", "The Boat", "The Storm", "Home Again", "About the Author"};
		assertEquals(titles.length, book.navMap.getSize());
		for (int i = 0; i < titles.length; i++) {
			NavPoint point = book.navMap.getNavPoint(i);
			assertEquals(titles[i], point.text);
			// In this book the nav points map one-to-one onto spine indexes 0 to 4.
			assertEquals("chapterIndex of " + point.sourcePath, i, point.chapterIndex);
			assertEquals(titles[i], book.getChapterTitle(i));
		}
		assertEquals("w1", book.navMap.getNavPoint(1).hashLocation);
		// An index past the last chapter gives an empty title rather than an exception.
		assertEquals("", book.getChapterTitle(5));
	}

	@Test
	public void readsTheClipTimesOfAMediaOverlay() {
		Book book = read(TestBook.copyTo(folder.getRoot()));
		MediaOverlayData overlay = book.parseMediaOverlay((ItemRef) book.spine.get(1));
		ArrayList parallels = overlay.getParallels();
		assertEquals(2, parallels.size());
		// The second clip begins where the first ends. toSeconds turns clock values such as
		// 0:00:01.25 (0, then 0*60+0, then 0*60+1.25) into these numbers; the delta absorbs
		// floating-point rounding.
		double[][] clips = {{0, 1.25}, {1.25, 3}};
		for (int i = 0; i < clips.length; i++) {
			Parallel parallel = (Parallel) parallels.get(i);
			assertEquals("par" + (i + 1), parallel.identifier);
			assertEquals("p2.xhtml#w" + (i + 1), parallel.data.source);
			assertEquals("audio/p2.mp3", parallel.timing.source);
			assertEquals(clips[i][0], parallel.timing.begin, 1e-9);
			assertEquals(clips[i][1], parallel.timing.end, 1e-9);
		}
		assertFalse(((Parallel) parallels.get(0)).isEqual((Parallel) parallels.get(1)));
	}

	private static void remove(String path, String text) throws IOException {
		Path file = Paths.get(path);
		// String.replace removes every occurrence of the text, not just the first.
		Files.writeString(file, Files.readString(file).replace(text, ""));
	}

	@Test
	public void aCoverWithoutItsMetaAndASeqWithoutItsAttributesAreStillRead() throws IOException {
		String base = TestBook.copyTo(folder.getRoot());
		remove(base + "/sample/OEBPS/package.opf", "<meta name=\"cover\" content=\"cover-image\"/>");
		// Strips the seq's id, textref and type, leaving a bare seq whose two pars must still be
		// read.
		remove(base + "/sample/OEBPS/p2.smil", "id=\"seq1\" epub:textref=\"p2.xhtml\" epub:type=\"bodymatter\"");
		Book book = read(base);
		assertTrue(book.getCoverURL().endsWith("/sample/OEBPS/images/cover.png"));
		assertEquals(2, book.parseMediaOverlay((ItemRef) book.spine.get(1)).getParallels().size());
	}

	@Test
	public void getXMLKeepsACharacterThatCrossesTheReadBuffer() throws IOException {
		// 4095 one-byte characters, then é, which takes two bytes in UTF-8 (the Files.writeString
		// default). é's bytes sit at offsets 4095 and 4096, either side of a 4096-byte boundary,
		// so decoding each chunk on its own would break it.
		String text = "x".repeat(4095) + "\u00e9";
		File file = folder.newFile("long.xml");
		Files.writeString(file.toPath(), text);
		assertEquals(text, new Book(true).getXML(file.getPath()));
	}

	@Test
	public void aFolderWithoutContainerXmlIsRefused() {
		// The book folder exists but is empty, so META-INF/container.xml is missing and any
		// exception passes.
		File empty = new File(folder.getRoot(), "sample");
		assertTrue(empty.mkdir());
		try {
			read(folder.getRoot().getPath());
			fail("parsed a book with no container.xml");
		}
		catch (Exception expected) {
			// the missing META-INF/container.xml
		}
	}
}
