/*
 * Indian layout: the city and PIN are joined by " - ", then state and country follow.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * India: flat, street, city - PIN, state, country.
 */
public class INAddressFormatter extends LineAddressFormatter {

	public INAddressFormatter() {
		super("IN");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(fields("flatNumber", "street", "city", "code", "state", "country"), "code", "pin");
	}

	@Override
	public String format(Address a) {
		// "Pune" with code "411001" gives "Pune - 411001"; a blank code leaves just "Pune".
		return join(", ", a.getFlatNumber(), a.getStreetAddress(), join(" - ", a.getCity(), a.getCode()), a.getState(), a.getCountry());
	}
}
