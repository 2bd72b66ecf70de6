package com.welvavex.fsm.android.indus.locus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.android.indus.locus.service.WatchDogService;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

/**
 * Entry points of the location tracking for the app: starts the watchdog service and asks it,
 * through local broadcasts, to start or stop the tracking service (ServiceCore).
 */
public class FieldLocate {

    /**
     * Starts the watchdog, which starts tracking once the vehicle tracker is known.
     */
    public static void InitLocationService() {
        Context context = ApplicationContextProvider.getContext();
        Intent intent = new Intent(context, WatchDogService.class);
        intent.putExtra(WatchDogService.PARAM_IN_MSG, WatchDogService.INIT_WATCHDOG);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Asks the watchdog to start tracking (for example when a task goes on route).
     */
    public static void StartLocationService() {
        LocalBroadcastHelper.sendBroadcast(ApplicationContextProvider.getContext(), LocalBroadcastHelper.START_SERVICE_CORE);
    }

    /**
     * Asks the watchdog to stop tracking.
     */
    public static void StopLocationService() {
        LocalBroadcastHelper.sendBroadcast(ApplicationContextProvider.getContext(), LocalBroadcastHelper.STOP_SERVICE_CORE);
    }

    /**
     * Stops tracking for a logout: the watchdog records the app stop, turns tracking off and
     * sends the rows not yet sent.
     */
    public static void StopLocationService(Context context) {
        Intent intent = new Intent();
        intent.setAction(LocalBroadcastHelper.STOP_SERVICE_CORE);
        Bundle extras = new Bundle();
        extras.putString("WATCHDOG_ACTION", "STOP_TRACKING_LOGOUT");
        intent.putExtras(extras);
        LocalBroadcastHelper.sendBroadcast(context, intent);
    }
}
