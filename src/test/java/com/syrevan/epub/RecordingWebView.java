/*
 * Stands in for WebView under Robolectric. It keeps every script given to evaluateJavascript,
 * measures to the exact sizes of the specs, sets its frame the way a plain View does and always
 * reports a scale of 1. Tests reach it through of() to inspect the scripts the view sent to its
 * page.
 */
package com.syrevan.epub;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Plays the web view's part: keeps every script it is given, takes the size and place its parent
 * gives it and shows its pages at scale 1.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Scripts in the order they were evaluated; tests check the last one or search for one.
	 */
	public final List<String> scripts = new ArrayList<>();
	@RealObject
	private WebView webView;

	public static RecordingWebView of(WebView webView) {
		return Shadow.extract(webView);
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		// Also hands the script to ShadowWebView, so its own handling still runs.
		super.evaluateJavascript(script, callback);
	}

	@Implementation
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Takes each spec's size whatever its mode, so a parent's AT_MOST or EXACTLY limit becomes
		// the web view's size.
		ReflectionHelpers.callInstanceMethod(webView, "setMeasuredDimension",
				ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
				ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// Calls View's setFrame directly and skips WebView's override, so the frame is set as for
		// a plain view.
		return Reflector.reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
	}

	/** View's own setFrame, which WebView hands to its engine. */
	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@Implementation
	protected float getScale() {
		// A fixed scale of 1 keeps any size the view scales by it unchanged.
		return 1f;
	}
}
