/*
 * Lays out Australian addresses for entry and display, with city, state and code sharing one
 * space-separated part.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * Australia: unit, street, suburb STATE postcode, country.
 */
public class AUAddressFormatter extends LineAddressFormatter {

	public AUAddressFormatter() {
		super("AU");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(fields("flatNumber", "street", "city", "state", "code", "country"), "code", "postcode");
	}

	@Override
	public String format(Address a) {
		// With no flat, "12 Hay St", "Perth", "WA", "6000", "Australia" gives "12 Hay St, Perth WA
		// 6000, Australia".
		return join(", ", a.getFlatNumber(), a.getStreetAddress(), join(" ", a.getCity(), a.getState(), a.getCode()), a.getCountry());
	}
}
