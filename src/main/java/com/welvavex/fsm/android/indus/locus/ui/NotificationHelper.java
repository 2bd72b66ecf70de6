/*
 * Builds and posts one ongoing status notification under the fixed id 4532680, whose text, icons
 * and tap action depend on the message. It records the posted message in obscured default
 * preferences under WATCHDOG_MESSAGE. AddToNotification is the main path. A message equal to the
 * RemoveNotification string clears the notification and the stored message instead of posting. Any
 * other message gets icons chosen by comparison with string resources and a tap intent chosen from
 * login and location state, then is posted on channel "10002" and saved. AddDelayedNotification
 * defers that same path through a Handler.
 */
package com.welvavex.fsm.android.indus.locus.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.welvavex.fsm.android.indus.locus.R;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.android.indus.locus.service.Location_Mode;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

@SuppressWarnings("deprecation")
public class NotificationHelper {
    //Button position group depend on notification string
    private final static int DISABLE_ALL = -1;
    /**
     * Group codes returned by ButtonGroupCase, one per recognised message; the negative values are
     * the codes for messages that get no regular button set.
     */
    private final static int HANDLE_PLAYSERVICE_ERROR = -2;
    private final static int ENABLE_REFRESH = 0;
    private final static int ENABLE_STOP = 1;
    private final static int ENABLE_START = 2;
    private final static int ENABLE_POSTPONE = 3;
    private final static int DISABLE_GPS = 4;
    private final static int DISABLE_HIGH_ACCURACY = 5;
    public final static boolean DISABLE_BUTTONS = true;

    /**
     * Delays in milliseconds, selected by the Delay codes 0 and 1 in AddDelayedNotification.
     */
    private final static int SHORT_DELAY = 2000;
    private final static int LONG_DELAY = 3500;

    public static final String NOTIFICATION_CHANNEL_ID = "10002";
    Context sContext;
    private Intent dialogIntent;
    /**
     * Mirrors the stored WATCHDOG_MESSAGE for this instance: set when a message is saved, and
     * reset to null when it is removed.
     */
    private String lastNotificationMessage = null;
    public NotificationHelper(Context c) {
        super();
        this.sContext = c;
    }

    /** Helper method to return a static String value */
    private String getString(int id) {
        return sContext.getString(id);
    }
    /**
     * To add any Notification with a delay
     * @param ResId resource id of the message string
     * @param Delay 0 for SHORT_DELAY, 1 for LONG_DELAY, anything else for no delay */
    private void AddDelayedNotification(int ResId, long Delay) {
        // Resolves the resource to text and forwards it to the String overload, which does the
        // delayed posting.
        String sMessage = sContext.getString(ResId);
        if(sMessage != null) {
            AddDelayedNotification(sMessage, Delay);
        }
    }
    /**
     * @param sMessage Notification message
     * @param Delay 0 for SHORT_DELAY, 1 for LONG_DELAY, anything else for no delay */
    public void AddDelayedNotification(final String sMessage, long Delay) {
        // Maps the Delay code to milliseconds. For example, 0 gives 2000, 1 gives 3500, and 7
        // leaves 0, so the message posts on the next pass of the looper.
        int delay = 0;
        if (Delay == 0) {
            delay = SHORT_DELAY;
        }
        else if (Delay == 1) {
            delay = LONG_DELAY;
        }

        // The no-argument Handler binds to the calling thread's Looper, so callers must be on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AddToNotification(sMessage);
            }
        }, delay);
    }


    private void AddToNotification(int ResId) {
        String sMessage = sContext.getString(ResId);
        if(sMessage != null) {
            AddToNotification(sMessage);
        }
    }

    public void AddToNotification(String sMessage) {

        Resources res = sContext.getResources();
        // The comparison ignores case. A removal request never builds a notification and never
        // saves a message.
        if (sMessage.equalsIgnoreCase(getString(R.string.RemoveNotification))) {
            RemoveNotification();
            RemoveMessageFromPreference();
            return;
        }

        Context appContext = ApplicationContextProvider.getContext();
        ApplicationInfo applicationInformation = appContext.getApplicationInfo();
        PackageManager appPackageManager = appContext.getPackageManager();

        Intent AppMainLaunchIntent = appPackageManager.getLaunchIntentForPackage("com.welvavex.fsm.fieldmaster");
        int largeIconId = getIconIdForMessage(sMessage);
        int smallIconId = getSmallIconIdForMessage(sMessage);
        // Default tap action: the launch intent of the main app. It is replaced below when the
        // location settings screen is chosen.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, AppMainLaunchIntent, PendingIntent.FLAG_MUTABLE);
        String message = sMessage;
        String contentTitle=getString(R.string.NotificationTitle);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(sContext)
        .setOngoing(true)
        .setLargeIcon(BitmapFactory.decodeResource(res, largeIconId))
        .setSmallIcon(smallIconId)
        .setContentTitle(message)
        .setOnlyAlertOnce(true)
        .setContentText(message);
        // Messages of 16 characters or fewer use the message as both title and text. Longer ones
        // use the NotificationTitle string as the title and BigTextStyle, so the whole message can
        // expand. For example, a 20-character message gets NotificationTitle as the title and an
        // expandable body.
        if (message.length() > 16) {
            builder = new NotificationCompat.Builder(sContext)
            .setOngoing(true)
            .setLargeIcon(BitmapFactory.decodeResource(res, largeIconId))
            .setSmallIcon(smallIconId)
            .setContentTitle(contentTitle)
            .setOnlyAlertOnce(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(message);
        }

        // When logged in, tapping the notification opens either the app or the location settings.
        if(isLoggedIn()){
            ObscuredSharedPreferences preferences = null;

            preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

            // GPS_DISABLED_STATUS true always sends the tap to location settings. When it is
            // false, any location mode other than high accuracy also goes to settings, and only
            // high accuracy opens the app. When the user is not logged in, the launch intent above
            // is never attached, so tapping does nothing.
            boolean gpsDisabledStatus = preferences.getBoolean("GPS_DISABLED_STATUS", false);

            if (!gpsDisabledStatus) {

                int loc_mode = Location_Mode.getLocationMode(ApplicationContextProvider.getContext());
                if (loc_mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                {
                  // Intent for location settings
                    Intent location_Settings_Intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    location_Settings_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK lets the settings screen start from the notification outside any
                    // existing activity task.
                    PendingIntent   locationSettingsPendingIntent = PendingIntent.getActivity(sContext, 0, location_Settings_Intent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(locationSettingsPendingIntent);

                }
                else
                {
                    builder.setContentIntent(pendingIntent);
                }
            }
            else {
                Intent location_Settings_Intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                location_Settings_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent   locationSettingsPendingIntent = PendingIntent.getActivity(sContext, 0, location_Settings_Intent, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(locationSettingsPendingIntent);
            }
        }

        NotificationManager notificationManager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_HIGH lets the status appear as a heads-up notification; setOnlyAlertOnce
        // above keeps later updates to the same id silent.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
        // Set the Notification Channel for the Notification Manager.
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        // Creating a channel that already exists is permitted, so this runs on every post. The
        // fixed id 4532680 makes each post replace the previous notification rather than add
        // another.
        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(4532680, builder.build());

        // Saving after posting keeps getMessageFromPreference in step with the notification
        // currently shown.
        SaveMessageToPreference(sMessage);
    }

    /**
     * Sends a local ACTION_SERVICE_CORE broadcast whose WATCHDOG_ACTION is DELAYED_STOP_SERVICE,
     * with the delay in the SNOOZE_TIME extra.
     */
    private void PostPoneBroadcast(Context context, long delayInMillisecond) {

        Intent intent = new Intent();
        intent.setAction("ACTION_SERVICE_CORE");

        Bundle bundle = new Bundle();
        bundle.putString("WATCHDOG_ACTION", "DELAYED_STOP_SERVICE");
        bundle.putLong("SNOOZE_TIME", delayInMillisecond);
        intent.putExtras(bundle);

        LocalBroadcastHelper.sendBroadcast(context, intent);
    }

    private boolean isLoggedIn() {
        Context context = sContext.getApplicationContext();
        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // Reads the login flag from the obscured default preferences; an absent key counts as not
        // logged in.
        return preferences.getBoolean("IS_LOGGED_IN", false);
    }

    /**
     * Builds a broadcast PendingIntent carrying the given WATCHDOG_ACTION extra.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same action and request
     * code, so holders of the old one can no longer fire it.
     */
    private PendingIntent getPendingIntent(String intentAction,int requestCode, String intentExtraValue) {

        Bundle bundle = new Bundle();
        bundle.putString("WATCHDOG_ACTION", intentExtraValue);

        Intent intent = new Intent(intentAction);
        intent.setAction(intentAction);
        intent.putExtras(bundle);

        return PendingIntent.getBroadcast(sContext.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void SaveMessageToPreference(String sMessage) {
        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("WATCHDOG_MESSAGE", sMessage);
        // commit writes synchronously, so the message is stored before this method returns.
        editor.commit();
        lastNotificationMessage = sMessage;
    }

    private void RemoveMessageFromPreference() {
        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null for a key removes it in SharedPreferences, so getMessageFromPreference then
        // falls back to null.
        editor.putString("WATCHDOG_MESSAGE", null);
        editor.commit();
        lastNotificationMessage = null;
    }

    public String getMessageFromPreference() {
        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // Returns null when no message has been saved or after one has been removed.
        return preferences.getString("WATCHDOG_MESSAGE", null);
    }

    /**
     * Checks the message against each status string in order, and the first match wins. Most
     * checks are whole-string and ignore case. The delayed-sending string instead matches as a
     * case-sensitive prefix, so a message with extra text appended still maps to ENABLE_POSTPONE.
     * Low-battery and unrecognised messages both give DISABLE_ALL.
     */
    private int ButtonGroupCase(String sMessage) {
        if (getString(R.string.NoTIDNotification).equalsIgnoreCase(sMessage)) {
            return ENABLE_REFRESH;
        }
        else if (getString(R.string.SendingUpdatesNotification).equalsIgnoreCase(sMessage)) {
            return ENABLE_STOP;
        }
        else if (getString(R.string.StoppedUpdatesNotification).equalsIgnoreCase(sMessage)) {
            return ENABLE_START;
        }
        else if (getString(R.string.LowBatteryNotification).equalsIgnoreCase(sMessage)) {
            return DISABLE_ALL;
        }
        else if (getString(R.string.PlayServiceError).equalsIgnoreCase(sMessage)) {
            return HANDLE_PLAYSERVICE_ERROR;
        }
        else if (getString(R.string.InitializingNotification).equalsIgnoreCase(sMessage)) {
            return ENABLE_REFRESH;
        }
        else if (getString(R.string.GPSNotEnabledMessage).equalsIgnoreCase(sMessage)) {
            return DISABLE_GPS;
        }
        else if (sMessage != null && sMessage.startsWith(getString(R.string.SendingUpdatesNotificationDelayed))) {
            return ENABLE_POSTPONE;
        }
        else if (getString(R.string.HighAccuracyNotEnabled).equalsIgnoreCase(sMessage)) {
            return DISABLE_HIGH_ACCURACY;
        }

        return DISABLE_ALL;
    }

    /**
     * Every message gets the same large icon.
     */
    private int getIconIdForMessage(String sMessage) {
        return R.drawable.ic_notify;
    }
    /**
     * Uses the same matching rules as ButtonGroupCase, including the prefix match for delayed
     * sending. Unmatched messages get ic_notify_sml.
     */
    private int getSmallIconIdForMessage(String sMessage) {

        if (getString(R.string.SendingUpdatesNotification).equalsIgnoreCase(sMessage)) {
            return R.drawable.sending_updates_sml;
        }
        else if (getString(R.string.StartingLocationUpdates).equalsIgnoreCase(sMessage)) {
            return R.drawable.waiting_sml;
        }
        else if (getString(R.string.GPSNotEnabledMessage).equalsIgnoreCase(sMessage)) {
            return R.drawable.gps_disabled_sml;
        }
        else if (getString(R.string.HighAccuracyNotEnabled).equalsIgnoreCase(sMessage)) {
            return R.drawable.gps_disabled_sml;
        }
        else if (getString(R.string.StoppedUpdatesNotification).equalsIgnoreCase(sMessage)) {
            return R.drawable.stopped_updates_sml;
        }
        else if (getString(R.string.LowBatteryNotification).equalsIgnoreCase(sMessage)) {
            return R.drawable.stopped_lowbattery_sml;
        }
        else if (sMessage != null && sMessage.startsWith(getString(R.string.SendingUpdatesNotificationDelayed))) {
            return R.drawable.sending_updates_sml;
        }
        else if (getString(R.string.NoTIDNotification).equalsIgnoreCase(sMessage)) {
            return R.drawable.no_tracker_sml;
        }

        return R.drawable.ic_notify_sml;
    }

    public void RemoveNotification() {
        // Clears the stored message before cancelling the notification id used by
        // AddToNotification.
        RemoveMessageFromPreference();

        NotificationManager notificationManager = (NotificationManager)sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(4532680);
    }



}
