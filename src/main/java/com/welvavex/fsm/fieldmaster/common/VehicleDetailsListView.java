/*
 * Holds one header string, null until setHeader is called.
 */
package com.welvavex.fsm.fieldmaster.common;

public class VehicleDetailsListView {
	String header;

	public void setHeader(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

}
