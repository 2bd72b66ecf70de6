/*
 * Static five-minute (300000 ms) timer for the full task list: AllTasksAsyncTask stamps it after
 * saving tasks, and a check returns true when no stamp exists (-1) or the window has passed.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import java.util.Date;

public class TaskStaleHelper {

	private static long ALL_STALE_TIME=5*60*1000;
	
	private static long allCallTime=-1;
	
	public static void resetAllServerCallTime()
	{
		allCallTime=-1;
	}
	
	public static boolean isAllServerCallNeeded()
	{
		if(allCallTime==-1)
			return true;
		Date date=new Date();
		if(date.getTime()-allCallTime<=ALL_STALE_TIME)
				return false;
		return true;
	}
	
	public static void setAllServerCallTime()
	{
		Date date=new Date();
		allCallTime=date.getTime();
	}
}
