/*
 * A named task contact whose details are an array of Info entries; either field may be null.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

public class Contact {

	private String name;
	private Info[] info;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Info[] getInfo() {
		return info;
	}

	public void setInfo(Info[] info) {
		this.info = info;
	}
}
