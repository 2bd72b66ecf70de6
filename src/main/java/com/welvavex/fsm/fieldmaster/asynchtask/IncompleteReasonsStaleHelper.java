/*
 * Static timer for incomplete-task reasons: a server call is needed if none was recorded (-1) or
 * more than twelve hours (43200000 ms) have passed since the last one.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import java.util.Date;

public class IncompleteReasonsStaleHelper {

	private static long ALL_STALE_TIME = 12 * 60 * 60 * 1000;

	private static long allCallTime = -1;

	public static void resetAllServerCallTime() {
		allCallTime = -1;
	}

	public static boolean isAllServerCallNeeded() {
		if (allCallTime == -1)
			return true;
		Date date = new Date();
		if (date.getTime() - allCallTime <= ALL_STALE_TIME)
			return false;
		return true;
	}

	public static void setAllServerCallTime() {
		Date date = new Date();
		allCallTime = date.getTime();
	}
}
