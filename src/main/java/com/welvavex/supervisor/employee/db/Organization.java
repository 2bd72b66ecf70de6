package com.welvavex.supervisor.employee.db;

/**
 * An organization unit chosen as a filter for the employee searches.
 */
public class Organization {

	private long orgId;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
