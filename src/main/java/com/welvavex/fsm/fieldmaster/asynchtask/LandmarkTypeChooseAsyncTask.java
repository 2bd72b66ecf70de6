/*
 * Refreshes the landmark type list in the background when LandmarkTypeChooseActivity's stale check
 * asks for it. It fetches the types, sorts them by name, and saves them as Gson JSON under
 * "LandmarksType". It then stamps the activity's call time. Any exception's message becomes the
 * result. onPostExecute hides progress and either shows that message or, if not cancelled, calls
 * activity.init().
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.activity.LandmarkTypeChooseActivity;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.landmark.DelegateLandmarkAPI;
import com.welvavex.fsm.fieldmaster.service.landmark.to.LandmarkTypeResult;

import java.util.ArrayList;
import java.util.Collections;

public class LandmarkTypeChooseAsyncTask extends AsyncTask<String, Integer, String> {

	private LandmarkTypeChooseActivity activity = null;

	public LandmarkTypeChooseAsyncTask(LandmarkTypeChooseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showProgress(true);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			Gson gson = new GsonBuilder().create();
			// When the stale check says no call is needed, the background step does nothing and
			// returns null, so the activity goes straight to init.
			if (LandmarkTypeChooseActivity.isAllServerCallNeeded()) {
				SharedPreferences prefs = new ObscuredSharedPreferences(
						ApplicationContextProvider.getContext(),
						PreferenceManager
								.getDefaultSharedPreferences(ApplicationContextProvider
										.getContext()));
				SharedPreferences.Editor editor = prefs.edit();
				// Starting from a blank value makes the check below fetch from the server
				// whenever the stale check passed. The stored list stays until a new one is written.
				String landmarkTypeJSON = "";
				if (landmarkTypeJSON == null || landmarkTypeJSON.length() == 0) {
					ArrayList<LandmarkTypeResult> landmarkTypes = DelegateLandmarkAPI
							.getInstance().getLandmarkTypes();
					Collections.sort(
							landmarkTypes,
							LandmarkTypeResult.getNameComparator());
					landmarkTypeJSON = gson.toJson(landmarkTypes);
					editor = prefs.edit();
					editor.putString("LandmarksType", landmarkTypeJSON);
					editor.commit();
				}
				// The timestamp is reached only after the fetch and commit succeed; if either
				// throws, the next run tries again.
				LandmarkTypeChooseActivity.setAllServerCallTime();
			}
		} catch (Exception ex) {
			// If the exception has no message, null is returned and onPostExecute treats the run
			// as a success, calling init.
			return ex.getMessage();
		}
		return null;
	}

	@Override
	public void onPostExecute(String errMsg) {
		activity.showProgress(false);
		if (errMsg != null && errMsg.length() != 0)
			ExceptionUtil.showErrorInfo(activity, errMsg);
		else if (!isCancelled())
			activity.init();
	}
}
