/*
 * Describes equipment linked to a task through MetaInfo: identifying strings plus a Measurements
 * object.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

public class Asset {

	private String name;
	private String make;
	private String model;
	private String serialNumber;
	private Measurements measurements;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * There is no setter, so an asset built locally has null measurements and callers need to
	 * check for null.
	 */
	public Measurements getMeasurements() {
		return measurements;
	}
}
