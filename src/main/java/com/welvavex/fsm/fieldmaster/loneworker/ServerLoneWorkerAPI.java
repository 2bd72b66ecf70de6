package com.welvavex.fsm.fieldmaster.loneworker;

/**
 * Server side of the lone worker alarm: create, update, delete and trigger the worker's safety
 * alarm. Each call blocks on the network and returns the server's answer as text, or null.
 */
public interface ServerLoneWorkerAPI {

    String createAlarm(double latitude, double longitude, long startTime, long triggerInterval,
                       String alarmName, String credentials);

    String updateAlarm(String alarmId, String alarmName, long startTime, long endTime,
                       double latitude, double longitude, long interval);

    String deleteAlarm(String alarmId, String alarmName, double latitude, double longitude,
                       String alarmTypeId, String credentials);

    String triggerAlarm(String alarmId, String alarmName, boolean isCreateRequired);
}
