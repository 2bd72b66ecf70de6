package com.welvavex.fsm.fieldmaster.i18n.address;

import java.util.ArrayList;

/**
 * Shared helpers of the country formatters: an address is shown on one line, its parts in the
 * country's order, empty parts left out.
 */
abstract class LineAddressFormatter extends AddressFormatter {

	protected LineAddressFormatter(String countryCode) {
		super(countryCode);
	}

	/**
	 * Joins the non-empty parts with the separator.
	 */
	protected static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.trim().isEmpty() || "null".equalsIgnoreCase(part.trim())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part.trim());
		}
		return sb.toString();
	}

	/**
	 * Fields in the given key order.
	 */
	protected static ArrayList<AddressField> fields(String... keys) {
		ArrayList<AddressField> sequence = new ArrayList<AddressField>();
		for (String key : keys) {
			sequence.add(new AddressField(key));
		}
		return sequence;
	}
}
