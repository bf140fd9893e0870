/*
 * Checks which header and background image URLs AppHeaderBG.getScreenResolution chooses from
 * appData for a given screen. Each test builds appData in setUp and may change it before choose().
 * It then checks two places: what was stored in the default shared preferences, and the JSON left
 * in AppHeaderBG.strJsonBgHeader. Screens are set through Robolectric qualifiers, for example 360
 * by 640 dp at xxhdpi in portrait, or the same screen turned to landscape.
 */
package com.sylarel.snappy.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppHeaderBGTest {
	private Context context;
	private JSONObject appData;

	@Before
	public void setUp() throws JSONException {
		// The application context gives the default shared preferences that stored() reads and
		// that the chosen URLs are expected to land in.
		context = RuntimeEnvironment.getApplication();
		appData = new JSONObject()
				.put("headerBarType", "image")
				.put("innerNavbarBlurImage", 0)
				.put("nav_header_image_name", "https://img.test/header.png")
				.put("nav_header_image_name_blur", "https://img.test/header_blur.png")
				.put("customHeaderImage", sizes("header", "header_980_88", "header_1242_132", "header_720_44", "header_1536_88"))
				.put("customHeaderImageBlur", sizes("blur", "header_980_88", "header_1242_132", "header_720_44", "header_1536_88"))
				.put("backgroundType", "custom_image")
				.put("customBackgroundImage", sizes("bg", "bg_720_1280", "bg_1334_750"))
				.put("appBackground", new JSONArray().put("https://img.test/background.png"));
		// AppHeaderBG finds appData through this static field. The field is replaced before each
		// test. Because JSONObject.put keeps the object itself, later changes a test makes to
		// appData are seen through it.
		StaticData.jsonObject = new JSONObject().put("appData", appData);
	}

	private static JSONObject sizes(String prefix, String... keys) throws JSONException {
		JSONObject sizes = new JSONObject();
		for (String key : keys) sizes.put(key, "https://img.test/" + prefix + "/" + key + ".png");
		return sizes;
	}

	private String stored(String key) {
		// Returns null for a key never written, so an expected "" shows that the key was written
		// empty.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	private JSONObject choose() throws JSONException {
		// The result is read back from the static strJsonBgHeader field, so each call replaces
		// what the previous call left there.
		new AppHeaderBG(context).getScreenResolution(context);
		return new JSONObject(AppHeaderBG.strJsonBgHeader);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
	public void aPortraitScreenPicksTheSizesOfItsBands() throws JSONException {
		JSONObject chosen = choose();
		// On this portrait screen the stored portrait header is header_980_88 and the stored
		// landscape header is header_1536_88.
		assertEquals("https://img.test/header/header_980_88.png", stored("HeaderPortImgURl"));
		assertEquals("https://img.test/header/header_1536_88.png", stored("HeaderLandImgURL"));
		assertEquals("https://img.test/bg/bg_720_1280.png", stored("BgPortImgURl"));
		assertEquals("https://img.test/bg/bg_1334_750.png", stored("BgLandImgURL"));
		assertEquals("image", stored("headerBarType"));
		assertEquals("custom_image", stored("backgroundType"));
		assertEquals("https://img.test/header/header_980_88.png", chosen.getString("headerPortImgURL"));
		assertEquals("https://img.test/bg/bg_1334_750.png", chosen.getString("bgLandImgURL"));
		// With innerNavbarBlurImage at 0, no blurred header is chosen and the field is an empty
		// string.
		assertEquals("", chosen.getString("headerPortImgURLBlur"));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
	public void aLandscapeScreenTurnsThePlainAndTheBlurredHeaderAndStoresTheBlurred() throws JSONException {
		// Turning blur on makes the JSON carry both plain and blurred URLs, while preferences keep
		// only the blurred ones.
		appData.put("innerNavbarBlurImage", 1);
		JSONObject chosen = choose();
		assertEquals("https://img.test/header/header_1242_132.png", chosen.getString("headerLandImgURL"));
		assertEquals("https://img.test/header/header_720_44.png", chosen.getString("headerPortImgURL"));
		assertEquals("https://img.test/blur/header_1242_132.png", chosen.getString("headerLandImgURLBlur"));
		assertEquals("https://img.test/blur/header_720_44.png", chosen.getString("headerPortImgURLBlur"));
		assertEquals("https://img.test/blur/header_1242_132.png", stored("HeaderLandImgURL"));
		assertEquals("https://img.test/blur/header_720_44.png", stored("HeaderPortImgURl"));
		// On this landscape screen both stored backgrounds fall back to the first appBackground
		// entry.
		assertEquals("https://img.test/background.png", stored("BgPortImgURl"));
		assertEquals("https://img.test/background.png", stored("BgLandImgURL"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
	public void missingOrTooShortSizesFallBackToTheGenericImages() throws JSONException {
		// A value that breaks the URL pattern, "a.png", makes the portrait header fall back to
		// nav_header_image_name. The landscape size is still used.
		appData.getJSONObject("customHeaderImage").put("header_980_88", "a.png");
		// With no customBackgroundImage, both orientations fall back to appBackground's first URL.
		appData.remove("customBackgroundImage");
		choose();
		assertEquals("https://img.test/header.png", stored("HeaderPortImgURl"));
		assertEquals("https://img.test/header/header_1536_88.png", stored("HeaderLandImgURL"));
		assertEquals("https://img.test/background.png", stored("BgPortImgURl"));
		assertEquals("https://img.test/background.png", stored("BgLandImgURL"));
	}

	@Test
	public void otherTypesClearTheStoredValues() throws JSONException {
		// The first call stores image values, so the second call has values to clear.
		choose();
		appData.put("headerBarType", "color").put("backgroundType", "color");
		JSONObject chosen = choose();
		for (String key : new String[] {"headerBarType", "HeaderPortImgURl", "HeaderLandImgURL", "backgroundType", "BgPortImgURl", "BgLandImgURL"}) {
			// The key is the failure message. "" rather than null shows that each key was
			// overwritten, not removed.
			assertEquals(key, "", stored(key));
		}
		assertEquals("color", chosen.getString("headerBarType"));
	}
}
