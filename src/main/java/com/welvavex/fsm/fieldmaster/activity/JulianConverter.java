/*
 * Turns a {year, month, day} array into a whole Julian day number, treating January and February
 * as months 13 and 14 of the previous year.
 */
package com.welvavex.fsm.fieldmaster.activity;

public class JulianConverter {

	public static int JGREG = 15 + 31 * (10 + 12 * 1582);
	public static double HALFSECOND = 0.5;

	public static double toJulian(int[] ymd) {
		int year = ymd[0];
		int month = ymd[1]; // jan=1, feb=2,...
		int day = ymd[2];
		int julianYear = year;
		if (year < 0)
			julianYear++;
		int julianMonth = month;
		if (month > 2)
			julianMonth++;
		else {
			julianYear--;
			julianMonth += 13;
		}
		double julian = (Math.floor(365.25 * julianYear) + Math
				.floor(30.6001 * julianMonth) + day + 1720995.0);
		// Keys from 588829 (15 October 1582, as JGREG) onward get the Gregorian century
		// correction.
		if (day + 31 * (month + 12 * year) >= JGREG) {
			// change over to Gregorian calendar
			int ja = (int) (0.01 * julianYear);
			julian += 2 - ja + (0.25 * ja);
		}
		return Math.floor(julian);
	}

}
