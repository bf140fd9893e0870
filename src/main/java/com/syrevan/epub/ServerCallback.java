package com.syrevan.epub;

/** How the server reads the view's page frame and its custom style and script. */
public class ServerCallback {
	private final EpubView view;

	public ServerCallback(EpubView view) {
		this.view = view;
	}

	String getPageHtml() {
		return view.pageHtml == null ? "" : view.pageHtml;
	}

	String getCustomStyle() {
		return view.customStyle;
	}

	String getCustomScript() {
		return view.customScript;
	}
}
