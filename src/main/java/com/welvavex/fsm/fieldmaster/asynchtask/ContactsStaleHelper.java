/*
 * Keeps two separate static timers for contacts: one for the full list (one hour) and one for
 * nearby contacts (three minutes). Each uses -1 to mean "never called", and each check returns
 * true until a set call stamps the time. reset clears both timers.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import java.util.Date;

public class ContactsStaleHelper {

	
	private static long ALL_STALE_TIME=1*60*60*1000;
	
	private static long allCallTime=-1;
	
	
	private static long NEARBY_STALE_TIME=3*60*1000;
	
	private static long nearbyCallTime=-1;
	
	
	public static void reset(){
		resetAllServerCallTime();
		resetNearbyServerCallTime();
	}
	
	public static void resetAllServerCallTime()
	{
		allCallTime=-1;
	}
	
	public static void resetNearbyServerCallTime()
	{
		nearbyCallTime=-1;
	}
	
	public static boolean isNearbyServerCallNeeded()
	{
		if(nearbyCallTime==-1)
			return true;
		Date date=new Date();
		// The boundary counts as fresh: stamped at t, a check at t+180000 ms returns false and a
		// check at t+180001 returns true.
		if(date.getTime()-nearbyCallTime<=NEARBY_STALE_TIME)
				return false;
		return true;
	}
	
	public static void setNearbyServerCallTime()
	{
		Date date=new Date();
		nearbyCallTime=date.getTime();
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
