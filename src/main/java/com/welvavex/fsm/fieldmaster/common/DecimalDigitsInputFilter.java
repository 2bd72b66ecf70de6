package com.welvavex.fsm.fieldmaster.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that limits a decimal number to a number of digits before and after the decimal
 * point.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final int digitsBeforeZero;
	private final int digitsAfterZero;

	public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
		this.digitsBeforeZero = digitsBeforeZero;
		this.digitsAfterZero = digitsAfterZero;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The text as it would be after the edit.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (result.isEmpty()) {
			return null;
		}
		String pattern = "[0-9]{0," + digitsBeforeZero + "}(\\.[0-9]{0," + digitsAfterZero + "})?";
		if (result.matches(pattern)) {
			return null;
		}
		// Reject the edit and keep the old text.
		return dest.subSequence(dstart, dend);
	}
}
