/*
 * Runs first on launch, waits a fixed delay on a blank splash layout, then picks one next screen
 * and finishes itself. The delayed runnable is posted in onCreate and removed in onDestroy, so it
 * fires only while the splash is still alive.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.SettingsManager;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

/**
 * The launcher: shows the splash, then opens the EULA screen until the EULA is accepted, the main
 * menu while the user is still signed in, or else the login screen.
 */
public class SplashActivity extends AppCompatActivity {

	private static final long SPLASH_TIME_MS = 1500;

	/**
	 * Bound to the main looper so that the runnable starts the next activity on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable openNextScreen = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(SplashActivity.this, nextScreen()));
			// Finishing the splash keeps Back on the next screen from coming back here.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handler.postDelayed(openNextScreen, SPLASH_TIME_MS);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops a splash that is left before 1500 ms from opening a
		// screen afterwards.
		handler.removeCallbacks(openNextScreen);
		super.onDestroy();
	}

	/**
	 * The EULA check comes first, so the login flag is read only once the EULA is accepted; an
	 * absent flag counts as signed out.
	 */
	private Class<?> nextScreen() {
		if (!SettingsManager.isEUlaAccepted(this)) {
			return EulaActivity.class;
		}
		SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		return prefs.getBoolean(LoginActivity.IS_LOGGED_IN, false) ? MainMenuActivity.class : LoginActivity.class;
	}
}
