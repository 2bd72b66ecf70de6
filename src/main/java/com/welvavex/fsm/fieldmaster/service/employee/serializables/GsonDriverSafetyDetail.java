package com.welvavex.fsm.fieldmaster.service.employee.serializables;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * The driver-safety scores of one day (uptdDt); numeric fields arrive as Double.
 */
public class GsonDriverSafetyDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date uptdDt;
	private HashMap<String, Object> fields;

	public Date getUptdDt() {
		return uptdDt;
	}

	public HashMap<String, Object> getFields() {
		return fields;
	}
}
