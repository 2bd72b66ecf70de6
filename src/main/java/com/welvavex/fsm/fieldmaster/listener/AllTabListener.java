/*
 * Handles selection of the tab on LocateActivity. It refreshes nearby data from the server, reuses
 * cached data, or clears the cached lists and shows an error. locStatus doubles as the error
 * marker: it is set to null after the location-available path runs, and any value still set
 * afterwards sends control into the error branch.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.fsm.fieldmaster.activity.LocateActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

/**
 * Implements tab listener
 * 
 * 
 */

public class AllTabListener implements ActionBar.TabListener {

    /**
     * Activity whose locateNearbyViewHandler is refreshed, loaded or cleared on selection.
     */
    LocateActivity activity;

    public AllTabListener(LocateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        GPSTracker gpsTracker = GPSTracker.getInstance();
        String locStatus = null;
        if (ServiceHelper.isInternetConnectionAvailable()) {
            locStatus = gpsTracker.getLocationStatus();

            if (locStatus.equals("LOCATION_AVAILABLE")) {
                // LocateNearbyStaleHelper decides whether cached data is too old; if it is not,
                // loadData(null) shows the cached data without a server call.
                if (LocateNearbyStaleHelper.isServerCallNeeded(activity)) {
                    activity.locateNearbyViewHandler.refreshData();
                } else {
                    activity.locateNearbyViewHandler.loadData(null);
                    activity.locateNearbyViewHandler.showProgress(false);
                }
                // Clearing the status marks success so the error block below is skipped.
                locStatus = null;
            }
        } else {
            locStatus = "NO_NETWORK_CONNECTION";
        }

        // Reached when there is no network or the tracker reports any status other than
        // "LOCATION_AVAILABLE". The cached team and landmark lists are removed before
        // loadData(null), so nothing from an earlier call is shown next to the error.
        if (locStatus != null) {

            activity.locateNearbyViewHandler.showProgress(false);
            SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("teamList");
            editor.remove("landmarkList");
            // commit writes synchronously, so the removals are in place before the view reloads.
            editor.commit();
            activity.locateNearbyViewHandler.loadData(null);
            ExceptionUtil.showErrorInfo(activity, locStatus);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

}
