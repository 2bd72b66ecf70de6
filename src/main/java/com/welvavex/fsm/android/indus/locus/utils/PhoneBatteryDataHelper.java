/*
 * Keeps battery and charger state in the FieldLocate preferences under BATTERY_LEVEL, LOW_BATTERY,
 * OKAY_BATTERY and POWER_CONNECTED. AuxillaryInfo reads BATTERY_LEVEL from there. onReceive
 * handles system battery and power intents. The static methods read the sticky
 * ACTION_BATTERY_CHANGED intent directly to seed or query the same state. Low battery, power
 * connect and power disconnect events are also relayed as app-local broadcasts using the two
 * action constants. The low battery threshold is 15 percent both in onReceive and in
 * getIsLowBattery.
 */
package com.welvavex.fsm.android.indus.locus.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

public class PhoneBatteryDataHelper extends BroadcastReceiver {

    /**
     * Action strings for the local broadcasts sent when the battery goes low and when charger
     * connection changes.
     */
    public static final String LOW_BATTERY_ACTION  = "com.welvavex.fsm.android.indus.lowbattery";
    public static final String POWER_CHARGING_ACTION  = "com.welvavex.fsm.android.indus.powercharging";

    /**
     * Last percentage written by this receiver instance. It starts at -1, so the first valid
     * reading always differs and is stored.
     */
    public int BATTERY_PERCENT = -1;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Returns without reading or writing anything while the application context is not
        // available.
        Context ctx = ApplicationContextProvider.getContext();
        if( ctx == null){
            return;
        }

        SharedPreferenceHelper sph = SharedPreferenceHelper.getInstance(ctx, "FieldLocate");
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

            int batteryLevel = -1;
            int batteryScale = -1;
            int batteryPlugged = -1;

            Bundle extras = intent.getExtras();
            batteryLevel = extras.getInt(BatteryManager.EXTRA_LEVEL, -1);
            batteryScale = extras.getInt(BatteryManager.EXTRA_SCALE, -1);
            batteryPlugged = extras.getInt(BatteryManager.EXTRA_PLUGGED, -1);

            int batteryPercent = -1;

            // Integer division truncates: level 57 on scale 100 gives 57, and level 7 on scale 15
            // gives 700/15 = 46. A negative level or non-positive scale keeps -1.
            if (batteryLevel >= 0 && batteryScale > 0) {
                batteryPercent = batteryLevel * 100 / batteryScale;
            }
            // Skips rewriting an unchanged percentage on repeated broadcasts. The low-battery and
            // power flags below are still written every time.
            if (BATTERY_PERCENT != batteryPercent) {

				/*
                 * Set battery information in preference
				 */
                sph.putInt("BATTERY_LEVEL", batteryPercent);

                BATTERY_PERCENT = batteryPercent;
            }
            // Any value below 15 marks the battery low, including the -1 that results from
            // unreadable extras.
            if (batteryPercent < 15) {
                sph.putBoolean("LOW_BATTERY", true)
                        .putBoolean("OKAY_BATTERY",false);
                Log.d("INDUS","PhoneBatteryDataHelper.onReceive::LOW_BATTERY = [true]");
            } else {
                sph.putBoolean("LOW_BATTERY", false)
                        .putBoolean("OKAY_BATTERY", true);
                Log.d("INDUS","PhoneBatteryDataHelper.onReceive::LOW_BATTERY = [false]");
            }

            // AC, USB and wireless plug types all count as connected. 0 (on battery) or the -1
            // default counts as not connected.
            if (BatteryManager.BATTERY_PLUGGED_AC == batteryPlugged || BatteryManager.BATTERY_PLUGGED_USB == batteryPlugged || BatteryManager.BATTERY_PLUGGED_WIRELESS == batteryPlugged) {
                sph.putBoolean("POWER_CONNECTED", true);
                Log.d("INDUS","PhoneBatteryDataHelper.onReceive::POWER_CONNECTED = [true]");
            } else {
                sph.putBoolean("POWER_CONNECTED", false);
                Log.d("INDUS","PhoneBatteryDataHelper.onReceive::POWER_CONNECTED = [false]");
            }
        }

        // Unlike the ACTION_BATTERY_CHANGED path, the system low-battery intent also notifies
        // local listeners through LOW_BATTERY_ACTION.
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            sph.putBoolean("LOW_BATTERY", true)
                    .putBoolean("OKAY_BATTERY",false);
            LocalBroadcastHelper.sendBroadcast(ctx,PhoneBatteryDataHelper.LOW_BATTERY_ACTION);
        }
        if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            sph.putBoolean("LOW_BATTERY", false)
                    .putBoolean("OKAY_BATTERY", true);
        }
        // Connect and disconnect send the same POWER_CHARGING_ACTION, so listeners have to read
        // POWER_CONNECTED to learn which one happened.
        if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            sph.putBoolean("POWER_CONNECTED", false);
            LocalBroadcastHelper.sendBroadcast(ctx,PhoneBatteryDataHelper.POWER_CHARGING_ACTION);

        }
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            sph.putBoolean("POWER_CONNECTED", true);
            LocalBroadcastHelper.sendBroadcast(ctx,PhoneBatteryDataHelper.POWER_CHARGING_ACTION);
        }
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
        }
    }

    /**
     * This will initialize the battery status.
     */
    public static void initBatteryStats() {

        // Seeds POWER_CONNECTED and LOW_BATTERY from the current sticky battery state, so both
        // keys hold values even before any battery broadcast is received. It does not write
        // BATTERY_LEVEL or OKAY_BATTERY.
        Context ctx = ApplicationContextProvider.getContext();
        if( ctx == null){
            return;
        }
        SharedPreferenceHelper sph = SharedPreferenceHelper.getInstance(ctx, "FieldLocate");

        // isPowerConnected goes by charging status, not plug type. A plugged-in phone reporting
        // "not charging" therefore stores false here, whereas onReceive would store true.
        if( isPowerConnected() ){
            sph.putBoolean("POWER_CONNECTED", true);
        }else{
            sph.putBoolean("POWER_CONNECTED", false);
        }

        if( getIsLowBattery() ){
            sph.putBoolean("LOW_BATTERY", true);
        }else{
            sph.putBoolean("LOW_BATTERY", false);
        }
    }
    /**
     * A -1 from getBatteryLevel is below 15 and so counts as low.
     */
    public static boolean getIsLowBattery() {
        int percent =  getBatteryLevel();

        if(percent < 15 ){
            return true;
        }
        return false;
    }
    /**
     * Get the Battery percentage
     *
     * @return Percentage battery remaining
     */
    public static int getBatteryLevel() {

        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky intent
        // without subscribing to later updates.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Context ctx = ApplicationContextProvider.getContext();

        Intent batteryStatus = ctx.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return -1;
        }
        // Float division then truncation: 57 of 100 gives 57, and 7 of 15 gives 46.67, truncated
        // to 46. This matches the integer formula used in onReceive.
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    /**
     * Get the Battery percentage
     *
     * @return Percentage battery remaining
     */
    public static int getBatteryLevel(Intent intent) {
        // Applies the onReceive formula to a caller-supplied intent. Returns -1 when the level is
        // negative or the scale is not positive.
        int batteryLevel = -1;
        int batteryScale = -1;
        int batteryPlugged = -1;

        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        int batteryPercent = -1;

        if (batteryLevel >= 0 && batteryScale > 0) {
            batteryPercent = batteryLevel * 100 / batteryScale;
        }

        return batteryPercent;
    }

    /*
     * Function to check if power is connected or not.
     */
    public static boolean isPowerConnected()
    {
        Context ctx = ApplicationContextProvider.getContext();
        // Reads the same sticky intent as getBatteryLevel. Only CHARGING or FULL status yields
        // true.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

}
