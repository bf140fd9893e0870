package com.sylarel.snappy.utils;

import org.json.JSONObject;

/** The app's configuration, which the app sets; AppHeaderBG reads its appData. */
public class StaticData {
	public static JSONObject jsonObject = new JSONObject();
}
