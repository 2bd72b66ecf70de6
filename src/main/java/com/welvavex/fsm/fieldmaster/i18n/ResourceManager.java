package com.welvavex.fsm.fieldmaster.i18n;

import android.content.Context;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

/**
 * Gives the localized messages (measure scales, unit names, address field names) by key. A key
 * "a.b" is the string resource "a_b", so each locale's values folder can override it.
 */
public class ResourceManager {

	private static ResourceManager instance;

	private ResourceManager() {
	}

	public static synchronized ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	/**
	 * Returns the message for the key, or null when there is none.
	 */
	public String getMessage(String key) {
		Context context = ApplicationContextProvider.getContext();
		int resId = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
		if (resId == 0) {
			return null;
		}
		return context.getString(resId);
	}
}
