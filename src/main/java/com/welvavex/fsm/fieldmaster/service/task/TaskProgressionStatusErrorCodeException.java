package com.welvavex.fsm.fieldmaster.service.task;

/**
 * The task server refused a call with an error code; getMessage() is the code, e.g.
 * TRMB_JOBMGT_00001.
 */
public class TaskProgressionStatusErrorCodeException extends Exception {

	public TaskProgressionStatusErrorCodeException(String message) {
		super(message);
	}
}
