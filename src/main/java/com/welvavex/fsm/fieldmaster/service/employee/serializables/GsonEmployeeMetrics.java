package com.welvavex.fsm.fieldmaster.service.employee.serializables;

import java.io.Serializable;

/**
 * Gson target of one "employees" entry of the employee metrics service; only the driver-safety
 * metrics are mapped. Serializable, as it travels in a Bundle and is stored locally.
 */
public class GsonEmployeeMetrics implements Serializable {

	private static final long serialVersionUID = 1L;

	private Metrics metrics;

	public Metrics getMetrics() {
		return metrics;
	}

	public static class Metrics implements Serializable {

		private static final long serialVersionUID = 1L;

		private DriverSafety driverSafety;

		public DriverSafety getDriverSafety() {
			return driverSafety;
		}
	}

	public static class DriverSafety implements Serializable {

		private static final long serialVersionUID = 1L;

		private GsonDriverSafetySummary summary;
		private GsonDriverSafetyDetail[] detail;

		public GsonDriverSafetySummary getSummary() {
			return summary;
		}

		public GsonDriverSafetyDetail[] getDetail() {
			return detail;
		}
	}
}
