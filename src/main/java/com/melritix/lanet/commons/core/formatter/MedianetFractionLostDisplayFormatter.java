/*
 * Formats an FFMedianetFractionLost field as a two-decimal percentage, so 0.5 becomes "0.50%".
 * Other inputs, fields flagged invalid and fields without a value give "N/A".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetFractionLost;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * This class displays a percentage, ie. the value 1.0 results in 1.00%.
 */
public class MedianetFractionLostDisplayFormatter implements DisplayFormatter {

	private final static DecimalFormat FORMAT = new DecimalFormat("0.00");

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		if (value instanceof FFMedianetFractionLost) {
			FFMedianetFractionLost fractionLostValue = (FFMedianetFractionLost) value;
			Double percentage = fractionLostValue.getObjectValue();
			// The invalid flag is checked first, so an invalid field shows "N/A" even when it
			// holds a number.
			if (fractionLostValue.isInvalid()) {
				return "N/A";
			} else if (percentage != null) {
				// DecimalFormat is not thread-safe, so the one static instance is locked while
				// formatting.
				synchronized (FORMAT) {
					return FORMAT.format(percentage) + "%";
				}
			} else {
				return "N/A";
			}
		} else {
			return "N/A";
		}
	}
}
