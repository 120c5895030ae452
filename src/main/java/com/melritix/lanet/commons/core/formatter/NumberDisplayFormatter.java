/*
 * Formats numbers for display with the locale's number format and the "#,###" pattern, which
 * groups digits and rounds away fractions. Zero doubles and floats show as "0", and values below
 * one show as "< 1" unless displayNumbersLessThanOne is set; non-numbers show as "-". An overload
 * formats with an explicit number of decimals, and a static helper prints a double with trailing
 * digits.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.ValidationUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.Locale;

public class NumberDisplayFormatter implements DisplayFormatter {

	private final boolean displayNumbersLessThanOne;

	private final String formatString;

	/**
	 * No fraction digits, so 1234.6 shows as "1,235" in an English locale.
	 */
	private final String DEFAULT_PATTERN = "#,###";

	public NumberDisplayFormatter() {
		this.displayNumbersLessThanOne = false;
		this.formatString = "%.0f";
	}

	public NumberDisplayFormatter(final boolean displayNumbersLessThanOne, final String formatString, final String decimalFormatString) {
		ValidationUtils.checkEmptyString(formatString);
		this.displayNumbersLessThanOne = displayNumbersLessThanOne;
		this.formatString = formatString;
	}

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		// A new DecimalFormat is built per call, so no format state carries over between calls or
		// locales.
		final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		decimalFormat.applyPattern(DEFAULT_PATTERN);
		return this.formatValue(value, decimalFormat);
	}

	private String formatValue(final Object value, final DecimalFormat decimalFormat) {
		// Non-numbers, including null, return "-". Integer and Long skip the zero and below-one
		// checks and go straight to the decimal format.
		if (value instanceof Number) {
			if (value instanceof Double) {
				if (((Number) value).doubleValue() == 0) {
					return "0";
				} else if (((Number) value).doubleValue() < 1) {
					// Only when this flag is set does the "#,###" pattern format a value such as
					// 0.4, rounding it.
					if (this.displayNumbersLessThanOne) {
						return this.getFormattedNumber(value, decimalFormat);
					} else {
						return "< 1";
					}
				}
			} else if (value instanceof Float) {
				if (((Number) value).floatValue() == 0) {
					return "0";
				} else if (((Number) value).floatValue() < 1) {
					if (this.displayNumbersLessThanOne) {
						return this.getFormattedNumber(value, decimalFormat);
					} else {
						return "< 1";
					}
				}
			}
		} else {
			return "-";
		}

		return this.getFormattedNumber(value, decimalFormat);
	}

	/**
	 * Formats the value with the given decimal format; if that fails, doubles
	 * and floats are formatted with the format string, other values go through
	 * unchanged.
	 */
	private String getFormattedNumber(final Object value, final DecimalFormat decimalFormat) {
		// The format-string fallback runs only if the decimal format throws NumberFormatException.
		try {
			return decimalFormat.format(value);
		} catch (NumberFormatException nfe) {
			if ((value instanceof Double) || (value instanceof Float)) {
				Formatter formatter = new Formatter();
				formatter.format(this.formatString, value);
				final String output = formatter.toString();
				formatter.close();
				return output;
			}
			return value.toString();
		}
	}

	/**
	 * Gives doubles and floats exactly precision decimals in the locale's style; precision 2 turns
	 * 3.14159 into "3.14". Longs get locale grouping, and other numbers use toString.
	 */
	public String getDisplayString(final Object value, final int precision, final Locale locale) {
		if (value instanceof Number) {
			if ((value instanceof Double) || (value instanceof Float)) {
				Formatter formatter = new Formatter();
				formatter.format(locale, "%." + precision + "f", value);
				final String output = formatter.toString();
				formatter.close();
				return output;
			} else if (value instanceof Long) {
				long number = ((Long) value).longValue();
				final DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
				return df.format(number);
			}
			return value.toString();
		}
		return "-";
	}

	public static String getNumberWithTrailingDigitsString(final double number, final int decimalPlaces) {
		final String FORMAT = "%,." + decimalPlaces + "f";
		String beautifiedString;

		// Values below 0.01, negatives included, keep decimalPlaces significant digits. For
		// 0.000123456 with 2 places, precision 6 and scale 9 give new scale 5, so the result is
		// "0.00012".
		if ((number < 0.01) && (number != 0)) {
			BigDecimal beforeTruncate = BigDecimal.valueOf(number);
			int newScale = decimalPlaces - beforeTruncate.precision() + beforeTruncate.scale();
			BigDecimal afterTruncate = beforeTruncate.setScale(newScale, RoundingMode.HALF_UP);
			beautifiedString = afterTruncate.toPlainString();
		} else if (number == (long) number) {
			beautifiedString = String.valueOf((long) number);
		} else {
			beautifiedString = String.format(FORMAT, number);
		}
		return beautifiedString;
	}
}
