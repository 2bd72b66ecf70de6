/*
 * Date helpers for a timesheet leave calendar. Most methods convert between Date objects and the
 * "MMM dd, yyyy" or "yyyy-MM-dd" text formats, in the default locale and time zone. The overlap
 * checks and the dot map walk the static TimeSheetOnleaveActivity.timeSheetEventList, so that list
 * must be filled before they run. getDateMapForpaintingDot groups every day covered by those
 * events under a month-year key, and readCalendarEvent looks up days in dateObjectsWithMap by the
 * same key form, taken from dateValueis. isWorkDayStarted asks DelegateTimeSheetAPI for today's
 * workday entries and gates the two workday checks.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.Context;

import com.welvavex.fsm.fieldmaster.activity.TimeSheetOnleaveActivity;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalenderUtility {

    public static ArrayList<String> endDates = new ArrayList<String>();
    public static ArrayList<String> descriptions = new ArrayList<String>();
    /**
     * Its month picks which entry readCalendarEvent returns; while it is null, that method returns
     * an empty list.
     */
    public static Date dateValueis = null;
    /**
     * Maps a month key to "yyyy-MM-dd" day strings, the shape getDateMapForpaintingDot builds. It
     * is static, so all callers share one map.
     */
    public static Map<String, List<String>> dateObjectsWithMap = null;


    public static ArrayList<String> readCalendarEvent(Context context) {

        ArrayList<String> dateValues = new ArrayList<String>();

        if (dateValueis != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(dateValueis);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            // The key is the zero-based Calendar month followed by the year, e.g. March 2024 gives
            // month 2 and key "22024". It must match the keys built in getDateMapForpaintingDot.
            String monthKey = "" + month + year;
            if (dateObjectsWithMap != null) {
                // A month with no entry makes get return null, so the result can be null. An empty
                // list comes back only when dateValueis or the map is null.
                dateValues = (ArrayList<String>) dateObjectsWithMap.get(monthKey);
            }
        }
        return dateValues;
    }

    /**
     * Formats epoch milliseconds as a day, e.g. a January 5, 2024 instant gives "Jan 05, 2024";
     * the time of day is dropped.
     */
    public static String getDate(long milliSeconds) {
        String format = "MMM dd, yyyy";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }


    /**
     * True only when dateSelected equals today's "MMM dd, yyyy" text (ignoring case) and a workday
     * entry exists. Any other date returns false without querying.
     */
    public static boolean iskWorkDayDate(String dateSelected) {
        boolean isWorkDayStarted = false;
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
        Date date = new Date();
        String toDayDate = df.format(date);
        if (dateSelected.equalsIgnoreCase(toDayDate)) {
            isWorkDayStarted = isWorkDayStarted();
            return isWorkDayStarted;
        }
        return isWorkDayStarted;
    }

    /**
     * Equal dates give false. An unparseable string is logged and also gives false.
     */
    public static boolean isStartAfterEndDate(String startDate, String endDate) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
            Date date1 = simpleDateFormat.parse(startDate);
            Date date2 = simpleDateFormat.parse(endDate);

            if (date1.after(date2))
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * "MMM yyyy" parses to midnight on day 1, then moves to the month's last day, e.g. "Feb 2024"
     * gives Feb 29, 2024. Bad input throws ParseException.
     */
    public static Date getMonthEndDayWithDate(String date) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yyyy");
        Date date1 = simpleDateFormat.parse(date);
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(date1);
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return mCalendar.getTime();
    }


    /**
     * The parse already lands on day 1, so this returns midnight on the first day of the month.
     */
    public static Date getMonthStartDayWithDate(String date) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM yyyy");
        Date date1 = simpleDateFormat.parse(date);
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(date1);
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        return mCalendar.getTime();
    }

    /**
     * A parse failure is logged and returns null, so callers must handle a null Date.
     */
    public static Date toStringToDate(String selectDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        Date date = null;
        try {
            date = dateFormat.parse(selectDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same as the one-argument form, but with a caller-given pattern; it also prints the input and
     * the result to standard output.
     */
    public static Date toStringToDate(String selectDate, String dateFormat1) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormat1);
        System.out.println("tobeformatted  dateString - " + selectDate + ", format " + dateFormat1);
        Date date = null;
        try {
            date = dateFormat.parse(selectDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        System.out.println("toStringToDate - date - " + date);
        return date;
    }

    /**
     * A null Date gives null instead of throwing.
     */
    public static String toDateToString(Date selectDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        String date = null;
        if (selectDate != null) {
            date = dateFormat.format(selectDate);
        }
        return date;
    }

    /**
     * Precondition: selectDate must be non-null, because format dereferences it.
     */
    public static String toDateToStringformat(Date selectDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = dateFormat.format(selectDate);
        return date;
    }


    /**
     * Returns true as soon as testDate lies within an event, inclusive at both ends. For example,
     * an event from Mar 1 00:00 to Mar 3 00:00 with testDate Mar 3 00:00 gives true. Events with a
     * null start or end, and a null testDate, never set the flag.
     */
    public static boolean isWithinRange(Date testDate, long eventId) {
        boolean end_in_range = false;
        for (TimeSheet timeSheet : TimeSheetOnleaveActivity.timeSheetEventList) {
            Date eventOccuredStartDt = timeSheet.getEventOccuredStartDt();
            Date eventOccuredEndDt = timeSheet.getEventOccuredEndDt();
            if (testDate != null && eventOccuredStartDt != null && eventOccuredEndDt != null) {
                if (testDate.getTime() >= eventOccuredStartDt.getTime() && testDate.getTime() <= eventOccuredEndDt.getTime()) {
                    end_in_range = true;
                } else {
                    end_in_range = false;
                }
            }
            if (end_in_range) {
                break;
            }
        }

        return end_in_range;
    }


    /**
     * Treats startDate..testDate as a new range. It is true when startDate lies inside another
     * event, or when the range fully covers one. For example, an event from Mar 5 to Mar 7 against
     * the range Mar 4 to Mar 8 meets the second clause.
     */
    public static boolean isWithinRangewithEndDate(Date startDate, Date testDate, long eventId, String msg, TimeSheet timesheet) {
        boolean end_in_range = false;
        for (TimeSheet timeSheet : TimeSheetOnleaveActivity.timeSheetEventList) {
            Date eventOccuredStartDt = timeSheet.getEventOccuredStartDt();
            Date eventOccuredEndDt = timeSheet.getEventOccuredEndDt();
            // Events with the same eventId are skipped, as is any event whose start equals the
            // edited timesheet's start.
            if (eventId != timeSheet.getEventId()) {
                // Precondition: each event's start, and the edited timesheet's start, must be
                // non-null here, because getTime is called on both.
                if (timesheet != null && timesheet.getEventOccuredStartDt().getTime() == eventOccuredStartDt.getTime()) {
                    // the event being edited is not compared with itself
                } else {
                    if (startDate != null && testDate != null && eventOccuredEndDt != null) {
                        if ((startDate.getTime() >= eventOccuredStartDt.getTime() && startDate.getTime() <= eventOccuredEndDt.getTime()) ||
                                startDate.getTime() <= eventOccuredStartDt.getTime() && testDate.getTime() >= eventOccuredEndDt.getTime()) {
                            end_in_range = true;
                        } else {
                            end_in_range = false;
                        }
                    }
                }
            }
            if (end_in_range) {
                break;
            }
        }
        return end_in_range;
    }


    /**
     * Same skipping as isWithinRangewithEndDate, but the second clause asks whether the range
     * crosses an event's end. For an event from Mar 5 to Mar 7, the range Mar 1 to Mar 8 gives
     * true, while Mar 1 to Mar 3 gives false.
     */
    public static boolean isWithinRangewithStartDate(Date startDate, Date testDate, long eventId, String msg, TimeSheet timesheet) {
        boolean start_in_range = false;
        for (TimeSheet timeSheet : TimeSheetOnleaveActivity.timeSheetEventList) {
            Date eventOccuredStartDt = timeSheet.getEventOccuredStartDt();
            Date eventOccuredEndDt = timeSheet.getEventOccuredEndDt();
            if (eventId != timeSheet.getEventId()) {
                if (timesheet != null && timesheet.getEventOccuredStartDt().getTime() == eventOccuredStartDt.getTime()) {
                    // the event being edited is not compared with itself
                } else {
                    if (startDate != null && testDate != null && eventOccuredEndDt != null) {
                        if ((startDate.getTime() >= eventOccuredStartDt.getTime() && startDate.getTime() <= eventOccuredEndDt.getTime()) ||
                                startDate.getTime() <= eventOccuredEndDt.getTime() && testDate.getTime() >= eventOccuredEndDt.getTime()) {
                            start_in_range = true;
                        } else {
                            start_in_range = false;
                        }
                    }
                }
            }

            if (start_in_range) {
                break;
            }
        }
        return start_in_range;
    }

    /**
     * True only when today has a workday entry and the current instant lies between startDate and
     * endDate, inclusive. The dates are read only after a workday is found.
     */
    public static boolean isSelectedEndDateBetweenWorkdayrange(Date endDate, Date startDate) {
        boolean end_in_range = false;
        boolean isWorkDayStarted = isWorkDayStarted();
        if (isWorkDayStarted) {
            Calendar cal = Calendar.getInstance();
            Date toDayDate = cal.getTime();
            if (toDayDate.getTime() >= startDate.getTime() && toDayDate.getTime() <= endDate.getTime()) {
                end_in_range = true;

            } else {
                end_in_range = false;
            }
        }
        return end_in_range;
    }


    /**
     * Rewrites "yyyy-MM-dd" as "MMM dd, yyyy", e.g. "2024-03-05" becomes "Mar 05, 2024".
     * Unparseable input is logged and returns null.
     */
    public static String showndateConversion(String dateString) {
        String newDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy");
        Date date = null;
        try {
            date = sdf.parse(dateString);
            newDate = sdf1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }

    /**
     * Unlike the String overload, a null Date throws instead of returning null.
     */
    public static String showndateConversion(Date selectDate) {
        String newDate = null;
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy");
        newDate = sdf1.format(selectDate);
        return newDate;
    }

    /**
     * For example, an event from Jan 30 to Feb 2 at equal times of day gives "02024" ->
     * [2024-01-30, 2024-01-31] and "12024" -> [2024-02-01]. Days shared by overlapping events
     * appear twice.
     */
    public static Map<String, List<String>> getDateMapForpaintingDot() {
        List<Date> dates = getAllDateValuesWithinRange();
        Map<String, List<String>> oddMap = new HashMap<String, List<String>>();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (Date date : dates) {
            List<String> list;
            c.setTime(date);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            String monthKey = "" + month + year;
            list = oddMap.get(monthKey);
            if (list == null) {
                list = new ArrayList<String>();
                oddMap.put(monthKey, list);
            }
            list.add(format.format(date));
        }

        return oddMap;
    }

    private static List<String> getKeys(List<Date> dates) {
        List<String> keys = new ArrayList<String>();
        for (Date date : dates) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            keys.add("" + month + year);
        }
        return keys;
    }

    private static List<Date> getAllDateValuesWithinRange() {
        List<Date> dates = new ArrayList<Date>();
        Calendar c = Calendar.getInstance();
        for (TimeSheet timeSheet : TimeSheetOnleaveActivity.timeSheetEventList) {
            Date eventOccuredStartDt = timeSheet.getEventOccuredStartDt();
            Date eventOccuredEndDt = timeSheet.getEventOccuredEndDt();
            if (eventOccuredStartDt != null && eventOccuredEndDt != null) {
                c.setTime(eventOccuredStartDt);
                // Steps one day at a time while still before the end, so the end day is included
                // only if its time of day is later than the start's. An event whose start is not
                // before its end adds nothing.
                while (c.getTime().before(eventOccuredEndDt)) {
                    // getTime returns a new Date on each call, so later add calls do not change
                    // the dates already listed.
                    dates.add(c.getTime());
                    c.add(Calendar.DATE, 1);
                }
            }
        }


        return dates;
    }

    /**
     * Queries type-1 (workday) entries from local midnight today; any non-empty result counts as
     * started.
     */
    public static boolean isWorkDayStarted() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int[] typeArr = new int[1];
        typeArr[0] = 1; // workday entries
        List<TimeSheet> timeSheetDetails = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(typeArr, calendar.getTime(), null, 0L);
        if (timeSheetDetails != null && timeSheetDetails.size() > 0) {
            return true;
        }
        return false;
    }

}
