/*
 * Runs the feedback screen, which has one standalone rating group, a list of rated questions built
 * from the feedbackArray string resource, and a free-text comment box. Pressing Send opens a
 * dialog. If a comment was written, the dialog thanks the user; if not, it warns them. Pressing OK
 * logs an analytics event and builds a Feedback from the stored employee record, the checked
 * answers, and app and device details. The Feedback is handed to DelegateFeedbackAPI, and the
 * screen closed, only when the comment is not blank. Between onStart and onStop a receiver listens
 * for the result broadcast on RETURN_ACTION and only logs it. GPS tracking is started on resume
 * and a stop is scheduled on pause.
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
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.SettingsFeedbackArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.feedback.DelegateFeedbackAPI;
import com.welvavex.fsm.fieldmaster.service.feedback.to.Feedback;

import java.util.Date;

/**
 * Provides the implementation for SettingsFeedbackActivity.
 */
public class SettingsFeedbackActivity extends AppCompatActivity  {
    /** Callback Action for receiving the feedback result. */
    private static final String RETURN_ACTION = "com.welvavex.sendfeedback.ActionResult";
    /**
     * View fields are looked up in onCreate, except radioButton, answerRadioGroup,
     * questionTextView and firstQuestionRadioButton, which getFeedbackDetails reassigns on every
     * send.
     */
    Toolbar toolBar;
    ListView listView;
    RadioButton radioButton = null;
    RadioGroup answerRadioGroup;
    RadioButton firstQuestionRadioButton = null;
    RadioButton excellentRadioButton = null;
    RadioButton goodRadioButton = null;
    RadioButton badRadioButton = null;
    /**
     * The first question lives outside the list, so its answer is read from this group and always
     * becomes component entry "1=".
     */
    RadioGroup answerRadioGroup1;
    TextView questionTextView;
    EditText commentsEditText;
    Button sendFeedbackButton;
    /**
     * Created in onCreate and used only when the dialog's OK button is pressed.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /** Filter contains the events triggered by the service. */
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    /** BroadcastReceiver thats receive the events from the service. */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A result broadcast without extras is ignored. Otherwise the result, exception and
            // method extras are written to the log and the screen is left unchanged.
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
        setContentView(R.layout.activity_feedback);
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        // getSupportActionBar only returns this toolbar's bar because setSupportActionBar has
        // already run.
        setSupportActionBar(toolBar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.feedback);
        listView = (ListView) findViewById(R.id.list);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Resources res = getResources();
        // Each entry becomes one list row, so the array length is the row count that
        // getFeedbackDetails walks.
        String[] feedbacklist = res.getStringArray(R.array.feedbackArray);
        commentsEditText = (EditText) findViewById(R.id.feedbacknotes);
        sendFeedbackButton = (Button) findViewById(R.id.feedback_send);
        commentsEditText.setBackgroundResource(android.R.drawable.editbox_background);

        answerRadioGroup1 = (RadioGroup) findViewById(R.id.answer_radio_group1);
        SettingsFeedbackArrayAdapter adapter = new SettingsFeedbackArrayAdapter(SettingsFeedbackActivity.this, feedbacklist);
        listView.setAdapter(adapter);
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SettingsFeedbackActivity.this,R.style.WelvavexDialog));
                // Trimming makes a comment of only spaces count as empty, which shows the
                // "description not provided" alert instead of the thanks message.
                if (commentsEditText.getText().toString().trim().length() > 0) {
                    builder.setMessage(R.string.feedback_thank).setTitle(R.string.thanks);
                } else {
                    builder.setMessage(R.string.description_not_provided).setTitle(R.string.alert);
                }
                // Both dialog variants share this OK handler. The analytics event is logged on
                // every OK, but sending happens only when the comment is non-blank.
                builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        params.putString("category", "Feedback");
                        params.putString("action", "Button Pressed");
                        params.putString("label", "Send");
                        mFirebaseAnalytics.logEvent("button_pressed", params);
                        // The Feedback is built before the comment check, so all answers are read
                        // even when nothing is sent.
                        Feedback objFeed = getFeedbackDetails();
                        if (commentsEditText.getText().toString().trim().length() > 0) {
                            // Passing RETURN_ACTION makes the service's result broadcast match
                            // mFilter. finish closes the screen right after the hand-off without
                            // waiting for that result.
                            DelegateFeedbackAPI.getInstance(RETURN_ACTION).sendFeedback(objFeed);
                            finish();
                        }
                    }
                });
                builder.create().show();
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps reaching this receiver. Each
        // registration here is matched by the unregister in onStop.
        registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * get the details of feedback.
     * @return Feedback
     */
    private Feedback getFeedbackDetails() {
        // Uses the same preference key as the report form. If nothing is stored, the empty default
        // yields no Employee, so every employee field below is guarded by a null check.
        final String ENCRYPTED_KEY = "Employee";
        ObscuredSharedPreferences encrypedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        String empdetails = encrypedPrefs.getString(ENCRYPTED_KEY, "");
        Employee employee = new Gson().fromJson(empdetails, Employee.class);
        final Feedback objFeed = new Feedback();
        if (null != employee)
            objFeed.setDisplayName(employee.getDisplayName());
        //get the count of listview
        int count = listView.getAdapter().getCount();
        // Slot 0 holds the standalone question and slots 1..count hold the list rows. For example,
        // 4 rows give an array of 5 entries, numbered "1=" to "5=".
        String[] components = new String[count + 1];
        firstQuestionRadioButton = (RadioButton) findViewById(answerRadioGroup1.getCheckedRadioButtonId());
        // Each entry is the question number, "=", and the visible label of the checked button, not
        // its id.
        components[0] = "1=" + firstQuestionRadioButton.getText().toString();
        for (int i = 0; i < count; i++) {
            // Each row is bound afresh, so rows scrolled off screen are read too; the adapter
            // checks the answer it keeps for that question.
            View parentView = listView.getAdapter().getView(i, null, listView);
            questionTextView = (TextView) parentView.findViewById(R.id.feedback_question);
            answerRadioGroup = (RadioGroup) parentView.findViewById(R.id.answer_radio_group);
            radioButton = (RadioButton) parentView.findViewById(answerRadioGroup.getCheckedRadioButtonId());
            // Row i is numbered i + 2 because number 1 is taken by the standalone question, so row
            // 0 produces "2=" followed by its checked label.
            components[i + 1] = (i + 2) + "=" + radioButton.getText().toString();
        }
        if (null != employee) {
            objFeed.setPersonId((int) employee.getResourceId());
            objFeed.setSensorId((int) employee.getDeviceId());
            objFeed.setSensorName(employee.getDeviceLabel());
            objFeed.setPhoneNumber(employee.getPhoneNumber());
            objFeed.setEmailId(employee.getEmailId());
        }
        objFeed.setAppId(getString(R.string.appid));
        objFeed.setAppName(getString(R.string.app_name));
        objFeed.setAppVersion(getAppVersion());
        objFeed.setAppNotes("");
        // The type "Feedback" separates these submissions from the report form, which sends
        // "Problem". The notes fields are sent empty.
        objFeed.setType("Feedback");
        objFeed.setOccuredDate(new Date());
        objFeed.setIssueDescription(commentsEditText.getText().toString());
        objFeed.setFeedbackNotes("");
        objFeed.setComponents(components);
        objFeed.setDeviceType(android.os.Build.BRAND);
        final String manufacturer = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;
        // The maker is added in front only when the model name does not already start with it. For
        // example, maker "Acme" with model "X1" gives "ACME X1", while model "Acme X1" stays "ACME
        // X1".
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
     * Reads versionName for this app's own package. If the lookup throws, the stack trace is
     * printed and an empty version is sent instead.
     */
    private String getAppVersion() {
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
    public void onResume() {
        super.onResume();
        // onResume and onPause pair up: tracking starts whenever this screen is in front, and a
        // stop is only scheduled when it leaves.
        GPSTracker.getInstance().startTracking();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up arrow simply closes this screen and returns to whichever screen opened
        // it.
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
        GPSTracker.getInstance().scheduleStopGPSTracking();
    }
}
