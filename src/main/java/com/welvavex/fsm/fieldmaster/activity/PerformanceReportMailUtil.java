/*
 * Builds a CSV file of one day's report events and hands it to an e-mail client. mailUpload takes
 * the event list for a date from ReportTimeLineActivity's static arrayListMap and reads the
 * signed-in Employee as JSON from obscured shared preferences. The employee supplies the file
 * name, subject and recipient. It writes a header row and then one row per ReportEvent into a
 * Technician folder on external storage. It then starts a chooser with an ACTION_SEND intent that
 * attaches the file. getCalculatedDuration turns the gap between two dates into the
 * hours-and-minutes text of the duration column.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is used to send mail for Technician Reports
 */

public class PerformanceReportMailUtil {

    /* Method to send daily logs*/
    static boolean mailUpload(String date, Activity activity) {
        // The map is keyed by the same date string the caller passes, and that string is also used
        // in the file name, the subject and the body.
        ArrayList<ReportEvent> eventStore = ReportTimeLineActivity.arrayListMap.get(date);

        // False is returned only here, when the date has no events. The later paths that reach a
        // return give true, even when storage is unmounted or writing fails.
        if (eventStore == null || eventStore.size() == 0)
            return false;

        Employee currentEmployee = null;
        String empName = "";
        // sdf formats both the start and end columns as day, short month name, year and 24-hour
        // hour:minute.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
        SimpleDateFormat timeFormat;
        if (DateFormat.is24HourFormat(TechAppContextProvider.getContext()))
            timeFormat = new SimpleDateFormat("HH:mm");
        else
            timeFormat = new SimpleDateFormat("hh:mm aa");

        SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        String empData = prefs.getString("Employee", "");
        Gson gson = new Gson();
        // An empty preference string gives a null Employee from Gson. That leaves empName empty
        // and the e-mail with no recipient.
        currentEmployee = gson.fromJson(empData, Employee.class);

        if (currentEmployee != null) {
            empName = currentEmployee.getDisplayName();
            if (empName == null)
                empName = "";
        }

        boolean mExternalStorageAvailable;
        // Using getExternalStorageState and compare it with the Environment state of media_mounted
        // To check the status of SD Card whether it is available or not.
        if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
            mExternalStorageAvailable = true;
        } else {
            // The user only sees a toast and no file is written, yet the method still returns
            // true.
            Toast.makeText(activity.getApplicationContext(), "Mount SD Card for this option", Toast.LENGTH_SHORT).show();
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable) {
            FileWriter writer = null;
            try {
                // Folder named Technician under the external storage root. The mkdirs result is
                // not checked, so an existing folder is simply reused.
                final File sdCard = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), "/Technician");

                sdCard.mkdirs();

                // The file name is the employee name followed by the date with all whitespace
                // removed, so name Ann and date "a b c" give Annabc.csv. FileWriter truncates, so
                // a second export for the same name and date replaces the first.
                File gpxfile = new File(sdCard, empName + date.replaceAll("\\s+", "") + ".csv");
                writer = new FileWriter(gpxfile);

                // Header row with eight localized column titles. Each data row below must append
                // its fields in this same order.
                writer.append(activity.getString(R.string.activity_title));
                writer.append(',');
                writer.append(activity.getString(R.string.starttime));
                writer.append(',');
                writer.append(activity.getString(R.string.endtime));
                writer.append(',');
                writer.append(activity.getString(R.string.timezone));
                writer.append(',');
                writer.append(activity.getString(R.string.duration_minutes));
                writer.append(',');
                writer.append(activity.getString(R.string.latitude_longitude));
                writer.append(',');
                writer.append(activity.getString(R.string.location));
                writer.append(',');
                writer.append(activity.getString(R.string.notes));
                writer.append('\n');

                ReportEvent event = null;
                for (int j = 0; j < eventStore.size(); j++) {
                    event = eventStore.get(j);
                    // Commas are turned into spaces in free-text fields because values are written
                    // without quotes, and a stray comma would shift every later column.
                    writer.append("" + String.valueOf(event.getTaskName()).replace(",", " "));
                    writer.append(',');
                    // Start column: events whose task name contains the localized end word, and
                    // events with a null start time, show their end time instead.
                    if (event.getStartTime() != null && !event.getTaskName().contains(activity.getString(R.string.end)))
                        writer.append("" + sdf.format(event.getStartTime()));
                    else
                        writer.append("" + sdf.format(event.getEndTime()));
                    writer.append(',');
                    // The end column stays blank when endTime is null or when the task name
                    // contains the localized start, stop, end or checkout word.
                    if (event.getEndTime() != null && !(event.getTaskName().contains(activity.getString(R.string.start)) || event.getTaskName().contains(activity.getString(R.string.stop)) || event.getTaskName().contains(activity.getString(R.string.end)) || event.getTaskName().contains(activity.getString(R.string.checkout)))) {
                        String endTime = sdf.format(event.getEndTime());
                        // A ReportEvent built with the no-argument constructor keeps an end date
                        // at year 1675 midnight. sdf formats that with "1675 00:00" in it, so an
                        // end that was never set prints as an empty cell.
                        if (endTime.trim().contains("1675 00:00")) {
                            endTime = "";
                        }
                        writer.append("" + endTime);
                    } else
                        writer.append("");
                    writer.append(',');
                    // Every row gets the device's current default time zone ID, not a zone stored
                    // with the event.
                    writer.append("" + TimeZone.getDefault().getID().replace(",", " "));
                    writer.append(',');
                    // A duration is written only for break, warehouse, custom, stop-work and
                    // stop-overtime entries, and never when the name also contains the breakdown
                    // or checkin word. Custom is matched against getEvent, while the others are
                    // matched against the task name.
                    if ((event.getTaskName().contains(activity.getString(R.string.break_)) || event.getTaskName().contains(activity.getString(R.string.warehouse)) || event.getEvent().contains(activity.getString(R.string.custom)) || event.getTaskName().contains(activity.getString(R.string.stop_work)) || event.getTaskName().contains(activity.getString(R.string.stop_overtime))) && !event.getTaskName().contains(activity.getString(R.string.breakdown)) && !event.getTaskName().contains(activity.getString(R.string.checkin))) {
                        String duration = "";
                        // Break and custom entries measure from start to end. The other kinds
                        // measure from endTimeForCalculation to startTime, so for them startTime
                        // is the later moment.
                        if (event.getTaskName().contains(activity.getString(R.string.break_)) || event.getEvent().contains(activity.getString(R.string.custom))) {

                            // No duration is written when endTime is null or when its toString
                            // text contains the fixed first-of-January midnight text, which leaves
                            // the cell empty.
                            if (event.getEndTime() != null && !event.getEndTime().toString().contains("Tue Jan 01 00:00:00"))
                                duration = getCalculatedDuration(event.getStartTime(), event.getEndTime());
                        } else
                            duration = getCalculatedDuration(event.getEndTimeForCalculation(), event.getStartTime());
                        // If getCalculatedDuration returned null, the string concatenation writes
                        // the four letters null into the cell.
                        writer.append("" + duration);
                    } else
                        writer.append("");
                    writer.append(',');
                    String nullLatlon = "";
                    if (event.getLatlon() != null)
                        nullLatlon = event.getLatlon();
                    // A latlon containing -1.0/-1.0 is written as N/A, and a null latlon becomes
                    // an empty cell.
                    if (!nullLatlon.contains("-1.0/-1.0")) {
                        writer.append("" + nullLatlon);
                        writer.append(',');
                    } else {
                        writer.append("N/A");
                        writer.append(',');
                    }
                    String nullAddress = "";
                    if (event.getAddress() != null)
                        nullAddress = event.getAddress();
                    nullAddress = nullAddress.replace(",", " ");
                    writer.append("" + nullAddress);
                    writer.append(',');
                    String note = "";
                    if (event.getNotes() != null)
                        note = event.getNotes();
                    note = note.replace(",", " ");
                    writer.append("" + note);
                    writer.append('\n');
                }
                // Closed before the intent is built so the attachment is flushed to disk. The
                // second close in finally is then a no-op for an already closed writer.
                writer.close();

                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);

                // The recipient is the employee's own e-mail address, set only when an employee
                // was loaded.
                if (currentEmployee != null)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{currentEmployee.getEmailId()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,empName + " " +activity.getString(R.string.dailylogs) + " On " + date);
                emailIntent.putExtra(Intent.EXTRA_TEXT,empName + " " + date);

                emailIntent.setType("text/plain");

                // A file Uri for the CSV is attached as EXTRA_STREAM for the chosen client to
                // read.
                Uri uri = Uri.fromFile(gpxfile);
                if (uri != null) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                activity.startActivity(Intent.createChooser(emailIntent,
                        "Choose an e-mail client"));

                return true;

            } catch (Exception e) {
                // A failure while writing or launching is only printed. Control then falls through
                // to the final return true.
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null)
                        writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    //Method to get calculated duration
    private static String getCalculatedDuration(Date startTime, Date endTime) {
        // Returns null when endTime is null. Otherwise it takes whole minutes of endTime minus
        // startTime, wraps hours at 24 and pads both parts to two digits. For example, a 95-minute
        // gap gives 01h:35m.
        String calculatedDuration = null;
        long diff;
        System.out.println("endTime " + endTime + " startTime " + startTime);
        if (endTime != null) {
            diff = endTime.getTime() - startTime.getTime();
            // For the 95-minute gap, minutes are 95 % 60 = 35 and hours are 1 % 24 = 1. A 25-hour
            // gap would also print 01h.
            int min = (int) ((diff / (60 * 1000)) % 60);
            int hour = (int) ((diff / (60 * 60 * 1000)) % 24);
            String hour2 = "" + hour;
            String min2 = "" + min;
            if (hour < 10)
                hour2 = "0" + hour2;
            if (min < 10)
                min2 = "0" + min2;
            calculatedDuration = hour2 + "h:" + min2 + "m";
        }
        return calculatedDuration;
    }
}
