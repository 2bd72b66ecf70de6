/*
 * The name of a task time subtype and its default flag; it has only getters and no setters.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import java.io.Serializable;

public class TaskTimeSubType implements Serializable {

	private String name;
	/** "Y" for the default subtype. */
	private String isDefault;

	public String getName() {
		return name;
	}

	public String getIsDefault() {
		return isDefault;
	}
}
