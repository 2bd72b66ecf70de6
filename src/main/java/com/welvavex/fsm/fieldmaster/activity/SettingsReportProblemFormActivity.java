/*
 * Runs the report-a-problem form. Contact, phone and email are prefilled from the stored employee
 * record, and the component passed in the launching intent is shown on every resume. Send follows
 * the same dialog flow as the feedback screen: OK logs an analytics event, builds a Feedback of
 * type "Problem", and hands it to DelegateFeedbackAPI and closes only when the problem notes are
 * not blank. The contact details sent are whatever the fields hold when OK is pressed. A receiver
 * registered between onStart and onStop logs the result broadcast on RETURN_ACTION.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.feedback.DelegateFeedbackAPI;
import com.welvavex.fsm.fieldmaster.service.feedback.to.Components;
import com.welvavex.fsm.fieldmaster.service.feedback.to.Feedback;

import java.util.Date;

/**
 * Provides implementation for SettingsReportProblemFormActivity Screen.
 */
public class SettingsReportProblemFormActivity extends AppCompatActivity  {

	EditText contactEditText;
	EditText phoneEditText;
	EditText mailEditText;
	EditText problemNotes;
	ImageView componentImage;
	TextView componentTextView;
	Button sendReportButton;
	Toolbar toolBar;
	String subComponentName = null;
	/**
	 * Filled from the "componentName" extra each time updateComponentImageAndName runs.
	 */
	String componentName;
	private FirebaseAnalytics mFirebaseAnalytics;
	/** Callback Action for receiving the feedback result. */
	private static final String RETURN_ACTION = "com.welvavex.reportissue.ActionResult";
    /** Filter contains the events triggered by the service. */
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    /** BroadcastReceiver thats receive the events from the service. */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts without extras are ignored. Otherwise the three result extras are only
            // logged.
            if (intent.getExtras() == null) {
                return;
            }
            Log.printLog(this,"RESULT_ACTION_EXTRA,"+intent.getExtras().get("RESULT_ACTION_EXTRA"));
            Log.printLog(this,"EXCEPTION_RESULT_EXTRA,"+intent.getExtras().get("EXCEPTION_RESULT_EXTRA"));
            Log.printLog(this,"METHOD_EXTRA,"+intent.getExtras().get("METHOD_EXTRA"));
            intent.getExtras().getInt("METHOD_EXTRA");
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reportproblem);

		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.report_issue);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		contactEditText = (EditText) findViewById(R.id.customerEditText);
		phoneEditText = (EditText) findViewById(R.id.phoneText);
		mailEditText = (EditText) findViewById(R.id.emailEditText);
		problemNotes = (EditText) findViewById(R.id.problemnotes);
		componentImage = (ImageView) findViewById(R.id.componentimage);
		componentTextView = (TextView) findViewById(R.id.componentsnameview);
		sendReportButton = (Button) findViewById(R.id.problem_send);
		contactEditText.setBackgroundResource(android.R.drawable.editbox_background);
        phoneEditText.setBackgroundResource(android.R.drawable.editbox_background);
        mailEditText.setBackgroundResource(android.R.drawable.editbox_background);
        problemNotes.setBackgroundResource(android.R.drawable.editbox_background);
        // Same key the feedback screen reads. An empty stored value gives no Employee, so the
        // fields stay blank.
        final String ENCRYPTED_KEY = "Employee";
		ObscuredSharedPreferences encrypedPrefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		String empdetails = encrypedPrefs.getString(ENCRYPTED_KEY, "");
		Employee employee = new Gson().fromJson(empdetails, Employee.class);
		// Prefilling is only a default: the user may edit these fields, and the edited text is
		// what getFeedbackDetails sends.
		if (null != employee) {
			contactEditText.setText(employee.getDisplayName());
			phoneEditText.setText(employee.getPhoneNumber());
			mailEditText.setText(employee.getEmailId());
		}
        
		sendReportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsReportProblemFormActivity.this, R.style.WelvavexDialog));
				// Whitespace-only notes count as empty and show the alert instead of the thanks
				// message.
				if (problemNotes.getText().toString().trim().length() > 0) {
					builder.setMessage(R.string.reportproblem_thank).setTitle(
							R.string.thanks);
				} else {
					builder.setMessage(R.string.description_not_provided)
							.setTitle(R.string.alert);
				}
				// The analytics event is logged on every OK, whichever message the dialog showed.
				builder.setPositiveButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Bundle params = new Bundle();
								params.putString("category", "Report Issue");
								params.putString("action", "Button Pressed");
								params.putString("label", "Report");
								mFirebaseAnalytics.logEvent("button_pressed", params);
								Feedback objFeed = getFeedbackDetails();
								// Sends only when notes are present, after the Feedback has
								// already been built.
								if (problemNotes.getText().toString().trim().length() > 0) {
									DelegateFeedbackAPI.getInstance(RETURN_ACTION).sendFeedback(objFeed);
									finish();
								}
							}

						});
				builder.create().show();
			}
		});

	}

	/**
     * Get Feedback Details.
     * @return Feedback
     */
	private Feedback getFeedbackDetails() {
        final String ENCRYPTED_KEY = "Employee";
        ObscuredSharedPreferences encrypedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        String empdetails = encrypedPrefs.getString(ENCRYPTED_KEY, "");
        Employee employee = new Gson().fromJson(empdetails, Employee.class);					
        final Feedback objFeed = new Feedback();
        // Name, phone and email come from the editable fields here, unlike the feedback screen,
        // which takes them from the stored employee.
        objFeed.setDisplayName(contactEditText.getText().toString());
        // Exactly one component is sent: the label shown on screen, such as "[Engine] Filter". It
        // is empty if no component extra arrived.
        final String[] components=new String[]{componentTextView.getText().toString()};
        if(null != employee)
        objFeed.setPersonId((int) employee.getResourceId());
        // Without an employee, the sensor id is sent as 0 while the person id and sensor name are
        // left unset.
        objFeed.setSensorId((int) (null !=employee ? employee.getDeviceId():0)) ;
        if(null != employee)
        objFeed.setSensorName(employee.getDeviceLabel());
        objFeed.setPhoneNumber(phoneEditText.getText().toString());
        objFeed.setEmailId(mailEditText.getText().toString());
        objFeed.setAppId(getString(R.string.appid));
        objFeed.setAppName(getString(R.string.app_name));
        objFeed.setAppVersion(getAppVersion());
        objFeed.setAppNotes("");
        // "Problem" separates these reports from the feedback screen's "Feedback" submissions.
        objFeed.setType("Problem");
        objFeed.setOccuredDate(new Date());
        objFeed.setIssueDescription(problemNotes.getText().toString());
        objFeed.setFeedbackNotes("");
        objFeed.setComponents(components);
        objFeed.setDeviceType(android.os.Build.BRAND);
        final String manufacturer = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;
        // The maker is prefixed only when the model does not already start with it, then the
        // result is upper-cased. For example, "Acme" plus "X1" gives "ACME X1".
        if (model.startsWith(manufacturer)) {
        	objFeed.setDeviceModel(model.toUpperCase());
        } else {
            final String temp = manufacturer + " " + model;
            objFeed.setDeviceModel(temp.toUpperCase());
        }
        objFeed.setOsName("Android");
        objFeed.setOsVersion(android.os.Build.VERSION.RELEASE);
		return objFeed;
	}

	/**
	 * Method to get App Version.
	 * @return application version
	 */
	private String getAppVersion() {
		// On a failed lookup the stack trace is printed and an empty version string is returned.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(null != pInfo)
			return pInfo.versionName;
		else
			return "";
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Each registration is matched by the unregister in onStop. RECEIVER_NOT_EXPORTED keeps
		// other apps' broadcasts out.
		registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Done on every resume rather than once, so the view is refilled from the launching intent
		// each time the screen comes back.
		updateComponentImageAndName();
		GPSTracker.getInstance().startTracking();
	}
	/**
	 * Displays the image and name of the component passed in the intent extras.
	 */
	private void updateComponentImageAndName() {
        Components objComponents = null;
        Bundle bd = getIntent().getExtras();
		if(bd!= null){
			// The chosen component arrives as a Parcelable under "component". Without extras
			// nothing is shown and both views keep their layout defaults.
			objComponents = bd.getParcelable("component");
			componentName  = bd.getString("componentName");
		}
		if (objComponents != null) {
			// When a main component is named, it is shown in brackets first, so main "Engine" with
			// component "Filter" reads "[Engine] Filter".
			if (objComponents.getMainComponentName() != null) {
				componentTextView.setText("[" + objComponents.getMainComponentName() + "] "
						+ objComponents.getComponentName());
			} else {
				componentTextView.setText(objComponents.getComponentName());
			}
		}
		if(objComponents != null){
	    	// The drawable is found by the name the component carries. getIdentifier returns 0
	    	// when no drawable has that name.
	    	int screenImage = getResources().getIdentifier(objComponents.getComponentImage() , "drawable", getPackageName());
	    	componentImage.setImageResource(screenImage);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow just closes the form, and nothing is sent.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Schedules the GPS stop instead of stopping at once, pairing with startTracking in
		// onResume.
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}
}
