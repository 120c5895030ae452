/*
 * Formats an FFPort field's port number with the locale's default number format. Null, other types
 * and port fields without a value give an empty string.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class PortDisplayFormatter implements DisplayFormatter {

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		// The default number instance groups digits, so port 8080 shows as "8,080" in an English
		// locale.
		final DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(locale);
		return this.formatValue(value, decimalFormat);
	}

	private String formatValue(final Object value, final DecimalFormat decimalFormat) {
		if (value == null) {
			return "";
		} else if (value instanceof FFPort) {
			FFPort port = (FFPort) value;
			Integer portValue = port.getObjectValue();
			if (portValue == null) {
				return "";
			} else {
				return decimalFormat.format(portValue);
			}
		} else {
			return "";
		}
	}
}
