/*
 * US layout: state and code form one space-separated part, so "IL" and "62701" print as "IL
 * 62701".
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * United States: street, city, state ZIP, country.
 */
public class USAddressFormatter extends LineAddressFormatter {

	public USAddressFormatter() {
		super("US");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(fields("flatNumber", "street", "city", "state", "code", "country"), "code", "zip");
	}

	@Override
	public String format(Address a) {
		// A blank or literal "null" state leaves the ZIP alone: "Springfield, 62701, USA".
		return join(", ", a.getFlatNumber(), a.getStreetAddress(), a.getCity(), join(" ", a.getState(), a.getCode()), a.getCountry());
	}
}
