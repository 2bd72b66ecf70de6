package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * One contact detail: type is "Mobile", "e-mail" or a phone label, details the number or address.
 */
public class Info {

	private String type;
	private String details;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
