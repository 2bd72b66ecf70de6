/*
 * A labelled value on a task that implements Serializable; mandatory has no setter, so a field
 * built locally is never mandatory.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import java.io.Serializable;

public class CustomField implements Serializable {

	private String label;
	private String value;
	private boolean mandatory;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isMandatory() {
		return mandatory;
	}
}
