/*
 * A timezone choice: a numeric id, a label to show, and the Java zone id that times are resolved
 * with.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import java.io.Serializable;

public class TaskTimezone implements Serializable {

	private long id;
	private String displayName;
	/** A Java zone id, e.g. "Europe/Paris". */
	private String javaId;

	public long getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getJavaId() {
		return javaId;
	}
}
