/*
 * Holds static helpers for storage state, reverse-geocode parsing, noon-to-noon shift windows,
 * clearing preferences, MIME lookup and loading JSON or text from assets and raw resources. It
 * also holds instance methods that check the current shift's timesheet for gaps and overlaps. That
 * check pulls timesheet records through DelegateTimeSheetAPI and task hours from DelegateTaskAPI
 * and stored preferences. It turns both into TimesheetSumObjectForList entries on whole minutes,
 * sorts them by start and compares each entry with the next. Whether the window is the calendar
 * day or noon to noon is decided once from two preference values and passed to the fetch helpers.
 * Many methods read the application context from ApplicationContextProvider or
 * TechAppContextProvider, so that context must be set before they are called.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.TimesheetSummaryActivity;
import com.welvavex.fsm.fieldmaster.asynchtask.ContactsStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * General helper methods for dates, settings, resources and timesheets.
 */

public class Utils {

    /**
     * Utility method for checking SD card is mounted or not
     * @return boolean value indicating SD card existence
     */
    public static boolean isSDCardMount() {
        // Compares against MEDIA_MOUNTED alone, so a card in the MEDIA_MOUNTED_READ_ONLY state
        // reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //Extracts a formatted address from a reverse geocode response
    public static String getAddressFromXML(String geoFromJson) throws JSONException {
        JSONObject addressJson;
        String returnAddress = null;
        try
        {
            String xmlFile = geoFromJson;
            // Restores the quotes inside the embedded JSON so that JSONObject can parse the
            // extracted text.
            xmlFile = xmlFile.replace("&quot;", "\"");
            // The JSON sits as text inside the reverseGeocodeReturn element, with quotes escaped
            // as &quot;. Splitting on the opening tag and then the closing tag leaves just that
            // text. Without the tag, textWord[1] throws and the method returns null.
            String[] textWord = xmlFile.split("<reverseGeocodeReturn xsi:type=\"xsd:string\">");
            String count = textWord[1];
            String[] result =  count.split("</reverseGeocodeReturn>");
            // Only the text before the closing tag is parsed. The address object and every key
            // read below must exist, because getString throws JSONException on a missing key and
            // the catch turns that into a null result.
            JSONObject jsonAddress = new JSONObject(result[0]);
            addressJson = jsonAddress.getJSONObject("address");
            String cityName = addressJson.getString("city").toLowerCase();
            String streetName = addressJson.getString("street").toLowerCase();
            String stateInitial = addressJson.getString("region1").toLowerCase();
            String stateName = addressJson.getString("region2").toLowerCase();
            String Zip = addressJson.getString("postalCode").toLowerCase();
            String countryStateCode = addressJson.getString("countryCode");

            // Parts are joined with ", " in the order street, city, region2, region1, countryCode,
            // postalCode. The country code is capitalised without being lower-cased first, and the
            // postal code is appended lower-cased without capitalisation.
            if ( streetName != null)
                returnAddress =  ServiceHelper.capitalizeFirstLetters(streetName);

            if ( cityName != null )
                returnAddress = returnAddress + ", " + ServiceHelper.capitalizeFirstLetters(cityName);

            if ( stateName != null)
                returnAddress = returnAddress + ", " + ServiceHelper.capitalizeFirstLetters(stateName);

            if (stateInitial != null)
                returnAddress = returnAddress + ", " + ServiceHelper.capitalizeFirstLetters(stateInitial);

            if (countryStateCode != null )
                returnAddress = returnAddress + ", " + ServiceHelper.capitalizeFirstLetters(countryStateCode);

            if ( Zip != null)
                returnAddress = returnAddress + ", " + Zip;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Logs the failure under the REVERSEGEO tag and returns null, so callers must handle a
            // missing address.
            Log.printLog(Log.LOG_TYPE_ERROR, "REVERSEGEO", e.getMessage());
            return null;
        }
        return returnAddress;
    }

    /**
     * Hour in the range 0-23 in the device's default time zone; getNightshiftDay tests this value
     * against the noon cut-off.
     */
    public static int getCurrentHour() {
        int hourOfTheDay;
        Calendar calendar = Calendar.getInstance();
        hourOfTheDay = calendar.get(Calendar.HOUR_OF_DAY);
        return hourOfTheDay;
    }

    /**
     * 
     * Returns noon of the given date (dateIndex 1) or noon of the following day.
     * @param d
     * @param dateIndex
     * @return
     */
    public static Date getNightWorkersDateRangeFromGivenDate1(Date d, int dateIndex) {
        // Both candidates are built before dateIndex is checked, and the time of day in d is
        // discarded. For a d at any time on day D, dateIndex 1 gives D 12:00 and any other value
        // gives D+1 12:00.
        Calendar calendar1 = Calendar.getInstance();// this would default to now
        Calendar calendar2 = Calendar.getInstance();// this would default to now
        calendar1.setTime(d);
        calendar1.set(Calendar.HOUR_OF_DAY, 12);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MILLISECOND, 0);
        // move calendar to noon of the next day

        calendar2.setTime(d);
        // The day is added before the hour is set, so Calendar carries over month and year ends;
        // the last day of a month yields noon on the first day of the next month.
        calendar2.add(Calendar.DAY_OF_MONTH, 1);
        calendar2.set(Calendar.HOUR_OF_DAY, 12);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);

        if (dateIndex == 1)
            return calendar1.getTime();
        else
            return calendar2.getTime();
    }

    /**
     * 
     * Returns noon of the given date (dateIndex 1) or noon of the following day.
     * @param d
     * @param dateIndex
     * @return
     */
    public static Date getNightWorkersDateRangeFromGivenDate(Date d, int dateIndex) {
        // Unlike getNightshiftDay, the window is anchored to the given date rather than to the
        // current hour. For d on day D, a dateIndex of 0, 2 or any value other than 1 returns D+1
        // 12:00.
        Calendar calendar1 = Calendar.getInstance();// this would default to now
        Calendar calendar2 = Calendar.getInstance();// this would default to now
        calendar1.setTime(d);
        calendar1.set(Calendar.HOUR_OF_DAY, 12);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MILLISECOND, 0);
        // move calendar to noon of the next day

        calendar2.setTime(d);
        // Adding to DAY_OF_MONTH carries into the next month or year, so month ends need no
        // special case.
        calendar2.add(Calendar.DAY_OF_MONTH, 1);
        calendar2.set(Calendar.HOUR_OF_DAY, 12);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);

        if (dateIndex == 1)
            return calendar1.getTime();
        else
            return calendar2.getTime();
    }

    /**
     * Moves forward one calendar day and keeps the time of day, so noon on D becomes noon on D+1
     * in the default time zone.
     */
    public static Date getNextDayDateNightshiftDay(Date nightShiftDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nightShiftDay);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Moves back one calendar day and leaves the time of day unchanged.
     */
    public static Date getPreviousDayDateNightshiftDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * Picks the noon-to-noon window that contains the current time. At 12:00 or later the window
     * runs from today 12:00 to tomorrow 12:00; before noon it runs from yesterday 12:00 to today
     * 12:00. Index 1 returns the window start and any other index returns the end, so at 09:30 on
     * day D index 1 gives D-1 12:00 and index 2 gives D 12:00.
     */
    public static Date getNightshiftDay(int index) {
        Calendar calendar1 = null;
        Calendar calendar2 = null;
        // The boundary hour belongs to the later window, so at exactly 12:00 the start is today's
        // noon.
        if (getCurrentHour() >= 12) {
            calendar1 = Calendar.getInstance();
            calendar1.set(Calendar.HOUR_OF_DAY, 12);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);

            calendar2 = Calendar.getInstance();
            calendar2.add(Calendar.DAY_OF_MONTH, 1);
            calendar2.set(Calendar.HOUR_OF_DAY, 12);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);
            calendar2.set(Calendar.MILLISECOND, 0);

        } else {
            calendar2 = Calendar.getInstance();
            calendar2.set(Calendar.HOUR_OF_DAY, 12);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);
            calendar2.set(Calendar.MILLISECOND, 0);

            calendar1 = Calendar.getInstance();
            calendar1.add(Calendar.DAY_OF_MONTH, -1);
            calendar1.set(Calendar.HOUR_OF_DAY, 12);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);

        }

        if (index == 1)
            return calendar1.getTime();
        else
            return calendar2.getTime();

    }

    /**
     * Clears the default preferences and the inCompleteReasons and taskTypes files, each through
     * an ObscuredSharedPreferences editor. It then resets contact and task staleness tracking and
     * clears the stored authorization.
     */
    public static void clearSettings() {
        SharedPreferences.Editor editor = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())).edit();
        editor.clear();
        // commit writes synchronously, so each file is cleared on disk before the next file is
        // cleared and before the resets below run.
        editor.commit();
        editor = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("inCompleteReasons", Context.MODE_PRIVATE)).edit();
        editor.clear();
        editor.commit();
        editor = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskTypes", Context.MODE_PRIVATE)).edit();
        editor.clear();
        editor.commit();

        ContactsStaleHelper.reset();
        TaskStaleHelper.resetAllServerCallTime();

        TechAuthorizationUtil techAuthorizationUtil = new TechAuthorizationUtil(null);
        techAuthorizationUtil.clearAuthorization();
    }

    /**
     * Returns the mime type for the extension of the given url.
     * @param url file url or path.
     * @return mime type, or null if it cannot be determined.
     */
    public static String getMimeType(String url) {
        // getFileExtensionFromUrl works on the text of the url, so no file needs to exist. An
        // extension MimeTypeMap does not know makes getMimeTypeFromExtension return null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Loads jSON data from a file into a JSONobject.
     * @param filePath file path.
     * @return jSON object.
     */
    public static JSONObject parseJSONData(String filePath) {
        JSONObject jsonObject = null;
        InputStream inputStream = null;
        try {
            // Reads from the app's assets through TechAppContextProvider rather than
            // ApplicationContextProvider, so that context must be available.
            inputStream = TechAppContextProvider.getContext().getAssets().open(filePath);
            // The buffer is sized from available(), filled by a single read call, and then decoded
            // as UTF-8.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");
            jsonObject = new JSONObject(json);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is also closed inside the try; this close handles the paths where an
            // exception left it open.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /**
     * Loads one of the bundled raw JSON resources by file name and parses it. Any read or parse
     * error returns null.
     */
    public static JSONObject parseJsonFromRawFolder(String fileName) {
        JSONObject reportIssueJsonObject = null;
        InputStream inputStream = null;
        BufferedReader reader = null;

        StringWriter jsonString = new StringWriter();

        try {
            // The three known names are compared ignoring case. Any other name leaves inputStream
            // null, the InputStreamReader constructor then throws, and the general catch returns
            // null.
            if (fileName.equalsIgnoreCase("reportissue.json")) {
                inputStream = TechAppContextProvider.getContext().getResources().openRawResource(R.raw.reportissue);
            } else if (fileName.equalsIgnoreCase("addressfields.json")) {
                inputStream = TechAppContextProvider.getContext().getResources().openRawResource(R.raw.addressfields);
            } else if (fileName.equalsIgnoreCase("accessrestrictions.json")) {
                inputStream = TechAppContextProvider.getContext().getResources().openRawResource(R.raw.accessrestrictions);
            }

            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing accepts because line
                // breaks between tokens are only whitespace.
                jsonString.append(line);
            }

            reportIssueJsonObject = new JSONObject(jsonString.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return reportIssueJsonObject;
    }

    /**
     * Loads text data from asset.
     * @param filePath to load
     * @return string containing text data.
     */
    public static String getTextContentFromAsset(String filePath) {

        InputStream inputStream = null;
        BufferedReader reader = null;

        StringBuilder contents = new StringBuilder();

        try {
            //open stream to read.
            inputStream = TechAppContextProvider.getContext().getAssets().open(filePath);
            //read the contents from stream.
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are appended without line breaks, so a file with the lines "ab" and "cd"
                // returns "abcd".
                contents.append(line);
            }

        } catch (IOException e) {
            // Errors are only printed. The method then returns whatever was read so far, which may
            // be an empty string; it never returns null.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return contents.toString();
    }

    /**
     * Treats uri as a package name. getPackageInfo succeeds when the PackageManager knows the
     * package and throws NameNotFoundException otherwise, which maps to false.
     */
    public static boolean appInstalledOrNot(String uri) {
        PackageManager pm = ApplicationContextProvider.getContext().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns boolean indicating whether google services is available or not.
     * @param context calling context
     * @return boolean
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any result other than ConnectionResult.SUCCESS, such as services needing an update or
        // being disabled, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Checks the timesheet records and task hours of the current day/night shift for overlaps.
     * @return true if an unfinished record is found or records overlap each other, false otherwise
     */

    public boolean isTimesheetSummaryOverlapAvailable() {

        // Reads the default preferences through ObscuredSharedPreferences, the same store
        // getActiveTasks reads the Employee from.
        SharedPreferences preferences = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(), PreferenceManager
                .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        // Midnight-crossing mode needs two settings: support_for_working_over_midnight equal to Y
        // (ignoring case) and the workingOverMidnight flag set. Otherwise records are taken from
        // today's midnight onward.
        boolean workingOverMidNight = false;
        if (preferences.getString("support_for_working_over_midnight", null) != null
                && preferences.getString("support_for_working_over_midnight", null).equalsIgnoreCase("Y")) {
            if (preferences.getBoolean("workingOverMidnight", false)) {
                workingOverMidNight = true;
            }
        }

        List<TimeSheet> timesheetRecordList = new ArrayList<>();

        List<TimesheetSumObjectForList> timesheetResultList = new ArrayList<>();
        List<TimesheetSumObjectForList> tasksObjectList=null;
        // Collects records in this order: event definition 2015 plus a synthesised end-of-shift
        // record, then 2012 plus a synthesised stop-overtime record, then 1012, 2014, 2016 and
        // 2018.
        List<TimeSheet> timesheetRecordListEndShift = getTimesheetRecords(workingOverMidNight);
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE,0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);

        // startOfDay and endOfDay are the current noon-to-noon window. Only startOfDay is used, as
        // the start for the four extra event types in midnight mode.
        Date startOfDay = getNightshiftDay(1);
        Date endOfDay = getNightshiftDay(2);

        timesheetRecordList.addAll(timesheetRecordListEndShift);
        List<TimeSheet> timesheetRecordListOverTimesheets = getOverTimesheetRecords(workingOverMidNight);
        timesheetRecordList.addAll(timesheetRecordListOverTimesheets);

        List<TimeSheet> timesheetRecordsEvent1012 = null;
        // Outside midnight mode the four extra event types start at today's midnight, matching the
        // 2015 and 2012 fetches. No end date is passed to the API for them.
        if(!workingOverMidNight){
            timesheetRecordsEvent1012 = getTimesheetRecordsByParam(1012,
                    calendarStart.getTime(), null);
        }else{
            timesheetRecordsEvent1012 = getTimesheetRecordsByParam(1012,
                    startOfDay, null);
        }

        List<TimeSheet> timesheetRecordsEvent2014 = null;
        if(!workingOverMidNight){
            timesheetRecordsEvent2014 = getTimesheetRecordsByParam(2014,
                    calendarStart.getTime(), null);
        }else{
            timesheetRecordsEvent2014 = getTimesheetRecordsByParam(2014,
                    startOfDay, null);
        }

        List<TimeSheet> timesheetRecordsEvent2016 = null;
        if(!workingOverMidNight){
            timesheetRecordsEvent2016 = getTimesheetRecordsByParam(2016,
                    calendarStart.getTime(), null);
        }else{
            timesheetRecordsEvent2016 = getTimesheetRecordsByParam(2016,
                    startOfDay, null);
        }

        List<TimeSheet> timesheetRecordsEvent2018 = null;
        if(!workingOverMidNight){
            timesheetRecordsEvent2018 = getTimesheetRecordsByParam(2018,
                    calendarStart.getTime(), null);
        }else{
            timesheetRecordsEvent2018 = getTimesheetRecordsByParam(2018,
                    startOfDay, null);
        }

        timesheetRecordList.addAll(timesheetRecordsEvent1012);
        timesheetRecordList.addAll(timesheetRecordsEvent2014);
        timesheetRecordList.addAll(timesheetRecordsEvent2016);
        timesheetRecordList.addAll(timesheetRecordsEvent2018);

        List<Task> activeTasks2 =  getActiveTasks(preferences);

        // Task hours come back already converted to summary entries, with start and end dates on
        // whole minutes.
        tasksObjectList = getTaskHoursListFromTasks(activeTasks2,workingOverMidNight);

        if (timesheetRecordList.size() > 0) {
            for (TimeSheet timeSheet : timesheetRecordList) {
                TimesheetSumObjectForList timesheetObject = new TimesheetSumObjectForList();

                // For the synthesised end-of-shift record the end time is used as its start, so it
                // sorts at the moment the shift stopped. Times are floored to whole minutes, for
                // example 10:15:42.500 becomes 10:15:00.000, so differences under a minute drop
                // out.
                if (timeSheet.getEventName() != null && timeSheet.getEventName()
                        .equalsIgnoreCase(ApplicationContextProvider
                                .getContext().getString(R.string.end_work_shift))) {
                    timesheetObject.setStartDate(new Date((timeSheet.getEventOccuredEndDt().getTime()/60000)*60000));
                } else {
                    timesheetObject.setStartDate(new Date((timeSheet.getEventOccuredStartDt().getTime()/60000)*60000));
                }


                timesheetObject.setObject(timeSheet);

                // Records of 2015 and 2012 keep a null end date even when one was recorded.
                // getEventStartOrEndDate supplies their start as the comparison point, and the
                // open-record test below skips these two ids. Any other record without an end date
                // stays null, and that test reports it.
                if (timeSheet.getEventDefinitionId() == 2015
                        || timeSheet.getEventDefinitionId() == 2012) {
                    timesheetObject.setEndDate(null);

                } else if(timeSheet.getEventOccuredEndDt() != null){
                    timesheetObject.setEndDate(new Date((timeSheet.getEventOccuredEndDt().getTime()/60000)*60000));
                }
                timesheetResultList.add(timesheetObject);
            }
        }

        if (tasksObjectList != null && tasksObjectList.size() > 0) {
            timesheetResultList.addAll(tasksObjectList);
        }

        //sorting of the timesheetevents list by start date
        Collections.sort(timesheetResultList, new Comparator<TimesheetSumObjectForList>() {
            @Override
            public int compare(TimesheetSumObjectForList lhs, TimesheetSumObjectForList rhs) {

                // Ascending start order lets the scan below compare each entry only with its
                // successor. Every entry must have a start date for compareTo.
                return lhs.getStartDate().compareTo(rhs.getStartDate());
            }
        });

        // index of the end-of-work-shift record and of the last shift record before it
        int startTaskIndex=-1, introTasInProgressIn=-1;
        // Stops at the first 2015 record named as end of work shift. Each earlier 2015 record
        // overwrites introTasInProgressIn, so it ends as the last one before that point. With no
        // such record, startTaskIndex stays -1 and the gap test can never hold.
        for (int i = 0; i < timesheetResultList.size(); i++) {
            TimesheetSumObjectForList currEvent = timesheetResultList.get(i);
            if (currEvent.getObject() instanceof TimeSheet
                    && ((TimeSheet) currEvent.getObject()).getEventDefinitionId() == 2015) {
                TimeSheet currTimeSheetEvent = (TimeSheet) currEvent.getObject();
                if (currTimeSheetEvent.getEventName() != null && currTimeSheetEvent.getEventName()
                        .equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.end_work_shift))) {
                    startTaskIndex = i;
                    break;
                }
                introTasInProgressIn = i;
            }
        }


        if (timesheetResultList.size() > 0) {
            TimesheetSumObjectForList nextEvent = null;


            // nextEvent is null for the last entry, which turns off the two-record, gap and
            // overlap tests for it.
            for (int i = 0; i < timesheetResultList.size(); i++) {
                // The gap test applies only while i runs from introTasInProgressIn up to, but not
                // including, startTaskIndex. Adjacent entries with equal times, such as one ending
                // at 10:00 and the next starting at 10:00, pass both the gap and the overlap
                // tests.
                TimesheetSumObjectForList currEvent = timesheetResultList.get(i);

                if (i < timesheetResultList.size()) {
                    if(i == timesheetResultList.size()-1){
                        nextEvent = null;
                    }else {
                        nextEvent = timesheetResultList.get(i + 1);
                    }
                }

                // an unfinished record, two shift records a minute or more apart, or a record overlapping the next one
                 if (currEvent != null && currEvent.getEndDate() == null
                                && currEvent.getObject() instanceof TimeSheet
                                && ((TimeSheet) currEvent.getObject()).getEventDefinitionId() != 2015
                                && ((TimeSheet) currEvent.getObject()).getEventDefinitionId() != 2012
                        ||
                        timesheetResultList.size() == 2 &&
                                currEvent != null && currEvent.getObject() instanceof TimeSheet &&
                                ((TimeSheet) currEvent.getObject()).getEventDefinitionId()== 2015 &&
                                nextEvent != null &&
                                nextEvent.getObject() instanceof TimeSheet &&
                                ((TimeSheet) nextEvent.getObject()).getEventDefinitionId()== 2015 &&
                                (nextEvent.getStartDate().getTime() - currEvent.getStartDate().getTime()) >= 1 * 60 * 1000
                        ||
                        (nextEvent != null && (
                                (
                                        i < startTaskIndex && i >=introTasInProgressIn
                                                && (
                                                (getEventStartOrEndDate(currEvent) != null && nextEvent.getStartDate().getTime() > getEventStartOrEndDate(currEvent).getTime())
                                                        ||
                                                        (getEventStartOrEndDate(currEvent) == null && nextEvent.getStartDate().getTime() > currEvent.getEndDate().getTime())
                                        )


                                )

                                ||
                                (getEventStartOrEndDate(currEvent) != null && nextEvent.getStartDate().getTime() < getEventStartOrEndDate(currEvent).getTime())
                                ||
                                (getEventStartOrEndDate(currEvent) == null && (currEvent.getEndDate().after(nextEvent.getStartDate())))
                        )))
                {
                    // Any one test is enough. These are an open record whose id is not 2015 or
                    // 2012, or exactly two 2015 entries starting at least a minute apart, such as
                    // 08:00 and 08:01. A gap inside the shift span counts, such as an end at 10:00
                    // followed by a start at 10:20, as does an overlap such as 09:00-10:30
                    // followed by a start at 10:15. The open-record test runs first, so an entry
                    // reaching the overlap test without a start-or-end date always has an end
                    // date.
                    return true;
                }
            }

        }
        return false;
    }


    /**
     *
     * @param currEvent -
     * @return the start date for end-of-shift and overtime records, null otherwise
     */
    public Date  getEventStartOrEndDate(TimesheetSumObjectForList currEvent) {
        // Task-hour entries hold a TaskHours object, so they fall through with null and the caller
        // compares their end date instead.
        TimeSheet currentTimeSheetEvent = null;
        Date date = null;
        if (currEvent.getObject() instanceof TimeSheet) {
            currentTimeSheetEvent = (TimeSheet) currEvent.getObject();
        }
        if (currentTimeSheetEvent != null && currentTimeSheetEvent.getEventDefinitionId() == 2015
                || currentTimeSheetEvent != null && currentTimeSheetEvent.getEventDefinitionId() == 2012) {
            // For the synthesised end-of-shift record, this start is the minute-rounded end time
            // set by the caller.
            date = currEvent.getStartDate();
        }
        return date;

    }

    public Date atStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime (date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();

    }

    /**
     * Returns the next day's midnight. The millisecond field is left as it was in the input, and
     * getTaskHoursListFromTasks drops it when it divides by 60000.
     */
    public static Date atEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime (date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();

    }

    /**
     * Builds summary entries from task hours: first the hours of active tasks that lie fully
     * inside the current window, then the hours of completed or incomplete tasks stored as JSON in
     * preferences. A stored hour is skipped when an active task already supplied one with the same
     * start, end and external reference.
     */
    private List<TimesheetSumObjectForList> getTaskHoursListFromTasks(List<Task> activeTasks,boolean workOverMidNight) {

        List<TimesheetSumObjectForList> listTasksFromActive = new ArrayList<>();
        Date todayDate = new Date();

        //start and end of today in minutes:
        long startOfToday =  (atStartOfDay(todayDate).getTime()/60000);
        long endOftoday = (atEndOfDay(todayDate).getTime()/60000);



        List<TimesheetSumObjectForList> alreadyAdded = new ArrayList<>();

        // Bounds of the noon-to-noon window in minutes, used instead of today's bounds when
        // working over midnight.
        long nightStartTime = (getNightshiftDay(1).getTime()/60000);
        long nightEndTime = (getNightshiftDay(2).getTime()/60000);

        List<String> activeTaskList = new ArrayList<String>();

        if (activeTasks != null && activeTasks.size() > 0) {

            /*
            Add data from active tasks.
            */
		for(Task activeTask : activeTasks) {
		    if (activeTask.getTaskHours() != null && activeTask.getTaskHours().length > 0) {
			// need to add all taskhours for the day to the list
			for (TaskHours taskHour : activeTask.getTaskHours()) {
					//all times are stored as minutes in timestamp fields.
				if(taskHour.getStartTime() >= (workOverMidNight?nightStartTime: startOfToday) && taskHour.getEndDTime() <=(workOverMidNight? nightEndTime: endOftoday)) {
					TimesheetSumObjectForList timesheetObject = new TimesheetSumObjectForList();
					// An hour reaches this point only if it starts at or after the window start
					// and ends at or before the window end, so hours crossing a boundary are
					// dropped. Stored minutes are multiplied back to milliseconds; for example a
					// start of 100 minutes becomes 6,000,000 ms after the epoch.
					Date startDate = new Date((taskHour.getStartTime()*60000));
					Date endDate = new Date((taskHour.getEndDTime()*60000));
					timesheetObject.setStartDate(startDate);
					timesheetObject.setEndDate(endDate);
					timesheetObject.setTaskId(activeTask.getTaskId());
					timesheetObject.setTaskExternalRef(activeTask.getExternalTaskReference());
					// External references of active tasks are remembered so that stored entries
					// for the same task can be checked for duplicates.
					activeTaskList.add(activeTask.getExternalTaskReference());
					timesheetObject.setTaskStatus(activeTask.getTaskStatus());
					timesheetObject.setTaskType(taskHour.getTypeName());
					timesheetObject.setObject(taskHour);
					listTasksFromActive.add(timesheetObject);
					alreadyAdded.add(timesheetObject);
				}
			}
		    }

		}

        }
        /*
        Add data from completed/incomplete tasks.
        */
        String storedTaskTimes = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences(TimesheetSummaryActivity.getTaskTimesByResourcePrefString,Context.MODE_PRIVATE))
                .getString(TimesheetSummaryActivity.getTaskTimesByResourcePrefString, null);
        // The stored value maps an external task reference to its list of TaskHours. With no
        // stored preference Gson returns a null map and this section is skipped.
        Gson gson = new Gson();
        HashMap<String,List<TaskHours>> mapOfCompleteTasks = gson.fromJson(storedTaskTimes,new TypeToken<HashMap<String,List<TaskHours>>>() { }.getType());
        if(mapOfCompleteTasks != null) {
            for (Map.Entry<String, List<TaskHours>> entry : mapOfCompleteTasks.entrySet()) {
                // Unlike active task hours, stored hours are not filtered by the current window,
                // and they are marked as not clickable.
                for (TaskHours taskHour : entry.getValue()) {
                    TimesheetSumObjectForList timesheetObject = new TimesheetSumObjectForList();
                    Date startDate = new Date((taskHour.getStartTime()*60000));
                    Date endDate = new Date((taskHour.getEndDTime()*60000));
                    timesheetObject.setStartDate(startDate);
                    timesheetObject.setEndDate(endDate);
                    timesheetObject.setTaskExternalRef(entry.getKey());
                    timesheetObject.setTaskStatus(taskHour.getTaskStatus());
                    timesheetObject.setTaskId(taskHour.getTaskId());
                    timesheetObject.setTaskType(taskHour.getTypeName());
                    timesheetObject.setObject(taskHour);
                    timesheetObject.setNotclickable(true);

                    // Only stored entries for tasks that are also active are compared against
                    // alreadyAdded. A match needs equal start and end dates and an external
                    // reference equal ignoring case.
                    if (!activeTaskList.contains(entry.getKey())) {
                        listTasksFromActive.add(timesheetObject);
                    } else {
                        // skip entries already added from the active tasks
                        boolean alreadyAddedTask = false;
                        for (TimesheetSumObjectForList afterComparingTimeSum : alreadyAdded) {
                            if (afterComparingTimeSum.getStartDate().equals(timesheetObject.getStartDate())
                                    && afterComparingTimeSum.getEndDate().equals(timesheetObject.getEndDate())
                                    && afterComparingTimeSum.getTaskExternalRef().equalsIgnoreCase(timesheetObject.getTaskExternalRef())) {
                                alreadyAddedTask = true;
                                break;
                            }

                        }
                        if (!alreadyAddedTask)
                            listTasksFromActive.add(timesheetObject);
                    }

                }

            }
        }
        return listTasksFromActive;

    }

    private List<TimeSheet> getTimesheetRecordsByParam(int eventDef, Date startDate, Date endDate) {
        // Wraps the single event definition id in an array for getTimeSheetDetailsByDate. endDate
        // is passed through as given; every caller in this class passes null.
        int[] eventTypesTimeSheet = new int[] { eventDef };
        List<TimeSheet> timesheetRecordsByDate = DelegateTimeSheetAPI.getInstance().
                getTimeSheetDetailsByDate(eventTypesTimeSheet, startDate, endDate, 0);

        return timesheetRecordsByDate;

    }
    private List<Task> getActiveTasks(SharedPreferences preferences) {

        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();

        // The serialised Employee entry must be present in preferences, because its resource id is
        // needed to ask DelegateTaskAPI for the active tasks.
        final Employee employee = gson.fromJson(preferences.getString("Employee",null), Employee.class);
        List<Task> activeTasks;
        activeTasks = DelegateTaskAPI.getInstance().getActiveTaskList(employee.getResourceId());
        return activeTasks;
    }

    /**
     * Fetches 2015 records from today's midnight, or for the noon-to-noon window when working over
     * midnight, and appends one synthesised copy named end_work_shift.
     */
    private List<TimeSheet> getTimesheetRecords(boolean workOverMidNight) {
        List<TimeSheet> timesheetRecordList;
        int[] eventTypesTimeSheet = null;
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE,0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        Date todayDate = calendarStart.getTime();
        Date nightStartTime = getNightshiftDay(1);
        Date nightTomTime = getNightshiftDay(2);

        eventTypesTimeSheet = new int[] { 2015 };
        timesheetRecordList = DelegateTimeSheetAPI.getInstance().
                getTimeSheetDetailsByDate(eventTypesTimeSheet, (workOverMidNight ? nightStartTime : todayDate),
                        (workOverMidNight ? nightTomTime : null), 0);

        TimeSheet endOfWorkTimesheet = null;

        // an extra end-of-work-shift record is built from the last record with an end date
        for (TimeSheet timesheetReport : timesheetRecordList) {

            // Each record with an end date replaces the copy, so the last such record in the
            // returned order wins. If no record has an end date, no copy is added.
            Date observedStartDate = timesheetReport.getEventOccuredEndDt();

            if (observedStartDate != null) {

                // The copy keeps the source's ids, event definition and all four dates; only its
                // name differs, and isTimesheetSummaryOverlapAvailable uses that name to recognise
                // it.
                endOfWorkTimesheet = new TimeSheet();
                endOfWorkTimesheet.setEventId(timesheetReport.getEventId());
                endOfWorkTimesheet.setTenantId(timesheetReport.getTenantId());
                endOfWorkTimesheet.setSensorId(timesheetReport.getSensorId());
                endOfWorkTimesheet.setPersonId(timesheetReport.getPersonId());
                endOfWorkTimesheet.setEventOccuredEndDt(timesheetReport.getEventOccuredEndDt());
                endOfWorkTimesheet.setEventDefinitionId(timesheetReport.getEventDefinitionId());
                endOfWorkTimesheet.setEventObservedStartDt(timesheetReport.getEventObservedStartDt());
                endOfWorkTimesheet.setEventObservedEndDt(timesheetReport.getEventObservedEndDt());
                endOfWorkTimesheet.setEventOccuredStartDt(timesheetReport.getEventOccuredStartDt());

                endOfWorkTimesheet.setEventName(ApplicationContextProvider.getContext()
                        .getString(R.string.end_work_shift));
            }

        }
        // The copy is appended to the list returned by the API, so that list must be modifiable.
        if (endOfWorkTimesheet != null)
            timesheetRecordList.add(endOfWorkTimesheet);

        return timesheetRecordList;

    }

    /**
     * Uses the same fetch window as getTimesheetRecords but for 2012 records, and adds one
     * synthesised copy named stop_overtime.
     */
    private List<TimeSheet> getOverTimesheetRecords(boolean workOverMidNight) {
        int[] eventTypesTimeSheet = null;
        List<TimeSheet> timesheetRecordListOverTimesheets;
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE,0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        Date todayDate = calendarStart.getTime();
        Date nightStartTime = getNightshiftDay(1);
        Date nightTomTime = getNightshiftDay(2);
        eventTypesTimeSheet = new int[]{2012};
        timesheetRecordListOverTimesheets = DelegateTimeSheetAPI.getInstance().
                getTimeSheetDetailsByDate(eventTypesTimeSheet, (workOverMidNight ? nightStartTime : todayDate),
                        (workOverMidNight ? nightTomTime : null), 0);

        TimeSheet endOfWorkTimesheet = null;

        // only the first overtime record is used to build the stop-overtime record
        for (TimeSheet timesheetReport : timesheetRecordListOverTimesheets) {

            // Records with other ids are passed over. The loop ends at the first 2012 record, and
            // if that record has no end date no copy is made even when later records have one.
            if (timesheetReport.getEventDefinitionId() != 2012) {
                continue;
            }

            Date observedStartDate = timesheetReport.getEventOccuredEndDt();

            if (observedStartDate != null) {

                String eventName = ApplicationContextProvider.getContext().
                        getString(R.string.stop_overtime);
                endOfWorkTimesheet = new TimeSheet();
                endOfWorkTimesheet.setEventId(timesheetReport.getEventId());
                endOfWorkTimesheet.setTenantId(timesheetReport.getTenantId());
                endOfWorkTimesheet.setSensorId(timesheetReport.getSensorId());
                endOfWorkTimesheet.setPersonId(timesheetReport.getPersonId());
                endOfWorkTimesheet.setEventOccuredEndDt(timesheetReport.getEventOccuredEndDt());
                endOfWorkTimesheet.setEventDefinitionId(timesheetReport.getEventDefinitionId());
                endOfWorkTimesheet.setEventObservedStartDt(timesheetReport.getEventObservedStartDt());
                endOfWorkTimesheet.setEventObservedEndDt(timesheetReport.getEventObservedEndDt());
                // The copy's occurred start is set to the source's end date, so it sorts at the
                // moment overtime stopped.
                endOfWorkTimesheet.setEventOccuredStartDt(timesheetReport.getEventOccuredEndDt());
                endOfWorkTimesheet.setEventName(eventName);
            }
            break;

        }

        if (endOfWorkTimesheet != null) {
            timesheetRecordListOverTimesheets.add(endOfWorkTimesheet);
        }

        return  timesheetRecordListOverTimesheets;

    }
}
