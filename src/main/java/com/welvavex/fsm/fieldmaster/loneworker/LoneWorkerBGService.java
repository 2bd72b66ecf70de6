/*
 * Runs the lone worker alarm calls off the UI thread. ServiceHelperBase builds a fresh instance
 * for each task, calls RunTask with the caller's bundle, and then broadcasts that same bundle
 * back. RunTask picks the server call by task id, reads that call's arguments from the bundle, and
 * writes the server's answer into the bundle under RESULT_ID.
 */
package com.welvavex.fsm.fieldmaster.loneworker;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.loneworker.DelegateLoneWorkerAPI.BackgroundMethods;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;

/**
 * Background tasks of DelegateLoneWorkerAPI. The alarms are kept by the alarm management
 * service (GeomanagerServerLoneWorkerAPI), whose create and update answers carry the
 * nextFireTime the lone worker screen reads. The server's answer goes into RESULT_ID.
 */
public class LoneWorkerBGService implements IServiceProvider {

    /**
     * A new server API object is made with each provider instance, so each task gets its own.
     */
    private final ServerLoneWorkerAPI serverLoneWorkerAPI = new GeomanagerServerLoneWorkerAPI();

    @Override
    public String RunTask(int taskId, Bundle b) {
        // Stays null for an unknown task id, so RESULT_ID is then written as null.
        String result = null;
        switch (taskId) {
            case BackgroundMethods.CREATE_ALARM:
                // Missing keys read as 0 for numbers and null for strings, so a bundle without
                // LATITUDE sends 0.0.
                result = serverLoneWorkerAPI.createAlarm(b.getDouble(BackgroundMethods.LATITUDE),
                        b.getDouble(BackgroundMethods.LONGITUDE), b.getLong(BackgroundMethods.START_TIME),
                        b.getLong(BackgroundMethods.INTERVAL), b.getString(BackgroundMethods.ALARM_NAME),
                        b.getString(BackgroundMethods.CREDENTIALS));
                break;
            case BackgroundMethods.UPDATE_ALARM:
                result = serverLoneWorkerAPI.updateAlarm(b.getString(BackgroundMethods.ALARM_ID),
                        b.getString(BackgroundMethods.ALARM_NAME), b.getLong(BackgroundMethods.START_TIME),
                        b.getLong(BackgroundMethods.END_TIME), b.getDouble(BackgroundMethods.LATITUDE),
                        b.getDouble(BackgroundMethods.LONGITUDE), b.getLong(BackgroundMethods.INTERVAL));
                break;
            case BackgroundMethods.DELETE_ALARM:
                result = serverLoneWorkerAPI.deleteAlarm(b.getString(BackgroundMethods.ALARM_ID),
                        b.getString(BackgroundMethods.ALARM_NAME), b.getDouble(BackgroundMethods.LATITUDE),
                        b.getDouble(BackgroundMethods.LONGITUDE), b.getString(BackgroundMethods.ALARM_TYPE_ID),
                        b.getString(BackgroundMethods.CREDENTIALS));
                break;
            case BackgroundMethods.TRIGGER_ALARM:
                result = serverLoneWorkerAPI.triggerAlarm(b.getString(BackgroundMethods.ALARM_ID),
                        b.getString(BackgroundMethods.ALARM_NAME), b.getBoolean(BackgroundMethods.CREATE_REQUIRED));
                break;
        }
        // The answer has to go into the bundle because the returned string is treated as an error
        // message, not as the result.
        b.putString(BackgroundMethods.RESULT_ID, result);
        // Always returns null, so the broadcast carries no error. A failed server call shows only
        // as a null RESULT_ID, while a RuntimeException is still reported by ServiceHelperBase.
        return null;
    }
}
