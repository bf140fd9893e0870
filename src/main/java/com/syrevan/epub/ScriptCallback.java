package com.syrevan.epub;

import android.util.Log;
import android.webkit.ValueCallback;

/** Receives what each script the view evaluates answers; logged while debugging. */
class ScriptCallback implements ValueCallback<String> {
	final EpubView view;

	ScriptCallback(EpubView view) {
		this.view = view;
	}

	@Override
	public void onReceiveValue(String value) {
		if (Setting.isDebug()) Log.w("EPub", "script answered " + value);
	}
}
