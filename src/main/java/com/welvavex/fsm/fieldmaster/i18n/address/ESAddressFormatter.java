/*
 * Spanish layout: the province is carried in the state slot as its own part after the code-city
 * pair.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * Spain: street flat, postal code city, province, country.
 */
public class ESAddressFormatter extends LineAddressFormatter {

	public ESAddressFormatter() {
		super("ES");
	}

	@Override
	protected ArrayList<AddressField> getAddressFieldSequence() {
		return changeFieldName(changeFieldName(fields("street", "flatNumber", "code", "city", "state", "country"), "state", "province"), "code", "postalCode");
	}

	@Override
	public String format(Address a) {
		// "Calle Mayor", "3", "28013", "Madrid", state "Madrid" gives "Calle Mayor 3, 28013
		// Madrid, Madrid, Spain".
		return join(", ", join(" ", a.getStreetAddress(), a.getFlatNumber()), join(" ", a.getCode(), a.getCity()), a.getState(), a.getCountry());
	}
}
