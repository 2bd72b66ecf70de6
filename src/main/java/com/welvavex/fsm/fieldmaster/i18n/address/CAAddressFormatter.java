/*
 * Canadian layout: the state slot carries the province and shares one space-separated part with
 * the code.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * Canada: street, city, province postal code, country.
 */
public class CAAddressFormatter extends LineAddressFormatter {

	public CAAddressFormatter() {
		super("CA");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(changeFieldName(fields("flatNumber", "street", "city", "state", "code", "country"), "state", "province"), "code", "postalCode");
	}

	@Override
	public String format(Address a) {
		// "1 Main St", "Ottawa", "ON", "K1A 0B1", "Canada" with no flat gives "1 Main St, Ottawa,
		// ON K1A 0B1, Canada".
		return join(", ", a.getFlatNumber(), a.getStreetAddress(), a.getCity(), join(" ", a.getState(), a.getCode()), a.getCountry());
	}
}
