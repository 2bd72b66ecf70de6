package com.welvavex.fsm.fieldmaster.service.employee.to;

import java.io.Serializable;

/**
 * An employee's working hours of the day, as the server's date-time strings.
 */
public class WorkShiftDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private long resourceId;
	private String startDateTime;
	private String endDateTime;

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}
}
