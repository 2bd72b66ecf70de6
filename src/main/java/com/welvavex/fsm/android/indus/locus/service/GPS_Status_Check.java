package com.welvavex.fsm.android.indus.locus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

/**
 * Tells whether the GPS provider is on. As a receiver of location provider changes it stores
 * GPS_DISABLED_STATUS and tells the watchdog through the local GPSEnable / GPSDisable broadcasts.
 */
public class GPS_Status_Check extends BroadcastReceiver {

    public static final String GPS_ENABLE_ACTION = "com.welvavex.fsm.android.indus.GPSEnable";
    public static final String GPS_DISABLE_ACTION = "com.welvavex.fsm.android.indus.GPSDisable";

    public static boolean isGPSEnabled() {
        Context context = ApplicationContextProvider.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        Context ctx = ApplicationContextProvider.getContext();
        boolean enabled = isGPSEnabled();
        SharedPreferences.Editor editor = new ObscuredSharedPreferences(ctx,
                PreferenceManager.getDefaultSharedPreferences(ctx)).edit();
        editor.putBoolean("GPS_DISABLED_STATUS", !enabled);
        editor.apply();
        LocalBroadcastHelper.sendBroadcast(ctx, enabled ? GPS_ENABLE_ACTION : GPS_DISABLE_ACTION);
    }
}
