package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * One time entry of a past visit: timeType HRS, STA, CLO, ICL or INC; duration in minutes.
 */
public class TaskTimeType {

	private String timeType;
	private String typeName;
	private int duration;
	private UtcTime startDateTime;
	private UtcTime progressionDateTime;
	private int woApprovalId;

	public String getTimeType() {
		return timeType;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getDuration() {
		return duration;
	}

	public UtcTime getStartDateTime() {
		return startDateTime;
	}

	public UtcTime getProgressionDateTime() {
		return progressionDateTime;
	}

	public int getWoApprovalId() {
		return woApprovalId;
	}
}
