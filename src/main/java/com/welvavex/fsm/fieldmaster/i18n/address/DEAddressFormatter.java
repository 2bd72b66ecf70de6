/*
 * German layout: the number follows the street, and the code precedes the city, each pair joined
 * by a space.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * Germany: street house number, postal code city, country.
 */
public class DEAddressFormatter extends LineAddressFormatter {

	public DEAddressFormatter() {
		super("DE");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(fields("street", "flatNumber", "code", "city", "country"), "code", "postalCode");
	}

	@Override
	public String format(Address a) {
		// "Hauptstr.", "5", "10115", "Berlin", "Germany" gives "Hauptstr. 5, 10115 Berlin,
		// Germany".
		return join(", ", join(" ", a.getStreetAddress(), a.getFlatNumber()), join(" ", a.getCode(), a.getCity()), a.getCountry());
	}
}
