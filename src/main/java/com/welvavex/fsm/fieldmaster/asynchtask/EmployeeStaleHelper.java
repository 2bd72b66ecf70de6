/*
 * Decides whether driver safety scores for an associate must be fetched again, using the copy
 * stored in the database for the past week. No stored copy means fetch. A copy updated within
 * three hours means no fetch. An older copy avoids a fetch only if its detail entries include one
 * dated exactly at the week's end date.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonDriverSafetyDetail;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonEmployeeMetrics;
import com.welvavex.fsm.fieldmaster.service.employee.to.DriverSafety;

import java.util.Calendar;
import java.util.Date;

public class EmployeeStaleHelper {

	// 3 hour
	private static long DRIVER_SAFETY_STALE_TIME = 3 * 60 * 60 * 1000;

	public static boolean isDriverSafetyServerCallNeeded(String associateId) {
		Calendar cal = Calendar.getInstance();
		// The calendar is cut back to midnight so the range limits can match stored detail dates
		// exactly with Date.equals.
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);

		// Week range: from seven days ago up to yesterday
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Date endDate = cal.getTime();
		// Run on day D, endDate becomes midnight of D-1 and startDate midnight of D-7; cal stays
		// at startDate, and the log line below prints that value.
		cal.add(Calendar.DAY_OF_YEAR, -6);
		Date startDate = cal.getTime();
		DriverSafety thisWeekDriverSafetyList = DelegateEmployeeAPI
				.getInstance().getDriverSafetyScoreFromDB(associateId,
						startDate, endDate);
		if (thisWeekDriverSafetyList == null)
			return true;
		// A missing last-updated date becomes -1, which makes the elapsed time larger than the
		// three-hour limit, so the detail check decides.
		long tempLastUpdatedDate = thisWeekDriverSafetyList.getLastUpdatedDate() != null ? thisWeekDriverSafetyList
				.getLastUpdatedDate().getTime() : -1;
		GsonEmployeeMetrics empMetrics = null;
		if (thisWeekDriverSafetyList != null)
			empMetrics = thisWeekDriverSafetyList.getEmpMetrics();
		boolean endDateDataAvailable = false;
		System.out.println("thisWeekDriverSafetyList.getLastUpdatedDate() - "
				+ thisWeekDriverSafetyList.getLastUpdatedDate());
		System.out.println("thisWeekDriverSafetyList - "
				+ thisWeekDriverSafetyList);
		System.out.println("stalehelper::calendar.getTime() - "
				+ cal.getTime());
		boolean callNeeded;
		if (System.currentTimeMillis() - tempLastUpdatedDate > DRIVER_SAFETY_STALE_TIME) {

			if (empMetrics != null) {
				GsonDriverSafetyDetail[] result = empMetrics.getMetrics()
						.getDriverSafety().getDetail();
				for (GsonDriverSafetyDetail eachDetail : result) {
					// Date.equals needs the same millisecond, so only an entry stamped exactly at
					// midnight of endDate counts.
					if (eachDetail.getUptdDt().equals(endDate)) {
						endDateDataAvailable = true;
					}
				}
			}
			if (endDateDataAvailable) {
				callNeeded = false;
			} else {
				callNeeded = true;
			}
		} else {
			callNeeded = false;
		}
		System.out.println("endDateDataAvailable - " + endDateDataAvailable);
		return callNeeded;
	}
}
