/*
 * Serves HTTP/1.1 on a loopback socket: start binds the port and runs an accept loop on a pooled
 * daemon thread, which hands each connection to another pooled thread running answer. answer reads
 * one request, picks the body by path in a fixed order, writes one response and closes the
 * connection. stop closes the socket and shuts the pool, which ends the accept loop.
 */
package com.syrevan.epub;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * An HTTP server on this machine's loopback address that serves a book to Book and to the web
 * views: the page frame, the frames' script, each page with the view's custom style and script,
 * and every other file of the book through the app's ContentListener.
 */
public class LocalServer {
	/**
	 * A page request carries this suffix, so /ch1.xhtml-normal is read as /ch1.xhtml and given the
	 * custom head; without the suffix the same file is served untouched.
	 */
	private static final String NORMAL = "-normal";
	private final int port;
	private final Handler handler;
	private final String baseDirectory;
	private final ContentListener listener;
	private final ServerCallback callback;
	private final boolean reportPages;
	private ServerSocket serverSocket;
	private ExecutorService workers;

	public LocalServer(int port, Handler handler, String baseDirectory, ContentListener listener, ServerCallback callback) {
		this(port, handler, baseDirectory, listener, callback, false);
	}

	/** With reportPages, each page served to a frame is told to the handler, its path as the message's obj. */
	public LocalServer(int port, Handler handler, String baseDirectory, ContentListener listener, ServerCallback callback, boolean reportPages) {
		this.port = port;
		this.handler = handler;
		this.baseDirectory = baseDirectory;
		this.listener = listener;
		this.callback = callback;
		this.reportPages = reportPages;
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		workers = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "LocalServer-" + port);
			thread.setDaemon(true);
			return thread;
		});
		// Kept in locals so the accept loop keeps using the socket and pool of this start even
		// after stop clears the fields.
		final ServerSocket socket = serverSocket;
		final ExecutorService pool = workers;
		pool.execute(() -> {
			while (!socket.isClosed()) {
				Socket client = null;
				try {
					// Blocks until a client connects; when stop closes the socket this throws,
					// which ends the loop.
					client = socket.accept();
					final Socket accepted = client;
					// Each connection gets its own worker, so a slow client does not hold up
					// accept; after shutdownNow this throws RejectedExecutionException.
					pool.execute(() -> answer(accepted));
				}
				catch (IOException | RejectedExecutionException e) {
					// stopped: a connection taken meanwhile is closed unanswered
					closeQuietly(client);
					return;
				}
			}
		});
	}

	public synchronized void stop() {
		closeQuietly(serverSocket);
		if (workers != null) workers.shutdownNow();
		serverSocket = null;
		workers = null;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		}
		catch (IOException e) {
			// already closed
		}
	}

	private void answer(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			// A line like GET /a.css HTTP/1.1 splits into three parts; an empty stream yields one
			// empty part and gets a 405.
			String[] request = readLine(in).split(" ");
			// Reading stops at the blank line that ends the headers, or at end of stream, where
			// readLine also returns an empty string.
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				// headers are not needed
			}
			OutputStream out = socket.getOutputStream();
			if (request.length < 2 || !(request[0].equals("GET") || request[0].equals("HEAD"))) {
				respond(out, "405 Method Not Allowed", "text/plain", new byte[0], false);
				return;
			}
			String path = request[1];
			int query = path.indexOf('?');
			if (query != -1) path = path.substring(0, query);
			try {
				// Decodes escapes, so /a%20b.png becomes /a b.png; a path the URI parser rejects
				// is kept raw.
				path = new URI(path).getPath();
			}
			catch (URISyntaxException e) {
				// served as given
			}
			// Computed before any suffix is cut; the -normal branch redoes it, since the extension
			// xhtml-normal would give application/octet-stream.
			String type = contentType(path);
			byte[] body;
			// Without a callback, /blank.html falls through to the last branch and is read from
			// the book.
			if (path.equals("/blank.html") && callback != null) {
				body = callback.getPageHtml().getBytes(StandardCharsets.UTF_8);
			}
			else if (path.endsWith("/fixedScript.js")) {
				body = ScriptProvider.getScript().getBytes(StandardCharsets.UTF_8);
			}
			else if (path.endsWith(NORMAL)) {
				path = path.substring(0, path.length() - NORMAL.length());
				type = contentType(path);
				body = read(path);
				if (body != null && callback != null) body = withCustomHead(new String(body, StandardCharsets.UTF_8));
				if (body != null && reportPages && handler != null) handler.obtainMessage(0, path).sendToTarget();
			}
			else {
				body = read(path);
			}
			if (body == null) respond(out, "404 Not Found", "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8), false);
			else respond(out, "200 OK", type, body, request[0].equals("HEAD"));
		}
		catch (IOException | RuntimeException e) {
			// the client went away or sent no request
		}
	}

	private byte[] read(String path) {
		// The request path, which keeps its leading slash, is appended to baseDirectory as is; a
		// null stream from the listener is allowed by try-with-resources and means the file is
		// missing.
		try (InputStream in = listener.getInputStream(baseDirectory + path)) {
			if (in == null) return null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		}
		catch (IOException e) {
			return null;
		}
	}

	/** The page with the view's custom style and script, when set, at the end of its head. */
	private byte[] withCustomHead(String page) {
		String extra = "";
		if (callback.getCustomStyle() != null) extra += "<style>" + callback.getCustomStyle() + "</style>\n";
		if (callback.getCustomScript() != null) extra += "<script>" + callback.getCustomScript() + "</script>\n";
		// The search is case-insensitive and the extra text goes before the first match; a page
		// without </head> gets nothing added.
		int head = page.toLowerCase(Locale.ROOT).indexOf("</head>");
		if (head != -1) page = page.substring(0, head) + extra + page.substring(head);
		return page.getBytes(StandardCharsets.UTF_8);
	}

	static String contentType(String path) {
		// Takes the text after the last dot, lowercased; with no dot the whole path is taken, so
		// /README gives /readme and falls to the default.
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (extension) {
			case "xhtml": return "application/xhtml+xml";
			case "html": case "htm": return "text/html";
			case "css": return "text/css";
			case "js": return "application/javascript";
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "gif": return "image/gif";
			case "svg": return "image/svg+xml";
			case "mp3": return "audio/mpeg";
			case "m4a": return "audio/mp4";
			case "mp4": return "video/mp4";
			case "smil": return "application/smil+xml";
			case "ncx": return "application/x-dtbncx+xml";
			case "opf": return "application/oebps-package+xml";
			case "xml": return "application/xml";
			default: return "application/octet-stream";
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body, boolean headOnly) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		if (!headOnly) out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// Reads one byte at a time up to the newline and drops carriage returns; each byte becomes
		// one char, so non-ASCII bytes read as Latin-1.
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}
}
