/*
 * Declares the server lookups for employees: all employees, the employees closest to a point, and
 * details, work shifts and absences for an array of ids. The work-shift and absence results are
 * keyed by a Long id.
 */
package com.welvavex.fsm.fieldmaster.service.employee;

import com.welvavex.fsm.fieldmaster.service.employee.to.AbsenceDefinition;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.employee.to.WorkShiftDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Employee lookups; ServerEmployeeAPI implements them with server calls.
 */
public interface EmployeeAPI {

	ArrayList<Employee> getEmployeeList();

	/**
	 * distanceUnit is 1 for miles and 0 for kilometres, as DelegateEmployeeAPI encodes it.
	 */
	ArrayList<Employee> getClosestEmployeeList(double centroidLatitude, double centroidLongitude,
			int maxdistance, boolean useRoadDistance, int distanceUnit);

	ArrayList<Employee> getEmployeeDetails(long[] ids) throws Exception;

	HashMap<Long, WorkShiftDefinition> getEmployeeWorkShiftDetails(long[] empArray) throws Exception;

	HashMap<Long, AbsenceDefinition> getEmployeeAbsenceDetails(long[] empArray) throws Exception;
}
