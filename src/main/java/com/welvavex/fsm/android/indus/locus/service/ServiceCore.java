/*
 * Runs a foreground Android service that takes location fixes, filters them, passes them through a
 * vehicle state machine, stores the resulting events in a local database and pushes unsynced
 * events to a server on background threads. onCreate sets up the foreground notification, the
 * locator and a sync account with periodic sync. onStartCommand needs extras carrying the tracker
 * ID and device serial: it loads persisted counters, prepares a database helper for that tracker
 * and only then starts tracking. Each accepted fix flows onLocationChanged, then
 * UpdateNewLocation, then GPSPolling, then out as local broadcasts. A static instance plus a
 * running flag expose the live service from onCreate until onDestroy.
 */
package com.welvavex.fsm.android.indus.locus.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationListener;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProviderHelper;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationEvent;
import com.welvavex.fsm.android.indus.locus.ServerSync.ServerLocationEventAPI;
import com.welvavex.fsm.android.indus.locus.geomanager.ArLocation;
import com.welvavex.fsm.android.indus.locus.geomanager.VehicleState;
import com.welvavex.fsm.android.indus.locus.geomanager.VehicleStateMachine;
import com.welvavex.fsm.android.indus.locus.ui.GPS_Prompt_Activity;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;

public class ServiceCore extends Service implements LocationListener {

    private static final String TAG = "SERVICE CORE";
    private String sTrackerID = null;
    public static final String FieldLocate_PrefName ="FieldLocate";
    private SharedPreferences preferences;
    /**
     * Prefix joined with the tracker ID, so total distance is stored per tracker, e.g. tracker
     * "T7" uses key "d_T7".
     */
    public static final String sharedPrefGeoDistanceKey = "d_";
    /**
     * Preference key for the running count of accepted and broadcast fixes, kept across restarts.
     */
    private static final String sharedPrefKey = "GeoUpdateKey";
    private String sDeviceSerial = null;
    private Context sContext;
    String sCurrentIPAddress;
    private Locator coreLocator;
    private boolean m_Initialzed;
    private boolean bRequestInProgress = false;
    /**
     * Wall-clock time of the last accepted fix; zero lets the first fix that passes the quality
     * checks through on time alone.
     */
    private long _timeOfLastLocationUpdate = 0L;
    /**
     * Accuracy radius of the last accepted fix; starts huge so any real accuracy counts as an
     * improvement.
     */
    private float lastAccuracy = 100000.0F;
    private Timer timer = new Timer();
    private int m_startCount;
    private int m_gpsUpdateRate = 10;
    /**
     * Reused holder for the latest fix; replaced by whatever ProcessPosition returns, so it may
     * become null.
     */
    private ArLocation m_lastGoodLocation = new ArLocation();
    /**
     * Code the state machine returned for the latest fix; 0 means no event was recorded, and the
     * value is broadcast with each update.
     */
    private int InvokeCode = 0;
    public static final String ACCOUNT_TYPE = "com.welvavex.mrm.gm.android";
    private VehicleStateMachine m_VehicleStateMachine = new VehicleStateMachine();
    private boolean m_GPSOK;
    private boolean m_NetworkOK;
    private boolean m_IsRegistered;
    private String ResponseString;
    private String m_GeoStatus;
    private int GeoUpdateCount = 0;
    private boolean bAppStartRegistered;
    private LocalDatabaseHelper localDatabaseHelper;
    private boolean m_GeoRegistrationSent;
    private boolean m_GeoRegistrationAck;
    public static Boolean LOW_BATTERY_FLAG =false;
    /**
     * Account name read in onCreate; getSyncAccount compares against it, so it must be set before
     * that method runs.
     */
    public static String ACCOUNT;
    private ContentResolver mResolver;

    private final Calendar calendarinstance = Calendar.getInstance();

    private Thread m_InitializorThread;
    private Thread m_RegisterThread;
    private static boolean instanceRunning = false;
    private static ServiceCore instance = null;


    @Override
    public boolean onUnbind(Intent intent) {

        Log.d("INDUS",  "ServiceCore.onUnbind::intent = [" + intent + "]");

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d("INDUS", "ServiceCore.onRebind::intent = [" + intent + "]");
    }

    public class LocalBinder extends Binder {
        public ServiceCore getService() {
            // Return this instance so clients can call public methods
            return ServiceCore.this;
        }
    }

    /**
     * True only after onCreate or a start command with extras, and until onDestroy clears both
     * fields.
     */
    public static boolean isInstanceCreated() {
        return instance != null && instanceRunning ;  // see onDestroy() below
    }

    public static ServiceCore getInstanceCreated() {
        if(isInstanceCreated()){
            return instance;
        }
        else{
            return null;}
    }
    public ServiceCore() {
        super();
        m_IsRegistered = true;
        m_GPSOK = false;
        m_NetworkOK = false;
        bAppStartRegistered = false;
        m_GeoRegistrationSent = false;
        m_GeoRegistrationAck = false;

    }

        /**
         * Binding yields no binder, so the static accessor is the in-process way to reach the
         * running service.
         */
        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }

        @Override
        public  void onLocationChanged(Location location) {

            // Drops fixes whose accuracy radius exceeds the state machine threshold, and fixes at
            // exactly 0,0, before any gating state changes.
            if ((location.getAccuracy() > VehicleStateMachine.Accuracy_Threshold) || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
                return;
            }

            // Accepts a fix if more than 8 s have passed since the last accepted one, or if it is
            // more accurate. Example: last accepted at 10000 ms with 20 m; at 15000 ms a 25 m fix
            // is dropped, but a 12 m fix is taken and lastAccuracy becomes 12; at 19000 ms a 30 m
            // fix is taken because 18000 < 19000, and lastAccuracy rises to 30.
            long now = System.currentTimeMillis();

            // Make sure this location is:
            // After the minimum update time
            // More accurate than the previous recorded location

            if (_timeOfLastLocationUpdate + 8000L < now || location.getAccuracy() < lastAccuracy) {
                lastAccuracy = location.getAccuracy();
                _timeOfLastLocationUpdate = now;
                UpdateNewLocation(location);
                Log.d("INDUS","UpdateNewLocation - "+location);

            }
        }

    /**
     * Intents without extras are only logged. START_REDELIVER_INTENT makes the system restart the
     * service with the last intent, extras included, so the tracker ID comes back after a kill.
     */
    @Override
        public  int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            sTrackerID = bundle.getString("TRACKER_ID");
            sDeviceSerial = bundle.getString("DEVICE_SERIAL");
            // Must run before tracking starts, because GPSPolling writes through the preferences
            // object created here.
            InitializeService();
            // The helper is rebuilt when the tracker ID changes, so later events are stored under
            // the new tracker.
            if (localDatabaseHelper == null) {
                localDatabaseHelper = new LocalDatabaseHelper(sTrackerID);
            } else if (!localDatabaseHelper.isCurrentTracker(sTrackerID)) {
                localDatabaseHelper = null;
                localDatabaseHelper = new LocalDatabaseHelper(sTrackerID);
            }
            // Shows the GPS prompt when GPS is off, or when it is on but the location mode is
            // anything other than 3.
            int locationMode = Location_Mode.getLocationMode(ApplicationContextProvider.getContext());
            if (!GPS_Status_Check.isGPSEnabled()) {
                buildAlertMessageNoGps();
            }else if (GPS_Status_Check.isGPSEnabled() && locationMode!=3){// GPS enabled but location mode is not 3 - prompt for GPS settings
                buildAlertMessageNoGps();
            } else {
                Log.d("INDUS","ServiceCore.onStartCommand::In ELSE = ["+ GPS_Status_Check.isGPSEnabled() + "]");
            }
            // Tracking starts on every start command that has extras, after initialization and the
            // database helper are in place.
            coreLocator.startLocationTracking();
            Intent mIntent = new Intent();
            mIntent.setAction("SERVICE_CORE_STARTED");
            sendLocalBroadcast(mIntent);
            instanceRunning = true;

        } else {
            Log.d("INDUS", "ServiceCore.onStartCommand::..........................");
            Log.d("INDUS", "ServiceCore.onStartCommand::intent = [" + intent + "]");
            Log.d("INDUS", "ServiceCore.onStartCommand::flags = [" + flags + "]");
            Log.d("INDUS", "ServiceCore.onStartCommand::startId = [" + startId + "]");
        }

        return Service.START_REDELIVER_INTENT;

    }
        private void buildAlertMessageNoGps() {
            Intent intent= new Intent(this, GPS_Prompt_Activity.class);
            // A new task is required to start an activity from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }


        private boolean isInitLoggedIn() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
            return sharedPreferences.getBoolean("IS_LOGGED_IN", false);
        }

    /**
     * Goes foreground at once with a blank notification on its own channel, then creates the
     * locator, reads the account name and registers the sync account.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
            NotificationChannel notificationChannel = new NotificationChannel("my_app", "MyApp", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannel.getId())
                .setContentTitle("").setContentText("");
        Notification notification = builder.build();
        startForeground(1, notification);

        coreLocator = new Locator(this);
        // The name comes from the obscured default preferences; "default_account" is used when no
        // userName is stored.
        ACCOUNT = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())).getString("userName", "default_account");

        CreateAccount(ACCOUNT);

        instance = this;
        instanceRunning = true;
        Log.d("INDUS",  "ServiceCore.onCreate::instanceRunning = [" + instanceRunning + "]");

    }

    /**
     * Stops tracking and the timer before announcing the stop, then clears the static handle so
     * isInstanceCreated turns false.
     */
    @Override
    public void onDestroy() {

        coreLocator.stopLocationTracking();
        timer.cancel();

        stopForeground(true);

        Intent mIntent = new Intent("SERVICE_CORE_STOPPED");
        mIntent.setAction("SERVICE_CORE_STOPPED");
        sendLocalBroadcast(mIntent);
        instance = null;
        instanceRunning = false;
        Log.d("INDUS",  "ServiceCore.onDestroy::mIntent = [" + mIntent + "]");

        super.onDestroy();
    }



    /**
     * Scans accounts of this type and removes each one whose name differs from ACCOUNT, until the
     * match is found. Because the loop stops at the match, later accounts are kept. Example: with
     * accounts [A, B] and ACCOUNT B, A is removed and B returned; with ACCOUNT C, both are removed
     * and C is added.
     */
    public static Account getSyncAccount() {
        Context context = ApplicationContextProvider.getContext();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        Account syncAccount = null;
        for (Account account : accounts) {
            if (ACCOUNT_TYPE.equals(account.type)) {
                if(ACCOUNT.equals(account.name)){
                    syncAccount = account;
                    break;
                }else{
                    accountManager.removeAccount(account, null /*activity*/, null /*handler*/);
                    syncAccount = null;
                }
            }
        }
        if (syncAccount == null) {
            Account newAccount = new Account(ACCOUNT, ACCOUNT_TYPE);
            accountManager.addAccountExplicitly(newAccount, null, null);
            syncAccount = newAccount;
        }
        return syncAccount;
    }


    /**
     * Adds the account, ignoring whether it already exists, then turns on global auto-sync, makes
     * the account syncable for the location provider authority and schedules a periodic sync every
     * 2 * 60 = 120 seconds with non-expedited, retryable, non-forced extras.
     */
    private void CreateAccount(String incomingAccount) {
        // Create account, if it's missing.
        Account account = new Account(incomingAccount, ACCOUNT_TYPE);
        Context context = ApplicationContextProvider.getContext();
        mResolver = getContentResolver();
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(account, null, null);
        // Mark the account as syncable and enable periodic sync for it.

        //set settings like expedited sync to false always
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_FORCE, false);

        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setIsSyncable(account, "com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProvider", 1);
        ContentResolver.addPeriodicSync(
                account,"com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProvider",
                settingsBundle, 2 * 60);
        ContentResolver.setSyncAutomatically(account, "com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProvider", true);
    }


    /**
     * Restores the fix counter and this tracker's total distance into the state machine, so
     * distance keeps growing across restarts; sTrackerID must already be set. Always returns true.
     */
    private boolean InitializeService() {

        preferences = new ObscuredSharedPreferences(this,getSharedPreferences(FieldLocate_PrefName, Context.MODE_PRIVATE));
        GeoUpdateCount = preferences.getInt(sharedPrefKey,0);
        String key = sharedPrefGeoDistanceKey + sTrackerID;
        float totalDistance = preferences.getFloat(key,0);
        m_VehicleStateMachine.totalDistance = totalDistance;
        Log.i("GetGeoCountFromOncreat",String.valueOf(GeoUpdateCount));
            m_startCount = 1;
            m_Initialzed = true;
        return true;
    }

    private void GPSPolling(Location location) {
        Log.d("INDUS", ":::LOCATION"+location);

        // Null here means the previous ProcessPosition returned null, so a fresh holder is built;
        // otherwise the existing holder is cleared and refilled.
        if (m_lastGoodLocation == null) {
            m_lastGoodLocation = new ArLocation(location, ArLocation.POSITION_OK);
            m_lastGoodLocation.setTime(System.currentTimeMillis());
        } else {
            m_lastGoodLocation.resetAll();
            m_lastGoodLocation.setStatus(ArLocation.POSITION_OK);
            m_lastGoodLocation.setTime(System.currentTimeMillis());
            m_lastGoodLocation.setLocation(location);
        }
        InvokeCode = 0;
        Log.d("INDUS","Before processposition"+ location);
        // The state machine may return a different object or null; null leaves InvokeCode at 0, so
        // nothing is stored or synced.
        m_lastGoodLocation = m_VehicleStateMachine.ProcessPosition(m_lastGoodLocation);

          if (m_lastGoodLocation !=null)
              InvokeCode = m_lastGoodLocation.getInvokeCode();
        else
            InvokeCode=0;
        String key = sharedPrefGeoDistanceKey + sTrackerID;
        if (m_lastGoodLocation != null) {
            // Commits the cumulative distance synchronously after every processed fix, keyed by
            // tracker, for InitializeService to restore.
            preferences.edit().putFloat(key, m_lastGoodLocation.getDistance()).commit();
            Log.d("INDUS","ServiceCore.GPSPolling:: getDistance() = ["+ m_lastGoodLocation.getDistance()+"]");
        }
        Log.i("InvokeCode",String.valueOf(InvokeCode));
        Log.d("INDUS","ServiceCore.GPSPolling InvokeCode = "+ InvokeCode);

        if (InvokeCode != 0) {
            // A new start point first records the parked location as PARK_MOVING, carrying the
            // current distance. After a one-second pause, stop duration is reset to zero in both
            // the machine and the fix, and the start point is recorded. Each insert gets its own
            // queue time just before it is written.
            if (InvokeCode == VehicleState.START_POINT.IC) {
                m_lastGoodLocation.getSpeed();
                // Record the parked location before the new start point
                ArLocation parkedLocation = m_VehicleStateMachine.getParkedLocation();
                Log.d("INDUS","ServiceCore.GPSPolling::parkedLocation.getStopDuration() = ["+ parkedLocation.getStopDuration()+"]");
                parkedLocation.setDistance(m_lastGoodLocation.getDistance());
                m_VehicleStateMachine.setQueuePvtTime(VehicleStateMachine.GetSystemTime());
                localDatabaseHelper.InsertIntoLocalDatabase(parkedLocation, VehicleState.PARK_MOVING.IC);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                m_VehicleStateMachine.stopDuration = 0;
                m_lastGoodLocation.setStopDuration(0);
                m_VehicleStateMachine.setQueuePvtTime(VehicleStateMachine.GetSystemTime());
                localDatabaseHelper.InsertIntoLocalDatabase(m_lastGoodLocation, InvokeCode);
            } else if (InvokeCode == VehicleState.STOPPED.IC) {
                m_VehicleStateMachine.isMoveDetected();
                m_VehicleStateMachine.setQueuePvtTime(VehicleStateMachine.GetSystemTime());
                localDatabaseHelper.InsertIntoLocalDatabase(m_lastGoodLocation, InvokeCode);
            } else if (InvokeCode == VehicleState.GPS_INIT.IC) {
                try {
                    // Blocks the calling thread for a second before recording the GPS-init event.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                m_VehicleStateMachine.setQueuePvtTime(VehicleStateMachine.GetSystemTime());
                localDatabaseHelper.InsertIntoLocalDatabase(m_lastGoodLocation, InvokeCode);
            } else {
                int calculatedSpeed = m_lastGoodLocation.getSpeed();
                // Diagnostic logging only, for a MOVING event whose reported or calculated speed
                // is zero; the event is still stored below.
                if (InvokeCode == VehicleState.MOVING.IC && (m_lastGoodLocation.getLocation().getSpeed()==0.0 || calculatedSpeed == 0)){
                    Log.d("INDUS", "!!!!ServiceCore.GPSPolling::location = [" + m_lastGoodLocation + "]");
                    Log.d("INDUS", "!!!!ServiceCore.GPSPolling::calculatedSpeed = ["+ calculatedSpeed+"]");
                    Log.d("INDUS", "!!!!ServiceCore.GPSPolling::m_lastGoodLocation.getLocation().getSpeed() = ["+ m_lastGoodLocation.getLocation().getSpeed()+"]");
                    Log.d("INDUS", "!!!!ServiceCore.GPSPolling::m_lastGoodLocation.getSpeed() = ["+ m_lastGoodLocation.getSpeed()+"]");
                }
                m_VehicleStateMachine.setQueuePvtTime(VehicleStateMachine.GetSystemTime());
                localDatabaseHelper.InsertIntoLocalDatabase(m_lastGoodLocation, InvokeCode);
            }

            // Any recorded event triggers a sync attempt on a new background thread.
            syncUnsynchedEvents();
        }

    }

    /**
     * Each call starts its own thread. Locking on the helper class makes concurrent passes run one
     * after another. Events whose response contains "SUCCESS" are marked with status 1 and
     * updated; the rest stay unsynced for a later pass. An exception ends the current pass and is
     * only printed.
     */
    public static void syncUnsynchedEvents(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LocationDataProviderHelper.class) {
                    try {
                        ContentResolver contentResolver = ApplicationContextProvider.getContext().getContentResolver();
                        LocationDataProviderHelper locationDataProviderHelper = new LocationDataProviderHelper(contentResolver);
                        List<LocationEvent> locationEventList = locationDataProviderHelper.getUnSyncedDataAsList(null);
                        Log.d("INDUS", "LocationSyncAdapter.onPerformSync::locationEventList = ["+ locationEventList.size()+"]");
                        if (locationEventList == null || locationEventList.size() <=0)
                            return;
                        for (LocationEvent event : locationEventList) {
                            String response = (new ServerLocationEventAPI()).sendLocationEventDetail(event);
                            if (response.contains("SUCCESS")) {
                                event.setSyncStatus(1);
                                Log.d("INDUS", "LocationSyncAdapter.syncToServer:: Index = [" + event.getIndex() + "] Success");
                                locationDataProviderHelper.updateSync(event, event.getIndex());
                            }
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Before any fix exists, only APP_START is recorded. Once a fix exists, any code is stored
     * against the last good location. Needs the database helper created in onStartCommand.
     */
    public void insertInvokeCode(VehicleState invokeCode){
        if(m_lastGoodLocation.getLocation()==null){
            if(invokeCode.IC == VehicleState.APP_START.IC){
                localDatabaseHelper.InsertIntoLocalDatabase(m_lastGoodLocation, invokeCode.IC);
            }
        }else {
            localDatabaseHelper.InsertIntoLocalDatabase(m_lastGoodLocation, invokeCode.IC);
        }
    }




    private void OnUpdateGPSStatus(boolean isConnected, boolean goodSignal, String comPort) {

        // GPS is reported OK only when both flags hold. UpdateNewLocation passes network
        // connectivity as isConnected and always true for goodSignal, so this mirrors network
        // state there.
        m_GPSOK = isConnected && goodSignal;
        Intent mintent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("m_GPSOK", m_GPSOK);
        mBundle.putBoolean("IsConnected", isConnected);
        mBundle.putBoolean("GoodSignal", goodSignal);
        mBundle.putString("ComPort", comPort);
        mintent.putExtras(mBundle);
        mintent.setAction(".locus.service.OnUpdateGPSStatus");
        sendLocalBroadcast(mintent);
    }

    /**
     * GPSPolling runs first, so InvokeCode and the state machine state in the broadcast reflect
     * this fix.
     */
    private void UpdateNewLocation(Location location) {
        GPSPolling(location);

        // Connectivity is checked per fix; no active network, or one that is not connected, counts
        // as offline.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            m_NetworkOK = true;
        } else {
            m_NetworkOK = false;
        }
        OnUpdateGPSStatus(m_NetworkOK, true, location.getProvider());

        Intent mintent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putDouble("Longitude", location.getLongitude());
        mBundle.putDouble("Latitude", location.getLatitude());
        mBundle.putFloat("Speed", location.getSpeed());
        mBundle.putLong("Time", location.getTime());
        mBundle.putDouble("Altitude", location.getAltitude());
        mBundle.putDouble("Accuracy", location.getAccuracy());
        mBundle.putDouble("Bearing", location.getBearing());
        mBundle.putString("Provider", location.getProvider());
        mBundle.putBoolean("hasSpeed", location.hasSpeed());
        mBundle.putBoolean("isNetworkConnected", m_NetworkOK);
        mBundle.putString("GMState", m_VehicleStateMachine.m_currentState.toString());
        mBundle.putInt("InvokeCode", InvokeCode);
        mBundle.putString("InvokeCodeString", VehicleState.TranslateInvokeCode(InvokeCode));
        mintent.putExtras(mBundle);
        mintent.setAction(".locus.service.UpdateLocation");

            sendLocalBroadcast(mintent);
            // The counter grows once per accepted fix and is committed immediately, so it survives
            // a restart.
            GeoUpdateCount++;
            preferences.edit().putInt(sharedPrefKey, GeoUpdateCount).commit();
            Log.i("UpdataLocationCount", String.valueOf(GeoUpdateCount));


    }

    private void sendLocalBroadcast(Intent intent) {
        // Uses the context stored in onCreate; the broadcasts reach only receivers in this
        // process.
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
    }

}
