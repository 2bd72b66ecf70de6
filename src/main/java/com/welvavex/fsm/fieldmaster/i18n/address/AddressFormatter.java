/*
 * Chooses and caches a country-specific address formatter. getInstance maps an incoming country
 * name to a two-letter code, falling back to "US", then returns the cached instance for that code
 * or creates one by reflection from the class name in the lookup table. Subclasses supply the
 * ordered address fields and the formatting. The base class turns those fields into localized
 * names and offers a helper that renames field keys.
 */
package com.welvavex.fsm.fieldmaster.i18n.address;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for localized address formatter
 * 
 * 
 */
public abstract class AddressFormatter {

	/**
	 * Maps a two-letter code to a class name; each named class must have a public no-argument
	 * constructor for createInstance.
	 */
	private static Map<String, String> lookup = new HashMap<String, String>();

	/**
	 * One formatter per code, filled lazily by getInstance and shared by all callers.
	 */
	private static Map<String, AddressFormatter> cache = new HashMap<String, AddressFormatter>();
	static {
		lookup.put("US", "com.welvavex.fsm.fieldmaster.i18n.address.USAddressFormatter");
		lookup.put("CA", "com.welvavex.fsm.fieldmaster.i18n.address.CAAddressFormatter");
		lookup.put("GB", "com.welvavex.fsm.fieldmaster.i18n.address.UKAddressFormatter");
		lookup.put("IE", "com.welvavex.fsm.fieldmaster.i18n.address.IEAddressFormatter");
		lookup.put("AU", "com.welvavex.fsm.fieldmaster.i18n.address.AUAddressFormatter");
		lookup.put("NZ", "com.welvavex.fsm.fieldmaster.i18n.address.NZAddressFormatter");
		lookup.put("ES", "com.welvavex.fsm.fieldmaster.i18n.address.ESAddressFormatter");
		lookup.put("DE", "com.welvavex.fsm.fieldmaster.i18n.address.DEAddressFormatter");
		lookup.put("IN", "com.welvavex.fsm.fieldmaster.i18n.address.INAddressFormatter");
	}

	private String countryCode;

	protected AddressFormatter(String countryCode) {
		this.countryCode = countryCode;
	}

	public static AddressFormatter getInstance(String countryCode) {
		Log.d("library", "countryCode before" + countryCode);
		// Only the four full English names below are matched, ignoring case. Null, other names and
		// inputs that are already codes, such as "GB", all fall to "US".
		if (countryCode == null || "UNITED STATES".equalsIgnoreCase(countryCode)) {
			countryCode = "US";
		} else if ("UNITED KINGDOM".equalsIgnoreCase(countryCode)) {
			countryCode = "GB";
		} else if ("INDIA".equalsIgnoreCase(countryCode)) {
			countryCode = "IN";
		} else if ("AUSTRALIA".equalsIgnoreCase(countryCode)) {
			countryCode = "AU";
		} else {
			countryCode = "US";
		}

		Log.d("library", "countryCode" + countryCode);
		AddressFormatter instance = cache.get(countryCode);
		if (instance == null) {
			instance = createInstance(countryCode);
			// Stored so later calls for the same code return this same object.
			cache.put(countryCode, instance);
		}

		Log.d("library", "getInstance Addressformatter" + instance);
		return instance;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Keeps the subclass's field order and replaces each field with its localized name.
	 */
	public ArrayList<String> getLocalizedAddressFieldNameSequence() {
		ArrayList<String> localizedAddressFieldNameSequence = new ArrayList<String>();
		ArrayList<AddressField> addressFieldSequence = getAddressFieldSequence();
		for (AddressField addressField : addressFieldSequence) {
			localizedAddressFieldNameSequence.add(addressField.getLocalizedName());
		}
		return localizedAddressFieldNameSequence;
	}

	protected abstract ArrayList<AddressField> getAddressFieldSequence();

	public abstract String format(Address address);

	/**
	 * Renames every field whose key equals currentFieldKey, changing the same AddressField objects
	 * in place, so the caller's list sees the new keys too. The returned list holds those same
	 * objects in the same order.
	 */
	protected ArrayList<AddressField> changeFieldName(ArrayList<AddressField> addressFieldSequence, String currentFieldKey, String desiredFieldKey) {
		ArrayList<AddressField> tmp = new ArrayList<AddressField>();

		for (AddressField addressField : addressFieldSequence) {
			if (addressField.getKey().equals(currentFieldKey)) {
				addressField.setKey(desiredFieldKey);
			}
			tmp.add(addressField);
		}

		return tmp;
	}

	/**
	 * Resolves the class for the code and uses the "US" entry when the code is absent. A failure
	 * in either step is printed and leaves the result null.
	 */
	private static AddressFormatter createInstance(String countryCode) {
		Log.d("library", "createInstance:" + countryCode);
		AddressFormatter instance = null;
		Class<?> instanceClass = null;
		try {
			if (lookup.containsKey(countryCode)) {
				String classPath = lookup.get(countryCode);
				instanceClass = Class.forName(classPath);
			} else {
				String classPath = lookup.get("US");
				instanceClass = Class.forName(classPath);
			}
			Log.d("library", "Class:" + instanceClass.getCanonicalName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			// getConstructor finds only a public no-argument constructor.
			Constructor<?> constructor = instanceClass.getConstructor();
			Log.d("library", "constructor:" + constructor);
			instance = (AddressFormatter) constructor.newInstance();
			Log.d("library", "instance:" + instance);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return instance;
	}

}
