/*
 * Decides when a separate ServiceCore location-tracking service should run, while itself staying
 * in the foreground. The inputs are the login and tracking flags in preferences, battery and
 * charger state, GPS and location mode, and explicit start, stop and action requests. The
 * constructor gathers every receiver helper into a local set and a global set; onStartCommand
 * registers them and onDestroy unregisters them, so the handlers fire only while the service is
 * started. Starting ServiceCore needs a tracker ID and device serial: validateBundleForTrackerID
 * takes them from the intent, the cached fields or preferences. When none exist, CallGetTrackerID
 * triggers a device lookup whose reply saves them and broadcasts START_SERVICE_CORE.
 */
package com.welvavex.fsm.android.indus.locus.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.welvavex.fsm.android.indus.locus.R;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProviderHelper;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationEvent;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationSyncAdapter;
import com.welvavex.fsm.android.indus.locus.ServerSync.ServerLocationEventAPI;
import com.welvavex.fsm.android.indus.locus.common.BroadcastHelper;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.android.indus.locus.geomanager.VehicleState;
import com.welvavex.fsm.android.indus.locus.ui.GPS_Prompt_Activity;
import com.welvavex.fsm.android.indus.locus.ui.NotificationHelper;
import com.welvavex.fsm.android.indus.locus.utils.PhoneBatteryDataHelper;
import com.welvavex.fsm.android.indus.locus.utils.PhoneStateListenerHelper;
import com.welvavex.fsm.android.indus.locus.utils.SharedPreferenceHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.device.DelegateDeviceAPI;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;
import com.welvavex.fsm.fieldmaster.service.employee.to.AbsenceDefinition;
import com.welvavex.fsm.fieldmaster.service.employee.to.WorkShiftDefinition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Enters the foreground in onCreate and returns START_REDELIVER_INTENT from onStartCommand, so if
 * its process is killed the system recreates it and delivers the last start intent again.
 */
public class WatchDogService extends Service {

    private static final String TAG = "WATCH DOG SERVICE";
    public static final String PARAM_IN_MSG = "Action";
    public static final String INIT_WATCHDOG = "INIT_WATCHDOG";
    /**
     * Points at this service once onCreate or onStartCommand has run, and is null before that;
     * getContext() hands it out statically.
     */
    private static Context sContext;
    final int TIME_5MIN = 1;
    /**
     * Evaluates to 1*60*1000 = 60,000 ms, one minute; setUpdater uses it both as the stop
     * threshold and as the delay between countdown ticks.
     */
    final int TIME_5MIN_IN_MILLIS = 1*60*1000;
    /**
     * Filled from ConnectionChangeReceiver.getIPAddress(true) in onStartCommand and then replaced
     * by the IPADDRESS_v4 extra of each ipchanged broadcast.
     */
    String sCurrentIPAddress;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Absence window from the latest matching absence reply, the same longs that are stored as
     * ABSENCE_START_DATE_TIME and ABSENCE_END_DATE_TIME.
     */
    private long lAbsenceStartDateTime;
    private long lAbsenceEndDateTime;
    /**
     * Created in onCreate when null, replaced by a new instance on every onStartCommand and set to
     * null in onDestroy; the receivers use it to post status text.
     */
    private NotificationHelper notificationHelper;
    /**
     * Bound to a single tracker ID through initLocalDBHelper and null until a tracker is known,
     * which is why every insert through it is null-checked first.
     */
    private LocalDatabaseHelper localDatabaseHelper;
    private boolean m_Initialzed;
    /**
     * Set back to false by each server reply handler whose METHOD_EXTRA matches its request,
     * whether or not the reply held usable data.
     */
    private boolean bRequestInProgress = false;
    /**
     * Cached tracker ID and serial, filled by the device reply, by getBundleFromPref and by
     * checkTrackerStatus; validateBundleForTrackerID uses them when a start arrives without
     * extras.
     */
    private String sTrackerID = null;
    private String sDeviceSerial = null;
    /**
     * Work shift window as strings from the server, mirroring START_DATE_TIME and END_DATE_TIME
     * written by the work shift reply handler.
     */
    private String sStartDateTime = null;
    private String sEndDateTime = null;
    /**
     * Named values for the two boolean arguments of stopServiceCore(logout, low_battery);
     * LOGOUT_CALLED and LOW_BATTERY are both true and NORMAL_STOP and NORMAL_BATTERY both false,
     * so only the argument position decides what each means.
     */
    final boolean LOGOUT_CALLED = true;
    final boolean NORMAL_STOP = false;
    final boolean LOW_BATTERY = true;
    final boolean NORMAL_BATTERY = false;
    public static Boolean LOW_BATTERY_FLAG = false;
    /**
     * Set to true when a DELAYED_STOP_SERVICE action starts a countdown.
     */
    private boolean SNOOZE_RUNNING = false;
    /**
     * Set to false when a stop request arrives with STOP_TRACKING_LOGOUT.
     */
    private boolean LocalLoggedInFlag = false;
    /**
     * The constructor fills these sets; onStartCommand and onDestroy loop over them to register
     * and unregister. HashSet order is unspecified, so no handler may rely on being registered
     * before another.
     */
    private HashSet<LocalBroadcastHelper> LocalBroadcastsRegister = new HashSet<LocalBroadcastHelper>();
    private HashSet<BroadcastHelper> GlobalBroadcastsRegister = new HashSet<BroadcastHelper>();

    /**
     * The no-argument Handler binds to the looper of the constructing thread, the main thread for
     * a Service; setUpdater posts onto it and cancelUpdater clears it.
     */
    Handler handler = new Handler();

    /**
     * Listens to telephony events: registered in onCreate for signal strength and widened in
     * onStartCommand when permissions allow; onDestroy passes LISTEN_NONE.
     */
    private final PhoneStateListenerHelper phoneStateListener = new PhoneStateListenerHelper();

    /**
     * Registered for battery and power intents in onStartCommand and unregistered in onDestroy.
     */
    private final PhoneBatteryDataHelper phoneBatteryData = new PhoneBatteryDataHelper();

    /*
        Indicates external power was either attached or removed to the device
     */
    private final LocalBroadcastHelper POWERCHARGINGINDICATORBroadCast
            = new LocalBroadcastHelper("com.welvavex.fsm.android.indus.powercharging")
            .setReceiverHandler(new BroadcastReceiver() {
        // Reacts to the powercharging broadcast. Charger and low-battery state are read from the
        // named private preferences, not from the intent, so whoever sends it must have stored
        // them beforehand.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing unless IS_LOGGED_IN and IS_MTRACK_ENABLED are both true in the default
            // preferences.
            if(isLoggedIn() && isMobileTrackingEnabled()) {

                Context Context = ApplicationContextProvider.getContext();
                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context,  Context.getSharedPreferences("FieldLocate", Context.MODE_PRIVATE));
                boolean Low_Battery = prefs.getBoolean("LOW_BATTERY", false);
                boolean Power_Connected = prefs.getBoolean("POWER_CONNECTED", false);

                Log.d("INDUS", "PCIB WatchDogService.onReceive::POWER_CONNECTED = [" + Power_Connected + "]");
                Log.d("INDUS", "PCIB WatchDogService.onReceive::LOW_BATTERY = [" + Low_Battery + "]");

                // With the charger attached, tracking starts, and startServiceCore ignores this if
                // ServiceCore already exists. With it removed, tracking stops only if low battery
                // is also flagged, so unplugging at normal charge leaves tracking on.
                if (Power_Connected) {
                    //Start LOCATION TRACKING SERVICE
                    startServiceCore(intent);
                } else {
                    //STOP LOCATION TRACKING SERVICE
                    if (Low_Battery) {
                        // Arguments (false, true) select the low-battery branch, which records
                        // LOW_BATT through ServiceCore before stopping it.
                        stopServiceCore(NORMAL_STOP, LOW_BATTERY);
                    }
                }
            }
        }});

     /*
        Indicates the battery was reported as low
     */
    private final LocalBroadcastHelper LOWBATTERYINDICATORBroadCast
            = new LocalBroadcastHelper("com.welvavex.fsm.android.indus.lowbattery")
            .setReceiverHandler(new BroadcastReceiver() {
        // Low-battery handler: it stops tracking only when LOW_BATTERY is true and POWER_CONNECTED
        // is false in the stored flags; a phone that is charging keeps tracking even at low
        // charge.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isLoggedIn() && isMobileTrackingEnabled()) {

                Context Context = ApplicationContextProvider.getContext();
                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context,  Context.getSharedPreferences("FieldLocate", Context.MODE_PRIVATE));
                boolean Low_Battery = prefs.getBoolean("LOW_BATTERY", false);
                boolean Power_Connected = prefs.getBoolean("POWER_CONNECTED", false);

                Log.d("INDUS", "LBIB WatchDogService.onReceive::POWER_CONNECTED = [" + Power_Connected + "]");
                Log.d("INDUS", "LBIB WatchDogService.onReceive::LOW_BATTERY = [" + Low_Battery + "]");

                //Low battery, stop SENDING LOCATION UPDATE SERVICE
                if (Low_Battery) {
                    if (!Power_Connected) {
                        stopServiceCore(NORMAL_STOP, LOW_BATTERY);
                    }
                }
            }
        }});
    /*
    GPS Status received as Disabled
    */
    private final LocalBroadcastHelper ManualGPSDisableBroadCast
            = new LocalBroadcastHelper("com.welvavex.fsm.android.indus.GPSDisable")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ObscuredSharedPreferences  prefs
                    = new ObscuredSharedPreferences(
                    ApplicationContextProvider.getContext(), PreferenceManager
                    .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

            boolean bGPSStatus = false;
            bGPSStatus = prefs.getBoolean("GPS_DISABLED_STATUS", false);

            if(isLoggedIn() && isMobileTrackingEnabled()) {

                // The APP_INVALIDSTOP code is recorded through the live ServiceCore instance
                // before stopServiceCore asks the system to stop it; a null instance just skips
                // the record.
                ServiceCore serviceCore = ServiceCore.getInstanceCreated();

                if (serviceCore != null) {
                    serviceCore.insertInvokeCode(VehicleState.APP_INVALIDSTOP);
                }

                // Posts the GPS-off message, then makes a plain (false, false) stop, in which
                // stopServiceCore itself records no code.
                notificationHelper.AddToNotification(getString(R.string.GPSNotEnabledMessage));
                stopServiceCore(NORMAL_STOP, NORMAL_BATTERY);
            }
        }});
    /*
    GPS high accuracy mode was disabled
     */
    private final LocalBroadcastHelper HighAccuracyModeDisableBroadCast
            = new LocalBroadcastHelper("com.welvavex.fsm.android.indus.HighAccuracyDisable")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            ObscuredSharedPreferences prefs
                    = new ObscuredSharedPreferences(
                    ApplicationContextProvider.getContext(),
                    PreferenceManager
                            .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

            boolean bHighAccuracyStatus = false;
            bHighAccuracyStatus = prefs.getBoolean("HIGH_ACCURACY_DISABLE_STATUS", false);

            // Same path as the GPS-disabled handler, except that no invoke code is recorded before
            // the plain stop.
            if(isLoggedIn() && isMobileTrackingEnabled()) {

                notificationHelper.AddToNotification(getString(R.string.HighAccuracyNotEnabled));
                stopServiceCore(NORMAL_STOP, NORMAL_BATTERY);
            }
        }});
    /*
    GPS Status received as Enabled
     */
    private final LocalBroadcastHelper ManualGPSEnableBroadCast
            = new LocalBroadcastHelper("com.welvavex.fsm.android.indus.GPSEnable")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // startServiceCore returns at once when ServiceCore exists, so repeated enable
            // broadcasts start nothing twice, though the notification text is set every time.
            if(isLoggedIn() && isMobileTrackingEnabled()) {
                //Make sure it's not still running
                startServiceCore(intent);
                notificationHelper.AddToNotification(getString(R.string.StartingLocationUpdates));
            }
        }
    });

    private final LocalBroadcastHelper BootRestartBroadCast
            = new LocalBroadcastHelper("restart.tracking")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Clears REBOOT first so the next onStartCommand does not send restart.tracking again,
            // then re-reads battery and connectivity before the start decision.
            SharedPreferences.Editor editor = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())).edit();

            editor.putBoolean("REBOOT", false);
            editor.apply();

            PhoneBatteryDataHelper.initBatteryStats();
            ConnectionChangeReceiver.initConnectivityStats(context);

            if((isLoggedIn() && isMobileTrackingEnabled())){
                startServiceCore(intent);
                System.out.println("VDTRACK:: WatchDogService.onReceive :: \"BootRestartBroadCast\" = [BootRestartBroadCast]");
            } else {
                System.out.println("VDTRACK:: WatchDogService.onReceive :: \"BootRestartBroadCast\" = [BootRestartBroadCastFLASE]");
            }

        }
    });

    private final LocalBroadcastHelper IPChangeBroadCast
            = new LocalBroadcastHelper("com.welvavex.fsm.android.indus.ipchanged")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sReceivedIPAddress;

            // The intent needs extras holding IPADDRESS_v4; the value only replaces
            // sCurrentIPAddress and is logged, and nothing else reacts to it.
            sReceivedIPAddress = (String)intent.getExtras().get("IPADDRESS_v4");
            sCurrentIPAddress = sReceivedIPAddress;

            Log.d("INDUS", "Received broadcast IPAddress - " + sReceivedIPAddress);
        }
    });

    private final LocalBroadcastHelper GpsSettingPromptBroadCast
            = new LocalBroadcastHelper("GPS_SETTINGS_PROMPT")
            .setReceiverHandler(new BroadcastReceiver() {

        //Prompt for GPS settings when GPS is off or not in high accuracy mode
        @Override
        public void onReceive(Context context, Intent intent) {

            int nMode = Location_Mode.getLocationMode(ApplicationContextProvider.getContext());

            // Opens the prompt if GPS is off, or if it is on but the mode is not high accuracy.
            // For example, GPS on in battery-saving mode opens it, while GPS on in high-accuracy
            // mode does nothing.
            if((GPS_Status_Check.isGPSEnabled() == false) || ((GPS_Status_Check.isGPSEnabled() == true) && (nMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)))
            {
                Intent i=new Intent(ApplicationContextProvider.getContext(),GPS_Prompt_Activity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationContextProvider.getContext().startActivity(i);
            }
        }
    });

    //Start ServiceCore on request
    private final LocalBroadcastHelper START_SERVICE_COREBroadCast
            = new LocalBroadcastHelper("START_SERVICE_CORE")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();

            // Any extras on the request become the tracker bundle that startServiceCore checks and
            // passes to ServiceCore.
            if ("START_SERVICE_CORE".equals(sAction)) {
                startServiceCore(intent);
            }
        }
    });

    //Stop ServiceCore, treating it as a logout when the bundle asks for it
    private final LocalBroadcastHelper STOP_SERVICE_COREBroadCast
            = new LocalBroadcastHelper("STOP_SERVICE_CORE")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();


            if ("STOP_SERVICE_CORE".equals(sAction)) {
                Bundle bundle = intent.getExtras();
                String sAppAction;

                // Only STOP_TRACKING_LOGOUT counts as a logout; no bundle, or any other
                // WATCHDOG_ACTION, gives a plain stop. The STOP_SERVICE_CORE relayed by
                // GlobalActionServiceCore has no extras, so it always takes the plain path.
                if (bundle != null) {
                    sAppAction = bundle.getString("WATCHDOG_ACTION");

                    if ("STOP_TRACKING_LOGOUT".equals(sAppAction)) {
                        LocalLoggedInFlag = false;
                        // Logout arguments (true, false) also record APP_STOP and remove the
                        // notification, and sync pending events when online; IS_MTRACK_ENABLED is
                        // cleared only if ServiceCore was running.
                        stopServiceCore(LOGOUT_CALLED, NORMAL_BATTERY);
                    } else {
                        stopServiceCore(NORMAL_STOP, NORMAL_BATTERY);
                    }
                } else {
                    stopServiceCore(NORMAL_STOP, NORMAL_BATTERY);
                }
            }
        }
    });

    private final LocalBroadcastHelper ACTION_SERVICE_COREBroadCast
            = new LocalBroadcastHelper("ACTION_SERVICE_CORE")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();

            if ("ACTION_SERVICE_CORE".equals(sAction)) {
                // ActionServiceCore does the dispatch on the WATCHDOG_ACTION extra.
                ActionServiceCore(context, intent);
            }
        }
    });

    //Start the tracking service or check to see if it's running
    private final LocalBroadcastHelper SERVICE_CORE_STARTEDBroadCast
            = new LocalBroadcastHelper("SERVICE_CORE_STARTED")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            int nMode = 0;

            if ("SERVICE_CORE_STARTED".equals(sAction)) {

                Context Context = ApplicationContextProvider.getContext();

                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context,  Context.getSharedPreferences("FieldLocate", Context.MODE_PRIVATE));
                // INIT_LOGIN is set by the device reply handler. The first start afterwards
                // records a single APP_START code and clears the flag; if no database helper
                // exists yet, the flag stays set for a later start.
                boolean bInitialLogin = prefs.getBoolean("INIT_LOGIN", false);

                if(bInitialLogin) {
                    if (localDatabaseHelper != null) {
                        localDatabaseHelper.InsertIntoLocalDatabase(VehicleState.APP_START.IC);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("INIT_LOGIN", false);
                        editor.apply();
                    }
                }

                nMode = Location_Mode.getLocationMode(ApplicationContextProvider.getContext());

                //GPS is ON and all
                if((isLowBattery()) && !isPowerConnected()) {
                    // Arguments (false, true) record LOW_BATT before stopping.
                    stopServiceCore(NORMAL_STOP, LOW_BATTERY);
                } else if(!GPS_Status_Check.isGPSEnabled()) {
                    notificationHelper.AddToNotification(getString(R.string.GPSNotEnabledMessage));
                    stopServiceCore(NORMAL_STOP, NORMAL_BATTERY);
                } else if((GPS_Status_Check.isGPSEnabled()) && (nMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {
                    notificationHelper.AddToNotification(getString(R.string.HighAccuracyNotEnabled));
                    stopServiceCore(NORMAL_STOP, NORMAL_BATTERY);
                } else {
                    //Change notification
                    notificationHelper.AddToNotification(getString(R.string.StartingLocationUpdates));
                }
            }
        }
    });
    //Dispatch actions sent to the service from outside the app
    private final BroadcastHelper GLOBAL_ACTION_SERVICE_COREBroadCast
            = new BroadcastHelper("com.locus.GLOBAL_ACTION_SERVICE_CORE")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();

            if ("com.locus.GLOBAL_ACTION_SERVICE_CORE".equals(sAction)) {
               // GlobalActionServiceCore turns the WATCHDOG_ACTION extra into local broadcasts or
               // direct calls; this receiver only relays.
               GlobalActionServiceCore(context, intent);
            }
        }
    });

    //Service core stopped from somewhere else, just log it
    private final LocalBroadcastHelper SERVICE_CORE_STOPPEDBroadCast
            = new LocalBroadcastHelper("SERVICE_CORE_STOPPED")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();

            if ("SERVICE_CORE_STOPPED".equals(sAction)) {
                // Only logs; if ServiceCore stays down, the next onStartCommand or start request
                // may bring it back.
                Log.d("INDUS", "WatchDogService.onReceive::LocalBroadcastHelper.SERVICE_CORE_STOPPED = [" + sAction + "]");
            }
        }
    });

    private final LocalBroadcastHelper ReceivedLocationUpdate
            = new LocalBroadcastHelper(".locus.service.UpdateLocation")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Change Notification
            notificationHelper.AddToNotification(getString(R.string.SendingUpdatesNotification));
        }
    });

    private final BroadcastHelper GetWorkShiftBroadCast
            = new BroadcastHelper(".locus.service.ReceivedWorkshift")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            // getExtras() must be non-null, and nothing happens unless METHOD_EXTRA equals
            // GET_EMPLOYEE_WORKSHIFT; replies for other methods leave bRequestInProgress as it
            // was.
            int nMethodId = intent.getExtras().getInt("METHOD_EXTRA");
            String sExceptionResult  = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
            if(nMethodId == DelegateEmployeeAPI.BackgroundMethods.GET_EMPLOYEE_WORKSHIFT)
            {
                // The map is keyed by resource ID. Only the entry for the stored resourceId is
                // used: with 42 stored, the long autoboxes so get(42L) matches a Long key. A map
                // without that key changes nothing.
                HashMap<Long, WorkShiftDefinition> employeeWorkShiftList = (HashMap<Long, WorkShiftDefinition>) intent.getSerializableExtra("EMPLOYEE_WORKSHIFT_LIST");

                if(employeeWorkShiftList != null) {
                    if (employeeWorkShiftList.size() > 0) {

                        Context Context = getBaseContext().getApplicationContext();
                        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context, PreferenceManager.getDefaultSharedPreferences(Context));

                        long lCurrentResourceID = prefs.getLong("resourceId", -1);

                        Log.d("INDUS", "WatchDogService.onReceive::lCurrentResourceID = [" + lCurrentResourceID + "]");

                        // -1 is the getLong default and means no resource ID has been stored yet.
                        if (lCurrentResourceID != -1) {

                            SharedPreferences.Editor editor = prefs.edit();
                            WorkShiftDefinition primaryWorkShift = employeeWorkShiftList.get(lCurrentResourceID);
                            Log.d("INDUS", "WatchDogService.onReceive::primaryWorkShift = [" + primaryWorkShift + "]");

                            if (primaryWorkShift != null) {
                                // The whole work shift is stored as Gson JSON under WorkShift,
                                // next to its start and end strings; commit() writes synchronously
                                // before the fields change.
                                String json = new Gson().toJson(primaryWorkShift);
                                editor.putString("WorkShift", json);

                                long lResourceID = primaryWorkShift.getResourceId();
                                String sStartDateTime = primaryWorkShift.getStartDateTime();
                                String sEndDateTime = primaryWorkShift.getEndDateTime();

                                editor.putString("START_DATE_TIME", sStartDateTime);
                                editor.putString("END_DATE_TIME", sEndDateTime);

                                editor.commit();

                                // Qualified with WatchDogService.this because the locals of the
                                // same name hide the fields.
                                WatchDogService.this.sStartDateTime = sStartDateTime;
                                WatchDogService.this.sEndDateTime = sEndDateTime;

                                Log.d("INDUS", "WatchDogService.onReceive::lResourceID = [" + lResourceID + "]");
                                Log.d("INDUS", "WatchDogService.onReceive::sStartDateTime = [" + WatchDogService.this.sStartDateTime + "]");
                                Log.d("INDUS", "WatchDogService.onReceive::EndDateTime = [" + WatchDogService.this.sEndDateTime + "]");

                                notificationHelper.AddToNotification(getString(R.string.ReceivedWSNotification));
                            }
                        }
                    }
                }

                // Cleared for every matching reply, including a null or empty map or a missing
                // resource entry.
                bRequestInProgress = false;
            }
        }
    });

    private final BroadcastHelper GetAbsenceBroadCast
            = new BroadcastHelper(".locus.service.ReceivedAbsence")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            int nMethodId = intent.getExtras().getInt("METHOD_EXTRA");

            String sExceptionResult  = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");

            if(nMethodId == DelegateEmployeeAPI.BackgroundMethods.GET_EMPLOYEE_ABSENCE)
            {
                HashMap<Long, AbsenceDefinition> employeeAbsenceList = (HashMap<Long, AbsenceDefinition>) intent.getSerializableExtra("EMPLOYEE_ABSENCE_LIST_PARAM");

                if(employeeAbsenceList != null) {
                    if (employeeAbsenceList.size() > 0) {

                        Context Context = getBaseContext().getApplicationContext();
                        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context, PreferenceManager.getDefaultSharedPreferences(Context));

                        long lCurrentResourceID = prefs.getLong("resourceId", -1);

                        Log.d("INDUS", "WatchDogService.onReceive::lCurrentResourceID = [" + lCurrentResourceID + "]");

                        if (lCurrentResourceID != -1) {

                            SharedPreferences.Editor editor = prefs.edit();
                            // Same resource-ID lookup as the work shift handler. Here start and
                            // end are longs and are stored under ABSENCE_START_DATE_TIME and
                            // ABSENCE_END_DATE_TIME.
                            AbsenceDefinition primaryWorkShift = employeeAbsenceList.get(lCurrentResourceID);
                            Log.d("INDUS", "WatchDogService.onReceive::primaryAbsence = [" + primaryWorkShift + "]");

                            if (primaryWorkShift != null) {
                                String json = new Gson().toJson(primaryWorkShift);
                                editor.putString("Absence", json);

                                Log.d("INDUS", "WatchDogService.onReceive::json = [" + json + "]");

                                long lResourceID = primaryWorkShift.getResourceId();
                                long lStartDateTime =  primaryWorkShift.getStartTime();
                                long lEndDateTime = primaryWorkShift.getEndTime();

                                editor.putLong("ABSENCE_START_DATE_TIME", lStartDateTime);
                                editor.putLong("ABSENCE_END_DATE_TIME", lEndDateTime);

                                editor.commit();

                                lAbsenceStartDateTime = lStartDateTime;
                                lAbsenceEndDateTime = lEndDateTime;

                                Log.d("INDUS", "WatchDogService.onReceive::lResourceID = [" + lResourceID + "]");
                                Log.d("INDUS", "WatchDogService.onReceive::sStartDateTime = [" + lAbsenceStartDateTime + "]");
                                Log.d("INDUS", "WatchDogService.onReceive::EndDateTime = [" + lAbsenceEndDateTime + "]");

                                notificationHelper.AddToNotification(getString(R.string.ReceivedAbsenceNotification));
                            }
                        }
                    }
                }

                // Cleared for every GET_EMPLOYEE_ABSENCE reply, whatever it held.
                bRequestInProgress = false;
            }
        }
    });


    /**
     * Registered directly in onStartCommand instead of through the helper sets. It also receives
     * TIME_TICK, but only explicit time or timezone changes are logged.
     */
    private final BroadcastReceiver m_timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                System.out.println("VDTRACK:: TimeChangedReceiver.onReceive :: \"++++++++++Changed\" = [" + "++++++++++Changed" + "]");
            }
        }
    };

    //Get the TID for the vehicle associated with the user once they log in
    private final BroadcastHelper GetVehicleTIDBroadCast
            = new BroadcastHelper(".locus.service.ReceivedVehicleTID")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            int nMethodId = intent.getExtras().getInt("METHOD_EXTRA");

            String sExceptionResult  = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");

            if(nMethodId == DelegateDeviceAPI.BackgroundMethods.GET_DEVICE_DETAIL)
            {
                // Reads DEVICE_INFO_USING_LABEL as a list and uses only its first Device; a null
                // or empty list stores nothing but still clears bRequestInProgress.
                ArrayList<Device> deviceInfoList = (ArrayList<Device>) intent.getExtras().get("DEVICE_INFO_USING_LABEL");

                if(deviceInfoList != null) {
                    if (deviceInfoList.size() > 0) {

                        Context Context = ApplicationContextProvider.getContext();

                        // Two stores: device details go to the default preferences, while the
                        // local mileage total and INIT_LOGIN go to the named private file that the
                        // SERVICE_CORE_STARTED handler reads.
                        ObscuredSharedPreferences prefs  = new ObscuredSharedPreferences( ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences( ApplicationContextProvider.getContext()));
                        SharedPreferences.Editor editor = prefs.edit();

                        ObscuredSharedPreferences prefs1 = new ObscuredSharedPreferences( Context, Context.getSharedPreferences("FieldLocate", Context.MODE_PRIVATE));
                        SharedPreferences.Editor editor1 = prefs1.edit();

                        Device primaryDevice = deviceInfoList.get(0);

                        if (primaryDevice != null) {
                            String json = new Gson().toJson(primaryDevice);
                            editor.putString("Device", json);

                            String deviceLabel = primaryDevice.getDeviceLabel();
                            String trackerID = primaryDevice.getTrackerID();
                            String deviceSerial = primaryDevice.getDeviceSerial();
                            String deviceTimeZone = primaryDevice.getTimezone();
                            long lResourceId = prefs.getLong("resourceId", -1);
                            long lDeviceID = primaryDevice.getDeviceId();

                            editor.putString("DEVICE_LABEL", deviceLabel);
                            editor.putString("TRACKER_ID", trackerID);
                            editor.putString("DEVICE_TIMEZONE", deviceTimeZone);
                            editor.putString("DEVICE_SERIAL", deviceSerial);
                            editor.putLong("DEVICE_ID", lDeviceID);

                            // Caches the tracker ID under a key built from device and resource
                            // IDs; device 7 and resource 42 give "TID (7,42)". ActionServiceCore
                            // builds the same key and skips the server request when the key holds
                            // a value.
                            String tid_key = "TID " + "(" + lDeviceID + "," + lResourceId + ")";

                            editor.putString(tid_key, trackerID);
                            editor.commit();

                            // Set before d_tid_key below is built from sTrackerID, so the mileage
                            // key uses this reply's tracker ID, not an older one.
                            sTrackerID = trackerID;
                            sDeviceSerial = deviceSerial;

                            Log.d("INDUS", "WatchDogService.onReceive::trackerID = [" + trackerID + "]");
                            Log.d("INDUS", "WatchDogService.onReceive::DeviceSerial = [" + deviceSerial + "]");
                            Log.d("INDUS", "WatchDogService.onReceive::lDeviceID = [" + lDeviceID + "]");
                            Log.d("INDUS", "WatchDogService.onReceive::DeviceTimeZone = [" + deviceTimeZone + "]");
                            Log.d("INDUS", "WatchDogService.onReceive::deviceLabel = [" + deviceLabel + "]");
                            Log.d("INDUS", "WatchDogService.onReceive::tid_key = [" + tid_key + "]");

                            //Ask for ServiceCore to start with the tracker details
                            Intent sendIntent = new Intent();
                            Bundle sendBundle = new Bundle();
                            sendBundle.putString("TRACKER_ID", trackerID);
                            sendBundle.putString("DEVICE_SERIAL", deviceSerial);
                            sendBundle.putLong("DEVICE_ID", lDeviceID);

                            //Update Local Device total distance
                            float fMileageFromServer = prefs.getFloat("DEVICE_MILEAGE", 0);
                            // The server value is multiplied by 1000 and stored only if it exceeds
                            // the local total, so the local figure never drops; 12.5 becomes
                            // 12500, which replaces a local 9000 but not 15000.
                            fMileageFromServer = fMileageFromServer * 1000;

                            String d_tid_key = "d_" + sTrackerID;
                            float fMileageFromLocal = prefs1.getFloat(d_tid_key, 0);

                            if(fMileageFromServer > fMileageFromLocal)
                            {
                                editor1.putFloat(d_tid_key, fMileageFromServer);
                            }

                            Log.d("INDUS", "WatchDogService.onReceive::mileageFromLocal = [" + fMileageFromLocal + "]");
                            Log.d("INDUS", "WatchDogService.onReceive::mileageFromServer = [" + fMileageFromServer + "]");

                            editor.apply();

                            // INIT_LOGIN is written before START_SERVICE_CORE goes out, so the
                            // SERVICE_CORE_STARTED handler can record one APP_START.
                            editor1.putBoolean("INIT_LOGIN", true);
                            editor1.apply();

                            // The database helper is rebound to this tracker before ServiceCore is
                            // asked to start, so the APP_START insert that follows the start finds
                            // a helper.
                            initLocalDBHelper(sTrackerID);

                            sendIntent.putExtras(sendBundle);
                            sendIntent.setAction("START_SERVICE_CORE");
                            // START_SERVICE_COREBroadCast passes these extras to startServiceCore,
                            // and validateBundleForTrackerID keeps them only when both tracker ID
                            // and serial are non-null.
                            LocalBroadcastHelper.sendBroadcast(context, sendIntent);

                            // Then compares the device's server timezone with the phone's and
                            // requests an update when they differ.
                            CallSetTimeZone(Context, sTrackerID, deviceTimeZone);
                        }
                    }
                }

                bRequestInProgress = false;
            }
        }
    });


    private final BroadcastHelper SetVehicleTimeZoneBroadCast
            = new BroadcastHelper(".locus.service.UpdatedVehicleTimeZone")
            .setReceiverHandler(new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            int nMethodId = intent.getExtras().getInt("METHOD_EXTRA");

            String sExceptionResult  = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");

            if(nMethodId == DelegateDeviceAPI.BackgroundMethods.SET_DEVICE_TIMEZONE)
            {
                Log.d("INDUS", "WatchDogService.onReceive::SetVehicleTimeZoneBroadCast methodId = [" + nMethodId + "]");
                // Only logs and clears bRequestInProgress; no data from the timezone reply is
                // used.
                bRequestInProgress = false;
            }
        }
    });

    /**
     * Registers nothing itself; it only fills the sets, with fourteen local and five global
     * helpers. Field initializers run before this body, so every helper is already built.
     */
    public WatchDogService() {
        LocalBroadcastsRegister.add(POWERCHARGINGINDICATORBroadCast);
        LocalBroadcastsRegister.add(LOWBATTERYINDICATORBroadCast);
        LocalBroadcastsRegister.add(ManualGPSDisableBroadCast);
        LocalBroadcastsRegister.add(HighAccuracyModeDisableBroadCast);
        LocalBroadcastsRegister.add(ManualGPSEnableBroadCast);
        LocalBroadcastsRegister.add(BootRestartBroadCast);
        LocalBroadcastsRegister.add(IPChangeBroadCast);
        LocalBroadcastsRegister.add(GpsSettingPromptBroadCast);
        LocalBroadcastsRegister.add(START_SERVICE_COREBroadCast);
        LocalBroadcastsRegister.add(STOP_SERVICE_COREBroadCast);
        LocalBroadcastsRegister.add(ACTION_SERVICE_COREBroadCast);
        LocalBroadcastsRegister.add(SERVICE_CORE_STARTEDBroadCast);
        GlobalBroadcastsRegister.add(GLOBAL_ACTION_SERVICE_COREBroadCast);
        LocalBroadcastsRegister.add(SERVICE_CORE_STOPPEDBroadCast);
        LocalBroadcastsRegister.add(ReceivedLocationUpdate);
        GlobalBroadcastsRegister.add(GetWorkShiftBroadCast);
        GlobalBroadcastsRegister.add(GetAbsenceBroadCast);
        GlobalBroadcastsRegister.add(GetVehicleTIDBroadCast);
        GlobalBroadcastsRegister.add(SetVehicleTimeZoneBroadCast);
    }

    /**
     * Returns whichever instance onCreate or onStartCommand stored last, or null before either has
     * run.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Compares the server timezone with TimeZone.getDefault() ignoring case, so "Europe/Paris" and
     * "europe/paris" match. When they differ or the server value is null, it sends a
     * SetVehicleTimeZone action that ActionServiceCore passes to setDeviceTZ.
     */
    private void CallSetTimeZone(Context context, String sTrackerID, String sCurrentTimeZone)
    {
        String sNewTimeZone = null;

        TimeZone timeZoneCurrent = TimeZone.getDefault();

        sNewTimeZone = timeZoneCurrent.getID();

        if(sNewTimeZone != null)
        {

            if(sCurrentTimeZone != null && sCurrentTimeZone.toLowerCase().equals(sNewTimeZone.toLowerCase()))
            {
                Log.d("INDUS", "WatchDogService.CallSetTimeZone:: = [" + sNewTimeZone + "]:=:[" +sCurrentTimeZone + "]");
            } else {


                Log.d("INDUS", "WatchDogService.CallSetTimeZone:: = [" + sNewTimeZone + "]:!=:[" +sCurrentTimeZone + "]");

                Intent intent = new Intent();
                intent.setAction("ACTION_SERVICE_CORE");
                Bundle bundle = new Bundle();

                bundle.putString("WATCHDOG_ACTION", ".locus.service.SetVehicleTimeZone");
                bundle.putString("TRACKER_ID", sTrackerID);
                bundle.putString("CURRENT_TIMEZONE", sCurrentTimeZone);
                bundle.putString("NEW_TIMEZONE", sNewTimeZone);
                intent.putExtras(bundle);

                LocalBroadcastHelper.sendBroadcast(context, intent);
            }
        }
    }

    /**
     * Returns at once when ServiceCore already has an instance. A null intent, as from
     * restartServiceCore, leaves validateBundleForTrackerID to use the cached or stored tracker.
     */
    private void startServiceCore(Intent intent)
    {
        //Make sure it's not still running
        if (!ServiceCore.isInstanceCreated()) {
            Log.d("INDUS", "WatchDogService.startServiceCore::intent = [" + intent + "]");

            Intent i=new Intent(this,ServiceCore.class);
            Bundle bundle = null;

            if(intent != null)
            {
                bundle = intent.getExtras();
            }

            bundle = validateBundleForTrackerID(bundle);

            if(bundle != null) {
                i.putExtras(bundle);
                // With startForegroundService, ServiceCore must call startForeground soon after it
                // starts, or the system stops it.
                startForegroundService(i);
            } else {
                notificationHelper.AddToNotification(getString(R.string.NoTIDNotification));
                // No tracker known yet (first sign-in): look it up; its answer starts tracking.
                CallGetTrackerID();
            }
        }
    }

    /**
     * Returns a bundle holding both TRACKER_ID and DEVICE_SERIAL, or null. Without a bundle, it
     * tries the cached fields and then preferences. A received bundle missing either key skips the
     * fields and goes straight to preferences. A complete bundle is passed on unchanged, with
     * extras such as DEVICE_ID.
     */
    private Bundle validateBundleForTrackerID(Bundle receivedBundle)
    {
        String sReceivedTrackerID = null;
        String sReceivedDeviceSerial = null;

        Bundle returnBundle = null;

        if(receivedBundle == null)
        {
            if(sTrackerID != null && sDeviceSerial != null)
            {
                returnBundle = new Bundle();
                returnBundle.putString("TRACKER_ID", sTrackerID);
                returnBundle.putString("DEVICE_SERIAL", sDeviceSerial);
            } else {
                returnBundle = getBundleFromPref();
            }
        } else {
            sReceivedTrackerID = receivedBundle.getString("TRACKER_ID", null);
            sReceivedDeviceSerial = receivedBundle.getString("DEVICE_SERIAL", null);

            if(sReceivedTrackerID != null && sReceivedDeviceSerial != null)
            {
                returnBundle = receivedBundle;
            } else {
                returnBundle = getBundleFromPref();
            }
        }

        return returnBundle;
    }

    /**
     * Overwrites the cached fields with whatever is stored, null included, so an empty store also
     * clears the cache; a bundle results only when both values exist.
     */
    private Bundle getBundleFromPref()
    {
        Bundle returnBundle = null;
        SharedPreferences prefs  = new ObscuredSharedPreferences( ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences( ApplicationContextProvider.getContext()));

        Log.d("INDUS", "WatchDogService.getBundleFromPref::sTrackerID = [" + sTrackerID + "]");

        sTrackerID = prefs.getString("TRACKER_ID", null);
        sDeviceSerial = prefs.getString("DEVICE_SERIAL", null);

        Log.d("INDUS", "WatchDogService.getBundleFromPref::sTrackerID = [" + sTrackerID + "]");

        if (sTrackerID != null && sDeviceSerial != null) {
            returnBundle = new Bundle();
            returnBundle.putString("TRACKER_ID", sTrackerID);
            returnBundle.putString("DEVICE_SERIAL", sDeviceSerial);
        }

        return returnBundle;
    }

    private void restartServiceCore()
    {
        // Starting with no intent means the tracker has to come from the cached fields or
        // preferences.
        startServiceCore(null);
    }

    //Stop ServiceCore; on logout also record the stop and sync pending events
    private void stopServiceCore(boolean logout, boolean low_battery)
    {
        // Low battery wins when both flags are true: only LOW_BATT is recorded and tracking stays
        // enabled. Logout records APP_STOP, clears IS_MTRACK_ENABLED, removes the notification and
        // syncs when online.
        if(ServiceCore.isInstanceCreated()) {
            Intent i=new Intent(this,ServiceCore.class);
            if(low_battery)
            {
                ServiceCore serviceCore = ServiceCore.getInstanceCreated();

                if(serviceCore != null) {
                    serviceCore.insertInvokeCode(VehicleState.LOW_BATT);
                }

                stopService(i);
                notificationHelper.AddToNotification(getString(R.string.LowBatteryNotification));
            } else if(logout) {
                if (localDatabaseHelper != null) {
                    localDatabaseHelper.InsertIntoLocalDatabase(VehicleState.APP_STOP.IC);
                }
                stopService(i);

                SharedPreferenceHelper.getInstance(ApplicationContextProvider.getContext()).putBoolean("IS_MTRACK_ENABLED", false);

                notificationHelper.RemoveNotification();

                if(ServiceUtils.isInternetConnection( ))
                {
                    syncUnsynchedEvents();
                }
            } else {
                stopService(i);
            }
        } else {
            // With no ServiceCore instance, only a logout does anything: it removes the
            // notification, records APP_STOP and syncs, but leaves IS_MTRACK_ENABLED as it was.
            if(logout) {

                notificationHelper.RemoveNotification();

                if (localDatabaseHelper != null) {
                    localDatabaseHelper.InsertIntoLocalDatabase(VehicleState.APP_STOP.IC);
                }

                if(ServiceUtils.isInternetConnection( ))
                {
                    syncUnsynchedEvents();
                }
            }
        }
    }

    /**
     * Runs on a new thread so the per-event server calls stay off the caller's thread. It holds
     * the LocationDataProviderHelper class lock and raises
     * LocationSyncAdapter.isLocationSyncRunning while it works, lowering the flag on both the
     * normal and the exception path.
     */
    private void syncUnsynchedEvents() {
        Thread syncThread = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (LocationDataProviderHelper.class) {
                    try {

                        LocationSyncAdapter.isLocationSyncRunning = true;

                        ContentResolver contentResolver = ApplicationContextProvider.getContext().getContentResolver();

                        LocationDataProviderHelper locationDataProviderHelper = new LocationDataProviderHelper(contentResolver);

                        List<LocationEvent>  locationEventList = locationDataProviderHelper.getUnSyncedDataAsList(null);
                        String syncStatus = null;

                        Log.d("INDUS", "LocationSyncAdapter.onPerformSync::locationEventList = [" + locationEventList.size() + "]");

                        if(locationEventList != null || locationEventList.size() > 0)
                        {
                            for(LocationEvent locationEvent : locationEventList) {
                                syncStatus = new ServerLocationEventAPI().sendLocationEventDetail(locationEvent);

                                // Only a reply containing SUCCESS marks the event synced (status
                                // 1) and updates its row by index; any other reply leaves the
                                // event unsynced.
                                if (syncStatus.contains("SUCCESS")) {
                                    locationEvent.setSyncStatus(1);
                                    Log.d("INDUS", "LocationSyncAdapter.syncToServer:: Index = [" + locationEvent.getIndex() + "] Success");
                                    locationDataProviderHelper.updateSync(locationEvent, locationEvent.getIndex());
                                }
                            }
                        }

                    } catch (Exception e) {
                        LocationSyncAdapter.isLocationSyncRunning = false;
                        e.printStackTrace();
                    }
                    LocationSyncAdapter.isLocationSyncRunning = false;
                }
            }
        });
        syncThread.start();
    }
    /**
     * The four WATCHDOG_ACTION checks are separate ifs, but a single string can equal only one
     * action, so at most one branch runs per intent.
     */
    private void ActionServiceCore(Context context, Intent intent) {
        String sAppAction = null;
        Bundle bundle = null;
        String sAction = intent.getAction();

        if ("ACTION_SERVICE_CORE".equals(sAction)) {
            bundle = intent.getExtras();
            if (bundle != null) {
                sAppAction = bundle.getString("WATCHDOG_ACTION");

                //Initiate a request to get the specific device's TrackerID (TID)
                if (".locus.service.GetVehicleTID".equals(sAppAction)) {
                    String sDeviceLabel = bundle.getString("DEVICE_LABEL");
                    long lDeviceID = bundle.getLong("DEVICE_ID");
                    long lResourceID = bundle.getLong("RESOURCE_ID");

                    // With a cached tracker for this device and resource, only the database helper
                    // is rebound and ServiceCore is not started here. Without one, the server
                    // request replies through the ReceivedVehicleTID broadcast.
                    String tid_key = "TID " + "(" + lDeviceID + "," + lResourceID + ")";

                    Context Context = ApplicationContextProvider.getContext();

                    ObscuredSharedPreferences prefs  = new ObscuredSharedPreferences(Context, PreferenceManager.getDefaultSharedPreferences(Context));
                    String tid = prefs.getString(tid_key, null);

                    if(tid == null) {
                        DelegateDeviceAPI.getInstance(".locus.service.ReceivedVehicleTID")
                                .getDeviceDetail(sDeviceLabel, lDeviceID, lResourceID);
                    } else {
                        Log.d("INDUS", "WatchDogService.ActionServiceCore::Using sTrackerID = [" + tid + "]");

                        initLocalDBHelper(tid);
                    }
                }

                if (".locus.service.SetVehicleTimeZone".equals(sAppAction)) {
                    String sTrackerID = bundle.getString("TRACKER_ID");
                    String sCurrentTimeZone = bundle.getString("CURRENT_TIMEZONE");
                    String sNewTimeZone = bundle.getString("NEW_TIMEZONE");

                    // The server is asked only when a new timezone is supplied; the current
                    // timezone may be null.
                    if (sNewTimeZone != null) {
                        Log.d("INDUS", "WatchDogService.ActionServiceCore:: Setting sNewTimeZone = [" + sNewTimeZone + "] for [" + sTrackerID + "]");

                        DelegateDeviceAPI.getInstance(".locus.service.UpdatedVehicleTimeZone")
                                .setDeviceTZ(sTrackerID, sCurrentTimeZone, sNewTimeZone);
                    }
                }

                if ("DELAYED_STOP_SERVICE".equals(sAppAction)) {
                    // getLong gives 0 when SNOOZE_TIME is missing; a value of 10 appends " 10 min"
                    // to the delayed-updates text before the countdown starts.
                    long lSnoozeTime = bundle.getLong("SNOOZE_TIME");
                    Log.d("INDUS", "WatchDogService.ActionServiceCore::lSnoozeTime = [" + lSnoozeTime + "]");

                    notificationHelper.AddToNotification(getString(R.string.SendingUpdatesNotificationDelayed) + " " + lSnoozeTime + " min");

                    setAlarm(lSnoozeTime);

                    //Run updater for notification
                    setUpdater(lSnoozeTime);

                    SNOOZE_RUNNING = true;
                }

                if ("PLAYSERVICE_ERROR".equals(sAppAction)) {


                    notificationHelper.AddToNotification(getString(R.string.PlayServiceError));
                }
            }
        }
    }

    /**
     * Keeps the helper when it already serves this tracker and otherwise builds a new one, so the
     * helper always matches the last tracker ID passed in.
     */
    private void initLocalDBHelper(String sTrackerID)
    {
        if (localDatabaseHelper == null) {
            localDatabaseHelper = new LocalDatabaseHelper(sTrackerID);
        } else {
            if (!localDatabaseHelper.isCurrentTracker(sTrackerID)) {
                localDatabaseHelper = null;
                localDatabaseHelper = new LocalDatabaseHelper(sTrackerID);
            }
        }
    }

    //Need a timer, using handler for this
    private void setUpdater(long lSnoozeTimeMin) {
        // Counts down through the handler. While minutes × 60,000 exceeds 60,000, it posts a
        // runnable one minute later that calls itself with one minute less. Tracing 3: 180,000
        // posts, then 2 (120,000) posts, then 1 (60,000) stops, giving two ticks. Zero or negative
        // minutes post nothing.
        if (60 * lSnoozeTimeMin * 1000 > TIME_5MIN_IN_MILLIS) {
            final long finalSnoozeTimeMin = lSnoozeTimeMin;

            //Count the snooze down one minute at a time
            Runnable updater = new Runnable() {
                @Override
                public void run() {
                    long lUpdatedSnoozeTimeinMin = finalSnoozeTimeMin - 1;

                    setUpdater(lUpdatedSnoozeTimeinMin);
                }
            };

            handler.postDelayed(updater, TIME_5MIN_IN_MILLIS);
        }
    }
    private void cancelUpdater() {
        // A null token removes every pending callback and message on this handler, not only the
        // snooze countdown.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * START and STOP are relayed as local broadcasts with no extras, so the start falls back to
     * cached or stored tracker details and the stop is always plain. CANCEL clears the countdown,
     * and REFRESH asks for the absence list, answered by GetAbsenceBroadCast.
     */
    private void GlobalActionServiceCore(Context context, Intent intent) {
        String sAppAction = null;
        Bundle bundle = null;
        String sAction = intent.getAction();

        if ("com.locus.GLOBAL_ACTION_SERVICE_CORE".equals(sAction)) {
            bundle = intent.getExtras();

            Log.d("INDUS", "WatchDogService.GlobalActionServiceCore::receivedBundle = [" + bundle + "]");

            if (bundle != null) {
                sAppAction = bundle.getString("WATCHDOG_ACTION");

                if ("START_SERVICE_CORE".equals(sAppAction)) {
                    Intent sendIntent =  new Intent();
                    sendIntent.setAction("START_SERVICE_CORE");
                    sendLocalBroadcast(sendIntent);
                }

                if ("STOP_SERVICE_CORE".equals(sAppAction)) {
                    Log.d("INDUS", "WatchDogService.GlobalActionServiceCore::WATCHDOG_ACTION 1. = [" + sAppAction + "]");

                    Intent sendIntent =  new Intent();
                    sendIntent.setAction("STOP_SERVICE_CORE");
                    sendLocalBroadcast(sendIntent);
                }

                if ("CANCEL_DELAYED_STOP_SERVICE".equals(sAppAction)) {
                    Log.d("INDUS", "WatchDogService.GlobalActionServiceCore::WATCHDOG_ACTION 1. = [" + sAppAction + "]");

                    cancelUpdater();
                    cancelAlarm();
                }

                if ("REFRESH_SERVICE_CORE".equals(sAppAction)) {
                    Log.d("INDUS", "WatchDogService.GlobalActionServiceCore::WATCHDOG_ACTION 1. = [" + sAppAction + "]");

                    CallGetEmployeeAbsence();
                }
            }
        }
    }

    /**
     * Sends the request only when a resourceId is stored, naming ReceivedAbsence as the reply
     * action that GetAbsenceBroadCast listens for.
     */
    private void CallGetEmployeeAbsence()
    {
        Context Context = getBaseContext().getApplicationContext();
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        long lCurrentResourceID = prefs.getLong("resourceId", -1);

        Log.d("INDUS", "WatchDogService.onReceive::lCurrentResourceID = [" + lCurrentResourceID + "]");

        if (lCurrentResourceID != -1) {
            DelegateEmployeeAPI.getInstance(".locus.service.ReceivedAbsence")
                    .getEmployeeAbsence(new long[]{lCurrentResourceID});
        }

    }

    /**
     * Same pattern for work shifts, with ReceivedWorkshift as the reply action, handled by
     * GetWorkShiftBroadCast.
     */
    private void CallGetEmployeeWorkshift()
    {
        Context Context = getBaseContext().getApplicationContext();
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        long lCurrentResourceID = prefs.getLong("resourceId", -1);

        Log.d("INDUS", "WatchDogService.onReceive::lCurrentResourceID = [" + lCurrentResourceID + "]");

        if (lCurrentResourceID != -1) {
            DelegateEmployeeAPI.getInstance(".locus.service.ReceivedWorkshift")
                    .getEmployeeWorkShift(new long[]{lCurrentResourceID});
        }
    }

    /**
     * Runs on every start request, so each step repeats: stats refresh, a new NotificationHelper
     * replaces the old one, and every helper's registerReceiver is called again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        PhoneBatteryDataHelper.initBatteryStats();

        ConnectionChangeReceiver.initConnectivityStats(getApplicationContext());

        notificationHelper = new NotificationHelper(getBaseContext());

        //Check local logged in status
        isLoggedIn();

        sContext = this;

        //Register listeners
        for(LocalBroadcastHelper elem : LocalBroadcastsRegister)
        {
            elem.registerReceiver(this);
        }

        for(BroadcastHelper elem : GlobalBroadcastsRegister)
        {
            elem.registerReceiver(this);
        }

        //Check for Wi-Fi and ethernet connection and get IPADDRESS
        sCurrentIPAddress = ConnectionChangeReceiver.getIPAddress(true);

        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));


        ObscuredSharedPreferences prefs  = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // When REBOOT is true, restart.tracking is sent to the just-registered
        // BootRestartBroadCast, so the registration loops above must come first.
        boolean bIsReboot = prefs.getBoolean("REBOOT", false);

        if(bIsReboot)
        {
            // Device has booted, start service
            LocalBroadcastHelper.sendBroadcast(sContext,  "restart.tracking");
            System.out.println("VDTRACK:: WatchDogService.onCreate :: REBOOT = [" + bIsReboot + "]");
        } else {
            System.out.println("VDTRACK:: WatchDogService.onCreate :: REBOOT = [" + bIsReboot + "]");
        }

        //Listen for phone state only when location and phone state permissions have been granted
        if((this.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) && (this.checkPermission(Manifest.permission.READ_PHONE_STATE)))
        {
            android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // Get a handle to the Telephony Manager
            // Each listen call with the same listener replaces its previous event mask, so the
            // last call, with all three flags, is the one in effect.
            telephony.listen(phoneStateListener,

                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            telephony.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

            telephony.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CELL_INFO);
        }

        IntentFilter batteryIntentFilter = new IntentFilter();
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
        // The helper also turns these into the lowbattery / powercharging broadcasts handled above.
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Context.RECEIVER_EXPORTED exists only from API 33; this receiver and the time receiver
        // below are unregistered by hand in onDestroy.
        registerReceiver(phoneBatteryData, batteryIntentFilter,Context.RECEIVER_EXPORTED);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(m_timeChangedReceiver, intentFilter,Context.RECEIVER_EXPORTED);

        super.onStartCommand(intent, flags, startId);

        // Restarts ServiceCore only when it is logged in, tracking is enabled and ServiceCore is
        // missing from the running-services list.
        if(isLoggedIn() && isMobileTrackingEnabled()) {

            if(!isServiceRunning(ServiceCore.class))
            {
                Log.d("INDUS", "WatchDogService.onStartCommand:: Service Core is Supposed to be running");
                restartServiceCore();
            }
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * Checks the grant through the application context, which shares the package's permissions
     * with this service.
     */
    public boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(ApplicationContextProvider.getContext(), permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enters the foreground at once with notification ID 1 and empty text on channel my_app;
     * creating a channel that already exists is a no-op, and NotificationChannel needs API 26.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        sContext = this;

        NotificationChannel channel = new NotificationChannel("my_app",
                "MyApp",
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        // Create a Notification for the foreground service
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_app")
                .setContentTitle("")
                .setContentText("");
        startForeground(1, builder.build());


        // onStartCommand, which runs after onCreate, always builds a new helper, so this one
        // serves only the start check below.
        if(notificationHelper == null)
        {
            notificationHelper = new NotificationHelper(getBaseContext());
        }

        // Unlike onStartCommand, this start also needs a stored tracker ID and serial;
        // checkTrackerStatus copies them into the fields where validateBundleForTrackerID finds
        // them.
        if((isLoggedIn() && isMobileTrackingEnabled()) && checkTrackerStatus()) {
            if (!isServiceRunning(ServiceCore.class)) {
                restartServiceCore();
            }
        }

        // Registers for signal strength only; onStartCommand later widens the mask when both
        // permissions are granted.
        TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE ));

        // Register the PhoneStateListener with the TelephonyManager.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Undoes onStartCommand: stopForeground(true) removes the notification, every helper and both
     * directly registered receivers are unregistered, and LISTEN_NONE ends telephony callbacks.
     * ServiceCore itself is not stopped here.
     */
    @Override
    public void onDestroy() {

        // Remove the notification when the service is destroyed
        stopForeground(true);
        //Unregister listeners
        for(LocalBroadcastHelper elem : LocalBroadcastsRegister)
        {
            elem.unregisterReceiver(this);
        }

        for(BroadcastHelper elem : GlobalBroadcastsRegister)
        {
            elem.unregisterReceiver(this);
        }

        unregisterReceiver(phoneBatteryData);

        unregisterReceiver(m_timeChangedReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        notificationHelper = null;
        localDatabaseHelper = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("INDUS", "WatchDogService.onUnbind::intent.getPackage() = [" + intent.getPackage() + "]");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d("INDUS", "WatchDogService.onRebind::intent.getPackage() = [" + intent.getPackage() + "]");
    }

    /**
     * Returning null means clients that bind to this service receive no IBinder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        Log.d("INDUS", "WatchDogService.onBind::intent.getPackage() = [" + intent.getPackage() + "]");
        return null;
    }

    public class LocalBinder extends Binder {
        /**
         * Gives an in-process client direct access to this service instance.
         */
        public WatchDogService getService() {
            // Return this instance so clients can call public methods
            return WatchDogService.this;
        }
    }

    /**
     * Acts only when IS_LOGGED_IN is true. It sends a GetVehicleTID action with the stored label
     * and resource ID, and ActionServiceCore answers it from the TID cache or a server request.
     */
    private void CallGetTrackerID() {

        ObscuredSharedPreferences prefs  = new ObscuredSharedPreferences( ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences( ApplicationContextProvider.getContext()));
        Boolean bLoggedIn = prefs.getBoolean("IS_LOGGED_IN", false);

        if(bLoggedIn)
        {
            long    lResourceID = prefs.getLong("resourceId", -1);
            String  sDeviceLabel = prefs.getString("DEVICE_LABEL", null);

            Log.d("INDUS", "WatchDogService.CallGetTrackerID::deviceLabel = [" + sDeviceLabel + "]");
            Log.d("INDUS", "WatchDogService.CallGetTrackerID::resourceId = [" + lResourceID + "]");

            Intent intent = new Intent();
            intent.setAction("ACTION_SERVICE_CORE");
            Bundle bundle = new Bundle();

            bundle.putString("WATCHDOG_ACTION", ".locus.service.GetVehicleTID");
            bundle.putString("DEVICE_LABEL", sDeviceLabel);
            bundle.putLong("RESOURCE_ID", lResourceID);
            intent.putExtras(bundle);

            sendLocalBroadcast(intent);
        }
    }

    /**
     * Read fresh from the default preferences on each call, so a change written elsewhere shows at
     * the next check.
     */
    private boolean isLoggedIn()
    {
        ObscuredSharedPreferences prefs  = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        return prefs.getBoolean("IS_LOGGED_IN", false);
    }

    /**
     * Same fresh read for the IS_MTRACK_ENABLED flag, which logout clears through
     * SharedPreferenceHelper.
     */
    private boolean isMobileTrackingEnabled()
    {
        ObscuredSharedPreferences prefs  = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        return prefs.getBoolean("IS_MTRACK_ENABLED", false);
    }

    private boolean isGPSEnabled()
    {
        int mode = Location_Mode.getLocationMode(ApplicationContextProvider.getContext());

        ObscuredSharedPreferences prefs  = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        return prefs.getBoolean("IS_MTRACK_ENABLED", false);
    }

    /**
     * Uses the stored LOW_BATTERY flag whenever that key exists; only when it has never been
     * written does it ask PhoneBatteryDataHelper.
     */
    private boolean isLowBattery(){
        boolean bIsLowBattery = false;

        Context Context = ApplicationContextProvider.getContext();

        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context, Context.getSharedPreferences("FieldLocate", Context.MODE_PRIVATE));

        if(prefs.contains("LOW_BATTERY"))
        {
            bIsLowBattery = prefs.getBoolean("LOW_BATTERY", false);
        } else {
            bIsLowBattery = PhoneBatteryDataHelper.getIsLowBattery();
        }

        return bIsLowBattery;
    }

    /**
     * No fallback: without a stored POWER_CONNECTED value it reports false, that is, not charging.
     */
    private boolean isPowerConnected()
    {
        boolean bIsLowBattery = false;

        Context Context = ApplicationContextProvider.getContext();

        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context, Context.getSharedPreferences("FieldLocate", Context.MODE_PRIVATE));

        if(prefs.contains("POWER_CONNECTED"))
        {
            bIsLowBattery = prefs.getBoolean("POWER_CONNECTED", false);
        }

        return bIsLowBattery;
    }

    /**
     * Writes null for both stored values; the cached sTrackerID and sDeviceSerial fields keep
     * their values.
     */
    protected void resetTrackerStatus()
    {
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TRACKER_ID", null);
        editor.putString("DEVICE_SERIAL", null);
        editor.commit();
    }

    /**
     * On Android 8 and later getRunningServices returns only the caller's own services, which
     * covers ServiceCore because this app starts it by class.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        // Get the activity manager system service
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Check if the service class name matches any of the running service names
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                // Service is running
                return true;
            }
        }
        // Service is not running
        return false;
    }

    /**
     * Returns true only when both values are stored, and copies them into the fields then. On
     * false the fields keep their old values, unlike getBundleFromPref, which overwrites them.
     */
    protected boolean checkTrackerStatus()
    {
        boolean bStatus = false;

        Context Context = getBaseContext().getApplicationContext();
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(Context, PreferenceManager.getDefaultSharedPreferences(Context));

        String sTrackerID  = prefs.getString("TRACKER_ID", null);
        String sDeviceSerial = prefs.getString("DEVICE_SERIAL", null);

        if (sTrackerID != null && sDeviceSerial != null) {

            this.sTrackerID = sTrackerID;
            this.sDeviceSerial = sDeviceSerial;

            bStatus = true;
        }

        return bStatus;
    }

    /**
     * LocalBroadcastManager delivers only within this process, to receivers registered with it.
     */
    private void sendLocalBroadcast(Intent broadCastIntent)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    private void setAlarm(long snoozeTime) {
        //TODO:Implement if needed
    }

    private void cancelAlarm()
    {
        //TODO:Implement if needed
    }
}
