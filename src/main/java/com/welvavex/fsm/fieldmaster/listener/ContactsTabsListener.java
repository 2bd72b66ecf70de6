/*
 * Handles tab selection on the contacts screen, where tab 0 shows the full employee list and tab 1
 * shows nearby employees. Each tab checks conditions in order: network first, and for tab 1 also
 * location. It then shows the list cached in obscured shared preferences if that list is present
 * and not stale, or asks the activity to fetch it again. When any check fails, the tab's cached
 * list and its server-call time are reset and the error is shown. The static position remembers
 * the last tab selected.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.welvavex.fsm.fieldmaster.activity.ContactActivity;
import com.welvavex.fsm.fieldmaster.asynchtask.ContactsStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class ContactsTabsListener implements TabLayout.OnTabSelectedListener {

    ContactActivity activity;
    /**
     * Static, so every instance writes it and getSelectedTabPosition can read it without an
     * instance; it is set for every position, not just 0 and 1.
     */
    public static int position = 0;

    public ContactsTabsListener(ContactActivity activity) {
        System.out.println("new Contacts Tab listener called");
        this.activity = activity;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        System.out.println("Contacts tab listener onselected called");
        // Null means success; any non-null value left after the checks is passed to
        // ExceptionUtil.showErrorInfo as the error.
        String status = null;
        position = tab.getPosition();
        if (tab.getPosition() == 0) {
            // Assume no network until the check below proves otherwise, so an offline device ends
            // with this status.
            status = "NO_NETWORK_CONNECTION";
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            if (ServiceHelper.isInternetConnectionAvailable()) {
                status = null;
                // The cache is used only when "allEmployeeList" exists and ContactsStaleHelper
                // says no server call is due; either failing sends the request to
                // refreshAllEmployees.
                if (prefs.getString("allEmployeeList", null) != null && !ContactsStaleHelper.isAllServerCallNeeded()) {
                    activity.contactActivityViewHandler.loadEmployees(null, true);
                    activity.contactActivityViewHandler.showProgress(false);
                } else {
                    activity.refreshAllEmployees();
                }
            }
            if (status != null) {
                activity.contactActivityViewHandler.showProgress(false);
                // Removing the cached list forces the next selection of this tab into the refresh
                // branch, because the getString check will then return null.
                SharedPreferences.Editor e = prefs.edit();
                e.remove("allEmployeeList");
                e.commit();
                activity.contactActivityViewHandler.loadEmployees(null, true);
                ExceptionUtil.showErrorInfo(activity, status);
                // Resets the stale timer for the full list along with the cache, so both stay
                // consistent after a failure.
                ContactsStaleHelper.resetAllServerCallTime();
            }
        } else if (tab.getPosition() == 1) {
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            GPSTracker gpsTracker = GPSTracker.getInstance();
            status = "NO_NETWORK_CONNECTION";
            if (ServiceHelper.isInternetConnectionAvailable()) {
                // Any location status other than "LOCATION_AVAILABLE" stays in status and is shown
                // as the error below.
                status = gpsTracker.getLocationStatus();
                if (status.equals("LOCATION_AVAILABLE")) {
                    status = null;
                    // Drops the map's static marker selection before the nearby list is reloaded
                    // or refreshed.
                    ContactsMapListener.selectedMarker = null;
                    // Same cache-or-refresh rule as tab 0, but it uses the "closestEmployeeList"
                    // key and the nearby staleness check.
                    if (prefs.getString("closestEmployeeList", null) != null && !ContactsStaleHelper.isNearbyServerCallNeeded()) {
                        activity.contactActivityViewHandler.loadEmployees(null, false);
                        activity.contactActivityViewHandler.showProgress(false);
                    } else {
                        activity.refreshClosestEmployees();
                    }
                }
            }
            if (status != null) {
                activity.contactActivityViewHandler.showProgress(false);
                SharedPreferences.Editor e = prefs.edit();
                e.remove("closestEmployeeList");
                e.commit();
                activity.contactActivityViewHandler.loadEmployees(null, false);
                ExceptionUtil.showErrorInfo(activity, status);
                ContactsStaleHelper.resetNearbyServerCallTime();
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Returns the position most recently set by onTabSelected on any instance, or 0 if no tab has
     * been selected yet.
     */
    public static int getSelectedTabPosition() {
        return position;
    }
}
