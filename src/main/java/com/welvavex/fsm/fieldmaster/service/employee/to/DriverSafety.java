package com.welvavex.fsm.fieldmaster.service.employee.to;

import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonEmployeeMetrics;

import java.util.Date;

/**
 * The stored driver-safety metrics of one employee and period, with the time they were fetched.
 */
public class DriverSafety {

	private final GsonEmployeeMetrics empMetrics;
	private final Date lastUpdatedDate;

	public DriverSafety(GsonEmployeeMetrics empMetrics, Date lastUpdatedDate) {
		this.empMetrics = empMetrics;
		this.lastUpdatedDate = lastUpdatedDate;
	}

	public GsonEmployeeMetrics getEmpMetrics() {
		return empMetrics;
	}

	public Date getLastUpdatedDate() {
		return lastUpdatedDate;
	}
}
