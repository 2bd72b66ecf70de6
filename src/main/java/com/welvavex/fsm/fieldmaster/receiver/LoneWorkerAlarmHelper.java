/*
 * A broadcast receiver that drives a repeating lone-worker alarm through the obscured preferences
 * file LONE_WORKER_PREF_STRING. setAlarm resets the step counter and schedules an alarm-clock
 * broadcast back to this receiver at the current time. Each onReceive starts
 * LoneWorkerTimerService with the stored start time and duration, then schedules the next
 * broadcast one minute further from that start time. cancelAlarm resets the counter and cancels
 * the pending broadcast. The keys isFirstSchedule and nextStepCountForAlert are written here,
 * while loneworkerstarttime and durationInMilliSecs are only read.
 */
package com.welvavex.fsm.fieldmaster.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.LoneWorkerTimerService;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.Calendar;

public class LoneWorkerAlarmHelper  extends WakefulBroadcastReceiver {

    public static final String TAG = "LONE_WORKER";
    AlarmManager alarmManager;
    private PowerManager.WakeLock screenWakeLock;
    /**
     * The application context is dereferenced during field initialisation, so it must be available
     * whenever an instance of this receiver is created.
     */
    SharedPreferences pref = new ObscuredSharedPreferences(
            ApplicationContextProvider.getContext(),
            ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
    SharedPreferences.Editor editor = pref.edit();

    @Override
    public void onReceive(Context context, Intent tmpIntent) {
        // acquire WakeLock
        System.out.println("Test Debug Inside onReceive");
        // On a fresh instance the field is null, so the lock is created and acquired here;
        // ACQUIRE_CAUSES_WAKEUP with SCREEN_DIM_WAKE_LOCK turns the screen on dimly, and the lock
        // is released at the end of onReceive.
        if (screenWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            int levelAndFlags = PowerManager.SCREEN_DIM_WAKE_LOCK;
            levelAndFlags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
            screenWakeLock = pm.newWakeLock(
                    levelAndFlags,
                    "Loneworker");
            screenWakeLock.acquire();
        }
        // start service
        System.out.println("LoneWorkerAlarmLoneworkerAlarm Helper inside receiver");
        boolean isFirstSchedule = pref.getBoolean("isFirstSchedule", false);
        Intent i = new Intent(context, LoneWorkerTimerService.class);
        i.putExtra("loneworkerstarttime", pref.getLong("loneworkerstarttime",0));
        i.putExtra("durationInMilliSecs" , pref.getLong("durationInMilliSecs",0));
        System.out.println("Test Debug in LoneWorkerAlarmHelper: "+ "loneworkerstarttime:" + pref.getLong("loneworkerstarttime",0) + " durationInMilliSecs: " + pref.getLong("durationInMilliSecs",0));
        // startWakefulService keeps its own wake lock until the service reports completion, so the
        // service keeps running after this method releases the screen lock.
        startWakefulService(context, i);
        // set next alarm
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, tmpIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        Calendar calendar = Calendar.getInstance();
        // Despite the variable name, this holds the stored start time in milliseconds; when it is
        // 0 or absent, no further alarm is scheduled.
        long loneworkerdurationinminutes = pref.getLong("loneworkerstarttime",0);
        if(loneworkerdurationinminutes > 0){
            // Both branches use the same base time; the first branch only clears isFirstSchedule
            // as well.
            if(isFirstSchedule){
                calendar.setTimeInMillis(pref.getLong("loneworkerstarttime",0));
                editor.putBoolean("isFirstSchedule", false); 
                editor.commit();
            } else {
                calendar.setTimeInMillis(pref.getLong("loneworkerstarttime",0));
            }
            // The offset is counted from the start time, not from now: with a 10:00 start and a
            // counter reset to 0, the receipts schedule 10:01, then 10:02, then 10:03.
            int nextStepCount = pref.getInt("nextStepCountForAlert", 0) + 1;
            calendar.add(Calendar.MINUTE, nextStepCount);
            editor.putInt("nextStepCountForAlert", nextStepCount);
            editor.commit();
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), sender);
            alarmManager.setAlarmClock(alarmClockInfo, sender);
        }
        // release WakeLock
        if (screenWakeLock != null) {
            screenWakeLock.release();
        }
    }
    
    /**
     * Fires at once because the trigger time is the current time, and that first receipt starts
     * the one-minute chain in onReceive.
     */
    public void setAlarm(Context context) {
        System.out.println("LONE_WORKER inside set alarm");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, LoneWorkerAlarmHelper.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        editor.putBoolean("isFirstSchedule", true);
        editor.putInt("nextStepCountForAlert", 0);
        editor.commit();
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis(), pi);
        alarmManager.setAlarmClock(alarmClockInfo, pi);
    }

    /**
     * The intent and request code 0 match those used in setAlarm, so the PendingIntent built here
     * refers to the queued broadcast and cancel removes it.
     */
    public void cancelAlarm(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LoneWorkerAlarmHelper.class);

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        editor.putInt("nextStepCountForAlert", 0);
        editor.commit();
        alarmManager.cancel(sender);
    }
}
