package com.welvavex.fsm.fieldmaster.service.employee.serializables;

/**
 * Gson target of one getAbsence result; from and to are epoch minutes.
 */
public class GsonAbsenceDefinition {

	private long resourceId;
	private long from;
	private long to;

	public long getResourceId() {
		return resourceId;
	}

	public long getFrom() {
		return from;
	}

	public long getTo() {
		return to;
	}
}
