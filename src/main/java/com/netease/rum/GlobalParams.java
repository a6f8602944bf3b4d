/*
 * Static identifiers read into Rum's base data; init hands the context to Util.getUniqueData.
 */
package com.netease.rum;

import android.content.Context;

import com.netease.rum.util.Util;

public class GlobalParams {
	public static String imei = null;
	public static String transid = "";
	public static String unisdkDeviceId = null;

	public static void init(Context context) {
		Util.getUniqueData(context);
	}
}
