/*
 * Formats numbers with the default-locale number format, showing exactly the configured count of
 * fraction digits. Null maps to the configured null-value string.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.ValidationUtils;

import java.text.NumberFormat;

public class NumberToStringParser implements ToStringParser<Comparable<Number>> {
	private final String nullValueString;
	private final NumberFormat format;

	public NumberToStringParser(int significantDigits, boolean useGrouping, String nullValueString) {
		ValidationUtils.checkNull(nullValueString);

		this.nullValueString = nullValueString;
		this.format = NumberFormat.getNumberInstance();
		this.format.setGroupingUsed(useGrouping);
		// Setting both bounds to one value fixes the fraction: with 2 and grouping on, 1234.5
		// prints as 1,234.50 in an English locale.
		this.format.setMinimumFractionDigits(significantDigits);
		this.format.setMaximumFractionDigits(significantDigits);
	}

	@Override
	public String getNullValueString() {
		return this.nullValueString;
	}

	@Override
	public String parse(Comparable<Number> value) throws Exception {
		if (value != null) {
			return this.format.format(value);
		}
		return getNullValueString();
	}
}
