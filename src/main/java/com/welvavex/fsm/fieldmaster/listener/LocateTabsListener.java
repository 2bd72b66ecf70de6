/*
 * Handles selection among the three tabs of the locate screen's TabLayout. Each tab checks the
 * network, then location, then its own requirement: tab 1 needs the teammates toggle and tab 2
 * needs checked items in MultiSelectionAdapter. On success it refreshes from the server when
 * LocateNearbyStaleHelper says the data is stale, and otherwise reloads the cached data. On
 * failure it removes the tab's cached list or lists, reloads the view with a null argument and
 * shows the status as an error.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LocateActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class LocateTabsListener implements TabLayout.OnTabSelectedListener {

    LocateActivity activity;
    /**
     * Static and separate from ContactsTabsListener.position; it holds the last tab selected here.
     */
    static int position = 0;

    public LocateTabsListener(LocateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        position = tab.getPosition();
        System.out.println("Locate activity tab selected pos: " + tab.getPosition());
        // Null means success; a non-null value after the checks is the error to show.
        String status = null;
        // Tab 0 has no requirement beyond network and location.
        if (tab.getPosition() == 0) {
            GPSTracker gpsTracker = GPSTracker.getInstance();
            status = "NO_NETWORK_CONNECTION";
            if (ServiceHelper.isInternetConnectionAvailable()) {
                status = gpsTracker.getLocationStatus();
                if (status.equals("LOCATION_AVAILABLE")) {
                    status = null;
                    if (LocateNearbyStaleHelper.isServerCallNeeded(activity)) {
                        activity.locateNearbyViewHandler.refreshData();
                    } else {
                        activity.locateNearbyViewHandler.loadData(null);
                        activity.locateNearbyViewHandler.showProgress(false);
                    }
                }
            }
            if (status != null) {
                activity.locateNearbyViewHandler.showProgress(false);
                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                        PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                SharedPreferences.Editor e = prefs.edit();
                // Tab 0 clears both cached lists, while tabs 1 and 2 each clear only their own
                // list.
                e.remove("teamList");
                e.remove("landmarkList");
                e.commit();
                activity.locateNearbyViewHandler.loadData(null);
                ExceptionUtil.showErrorInfo(activity, status);
            }
        } else if (tab.getPosition() == 1) {
            GPSTracker gpsTracker = GPSTracker.getInstance();
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            boolean teammates = false;
            // Teammates count as enabled only when "toggleTeamMates" is stored as 1; a missing key
            // defaults to 0, which means disabled.
            if (prefs.getInt("toggleTeamMates", 0) == 1) {
                teammates = true;
            }
            // Checks run in the order network, location, toggle. For example, being offline with
            // teammates off shows NO_NETWORK_CONNECTION.
            status = "NO_NETWORK_CONNECTION";
            if (ServiceHelper.isInternetConnectionAvailable()) {
                status = gpsTracker.getLocationStatus();
                if (status.equals("LOCATION_AVAILABLE")) {
                    if (!teammates) {
                        // With location available but teammates off, the not-selected resource
                        // string becomes the error.
                        status = activity.getString(R.string.not_selected_text);
                    } else {
                        status = null;
                        if (LocateNearbyStaleHelper.isServerCallNeeded(activity)) {
                            activity.locateNearbyViewHandler.refreshData();
                        } else {
                            activity.locateNearbyViewHandler.loadData(null);
                            activity.locateNearbyViewHandler.showProgress(false);
                        }
                    }
                }
            }
            if (status != null) {
                activity.locateNearbyViewHandler.showProgress(false);
                // Removes only "teamList", so cached landmarks survive a failure on this tab.
                SharedPreferences.Editor e = prefs.edit();
                e.remove("teamList");
                e.commit();
                activity.locateNearbyViewHandler.loadData(null);
                ExceptionUtil.showErrorInfo(activity, status);
            }

        } else if (tab.getPosition() == 2) {
            GPSTracker gpsTracker = GPSTracker.getInstance();
            boolean selected = true;
            // Same rule as KeyLocationTabListener: a null or empty adapter list, or no checked
            // item, means nothing is selected.
            if (MultiSelectionAdapter.mList == null || MultiSelectionAdapter.mList.size() == 0 || MultiSelectionAdapter.getCheckedItems() == null
                    || MultiSelectionAdapter.getCheckedItems().size() <= 0) {
                selected = false;
            }
            status = "NO_NETWORK_CONNECTION";
            if (ServiceHelper.isInternetConnectionAvailable()) {
                status = gpsTracker.getLocationStatus();
                if (status.equals("LOCATION_AVAILABLE")) {
                    if (!selected) {
                        status = activity.getString(R.string.not_selected_text);
                    } else {
                        status = null;
                        if (LocateNearbyStaleHelper.isServerCallNeeded(activity)) {
                            activity.locateNearbyViewHandler.refreshData();
                        } else {
                            activity.locateNearbyViewHandler.loadData(null);
                            activity.locateNearbyViewHandler.showProgress(false);
                        }
                    }
                }

            }
            if (status != null) {
                activity.locateNearbyViewHandler.showProgress(false);
                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                        PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                SharedPreferences.Editor e = prefs.edit();
                // Removes only "landmarkList", so the cached team list is kept.
                e.remove("landmarkList");
                e.commit();
                activity.locateNearbyViewHandler.loadData(null);
                ExceptionUtil.showErrorInfo(activity, status);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Returns the last position set by onTabSelected, or 0 before any tab is selected.
     */
    public static int getSelectedTabPosition() {
        return position;
    }
}
