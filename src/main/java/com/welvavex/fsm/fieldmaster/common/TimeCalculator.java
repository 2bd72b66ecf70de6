package com.welvavex.fsm.fieldmaster.common;

/**
 * Splits durations into hours, minutes and seconds as unpadded text.
 */
public class TimeCalculator {

	/**
	 * Returns the time from fromMillis to toMillis as "h:m:s", for example "1:30:0".
	 */
	public static String getDateTimeDifference(long fromMillis, long toMillis) {
		long totalSeconds = (toMillis - fromMillis) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		return hours + ":" + minutes + ":" + seconds;
	}

	/**
	 * Returns a duration in milliseconds as "h:m", for example 5,400,000 as "1:30".
	 */
	public static String convertToHrsMinsFromMs(long millis) {
		long totalMinutes = millis / (60 * 1000);
		return (totalMinutes / 60) + ":" + (totalMinutes % 60);
	}
}
