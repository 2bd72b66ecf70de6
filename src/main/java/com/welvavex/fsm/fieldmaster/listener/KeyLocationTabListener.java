/*
 * Handles tab selection on the locate screen's action bar, and the same logic runs for every tab.
 * It confirms that at least one item is checked in MultiSelectionAdapter, that the network is up,
 * and that location is available. It then refreshes the nearby data from the server or reloads the
 * cached data. When a check fails, the cached "landmarkList" is removed and the error is shown.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LocateActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class KeyLocationTabListener implements ActionBar.TabListener {

    LocateActivity activity;

    public KeyLocationTabListener(LocateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        GPSTracker gpsTracker = GPSTracker.getInstance();
        boolean selected = true;
        // Selection counts as missing when the adapter list is null or empty, or when no item is
        // checked.
        if (MultiSelectionAdapter.mList == null || MultiSelectionAdapter.mList.size() == 0 || MultiSelectionAdapter.getCheckedItems() == null
                || MultiSelectionAdapter.getCheckedItems().size() <= 0) {
            selected = false;
        }
        // Checks run in the order network, location, selection, so the first failure decides the
        // message. For example, being offline with nothing checked shows NO_NETWORK_CONNECTION,
        // not the not-selected text.
        String status = "NO_NETWORK_CONNECTION";
        if (ServiceHelper.isInternetConnectionAvailable()) {
            status = gpsTracker.getLocationStatus();
            if (status.equals("LOCATION_AVAILABLE")) {
                if (!selected) {
                    // The not-selected message is a localized string from resources, passed as the
                    // error status.
                    status = activity.getString(R.string.not_selected_text);
                } else {
                    status = null;
                    // LocateNearbyStaleHelper decides whether cached data is too old; if so,
                    // refreshData goes to the server, and otherwise the cached data is loaded and
                    // the progress indicator is stopped.
                    if (LocateNearbyStaleHelper.isServerCallNeeded(activity)) {
                        activity.locateNearbyViewHandler.refreshData();
                    } else {
                        activity.locateNearbyViewHandler.loadData(null);
                        activity.locateNearbyViewHandler.showProgress(false);
                    }
                }
            }

        }
        // Every failure path clears the cached landmarks, reloads the view with a null argument
        // and shows the status as an error.
        if (status != null) {
            activity.locateNearbyViewHandler.showProgress(false);
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            SharedPreferences.Editor e = prefs.edit();
            e.remove("landmarkList");
            e.commit();
            activity.locateNearbyViewHandler.loadData(null);
            ExceptionUtil.showErrorInfo(activity, status);
        }

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {

    }

}
