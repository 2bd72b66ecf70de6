/*
 * Turns each lone-worker timer tick, delivered as an intent, into user feedback. It works out the
 * minutes left from the start-time and duration extras and posts or refreshes a countdown
 * notification. It may also start sound and vibration, depending on a JSON settings string kept in
 * obscured preferences. playSound and its delayed stop share the static isRingtonePlaying flag.
 * When the computed time left is exactly zero, the countdown notification (id 100) is cancelled
 * and createNotification posts the triggered notice (id 101). Every tick ends by handing the
 * intent to LoneWorkerAlarmHelper.completeWakefulIntent.
 */
package com.welvavex.fsm.fieldmaster.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerActivity;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerAlarmTriggeredActivity;
import com.welvavex.fsm.fieldmaster.receiver.LoneWorkerAlarmHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import org.json.JSONObject;

public class LoneWorkerTimerService extends IntentService {
    /**
     * Static, so the flag outlives any single service instance. playSound sets it and the delayed
     * stop runnable clears it.
     */
    static boolean isRingtonePlaying = false;
    Uri alert;

    /**
     * Used both as the delay before the playing service is stopped and as the vibration length.
     */
    public static final int AUDIO_DURATION_MILLISECONDS = 20000; // 20 Seconds
    public static final String TAG = "LoneWorkerAlarm";


    public LoneWorkerTimerService() {
        super("Lone Worker");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All of these stay zero if either extra is missing or zero, so such a tick takes the same
        // path as an expired timer.
        long setLoneWorkerStartTime = 0;
        long elapsedTimeinMilliSecs = 0;
        long durationRemainingInMinutes = 0;
        long durationRemainingInMinutesCeilValue = 0;
        double durRemaingingDoubleValue = 0;

        SharedPreferences loneworkerPref =
                new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                        ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));

        SharedPreferences.Editor editor = loneworkerPref.edit();
        System.out.println("Test Debug inside onHandleIntent");

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        setLoneWorkerStartTime = intent.getLongExtra("loneworkerstarttime",0);
        elapsedTimeinMilliSecs = System.currentTimeMillis();
        long durationinMilliSecs = intent.getLongExtra("durationInMilliSecs", 0);

        //perform parameter checks

        if(setLoneWorkerStartTime!=0 && durationinMilliSecs!=0){
            double durationinMinutes;
           // Time left is the duration minus the time since start, in minutes, and it goes
           // negative once overdue. For example, a 1,800,000 ms duration started 630,000 ms ago
           // gives 1,170,000 / 1000 / 60 = 19.5, so the floor is 19 and the ceiling is 20.
           durationinMinutes = ((durationinMilliSecs - (elapsedTimeinMilliSecs - setLoneWorkerStartTime))/1000.0)/60;
            durationRemainingInMinutes = (long) Math.floor(durationinMinutes);
            durationRemainingInMinutesCeilValue = (long) Math.ceil(durationinMinutes);
            durRemaingingDoubleValue = durationinMinutes;
            System.out.println("LoneWorkerAlarm dur double: "+durationinMinutes+" dur floor value: "+durationRemainingInMinutes);

        }

        System.out.println("LONE_WORKER inside LoneWorkerTimerService onHandleIntent");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_launcher);

        builder.setContentTitle(getString(R.string.Loneworker_notification_title));

        String description = null;

        System.out.println("LONE_WORKER durationRemainingInMinutes: "+ durationRemainingInMinutes);

        // The floor value picks the text. Anything under one whole minute, including overdue time,
        // goes to the "few seconds" branch.
        if(durationRemainingInMinutes > 0){

            if(durationRemainingInMinutes == 1){
                description = getString(R.string.alaram_willbe_raisedin) + " " + durationRemainingInMinutes + " " + getString(R.string.minute);
            }
            else {
                // Hours are only spelled out when exactly one hour is involved. 60 gives "1 hour",
                // and 75 gives "1 hour and 15 minutes". 130 gives 2 hours, which falls through to
                // "130 minutes".
                int hours = (int) durationRemainingInMinutes / 60;
                int remainderMinutes = (int) durationRemainingInMinutes % 60;
                if(hours > 0){
                    if(hours == 1 && remainderMinutes == 0){
                        description = getString(R.string.alaram_willbe_raisedin) + " " + hours + " " + getString(R.string.hour);
                    }
                    else if(hours == 1 && remainderMinutes > 0){
                        description = getString(R.string.alaram_willbe_raisedin) + " " + hours + " " + getString(R.string.hour) + " "+getString(R.string.and) + " " + remainderMinutes + " " + getString(R.string.minutes);
                    }
                    else{
                        description = getString(R.string.alaram_willbe_raisedin) +" "+ durationRemainingInMinutes + " "+ getString(R.string.minutes) ;
                    }
                }
                else{
                    description = getString(R.string.alaram_willbe_raisedin) +" "+ durationRemainingInMinutes + " "+ getString(R.string.minutes) ;
                }
            }
        }
        else if(durationRemainingInMinutes <= 0){
            description = getString(R.string.alarm_raised_in_fewseconds);

            // Exact double equality holds only when the computed time is exactly 0.0 or the extras
            // were absent. A tick that is merely overdue by some milliseconds does not post the
            // triggered notification.
            if(durRemaingingDoubleValue == 0){
                notificationManager.cancel(100);
                createNotification(getString(R.string.lone_worker_alarm_triggered_notf_text));
            }

        }

        else {
            description = getString(R.string.alarm_notified);
        }

        JSONObject jsonObject = null;

        // If the settings string is absent or fails to parse, jsonObject stays null, and that
        // disables all three sound checks below.
        String lw_alarmAudibleSettings = loneworkerPref.getString("ALARM_AUDIBLE_SETTINGS_KEY", null);
        if(lw_alarmAudibleSettings != null){
            try {
                jsonObject = new JSONObject(lw_alarmAudibleSettings);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("***Inside Loneworkertimer service alarm audible settings: "+jsonObject);
        System.out.println("*** addtional time from Pref: "+loneworkerPref.getInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY",-1));

        // Fires when the ceiling equals the stored additional alert time minus one. For example, a
        // stored 5 matches when the time left is in (3, 4]. The default of -1 gives -2, which a
        // positive time left can never match. A missing boolean key makes getBoolean throw, which
        // is caught and means no sound.
        if((durationRemainingInMinutesCeilValue == (loneworkerPref.getInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY",-1) - 1)) && (jsonObject != null) && (durRemaingingDoubleValue > 0)){
            try{
                if(jsonObject.getBoolean(getString(R.string.lone_worker_setting_additional_alert))){
                    if(jsonObject.getBoolean(getString(R.string.lone_worker_setting_vibration))){
                        playSound(true);
                    }
                    else{
                        playSound(false);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

        try{
            // Matches when the time left is in (0, 1]. If the additional-alert check above also
            // matched this tick, this second playSound call stops the sound it just started.
            if(durationRemainingInMinutesCeilValue == 1 && (jsonObject != null) && (durRemaingingDoubleValue > 0)){
                if(jsonObject.getBoolean(getString(R.string.lone_worker_setting_alert_one_min))){
                    if(jsonObject.getBoolean(getString(R.string.lone_worker_setting_vibration))){
                        playSound(true);
                    }
                    else{
                        playSound(false);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The expiry tone plays whenever settings exist, regardless of the alert toggles. The
        // vibration key alone decides whether it also vibrates.
        if(durationRemainingInMinutesCeilValue == 0 && (jsonObject != null) && durRemaingingDoubleValue == 0){
            try{
                if(jsonObject.getBoolean(getString(R.string.lone_worker_setting_vibration))){
                    playSound(true);
                }
                else{
                    playSound(false);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        builder.setContentText(description);

        // The countdown notification is refreshed only while time remains. Reusing id 100 replaces
        // the previous tick's notification instead of stacking a new one.
        if(durRemaingingDoubleValue > 0) {
            Intent intent1 = new Intent(ApplicationContextProvider.getContext(), LoneWorkerActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The request code 0 is shared with createNotification's PendingIntent. They stay
            // distinct because they target different activities.
            PendingIntent pending = PendingIntent.getActivity(ApplicationContextProvider.getContext(), 0, intent1, PendingIntent.FLAG_MUTABLE);

            builder.setContentIntent(pending).setAutoCancel(true).build();

            // Registering an existing channel id again does not create a second channel, so this
            // runs on every tick.
            NotificationChannel channel = new NotificationChannel("10001", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId("10001");
            notificationManager.createNotificationChannel(channel);

            Notification n = builder.build();
            // Assigning the field replaces whatever flags the builder produced with just the
            // ongoing flag.
            n.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(100,n);
        }

        // Called on every path, including expiry and the cases with no notification.
        LoneWorkerAlarmHelper.completeWakefulIntent(intent);
    }

    /**
     * Toggles the alarm sound. If nothing is playing, it starts LoneWorkerAlarmPlayingService and
     * schedules a stop after AUDIO_DURATION_MILLISECONDS. If something is playing, it stops the
     * service at once. Vibration is requested on either path when asked for.
     */
    private void playSound(boolean vibrate){

        if(!isRingtonePlaying) {

            Intent i = new Intent(getApplicationContext(), LoneWorkerAlarmPlayingService.class);
            getApplicationContext().startService(i);
            isRingtonePlaying = true;
            // Posted to the main looper because the IntentService worker thread's looper quits
            // once its queued intents are handled, so a runnable posted there could never run.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), LoneWorkerAlarmPlayingService.class);
                            getApplicationContext().stopService(i);
                            // Clearing the flag lets the next alert start playback again, rather
                            // than toggling it off.
                            isRingtonePlaying = false;
                        }
                    },
                    AUDIO_DURATION_MILLISECONDS
            );
        }
        else{
            Intent i = new Intent(getApplicationContext(),LoneWorkerAlarmPlayingService.class);
            getApplicationContext().stopService(i);
            isRingtonePlaying = false;
        }

        // Vibration ignores the toggle result, so a call that stops the sound can still vibrate
        // for 20 seconds.
        if(vibrate){
            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(AUDIO_DURATION_MILLISECONDS);
        }
    }

    /**
     * Posts the "alarm triggered" notice under id 101. Because that differs from the countdown's
     * id 100, the cancel(100) made just before does not remove it. Tapping it opens
     * LoneWorkerAlarmTriggeredActivity and dismisses it.
     */
    private void createNotification(String notificationText){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.Loneworker_notification_title));
        builder.setContentText(notificationText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));



        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity at the top of the
        // stack instead of stacking a new copy.
        Intent intent1 = new Intent(ApplicationContextProvider.getContext(), LoneWorkerAlarmTriggeredActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pending = PendingIntent.getActivity(ApplicationContextProvider.getContext(), 0, intent1, PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(pending).setAutoCancel(true).build();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("10001", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
        builder.setChannelId("10001");
        notificationManager.createNotificationChannel(channel);

        notificationManager.notify(101,builder.build());

    }
}
