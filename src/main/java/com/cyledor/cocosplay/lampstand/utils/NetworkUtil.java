package com.cyledor.cocosplay.lampstand.utils;

import android.content.Context;

import com.cyledor.cocosplay.utils.Utils;

public class NetworkUtil {

	/** 0 on a mobile network, -1 with no network, 1 on any other. */
	public static int getAPNType(Context context) {
		return Utils.getAPNType(context);
	}
}
