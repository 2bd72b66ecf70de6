/*
 * Shared string constants: technician directory locations on external and internal storage, the
 * settings file name and its creation-date key, the web API path listing provisioning-settings
 * files, and employee status values.
 */
package com.welvavex.fsm.fieldmaster.common;

/**
 * Application-wide constants
 */
public class AppConstants {
    public static final String EXTERNAL_TECHNICIAN_DIRECTORY = "/sdcard/Technician";
    public static final String INTERNAL_TECHNICIAN_DIRECTORY = "Technician";
    public static final String SETTINGS_FILE_NAME = "TechnicianSettings.json";
    public static final String SETTINGS_FILE_CREATED_DATE = "SETTINGS_FILE_CREATED_DATE";
    public static final String URL_SETTINGS_FILE = "/wsapi/v3/files/list?type=PROVISIONING_SETTINGS";
    /**
     * These status values are not declared final, so any code can reassign them at runtime, and
     * every reader then sees the new value.
     */
    public static String EMPLOYEE_STATUS_BREAK = "BREAK";
    public static String EMPLOYEE_STATUS_TRAVELLING = "TRAVELLING";
    public static String EMPLOYEE_STATUS_WORKING = "WORKING";
    public static String EMPLOYEE_STATUS_NO_DEVICE = "NO_DEVICE";
    public static String EMPLOYEE_STATUS_NOT_AVAILABLE = "NOT_AVAILABLE";
}
