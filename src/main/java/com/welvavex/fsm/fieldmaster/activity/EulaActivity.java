/*
 * Shows the license page from the app's assets and records acceptance. loadEulaPage loads
 * eula_us.html for the en_US locale and eula.html otherwise into the WebView behind a progress
 * dialog. onClick handles the two buttons by id. Accept stores acceptance through SettingsManager
 * and opens LoginActivity, adding the active account's name and decrypted password as extras when
 * an account exists. Cancel just closes the screen. Back is ignored, so the screen can only be
 * left through one of the buttons.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.SettingsManager;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.FMAccountManager;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.io.File;
import java.util.Locale;

public class EulaActivity extends AppCompatActivity {

	private final String TAG = "EulaActivity";
	private Button btn_accept;
	private Button btn_cancel;
	private TextView tvTitle;
	private WebView mVwEula = null;
	private final String stLocale = "en";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula_screen);

		tvTitle = (TextView) findViewById(R.id.titletext);
		Typeface robotoFont = tvTitle.getTypeface();
		tvTitle.setTypeface(robotoFont, Typeface.BOLD);

		btn_accept = (Button) findViewById(R.id.disclaim_accept);
		btn_cancel = (Button) findViewById(R.id.disclaim_cancel);
		btn_accept.setTypeface(robotoFont, Typeface.BOLD);
		btn_cancel.setTypeface(robotoFont, Typeface.BOLD);
		mVwEula = (WebView) findViewById(R.id.disclaim_text);

		loadEulaPage();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Left empty so the back key cannot dismiss the license screen.
	 */
	@Override
	public void onBackPressed() {
		
	}

	public void loadEulaPage(){

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getText(R.string.loading));

		// The thread only posts work back to the UI thread, so showing the dialog and loading the
		// page both run on the main thread.
		final Thread loadEula  = new Thread() {
			@Override
			public void run() {
				EulaActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Locale current =  getResources().getConfiguration().locale;
						dialog.show();
						if (dialog.isShowing()) {

							// US locale gets its own EULA page
							String urlEN= "file:///android_asset/en"+File.separator+"eula.html";
							String urlUS= "file:///android_asset/en"+File.separator+"eula_us.html";
							String path;
							// Compares the whole locale string, so only exactly en_US gets the US
							// page; en_GB or plain en get eula.html.
							if (current.toString().equalsIgnoreCase("en_US")){
								path = urlUS;
							} else {
								path = urlEN;
							}
							
							mVwEula.loadUrl(path);
							// WebView.loadUrl returns before the page has loaded, so the dialog
							// closes as soon as loading starts.
							dialog.dismiss();
						}
					}

				});
			}
		};
		loadEula.start();

	}
				
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.disclaim_accept:
		{
			// Acceptance is stored before the login screen is opened.
			SettingsManager.storeEUlaAccepted(true, this);
			
			new ObscuredSharedPreferences(
					ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
			AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
			Account mAccount = FMAccountManager.getActiveAccount();
		    
		    Intent i = new Intent(EulaActivity.this, LoginActivity.class);

		    // Without an active account LoginActivity starts with no extras.
		    if(mAccount != null) {

		    	String mUsername = mAccount.name;
			    String mPassword = accountManager.getPassword(mAccount);
			    i.putExtra("com.welvavex.fsm.techapp.extra.USERNAME", mUsername);
			    // The password stored with the account goes through
			    // ObscuredSharedPreferences.decrypt before it is added as an extra.
			    i.putExtra("com.welvavex.fsm.techapp.extra.PASSWORD", ObscuredSharedPreferences.decrypt(mPassword));

		    }
		    
		    startActivity(i);
		    // Finishing removes this screen, so back from the login screen does not return here.
		    finish();
		}	
		break;
		
		case R.id.disclaim_cancel:
		{
			finish();
		}
		break;
		}
	}
}
