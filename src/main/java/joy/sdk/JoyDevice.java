/*
 * Gathers device identifiers, OS and build details, locale, screen size and a SIM category, and
 * passes them in one call to a native method when the plugin is initialized. initialize uses the
 * two static helpers to get a colon-free MAC and a fallback-chained identifier. It uses the
 * CyledorUniqueID created in the constructor for the final device id.
 */
package joy.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class JoyDevice extends JoyPlugin {
	
	/**
	 * Sent as the platform argument to updateDeviceInfo each time initialize runs.
	 */
	public static String platform = "Android";

	private CyledorUniqueID uniqueID = null;

	public JoyDevice(JoyInstance in) {
		super(in);
		// Created here so that initialize can call getUniqId on it without a null check.
		uniqueID = new CyledorUniqueID();
	}

	/**
	 * 获取设备MAC地址
	 * 
	 * @return MAC地址
	 */
	public static String getMACAddress(Context ct) {
		if (ct == null) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) ct
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		if ("".equals(mac) || mac == null) {
			return "";
		}
		// Strips separators, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A null context yields
		// null, while a missing or empty MAC yields an empty string.
		return mac.replace(":", "");
	}

	/**
	 * @param ct
	 *            ctxt
	 * @return ckid
	 */
	@SuppressLint("NewApi")
	public static String Ckid(Context ct) {
		// Sources are tried in order and the first non-empty one wins: ANDROID_ID, the telephony
		// device id, the Wi-Fi MAC (colons kept), then Build.SERIAL from API 9 up.
		String ckID = Settings.Secure.getString(ct.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (null == ckID || "".equals(ckID)) {
			TelephonyManager tm = (TelephonyManager) ct
					.getSystemService(Context.TELEPHONY_SERVICE);
			ckID = tm.getDeviceId();
			if (null == ckID || "".equals(ckID)) {
				WifiManager wifiManager = (WifiManager) ct
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				ckID = wifiInfo.getMacAddress();
				if (null == ckID || "".equals(ckID)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						ckID = Build.SERIAL;
					} else {
						StringBuffer buff = new StringBuffer();
						buff.append("EMULATOR");
						SharedPreferences settings = ct
								.getSharedPreferences("Joy", Context.MODE_PRIVATE);
						// Reuses a previously saved id so the value stays the same across calls
						// and launches.
						ckID = settings.getString("ckid", null);
						if (null == ckID || ckID.equals("")) {
							int num;
							String constantChars = "1234567890abcdefghijklmnopqrstuvw";
							for (int i = 0; i < 32; i++) {
								num = (int) (Math.random() * 100);
								// Math.random()*100 truncates to 0–99 and modulo 30 maps that to
								// 0–29, so only the first 30 characters of constantChars are
								// chosen. The result is "EMULATOR" plus 32 characters, 40 in all.
								num = num % 30;
								buff.append(constantChars.charAt(num));
							}
							ckID = buff.toString();
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("ckid", ckID);
							// commit writes synchronously, so the id is stored before it is
							// returned.
							editor.commit();
						}
					}
				}
			}
		}
		return ckID;
	}

	@Override
	public void initialize() {
		String uuid = Settings.Secure.getString(m_Instance.getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		String osversion = android.os.Build.VERSION.RELEASE;
		String sdkversion = android.os.Build.VERSION.SDK;
		String productname = android.os.Build.MODEL;
		String product = android.os.Build.PRODUCT;
		String manu = android.os.Build.MANUFACTURER;
		TelephonyManager tm = (TelephonyManager) m_Instance.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();
		String imei = tm.getDeviceId();
		String imsi = tm.getSubscriberId();

		String mac = getMACAddress(m_Instance.getContext());
		String ckid = Ckid(m_Instance.getContext());
		String country = Locale.getDefault().getCountry();
		String lang = Locale.getDefault().getLanguage();

		Log.d("JoyHardware","imsi#" + imsi);
		String misp = null;
		if (null != imsi) {
			// misp keeps the first five IMSI characters only when the IMSI is longer than five,
			// and otherwise stays null.
			if (5 < imsi.length()) {
				misp = imsi.substring(0, 5);
			}

		}
		Log.d("JoyHardware","ckid#" + ckid);
		// These defaults are used when no activity is attached, because the display size can only
		// be read through the activity's window manager.
		int deviceWidth = 768;
		int deviceHeight = 1024;
		if (m_Instance.getActivity() != null) {
			deviceWidth = m_Instance.getActivity().getWindowManager()
					.getDefaultDisplay().getWidth();
			deviceHeight = m_Instance.getActivity().getWindowManager()
					.getDefaultDisplay().getHeight();
			Log.d("JoyHardware","deviceWidth#" + deviceWidth);
			Log.d("JoyHardware","deviceHeight#" + deviceHeight);
		}

		int smsCardState = 0;
		TelephonyManager telephonyManager = (TelephonyManager) m_Instance
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		// smsCardState stays 0 unless the SIM is ready and an IMSI exists. The IMSI prefix then
		// selects 1, 2 or 3, and any other prefix also leaves it at 0.
		if (telephonyManager != null
				&& TelephonyManager.SIM_STATE_READY == telephonyManager
						.getSimState()
				&& telephonyManager.getSubscriberId() != null) {
			if (telephonyManager.getSubscriberId().startsWith("46002")
					|| telephonyManager.getSubscriberId().startsWith("46000")
					|| telephonyManager.getSubscriberId().startsWith("46007")) {
				smsCardState = 1;
			} else if (telephonyManager.getSubscriberId().startsWith("46001")) {
				smsCardState = 2;
			} else if (telephonyManager.getSubscriberId().startsWith("46003")) {
				smsCardState = 3;
			}
		}

		Log.d("SimTest","SimTest " + smsCardState);
		
		String deviceId = uniqueID
				.getUniqId(m_Instance.getContext());
		updateDeviceInfo(platform, uuid, osversion, sdkversion, productname,
				imei, imsi, tel, mac, misp, ckid, deviceWidth, deviceHeight,
				smsCardState, country, lang, manu, deviceId);
	}

	/**
	 * Implemented in native code, so the argument order and types must match the native signature.
	 */
	private static native void updateDeviceInfo(String platform, String uuid,
			String osVersion, String sdkVersion, String productName,
			String imei, String imsi, String tel, String mac, String misp,
			String ckid, int deviceWidth, int deviceHeight, int smsCardState,
			String country, String lang, String manufacturer, String deviceId);

}
