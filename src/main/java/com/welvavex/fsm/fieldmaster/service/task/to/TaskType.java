/*
 * Holds only a task type's name, with a getter and no setter.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import java.io.Serializable;

public class TaskType implements Serializable {

	private String taskTypeName;

	public String getTaskTypeName() {
		return taskTypeName;
	}
}
