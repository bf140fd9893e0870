/*
 * Stores the header and background settings as strings in the app's default SharedPreferences,
 * each setter writing under its own fixed, case-sensitive key through put. Each factory call makes
 * a new instance, but every instance reads and writes the same default preferences.
 */
package com.sylarel.snappy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The header and background choices, kept in the app's SharedPreferences. */
public class SharePreferenceSylarel {
	private final SharedPreferences preferences;

	private SharePreferenceSylarel(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharePreferenceSylarel getSharePreferenceSylarel(Context context) {
		return new SharePreferenceSylarel(context);
	}

	private void put(String key, String value) {
		// apply writes to disk in the background, but readers of these preferences see the new
		// value at once.
		preferences.edit().putString(key, value).apply();
	}

	public void setheaderBarType(String value) {
		put("headerBarType", value);
	}

	public void setHeaderLandImgURL(String value) {
		put("HeaderLandImgURL", value);
	}

	public void setHeaderPortImgURl(String value) {
		put("HeaderPortImgURl", value);
	}

	public void setbackgroundType(String value) {
		put("backgroundType", value);
	}

	public void setBgLandImgURL(String value) {
		put("BgLandImgURL", value);
	}

	public void setBgPortImgURl(String value) {
		put("BgPortImgURl", value);
	}
}
