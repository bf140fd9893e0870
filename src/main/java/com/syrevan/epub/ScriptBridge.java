package com.syrevan.epub;

/** The object the web view's pages reach under getInterfaceName(). */
class ScriptBridge {
	final EpubView view;

	ScriptBridge(EpubView view) {
		this.view = view;
	}

	String getInterfaceName() {
		return "FixedBridge";
	}
}
