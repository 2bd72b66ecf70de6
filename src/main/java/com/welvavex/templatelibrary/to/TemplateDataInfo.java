package com.welvavex.templatelibrary.to;

/**
 * One saved form. templateData is the JSON
 * {"templateId","values":{field:{"valueType","label","value"}},"id":uuid,"templateLabel"}.
 * syncStatus 0: not sent yet, 1: sent, the server's id in formIdToServer.
 * syncStatusForFormId 0: that id is not yet reported with the task, 1: reported.
 * syncTime is the time of the last save in epoch seconds.
 */
public class TemplateDataInfo {

    private String uuid;
    private String templateId;
    private String templateData;
    private long taskId;
    private Integer syncStatus = 0;
    private long formIdToServer;
    private int syncStatusForFormId;
    private long syncTime;

    public TemplateDataInfo() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateData() {
        return templateData;
    }

    public void setTemplateData(String templateData) {
        this.templateData = templateData;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public long getFormIdToServer() {
        return formIdToServer;
    }

    public void setFormIdToServer(long formIdToServer) {
        this.formIdToServer = formIdToServer;
    }

    public int getSyncStatusForFormId() {
        return syncStatusForFormId;
    }

    public void setSyncStatusForFormId(int syncStatusForFormId) {
        this.syncStatusForFormId = syncStatusForFormId;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }
}
