/*
 * Input filter that judges each edit by the whole text it would produce.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that allows a number with at most two decimals.
 */
public class TwoDeciInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// Both digit runs may be empty, so "12.34" and "." pass, while "12.345" is rejected.
		if (result.isEmpty() || result.matches("[0-9]*(\\.[0-9]{0,2})?")) {
			return null;
		}
		return dest.subSequence(dstart, dend);
	}
}
