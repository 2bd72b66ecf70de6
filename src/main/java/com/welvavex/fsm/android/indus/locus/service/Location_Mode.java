/*
 * Reads the system location-mode setting and keeps the last value read in a static field.
 */
package com.welvavex.fsm.android.indus.locus.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Location_Mode {

	public static int mode;
	public static String locationProviders;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int getLocationMode(Context context) {
		try {
			// If the setting is missing, mode keeps its previous value, 0 before any successful
			// read.
			mode = Settings.Secure.getInt(context.getContentResolver(),
					Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
		}
		return mode;
	}
}
