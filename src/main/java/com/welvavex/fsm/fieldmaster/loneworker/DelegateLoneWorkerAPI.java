/*
 * Packs each lone-worker alarm request into a fresh Bundle under the shared key constants and
 * hands it to RunMethod with that request's task id. The superclass is built with the application
 * context, LoneWorkerBGService's class name and the caller's pintentosType. Because every call
 * builds its own Bundle, nothing carries over between requests, and the keys are public constants
 * so the service side can read the same strings.
 */
package com.welvavex.fsm.fieldmaster.loneworker;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;

/**
 * Client side of LoneWorkerBGService. Each call runs the matching ServerLoneWorkerAPI method in
 * the background; its answer comes back as RESULT_ID with METHOD_EXTRA 101 create, 102 update,
 * 103 delete or 104 trigger.
 */
public class DelegateLoneWorkerAPI extends ServiceHelperBase {

    /** Task ids and bundle keys shared with LoneWorkerBGService. */
    public static class BackgroundMethods {
        /**
         * Compile-time constants, so code compiled against them holds the numbers themselves and
         * must be rebuilt if one changes.
         */
        public static final int CREATE_ALARM = 101;
        public static final int UPDATE_ALARM = 102;
        public static final int DELETE_ALARM = 103;
        public static final int TRIGGER_ALARM = 104;
        /**
         * Unlike the argument keys below, RESULT_ID is never put into a request bundle here.
         */
        public static final String RESULT_ID = "RESULT_ID";
        public static final String ALARM_ID = "ALARM_ID";
        public static final String ALARM_NAME = "ALARM_NAME";
        public static final String LATITUDE = "LATITUDE";
        public static final String LONGITUDE = "LONGITUDE";
        public static final String START_TIME = "START_TIME";
        public static final String END_TIME = "END_TIME";
        public static final String INTERVAL = "INTERVAL";
        public static final String ALARM_TYPE_ID = "ALARM_TYPE_ID";
        /**
         * Only createAlarm and deleteAlarm send CREDENTIALS; update and trigger go without them.
         */
        public static final String CREDENTIALS = "CREDENTIALS";
        /**
         * Sent by triggerAlarm alone.
         */
        public static final String CREATE_REQUIRED = "CREATE_REQUIRED";
    }

    /**
     * pintentosType is passed to the superclass unchanged; the target service is named by its
     * class name.
     */
    public DelegateLoneWorkerAPI(String pintentosType) {
        super(ApplicationContextProvider.getContext(), LoneWorkerBGService.class.getName(), pintentosType);
    }

    /**
     * Returns a new object on each call, not a shared one, so no state links two requests.
     */
    public static DelegateLoneWorkerAPI getInstance(String pintentosType) {
        return new DelegateLoneWorkerAPI(pintentosType);
    }

    /**
     * Sends position, start, interval, name and credentials, but no ALARM_ID, END_TIME or
     * ALARM_TYPE_ID.
     */
    public void createAlarm(double latitude, double longitude, long startTime, long triggerInterval,
                            String alarmName, String credentials) {
        Bundle arguments = new Bundle();
        arguments.putDouble(BackgroundMethods.LATITUDE, latitude);
        arguments.putDouble(BackgroundMethods.LONGITUDE, longitude);
        arguments.putLong(BackgroundMethods.START_TIME, startTime);
        arguments.putLong(BackgroundMethods.INTERVAL, triggerInterval);
        arguments.putString(BackgroundMethods.ALARM_NAME, alarmName);
        arguments.putString(BackgroundMethods.CREDENTIALS, credentials);
        // The Bundle is built per call, so a later request cannot change this one's values.
        RunMethod(BackgroundMethods.CREATE_ALARM, arguments);
    }

    /**
     * The only request that carries END_TIME, and it sends no credentials.
     */
    public void updateAlarm(String alarmId, String alarmName, long startTime, long endTime,
                            double latitude, double longitude, long interval) {
        Bundle arguments = new Bundle();
        arguments.putString(BackgroundMethods.ALARM_ID, alarmId);
        arguments.putString(BackgroundMethods.ALARM_NAME, alarmName);
        arguments.putLong(BackgroundMethods.START_TIME, startTime);
        arguments.putLong(BackgroundMethods.END_TIME, endTime);
        arguments.putDouble(BackgroundMethods.LATITUDE, latitude);
        arguments.putDouble(BackgroundMethods.LONGITUDE, longitude);
        arguments.putLong(BackgroundMethods.INTERVAL, interval);
        RunMethod(BackgroundMethods.UPDATE_ALARM, arguments);
    }

    /**
     * Also sends ALARM_TYPE_ID, which no other request here carries.
     */
    public void deleteAlarm(String alarmId, String alarmName, double latitude, double longitude,
                            String alarmTypeId, String credentials) {
        Bundle arguments = new Bundle();
        arguments.putString(BackgroundMethods.ALARM_ID, alarmId);
        arguments.putString(BackgroundMethods.ALARM_NAME, alarmName);
        arguments.putDouble(BackgroundMethods.LATITUDE, latitude);
        arguments.putDouble(BackgroundMethods.LONGITUDE, longitude);
        arguments.putString(BackgroundMethods.ALARM_TYPE_ID, alarmTypeId);
        arguments.putString(BackgroundMethods.CREDENTIALS, credentials);
        RunMethod(BackgroundMethods.DELETE_ALARM, arguments);
    }

    /**
     * Sends only the id, name and CREATE_REQUIRED flag, with no position or times.
     */
    public void triggerAlarm(String alarmId, String alarmName, boolean isCreateRequired) {
        Bundle arguments = new Bundle();
        arguments.putString(BackgroundMethods.ALARM_ID, alarmId);
        arguments.putString(BackgroundMethods.ALARM_NAME, alarmName);
        arguments.putBoolean(BackgroundMethods.CREATE_REQUIRED, isCreateRequired);
        RunMethod(BackgroundMethods.TRIGGER_ALARM, arguments);
    }
}
