/*
 * New Zealand layout: the county slot carries the suburb, placed before the city-postcode pair.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * New Zealand: flat, street, suburb, city postcode, country.
 */
public class NZAddressFormatter extends LineAddressFormatter {

	public NZAddressFormatter() {
		super("NZ");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(fields("flatNumber", "street", "county", "city", "code", "country"), "code", "postcode");
	}

	@Override
	public String format(Address a) {
		// "Ponsonby", "Auckland", "1011" gives "..., Ponsonby, Auckland 1011, New Zealand".
		return join(", ", a.getFlatNumber(), a.getStreetAddress(), a.getCounty(), join(" ", a.getCity(), a.getCode()), a.getCountry());
	}
}
