/*
 * Turns JSON text into a JSONObject and reads typed values from it without throwing: each method
 * catches any exception, logs it under the class tag and returns a fallback, null from parsing and
 * 0, 0.0, "" or false from the getters.
 */
package com.cyledor.cocosplay.lampstand.utils;

import org.json.JSONObject;

public final class JsonUtil {

	private static final String TAG = "JsonUtil";

	public static JSONObject string2JSONObject(String data) {
		JSONObject result = null;
		try {
			result = new JSONObject(data);
		} catch (Exception e) {
			LogUtil.e(TAG, "" + e);
			result = null;
		}
		return result;
	}

	/**
	 * A missing key, a value that cannot be converted and a null jsonObject all give 0, the same
	 * as a stored 0; org.json converts numeric strings, so "42" yields 42.
	 */
	public static int checkGetInt(JSONObject jsonObject, String key) {
		int result = 0;
		try {
			result = jsonObject.getInt(key);
		} catch (Exception e) {
			LogUtil.e(TAG, "" + e);
			result = 0;
		}
		return result;
	}
	
	public static long checkGetLong(JSONObject jsonObject, String key) {
		long result = 0;
		try {
			result = jsonObject.getLong(key);
		} catch (Exception e) {
			LogUtil.e(TAG, "" + e);
			result = 0;
		}
		return result;
	}

	/**
	 * getString converts non-string values to their text, so a stored 5 yields "5".
	 */
	public static String checkGetString(JSONObject jsonObject, String key) {
		String result = "";
		try {
			result = jsonObject.getString(key);
		} catch (Exception e) {
			LogUtil.e(TAG, "" + e);
			result = "";
		}
		return result;
	}

	public static boolean checkGetBoolean(JSONObject jsonObject, String key) {
		boolean result = false;
		try {
			result = jsonObject.getBoolean(key);
		} catch (Exception e) {
			LogUtil.e(TAG, "" + e);
			result = false;
		}
		return result;
	}
	
	public static double checkGetDouble(JSONObject jsonObject, String key) {
		double result = 0.0;
		try {
			result = jsonObject.getDouble(key);
		} catch (Exception e) {
			LogUtil.e(TAG, "" + e);
			result = 0.0;
		}
		return result;
	}
}
