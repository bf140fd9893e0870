/*
 * Tests LocalServer directly and through the view. It checks files served with their content
 * types, 404 for missing ones, the blank.html frame taken from ServerCallback, fixedScript.js, and
 * -normal pages with the custom style and script added before </head>. It also checks a
 * ContentProvider in place of a file listener, a listener made from its class, and a book parsed
 * over HTTP. Served-page notices reach onChapterLoaded through ServerHandler; the cache server
 * differs from the content server; and ports are freed and chosen again.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest extends ViewFixture {
	private EpubView view;
	/**
	 * Each server a test starts is kept here so tearDown stops it, freeing its port even after a
	 * failure.
	 */
	private final List<LocalServer> servers = new ArrayList<>();
	/**
	 * Spine indexes that ServerHandler resolves from served-page notices.
	 */
	private final List<Integer> chaptersLoaded = new ArrayList<>();

	@Before
	public void setUp() {
		view = new EpubView(activity);
		view.setPageMovedListener(new PageMovedListener() {
			@Override
			public void onPageMoved(PageInformation pi) {
			}

			@Override
			public void onChapterLoaded(int chapterIndex) {
				chaptersLoaded.add(chapterIndex);
			}
		});
	}

	@After
	public void tearDown() {
		for (LocalServer server : servers) server.stop();
	}

	private int startContentServer(ContentListener listener) throws IOException {
		LocalServer server = new LocalServer(Setting.getPort0(), view.uiHandler, base, listener, new ServerCallback(view), true);
		server.start();
		servers.add(server);
		// getPort0 returns the same port until resetPorts.
		return Setting.getPort0();
	}

	static class Response {
		int status;
		String type;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static Response get(int port, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// A ten-second read timeout makes a stuck server fail the test instead of hanging it.
		connection.setReadTimeout(10000);
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.type = connection.getContentType();
		// For an error status the body comes from getErrorStream, because
		// HttpURLConnection.getInputStream throws for 4xx answers.
		try (InputStream in = response.status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			response.body = bytes.toByteArray();
		}
		return response;
	}

	/** Fails unless a request to the port is refused. */
	static void assertRefused(int port) throws IOException {
		// Only a ConnectException, meaning nothing is listening, passes; any answer, even a 404,
		// fails.
		try {
			get(port, "/blank.html");
			// This AssertionError is not a ConnectException, so the catch below lets it through.
			throw new AssertionError("port " + port + " still answers");
		}
		catch (ConnectException expected) {
			// refused
		}
	}

	private byte[] file(String path) throws IOException {
		return Files.readAllBytes(new File(base + path).toPath());
	}

	@Test
	public void servesTheBooksFilesByTypeAndAnswers404ForMissingOnes() throws IOException {
		int port = startContentServer(new TestBook.FileListener());
		String[][] files = {
				{"/sample/OEBPS/p1.xhtml", "application/xhtml+xml"},
				{"/sample/OEBPS/style.css", "text/css"},
				{"/sample/OEBPS/images/cover.png", "image/png"},
				{"/sample/OEBPS/audio/p2.mp3", "audio/mpeg"},
				{"/sample/OEBPS/p2.smil", "application/smil+xml"},
		};
		for (String[] entry : files) {
			Response response = get(port, entry[0]);
			assertEquals(entry[0], 200, response.status);
			assertEquals(entry[0], entry[1], response.type);
			assertArrayEquals(entry[0], file(entry[0]), response.body);
		}
		assertEquals(404, get(port, "/sample/OEBPS/missing.xhtml").status);
		// A 404 does not disturb the server; the next request is still served.
		assertEquals(200, get(port, "/sample/OEBPS/p1.xhtml").status);
	}

	@Test
	public void servesThePageFrameItsScriptAndPagesWithTheCustomHead() throws IOException {
		int port = startContentServer(new TestBook.FileListener());
		// The frame is read through ServerCallback at request time, so setting it after start
		// takes effect.
		view.pageHtml = "<html><body>frame</body></html>";
		assertEquals(view.pageHtml, get(port, "/blank.html").text());

		Response script = get(port, "/sample/OEBPS/fixedScript.js");
		assertEquals("application/javascript", script.type);
		assertTrue(script.text().contains("window.startPage = function"));
		assertTrue(script.text().contains("window.stopPage = function"));

		// Before any custom style or script is set, a -normal page comes back byte for byte as the
		// file.
		assertArrayEquals(file("/sample/OEBPS/p3.xhtml"), get(port, "/sample/OEBPS/p3.xhtml-normal").body);
		view.setCustomStyle("body { background: yellow; }");
		view.setCustomScript("var custom = 1;");
		String page = get(port, "/sample/OEBPS/p3.xhtml-normal").text();
		// The style goes in before the script, each followed by a newline, both just before
		// </head>.
		assertTrue(page, page.contains("<style>body { background: yellow; }</style>\n<script>var custom = 1;</script>\n</head>"));
	}

	@Test
	public void aContentProviderServesTheSameFiles() throws IOException {
		// A ContentProvider lambda over the same file reader must serve the same bytes and the
		// same 404.
		ContentProvider provider = path -> new TestBook.FileListener().getInputStream(path);
		int port = startContentServer(provider);
		assertArrayEquals(file("/sample/OEBPS/p1.xhtml"), get(port, "/sample/OEBPS/p1.xhtml").body);
		assertEquals(404, get(port, "/sample/OEBPS/none.css").status);
	}

	@Test
	public void theViewMakesItsListenerFromTheClassItWasGiven() throws IOException {
		view.bookName = "sample.epub";
		view.baseDirectory = base;
		view.setContentListenerClass(TestBook.FileListener.class);
		// startInit must make a TestBook.FileListener from the class it was given and serve
		// through it.
		view.startInit();
		try {
			assertEquals("The Little Red Boat", view.getBook().title);
			assertArrayEquals(file("/sample/OEBPS/p4.xhtml"), get(Setting.getPort0(), "/sample/OEBPS/p4.xhtml").body);
		}
		finally {
			// Detaching stops the view's servers so that later tests can bind the same port.
			view.onDetachedFromWindow();
		}
	}

	@Test
	public void aBookReadOverHttpMatchesTheDirectReadAndServedPagesReachTheListener() throws IOException {
		int port = startContentServer(new TestBook.FileListener());
		Book book = new Book(false);
		book.baseDirectory = base;
		book.fileName = "sample.epub";
		// Book(false) fetches its XML from the content server on port0; idle() then runs the
		// posted table-of-contents task.
		book.parseXML(Setting.getPort0());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Little Red Boat", book.title);
		assertEquals(5, book.spine.size());
		assertTrue(book.isFixedLayout);
		assertEquals("http://localhost:" + port + "/sample/OEBPS/images/cover.png", book.getCoverURL());
		assertEquals(5, book.navMap.getSize());
		assertEquals(3, book.navMap.getNavPoint(3).chapterIndex);
		assertEquals("The Storm", book.getChapterTitle(2));

		view.book = book;
		get(port, "/sample/OEBPS/p3.xhtml-normal");
		get(port, "/sample/OEBPS/p3.xhtml");
		// The two requests for p3 yield one notice, which ServerHandler matches by spine path to
		// index 2.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(2), chaptersLoaded);

		// The cache server gets no ServerCallback and no trailing flag. It serves files and
		// -normal pages, answers 404 for blank.html, and adds no chapter notices.
		LocalServer cache = new LocalServer(Setting.getPort1(), view.uiHandler, base, new TestBook.FileListener(), null);
		cache.start();
		servers.add(cache);
		assertEquals(200, get(Setting.getPort1(), "/sample/OEBPS/p1.xhtml").status);
		assertEquals(200, get(Setting.getPort1(), "/sample/OEBPS/p1.xhtml-normal").status);
		assertEquals(404, get(Setting.getPort1(), "/blank.html").status);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(2), chaptersLoaded);
	}

	@Test
	public void stopFreesThePortAndResetPortsChoosesAgain() throws IOException {
		int port = startContentServer(new TestBook.FileListener());
		// getPort1 keeps choosing until its port differs from port0.
		assertNotEquals(port, Setting.getPort1());
		Setting.resetPorts();
		// The running server still holds the old port, so a freshly chosen free port cannot equal
		// it.
		assertNotEquals("the running server's port is taken", port, Setting.getPort0());
		servers.get(0).stop();
		assertRefused(port);
		// Binding the old port succeeds only because stop released it; the socket is closed at
		// once.
		new ServerSocket(port).close();
	}
}
