/*
 * Runs before logout. It pushes any unsynced timesheet events and task progressions to the server.
 * It then clears the "eventDefinitions" preferences file and sets the customer config stale time
 * to 0. The Boolean passed to LogoutScreenActivity.postLogout is true when either kind of unsynced
 * data was found.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.welvavex.fsm.fieldmaster.activity.LogoutScreenActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;

import java.util.List;

public class LogoutAsyncTask extends AsyncTask<String, Void, Boolean> {

	private LogoutScreenActivity logoutScreenActivity;

	public LogoutAsyncTask(LogoutScreenActivity logoutScreenActivity) {
		this.logoutScreenActivity = logoutScreenActivity;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean loggedOut = false;
		try {
			DelegateTimeSheetAPI instance = DelegateTimeSheetAPI.getInstance();
			long[] ids = instance
					.getUnSyncedDataAsIds(null);
			if (ids != null && ids.length > 0) {
				// The flag is set before posting, so the result is still true if the post throws.
				loggedOut = true;
				System.out.println("LogoutAsyncTask ids " + ids);
				instance.postTimesheetEvents();
			}
			List unSyncedTaskProgression = DelegateTaskAPI.getInstance().getTaskProgressionUnsyncedList();
			System.out.println("LogoutAsyncTask taskProgressionUnsyncedList "
					+ unSyncedTaskProgression);
			if (unSyncedTaskProgression != null
					&& unSyncedTaskProgression.size() > 0) {
				loggedOut = true;
				DelegateTaskAPI
						.getInstance().syncTaskEvents(-1, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This separate try block means the preference cleanup still runs when the sync step
		// failed.
		try {
			SharedPreferences cdefPrefs = new ObscuredSharedPreferences(
					ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext()
					.getSharedPreferences("eventDefinitions",
							Context.MODE_PRIVATE));
			SharedPreferences.Editor cdefPrefsEditor = cdefPrefs.edit();
			// clear() removes every key in the eventDefinitions file, and commit writes that
			// change at once.
			cdefPrefsEditor.clear().commit();
			
			//This is to ensure that the customer definitions are fetched from the server when you relogin to the app
			SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider
					.getContext(), PreferenceManager
					.getDefaultSharedPreferences(ApplicationContextProvider
					.getContext()));
			// This writes to the obscured default preferences, not to the eventDefinitions file
			// cleared above.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(MainMenuActivity.customerConfigStaleTimePreference, 0);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loggedOut;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		logoutScreenActivity.postLogout(result);
	}
}
