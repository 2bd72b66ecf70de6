/*
 * Checks the stored session each time an activity resumes, except on the EULA, login, splash,
 * logout and login-help screens. If the preferences say nobody is logged in, the activity is
 * replaced by the login screen. If they say someone is logged in but the active account's name is
 * missing or differs from the stored user name, it is replaced by the logout screen. All other
 * lifecycle callbacks do nothing.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welvavex.fsm.fieldmaster.activity.EulaActivity;
import com.welvavex.fsm.fieldmaster.activity.LoginActivity;
import com.welvavex.fsm.fieldmaster.activity.LoginHelpActivity;
import com.welvavex.fsm.fieldmaster.activity.LogoutScreenActivity;
import com.welvavex.fsm.fieldmaster.activity.SplashActivity;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.FMAccountManager;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks{
	private static final int REQUEST_CODE_LOGOUT_AND_LOGIN = 1;

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		System.out.println("Activity onResume - "+activity);
		verifyLoginStatus(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	protected void verifyLoginStatus(Activity currentActivity) {
		// These screens are where a session starts or ends; checking them would, for example, make
		// a logged-out login screen launch itself again.
		if(!(currentActivity instanceof EulaActivity
				|| currentActivity instanceof LoginActivity
				|| currentActivity instanceof SplashActivity 
				|| currentActivity instanceof LogoutScreenActivity 
				|| currentActivity instanceof LoginHelpActivity)){
			SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
			Account activeAccount = FMAccountManager.getActiveAccount();
			System.out.println(" activeAccount - " + activeAccount);
			String userName = null;
			if (activeAccount != null) {
				userName = activeAccount.name;					
			}
			// A missing flag counts as logged out, and a missing stored name is null, which no
			// account name equals.
			boolean isLoggedIn = prefs.getBoolean("IS_LOGGED_IN", false);
			String currentUserName = prefs.getString("userName", null);
			System.out.println(" currentUserName - " + currentUserName+", userName - "+userName + ", isLoggedIn - " + isLoggedIn);
			if(isLoggedIn){
				// Stored user A with active account B goes to the logout screen, and so does a
				// logged-in state with no active account at all.
				if(userName == null || !userName.equals(currentUserName)){
					System.out.println(" differentACtiveUser - "+userName);
					currentActivity.startActivity(new Intent(currentActivity,LogoutScreenActivity.class));
					// finish removes the checked activity so Back cannot return to it.
					currentActivity.finish();					
				}
			}else{
				currentActivity.startActivity(new Intent(currentActivity, LoginActivity.class));
				currentActivity.finish();
			}
		}
	}
}
