package com.welvavex.fsm.fieldmaster.service.task.to;

/**
 * A server time stamp, {"utc": epoch seconds}.
 */
public class UtcTime {

	private long utc;

	public long getUtc() {
		return utc;
	}
}
