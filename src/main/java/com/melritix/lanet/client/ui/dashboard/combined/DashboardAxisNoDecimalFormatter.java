package com.melritix.lanet.client.ui.dashboard.combined;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Shows axis labels as whole numbers. The int cast truncates toward zero, so -1.5 shows as -1, and
 * values beyond the int range clamp to its limits.
 */
public class DashboardAxisNoDecimalFormatter extends NumberFormat {

	/**
	 * Does not display decimal points.
	 *
	 * Example: "1.5" is displayed as "1"
	 */
	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return new StringBuffer().append((int) number);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return new StringBuffer().append(number);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		// Since we do a getFormattedValue() in the UI at present, we do not
		// need to support parse until the UI displays and axis with editable input.
		// We can perform a semantically correct conversion if need be.
		return Integer.parseInt(source);
	}

}
