package com.welvavex.fsm.fieldmaster.service.task.to;

import java.util.List;

/**
 * The hours of a work order on one day, as display strings.
 */
public class WorkOrderTaskHour {

	private String date;
	private List<String> taskHourTimeDurationStrings;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<String> getTaskHourTimeDurationStrings() {
		return taskHourTimeDurationStrings;
	}

	public void setTaskHourTimeDurationStrings(List<String> taskHourTimeDurationStrings) {
		this.taskHourTimeDurationStrings = taskHourTimeDurationStrings;
	}
}
