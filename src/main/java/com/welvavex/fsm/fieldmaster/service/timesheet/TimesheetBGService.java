/*
 * Runs timesheet background tasks picked by an integer task type, reading each task's inputs from
 * a Bundle and, for the address and location lookups, writing the server's answer back into that
 * same Bundle under a result key. A server API object handles the remote calls and a
 * content-provider helper handles local storage. syncFromServer rebuilds the local store from two
 * server fetches, and posting unsynced events runs on its own thread. The returned String is an
 * error message or null: only syncFromServer and getLocationUpdate ever return a message.
 */
package com.welvavex.fsm.fieldmaster.service.timesheet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.AddressForTask;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimesheetBGService implements IServiceProvider {

    ServerTimeSheetAPI serverTimeSheetAPI = null;
    TimeSheetContentProviderHelper localTimeSheetAPI = null;

    public TimesheetBGService() {
        // If the local helper cannot be built, the exception is printed and swallowed, leaving
        // localTimeSheetAPI null; the server API is created either way.
        try {
            localTimeSheetAPI = new TimeSheetContentProviderHelper();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverTimeSheetAPI = new ServerTimeSheetAPI();
    }

    @Override
    public String RunTask(int taskType, Bundle extras) {
        String returnValue = null;
        switch (taskType) {
            case DelegateTimeSheetAPI.BackgroundMethods.SYNC_TIMESHEET_DEFINITION:
                returnValue = syncFromServer(extras);
                break;
            case DelegateTimeSheetAPI.BackgroundMethods.GET_LOCATION_UPDATE:
                returnValue = getLocationUpdate(extras);
                break;
            case DelegateTimeSheetAPI.BackgroundMethods.LOCATION_UPDATE:
                returnValue = locationUpdate(extras);
                break;
            case DelegateTimeSheetAPI.BackgroundMethods.SEARCH_ADDRESS:
                returnValue = searchAddress(extras);
                break;
            case DelegateTimeSheetAPI.BackgroundMethods.GET_GEO_ADDRESS:
                returnValue = geoAddress(extras);
                break;
            case DelegateTimeSheetAPI.BackgroundMethods.POST_TIMESHEET_EVENTS:
                returnValue = postTimesheetEvents();
                break;

        }
        return returnValue;
    }

    private String postTimesheetEvents() {
       // The fetch and the post both happen on a new thread, so this returns null before the
       // server call finishes, and its outcome never reaches the caller.
       new Thread(){
           public void run() {
               List<TimeSheet> timeSheetList = DelegateTimeSheetAPI.getInstance().getUnSyncedDataAsList();

               // Nothing is sent when the delegate returns null or an empty list.
               if (timeSheetList!=null && timeSheetList.size()>0) {
                   syncToServer(timeSheetList);
               }
           }
       }.start();
       
       return null;
   }
    private boolean syncToServer(List<TimeSheet> timeSheetList) {

        Log.d("library", "syncToServer:" + timeSheetList);
        // A fresh ServerTimeSheetAPI is built here instead of using the shared field, and true is
        // returned whatever the post did.
        ServerTimeSheetAPI serverTimeSheetAPI = new ServerTimeSheetAPI();
        serverTimeSheetAPI.postTimesheetEvents(timeSheetList);
        return true;
    }

    private String geoAddress(Bundle extras) {
        AddressForTask addressForTask = null;
        Log.d("library", "TimesheetBGService - geoAddress extras - " + extras);

        // The lookup result goes into the caller's Bundle under GEO_ADDRESS_RESULT_PARAM; on an
        // exception that key is left unset while null is still returned, so callers must check the
        // key.
        addressForTask = extras.getParcelable("GEO_ADDRESS_PARAM");
        try {
            String result = serverTimeSheetAPI.getGeoAddress(addressForTask);
            extras.putString("GEO_ADDRESS_RESULT_PARAM", result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String searchAddress(Bundle extras) {
        String searchStr = extras.getString("ADDRESS_SERACH_PARAM");
        String searchString = "";
        try {
            // If encoding fails, searchString stays empty and the empty string is searched.
            searchString = URLEncoder.encode(searchStr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = serverTimeSheetAPI.searchAddress(searchString);
        extras.putString("ADDRESS_SERACH_RESULT_PARAM", result);
        return null;
    }

    /**
     * Hour of day, 0 to 23, in the device's default time zone.
     */
    public int getCurrentHour(){
        final Calendar nowCal = Calendar.getInstance();
        return nowCal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns one end of a noon-to-noon window. At 20:00 on the 5th the hour is 20, at least 12,
     * so the start is the 5th 12:00 and the end is the 6th 12:00. At 09:00 on the 5th, the start
     * is the 4th 12:00 and the end is the 5th 12:00. A taskType of 1 selects the start, and any
     * other value selects the end.
     */
    public Date getNightshiftDay(int taskType)
    {
        Calendar sdCal = null;
        Calendar edCal = null;

        /* "nightshift day" is combination of 12 hours in late evening and 12 hours in early
         *  morning of next day.
         *  If function is called before 12 noon, the day is considered to start from 12noon - 1
         *  day prior to current day else first part of day is current day and second part is in
         *  next day.
         */
        if( getCurrentHour() >= 12 )
        {
            sdCal = Calendar.getInstance();
            sdCal.set(Calendar.HOUR_OF_DAY, 12);  //12 noon
            sdCal.set(Calendar.MINUTE, 0);
            sdCal.set(Calendar.SECOND, 0);
            sdCal.set(Calendar.MILLISECOND, 0);

            edCal = Calendar.getInstance();
            // The day is added before the hour is set, so Calendar rolls month and year ends over
            // correctly.
            edCal.add(Calendar.DATE , 1);
            edCal.set(Calendar.HOUR_OF_DAY, 12);  //12 noon
            edCal.set(Calendar.MINUTE, 0);
            edCal.set(Calendar.SECOND, 0);
            edCal.set(Calendar.MILLISECOND, 0);
        }
        else
        {
            edCal = Calendar.getInstance();
            edCal.set(Calendar.HOUR_OF_DAY, 12);    //12 noon
            edCal.set(Calendar.MINUTE, 0);
            edCal.set(Calendar.SECOND, 0);
            edCal.set(Calendar.MILLISECOND, 0);

            sdCal = Calendar.getInstance();
            sdCal.add(Calendar.DATE, -1);
            sdCal.set(Calendar.HOUR_OF_DAY,12);     //12 noon
            sdCal.set(Calendar.MINUTE, 0);
            sdCal.set(Calendar.SECOND, 0);
            sdCal.set(Calendar.MILLISECOND, 0);
        }

        if (taskType == 1) return sdCal.getTime();
        return edCal.getTime();
    }

    public String syncFromServer(Bundle extras) {
        String errorStatus = null;

        try {
            int tenantId = extras.getInt("TENANT_ID");
            long personId = extras.getLong("PERSON_ID");

            // The tenant's definition is requested before any detail fetch.
            serverTimeSheetAPI.getTimeSheetDefinition(tenantId, 0L);

            // get today's times till end of day.

            Calendar endDateOfDay = Calendar.getInstance();
            // End of today, 23:59:59.000, which is the upper bound of the first fetch unless
            // nightshift applies.
            endDateOfDay.set(Calendar.HOUR_OF_DAY, 23);
            endDateOfDay.set(Calendar.MINUTE, 59);
            endDateOfDay.set(Calendar.SECOND, 59);
            endDateOfDay.set(Calendar.MILLISECOND, 0);

            Date endDate = null;
            boolean isNightshiftEnabled = false;

            //If nightshift support is configured and the user works over midnight - enable nightshift logic
            SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            // A missing setting defaults to the empty string, which fails the "Y" check below.
            String supportConfig = prefs.getString("support_for_working_over_midnight","");

            // Nightshift needs both the "Y" config value and the workingOverMidnight flag.
            if( supportConfig.equalsIgnoreCase("Y") && prefs.getBoolean("workingOverMidnight", false) )
            {
                isNightshiftEnabled = true;
            }

            if(isNightshiftEnabled)
            {
                //Retrieve end date for nightshift.
                endDate = getNightshiftDay(2);
            }

            //to get one week data
            Calendar startDateOfDay = Calendar.getInstance();
            startDateOfDay.set(Calendar.HOUR_OF_DAY, 0);
            startDateOfDay.set(Calendar.MINUTE, 0);
            startDateOfDay.set(Calendar.SECOND, 0);
            startDateOfDay.set(Calendar.MILLISECOND, 0);

            // The lower bound is midnight seven days back: run on the 10th, it is the 3rd 00:00.
            startDateOfDay.add(Calendar.DAY_OF_MONTH, -7);

            List<TimeSheet> timeSheetList = serverTimeSheetAPI.getTimeSheetDetailsByDate(null,
                    startDateOfDay.getTime(), ( isNightshiftEnabled ? endDate : endDateOfDay.getTime()), personId);
            // The local table is cleared only after the first fetch returns, so an exception in
            // that fetch leaves the old rows in place. A null result still clears everything.
            localTimeSheetAPI.deleteAll();

            if (timeSheetList != null) {
                for (TimeSheet timeSheet : timeSheetList) {
                    // Definition 1014 is skipped here because those events are fetched on their
                    // own, over the wider window below. The rows kept are stored with sync status
                    // 1, the value the sync adapter sets after a successful upload.
                    if (timeSheet.getEventDefinitionId() != 1014) {
                        timeSheet.setSyncStatus(1);
                        localTimeSheetAPI.updateTimeSheetDetail(timeSheet);
                    }
                }
            }

            // Set and reset cal so that we get enough data
            // This will be used for determining whether auto sync is enabled or not
            Calendar calender = Calendar.getInstance();
            calender.set(Calendar.HOUR_OF_DAY, 0);
            calender.set(Calendar.MINUTE, 0);
            calender.set(Calendar.SECOND, 0);
            calender.set(Calendar.MILLISECOND, 0);

            // endDateOfDay is reused and moved on, so this must come after the first fetch. The
            // window runs from 90 days before today's midnight to 90 days after 23:59:59 today,
            // and it ignores the nightshift setting.
            calender.add(Calendar.DAY_OF_MONTH, -90); // go back 90 days
            endDateOfDay.add(Calendar.DAY_OF_MONTH, 90); // 90 days future

            timeSheetList = serverTimeSheetAPI.getTimeSheetDetailsByDate(
                    new int[] { 1014 },
                    calender.getTime(), endDateOfDay.getTime(), personId);

            if (timeSheetList != null) {
                for (TimeSheet timeSheet : timeSheetList) {
                    // No delete runs before this loop, so these 1014 rows are added to the week's
                    // rows kept above.
                    timeSheet.setSyncStatus(1);
                    localTimeSheetAPI.updateTimeSheetDetail(timeSheet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends the sync early, and its message becomes the return value; null
            // means every step finished.
            errorStatus = e.getMessage();
        }

        return errorStatus;
    }

    public String locationUpdate(Bundle Extras) {

        // A start coordinate of -1.0 or 0.0 counts as unknown. The address is then set to empty on
        // the in-memory object only, and the row is written locally only when a lookup happened.
        TimeSheet timesheet = (TimeSheet) Extras.get("TIME_SHEET");
        if (timesheet.getStartLatitude() != -1.0
                && timesheet.getStartLongitude() != -1.0
                && timesheet.getStartLatitude() != 0.0
                && timesheet.getStartLongitude() != 0.0) {
            String addressUpdate = serverTimeSheetAPI.getLocationUpdate(
                    timesheet.getStartLatitude(),
                    timesheet.getStartLongitude(), false);

            timesheet.setStartAddress(addressUpdate);
            localTimeSheetAPI.updateTimeSheetDetail(timesheet);
        } else {
            timesheet.setStartAddress("");
        }

        // Post one off events
        if (ServiceHelper.isInternetConnectionAvailable()) {
            DelegateTimeSheetAPI delegateTimeSheetAPI = DelegateTimeSheetAPI
                    .getInstance();
            delegateTimeSheetAPI.postTimesheetEvents();
        }

        return null;
    }

    private String getLocationUpdate(Bundle extras) {
        Double lattitude = null;
        Double longitude = null;
        boolean createTask = false;
        Log.d("library", "TimesheetBGService - getLocationUpdate extras - " + extras);

        // Bundle.getDouble gives 0.0 and getBoolean gives false for missing keys, so absent inputs
        // reach the server as 0.0, 0.0, false.
        lattitude = extras.getDouble("LATITUDE_PARAM");
        longitude = extras.getDouble("LONGITUDE_PARAM");
        createTask = extras.getBoolean("CREATETASK_PARAM");
        try {
            String result = serverTimeSheetAPI.getLocationUpdate(lattitude, longitude, createTask);
            extras.putString("LOCATION_UPDATE_RETURNPARAM", result);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike geoAddress, a failure returns the exception message and leaves the result key
            // unset.
            return e.getMessage();
        }
        return null;
    }
}
