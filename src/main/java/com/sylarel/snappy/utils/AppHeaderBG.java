/*
 * Picks header-bar and background image URLs from the app configuration in StaticData.jsonObject
 * according to the device's pixel size and orientation, stores them through
 * SharePreferenceSylarel, and publishes them as one JSON string. getScreenResolution drives the
 * flow: it reads orientation and display metrics, then calls getImageURLHeader, optionally
 * getBlurImageURLHeader, and getImageURLBG, each of which fills instance fields and writes
 * preferences. CreateJsonBgHeader then serialises those fields into the static strJsonBgHeader.
 * Each picker reads a size-bucketed key from a nested JSON object, falls back to a default entry
 * when that value is missing or too short, and swaps its two results when the device is not in
 * portrait.
 */
package com.sylarel.snappy.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields carry the picked URLs from the pickers to CreateJsonBgHeader, which reads whatever they
 * hold at that moment; a field whose picker did not run keeps its empty initial value or a value
 * from an earlier call on the same instance.
 */
public class AppHeaderBG {
	/**
	 * After the orientation swap, the header Port fields always come from the short screen side
	 * and the Land fields from the long side.
	 */
	String HeaderLandImgURL = "";
	String HeaderLandBlurImgURL = "";
	String HeaderPortBlurImgURl = "";
	String HeaderPortImgURl = "";
	String BgPortImgURl = "";
	String BgLandImgURL = "";
	int width;
	int height;
	int orientation;
	String backgroundType = "";
	String headerBarType = "";
	String appName = "";
	/**
	 * Static, so the last JSON built by any instance is shared by all readers; it stays null until
	 * CreateJsonBgHeader first runs.
	 */
	public static String strJsonBgHeader;
	private final Context context;
	/**
	 * Set once in the constructor; every picker writes its results through it, so a picker must
	 * not run before construction finishes.
	 */
	SharePreferenceSylarel sharepref;

	public AppHeaderBG(Context context) {
		this.context = context;
		sharepref = SharePreferenceSylarel.getSharePreferenceSylarel(context);
	}

	public void  getScreenResolution(Context context) {
		 // Reads from the context passed in, not the stored field, so a caller can supply a
		 // context with a more current configuration.
		 orientation = context. getResources().getConfiguration().orientation;

		// Any value other than portrait, including undefined, is treated as landscape, so the
		// later portrait checks only ever see these two cases.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		/**get Screen Width and height based on device**/
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// widthPixels and heightPixels follow the current rotation, so width is the short side in
		// portrait and the long side in landscape; the pickers' swap depends on this.
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		width = outMetrics.widthPixels;
		height = outMetrics.heightPixels;
		System.out.println("AppHeaderBG   width  "+width+"  height  "+height);
		/**Image Url creation as per device screen resolution and save it in sharepref**/
		getImageURLHeader(orientation, width, height);
		try {
			// optInt yields 0 when the flag is absent, so the blur picker runs only when the value
			// is exactly 1; a missing appData object throws here and is only logged.
			if (StaticData.jsonObject.getJSONObject("appData").optInt("innerNavbarBlurImage") == 1)
				getBlurImageURLHeader(orientation, width, height);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whatever the blur setting is, and must come before CreateJsonBgHeader, which reads
		// the background fields.
		getImageURLBG(orientation, width, height);

		/**this method creates a json objject of header and BG url and save it in str strJsonBgHeader**/
		CreateJsonBgHeader();

	}
	/**
	 * Same bucketing as getImageURLHeader but reads customHeaderImageBlur and falls back to
	 * nav_header_image_name_blur; results go to the blur fields yet are saved through the same
	 * header preference setters, so when this runs after getImageURLHeader the stored header URLs
	 * are the blur ones.
	 */
	private void getBlurImageURLHeader(int orientation, int width, int height) {
		System.out.println("Device Width " + width + " Height " + height);
		try {
			JSONObject object = StaticData.jsonObject.getJSONObject("appData");
			headerBarType = object.optString("headerBarType");
			appName = object.optString("appName");
			if (headerBarType.equalsIgnoreCase("image")) {
				String temp_HeaderPortImgURl = "";
				String temp_HeaderLandImgURl = "";
				try {
					JSONObject jsonObject = object.getJSONObject("customHeaderImageBlur");
					// Half-open ranges on width; some share a key, for example both 480 to 639 and
					// 640 to 749 read header_480_44, and widths under 200 take the default entry.
					if (width >= 200 && width < 320) {
						temp_HeaderPortImgURl = jsonObject.optString("header_200_44");
					} else if (width >= 320 && width < 480) {
						temp_HeaderPortImgURl = jsonObject.optString("header_320_44");
					} else if (width >= 480 && width < 640) {
						temp_HeaderPortImgURl = jsonObject.optString("header_480_44");
					} else if (width >= 640 && width < 750) {
						temp_HeaderPortImgURl = jsonObject.optString("header_480_44");
					} else if (width >= 750 && width < 800) {
						temp_HeaderPortImgURl = jsonObject.optString("header_750_88");
					} else if (width >= 800 && width < 980) {
						temp_HeaderPortImgURl = jsonObject.optString("header_800_44");
					} else if (width >= 980 && width < 1136) {
						temp_HeaderPortImgURl = jsonObject.optString("header_980_88");
					} else if (width >= 1136 && width < 1242) {
						temp_HeaderPortImgURl = jsonObject.optString("header_980_88");
					} else if (width >= 1242 && width < 1334) {
						temp_HeaderPortImgURl = jsonObject.optString("header_1242_132");
					} else if (width >= 1334) {
						temp_HeaderPortImgURl = jsonObject.optString("header_1242_132");
					}else {
						temp_HeaderPortImgURl = object.optString("nav_header_image_name_blur");
					}
					// Height buckets give the landscape candidate; a height under 720 takes the
					// default entry.
					if (height >= 720 && height < 1280) {
						temp_HeaderLandImgURl = jsonObject.optString("header_720_44");
					}  else if (height >= 1280 && height < 1536) {
						temp_HeaderLandImgURl = jsonObject.optString("header_1280_44");
					} else if (height >= 1536 && height < 2048) {
						temp_HeaderLandImgURl = jsonObject.optString("header_1536_88");
					} else if (height >= 2048) {
						temp_HeaderLandImgURl = jsonObject.optString("header_2208_132");
					} else {
						temp_HeaderLandImgURl = object.optString("nav_header_image_name_blur");
					}
				} catch (JSONException e) {
					// Reached when customHeaderImageBlur is absent or not an object; both
					// candidates become the default entry.
					e.printStackTrace();
					temp_HeaderPortImgURl = object.optString("nav_header_image_name_blur");
					temp_HeaderLandImgURl = object.optString("nav_header_image_name_blur");
				}finally {
					// Any candidate of five characters or fewer, including the empty string for a
					// missing key and the literal text null, is replaced by the default entry,
					// which itself is not checked.
					if (temp_HeaderPortImgURl.equalsIgnoreCase("") || temp_HeaderPortImgURl.equalsIgnoreCase("null") || temp_HeaderPortImgURl==null || temp_HeaderPortImgURl.length()<=5) {
						temp_HeaderPortImgURl = object.optString("nav_header_image_name_blur");
					}
					if (temp_HeaderLandImgURl.equalsIgnoreCase("") || temp_HeaderLandImgURl.equalsIgnoreCase("null") || temp_HeaderLandImgURl==null || temp_HeaderLandImgURl.length()<=5) {
						temp_HeaderLandImgURl = object.optString("nav_header_image_name_blur");
					}
					// Example: a 1280 by 720 landscape display yields header_1242_132 from width
					// and header_720_44 from height, and the swap stores header_720_44 as the
					// portrait URL and header_1242_132 as the landscape one.
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						HeaderLandBlurImgURL = temp_HeaderLandImgURl;
						HeaderPortBlurImgURl = temp_HeaderPortImgURl;
					} else {
						HeaderLandBlurImgURL = temp_HeaderPortImgURl;
						HeaderPortBlurImgURl = temp_HeaderLandImgURl;
					}

				}

				sharepref.setheaderBarType(headerBarType);
				sharepref.setHeaderLandImgURL(HeaderLandBlurImgURL);
				sharepref.setHeaderPortImgURl(HeaderPortBlurImgURl);

			} else {
				// Any header type other than image clears the stored values so older image URLs do
				// not remain.
				sharepref.setheaderBarType("");
				sharepref.setHeaderLandImgURL("");
				sharepref.setHeaderPortImgURl("");
			}
			System.out.println("height  5  " + height + "   headerBarType  " + headerBarType + "  HeaderLandImgURL  " + HeaderLandImgURL + "   HeaderPortImgURl   " + HeaderPortImgURl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getImageURLBG(int orientation, int width, int height) {

		System.out.println("Device Width " + width + " Height " + height);
		try {
			JSONObject jsonObject = StaticData.jsonObject.getJSONObject("appData");
			backgroundType = jsonObject.optString("backgroundType");
			appName = jsonObject.optString("appName");

			if (backgroundType.equalsIgnoreCase("custom_image")) {
				String temp_BgLandImgURL = "";
				String temp_BgPortImgURl = "";
				try {
					JSONObject background = jsonObject.getJSONObject("customBackgroundImage");

					// Each bucket needs both dimensions in range, so a size that is wide for its
					// height can match none and take the first appBackground entry.
					if (width >= 200 && height >= 320 && width < 320 && height < 480) {
						temp_BgPortImgURl = background.optString("bg_200_320");
					} else if (width >= 320 && height >= 480 && width < 480 && height < 800) {
						temp_BgPortImgURl = background.optString("bg_320_480");
					} else if (width >= 480 && height >= 800 && width < 640 && height < 960) {
						temp_BgPortImgURl = background.optString("bg_480_800");
					} else if (width >= 640 && height >= 960 && width < 720 && height < 1136) {
						temp_BgPortImgURl = background.optString("bg_640_960");
					} else if (width >= 640 && height >= 1136 && width < 720 && height < 1280) {
						temp_BgPortImgURl = background.optString("bg_640_1136");
						System.out.println("Device Width bg_640_1136");
					} else if (width >= 720 && height >= 1280 && width < 1242 && height < 2208) {
						temp_BgPortImgURl = background.optString("bg_720_1280");
						System.out.println("Device Width bg_720_1280");
					} else if (width >= 1242 && height >= 2208){
						temp_BgPortImgURl = background.optString("bg_1242_2208");
						System.out.println("Device Width bg_1242_2208");
					}else {
						// getJSONArray throws when appBackground is missing; the outer catch logs
						// it and this call leaves the background preferences unwritten.
						temp_BgPortImgURl = jsonObject.getJSONArray("appBackground").optString(0);
						System.out.println("appBackground");
					}

					// Same display read as a landscape frame; example: 1080 by 1920 in portrait
					// matches bg_720_1280 above and bg_1334_750 here, since 1334 ≤ 1920 < 2048 and
					// 750 ≤ 1080 < 1536.
					if (height >= 320 && width >= 200 && height < 480 && width < 320) {
						temp_BgLandImgURL = background.optString("bg_320_200");
					} else if (height >= 480 && width >= 320 && height < 800 && width < 480) {
						temp_BgLandImgURL = background.optString("bg_480_320");
					} else if (height >= 800 && width >= 480 && height < 960 && width < 640) {
						temp_BgLandImgURL = background.optString("bg_800_480");
					} else if (height >= 960 && width >= 640 && height < 1024 && width < 768) {
						temp_BgLandImgURL = background.optString("bg_960_640");
					} else if (height >= 1024 && width >= 768 && height < 1136 && width < 1024) {
						temp_BgLandImgURL = background.optString("bg_1024_768");
					} else if (height >= 1136 && width >= 640 && height < 1280 && width < 720) {
						temp_BgLandImgURL = background.optString("bg_1136_640");
					} else if (height >= 1280 && width >= 720 && height < 1334 && width < 750) {
						temp_BgLandImgURL = background.optString("bg_1280_720");
					} else if (height >= 1334 && width >= 750 && height < 2048 && width < 1536) {
						temp_BgLandImgURL = background.optString("bg_1334_750");
					} else if (height >= 2048 && width >= 1536 && height < 2208 && width < 2048) {
						temp_BgLandImgURL = background.optString("bg_2048_1536");
					} else if (height >= 2208 && width >= 1242){
						temp_BgLandImgURL = background.optString("bg_2208_1242");
					}else {
						temp_BgLandImgURL = jsonObject.getJSONArray("appBackground").optString(0);
					}
				} catch (JSONException e) {
					// Both candidates fall back to the first appBackground entry when
					// customBackgroundImage is absent or not an object.
					temp_BgPortImgURl = jsonObject.getJSONArray("appBackground").optString(0);
					temp_BgLandImgURL = jsonObject.getJSONArray("appBackground").optString(0);
					e.printStackTrace();
				}finally {
					if (temp_BgPortImgURl.equalsIgnoreCase("") || temp_BgPortImgURl.equalsIgnoreCase("null") || temp_BgPortImgURl==null || temp_BgPortImgURl.length()<=5) {
						temp_BgPortImgURl = jsonObject.getJSONArray("appBackground").optString(0);
					}
					if (temp_BgLandImgURL.equalsIgnoreCase("") || temp_BgLandImgURL.equalsIgnoreCase("null") || temp_BgLandImgURL==null || temp_BgLandImgURL.length()<=5) {
						temp_BgLandImgURL = jsonObject.getJSONArray("appBackground").optString(0);
					}
					// In landscape the width-led candidate becomes the landscape URL and the
					// height-led one the portrait URL, matching the header pickers.
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						BgLandImgURL = temp_BgLandImgURL;
						BgPortImgURl = temp_BgPortImgURl;
					} else {
						BgLandImgURL = temp_BgPortImgURl;
						BgPortImgURl = temp_BgLandImgURL;
					}

					// Inside finally, so preferences are written on both the bucket path and the
					// fallback path, as long as nothing in the finally block throws first.
					sharepref.setbackgroundType(backgroundType);
					sharepref.setBgLandImgURL(BgLandImgURL);
					sharepref.setBgPortImgURl(BgPortImgURl);
				}

			} else {
				sharepref.setbackgroundType("");
				sharepref.setBgLandImgURL("");
				sharepref.setBgPortImgURl("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-blur header picker; its results feed HeaderPortImgURl and HeaderLandImgURL, and a
	 * JSONException here skips every preference write for this call.
	 */
	public void getImageURLHeader(int orientation, int width, int height) {
		try {
			// Returns before touching fields or preferences, leaving any earlier values in place.
			if (TextUtils.isEmpty(StaticData.jsonObject.toString())) {
				return;
			}
			JSONObject object = StaticData.jsonObject.getJSONObject("appData");
			headerBarType = object.optString("headerBarType");
			appName = object.optString("appName");

			if (headerBarType.equalsIgnoreCase("image")) {
				String temp_HeaderPortImgURl = "";
				String temp_HeaderLandImgURl = "";
				try {
					JSONObject jsonObject = object.getJSONObject("customHeaderImage");
					// Same width buckets as the blur picker; for example a 720-pixel portrait
					// width falls in 640 to 749 and reads header_480_44.
					if (width >= 200 && width < 320) {
						temp_HeaderPortImgURl = jsonObject.optString("header_200_44");
					} else if (width >= 320 && width < 480) {
						temp_HeaderPortImgURl = jsonObject.optString("header_320_44");
					} else if (width >= 480 && width < 640) {
						temp_HeaderPortImgURl = jsonObject.optString("header_480_44");
					} else if (width >= 640 && width < 750) {
						temp_HeaderPortImgURl = jsonObject.optString("header_480_44");
					} else if (width >= 750 && width < 800) {
						temp_HeaderPortImgURl = jsonObject.optString("header_750_88");
					} else if (width >= 800 && width < 980) {
						temp_HeaderPortImgURl = jsonObject.optString("header_800_44");
					} else if (width >= 980 && width < 1136) {
						temp_HeaderPortImgURl = jsonObject.optString("header_980_88");
					} else if (width >= 1136 && width < 1242) {
						temp_HeaderPortImgURl = jsonObject.optString("header_980_88");
					} else if (width >= 1242 && width < 1334) {
						temp_HeaderPortImgURl = jsonObject.optString("header_1242_132");
					} else if (width >= 1334) {
						temp_HeaderPortImgURl = jsonObject.optString("header_1242_132");
					}else {
						temp_HeaderPortImgURl = object.optString("nav_header_image_name");
					}
					if (height >= 720 && height < 1280) {
						temp_HeaderLandImgURl = jsonObject.optString("header_720_44");
					}  else if (height >= 1280 && height < 1536) {
						temp_HeaderLandImgURl = jsonObject.optString("header_1280_44");
					} else if (height >= 1536 && height < 2048) {
						temp_HeaderLandImgURl = jsonObject.optString("header_1536_88");
					} else if (height >= 2048) {
						temp_HeaderLandImgURl = jsonObject.optString("header_2208_132");
					} else {
						temp_HeaderLandImgURl = object.optString("nav_header_image_name");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					  temp_HeaderPortImgURl = object.optString("nav_header_image_name");
					  temp_HeaderLandImgURl = object.optString("nav_header_image_name");
				}finally {
					if (temp_HeaderPortImgURl.equalsIgnoreCase("") || temp_HeaderPortImgURl.equalsIgnoreCase("null") || temp_HeaderPortImgURl==null || temp_HeaderPortImgURl.length()<=5) {
						temp_HeaderPortImgURl = object.optString("nav_header_image_name");
					}
					if (temp_HeaderLandImgURl.equalsIgnoreCase("") || temp_HeaderLandImgURl.equalsIgnoreCase("null") || temp_HeaderLandImgURl==null || temp_HeaderLandImgURl.length()<=5) {
						temp_HeaderLandImgURl = object.optString("nav_header_image_name");
					}
					// In portrait the width-led candidate is the portrait URL; otherwise the roles
					// swap because width is then the long side.
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						HeaderLandImgURL = temp_HeaderLandImgURl;
						HeaderPortImgURl = temp_HeaderPortImgURl;
					} else {
						HeaderLandImgURL = temp_HeaderPortImgURl;
						HeaderPortImgURl = temp_HeaderLandImgURl;
					}

				}

				sharepref.setheaderBarType(headerBarType);
				sharepref.setHeaderLandImgURL(HeaderLandImgURL);
				sharepref.setHeaderPortImgURl(HeaderPortImgURl);

			} else {
				sharepref.setheaderBarType("");
				sharepref.setHeaderLandImgURL("");
				sharepref.setHeaderPortImgURl("");
			}
			System.out.println("height  5  " + height + "   headerBarType  " + headerBarType + "  HeaderLandImgURL  " + HeaderLandImgURL + "   HeaderPortImgURl   " + HeaderPortImgURl);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialises the current field values under fixed keys; blur keys hold empty strings when the
	 * blur picker did not run on this instance.
	 */
	public void CreateJsonBgHeader() {
		JSONObject obj_json = new JSONObject();
		try {
			obj_json.put("headerPortImgURL", HeaderPortImgURl);
			obj_json.put("headerLandImgURL", HeaderLandImgURL);
			obj_json.put("headerPortImgURLBlur", HeaderPortBlurImgURl);
			obj_json.put("headerLandImgURLBlur", HeaderLandBlurImgURL);
			obj_json.put("bgPortImgURL", BgPortImgURl);
			obj_json.put("bgLandImgURL", BgLandImgURL);
			obj_json.put("backgroundType", backgroundType);
			obj_json.put("headerBarType", headerBarType);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Assigned after the try, so a partly built object is still published if a put fails.
		strJsonBgHeader = obj_json.toString();
		System.out.println("  strJsonBgHeader  " + strJsonBgHeader+ "   width  "+width+"  height  "+height);


	}
}
