package com.welvavex.fsm.fieldmaster.service.employee.to;

import java.io.Serializable;

/**
 * An employee's absence; startTime and endTime are epoch minutes.
 */
public class AbsenceDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private long resourceId;
	private long startTime;
	private long endTime;

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
