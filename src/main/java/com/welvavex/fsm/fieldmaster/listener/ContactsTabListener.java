/*
 * Handles selection of the contacts tab on ContactActivity. When online, it refreshes the employee
 * list from the server if no cached "allEmployeeList" exists or ContactsStaleHelper reports stale
 * data; otherwise it loads the cached list. When offline, it drops the cached list, loads the
 * now-empty view, shows a no-network error, and resets the staleness time.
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
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

/**
 * Implements tab listener
 * 
 * 
 */

public class ContactsTabListener implements ActionBar.TabListener {
	
	ContactActivity activity;

	public ContactsTabListener(ContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider
								.getContext()));
		if (ServiceHelper.isInternetConnectionAvailable()) {
			String data = prefs.getString("allEmployeeList", null);

			// A missing cached list forces a server refresh whatever the staleness check says.
			if (data == null || ContactsStaleHelper.isAllServerCallNeeded()) {
				activity.refreshAllEmployees();
			} else {
				activity.contactActivityViewHandler.loadEmployees(null, true);
				activity.contactActivityViewHandler.showProgress(false);
			}
		} else {
			activity.contactActivityViewHandler.showProgress(false);

			SharedPreferences.Editor editor = prefs.edit();
			// The cached list is removed and committed before loadEmployees, so the offline view
			// shows no earlier employee data.
			editor.remove("allEmployeeList");
			editor.commit();
			activity.contactActivityViewHandler.loadEmployees(null, true);
			ExceptionUtil.showErrorInfo(activity, "NO_NETWORK_CONNECTION");
			// Resets the all-employees call time kept by ContactsStaleHelper after the error has
			// been shown.
			ContactsStaleHelper.resetAllServerCallTime();

		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

}
