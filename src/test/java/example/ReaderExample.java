package example;

import com.sylarel.snappy.utils.AppHeaderBG;
import com.syrevan.epub.TestBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Run with: mvn -q test -Dtest=ReaderExample */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	@Test
	public void readTheSampleBook() {
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
		TestBook.idle(0);
		// A device lays a new view out more than once; Robolectric once, so the second pass is asked for.
		reader.epubView.requestLayout();
		TestBook.idle(6000);
		reader.epubView.curlToRight();
		TestBook.idle(6000);
		System.out.println("title: " + reader.epubView.getBook().title);
		System.out.println("pages shown: " + reader.pagesShown);
		System.out.println("header and background: " + AppHeaderBG.strJsonBgHeader);
	}
}
