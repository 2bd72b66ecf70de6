package com.welvavex.fsm.fieldmaster.service.employee.serializables;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The driver-safety summary of a period; numeric fields arrive as Double.
 */
public class GsonDriverSafetySummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> fields;

	public HashMap<String, Object> getFields() {
		return fields;
	}
}
