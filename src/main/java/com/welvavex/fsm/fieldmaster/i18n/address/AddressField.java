package com.welvavex.fsm.fieldmaster.i18n.address;

import com.welvavex.fsm.fieldmaster.i18n.ResourceManager;

/**
 * One field of a country's address layout, named by its key ("street", "city", "postcode" ...).
 */
public class AddressField {

	private String key;

	public AddressField(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The field's name in the device language (message "address.<key>"), or the key itself.
	 */
	public String getLocalizedName() {
		String name = ResourceManager.getInstance().getMessage("address." + key);
		return name != null ? name : key;
	}
}
