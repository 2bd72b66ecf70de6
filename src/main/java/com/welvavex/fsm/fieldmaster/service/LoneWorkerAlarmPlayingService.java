/*
 * Plays the app's raw loneworkeralarm sound as a ringtone each time the service is started, and
 * stops the most recently started ringtone when the service is destroyed.
 */
package com.welvavex.fsm.fieldmaster.service;

import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import com.welvavex.fsm.fieldmaster.R;

public class LoneWorkerAlarmPlayingService extends Service {

    private Ringtone ringtone;

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds an android.resource URI from the package name and the resource id of the raw
        // sound.
        Uri notification = Uri.parse("android.resource://com.welvavex.fsm.fieldmaster/" + R.raw.loneworkeralarm);

        ringtone = RingtoneManager.getRingtone(this, notification);
        ringtone.play();
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        // Stop the ringtone
        ringtone.stop();
    }
}
