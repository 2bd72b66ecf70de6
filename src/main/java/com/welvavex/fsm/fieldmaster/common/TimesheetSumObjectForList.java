/*
 * Plain mutable row holder for the timesheet summary list; it has no logic beyond getters and
 * setters. The Dates and the untyped object are stored by reference, and each field starts at its
 * Java default until a setter runs.
 */
package com.welvavex.fsm.fieldmaster.common;

import java.util.Date;

/**
 * One row of the timesheet summary: a timesheet event or a task hour (held in object), with the
 * times and task details the list shows.
 */
public class TimesheetSumObjectForList {

	/**
	 * The setters keep the caller's Date objects, so changing a passed Date later also changes
	 * this row.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Typed as Object, so a reader must check which kind of entry it holds before casting.
	 */
	private Object object;
	private String timesheetName;
	/**
	 * A primitive long, so a row that never had a task set reads 0, not null.
	 */
	private long taskId;
	private String taskExternalRef;
	private String taskStatus;
	private String taskType;
	/**
	 * Both flags default to false, so a row is clickable and raises no alert unless a setter says
	 * so.
	 */
	private boolean notclickable;
	private boolean shouldAlert;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getTimesheetName() {
		return timesheetName;
	}

	public void setTimesheetName(String timesheetName) {
		this.timesheetName = timesheetName;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getTaskExternalRef() {
		return taskExternalRef;
	}

	public void setTaskExternalRef(String taskExternalRef) {
		this.taskExternalRef = taskExternalRef;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public boolean isNotclickable() {
		return notclickable;
	}

	public void setNotclickable(boolean notclickable) {
		this.notclickable = notclickable;
	}

	public boolean getShouldAlert() {
		return shouldAlert;
	}

	public void setShouldAlert(boolean shouldAlert) {
		this.shouldAlert = shouldAlert;
	}
}
