package com.syrevan.epub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The sample book of the test resources, copied to a folder, and a listener that reads files. */
public final class TestBook {
	private TestBook() {
	}

	/** Copies the book under folder/sample and returns the folder: a view's baseDirectory. */
	public static String copyTo(File folder) {
		try {
			Path source = Paths.get(TestBook.class.getResource("/sample").toURI());
			Path target = folder.toPath().resolve("sample");
			try (Stream<Path> files = Files.walk(source)) {
				for (Path path : (Iterable<Path>) files::iterator) {
					Path copy = target.resolve(source.relativize(path).toString());
					if (Files.isDirectory(path)) Files.createDirectories(copy);
					else Files.copy(path, copy);
				}
			}
			return folder.getPath();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the book from baseDirectory in an EpubView of the activity, as an app does, after
	 * settings has set the view up, and lets the delayed steps of opening run.
	 */
	public static EpubView open(Activity activity, String baseDirectory, Consumer<EpubView> settings) {
		EpubView view = new EpubView(activity, Book.SpreadAuto);
		view.bookName = "sample.epub";
		view.baseDirectory = baseDirectory;
		view.setContentListener(new FileListener());
		settings.accept(view);
		activity.setContentView(view);
		idle(0);
		// A device lays a new view out more than once; Robolectric once, so the second pass is asked for.
		view.requestLayout();
		idle(6000);
		return view;
	}

	/** A PageMovedListener that adds each page index it is told to pages. */
	public static PageMovedListener recordPages(List<Integer> pages) {
		return new PageMovedListener() {
			@Override
			public void onPageMoved(PageInformation pi) {
				pages.add(pi.pageIndex);
			}

			@Override
			public void onChapterLoaded(int chapterIndex) {
			}
		};
	}

	/** Runs what the main looper has due within the next ms milliseconds. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Reads the book's files from the disk, as an app's ContentListener does. */
	public static class FileListener implements ContentListener {
		@Override
		public InputStream getInputStream(String path) {
			try {
				return new File(path).isFile() ? new FileInputStream(path) : null;
			}
			catch (IOException e) {
				return null;
			}
		}
	}
}
