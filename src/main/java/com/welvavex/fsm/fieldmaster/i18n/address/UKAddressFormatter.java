/*
 * British layout: each part stands alone between commas, and GB is the code passed to the base
 * class.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * United Kingdom: flat, street, town, county, postcode, country.
 */
public class UKAddressFormatter extends LineAddressFormatter {

	public UKAddressFormatter() {
		super("GB");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(fields("flatNumber", "street", "city", "county", "code", "country"), "code", "postcode");
	}

	@Override
	public String format(Address a) {
		// With no flat and county: "1 High St, York, YO1 7HH, United Kingdom".
		return join(", ", a.getFlatNumber(), a.getStreetAddress(), a.getCity(), a.getCounty(), a.getCode(), a.getCountry());
	}
}
