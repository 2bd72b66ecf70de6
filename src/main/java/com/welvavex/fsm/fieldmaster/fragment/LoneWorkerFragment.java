/*
 * Runs the lone-worker countdown screen. The user picks a duration and confirms it, and the
 * fragment asks DelegateLoneWorkerAPI to create, extend, delete or trigger an alarm on the server.
 * The answer comes back as a broadcast on RETURN_ACTION, which serviceReceiver handles. Success
 * handlers store the running state (start time, duration text, total seconds and the acknowledged
 * flag) in the obscured preferences and start timerTask, which ticks once a second to update the
 * countdown text and progress bars. On resume, restoreTimer rebuilds the remaining time from those
 * stored values. When the countdown reaches zero, or the stored deadline has already passed,
 * loneWorkerDefaultState clears the stored job and the screen, and the alarm-triggered activity
 * opens.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerActivity;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerAlarmTriggeredActivity;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerSettingsActivity;
import com.welvavex.fsm.fieldmaster.common.DialogHelper;
import com.welvavex.fsm.fieldmaster.common.TimeCalculator;
import com.welvavex.fsm.fieldmaster.loneworker.DelegateLoneWorkerAPI;
import com.welvavex.fsm.fieldmaster.receiver.LoneWorkerAlarmHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.LoneWorkerAlarmPlayingService;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * All buttons and tappable views found in initializeUIComponents register this fragment as their
 * listener, so one onClick method dispatches every tap by view id.
 */
public class LoneWorkerFragment extends Fragment implements View.OnClickListener {

    View view;
    TextView textView;
    EditText duration;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment.
     * timerTask is posted here, so the countdown fields are only changed on that thread.
     */
    Handler handler = new Handler();
    /**
     * Built once in onCreate by createTimerTask. It reposts itself every second until the
     * countdown reaches zero.
     */
    Runnable timerTask;
    ProgressBar progressBar;
    Button dismissAlarmButton, updateAlarmButton;
    Toolbar toolBar;
    LoneWorkerActivity activity;
    boolean isGroupExpanded = false;
    LoneWorkerAlarmHelper loneWorkerAlarmHelper;
    /**
     * Filled in onCreate. The three resource labels in it also serve as the keys of
     * audibleAlertAlarmSettingJson, so their order (vibration, one-minute alert, additional alert)
     * matters.
     */
    public static ArrayList<String> settingsList;
    /**
     * Static, so every instance in the process shares it. loadAudibleAlertAlarmSettingsStatus
     * fills it only while it is still null.
     */
    public static JSONObject audibleAlertAlarmSettingJson;
    ImageView alarmImage;
    GPSTracker gpsListener;
    Runnable timeoutTask;
    final int alarmSettingsMenuItemId = 1;

    final int RESET = 1;
    /**
     * The create picker lists 5 to 120 minutes in steps of 5, which is 24 entries.
     */
    final int LONE_WORKER_CREATE_TIMER_MIN_VALUE = 5;
    final int LONE_WORKER_CREATE_TIMER_MAX_VALUE = 120;//minutes

    /**
     * The extension picker lists 5 to 60 minutes in steps of 5, which is 12 entries.
     */
    final int LONE_WORKER_UPDATE_TIMER_MIN_VALUE = 5;
    final int LONE_WORKER_UPDATE_TIMER_MAX_VALUE = 60;//minutes

    final int LONE_WORKER_TIMER_INC_STEP_SIZE = 5;
    /**
     * The channel createNotification posts on. That notification uses id 101, and onCreateView
     * cancels the same id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Passed to DelegateLoneWorkerAPI.getInstance and used as the action of intentFilter, so API
     * responses tagged with it reach serviceReceiver.
     */
    public static final String RETURN_ACTION = "LONE_WORKER_RETURN_ACTION";

    /**
     * Remaining countdown time. displayDuration decrements it each tick and timerTask triggers the
     * alarm when all three reach zero.
     */
    int hrs = 0, mins = 0, secs = 0;//Activating
    /**
     * The extension chosen in the extension dialog. It only replaces hrs, mins and secs after the
     * server confirms the update.
     */
    int uhrs = 0, umins = 0, usecs = 0;//Extending
    /**
     * Copy of the countdown taken when an extension is chosen. loneWorkerDefaultState clears it.
     */
    int prevHrs = 0, prevMins = 0, prevSecs = 0;//Extending

    /**
     * Spinner shown while a manual trigger request is waiting for its TRIGGER_ALARM broadcast.
     */
    ProgressDialog dialog;
    Handler loneWorkerRemainderHandler = new Handler();
    Runnable loneWorkerRemainderTask;
    Context context;

    /**
     * Tells displayDuration to skip the decrement on the first tick after a start or restore, so
     * the full or restored remaining time is shown first.
     */
    boolean isFirstIteration = false;
    /**
     * All persisted lone-worker state lives in this wrapper around the private preference file. It
     * is built when the fragment is constructed, so ApplicationContextProvider must already hold a
     * context by then.
     */
    SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
    /**
     * One editor is shared by every method. Each batch of puts ends with commit, which writes
     * synchronously before the next step runs.
     */
    SharedPreferences.Editor editor = pref.edit();
    Handler timeoutHandler = new Handler();
    TextView timerDefaultText;
    /**
     * Sent as the reason text with the create request.
     */
    String loneWorkerReason = "lone worker timer";
    String loneStopWorkerReason = "Work finished";
    String loneCancelWorkerReason = "Cancelled lone worker timer";

    String notificationMsg;
    /**
     * Seconds elapsed in the current run. It drives the dynamic progress bar, whose maximum is the
     * total duration in seconds.
     */
    int progressSecs = 0;
    boolean isCreatedOnNotification = false;

    IntentFilter connectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    ConnectivityManager mConnMan;
    TextView timerHelperText;
    ImageView internetConnectionSymbol;
    ProgressBar durationDynamicProgressBar;
    ProgressBar durationStaticProgressBar;
    RelativeLayout settingsLayout;
    RelativeLayout timerView;
    LinearLayout setAlarmview;
    LinearLayout dismissAndUpdateAlarmView;
    Button triggerAlarmButton;
    Button cancelButton;
    Button requestButton;
    AlertDialog dismissDialog = null;

    /**
     * Preference keys. JOB_NAME and JOB_GROUP address the server alarm in the update, delete and
     * trigger calls, and loneWorkerDefaultState sets all three of these keys to null.
     */
    public static String JOB_NAME = "JOB_NAME";
    public static String JOB_GROUP = "JOB_GROUP";
    public static String NEXT_FIRE_TIME = "NEXT_FIRE_TIME";
    public static String UPDATE_SUCCESS = "UPDATE_SUCCESS";
    public static final String LONE_WORKER_PREF_STRING = "LONE_WORKER_PREF_STRING";
    /**
     * Matches only RETURN_ACTION broadcasts. It is registered with serviceReceiver in onResume.
     */
    IntentFilter intentFilter = new IntentFilter(RETURN_ACTION);
    SimpleDateFormat dateFormat = new SimpleDateFormat("H:m:s");
    /**
     * Length of the duration just picked, in seconds; 90 minutes gives 5400. On success it is
     * stored as durationTotalSec and becomes the maximum of both progress bars.
     */
    int totalSec;

    /**
     * Dispatches on the METHOD_EXTRA integer. The payload of each response is the RESULT_ID
     * string, read separately in each case.
     */
    BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent receiverdintent) {
            Bundle bundle = receiverdintent.getExtras();
            int method = bundle.getInt("METHOD_EXTRA");
            switch (method) {
                case DelegateLoneWorkerAPI.BackgroundMethods.CREATE_ALARM://Create alarm response
                    System.out.println("***Create alarm response broadcast");
                    String createResult = receiverdintent.getExtras().getString("RESULT_ID");
                    try {

                        // A non-null result must be JSON with a numeric nextFireTime. Bad JSON or
                        // a missing key throws a JSONException and goes to the failure path, as
                        // does any exception from the success handler.
                        if (createResult != null) {
                            JSONObject jobj = new JSONObject(createResult);

                            // String.valueOf on a double uses exponent notation from 10^7 upward,
                            // so a value such as 1.5E9 is stored as "1.5E9", not as a plain
                            // integer string.
                            editor.putString(NEXT_FIRE_TIME, String.valueOf(jobj.getDouble("nextFireTime")));
                            editor.commit();
                            actionOnSuccessfulAlarmActivation(true);

                        } else {
                            actionOnUnsuccessfulAlarmActivation();
                        }


                    } catch (Exception e) {
                        actionOnUnsuccessfulAlarmActivation();
                        e.printStackTrace();
                    }
                    break;
                // Same result shape as create. Passing false makes the success handler replace the
                // countdown with the chosen extension instead of the created duration.
                case DelegateLoneWorkerAPI.BackgroundMethods.UPDATE_ALARM: //Update alarm response
                    System.out.println("***Update alarm response broadcast");
                    String updateResult = receiverdintent.getExtras().getString("RESULT_ID");
                    try {
                        if (updateResult != null) {
                            JSONObject jobj = new JSONObject(updateResult);
                            editor.putString(NEXT_FIRE_TIME, String.valueOf(jobj.getDouble("nextFireTime")));
                            editor.commit();
                            actionOnSuccessfulAlarmActivation(false);
                        } else {
                            try {
                                actionOnUnsuccessfulAlarmUpdation();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        actionOnUnsuccessfulAlarmUpdation();
                    }
                    break;
                // Only the exact text SUCCESS counts as a deletion. A null result throws inside
                // the try, and the catch treats it as a failed deletion.
                case DelegateLoneWorkerAPI.BackgroundMethods.DELETE_ALARM: //Delete alarm response
                    System.out.println("***Update alarm response broadcast");
                    String deleteResult = receiverdintent.getExtras().getString("RESULT_ID");
                    try {
                        if (deleteResult.equals("SUCCESS")) {
                            actionOnSuccessfulAlarmDeletion();
                        } else {
                            actionOnUnsucessfulAlarmDeletion();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        actionOnUnsucessfulAlarmDeletion();
                    }
                    break;
                // Only the exact text SUCCESS counts. On success the spinner is closed, the
                // trigger time is stored, the screen is reset and the alarm-triggered activity
                // opens.
                case DelegateLoneWorkerAPI.BackgroundMethods.TRIGGER_ALARM: //Trigger alarm response
                    System.out.println("***Update alarm response broadcast");
                    String triggerResult = receiverdintent.getExtras().getString("RESULT_ID");
                    try {

                        if (triggerResult.equals("SUCCESS")) {
                            Toast.makeText(context, R.string.alarm_triggerd_successfully, Toast.LENGTH_LONG).show();
                            showProgressDialog(false);
                            // On success the trigger time is recorded as now, replacing the
                            // stored deadline.
                            editor.putLong("lw_alarm_trigger_time", System.currentTimeMillis());
                            editor.commit();
                            // Resetting here clears the job keys and the acknowledged flag, so
                            // restoreTimer will not bring back the countdown when the user
                            // returns.
                            loneWorkerDefaultState();
                            Intent i = new Intent(getActivity(), LoneWorkerAlarmTriggeredActivity.class);
                            startActivity(i);
                        } else {
                            DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_triggering_alarm_error));
                        }
                        // Only a successful trigger ends in the default state; after a failure
                        // the running countdown and the stored job are kept.
                        showProgressDialog(false);
                    } catch (Exception e) {
                        // An exception here, unlike a non-SUCCESS result, also resets the screen
                        // and the stored job after the error dialog.
                        e.printStackTrace();
                        DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_triggering_alarm_error));
                        showProgressDialog(false);
                        loneWorkerDefaultState();
                    }
                    break;
                default:
                    break;
            }


        }
    };

    public LoneWorkerFragment() {

    }

    /**
     * The order matters here. settingsList must exist before loadAudibleAlertAlarmSettingsStatus
     * uses its labels as keys, and timerTask must exist before onResume can post it through
     * restoreTimer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        gpsListener = GPSTracker.getInstance();
        loadSettingsList();
        loadAudibleAlertAlarmSettingsStatus();
        createTimerTask();
        loneWorkerAlarmHelper = new LoneWorkerAlarmHelper();
        // -1 marks a missing value, and 5 is written as the default only the first time.
        if (pref.getInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", -1) == -1) {
            editor.putInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", 5);
            editor.commit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered as not exported, so broadcasts from other apps are not delivered. It is
        // paired with the unregister in onPause, so responses that arrive while paused are not
        // handled here.
        getActivity().registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        GPSTracker.getInstance().startTracking();
        // Runs after the receiver and GPS tracking are started, so a restored countdown and any
        // new request both have them in place.
        restoreTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("****Inside onpause");
        // Must match the register in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(serviceReceiver);
        GPSTracker.getInstance().stopTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("****Inside onstop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks so the runnable no longer updates views after the fragment is
        // destroyed.
        handler.removeCallbacks(timerTask);
    }

    /**
     * Called from the home button in onOptionsItemSelected. It closes the whole host activity.
     */
    public void onBackPressed() {

        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_lone_worker, container, false);
        setHasOptionsMenu(true);

        NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 101 is the alarm-triggered notification from createNotification, so opening this
        // screen clears it.
        notificationManager.cancel(101);


        initializeUIComponents();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // getString on a fragment that is not attached throws, so the item is added only while
        // attached.
        if (isAdded()) {
            menu.add(0, alarmSettingsMenuItemId, 0, getString(R.string.loneworker_settings));
        }

    }

    /**
     * Id 1 opens the settings screen, id 2 resets to the default state without any server call,
     * and home finishes the activity. Every case still falls through to the super call for the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case alarmSettingsMenuItemId:

                Intent alarmSettingsIntent = new Intent(getActivity(), LoneWorkerSettingsActivity.class);
                startActivity(alarmSettingsIntent);

                break;
            case 2:
                loneWorkerDefaultState();
                break;
            case android.R.id.home:
                System.out.println("**Fragment action =bar back clicked");
                onBackPressed();
                break;
        }
        return (super.onOptionsItemSelected(item));

    }

    /**
     * The host must be a LoneWorkerActivity, or the cast throws ClassCastException. After binding
     * the views, it picks the running layout or the idle layout from the stored acknowledged flag.
     */
    private void initializeUIComponents() {
        activity = (LoneWorkerActivity) getActivity();
        toolBar = (Toolbar) view.findViewById(R.id.trimbletoolbar);
        getActivity().setTitle(getString(R.string.lone_worker_activity));
        activity.setSupportActionBar(toolBar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Not cancelable, so the user cannot close it while a trigger request is pending. Only
        // showProgressDialog(false) closes it.
        dialog = new ProgressDialog(getActivity(), R.style.WelvavexDialog);
        dialog.setMessage(getString(R.string.lone_worker_alarm_trigger_msg));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        alarmImage = (ImageView) view.findViewById(R.id.lone_worker_logo);
        timerView = (RelativeLayout) view.findViewById(R.id.timer_progress_view);
        timerView.setOnClickListener(this);
        setAlarmview = (LinearLayout) view.findViewById(R.id.setAlarmView);
        dismissAndUpdateAlarmView = (LinearLayout) view.findViewById(R.id.dismissAndUpdateAlarmView);
        triggerAlarmButton = (Button) view.findViewById(R.id.trigger_now_button);
        triggerAlarmButton.setOnClickListener(this);
        textView = (TextView) view.findViewById(R.id.lone_worker_timer);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        durationDynamicProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_dynamic);
        durationDynamicProgressBar.setVisibility(View.GONE);
        durationStaticProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_static);
        // An idle ring shown full at 10 of 10. A successful activation replaces the maximum with
        // totalSec.
        durationStaticProgressBar.setMax(10);
        durationStaticProgressBar.setProgress(10);
        dismissAlarmButton = (Button) view.findViewById(R.id.lone_worker_dismiss_button);
        dismissAlarmButton.setOnClickListener(this);
        updateAlarmButton = (Button) view.findViewById(R.id.lone_worker_update_button);
        updateAlarmButton.setOnClickListener(this);
        requestButton = (Button) view.findViewById(R.id.lone_worker_requestButton);
        requestButton.setOnClickListener(this);
        timerDefaultText = (TextView) view.findViewById(R.id.timerDefaultText);
        timerDefaultText.setOnClickListener(this);
        duration = (EditText) view.findViewById(R.id.lone_worker_duration);
        // Hidden and not editable. It only holds the h:m:s text set by the pickers, which validate
        // checks and the success handler stores under "duration".
        duration.setText("");
        duration.setFocusable(false);
        duration.setKeyListener(null);
        duration.setVisibility(View.GONE);
        timerHelperText = (TextView) view.findViewById(R.id.timer_helper_text);

        // The acknowledged flag is set on a successful create or update and cleared by
        // loneWorkerDefaultState, so true means an alarm is running. Both blocks branch on it.
        // Together, the running case shows the countdown with dismiss and update, and the idle
        // case shows the default text with the request view.
        if (pref.getBoolean("isLoneworkeracknowledged", false)) {
            dismissAndUpdateAlarmView.setVisibility(View.VISIBLE);
            updateAlarmButton.setEnabled(true);
            dismissAlarmButton.setEnabled(true);
            setAlarmview.setVisibility(View.GONE);
            timerHelperText.setVisibility(View.VISIBLE);


        } else {
            setAlarmview.setVisibility(View.VISIBLE);
            timerHelperText.setVisibility(View.GONE);
            requestButton.setEnabled(true);
            dismissAndUpdateAlarmView.setVisibility(View.GONE);
        }

        if (pref.getBoolean("isLoneworkeracknowledged", false)) {
            setAlarmview.setVisibility(View.GONE);
            timerHelperText.setVisibility(View.VISIBLE);
            dismissAndUpdateAlarmView.setVisibility(View.VISIBLE);
            updateAlarmButton.setEnabled(true);
            dismissAlarmButton.setEnabled(true);
            textView.setVisibility(View.VISIBLE);
            timerDefaultText.setVisibility(View.GONE);
            durationStaticProgressBar.setVisibility(View.VISIBLE);
            durationDynamicProgressBar.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            durationDynamicProgressBar.setVisibility(View.GONE);
            dismissAndUpdateAlarmView.setVisibility(View.GONE);
            timerDefaultText.setVisibility(View.VISIBLE);
            durationStaticProgressBar.setVisibility(View.VISIBLE);
            durationStaticProgressBar.setMax(10);
            durationStaticProgressBar.setProgress(10);
            setAlarmview.setVisibility(View.VISIBLE);
            timerHelperText.setVisibility(View.GONE);


        }

    }

    /**
     * Rebuilds the countdown from the stored start time and duration text. For example, duration
     * "1:30:0" is 5,400,000 ms. If it started 1,200,000 ms ago, the remaining time from
     * TimeCalculator is split on colons into hours, minutes and seconds. With durationTotalSec
     * 5400 and 4200 seconds left, progressSecs becomes 1200.
     */
    private void restoreTimer() {
        if (pref.getBoolean("isLoneworkeracknowledged", false)) {

            Date currentDate = new Date();
            long storedTime = pref.getLong("loneworkerstarttime", 0);
            System.out.println("Lone: loneworkerstarttime inonresume:" + storedTime);
            // With no start time or no duration text stored, hrs, mins and secs keep their values
            // in memory and the countdown is still posted below.
            if (storedTime != 0) {
                System.out.println("Lone: currentTime inonresume:" + currentDate.getTime());
                String dateTimeDiff = TimeCalculator.getDateTimeDifference(storedTime, currentDate.getTime());
                long finaldateTimeDiff = currentDate.getTime() - storedTime;
                String calculatedDuration = null;

                String pref_duration = pref.getString("duration", null);
                if (pref_duration != null) {
                    long defaultMillis = convertTimeToMilliSeconds(pref_duration);
                    // Once elapsed time reaches the stored duration, the deadline has passed. The
                    // screen resets, the triggered activity opens, and the return skips posting
                    // the countdown.
                    if (defaultMillis > finaldateTimeDiff) {
                        pref_duration = TimeCalculator.getDateTimeDifference(finaldateTimeDiff, defaultMillis);
                        calculatedDuration = pref_duration;
                        System.out.println("Lone: calculatedDuration inonresume:" + calculatedDuration);
                        String[] calculatedDurationArray = calculatedDuration.split(":");
                        int i = 0;
                        // Only the first three parts are read; extra parts are ignored and missing
                        // ones leave the earlier value of that field.
                        for (i = 0; i < calculatedDurationArray.length; i++) {
                            if (i == 0)
                                hrs = Integer.parseInt(calculatedDurationArray[i]);
                            if (i == 1)
                                mins = Integer.parseInt(calculatedDurationArray[i]);
                            if (i == 2)
                                secs = Integer.parseInt(calculatedDurationArray[i]);
                        }

                        // Zero means no total was stored, and then the progress bars keep their
                        // current maximum and progress.
                        if (pref.getLong("durationTotalSec", 0) != 0) {
                            int durationTotalSec = (int) pref.getLong("durationTotalSec", 0);
                            long calculatedTotalsec = hrs * 60 * 60 + mins * 60 + secs;
                            System.out.println("remaining total sec: " + calculatedTotalsec + " total secs: " + durationTotalSec);
                            progressSecs = (int) pref.getLong("durationTotalSec", 0) - (int) calculatedTotalsec;
                            durationDynamicProgressBar.setMax(durationTotalSec);
                            durationDynamicProgressBar.setProgress(progressSecs);
                            durationStaticProgressBar.setMax(durationTotalSec);
                            durationStaticProgressBar.setProgress(durationTotalSec);
                        }

                    } else {
                        loneWorkerDefaultState();
                        Intent loneWorkerAlarmTriggeredIntent = new Intent(getActivity(), LoneWorkerAlarmTriggeredActivity.class);
                        startActivity(loneWorkerAlarmTriggeredIntent);
                        return;
                    }
                }
            }

            // The first tick shows the restored value without decrementing. Removing before
            // posting keeps a single tick chain when onResume runs again.
            isFirstIteration = true;
            handler.removeCallbacks(timerTask);
            handler.post(timerTask);
        }
    }

    /**
     * Shows a one-button dialog and resets to the default state at once, without waiting for OK.
     */
    public void createAlert(String message) {
        AlertDialog.Builder builder = DialogHelper.createAlertDialog(getActivity(), activity.getString(R.string.lone_worker_dialog_title), message);

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
        loneWorkerDefaultState();
    }


    /**
     * Both buttons share one listener. Only Yes acts, by calling actionOnDismiss(0), which sends
     * the delete request.
     */
    private void selectDismissEvent() {
        AlertDialog.Builder builder = DialogHelper.createAlertDialog(getActivity(), activity.getString(R.string.lone_worker_dialog_title), getString(R.string.lone_worker_dismiss_alert));
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {

                if (button == DialogInterface.BUTTON_POSITIVE) {
                    actionOnDismiss(0);
                }
            }
        };
        builder.setPositiveButton(getString(R.string.Yes), dialogClickListener);

        builder.setNegativeButton(getString(R.string.No), dialogClickListener);
        builder.show();


    }


    /**
     * True hides the timer text, helper text and logo behind the spinner. False brings them back,
     * with the helper text visible only while the request view is hidden, that is, while an alarm
     * runs.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            duration.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            timerHelperText.setVisibility(View.GONE);
            alarmImage.setVisibility(View.INVISIBLE);

        } else {
            textView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            alarmImage.setVisibility(View.VISIBLE);
            if (setAlarmview.getVisibility() == View.VISIBLE) {
                timerHelperText.setVisibility(View.GONE);
            } else {
                timerHelperText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the picker for extending a running alarm. Done stores the choice and passes it to
     * validate for confirmation; cancel only closes the dialog.
     */
    private void createAlarmExtensionDialog() {
        final Dialog durationdialog = new Dialog(getActivity(), R.style.WelvavexDialog);
        durationdialog.setContentView(R.layout.dialog_number_picker);
        durationdialog.setTitle(getString(R.string.lone_worker_number_picker_extend_duration_dialog_title));
        final NumberPicker minPicker = (NumberPicker) durationdialog.findViewById(R.id.min_picker);

        // Takes the picker's first child to be its text field. Turning off focus and input there
        // means only the listed steps can be chosen, not typed values.
        final EditText disableKeyboardidHrs = (EditText) minPicker.getChildAt(0);
        disableKeyboardidHrs.setFocusable(false);
        disableKeyboardidHrs.setInputType(InputType.TYPE_NULL);
        final ArrayList<String> displayValuesList = new ArrayList<>();
        // The bound is max plus one step, so the maximum is included: 5, 10, ..., 60.
        for (int i = LONE_WORKER_UPDATE_TIMER_MIN_VALUE; i < (LONE_WORKER_UPDATE_TIMER_MAX_VALUE + LONE_WORKER_TIMER_INC_STEP_SIZE); i += LONE_WORKER_TIMER_INC_STEP_SIZE) {

            displayValuesList.add(String.valueOf(i));
        }
        final String[] displayValuesArray = new String[displayValuesList.size()];

        for (int i = 0; i < displayValuesList.size(); i++) {
            displayValuesArray[i] = displayValuesList.get(i);
            System.out.println("*** displayed values: " + displayValuesArray[i]);
        }

        minPicker.setDisplayedValues(displayValuesArray);
        // The picker value is an index from 0 to length minus 1, shown through the label array.
        // The chosen minutes are parsed back from the label at that index.
        minPicker.setMinValue(0);
        minPicker.setMaxValue(displayValuesArray.length - 1);
        minPicker.setWrapSelectorWheel(true);

        final Button doneButton = (Button) durationdialog.findViewById(R.id.number_picker_done_button);
        Button cancelButton = (Button) durationdialog.findViewById(R.id.number_picker_cancel_button);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An extension replaces the remaining time instead of adding to it. With 40
                // minutes left, picking 15 makes the countdown 0:15:0 once the update succeeds.
                prevHrs = hrs;
                prevMins = mins;
                prevSecs = secs;
                uhrs = 0;
                umins = Integer.parseInt(displayValuesArray[minPicker.getValue()]);
                usecs = 0;

                duration.setText(String.valueOf(uhrs) + ":" + String.valueOf(umins) + ":" + String.valueOf(usecs));
                totalSec = uhrs * 60 * 60 + umins * 60 + usecs;
                // totalSec stays set until the update response arrives. The success handler then
                // stores it as the new durationTotalSec.
                editor.putLong("LoneWorkerTempTotalSeconds", totalSec);
                editor.commit();
                durationdialog.dismiss();
                // False marks an extension, so a confirmed dialog sends an update rather than a
                // create.
                validate(false, uhrs, umins, usecs);

            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                durationdialog.dismiss();
            }
        });
        durationdialog.show();
    }


    /**
     * Builds the picker for a new alarm. Done turns the chosen minutes into hours and minutes and
     * asks validate to confirm a create.
     */
    private void createDurationDialog() {
        final Dialog durationdialog = new Dialog(getActivity(), R.style.WelvavexDialog);
        durationdialog.setContentView(R.layout.dialog_number_picker);
        durationdialog.setTitle(getString(R.string.lone_worker_number_picker_dialog_title));


        final NumberPicker minPicker = (NumberPicker) durationdialog.findViewById(R.id.min_picker);
        final ArrayList<String> displayValuesList = new ArrayList<>();
        for (int i = LONE_WORKER_CREATE_TIMER_MIN_VALUE; i < (LONE_WORKER_CREATE_TIMER_MAX_VALUE + LONE_WORKER_TIMER_INC_STEP_SIZE); i += LONE_WORKER_TIMER_INC_STEP_SIZE) {
            displayValuesList.add(String.valueOf(i));
        }

        final String[] displayValuesArray = new String[displayValuesList.size()];
        for (int i = 0; i < displayValuesList.size(); i++) {
            displayValuesArray[i] = displayValuesList.get(i);
            System.out.println("*** displayed values: " + displayValuesArray[i]);
        }

        minPicker.setDisplayedValues(displayValuesArray);
        minPicker.setMinValue(0);
        minPicker.setMaxValue(displayValuesArray.length - 1);
        minPicker.setWrapSelectorWheel(true);

        final Button doneButton = (Button) durationdialog.findViewById(R.id.number_picker_done_button);
        Button cancelButton = (Button) durationdialog.findViewById(R.id.number_picker_cancel_button);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The minutes become milliseconds for TimeCalculator. Part 0 of its result is read
                // as hours and part 1 as minutes, so a result of 1 and 30 gives totalSec 5400
                // below.
                String durationArray[] = (TimeCalculator.convertToHrsMinsFromMs(Integer.parseInt(displayValuesArray[minPicker.getValue()]) * 60 * 1000L)).split(":");

                int durationHrs = Integer.parseInt(durationArray[0]);
                int durationMins = Integer.parseInt(durationArray[1]);
                int durationSecs = 0;
                System.out.println("***value from min picker: " + displayValuesArray[minPicker.getValue()]);
                duration.setText(String.valueOf(durationHrs) + ":" + String.valueOf(durationMins) + ":" + String.valueOf(durationSecs));
                totalSec = durationHrs * 60 * 60 + durationMins * 60 + durationSecs;
                durationdialog.dismiss();
                // True marks a create. actionOnActivate then copies these values into the
                // countdown fields before sending.
                validate(true, durationHrs, durationMins, durationSecs);

            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                durationdialog.dismiss();
            }
        });
        durationdialog.show();
    }


    /**
     * Each run updates the display first and then checks for zero. With 0:00:01 left, the tick
     * that shows zero also triggers the alarm. Otherwise it reposts itself after 1000 ms.
     */
    private void createTimerTask() {
        timerTask = new Runnable() {
            @Override
            public void run() {

                displayDuration();
                if (hrs <= 0 && mins <= 0 && secs <= 0) {
                    handler.removeCallbacks(timerTask);
                    hrs = 0;
                    mins = 0;
                    secs = 0;
                    textView.setText(formatDisplayTime(hrs) + " : " + formatDisplayTime(mins) + " : " + formatDisplayTime(secs));
                    showAlarmTriggeredAlert();
                } else {
                    handler.postDelayed(timerTask, 1000);
                }

            }
        };
    }

    /**
     * Rebuilt on every onCreate, and the static list is replaced each time. Index 0 is vibration,
     * 1 is the one-minute alert and 2 is the additional alert.
     */
    private void loadSettingsList() {
        settingsList = new ArrayList<String>();
        settingsList.add(getString(R.string.lone_worker_setting_vibration));
        settingsList.add(getString(R.string.lone_worker_setting_alert_one_min));
        settingsList.add(getString(R.string.lone_worker_setting_additional_alert));
    }

    /**
     * Runs only while the static JSON is null, which is once per process. It loads the stored
     * settings, or writes all three settings as true to the preference when none are stored.
     */
    private void loadAudibleAlertAlarmSettingsStatus() {
        if (audibleAlertAlarmSettingJson == null) {
            audibleAlertAlarmSettingJson = new JSONObject();

            try {
                String storedSettings = pref.getString("ALARM_AUDIBLE_SETTINGS_KEY", null);
                if (storedSettings != null) {
                    // If the stored text is not valid JSON, the constructor throws before the
                    // assignment. The field then keeps the empty object and, since it is no longer
                    // null, is not reloaded in this process.
                    audibleAlertAlarmSettingJson = new JSONObject(storedSettings);
                } else {
                    audibleAlertAlarmSettingJson.put(settingsList.get(0), true);
                    audibleAlertAlarmSettingJson.put(settingsList.get(1), true);
                    audibleAlertAlarmSettingJson.put(settingsList.get(2), true);
                    editor.putString("ALARM_AUDIBLE_SETTINGS_KEY", audibleAlertAlarmSettingJson.toString());
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Resets the screen and stored job first, then posts the notification and opens the triggered
     * activity. Any exception, such as getString on a detached fragment, is only printed.
     */
    private void showAlarmTriggeredAlert() {
        try {
            Intent loneWorkerAlarmTriggeredIntent = new Intent(getActivity(), LoneWorkerAlarmTriggeredActivity.class);
            loneWorkerDefaultState();
            createNotification(getString(R.string.lone_worker_alarm_triggered_notf_text));
            startActivity(loneWorkerAlarmTriggeredIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a notification with id 101 that opens the triggered activity when tapped and closes
     * itself on tap. The channel is created on every call; creating a channel whose id already
     * exists does not replace it.
     */
    private void createNotification(String notificationMsg) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity().getApplicationContext());
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.Loneworker_notification_title));
        builder.setContentText(notificationMsg);
        final Intent intent = new Intent(ApplicationContextProvider.getContext(), LoneWorkerAlarmTriggeredActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        builder.setContentIntent(PendingIntent.getActivity(ApplicationContextProvider.getContext(), 0, intent, PendingIntent.FLAG_MUTABLE)).setAutoCancel(true).build();
        NotificationManager manager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        manager.createNotificationChannel(notificationChannel);
        manager.notify(101, builder.build());
    }

    /**
     * The first call after a start or restore only shows the stored values. Each later call adds
     * one second of progress and takes one second off. 1:00:00 becomes 0:59:59, and 1:05:00
     * becomes 1:04:59 by the hour branch. 0:05:00 becomes 0:04:59 by the minute borrow, and
     * 0:00:00 stays at zero through the final clamp.
     */
    private void displayDuration() {

        if (isFirstIteration) {
            isFirstIteration = false;
            durationDynamicProgressBar.setProgress(progressSecs);

        } else {
            progressSecs++;
            durationDynamicProgressBar.setProgress(progressSecs);
            secs--;
            if (secs < 0) {
                // Borrows only while hours remain. When hrs is zero, the minute borrow below
                // handles it instead.
                if (hrs > 0) {
                    mins--;
                    if (mins < 0) {
                        hrs--;
                        mins = 59;
                    }
                    secs = 59;


                }
            }


            if (secs < 0 && mins > 0) {
                secs = 59;
                mins--;
            } else if (secs < 0 && mins < 0) {
                hrs = 0;
                mins = 0;
                secs = 0;
            }
            if (secs < 0) {
                secs = 0;
            }
        }
        textView.setText(formatDisplayTime(hrs) + " : " + formatDisplayTime(mins) + " : " + formatDisplayTime(secs));


    }


    /**
     * Pads 0 to 9 to two digits, so 7 becomes "07"; negative values and values of 10 or more are
     * returned as they are.
     */
    private String formatDisplayTime(int time) {
        if (time >= 0 && time < 10) {
            return "0" + String.valueOf(time);
        } else
            return String.valueOf(time);
    }

    /**
     * Needs exactly the h:m:s form the pickers write. "1:30:0" gives (3600 + 1800 + 0) × 1000 =
     * 5,400,000. Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-number
     * throws NumberFormatException.
     */
    private long convertTimeToMilliSeconds(String durationText) {
        String[] durationSplittedValues = durationText.split(":");

        long hoursFinal = Long.parseLong(durationSplittedValues[0]);
        long minsFinal = Long.parseLong(durationSplittedValues[1]);
        long secsFinal = Long.parseLong(durationSplittedValues[2]);

        return (hoursFinal * 60 * 60 + minsFinal * 60 + secsFinal) * 1000;


    }

    /**
     * The parameters shadow the countdown fields, so inside this method hrs, min and secs are the
     * chosen values. A create copies them into the fields before the request is sent. An update
     * leaves the running countdown alone until the server confirms.
     */
    private void actionOnActivate(boolean isCreation, int hrs, int min, int secs) {

        if (isCreation) {
            this.hrs = hrs;
            this.mins = min;
            this.secs = secs;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


        // Without a connection only a dialog is shown, and no request or state change happens.
        if (ServiceHelper.isInternetConnectionAvailable()) {
            requestButton.setEnabled(false);
            try {
                // Computed in int arithmetic before widening. The largest picker value, 120
                // minutes, gives 7,200,000, far below the int limit, and 0:45:0 gives 2,700,000.
                long timeInMillis = hrs * 60 * 60 * 1000 + min * 60 * 1000 + secs * 1000;
                durationDynamicProgressBar.setVisibility(View.GONE);
                durationStaticProgressBar.setVisibility(View.GONE);
                timerDefaultText.setVisibility(View.GONE);
                dismissAlarmButton.setEnabled(false);
                updateAlarmButton.setEnabled(false);
                showProgress(true);

                if (isCreation) {
                    requestButton.setEnabled(false);

                    // Whole minutes since the epoch. It is stored as createepochmin so that later
                    // updates can send the original creation time.
                    long createEpochTime = System.currentTimeMillis() / 1000 / 60;

                    editor.putLong("createepochmin", createEpochTime);
                    editor.commit();

                    // The request completes asynchronously. The spinner stays up until
                    // serviceReceiver gets the CREATE_ALARM broadcast. The position comes from the
                    // GPSTracker instance that onResume starts.
                    DelegateLoneWorkerAPI.getInstance(RETURN_ACTION).createAlarm(gpsListener.getLatitude(), gpsListener.getLongitude(), createEpochTime, timeInMillis, loneWorkerReason, null);
                } else {
                    dismissAlarmButton.setEnabled(false);
                    updateAlarmButton.setEnabled(false);
                    //Update the created alarm for the rest of the duration
                    long updateEpochTime = System.currentTimeMillis() / 1000 / 60;
                    editor.putLong("updateepochmin", updateEpochTime);
                    editor.commit();


                    // The stored job name and group address the alarm, with an empty string when
                    // none is stored. The stored creation minute goes with the new update minute.
                    DelegateLoneWorkerAPI.getInstance(RETURN_ACTION).updateAlarm(pref.getString(JOB_NAME, ""), pref.getString(JOB_GROUP, ""), pref.getLong("createepochmin", 0), updateEpochTime, gpsListener.getLatitude(), gpsListener.getLongitude(), timeInMillis);
                }


            } catch (Exception e) {
                // Restores the controls. A failed create returns to the idle text, and a failed
                // update shows the running progress bar again.
                e.printStackTrace();
                DialogHelper.createSimpleAlertDialog(activity, getString(R.string.ERR_SYSTEM_RETRY));
                showProgress(false);
                requestButton.setEnabled(true);
                dismissAlarmButton.setEnabled(true);
                updateAlarmButton.setEnabled(true);
                durationStaticProgressBar.setVisibility(View.VISIBLE);
                if (isCreation) {
                    textView.setVisibility(View.GONE);
                    timerDefaultText.setVisibility(View.VISIBLE);
                } else {
                    durationDynamicProgressBar.setVisibility(View.VISIBLE);
                }
            }

        } else {
            DialogHelper.createSimpleAlertDialog(activity, getString(R.string.nointernet_alarm_cannotbe_setorcancelled));

        }
    }

    /**
     * Only action 0 sends the delete request, and the only caller passes 0. The result arrives as
     * a DELETE_ALARM broadcast.
     */
    private void actionOnDismiss(int action) {
        if (ServiceHelper.isInternetConnectionAvailable()) {
            try {
                durationDynamicProgressBar.setVisibility(View.GONE);
                durationStaticProgressBar.setVisibility(View.GONE);
                showProgress(true);
                requestButton.setEnabled(false);
                if (action == 0) {
                    DelegateLoneWorkerAPI.getInstance(RETURN_ACTION).deleteAlarm(pref.getString(JOB_NAME, ""), pref.getString(JOB_GROUP, ""), gpsListener.getLatitude(), gpsListener.getLongitude(), null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                durationDynamicProgressBar.setVisibility(View.VISIBLE);
                durationStaticProgressBar.setVisibility(View.VISIBLE);
                requestButton.setEnabled(true);
                updateAlarmButton.setEnabled(true);
                dismissAlarmButton.setEnabled(true);
                showProgress(false);
                DialogHelper.createSimpleAlertDialog(activity, getString(R.string.GENERIC_ERROR));
            }
        } else {
            DialogHelper.createSimpleAlertDialog(activity, getString(R.string.nointernet_alarm_cannotbe_setorcancelled));

        }
    }

    /**
     * Returns both the screen and the stored state to idle. It clears the job keys and all three
     * flags in one commit, zeroes the countdown and its copies, cancels the local alarm, removes
     * notification 100, and stops the alarm sound service and vibration. The start time and
     * duration text stay stored, but restoreTimer reads them only while the acknowledged flag it
     * clears here is true.
     */
    private void loneWorkerDefaultState() {
        showProgress(false);
        handler.removeCallbacks(timerTask);
        setAlarmview.setVisibility(View.VISIBLE);
        timerHelperText.setVisibility(View.GONE);
        dismissAndUpdateAlarmView.setVisibility(View.GONE);
        requestButton.setEnabled(true);
        editor.putString(JOB_NAME, null);
        editor.putString(JOB_GROUP, null);
        editor.putString(NEXT_FIRE_TIME, null);
        editor.putBoolean("isLoneworkerdeactive", false);
        editor.putBoolean("isLoneworkeractive", false);
        editor.putBoolean("isLoneworkeracknowledged", false);
        editor.commit();
        duration.setText("");
        hrs = 0;
        mins = 0;
        secs = 0;

        prevHrs = 0;
        prevMins = 0;
        prevSecs = 0;

        totalSec = 0;
        textView.setVisibility(View.GONE);
        durationDynamicProgressBar.setVisibility(View.GONE);
        timerDefaultText.setVisibility(View.VISIBLE);
        durationStaticProgressBar.setVisibility(View.VISIBLE);
        durationStaticProgressBar.setMax(10);
        durationStaticProgressBar.setProgress(10);
        loneWorkerAlarmHelper.cancelAlarm(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(100);

        Intent intent = new Intent(context, LoneWorkerAlarmPlayingService.class);
        context.stopService(intent);
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();


    }

    /**
     * Only builds timeoutTask. It runs once posted on timeoutHandler, and the success handler
     * removes it from that handler. It acts only if the fragment is still attached, since
     * getString needs that.
     */
    private void startTimer() {
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                System.out.println("Lone Worker Timed out");
                if (getActivity() != null) {
                    DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.TIMEOUT_ERROR));
                    loneWorkerDefaultState();
                }
            }
        };

    }

    /**
     * Accepts only a non-empty duration text with at least one minute or one hour, and phrases the
     * question with singular or plural units. For example, 1 hour and 30 minutes gives the set
     * text followed by "1 hour and 30 minutes?". Extensions always pass 0 hours, so they read as
     * minutes only.
     */
    private void validate(final boolean isSetAlarmEvent, final int hrs, final int mins, final int secs) {
        String durationText = duration.getText().toString();
        String displayText = "";

        if (!(durationText.equals("")) && (mins >= 1 || hrs >= 1)) {
            String setText;
            if (isSetAlarmEvent)
                setText = activity.getString(R.string.lone_worker_alarm_set_text);
            else
                setText = activity.getString(R.string.lone_worker_alarm_extend_text);
            if (hrs > 1 && mins > 1)
                displayText = setText + String.valueOf(hrs) + " " + activity.getString(R.string.hours) + " " + activity.getString(R.string.and) + " " + String.valueOf(mins) + " " + activity.getString(R.string.minutes);
            else if (hrs > 1 && mins == 1)
                displayText = setText + String.valueOf(hrs) + " " + activity.getString(R.string.hours) + " " + activity.getString(R.string.and) + " " + String.valueOf(mins) + " " + activity.getString(R.string.minute);
            else if (hrs > 1 && mins == 0)
                displayText = setText + String.valueOf(hrs) + " " + activity.getString(R.string.hours);
            else if (hrs == 1 && mins > 1)
                displayText = setText + String.valueOf(hrs) + " " + activity.getString(R.string.hour) + " " + activity.getString(R.string.and) + " " + String.valueOf(mins) + " " + activity.getString(R.string.minutes);
            else if (hrs == 1 && mins == 1)
                displayText = setText + String.valueOf(hrs) + " " + activity.getString(R.string.hour) + " " + activity.getString(R.string.and) + " " + String.valueOf(mins) + " " + activity.getString(R.string.minute);
            else if (hrs == 1 && mins == 0)
                displayText = setText + String.valueOf(hrs) + " " + activity.getString(R.string.hour);
            else if (hrs == 0 && mins > 1)
                displayText = setText + String.valueOf(mins) + " " + activity.getString(R.string.minutes);
            else if (hrs == 0 && mins == 1)
                displayText = setText + String.valueOf(mins) + " " + activity.getString(R.string.minute);


            // The char '?' joined to a String is added as one character.
            AlertDialog.Builder builder = DialogHelper.createAlertDialog(getActivity(), activity.getString(R.string.lone_worker_dialog_title), displayText + '?');
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        // Only Yes goes on to the server. No just closes the dialog, and the
                        // chosen duration text stays in the hidden field.
                        actionOnActivate(isSetAlarmEvent, hrs, mins, secs);
                    }
                }
            };
            builder.setPositiveButton(R.string.Yes, dialogClickListener);
            builder.setNegativeButton(R.string.No, dialogClickListener);
            builder.show();
        } else {
            DialogHelper.createSimpleAlertDialog(activity, getString(R.string.lone_worker_enter_valid_duration));
        }


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.lone_worker_requestButton:

                // The action depends on the button's current label compared with the two resource
                // strings. Activate opens the duration picker and deactivate asks to dismiss,
                // while any other label does nothing.
                String buttonText = requestButton.getText().toString();
                if (buttonText.equals(getString(R.string.lone_worker_activate))) {
                    createDurationDialog();
                } else if (buttonText.equals(getString(R.string.lone_worker_deactivate))) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    selectDismissEvent();
                }
                break;

            case R.id.lone_worker_dismiss_button:
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                selectDismissEvent();
                break;

            case R.id.lone_worker_update_button:
                createAlarmExtensionDialog();
                break;
            case R.id.timerDefaultText:
                createDurationDialog();
                break;
            // A tap on the timer area extends when the countdown text is visible and creates when
            // the idle text is visible.
            case R.id.timer_progress_view:
                if (textView.getVisibility() == View.VISIBLE) {
                    createAlarmExtensionDialog();
                } else if (timerDefaultText.getVisibility() == View.VISIBLE) {
                    createDurationDialog();
                }
                break;


            case R.id.trigger_now_button:
                if (triggerAlarmButton.isEnabled()) {
                    if (ServiceHelper.isInternetConnectionAvailable()) {

                        // A visible request view means no alarm is running, so the trigger is sent
                        // without a job and with false. Otherwise it sends the stored job name and
                        // group with true. Either result arrives as a TRIGGER_ALARM broadcast
                        // while the spinner is shown.
                        if (setAlarmview.getVisibility() == View.VISIBLE) {
                            try {
                                AlertDialog.Builder builder = DialogHelper.createAlertDialog(getActivity(), activity.getString(R.string.lone_worker_dialog_title), getString(R.string.lone_worker_alarm_trigger_alert_msg) + '?');
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            showProgressDialog(true);
                                            DelegateLoneWorkerAPI.getInstance(RETURN_ACTION).triggerAlarm(null, null, false);
                                        }
                                    }
                                };
                                builder.setPositiveButton(R.string.Yes, dialogClickListener);
                                builder.setNegativeButton(R.string.No, dialogClickListener);
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_triggering_alarm_error));
                            }

                        } else {
                            try {
                                AlertDialog.Builder builder = DialogHelper.createAlertDialog(getActivity(), activity.getString(R.string.lone_worker_dialog_title), getString(R.string.lone_worker_alarm_trigger_alert_msg) + '?');
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            showProgressDialog(true);
                                            DelegateLoneWorkerAPI.getInstance(RETURN_ACTION).triggerAlarm(pref.getString(JOB_NAME, ""), pref.getString(JOB_GROUP, ""), true);
                                        }
                                    }
                                };
                                builder.setPositiveButton(R.string.Yes, dialogClickListener);
                                builder.setNegativeButton(R.string.No, dialogClickListener);
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_triggering_alarm_error));
                            }

                        }

                    } else {
                        DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.nointernet_alarm_cannotbe_setorcancelled));

                    }
                } else {
                    DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_trigger_alarm_not_enabled_msg));
                }
                break;
        }
    }

    /**
     * Runs after the server confirms. An update first replaces the countdown with the extension
     * values. It then stores everything restoreTimer reads, switches to the running layout, resets
     * the local alarm and restarts the tick chain.
     */
    private void actionOnSuccessfulAlarmActivation(boolean isCreate) {
        if (!isCreate) {
            hrs = uhrs;
            mins = umins;
            secs = usecs;
        }
        final Calendar current = Calendar.getInstance();
        current.add(Calendar.HOUR_OF_DAY, hrs);
        current.add(Calendar.MINUTE, mins);
        // The expected deadline is now plus hrs plus mins. Seconds are not added; both pickers
        // always give 0 seconds.
        editor.putLong("lw_alarm_trigger_time", current.getTimeInMillis());
        editor.commit();
        // Progress restarts at zero against the new total. A 45-minute run sets both maximums to
        // 2700, and the dynamic bar climbs one step per tick.
        progressSecs = 0;
        // After an update, totalSec is the extension length, so the bars restart over the
        // extension; 15 minutes gives 900.
        editor.putLong("durationTotalSec", (long) totalSec);
        editor.commit();
        editor.putLong("durationInMilliSecs", (long) totalSec * 1000);
        editor.commit();
        durationStaticProgressBar.setMax(totalSec);
        durationStaticProgressBar.setProgress(totalSec);
        durationDynamicProgressBar.setMax(totalSec);
        // restoreTimer parses this text with convertTimeToMilliSeconds, so it must keep its h:m:s
        // form.
        editor.putString("duration", duration.getText().toString());
        editor.commit();
        timeoutHandler.removeCallbacks(timeoutTask);

        showProgress(false);
        setAlarmview.setVisibility(View.GONE);
        timerHelperText.setVisibility(View.VISIBLE);
        dismissAndUpdateAlarmView.setVisibility(View.VISIBLE);
        dismissAlarmButton.setEnabled(true);
        updateAlarmButton.setEnabled(true);
        isFirstIteration = true;

        textView.setVisibility(View.VISIBLE);
        duration.setVisibility(View.GONE);
        durationDynamicProgressBar.setVisibility(View.VISIBLE);
        durationStaticProgressBar.setVisibility(View.VISIBLE);
        triggerAlarmButton.setEnabled(true);
        // The flag and start time are committed together. restoreTimer measures elapsed time from
        // this start time.
        editor.putBoolean("isLoneworkeracknowledged", true);
        Date date = new Date();
        editor.putLong("loneworkerstarttime", date.getTime());
        System.out.println("Lone loneworkerstarttime in pref:" + date.getTime());
        editor.commit();
        System.out.println("Test Debug in LoneWorkerFragment: loneworkerstarttime:" + pref.getLong("loneworkerstarttime", 0) + " durationInMilliSecs: " + pref.getLong("durationInMilliSecs", 0));

        if (isCreate) {
            // A create only sets the local alarm. An update also stops any playing alarm sound and
            // vibration and cancels the old local alarm before setting a new one.
            loneWorkerAlarmHelper.setAlarm(context);
        } else {
            Intent intent = new Intent(context, LoneWorkerAlarmPlayingService.class);
            context.stopService(intent);
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.cancel();

            loneWorkerAlarmHelper.cancelAlarm(context);
            loneWorkerAlarmHelper.setAlarm(context);
        }
        // Removing before posting keeps only one tick chain running.
        handler.removeCallbacks(timerTask);
        handler.post(timerTask);

        if (isCreate) {
            Toast.makeText(context, getString(R.string.lone_worker_setting_alarm_success), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, getString(R.string.lone_worker_updating_alarm_success), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * The server removed the alarm, so the screen and stored job go back to idle.
     */
    private void actionOnSuccessfulAlarmDeletion() {
        String message = getString(R.string.lone_worker_delete_alarm_success);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        loneWorkerDefaultState();

    }

    /**
     * The alarm still runs, so the countdown and stored state stay. The progress bars come back
     * and an error dialog is shown.
     */
    private void actionOnUnsucessfulAlarmDeletion() {
        showProgress(false);
        durationDynamicProgressBar.setVisibility(View.VISIBLE);
        durationStaticProgressBar.setVisibility(View.VISIBLE);

        DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_deleting_alarm_error));
    }

    /**
     * Returns to the idle layout so the user can pick a duration again. No stored state was
     * written for this attempt.
     */
    public void actionOnUnsuccessfulAlarmActivation() {
        showProgress(false);
        timerDefaultText.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        setAlarmview.setVisibility(View.VISIBLE);
        timerHelperText.setVisibility(View.GONE);
        requestButton.setEnabled(true);
        durationStaticProgressBar.setVisibility(View.VISIBLE);

        DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_setting_alarm_error));

    }

    /**
     * The running countdown keeps going with its old values. Only the progress bars and the
     * dismiss and update buttons are restored, with an error dialog.
     */
    private void actionOnUnsuccessfulAlarmUpdation() {
        DialogHelper.createSimpleAlertDialog(getActivity(), getString(R.string.lone_worker_updating_alarm_error));
        showProgress(false);
        durationStaticProgressBar.setVisibility(View.VISIBLE);
        durationDynamicProgressBar.setVisibility(View.VISIBLE);
        dismissAlarmButton.setEnabled(true);
        updateAlarmButton.setEnabled(true);
    }

    /**
     * Guarded against a missing dialog. The dialog is built in initializeUIComponents, so calls
     * before onCreateView do nothing.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (dialog != null)
                dialog.show();
        } else {
            if (dialog != null) dialog.cancel();
        }
    }


}
