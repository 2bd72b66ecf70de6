/*
 * Shows the screen opened after a lone-worker alarm has fired, and appends the time it fired to
 * the screen's text. onCreate reads the trigger timestamp from the obscured
 * "LONE_WORKER_PREF_STRING" preferences and formats it in the device's 12- or 24-hour style.
 * Leaving the screen by the back key or by the toolbar home arrow goes through onBackPressed,
 * which also removes the alarm notification from the tray.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoneWorkerAlarmTriggeredActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lone_worker_alarm_triggered);

        //Register the toolbar
        toolbar = (Toolbar) findViewById(R.id.trimbletoolbar);
        toolbar.setTitle(getString(R.string.title_activity_lone_worker_alarm_triggered));
        setSupportActionBar(toolbar);

        //Get the reference of the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Get the view fields
        textView = (TextView) findViewById(R.id.lone_worker_alarm_triggered_text);
        SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
        // The timestamp is read as epoch milliseconds, and 0 is the default when the key
        // "lw_alarm_trigger_time" is absent.
        long timestampOfAlarmTriggered = pref.getLong("lw_alarm_trigger_time", 0);
        // A stored value of 0 counts as no recorded time, so the text keeps its layout content and
        // no time is added.
        if(timestampOfAlarmTriggered != 0) {
            SimpleDateFormat formatter;
            // The device's clock setting picks the pattern, so a trigger at quarter past two in
            // the afternoon shows as "14:15" in 24-hour mode and "02:15 PM" in 12-hour mode. The
            // AM/PM marker comes from the default locale.
            if (DateFormat.is24HourFormat(getApplicationContext())) {
                //24-hour format
                formatter = new SimpleDateFormat("HH:mm");
            } else {
                //12-hour format
                formatter = new SimpleDateFormat("hh:mm a");
            }
            String time = formatter.format(new Date(timestampOfAlarmTriggered));
            // The time is appended after a space, so the text set in the layout is kept in front
            // of it.
            textView.append(" " + time);
        }
    }


    private void cancelAlarmTriggeredNotification() {
        //remove the notification alarm triggered alert in the notification tray
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification posted with id 101, and that id has to match the one used when
        // it was posted.
        notificationManager.cancel(101);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int itemId = item.getItemId();
        // The home arrow is sent through onBackPressed, so it also cancels the notification.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so any selection counts as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass handling, so the notification is cleared even while the
        // activity is already finishing.
        cancelAlarmTriggeredNotification();
        finish();
    }
}
