package com.welvavex.fsm.fieldmaster.service.employee;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.fsm.fieldmaster.service.employee.to.DriverSafety;

import java.util.Date;

/**
 * Client side of EmployeeBGService. The server calls run in the background and their result is
 * broadcast on the return action with its METHOD_EXTRA id; the stored driver-safety scores are read
 * and deleted synchronously.
 */
public class DelegateEmployeeAPI extends ServiceHelperBase {

	public static class BackgroundMethods {
		public static final int GET_CLOSEST_EMPLOYEE_LIST = 21;
		public static final int GET_EMPLOYEE_LIST = 22;
		public static final int GET_EMPLOYEE_DETAILS = 23;
		public static final int GET_EMPLOYEE_WORKSHIFT = 24;
		public static final int GET_EMPLOYEE_ABSENCE = 25;
		public static final int GET_DRIVER_SAFETY_SCORE = 26;
		public static final String LATITUDE_PARAM = "LATITUDE";
		public static final String LONGITUDE_PARAM = "LONGITUDE";
		public static final String MAX_DISTANCE_PARAM = "MAX_DISTANCE";
		public static final String ROAD_DISTANCE_PARAM = "ROAD_DISTANCE";
		public static final String DISTANCE_UNIT_PARAM = "DISTANCE_UNIT";
		public static final String RESOURCE_IDS_PARAM = "RESOURCE_IDS";
		public static final String EMPLOYEE_ID_PARAM = "EMPLOYEE_ID";
		public static final String START_DATE_PARAM = "START_DATE";
		public static final String END_DATE_PARAM = "END_DATE";
		public static final String EMPLOYEE_LIST = "EMPLOYEE_LIST";
		public static final String EMPLOYEE_WORKSHIFT_LIST = "EMPLOYEE_WORKSHIFT_LIST";
		public static final String EMPLOYEE_ABSENCE_LIST_PARAM = "EMPLOYEE_ABSENCE_LIST_PARAM";
		public static final String EMPLOYEE_DRIVER_SAFETY_PARAM = "EMPLOYEE_DRIVER_SAFETY_PARAM";
	}

	public DelegateEmployeeAPI(String pintentosType) {
		super(ApplicationContextProvider.getContext(), EmployeeBGService.class.getName(), pintentosType);
	}

	public static DelegateEmployeeAPI getInstance(String pintentosType) {
		return new DelegateEmployeeAPI(pintentosType);
	}

	public static DelegateEmployeeAPI getInstance() {
		return new DelegateEmployeeAPI(null);
	}

	/**
	 * The unit label is mapped to the service's unit code: 1 for miles, 0 for kilometres.
	 */
	public void getClosestEmployeeList(double latitude, double longitude, int maxDistance,
			boolean useRoadDistance, String distanceUnit) {
		Bundle arguments = new Bundle();
		arguments.putDouble(BackgroundMethods.LATITUDE_PARAM, latitude);
		arguments.putDouble(BackgroundMethods.LONGITUDE_PARAM, longitude);
		arguments.putInt(BackgroundMethods.MAX_DISTANCE_PARAM, maxDistance);
		arguments.putBoolean(BackgroundMethods.ROAD_DISTANCE_PARAM, useRoadDistance);
		arguments.putInt(BackgroundMethods.DISTANCE_UNIT_PARAM,
				distanceUnit != null && distanceUnit.trim().toLowerCase().startsWith("mi") ? 1 : 0);
		RunMethod(BackgroundMethods.GET_CLOSEST_EMPLOYEE_LIST, arguments);
	}

	public void getEmployeeList() {
		RunMethod(BackgroundMethods.GET_EMPLOYEE_LIST, new Bundle());
	}

	public void getEmployeeDetails(long[] resourceIds) {
		runWithIds(BackgroundMethods.GET_EMPLOYEE_DETAILS, resourceIds);
	}

	public void getEmployeeWorkShift(long[] resourceIds) {
		runWithIds(BackgroundMethods.GET_EMPLOYEE_WORKSHIFT, resourceIds);
	}

	public void getEmployeeAbsence(long[] resourceIds) {
		runWithIds(BackgroundMethods.GET_EMPLOYEE_ABSENCE, resourceIds);
	}

	private void runWithIds(int taskId, long[] resourceIds) {
		Bundle arguments = new Bundle();
		arguments.putLongArray(BackgroundMethods.RESOURCE_IDS_PARAM, resourceIds);
		RunMethod(taskId, arguments);
	}

	/**
	 * Fetches the employee's driver-safety metrics of the period and stores them locally.
	 */
	public void getDriverSafetyScore(String empId, Date startDate, Date endDate) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.EMPLOYEE_ID_PARAM, empId);
		arguments.putLong(BackgroundMethods.START_DATE_PARAM, startDate.getTime());
		arguments.putLong(BackgroundMethods.END_DATE_PARAM, endDate.getTime());
		RunMethod(BackgroundMethods.GET_DRIVER_SAFETY_SCORE, arguments);
	}

	/**
	 * The stored metrics of the employee and period, or null when none are stored.
	 */
	public DriverSafety getDriverSafetyScoreFromDB(String empId, Date startDate, Date endDate) {
		return DriverSafetyDBHelper.getInstance().find(empId, startDate, endDate);
	}

	/**
	 * Deletes the employee's stored periods that start before the cutoff.
	 */
	public void deletePastDriverSafety(String empId, Date cutoff) {
		DriverSafetyDBHelper.getInstance().deleteBefore(empId, cutoff);
	}

	/**
	 * Deletes the stored metrics matching every non-null argument; all null deletes everything.
	 */
	public void deleteDriverSafetyScoreFromDB(String empId, Date startDate, Date endDate) {
		DriverSafetyDBHelper.getInstance().delete(empId, startDate, endDate);
	}
}
