/*
 * Responds to the nearby tab being selected by showing a list of closest employees, either from a
 * copy saved in preferences or by asking the activity to refresh it from the server. The refresh
 * needs both a network connection and a location status of "LOCATION_AVAILABLE". On any other
 * outcome, the saved list is removed, the list is reloaded empty, the error is shown, and the
 * stale-call timer is reset. Reselecting or leaving the tab does nothing.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.fsm.fieldmaster.activity.ContactActivity;
import com.welvavex.fsm.fieldmaster.asynchtask.ContactsStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class NearbyTabListener implements ActionBar.TabListener {

	ContactActivity activity = null;
	
	public NearbyTabListener(ContactActivity contactActivity) {
		this.activity = contactActivity;
	}
 
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		 
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// The saved list is read through ObscuredSharedPreferences, which wraps the default
		// preferences, so the removal below goes through that same wrapper.
		ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(), PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		GPSTracker gps = GPSTracker.getInstance();
		String errorMsg = null;

		if (ServiceHelper.isInternetConnectionAvailable()) {
			errorMsg = gps.getLocationStatus();
			// A status other than "LOCATION_AVAILABLE" stays in errorMsg and is reported as the
			// error below.
			if (errorMsg.equals("LOCATION_AVAILABLE")) {
				ContactsMapListener.selectedMarker = null;
				
				String closestEmployeeList = prefs.getString(
						"closestEmployeeList", null);
				// A server call is made when nothing has been saved yet or when
				// ContactsStaleHelper reports the saved copy as stale; otherwise the saved list is
				// shown and the progress indicator is stopped.
				if ((closestEmployeeList == null)
						|| (ContactsStaleHelper.isNearbyServerCallNeeded())) {
					activity.refreshClosestEmployees();
				} else {
					activity.contactActivityViewHandler.loadEmployees(null,false);
					activity.contactActivityViewHandler.showProgress(false);
				}
				// Clearing errorMsg on the success path is what skips the error block.
				errorMsg = null;
			}
		} else {
			errorMsg = "NO_NETWORK_CONNECTION";
		}

		if (errorMsg != null) {
			activity.contactActivityViewHandler.showProgress(false);
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("closestEmployeeList");
			edit.commit();
			activity.contactActivityViewHandler.loadEmployees(null,false);
			ExceptionUtil.showErrorInfo(activity,
					errorMsg);
			// Resetting the nearby call time after a failure makes the staleness check start over
			// for the next selection.
			ContactsStaleHelper.resetNearbyServerCallTime();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
}
