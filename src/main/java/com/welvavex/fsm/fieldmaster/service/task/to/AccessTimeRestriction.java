package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * When the site may be visited: dates "yyyy-MM-dd" (toDate may be empty), times in minutes since
 * midnight, and the week days it applies to.
 */
public class AccessTimeRestriction {

	private String fromDate;
	private String toDate;
	private int fromTime;
	private int toTime;
	private boolean accessAllowed;
	private boolean onMonday;
	private boolean onTuesday;
	private boolean onWednesday;
	private boolean onThursday;
	private boolean onFriday;
	private boolean onSaturday;
	private boolean onSunday;

	public String getFromDate() {
		return fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public int getFromTime() {
		return fromTime;
	}

	public int getToTime() {
		return toTime;
	}

	public boolean isAccessAllowed() {
		return accessAllowed;
	}

	public boolean isOnMonday() {
		return onMonday;
	}

	public boolean isOnTuesday() {
		return onTuesday;
	}

	public boolean isOnWednesday() {
		return onWednesday;
	}

	public boolean isOnThursday() {
		return onThursday;
	}

	public boolean isOnFriday() {
		return onFriday;
	}

	public boolean isOnSaturday() {
		return onSaturday;
	}

	public boolean isOnSunday() {
		return onSunday;
	}
}
