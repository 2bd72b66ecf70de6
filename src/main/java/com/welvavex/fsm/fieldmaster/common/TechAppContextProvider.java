/*
 * Application subclass that runs process-wide startup and crash handling. attachBaseContext runs
 * first: it moves stored credentials into the account manager for older stored build numbers, runs
 * encryption migration, stamps the build number in "BuildDetails", and prunes orphaned unsynced
 * task progressions. onCreate then publishes the application context in static fields, sets up
 * Firebase crash reporting, registers a receiver for forced re-login and installs a crash handler.
 * Both the crash handler and the re-login receiver change stored preferences and send the user to
 * SplashActivity. Static accessors expose the context, the cached Play Services flag and a lazily
 * built MeasureLocalizer.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvavex.fsm.android.indus.locus.FieldLocate;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.SplashActivity;
import com.welvavex.fsm.fieldmaster.i18n.MeasureLocalizer;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.EncryptionMigrationUtil;
import com.welvavex.fsm.fieldmaster.service.common.FMAccountManager;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class TechAppContextProvider extends Application {

    /**
     * Assigned only in onCreate, so getContext returns null before then; attachBaseContext runs
     * earlier and therefore reads the context through ApplicationContextProvider.
     */
    private static Context sContext;
    private IntentFilter mFilter = null;
    /**
     * Checked once in onCreate; later availability changes are not reflected.
     */
    private static boolean googlePlayServicesAvailable;
    private static TechAppContextProvider instance;

    /**
     * Built on the first getMeasureLocalizer call and reused afterwards.
     */
    private static MeasureLocalizer measureLocalizer;

    /**
     * Typed Object, so StringBuffer.append(Object) appends their toString value, which is the
     * newline text itself.
     */
    protected static final Object SINGLE_LINE_SEP = "\n";
    protected static final Object DOUBLE_LINE_SEP = "\n\n";

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything below reads the context, including the static getContext call
        // a few lines down.
        sContext = getApplicationContext();
        ApplicationContextProvider.setContext(sContext);
        googlePlayServicesAvailable = Utils.isGooglePlayServicesAvailable(sContext);
        instance = this;
        System.out.println(" welvavex TechAppContextProvider - setting context - " + sContext);
        FirebaseApp.initializeApp(TechAppContextProvider.this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Device ANDROID_ID, used only as the fallback crash-report user id.
        String android_id = Settings.Secure.getString(TechAppContextProvider.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // When no "USERNAME" is stored, crash reports are tagged with the device id instead.
        String userId = preferences.getString("USERNAME", android_id);
        crashlytics.setUserId(userId);

        mFilter = new IntentFilter("service_action_result");
        // Not exported, so broadcasts from other apps cannot trigger the forced re-login handled
        // by mBroadcastReceiver.
        registerReceiver(mBroadcastReceiver, mFilter,RECEIVER_NOT_EXPORTED);
        // The previous handler must be captured before it is replaced on the next line, or it
        // would be lost.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(handler);
        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
    }

    public static TechAppContextProvider getInstance() {
        return instance;
    }

    /**
     * Retrieve the application context.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * google play service check
     */
    public static boolean isGooglePlayServicesAvailable() {
        return googlePlayServicesAvailable;
    }

    /**
     * Retrieve the measure localizer to manage measures support by the device.
     */
    public static MeasureLocalizer getMeasureLocalizer() {
        // Example: the first call finds null and creates the instance; the second and later calls
        // return that same object.
        if (measureLocalizer == null) {
            measureLocalizer = new MeasureLocalizer();
        }
        return measureLocalizer;
    }

    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    /**
     * Crash handler with two paths, both ending the process. If the direct cause's message starts
     * with "USER_MODIFIED_OR_DELETED", it wipes preferences and relaunches SplashActivity.
     * Otherwise it logs a text report of the stack traces, device and firmware data.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(ex);

            Throwable cause = ex.getCause();
            // Only the direct cause's message is tested; the same prefix on the exception itself
            // or on a deeper cause takes the report path instead.
            if (ex.getCause() != null && ex.getCause().getMessage() != null && ex.getCause().getMessage().startsWith("USER_MODIFIED_OR_DELETED")) {
                ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                // commit writes synchronously, so the cleared preferences are on disk before
                // System.exit below ends the process.
                editor.commit();

                Intent loginIntent = new Intent(sContext, SplashActivity.class);

                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // NEW_TASK is required because the launch comes from an application context rather
                // than an activity.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                System.out.println("TechAppContextProvider preferences loginIntent - ");
                sContext.startActivity(loginIntent);
                // The process ends here, so no crash report is built for this case.
                System.exit(0);
            }
            StackTraceElement[] arr = ex.getStackTrace();
            StringBuffer report = new StringBuffer(ex.toString());
            report.append(DOUBLE_LINE_SEP);
            report.append("--------- Stack trace ---------\n\n");
            for (int i = 0; i < arr.length; i++) {
                report.append("    ");
                report.append(arr[i].toString());
                report.append(SINGLE_LINE_SEP);
            }
            report.append("-------------------------------\n\n");

            report.append("--------- Cause ---------\n\n");
            // With no cause, this section holds only its header and closing line.
            if (cause != null) {
                report.append(cause.toString());
                report.append(DOUBLE_LINE_SEP);
                arr = cause.getStackTrace();
                for (int i = 0; i < arr.length; i++) {
                    report.append("    ");
                    report.append(arr[i].toString());
                    report.append(SINGLE_LINE_SEP);
                }
            }

            report.append("-------------------------------\n\n");

            report.append("--------- Device ---------\n\n");
            report.append("Brand: ");
            report.append(Build.BRAND);
            report.append(SINGLE_LINE_SEP);
            report.append("Device: ");
            report.append(Build.DEVICE);
            report.append(SINGLE_LINE_SEP);
            report.append("Model: ");
            report.append(Build.MODEL);
            report.append(SINGLE_LINE_SEP);
            report.append("Metric: ");
            // Only four densities are named. Any other value leaves "Metric: " blank.
            switch (getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    report.append("HDPI ");
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    report.append("LDPI ");
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    report.append("MDPI ");
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    report.append("XHDPI ");
                    break;

            }
            report.append(SINGLE_LINE_SEP);
            report.append("Id: ");
            report.append(Build.ID);
            report.append(SINGLE_LINE_SEP);
            report.append("Product: ");
            report.append(Build.PRODUCT);
            report.append(SINGLE_LINE_SEP);
            report.append("-------------------------------\n\n");

            report.append("--------- Firmware ---------\n\n");
            report.append("SDK: ");
            report.append(Build.VERSION.SDK);
            report.append(SINGLE_LINE_SEP);
            report.append("Release: ");
            report.append(Build.VERSION.RELEASE);
            report.append(SINGLE_LINE_SEP);
            report.append("Incremental: ");
            report.append(Build.VERSION.INCREMENTAL);
            report.append(SINGLE_LINE_SEP);
            report.append("-------------------------------\n\n");

            report.append("--------- App Version ---------\n\n");
            report.append("Version Name : 281");
            report.append(SINGLE_LINE_SEP);
            report.append("Version Code: 1.19.0");
            report.append(SINGLE_LINE_SEP);
            report.append("Application Id: com.welvavex.fsm.fieldmaster");
            report.append(SINGLE_LINE_SEP);
            report.append("-------------------------------\n\n");

            // The finished report goes to the app's Log at error level under the tag "CRASH".
            Log.printLog(Log.LOG_TYPE_ERROR, "CRASH", report.toString());
            System.out.println("Crashlytics logging exception");
            // The process ends here after the report is logged.
            System.exit(0);
            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };

    /**
     * Reacts to "service_action_result" broadcasts. Only a METHOD_EXTRA equal to
     * ServiceHelper.FORCE_RELOGIN leads to anything; other request types are ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int requestType = intent.getExtras().getInt("METHOD_EXTRA");
            // Defaults to "", which makes startLoginActivity fall back to the relogin_msg resource
            // text.
            String extraMessage = intent.getExtras().getString("reset_password", "");

            if (requestType == ServiceHelper.FORCE_RELOGIN) {
                startLoginActivity(extraMessage);
            }
        }

    };

    /**
     * Forced logout: shows a toast, stops location tracking, clears the IS_LOGGED_IN flag and
     * opens SplashActivity as a fresh task. Unlike the crash path, only that one preference is
     * changed and the process keeps running.
     */
    private void startLoginActivity(String msg) {
        // Example: a null or "" message shows R.string.relogin_msg; "Password reset" shows that
        // text.
        if (msg != null && msg.length() > 0) {
            Toast.makeText(getApplicationContext(), msg,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.relogin_msg,
                    Toast.LENGTH_SHORT).show();
        }

        // Location tracking is stopped before the logged-out state is written.
        FieldLocate.StopLocationService(TechAppContextProvider.this);

        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_LOGGED_IN", false);
        editor.commit();

        Intent loginIntent = new Intent(getApplicationContext(),
                SplashActivity.class);
        // setFlags replaces any earlier flags; the two addFlags calls then add to it.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TASK together with NEW_TASK removes the existing activities, so Back cannot return
        // to screens of the logged-out session.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplicationContext().startActivity(loginIntent);

    }

    /**
     * Despite its name, this deletes nothing: it runs the database and shared-preference
     * encryption migration when the stored build number is below 13. It must run before
     * attachBaseContext overwrites that number.
     */
    private void clearAppData(Context context) {

        Log.printLog(this, "welvavex TechApp oncreate clearAppData context - " + context);
        Log.printLog(this, "welvavex TechApp oncreate clearAppData getApplicationContext - " + this.getApplicationContext());
        final SharedPreferences sp = context.getSharedPreferences("BuildDetails",
                Context.MODE_PRIVATE);
        // A missing value reads as 0, for example on a first install, so migration runs then too.
        int currentBuildNumber = sp.getInt("buildNumber", 0);
        Log.printLog(this, "Build Number - " + currentBuildNumber);
        if (currentBuildNumber < 13) {
            EncryptionMigrationUtil.migrateDB(context);
            EncryptionMigrationUtil.migrateSharedPreferences(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Lets ApplicationContextProvider.getContext work during this method, before onCreate sets
        // sContext.
        ApplicationContextProvider.setContext(base);
        System.out.println("welvavex attachBaseContext -- " + 281);

        final SharedPreferences sp = base.getSharedPreferences("BuildDetails",
                Context.MODE_PRIVATE);
        int currentBuildNumber = sp.getInt("buildNumber", 0);
        Log.printLog(this, "Build Number - " + currentBuildNumber);

        // Credentials are moved into the account manager only when no account is active yet.
        if (currentBuildNumber < 25 && (FMAccountManager.getActiveAccount() == null)) {

            ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

            // These keys differ from "USERNAME", which onCreate reads; both null defaults skip the
            // migration.
            String userName = preferences.getString("userName", null);
            String password = preferences.getString("password", null);

            if (userName != null && password != null) {
                AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
                Account account = FMAccountManager.getAccount(userName);
                System.out.println("existing Account - " + account);
                // A missing account means nothing is done. A logged-in user gets the stored
                // password encrypted and set on the account, which is then marked TECH_LOGIN and
                // active; otherwise the account is removed.
                if (account != null) {
                    if (preferences.getBoolean("IS_LOGGED_IN", false)) {

                        password = ObscuredSharedPreferences.encrypt(password);
                        accountManager.setPassword(account, password);
                        FMAccountManager.updateUserData(preferences.getString("userName", null), "TECH_LOGIN", "TRUE");
                        FMAccountManager.updateAccountAsActive(userName);
                    } else {
                        // Removal is asynchronous. The callback only prints the result, and its
                        // three exceptions are printed and swallowed.
                        FMAccountManager.removeAccount(userName, new AccountManagerCallback() {
                                    @Override
                                    public void run(AccountManagerFuture accountManagerFuture) {

                                        try {
                                            Object obj = accountManagerFuture.getResult();
                                            System.out.println("Technician App Account Removed Successfully - " + obj + accountManagerFuture);
                                        } catch (OperationCanceledException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (AuthenticatorException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                        );
                    }
                }
            }
        }
        AccountManager accountManager = AccountManager.get(ApplicationContextProvider.getContext());
        Account activeAccount = FMAccountManager.getActiveAccount();
        System.out.println("activeAccount = " + activeAccount);
        if (activeAccount != null) {
            String activeUser = activeAccount.name;
            String activeUserPassword = accountManager.getPassword(activeAccount);
        }
        // Placed before the stamp below so clearAppData still sees the previous build number.
        clearAppData(base);
        // Installs the extra dex files that the multidex library loads on platforms without native
        // multidex support.
        MultiDex.install(this);
        final SharedPreferences sp_upd = base.getSharedPreferences("BuildDetails",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp_upd.edit();
        // Example: a stored 12 triggers both earlier checks on this launch; after 281 is written,
        // 281 is above 13 and 25, so both are skipped later.
        spEditor.putInt("buildNumber", 281);
        spEditor.commit();
        // Read back only for the log line that follows.
        int currentBuildNumber1 = sp_upd.getInt("buildNumber", 0);
        Log.printLog(this, "updated BuildNumber - " + currentBuildNumber1);

        // Any failure while pruning is printed and swallowed so application startup continues.
        try {
            deleteUnProgressionTaskRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each unsynced progression, this scans the whole task list. When no task has the same id,
     * it deletes the progressions for that id. Example: tasks {1, 2} and progressions for {2, 3,
     * 3} call the delete for id 3 twice and keep those for id 2.
     */
    private void deleteUnProgressionTaskRecords() {
        DelegateTaskAPI pAPI = DelegateTaskAPI.getInstance();
        List<Task> activeTaskList = pAPI.getTaskList();
        List<TaskProgression> progressionList = pAPI.getTaskProgressionUnsyncedList();

        for (TaskProgression progressionTask : progressionList) {
            boolean taskFound = false;
            for (Task allTask : activeTaskList) {
                if (allTask.getTaskId() == progressionTask.getTaskId()) {
                    taskFound = true;
                    break;
                }
            }
            if (!taskFound)
                pAPI.deleteTaskProgressionsByTaskID(progressionTask.getTaskId());
        }

    }

    /**
     * Deletes every entry in the parent of the cache directory, the app's data directory, except
     * "lib"; for example cache, databases and shared_prefs all go.
     */
    public void clearApplicationData() {
        Log.printLog(this, "clearing ApplicationData");
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.printLog(this, "File /data/data/APP_PACKAGE/" + s + " DELETED");
                }
            }
        }
    }

    /**
     * Depth-first: children are deleted before their directory. The first failed child returns
     * false at once and leaves the rest in place. A plain file is deleted directly, and a null
     * argument returns false.
     */
    public static boolean deleteDir(File dir) {
        Log.printLog(TechAppContextProvider.class, "deleteDir - " + dir);
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        if (dir != null) {
            return dir.delete();
        } else {
            return false;
        }
    }

}
