/*
 * Plain holder of the customer's configuration values, each kept as the raw string it was given.
 * No value is parsed, checked or defaulted here, so every getter returns null until its setter has
 * run. Callers must interpret the text themselves, such as a number of photos.
 */
package com.welvavex.fsm.fieldmaster.service.auth;

/**
 * Customer configuration values (extension values of the customer account), as strings.
 */
public class CustomConfig {

    /**
     * All fields start null, and the setters store whatever text they get, including null or an
     * empty string, with no validation.
     */
    private String taskRejectionEnabled;
    private String allowHistoricalWorkStart;
    private String signatureMandatoryOnComplete;
    /**
     * Kept as text, so a count read from here must be parsed by the caller, which has to handle
     * null and non-numeric values.
     */
    private String minPhotosOnTaskClosure;
    private String wmforAcceptOutstandingTask;
    private String recordLocaltimeForTaskHours;
    private String recordLocaltimeForTimesheet;
    private String allowMultidayTaskHours;
    private String supportForWorkingOverMidnight;

    /**
     * Getters hand back the stored reference unchanged; there is no fallback when a value was
     * never set.
     */
    public String getTaskRejectionEnabled() {
        return taskRejectionEnabled;
    }

    public void setTaskRejectionEnabled(String taskRejectionEnabled) {
        this.taskRejectionEnabled = taskRejectionEnabled;
    }

    public String getAllowHistoricalWorkStart() {
        return allowHistoricalWorkStart;
    }

    public void setAllowHistoricalWorkStart(String allowHistoricalWorkStart) {
        this.allowHistoricalWorkStart = allowHistoricalWorkStart;
    }

    public String getSignatureMandatoryOnComplete() {
        return signatureMandatoryOnComplete;
    }

    public void setSignatureMandatoryOnComplete(String signatureMandatoryOnComplete) {
        this.signatureMandatoryOnComplete = signatureMandatoryOnComplete;
    }

    public String getMinPhotosOnTaskClosure() {
        return minPhotosOnTaskClosure;
    }

    /**
     * Accepts any string; nothing here rejects a value that is not a number.
     */
    public void setMinPhotosOnTaskClosure(String minPhotosOnTaskClosure) {
        this.minPhotosOnTaskClosure = minPhotosOnTaskClosure;
    }

    public String getWmforAcceptOutstandingTask() {
        return wmforAcceptOutstandingTask;
    }

    public void setWmforAcceptOutstandingTask(String wmforAcceptOutstandingTask) {
        this.wmforAcceptOutstandingTask = wmforAcceptOutstandingTask;
    }

    public String getRecordLocaltimeForTaskHours() {
        return recordLocaltimeForTaskHours;
    }

    public void setRecordLocaltimeForTaskHours(String recordLocaltimeForTaskHours) {
        this.recordLocaltimeForTaskHours = recordLocaltimeForTaskHours;
    }

    public String getRecordLocaltimeForTimesheet() {
        return recordLocaltimeForTimesheet;
    }

    public void setRecordLocaltimeForTimesheet(String recordLocaltimeForTimesheet) {
        this.recordLocaltimeForTimesheet = recordLocaltimeForTimesheet;
    }

    public String getAllowMultidayTaskHours() {
        return allowMultidayTaskHours;
    }

    public void setAllowMultidayTaskHours(String allowMultidayTaskHours) {
        this.allowMultidayTaskHours = allowMultidayTaskHours;
    }

    public String getSupportForWorkingOverMidnight() {
        return supportForWorkingOverMidnight;
    }

    public void setSupportForWorkingOverMidnight(String supportForWorkingOverMidnight) {
        this.supportForWorkingOverMidnight = supportForWorkingOverMidnight;
    }
}
