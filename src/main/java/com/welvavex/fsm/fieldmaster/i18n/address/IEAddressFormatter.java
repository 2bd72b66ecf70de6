/*
 * Irish layout: every part, county and Eircode included, stands alone between commas.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * Ireland: flat, street, town, county, Eircode, country.
 */
public class IEAddressFormatter extends LineAddressFormatter {

	public IEAddressFormatter() {
		super("IE");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(fields("flatNumber", "street", "city", "county", "code", "country"), "code", "eircode");
	}

	@Override
	public String format(Address a) {
		// A missing flat and county vanish with their commas: "Main St, Cork, T12 X123, Ireland".
		return join(", ", a.getFlatNumber(), a.getStreetAddress(), a.getCity(), a.getCounty(), a.getCode(), a.getCountry());
	}
}
