/*
 * Builds an app's reading screen. It parses a fixed JSON configuration into a shared static,
 * passes the activity to the header and background helper, and then sets up an EpubView. The view
 * reads a fresh temporary copy of the sample book straight from disk. The page listener prints
 * each page shown and keeps its index, so the example test can read pagesShown after it turns a
 * page.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.sylarel.snappy.utils.AppHeaderBG;
import com.sylarel.snappy.utils.StaticData;
import com.syrevan.epub.Book;
import com.syrevan.epub.EpubView;
import com.syrevan.epub.PageInformation;
import com.syrevan.epub.PageMovedListener;
import com.syrevan.epub.TestBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An app's reading screen: its header and background chosen for the screen, then the sample book. */
public class ReaderActivity extends Activity {
	/**
	 * Header and background settings: an image header bar and a custom image background.
	 */
	static final String CONFIGURATION = "{\"appData\": {\"headerBarType\": \"image\", \"nav_header_image_name\": \"https://img.test/header.png\","
			+ " \"backgroundType\": \"custom_image\", \"appBackground\": [\"https://img.test/background.png\"]}}";
	EpubView epubView;
	final List<Integer> pagesShown = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Assigned before the helper call below; a malformed constant stops creation with an
			// unchecked exception.
			StaticData.jsonObject = new JSONObject(CONFIGURATION);
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new AppHeaderBG(this).getScreenResolution(this);

		epubView = new EpubView(this, Book.SpreadAuto);
		epubView.bookName = "sample.epub";
		try {
			// Each creation copies the book into a new temporary directory, and the view reads
			// from it as baseDirectory.
			epubView.baseDirectory = TestBook.copyTo(Files.createTempDirectory("reader").toFile());
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// A path with no file gives null instead of throwing.
		epubView.setContentListener(path -> {
			try {
				return new FileInputStream(new File(path));
			}
			catch (FileNotFoundException e) {
				return null;
			}
		});
		epubView.setPageMovedListener(new PageMovedListener() {
			@Override
			public void onPageMoved(PageInformation pi) {
				// Prints the index together with the chapter's page count, then records the index.
				System.out.println("page " + pi.pageIndex + " of " + pi.numberOfPagesInChapter);
				pagesShown.add(pi.pageIndex);
			}

			@Override
			public void onChapterLoaded(int chapterIndex) {
			}
		});
		// The view is attached only after its name, directory and listeners are set.
		setContentView(epubView);
	}
}
