/*
 * Runs the technician's main menu: it loads the saved Employee from obscured preferences, starts
 * GPS tracking, refreshes the employee's vehicle association from the server, fetches customer
 * configuration into preferences, and requests authorisation whose answer (handleAuth) hides menu
 * rows the technician may not use. Server results return as broadcasts on RETURN_ACTION, which
 * mBroadCastReceiver dispatches by their METHOD_EXTRA code, while mainMenuScreenReceiver refreshes
 * the vehicle data when the screen turns back on. The employee field, the preference keys and the
 * static flags (isProgressBarShowing, isVehicleTerminationProgress, driverIdFeatureCheck) tie
 * these paths together. loadEmployeePreference must run before refreshAssociatedDevice, which does
 * nothing while employee is null. handleAuth stores IS_MTRACK_ENABLED, which driverIdFeatureCheck
 * reads when the options menu is built.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.android.indus.locus.FieldLocate;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationSyncAdapter;
import com.welvavex.fsm.android.indus.locus.service.ServiceCore;
import com.welvavex.fsm.android.indus.locus.service.WatchDogService;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.AssociatedVehicleStaleHelper;
import com.welvavex.fsm.fieldmaster.common.AuthHandler;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.PermissionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.MainMenuFragment;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.servercall.VollyServerCallHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.auth.CustomConfig;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.device.DelegateDeviceAPI;
import com.welvavex.fsm.fieldmaster.service.device.DeviceContentProviderHelper;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.device.to.DeviceAssociation;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.DelegateLandmarkAPI;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.volly.VolleyCallback;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AuthHandler so that TechAuthorizationUtil can deliver capabilities to handleAuth.
 * Implements OnMenuItemClickListener for the single vehicle item added to the action bar.
 */
@SuppressWarnings("ALL")
public class MainMenuActivity extends AppCompatActivity implements AuthHandler, MenuItem.OnMenuItemClickListener {

    MainMenuFragment fragment;
    /**
     * The rows and labels are not looked up in onCreate; each hide and disable helper calls
     * findViewById and stores the result here just before it uses it.
     */
    TableRow nearbyRow, timesheetRow, reportsRow, contactsRow, todayTasksRow, loneWorkerRow;
    TextView nearbyView, timesheetView, reportsView, contactsView, todaysTaskView, loneWorkerView;
    /**
     * Assigned only in onResume, so showProgress only records the flag whenever it runs before the
     * first resume.
     */
    View mProgressFormView;

    public static final String ACTION_BAR_MENU_DRIVERID = "Associate";

    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long SYNC_INTERVAL_IN_MINUTES = 15L;
    /**
     * 15 minutes times 60 gives 900 seconds, and multiplying by MILLISECONDS_PER_SECOND would give
     * 900,000 ms.
     */
    public static final long SYNC_INTERVAL = SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;
    public static final long MILLISECONDS_PER_SECOND = 1000L;
    public static final String AUTHORITY = "com.welvavex.mrm.gm.mobile.contentprovider";
    public static final String ACCOUNT_TYPE = "com.welvavex.mrm.gm.android";
    /**
     * Static, and reassigned on each onResume from the "userName" preference, falling back to
     * "default_account" when that key is absent.
     */
    public static String ACCOUNT;
    /**
     * Passed to each Delegate*API getInstance call here and used as the action of mIntentFilter,
     * so mBroadCastReceiver handles the METHOD_EXTRA codes those APIs define.
     */
    private static final String RETURN_ACTION = "com.welvavex.MainMenuActivity";

    /**
     * Static, so it keeps its value when the activity is recreated; onRestoreInstanceState reads
     * it to bring the spinner back.
     */
    private static boolean isProgressBarShowing = false;
    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The product is computed in int arithmetic,
     * which is still below the int limit of about 2.1 billion, and is then widened to long.
     */
    private static final long Authorisation_STALE_TIME = 1 * 24 * 60 * 60 * 1000;

    Gson gson;
    public static String associateToggleLabel;
    /**
     * Set by handleAuth to true only when location tracking is not granted and driverIdAccess is
     * granted. driverIdFeatureCheck(), enableDriverId and disableDriverId read it to decide
     * whether the vehicle item is usable.
     */
    public static boolean driverIdFeatureCheck = false;
    private MenuItem driverId;
    IntentFilter mIntentFilter = new IntentFilter(RETURN_ACTION);
    /**
     * Starts with SCREEN_ON only; onCreate adds SCREEN_OFF before the filter is registered.
     */
    private final IntentFilter mScreenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    Employee employee;
    GPSTracker gpsListener;
    /**
     * Built and shown in driverDialogMenu; its item click handler dismisses this same instance.
     */
    AlertDialog levelDialog = null;
    Toolbar toolBar;
    /**
     * Set on screen-off so that the screen-on branch only acts after the screen has really been
     * off.
     */
    boolean isScreenOff = false;
    /**
     * Static and true while the termination spinner is up, so a recreated activity can show the
     * spinner again in onRestoreInstanceState.
     */
    public static boolean isVehicleTerminationProgress = false;

    final String TAG = "FSMTechnicianApp:";

    TechAuthorizationUtil authorizationUtil;
    /**
     * Set true when the user picks terminate in the vehicle dialog and reset to false when the
     * ASSOCIATE_DEVICE result arrives.
     */
    boolean isTerminateAssCallMade = false;
    ProgressDialog progressDialog;
    ContentResolver mResolver;
    SharedPreferences preference;
    SharedPreferences.Editor preferenceEditor;

    public static String customerConfigStaleTimePreference = "customerConfigStaleTimePreference";
    /**
     * 8 × 60 × 1000 = 480,000 ms, or 8 minutes between customer configuration fetches made from
     * onResume.
     */
    long customerConfigStaleTime = 8 * 60 * 1000;

    public static String nightshiftEmployeeStaleTimePreference = "nightshiftEmployeeStaleTimePreference";
    /**
     * 12 × 60 × 1000 = 720,000 ms, or 12 minutes.
     */
    long nightshiftEmployeeStaleTime = 12 * 60 * 1000;


    {
        // Instance initializer, run before onCreate. It uses the application context from
        // ApplicationContextProvider because the activity has no context of its own yet. It wraps
        // the default shared preferences in ObscuredSharedPreferences.
        preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        // One editor kept for the activity's lifetime; onResume writes the configuration timestamp
        // through it.
        preferenceEditor = preference.edit();
    }
    /**
     * True when the launching intent carried "fromLogin". onCreate has then already fetched the
     * configuration, so the first onResume skips that fetch; onResume sets it back to false
     * afterwards.
     */
    boolean isFromLoginPage = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);

        // The tracker is a singleton; this reference is kept so that driverDialogMenu can read the
        // location status.
        gpsListener = GPSTracker.getInstance();
        ExceptionUtil.hideErrorInfo(this);
        // Must be found before refreshAssociatedDevice below, which calls
        // fragment.loadEmployeeDetailsProgressbar and would fail on null.
        fragment = (MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.main_menu_fragment);
        // Loads employee first, because refreshAssociatedDevice only sends its request when
        // employee is not null.
        loadEmployeePreference();
        //registering broadcast receiver which subscribes for events raised in service layer

        registerReceiver(mBroadCastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        // After this the screen filter matches both SCREEN_ON and SCREEN_OFF, which
        // mainMenuScreenReceiver needs in order to pair an off event with the next on event.
        mScreenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mainMenuScreenReceiver, mScreenFilter, Context.RECEIVER_EXPORTED);

        ActionBar actionBar = MainMenuActivity.this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.Welcome);
        // Forces the overflow icon to show even on devices that report a hardware menu key.
        initializeActionBarOverFlowIcon();
        // Offline, the refresh is skipped here rather than letting refreshAssociatedDevice show
        // its no-network error at startup.
        if (ServiceHelper.isInternetConnectionAvailable()) {
            refreshAssociatedDevice();
        }

        Intent intent = getIntent();
        isFromLoginPage = intent.getBooleanExtra("fromLogin", false);

        // Right after login the server UTC time is requested, and its GET_CURRENT_UTC_TIME
        // broadcast goes to alertIfPhoneTimeNotCorrect; the customer configuration and
        // midnight-working flag are fetched too.
        if (isFromLoginPage) {
            //get the current time from server for comparing with phone time
            DelegateTaskAPI.getInstance(RETURN_ACTION).getCurrent_UTC_time();
            callCustomerConfigAndKnowISEmpMidnight();
            System.out.println("customerConfigCallStatus >>>>>>>>> ");

        }

        gson = new GsonBuilder().create();
        GPSTracker.getInstance().startTracking();
    }

    /**
     * Chains two requests: the customer configuration first, then, only when that succeeds,
     * today's working hours. The returned flag comes straight from getCustomerConfiguration at the
     * moment the request is issued; the responses arrive later through the callbacks. Both callers
     * ignore it.
     */
    private boolean callCustomerConfigAndKnowISEmpMidnight() {

        VollyServerCallHelper vollyServerCallHelper = new VollyServerCallHelper();
        boolean customerConfigCallStatus = vollyServerCallHelper.getCustomerConfiguration(new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {

                // Stores the configuration flags before the second request is made, so they are
                // saved even if the working-hours call fails.
                getCustomerConfigurationResult(result);
                // Uses the device's default time zone, so "today" means the local calendar day
                // (year, month and day joined by hyphens) and not the server's day.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String date = format.format(new Date());
                VollyServerCallHelper vollyServerCallHelper = new VollyServerCallHelper();

                vollyServerCallHelper.getWorkingHoursForADay(date, new VolleyCallback() {
                            @Override
                            public void onSuccess(JSONObject result) {

                                try {
                                    SharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                                            PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

                                    // Reads only the first entry of the "result" array. An empty
                                    // array or a missing key throws JSONException, which is
                                    // printed, and the stored workingOverMidnight value then stays
                                    // as it was.
                                    JSONObject jsonObject = result.getJSONArray("result").getJSONObject(0);
                                    boolean isWorkingOverMidnight = (boolean) jsonObject.get("workingOverMidnight");
                                    SharedPreferences.Editor editor = preference.edit();
                                    editor.putBoolean("workingOverMidnight", isWorkingOverMidnight);
                                    // commit writes synchronously, so any later read of
                                    // workingOverMidnight sees the new value.
                                    editor.commit();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VolleyError error, String error_message) {
                                // On failure it only clears the spinner; the previously stored
                                // flag stays in place.
                                showProgress(false);

                            }
                        }
                );
            }

            @Override
            public void onError(VolleyError error, String error_message) {
                // A configuration failure skips the working-hours request as well, and every
                // preference keeps its earlier value.
                showProgress(false);

            }
        });

        return customerConfigCallStatus;
    }

    /**
     * Copies the "result" object into a CustomConfig and then turns its fields into preference
     * entries. TASK_REJECTION_ENABLED and ALLOW_HISTORICAL_WORK_START are read with getString and
     * are therefore required: if either is missing, JSONException is thrown before any preference
     * is written. The remaining keys are optional and checked with has().
     */
    private void getCustomerConfigurationResult(JSONObject response) {

        CustomConfig result = new CustomConfig();
        try {
            JSONObject jsonObject_result = response.getJSONObject("result");

            result.setTaskRejectionEnabled(jsonObject_result.getString("TASK_REJECTION_ENABLED"));
            result.setAllowHistoricalWorkStart(jsonObject_result.getString("ALLOW_HISTORICAL_WORK_START"));

            if (jsonObject_result.has("WM_SIGNATURE_MANDATORY_ON_COMPLETE")) {
                result.setSignatureMandatoryOnComplete(jsonObject_result.getString("WM_SIGNATURE_MANDATORY_ON_COMPLETE"));
            }
            if (jsonObject_result.has("WM_MIN_NB_PHOTOS_ON_CLOSURE")) {
                result.setMinPhotosOnTaskClosure(jsonObject_result.getString("WM_MIN_NB_PHOTOS_ON_CLOSURE"));
            }
            if (jsonObject_result.has("WM_FORCE_ACCEPT_OUTSTANDING_TASK")) {
                result.setWmforAcceptOutstandingTask(jsonObject_result.getString("WM_FORCE_ACCEPT_OUTSTANDING_TASK"));
            }
            if (jsonObject_result.has("RECORD_LOCAL_TIME_FOR_TASK_HOURS")) {
                result.setRecordLocaltimeForTaskHours(jsonObject_result.getString("RECORD_LOCAL_TIME_FOR_TASK_HOURS"));
            }
            if (jsonObject_result.has("RECORD_LOCAL_TIME_FOR_TIMESHEET")) {
                result.setRecordLocaltimeForTimesheet(jsonObject_result.getString("RECORD_LOCAL_TIME_FOR_TIMESHEET"));
            }
            if (jsonObject_result.has("ALLOW_MULTI_DAY_TASK_HOURS")) {
                result.setAllowMultidayTaskHours(jsonObject_result.getString("ALLOW_MULTI_DAY_TASK_HOURS"));
            }
            if (jsonObject_result.has("SUPPORT_FOR_WORKING_OVER_MIDNIGHT")) {
                result.setSupportForWorkingOverMidnight(jsonObject_result.getString("SUPPORT_FOR_WORKING_OVER_MIDNIGHT"));
            }

            // A fresh wrapper over the same default preferences as the field, so these writes are
            // visible through the activity's preference too.
            SharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            SharedPreferences.Editor editor = preference.edit();
            // Only ever writes true. A server answer of false, or no answer, leaves any earlier
            // stored true in place.
            if (result.getAllowHistoricalWorkStart() != null && result.getAllowHistoricalWorkStart().equalsIgnoreCase("true")) {
                editor.putBoolean("isAllowHistoricalWorkStart", true).commit();
            }
            // Case-insensitive, so "n" and "N" both store "N"; anything else, including "false",
            // stores "Y". Unlike the other keys, this one is rewritten on every successful parse.
            if (result.getTaskRejectionEnabled() != null && result.getTaskRejectionEnabled().equalsIgnoreCase("N")) {
                editor.putString("taskRejectEnabled", "N").commit();
            } else {
                editor.putString("taskRejectEnabled", "Y").commit();
            }

            if (result.getSignatureMandatoryOnComplete() != null && result.getSignatureMandatoryOnComplete().equalsIgnoreCase("Y")) {
                //if return Y then set to Y else keep default i.e N
                editor.putString("taskSignatureMandatory", "Y").commit();
            }
            if (result.getRecordLocaltimeForTaskHours() != null && result.getRecordLocaltimeForTaskHours().equalsIgnoreCase("Y")) {
                //if return Y then set to Y else keep default i.e Y
                editor.putString("localtimeForTaskHour", "Y").commit();
            }
            if (result.getRecordLocaltimeForTimesheet() != null && result.getRecordLocaltimeForTimesheet().equalsIgnoreCase("Y")) {
                //if return Y then set to Y else keep default i.e Y
                editor.putString("localtimeForTimesheet", "Y").commit();
            }
            // The remaining four values are stored as raw strings exactly as the server sent them,
            // and only when the key was present. A missing key keeps the earlier stored value.
            if (result.getMinPhotosOnTaskClosure() != null) {
                editor.putString("taskMinPhotosOnClosure", result.getMinPhotosOnTaskClosure()).commit();
            }
            if (result.getWmforAcceptOutstandingTask() != null) {
                editor.putString("wm_forceaccept_outstanding_task", result.getWmforAcceptOutstandingTask()).commit();
            }
            if (result.getAllowMultidayTaskHours() != null) {
                editor.putString("allow_multiday_taskhours", result.getAllowMultidayTaskHours()).commit();
            }
            if (result.getSupportForWorkingOverMidnight() != null) {
                editor.putString("support_for_working_over_midnight", result.getSupportForWorkingOverMidnight()).commit();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // In a new instance mProgressFormView is still null until onResume, so this call only sets
        // the static flag again; the spinner becomes visible when authCheck runs in onResume.
        if (isProgressBarShowing) {
            showProgress(true);
        }
        // The ProgressDialog belongs to the old instance, so it is rebuilt here and sets
        // progressDialog on this instance.
        if (isVehicleTerminationProgress) {
            showCustumProgressDialog(getString(R.string.driver_id_terminate_progress_dialaog_msg));
        }
    }

    /**
     * Nothing extra goes into the bundle; the state that survives recreation lives in the static
     * flags.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false for this
     * configuration, so the toolbar draws an overflow icon. getDeclaredField throws rather than
     * returning null, so a missing field lands in the catch, and the default behaviour is left as
     * it was.
     */
    public void initializeActionBarOverFlowIcon() {

        try {
            ViewConfiguration config = ViewConfiguration.get(MainMenuActivity.this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Records the requested state in the static flag first, even when the view is not yet
     * available, so a later recreation can restore it.
     */
    public void showProgress(final boolean show) {
        isProgressBarShowing = show;
        if (mProgressFormView != null) {
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the view's space in the layout, so the menu
                // does not shift when the spinner hides.
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        System.out.println(TAG + " oncreateOptions menu");
        // The item's title must match the string that onMenuItemClick compares against, because
        // the click is routed by title and not by item id.
        driverId = menu.add(getString(R.string.driver_id_Associate))
                .setIcon(R.drawable.vehicle_black);
        driverId.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        driverId.setOnMenuItemClickListener(this);
        // Hides the item right after it is added when the stored IS_MTRACK_ENABLED or the static
        // feature flag rules it out.
        driverIdFeatureCheck();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ExceptionUtil.hideErrorInfo(this);
        GPSTracker.getInstance().startTracking();
        // Paired with the unregister in onStop; each resume that follows a stop registers the
        // receiver again.
        registerReceiver(mBroadCastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        // A timestamp of 0 means no fetch has been recorded. For example, with the 480,000 ms
        // window, a fetch 300,000 ms ago is skipped and one 500,000 ms ago triggers a new fetch.
        long lastUpdatetime = preference.getLong(customerConfigStaleTimePreference, 0);
        long currentTime = System.currentTimeMillis();
        if (lastUpdatetime == 0 || (currentTime - lastUpdatetime) >= customerConfigStaleTime) {
            // The login launch is skipped here because onCreate already made the request. No
            // timestamp is written in that case, so the next stale resume fetches again.
            if (!isFromLoginPage) {
                System.out.println("**MainmenuActivity gettting customer configuration");
                callCustomerConfigAndKnowISEmpMidnight();

                try {
                    // Pauses the calling thread for one second between the two configuration
                    // requests; an interruption is printed and ignored.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DelegateTaskAPI.getInstance(RETURN_ACTION).getCustomerConfiguration_v2();
                // The timestamp marks when the requests were issued, not when they succeeded, so a
                // failed fetch still waits out the full 8 minutes.
                preferenceEditor.putLong(customerConfigStaleTimePreference, System.currentTimeMillis());
                preferenceEditor.commit();
            }
        }
        // Cleared here so that only the first resume after login skips the configuration fetch.
        isFromLoginPage = false;

        //this is for time sheet
        ObscuredSharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider
                .getContext(), ApplicationContextProvider.getContext().
                getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE));
        // An empty timesheet definition triggers a sync once an Employee has been saved under
        // "Employee". That sync relies on the saved Employee.
        String definition = preference.getString("eventDefinition", null);
        // A null or empty definition counts as missing. The local preference declared above
        // shadows the field, which is why the next lines read the Employee through
        // this.preference.
        if (definition == null || definition.length() <= 0) {
            final Gson gson = new Gson();
            String jsonEmployee = this.preference.getString("Employee", "");
            // Gson returns null for an empty string, so before an Employee has ever been saved no
            // sync is started.
            Employee employee = gson.fromJson(jsonEmployee, Employee.class);
            if (employee != null) {
                DelegateTimeSheetAPI.getInstance(RETURN_ACTION)
                        .syncTimeSheetDefinition(employee.getClientId(), employee.getResourceId());
            }
        }


        registerReceiver(mainMenuScreenReceiver, mScreenFilter, Context.RECEIVER_EXPORTED);
        // Besides a connection, AssociatedVehicleStaleHelper must report that a refresh is due;
        // the GET_EMPLOYEE_DETAILS handler resets that timer.
        if (ServiceHelper.isInternetConnectionAvailable() && AssociatedVehicleStaleHelper.isAllServerCallNeeded()) {
            refreshAssociatedDevice();
        }

        // Returning to the menu clears selection state that MapInfoFragment and
        // MultiSelectionAdapter keep in static fields, so those screens start with nothing
        // selected.
        MapInfoFragment.selectedId = -1;
        MultiSelectionAdapter.mList = null;
        MultiSelectionAdapter.mSparseBooleanArray = null;
        ACCOUNT = (new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()))).getString("userName", "default_account");
        MainMenuActivity.this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The first assignment of the spinner view. It must come before authCheck, whose
        // showProgress(true) would otherwise have nothing to show.
        mProgressFormView = findViewById(R.id.mainMenu_status);
        mResolver = getContentResolver();

        // Receive any errors which occurred in the background
        Log.reportErrorLogIfAny();

        // Request authorization
        authCheck();
        GPSTracker.getInstance().startTracking();
        // Task events are synced only when no task sync is flagged as running and a connection
        // exists.
        if (!ServiceUtils.isTaskSyncRunning && ServiceHelper.isInternetConnectionAvailable()) {
            DelegateTaskAPI.getInstance().syncTaskEvents(-1, 0);
        }
        // Unsynced location events are pushed only when no location sync is running, the
        // technician holds the locationtracking capability and there is a connection.
        if (!LocationSyncAdapter.isLocationSyncRunning && TechAuthorizationUtil.hasCapability("locationtracking")) {
            if (TechAuthorizationUtil.hasCapability("locationtracking") && ServiceUtils.isInternetConnection()) {
                ServiceCore.syncUnsynchedEvents();
            }
        }
        if (ServiceHelper.isInternetConnectionAvailable()) {
            DelegateTimeSheetAPI.getInstance().postTimesheetEvents();
        }
        DelegateLandmarkAPI.initializeLandmarkDb();
        //Start Watch Dog Service on Init
        if (TechAuthorizationUtil.hasCapability("locationtracking")) {
            // The watchdog starts only when every permission in the list for this Android level is
            // granted; otherwise the whole list is requested, and the next resume checks again.
            // Android 13 and above needs the media-read and notification permissions; the two
            // older branches check the same storage-based list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  //For APP is running on device with Android 13 and upper:
                if (PermissionUtil.checkPermission("android.permission.ACCESS_COARSE_LOCATION") && PermissionUtil.checkPermission("android.permission.ACCESS_FINE_LOCATION") &&
                        PermissionUtil.checkPermission("android.permission.CAMERA") && PermissionUtil.checkPermission("android.permission.READ_MEDIA_IMAGES") &&
                        PermissionUtil.checkPermission("android.permission.READ_MEDIA_VIDEO") && PermissionUtil.checkPermission("android.permission.READ_PHONE_STATE") &&
                        PermissionUtil.checkPermission("android.permission.POST_NOTIFICATIONS")) {
                    System.out.println("***********Splash Activity before watchdog service call  ");
                    Intent intent = new Intent(this, WatchDogService.class);
                    intent.putExtra("Action", "INIT_WATCHDOG");
                    // The running check avoids a second foreground start while the watchdog is
                    // already up.
                    if (!isServiceRunning(WatchDogService.class)) {
                        startForegroundService(intent);
                    }
                } else {
                    requestPermission(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
                            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_PHONE_STATE", "android.permission.POST_NOTIFICATIONS"});
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  //For APP is running on device with Android 11 and upper:
                if (PermissionUtil.checkPermission("android.permission.ACCESS_COARSE_LOCATION") && PermissionUtil.checkPermission("android.permission.ACCESS_FINE_LOCATION") &&
                        PermissionUtil.checkPermission("android.permission.CAMERA") && PermissionUtil.checkPermission("android.permission.READ_EXTERNAL_STORAGE") &&
                        PermissionUtil.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE") && PermissionUtil.checkPermission("android.permission.READ_PHONE_STATE")) {
                    System.out.println("***********Splash Activity before watchdog service call  ");
                    Intent intent = new Intent(this, WatchDogService.class);
                    intent.putExtra("Action", "INIT_WATCHDOG");
                    if (!isServiceRunning(WatchDogService.class)) {
                        startForegroundService(intent);
                    }
                } else {
                    requestPermission(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
                            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"});
                }
            } else { //For APP is running on device with below android version 11
                if (PermissionUtil.checkPermission("android.permission.ACCESS_COARSE_LOCATION") && PermissionUtil.checkPermission("android.permission.ACCESS_FINE_LOCATION") &&
                        PermissionUtil.checkPermission("android.permission.CAMERA") && PermissionUtil.checkPermission("android.permission.READ_EXTERNAL_STORAGE") &&
                        PermissionUtil.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE") && PermissionUtil.checkPermission("android.permission.READ_PHONE_STATE")) {
                    System.out.println("***********Splash Activity before watchdog service call  ");
                    Intent intent = new Intent(this, WatchDogService.class);
                    intent.putExtra("Action", "INIT_WATCHDOG");
                    if (!isServiceRunning(WatchDogService.class)) {
                        startForegroundService(intent);
                    }
                } else {
                    requestPermission(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
                            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"});
                }
            }
        }
    }

    /**
     * Request code 35 identifies this permission request in any result callback.
     */
    private void requestPermission(String[] requiredPermissions) {
        ActivityCompat.requestPermissions(this, requiredPermissions, 35);
    }

    /**
     * Matches by fully qualified class name against the running services. Integer.MAX_VALUE
     * removes the limit on how many are returned. On Android 8 and later this call lists the
     * calling app's own services, which covers the app's own watchdog.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping is only scheduled, not immediate, and only when both location permissions are
        // held; onResume restarts tracking.
        if (PermissionUtil.checkPermission("android.permission.ACCESS_COARSE_LOCATION") && PermissionUtil.checkPermission("android.permission.ACCESS_FINE_LOCATION")) {
            GPSTracker.getInstance().scheduleStopGPSTracking();
        }

    }

    /**
     * The spinner stays up until TechAuthorizationUtil calls handleAuth, which hides it. onStop
     * unregisters this util.
     */
    private void authCheck() {
        // Show a progress spinner and request the technician's authorisation
        showProgress(true);
        authorizationUtil = new TechAuthorizationUtil(this);
        authorizationUtil.requestAuthorisation();
    }

    /**
     * The disable helpers keep a row visible but grey and unclickable, whereas the hide helpers
     * remove it from the layout with GONE.
     */
    private void disableContactsLink() {
        contactsRow = (TableRow) findViewById(R.id.contactsTableView);
        contactsView = (TextView) findViewById(R.id.contacts_view);
        contactsRow.setClickable(false);
        contactsView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    private void disableLoneWorkerLink() {
        loneWorkerRow = (TableRow) findViewById(R.id.loneWorkerRow);
        loneWorkerView = (TextView) findViewById(R.id.loneWorker_view);
        loneWorkerRow.setClickable(false);
        loneWorkerView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    private void disableNearbyLink() {
        nearbyRow = (TableRow) findViewById(R.id.nearbyTableRow);
        nearbyView = (TextView) findViewById(R.id.nearby_view);
        nearbyRow.setClickable(false);
        nearbyView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    private void disableReportsLink() {
        reportsRow = (TableRow) findViewById(R.id.reportTableRow);
        reportsView = (TextView) findViewById(R.id.reports_view);
        reportsRow.setClickable(false);
        reportsView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    private void disableTaskLink() {
        todayTasksRow = (TableRow) findViewById(R.id.todaysTaskTableRow);
        todaysTaskView = (TextView) findViewById(R.id.todays_task_view);
        todayTasksRow.setClickable(false);
        todaysTaskView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    private void disableTimesheetLink() {
        timesheetRow = (TableRow) findViewById(R.id.timesheetTableRow);
        timesheetView = (TextView) findViewById(R.id.timesheet_view);
        timesheetRow.setClickable(false);
        timesheetView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    /**
     * A null map only hides the spinner and changes nothing else. A missing or false technician or
     * technicianAccess capability shows a toast and logs out, yet the rest of the method still
     * applies the capabilities to the finishing activity. Any capability that is absent counts the
     * same as one that is false.
     */
    @Override
    public void handleAuth(HashMap<String, Boolean> capabilitiesMap) {
        System.out.println(TAG + "resource id Mainmenu handleAuth");
        showProgress(false);
        if (capabilitiesMap != null) {
            if (!capabilitiesMap.containsKey("technician") || capabilitiesMap.get("technician") == false
                    || !capabilitiesMap.containsKey("technicianAccess") || capabilitiesMap.get("technicianAccess") == false
            ) {
                Toast.makeText(this, getString(R.string.access_disabled), Toast.LENGTH_SHORT).show();
                processLogout();

            }

            boolean bFlag = false;
            ObscuredSharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            SharedPreferences.Editor editor = preference.edit();

            // When tracking is granted but a location permission is missing, the service is
            // neither started nor stopped, IS_MTRACK_ENABLED is stored as false, and
            // driverIdFeatureCheck keeps its previous value.
            if (capabilitiesMap.containsKey("locationtracking") && capabilitiesMap.get("locationtracking")) {
                if (PermissionUtil.checkPermission("android.permission.ACCESS_COARSE_LOCATION") && PermissionUtil.checkPermission("android.permission.ACCESS_FINE_LOCATION")) {
                    FieldLocate.InitLocationService();
                    driverIdFeatureCheck = false;
                    bFlag = true;
                }
            } else {
                // Without location tracking the service is stopped, and the driver ID feature is
                // switched on only when driverIdAccess is granted.
                FieldLocate.StopLocationService();
                driverIdFeatureCheck = false;
                if (capabilitiesMap.containsKey("driverIdAccess") && capabilitiesMap.get("driverIdAccess")) {
                    driverIdFeatureCheck = true;
                }
            }
            // Saved so that driverIdFeatureCheck() can read it when the options menu is built,
            // which may happen after this callback.
            editor.putBoolean("IS_MTRACK_ENABLED", bFlag).commit();
            boolean hasTasks = false, hasContacts = false, hasReports = false,
                    hasNearby = false, hasLoneWorker = false;
            // Starts as true, so the timesheet row stays visible unless the rule below switches it
            // off.
            boolean hasTimeSheet = true;
            if (capabilitiesMap.containsKey("findNearbyAccess") &&
                    capabilitiesMap.get("findNearbyAccess")) {
                hasNearby = true;
            }
            if (!hasNearby) {
                hideNearbyLink();
            }

            if (capabilitiesMap.containsKey("loneWorkerAccess") &&
                    capabilitiesMap.get("loneWorkerAccess")) {
                hasLoneWorker = true;
            }
            if (!hasLoneWorker) {
                hideLoneWorkerLink();
            }

            if (capabilitiesMap.containsKey("myContactsAccess") &&
                    capabilitiesMap.get("myContactsAccess")) {
                hasContacts = true;
            }
            if (!hasContacts) {
                hideContactsLink();
            }
            if (capabilitiesMap.containsKey("myReportsAccess") &&
                    capabilitiesMap.get("myReportsAccess")) {
                hasReports = true;
            }
            if (!hasReports) {
                hideReportsLink();
            }

            if (capabilitiesMap.containsKey("myTasksAccess") &&
                    capabilitiesMap.get("myTasksAccess")) {
                hasTasks = true;
            }
            if (!hasTasks) {
                hideTaskLink();
            }
            // The timesheet link is hidden only when timesheet editing is denied and tasks are not accessible
            if (capabilitiesMap.containsKey("myTimesheetEditAccess") &&
                    !capabilitiesMap.get("myTimesheetEditAccess")) {
                if (capabilitiesMap.containsKey("myTasksAccess") &&
                        capabilitiesMap.get("myTasksAccess")) {
                    hasTimeSheet = true;
                } else {
                    hasTimeSheet = false;
                }
            }
            if (!hasTimeSheet) {
                hideTimesheetLink();
            }
        }
    }

    /**
     * The item stays visible only when IS_MTRACK_ENABLED is false and driverIdFeatureCheck is
     * true; every other combination hides it. Nothing here makes it visible, it simply stays in
     * the visible state it was added with.
     */
    private void driverIdFeatureCheck() {
        ObscuredSharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        boolean isMTrackEnabled = preference.getBoolean("IS_MTRACK_ENABLED", false);
        if (isMTrackEnabled) {
            hideDriverId();
        } else if (!driverIdFeatureCheck) {
            hideDriverId();
        }
    }

    /**
     * Shows the item and makes the fragment's vehicle name open the same dialog as the action bar
     * item; it does nothing unless the feature flag is on.
     */
    private void enableDriverId() {
        if (driverIdFeatureCheck) {
            if (driverId != null) {
                driverId.setVisible(true);
            }
            if (fragment != null && fragment.vehicleName != null) {
                fragment.vehicleName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        driverDialogMenu();
                    }
                });
            }
        }
    }

    /**
     * Keeps the item visible but greys its icon and detaches both click paths. The vehicle name
     * listener is only cleared when the menu item already exists.
     */
    private void disableDriverId() {
        if (!driverIdFeatureCheck) {
            if (driverId != null) {
                driverId.setIcon(R.drawable.vehicle_grey);
                driverId.setOnMenuItemClickListener(null);
                if (fragment != null && fragment.vehicleName != null) {
                    fragment.vehicleName.setOnClickListener(null);
                }
            }
        }
    }

    private void hideContactsLink() {
        contactsRow = (TableRow) findViewById(R.id.contactsTableView);
        contactsRow.setVisibility(View.GONE);
    }

    /**
     * Besides hiding the item, removes the vehicle name shortcut so the dialog cannot be reached
     * from the fragment either. Both happen only after the menu has been created.
     */
    private void hideDriverId() {
        if (driverId != null) {
            driverId.setVisible(false);
            if (fragment != null && fragment.vehicleName != null) {
                fragment.vehicleName.setOnClickListener(null);
            }
        }
    }

    private void hideLoneWorkerLink() {
        loneWorkerRow = (TableRow) findViewById(R.id.loneWorkerRow);
        loneWorkerRow.setVisibility(View.GONE);
    }

    private void hideNearbyLink() {
        nearbyRow = (TableRow) findViewById(R.id.nearbyTableRow);
        nearbyRow.setVisibility(View.GONE);
    }

    private void hideReportsLink() {
        reportsRow = (TableRow) findViewById(R.id.reportTableRow);
        reportsRow.setVisibility(View.GONE);
    }

    private void hideTaskLink() {
        todayTasksRow = (TableRow) findViewById(R.id.todaysTaskTableRow);
        todayTasksRow.setVisibility(View.GONE);
    }

    private void hideTimesheetLink() {
        timesheetRow = (TableRow) findViewById(R.id.timesheetTableRow);
        timesheetRow.setVisibility(View.GONE);
    }

    /*
     * Method to process technicianAccess not granted response. User is logged
     * out automatically.
     */
    private void processLogout() {
        FieldLocate.StopLocationService(this);
        ObscuredSharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences.Editor editor = preference.edit();
        // Logged-in state is cleared before the activity finishes; commit writes it synchronously,
        // so the login screen reads the new value.
        editor.putBoolean("IS_LOGGED_IN", false).commit();
        finish();
        Intent intent = new Intent(MainMenuActivity.this, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing LoginActivity, and NEW_TASK lets the
        // login screen start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Handles results from the background APIs according to the METHOD_EXTRA code; codes not
     * listed below are ignored.
     */
    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the type of resultant data
            int methodType = intent.getExtras().getInt("METHOD_EXTRA");
            switch (methodType) {
                case DelegateEmployeeAPI.BackgroundMethods.GET_EMPLOYEE_DETAILS:
                    ArrayList<Employee> fillerEmployee_list = intent.getParcelableArrayListExtra("EMPLOYEE_LIST");
                    if (fillerEmployee_list != null) {
                        // Only the first employee of the list is used, because a single resource
                        // id was requested. It replaces the field and is saved under "Employee".
                        employee = fillerEmployee_list.get(0);
                        System.out.println(TAG + "employee:" + employee.toString());
                        updateEmployeePreference(employee);
                    }
                    // Runs even when no list arrived, so a failed refresh still restarts the
                    // staleness timer and stops the fragment's spinner with the previous employee.
                    AssociatedVehicleStaleHelper.setAllServerCallTime();
                    fragment.disableEmployeeDetailsProgressbar(employee);
                    ObscuredSharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager
                            .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                    SharedPreferences.Editor editor;
                    editor = preference.edit();
                    // A one-shot flag: the local association record is synced only when the
                    // employee has a vehicle label, and the flag is cleared whether or not that
                    // happens.
                    if (preference.getBoolean("vehiclehistorycheck", false)) {
                        if (employee.getDeviceLabel() != null && employee.getDeviceLabel().length() > 0) {
                            vehicleHistoryCheck(employee);
                        }
                        editor.putBoolean("vehiclehistorycheck", false);
                        editor.commit();

                    }
                    break;

                case DelegateTaskAPI.BackgroundMethods.GET_CURRENT_UTC_TIME:
                    // The result key is read exactly as spelled; a missing value skips the clock
                    // check.
                    if (intent.getExtras() != null && intent.getExtras().getString("GET_CUTTENT_UTC_TIME_RESULT") != null) {
                        String server_time = intent.getExtras().getString("GET_CUTTENT_UTC_TIME_RESULT");
                        alertIfPhoneTimeNotCorrect(server_time);
                    }
                    break;


                // This code returns the answer to associateDevice(..., false) sent by
                // terminateAssociation. Only the exact string "success" counts as termination; any
                // other value, or none, shows the failure toast.
                case DelegateDeviceAPI.BackgroundMethods.ASSOCIATE_DEVICE:
                    isTerminateAssCallMade = false;
                    if (intent.getExtras() != null && intent.getExtras().getString("RESPONSE") != null) {
                        if (intent.getExtras().getString("RESPONSE").equals("success")) {
                            Toast.makeText(ApplicationContextProvider.getContext(), R.string.successfully_terminated_vehicle, Toast.LENGTH_SHORT).show();
                            AssociatedVehicleStaleHelper.resetAllServerCallTime();
                            DeviceContentProviderHelper helper = new DeviceContentProviderHelper(MainMenuActivity.this.getContentResolver());
                            // Finds the driver's local association records, and
                            // updateEndAssociation is called once for each record that still has
                            // no end date before the server data is refreshed.
                            ArrayList<DeviceAssociation> items = helper.query(null, "Driver_Resource_id =" + employee.getResourceId(), null, null);
                            if (items != null) {
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).getAssociationEndDate() == null) {
                                        helper.updateEndAssociation();
                                    }
                                }
                            }
                            refreshAssociatedDevice();
                        } else {
                            Toast.makeText(ApplicationContextProvider.getContext(), R.string.vehicle_termination_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ApplicationContextProvider.getContext(), R.string.vehicle_termination_failed, Toast.LENGTH_SHORT).show();
                    }
                    // The spinner is closed after success and after failure alike, and the static
                    // flag is cleared so recreation does not show it again.
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        isVehicleTerminationProgress = false;
                    }
                    break;
            }
        }
    };

    /**
     * Keeps the menu up to date after the device wakes. A termination spinner left open across a
     * screen-off is cancelled and the vehicle data is refreshed; a further refresh happens if the
     * staleness helper says one is due.
     */
    private BroadcastReceiver mainMenuScreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                System.out.println(TAG + "ScreenOff");
                isScreenOff = true;

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                System.out.println(TAG + "ScreenOn");
                if (isScreenOff) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        isVehicleTerminationProgress = false;
                        refreshAssociatedDevice();
                    }
                    System.out.println(TAG + "ScreenOff True");
                    isScreenOff = false;
                    if (AssociatedVehicleStaleHelper.isAllServerCallNeeded()) {
                        System.out.println(TAG + "refreshing");
                        refreshAssociatedDevice();
                    }
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mBroadCastReceiver != null) {
                // Both receivers are registered again in onResume. Unregistering a receiver that
                // is not registered throws, and that error is logged here instead of crashing.
                unregisterReceiver(mBroadCastReceiver);
            }
            if (mainMenuScreenReceiver != null) {
                unregisterReceiver(mainMenuScreenReceiver);
            }
            if (authorizationUtil != null) {
                authorizationUtil.unRegister();
            }
        } catch (Exception e) {
            Log.printLog(Log.LOG_TYPE_ERROR, this, e.getMessage());
        }
        // Tracking stops fully on stop, whereas onPause only schedules a stop.
        GPSTracker.getInstance().stopTracking();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The title is compared, so the check depends on the same string resource used in
        // onCreateOptionsMenu.
        if (item.getTitle().equals(getString(R.string.driver_id_Associate))) {
            driverDialogMenu();
        }
        // Returning false leaves the click unconsumed, so normal menu handling still runs
        // afterwards.
        return false;
    }

    /**
     * Requires employee to be loaded. Without a vehicle label the dialog lists three items (yes,
     * no, cancel); with one it lists four (yes, change, terminate, cancel). The switch below uses
     * the same indexes for both layouts. The location status is read once when the dialog is
     * built, not at click time.
     */
    public void driverDialogMenu() {

        final String status = gpsListener.getLocationStatus();
        final Context context = getApplicationContext();
        final ArrayList<String> toBecharSequence = new ArrayList<>();
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.WelvavexDialog));
        if (employee.getDeviceLabel() == null || employee.getDeviceLabel().equals("")) {
            builder.setTitle(context.getString(R.string.driver_id_areyoudriving));
            toBecharSequence.add(
                    MainMenuActivity.this.getString(R.string.driver_id_ass_yes));
            toBecharSequence.add(
                    MainMenuActivity.this.getString(R.string.driver_id_ass_no));
            toBecharSequence.add(
                    MainMenuActivity.this.getString(R.string.driver_id_dialog_cancel));

        } else {
            builder.setTitle(context.getString(R.string.driver_id_dialog_alert_msg_body_associated) + employee.getDeviceLabel() + "?");
            toBecharSequence.add(
                    MainMenuActivity.this
                            .getString(R.string.driver_id_ass_yes));
            toBecharSequence.add(
                    MainMenuActivity.this
                            .getString(R.string.driver_id_change_ass));
            toBecharSequence.add(
                    MainMenuActivity.this.getString(R.string.driver_id_terminate_ass));
            toBecharSequence.add(
                    MainMenuActivity.this
                            .getString(R.string.driver_id_dialog_cancel));
        }
        // setItems takes a CharSequence array, so the list is copied into one of the same length,
        // 3 or 4.
        final CharSequence[] driverLevels = new CharSequence[toBecharSequence.size()];
        for (int i = 0; i < toBecharSequence.size(); i++) {
            driverLevels[i] = toBecharSequence.get(i);
        }
        builder.setItems(driverLevels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Index 0 starts DriverIdActivity only in the no-vehicle layout, and only with
                    // a connection and a status equal to "LOCATION_AVAILABLE"; otherwise it shows
                    // the matching error. In the vehicle layout, yes just closes the dialog.
                    case 0:
                        if (employee.getDeviceLabel() == null || employee.getDeviceLabel().equals("")) {
                            if (ServiceHelper.isInternetConnectionAvailable()) {
                                if (status.equals("LOCATION_AVAILABLE")) {
                                    Intent intent = new Intent(context,
                                            DriverIdActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                } else {
                                    ExceptionUtil.showErrorInfo(MainMenuActivity.this,
                                            context.getString(R.string.LOCATION_NOT_AVAILABLE));
                                    ExceptionUtil.enableGPSDialog(MainMenuActivity.this);
                                }

                            } else {
                                ExceptionUtil.showErrorInfo(MainMenuActivity.this,
                                        context.getString(R.string.NO_NETWORK_CONNECTION));
                            }
                            levelDialog.dismiss();
                        } else {
                            levelDialog.dismiss();
                        }
                        break;
                    // Index 1 is "no" when there is no vehicle and "change" when there is one;
                    // change opens DriverIdActivity under the same network and location checks.
                    case 1:
                        if (employee.getDeviceLabel() == null
                                || employee.getDeviceLabel().equals("")) {
                            levelDialog.dismiss();
                        } else {
                            if (ServiceHelper.isInternetConnectionAvailable()) {
                                if (status.equals("LOCATION_AVAILABLE")) {
                                    Intent intent = new Intent(context,
                                            DriverIdActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                } else {
                                    ExceptionUtil.showErrorInfo(MainMenuActivity.this,
                                            context.getString(R.string.LOCATION_NOT_AVAILABLE));
                                    ExceptionUtil.enableGPSDialog(MainMenuActivity.this);
                                }
                            } else {
                                ExceptionUtil.showErrorInfo(MainMenuActivity.this,
                                        context.getString(R.string.NO_NETWORK_CONNECTION));
                            }
                            levelDialog.dismiss();
                        }
                        break;
                    // Index 2 is cancel in the three-item layout and terminate in the four-item
                    // one, which opens the confirmation dialog.
                    case 2:
                        if (employee.getDeviceLabel() == null
                                || employee.getDeviceLabel().equals("")) {
                            levelDialog.dismiss();
                        } else {
                            levelDialog.dismiss();
                            isTerminateAssCallMade = true;
                            terminateAssociation();
                        }
                        break;
                    // Index 3 exists only in the four-item layout, where it is cancel.
                    case 3:
                        levelDialog.dismiss();

                        break;
                }
            }
        });
        levelDialog = builder.create();
        levelDialog.show();

    }

    /**
     * Not cancelable, so the user has to answer Yes or No. Yes shows the blocking spinner and
     * sends associateDevice with false for the current vehicle label; the ASSOCIATE_DEVICE
     * broadcast later closes the spinner.
     */
    private void terminateAssociation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.WelvavexDialog));
        builder.setTitle("");
        builder.setMessage(getString(R.string.driver_id_terminate_alert_dialaog_title));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            showCustumProgressDialog(getString(R.string.driver_id_terminate_progress_dialaog_msg));
                            DelegateDeviceAPI.getInstance(RETURN_ACTION).associateDevice(
                                    employee.getEmployeeId(), employee.getDeviceLabel(), false);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
        builder.create().show();
    }

    /**
     * Reads the JSON saved by updateEmployeePreference. When nothing is stored, the empty default
     * makes Gson return null, and employee stays null.
     */
    public void loadEmployeePreference() {
        String jsonEmployee = (new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())).getString("Employee", ""));
        employee = new Gson().fromJson(jsonEmployee, Employee.class);
    }

    /**
     * Online with a loaded employee, it shows the fragment's spinner and asks for that employee's
     * details; the answer arrives as GET_EMPLOYEE_DETAILS. Offline it shows the no-network error
     * instead; with no employee it does nothing.
     */
    public void refreshAssociatedDevice() {
        if (ServiceHelper.isInternetConnectionAvailable()) {
            ExceptionUtil.hideErrorInfo(this);
            if (employee != null) {
                fragment.loadEmployeeDetailsProgressbar();
                DelegateEmployeeAPI.getInstance(RETURN_ACTION).getEmployeeDetails(
                        new long[]{employee.getResourceId()});
            }
        } else {
            ExceptionUtil.showErrorInfo(this, getString(R.string.NO_NETWORK_CONNECTION));
        }
    }

    /**
     * Serialises the whole Employee as JSON under "Employee", the key read by
     * loadEmployeePreference and onResume.
     */
    public void updateEmployeePreference(Employee employee) {
        SharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences.Editor editor;
        editor = preference.edit();
        final Gson gson = new GsonBuilder().create();
        editor.putString("Employee", gson.toJson(employee));
        editor.commit();
    }


    /**
     * Looks up a local association for this driver and vehicle by building the selection string
     * from their ids. A non-null result updates the existing record; the insert branch, which
     * starts a new association now, runs only when the query returns null.
     */
    public void vehicleHistoryCheck(Employee employee) {
        DeviceContentProviderHelper helper = new DeviceContentProviderHelper(this.getContentResolver());
        ArrayList<DeviceAssociation> items = helper.query(null,
                "Driver_Resource_id=" + employee.getResourceId() + " and "
                        + "vehicle_id" + "= " + employee.getDeviceId(), null, null);
        if (items != null) {
            helper.updateExistingVehicleAssociation(employee.getResourceId(), employee.getDeviceId());
        } else {
            DeviceAssociation item = new DeviceAssociation();
            Device device = new Device();
            device.setResourceId(employee.getResourceId());
            device.setDriverInfo(employee.getDisplayName());
            device.setDeviceId(employee.getDeviceId());
            device.setDeviceLabel(employee.getDeviceLabel());
            item.setDevice(device);
            item.setAssociationStartDate(new Date());
            helper.insert(item);
        }
    }

    /**
     * Sets the static flag first so that recreation can rebuild the dialog. The spinner cannot be
     * cancelled by the user; it closes through the ASSOCIATE_DEVICE handler or the screen-on
     * receiver.
     */
    private void showCustumProgressDialog(String message) {
        isVehicleTerminationProgress = true;
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.WelvavexDialog));
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    /**
     * Parses the server time as GMT and builds a window from 3 minutes before to 3 minutes after
     * it, then shows an alert when the device clock lies outside that window. Example: server
     * 10:00 GMT on a device one hour ahead of GMT gives a local 11:00 and a window from 10:57 to
     * 11:03; a device reading 11:05 triggers the alert. Unparseable input is printed and no alert
     * is shown.
     */
    private void alertIfPhoneTimeNotCorrect(String priod) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date1;
        try {
            // Formatting in the local zone and parsing back gives the same instant at whole-minute
            // precision, because the server pattern has no seconds.
            date1 = sdf1.parse(sdf1.format(sdf.parse(priod)));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date1);
            cal.add(Calendar.MINUTE, 3);
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            cal1.add(Calendar.MINUTE, -3);
            Date currentTimeDate = new Date();
            // The window ends are formatted and parsed back to whole minutes, so a device time of
            // 11:03:30 already falls after an 11:03 end.
            String endDate = sdf1.format(cal.getTime());
            Date end = sdf1.parse(endDate);
            String startDate = sdf1.format(cal1.getTime());
            Date start = sdf1.parse(startDate);
            if (currentTimeDate.after(end) || currentTimeDate.before(start)) {
                ExceptionUtil.showErrorAlert(this, getString(R.string.current_time_not_match));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
