package com.welvavex.fsm.fieldmaster.service.feedback.to;

import java.io.Serializable;
import java.util.Date;

/**
 * Feedback or a problem report (type) with the sender, app and device it came from.
 */
public class Feedback implements Serializable {

    private static final long serialVersionUID = 1L;

    private int personId;
    private int sensorId;
    private String sensorName;
    private String phoneNumber;
    private String emailId;
    private String displayName;
    private String appId;
    private String appName;
    private String appVersion;
    private String appNotes;
    private String type;
    private String issueDescription;
    private String feedbackNotes;
    private Date occuredDate;
    private String[] components;
    private String deviceType;
    private String deviceModel;
    private String osName;
    private String osVersion;

    public void setPersonId(int personId) { this.personId = personId; }
    public void setSensorId(int sensorId) { this.sensorId = sensorId; }
    public void setSensorName(String sensorName) { this.sensorName = sensorName; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public void setEmailId(String emailId) { this.emailId = emailId; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setAppName(String appName) { this.appName = appName; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setAppNotes(String appNotes) { this.appNotes = appNotes; }
    public void setType(String type) { this.type = type; }
    public void setIssueDescription(String issueDescription) { this.issueDescription = issueDescription; }
    public void setFeedbackNotes(String feedbackNotes) { this.feedbackNotes = feedbackNotes; }
    public Date getOccuredDate() { return occuredDate; }
    public void setOccuredDate(Date occuredDate) { this.occuredDate = occuredDate; }
    public void setComponents(String[] components) { this.components = components; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public void setOsName(String osName) { this.osName = osName; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
}
