package com.syrevan.epub;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

/** The ports of the content and cache servers on this machine, and the debug switch. */
public class Setting {
	private static int port0;
	private static int port1;

	/** The content server's port: a free one, chosen once and kept until resetPorts. */
	public static synchronized int getPort0() {
		if (port0 == 0) port0 = freePort();
		return port0;
	}

	/** The cache server's port, chosen like getPort0 and never the same. */
	public static synchronized int getPort1() {
		while (port1 == 0 || port1 == getPort0()) port1 = freePort();
		return port1;
	}

	public static synchronized void resetPorts() {
		port0 = 0;
		port1 = 0;
	}

	/** Debug logging is on when the "EPub" tag is loggable at DEBUG. */
	public static boolean isDebug() {
		return Log.isLoggable("EPub", Log.DEBUG);
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
		catch (IOException e) {
			throw new IllegalStateException("no free port", e);
		}
	}
}
