/*
 * Declares the supervisor's employee lookups: paged and nearest-employee searches filtered by
 * organizations and text, details by resource ids, the organization tree, and one resource's
 * recorded path between two dates.
 */
package com.welvavex.supervisor.employee;

import com.welvavex.supervisor.employee.common.GsonPathPoints;
import com.welvavex.supervisor.employee.common.OrgHierarchyResult;
import com.welvavex.supervisor.employee.db.Organization;

import java.util.ArrayList;

/**
 * Employee, organization and path lookups of the supervisor screens; ServerEmployeeAPI implements
 * them with server calls.
 */
public interface EmployeeAPI {

	ResourceIdentities getEmployeeList(int maxRows, int startRange,
			ArrayList<Organization> organizations, String filterValue);

	ArrayList<GsonEmployee> getClosestEmployeeList(double latitude, double longitude,
			int radius, boolean isRoadDistance, ArrayList<Organization> organizations,
			String filterValue);

	/**
	 * The only lookup here that declares a checked exception, so callers must catch or propagate
	 * it.
	 */
	ArrayList<GsonEmployee> getEmployeeDetails(long[] resourceIdArray) throws Exception;

	ArrayList<OrgHierarchyResult> getOrganizationHierarchy();

	ArrayList<GsonPathPoints> getMobilePathList(long resourceId, String startDate, String endDate);
}
