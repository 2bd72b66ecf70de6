/*
 * Static timer for custom timesheet reasons: a new server call is needed if no call was recorded
 * (-1) or more than five minutes (300000 ms) have passed since the last one.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import java.util.Date;

public class CustomTimesheetReasonsStaleHelper {

	private static long CUSTOM_ALL_STALE_TIME=5*60*1000;
	
	private static long customCallTime=-1;
	
	public static void resetAllServerCallTime()
	{
		customCallTime=-1;
	}
	
	public static boolean isAllServerCallNeeded()
	{
		if(customCallTime==-1)
			return true;
		Date date=new Date();
		if(date.getTime()-customCallTime<=CUSTOM_ALL_STALE_TIME)
				return false;
		return true;
	}
	
	public static void setAllServerCallTime()
	{
		Date date=new Date();
		customCallTime=date.getTime();
	}
}
