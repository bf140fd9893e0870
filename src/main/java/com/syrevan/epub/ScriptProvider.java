package com.syrevan.epub;

/** The library's version and fixedScript.js, the script each page frame loads. */
public class ScriptProvider {
	private static final String VERSION = "1.0";

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * startPage() plays the page's autoplay audio and video when its div comes to the front;
	 * stopPage() stops all of them when it leaves.
	 */
	static String getScript() {
		return "function fixedMedia() { return document.querySelectorAll('audio,video'); }\n"
				+ "window.startPage = function() {\n"
				+ "\tvar media = fixedMedia();\n"
				+ "\tfor (var i = 0; i < media.length; i++) { if (media[i].autoplay) media[i].play(); }\n"
				+ "};\n"
				+ "window.stopPage = function() {\n"
				+ "\tvar media = fixedMedia();\n"
				+ "\tfor (var i = 0; i < media.length; i++) { media[i].pause(); media[i].currentTime = 0; }\n"
				+ "};\n";
	}
}
