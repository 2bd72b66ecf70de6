/*
 * Carries the server's extra task data alongside the local hours and progression state, and
 * travels inside the Task JSON that the helper stores. storeTaskList reads the hours status: 0
 * keeps the whole local task, and any other value except -1 is copied, with its error message and
 * date, onto the server's copy.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * Extra task data from the server (asset, templates, access times, forms) plus the local state of
 * the task's hours and progression.
 */
public class MetaInfo {

	private Asset asset;
	private String[] templateIdArray;
	private AccessTimeRestriction[] accessTimeRestrictions;
	private FormDataDetails formDataWithoutTemplateInfo;
	private FormDataDetails liveFormDataDetails;
	/** -1 no hours to send or show, 0 hours waiting to be sent, 1 hours sent. */
	private int taskHoursSyncStatus = -1;
	/**
	 * Carried over to the server's copy together with the status and date, so a sync error that is
	 * shown survives a task list refresh.
	 */
	private String taskHoursSyncErrorMessage;
	/** "yyyy-MM-dd HH:mm:ss" in UTC. */
	private String taskHourSyncDate;
	private String taskProgressionString;
	private String taskRejectReason;
	private String uuid;

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public String[] getTemplateIdArray() {
		return templateIdArray;
	}

	public AccessTimeRestriction[] getAccessTimeRestrictions() {
		return accessTimeRestrictions;
	}

	public FormDataDetails getFormDataWithoutTemplateInfo() {
		return formDataWithoutTemplateInfo;
	}

	public FormDataDetails getLiveFormDataDetails() {
		return liveFormDataDetails;
	}

	/**
	 * storeTaskList compares this against 0 and -1; a new MetaInfo starts at -1.
	 */
	public int getTaskHoursSyncStatus() {
		return taskHoursSyncStatus;
	}

	public void setTaskHoursSyncStatus(int taskHoursSyncStatus) {
		this.taskHoursSyncStatus = taskHoursSyncStatus;
	}

	public String getTaskHoursSyncErrorMessage() {
		return taskHoursSyncErrorMessage;
	}

	public void setTaskHoursSyncErrorMessage(String taskHoursSyncErrorMessage) {
		this.taskHoursSyncErrorMessage = taskHoursSyncErrorMessage;
	}

	public String getTaskHourSyncDate() {
		return taskHourSyncDate;
	}

	public void setTaskHourSyncDate(String taskHourSyncDate) {
		this.taskHourSyncDate = taskHourSyncDate;
	}

	public String getTaskProgressionString() {
		return taskProgressionString;
	}

	public void setTaskProgressionString(String taskProgressionString) {
		this.taskProgressionString = taskProgressionString;
	}

	/**
	 * Write-only here: the reject reason and uuid travel only in the stored and parcelled JSON.
	 */
	public void setTaskRejectReason(String taskRejectReason) {
		this.taskRejectReason = taskRejectReason;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
