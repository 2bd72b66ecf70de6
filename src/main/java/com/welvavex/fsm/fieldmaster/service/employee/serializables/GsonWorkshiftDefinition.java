package com.welvavex.fsm.fieldmaster.service.employee.serializables;

/**
 * Gson target of one getWorkingHoursForADay result.
 */
public class GsonWorkshiftDefinition {

	private long resourceId;
	private String startDateTime;
	private String endDateTime;

	public long getResourceId() {
		return resourceId;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public String getEndDateTime() {
		return endDateTime;
	}
}
