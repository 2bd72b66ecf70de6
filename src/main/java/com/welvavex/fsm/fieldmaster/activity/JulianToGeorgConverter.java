package com.welvavex.fsm.fieldmaster.activity;

public class JulianToGeorgConverter {

	/**
	 * Convert a Julian day number to day/month/year. Different result for
	 * Julian and Gregorian calendar.
	 * 
	 * @param JD
	 *            Julian Day
	 * @return int[] with {year, month, day, hour, minute, second} (using
	 *         negative for B.C. years and 0 for 1B.C.).
	 **/
	public static int[] jdtodate(double JD) {
		int Z, W, X, A, B, C, D, E, PA;
		double F, DD, MM, YYYY;
		// Adding 0.5 moves the day boundary from noon to midnight. F keeps the fraction of the
		// day.
		Z = (int) (JD + 0.5);
		F = (JD + 0.5) - Z;
		// Below 2299161 no Gregorian correction is applied and the Julian calendar is used.
		if (Z < 2299161) {
			A = Z;
		} else {
			W = (int) ((Z - 1867216.25) / 36524.25);
			X = (int) (W / 4.0);
			A = Z + 1 + W - X;
		}
		B = A + 1524;
		C = (int) ((B - 122.1) / 365.25);
		D = (int) (365.25 * C);
		E = (int) ((B - D) / 30.6001);

		DD = B - D - (int) (30.6001 * E) + F;
		int day = (int) DD;
		// The day fraction is split into hours, minutes and seconds by truncation. Example: a
		// fraction of 0.75 gives 18:00:00.
		int hh = (int) ((DD - day) * 24);
		int mm = (int) ((((DD - day) * 24) - hh) * 60);
		int ss = (int) (((((((DD - day) * 24) - hh) * 60) - mm) * 60));

		// E of 14 or 15 maps to January or February, which belong to the next calendar year, hence
		// C - 4715.
		if (E < 13.5) {
			MM = E - 1;
		} else {
			MM = E - 13;
		}
		int month = (int) MM;
		if (MM > 2.5) {
			YYYY = C - 4716;
		} else {
			YYYY = C - 4715;
		}
		int year = (int) YYYY;
		return new int[] { year, month, day, hh, mm, ss };
	}
}
