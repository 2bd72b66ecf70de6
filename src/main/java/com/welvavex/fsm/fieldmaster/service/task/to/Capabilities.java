/*
 * Holds a task's capability names; names stays null until it is set.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

public class Capabilities {

	private String[] names;

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}
}
