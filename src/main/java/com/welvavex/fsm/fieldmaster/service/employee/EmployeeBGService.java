/*
 * Answers each task id from DelegateEmployeeAPI.BackgroundMethods by calling ServerEmployeeAPI and
 * placing the result in the same extras bundle under the matching result key. A null return means
 * success, and any exception becomes the returned message. The driver-safety task also caches
 * non-null metrics through DriverSafetyDBHelper before handing them back.
 */
package com.welvavex.fsm.fieldmaster.service.employee;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI.BackgroundMethods;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonEmployeeMetrics;

import java.util.Date;

/**
 * Background provider of DelegateEmployeeAPI: runs the ServerEmployeeAPI call of each task and
 * writes its result into the bundle. A failure is returned as the error message, for example the
 * server API's "ERR_SYSTEM_RETRY".
 */
public class EmployeeBGService implements IServiceProvider {

	@Override
	public String RunTask(int taskId, Bundle extras) {
		// A new server API object is built for every task, so nothing is kept between calls.
		ServerEmployeeAPI serverAPI = new ServerEmployeeAPI();
		// Read once for all tasks; tasks sent without RESOURCE_IDS_PARAM get null here.
		long[] resourceIds = extras.getLongArray(BackgroundMethods.RESOURCE_IDS_PARAM);
		try {
			switch (taskId) {
			case BackgroundMethods.GET_CLOSEST_EMPLOYEE_LIST:
				extras.putParcelableArrayList(BackgroundMethods.EMPLOYEE_LIST, serverAPI.getClosestEmployeeList(
						extras.getDouble(BackgroundMethods.LATITUDE_PARAM),
						extras.getDouble(BackgroundMethods.LONGITUDE_PARAM),
						extras.getInt(BackgroundMethods.MAX_DISTANCE_PARAM),
						extras.getBoolean(BackgroundMethods.ROAD_DISTANCE_PARAM),
						extras.getInt(BackgroundMethods.DISTANCE_UNIT_PARAM)));
				break;
			case BackgroundMethods.GET_EMPLOYEE_LIST:
				extras.putParcelableArrayList(BackgroundMethods.EMPLOYEE_LIST, serverAPI.getEmployeeList());
				break;
			case BackgroundMethods.GET_EMPLOYEE_DETAILS:
				extras.putParcelableArrayList(BackgroundMethods.EMPLOYEE_LIST, serverAPI.getEmployeeDetails(resourceIds));
				break;
			case BackgroundMethods.GET_EMPLOYEE_WORKSHIFT:
				extras.putSerializable(BackgroundMethods.EMPLOYEE_WORKSHIFT_LIST,
						serverAPI.getEmployeeWorkShiftDetails(resourceIds));
				break;
			case BackgroundMethods.GET_EMPLOYEE_ABSENCE:
				extras.putSerializable(BackgroundMethods.EMPLOYEE_ABSENCE_LIST_PARAM,
						serverAPI.getEmployeeAbsenceDetails(resourceIds));
				break;
			case BackgroundMethods.GET_DRIVER_SAFETY_SCORE:
				String empId = extras.getString(BackgroundMethods.EMPLOYEE_ID_PARAM);
				// A missing date extra reads as 0, the epoch.
				Date startDate = new Date(extras.getLong(BackgroundMethods.START_DATE_PARAM));
				Date endDate = new Date(extras.getLong(BackgroundMethods.END_DATE_PARAM));
				GsonEmployeeMetrics metrics = serverAPI.getDriverSafetyData(empId, startDate, endDate);
				if (metrics != null) {
					// If saving throws, the metrics are not put into extras, and the error message
					// is returned even though the fetch succeeded.
					DriverSafetyDBHelper.getInstance().save(empId, startDate, endDate, metrics);
				}
				// Null metrics are still put, so the caller sees the key with no value.
				extras.putSerializable(BackgroundMethods.EMPLOYEE_DRIVER_SAFETY_PARAM, metrics);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception without a message falls back to toString, so the method never returns
			// null on failure.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// An unknown task id falls through the switch and also returns null.
		return null;
	}
}
