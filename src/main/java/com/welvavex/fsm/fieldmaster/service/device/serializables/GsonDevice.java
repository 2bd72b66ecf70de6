/*
 * Holds one parsed vehicle entry and has no setters, so only Gson fills it. The field names act as
 * the JSON keys, and the timezone and serial number sit inside the attributes of each appFamily
 * entry.
 */
package com.welvavex.fsm.fieldmaster.service.device.serializables;

import java.util.List;

/**
 * Gson target of one "vehicles" entry of the vehicles REST service.
 */
public class GsonDevice {

	private String tId;
	private List<AppFamily> appFamily;

	public String gettId() {
		return tId;
	}

	public List<AppFamily> getAppFamily() {
		return appFamily;
	}

	@Override
	public String toString() {
		return "GsonDevice [tId=" + tId + "]";
	}

	public static class AppFamily {

		private Attributes attributes;

		public Attributes getAttributes() {
			return attributes;
		}

		public static class Attributes {

			private String timezone;
			private String serialNumber;

			public String getTimezone() {
				return timezone;
			}

			public String getSerialNumber() {
				return serialNumber;
			}
		}
	}
}
