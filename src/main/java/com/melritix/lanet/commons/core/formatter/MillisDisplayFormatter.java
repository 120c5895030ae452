package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;

import java.util.Formatter;
import java.util.Locale;

/**
 * Takes a double representing time in millisec and returns the string
 * representation of that value in ms or sec. if the number is less than 1 ms it
 * returns "< 1 ms" if displayNumbersLessThanOne is set to false, or displays
 * the formatted number if it's set to true.
 */
public class MillisDisplayFormatter implements DisplayFormatter {

	private final boolean displayNumbersLessThanOne;
	private final String formatString;

	public MillisDisplayFormatter() {
		this.displayNumbersLessThanOne = true;
		this.formatString = "%.0f";
	}

	public MillisDisplayFormatter(final boolean displayNumbersLessThanOne, final String formatString) {
		ValidationUtils.checkEmptyString(formatString);
		this.displayNumbersLessThanOne = displayNumbersLessThanOne;
		this.formatString = formatString;
	}

	@Override
	public String getDisplayString(Object value, final Locale locale) {
		// Only Double, Long and Float get the zero, seconds and below-one handling; other Number
		// types such as Integer go straight to formatting with " ms".
		if (value instanceof Number) {
			String suffix = " ms";
			if (value instanceof Double) {
				double val = ((Number) value).doubleValue();
				// display the number any way if the value is zero.
				if (val == 0) {
					return "0" + suffix;
				}
				boolean isLessThanOne = true;
				// Values of 1000 ms or more are shown in seconds, e.g. 2500.0 becomes 2.5 with "
				// s". value is replaced so the scaled number is what gets formatted.
				if (val >= 1000) {
					val = val / 1000.0;
					suffix = " s";
					value = val;
					isLessThanOne = false;
				}
				// Negative values are also below one, so they take this branch too.
				if (val < 1 && isLessThanOne) {
					if (displayNumbersLessThanOne) {
						// the double is expressed in ms so if it's less than one
						// never display it as undefined give at least the number
						return getFormattedNumber(value, formatString) + suffix;
					} else {
						return "< 1" + suffix;
					}
				}

			} else if (value instanceof Long) {
				// The long is widened to double, so a value of 1000 or more is formatted as a
				// Double with formatString, not as a whole long.
				double val = ((Number) value).longValue();
				// display the number any way if the value is zero.
				if (val == 0) {
					return "0" + suffix;
				}
				boolean isLessThanOne = true;
				if (val >= 1000) {
					val = val / 1000.0;
					suffix = " s";
					value = val;
					isLessThanOne = false;
				}
				if (val < 1 && isLessThanOne) {
					if (displayNumbersLessThanOne) {
						// the double is expressed in ms so if it's less than one
						// never display it as undefined give at least the number
						return getFormattedNumber(value, formatString) + suffix;
					} else {
						return "< 1" + suffix;
					}
				}
			} else if (value instanceof Float) {
				float val = ((Number) value).floatValue();
				// display the number any way if the value is zero.
				if (val == 0) {
					return "0" + suffix;
				}
				boolean isLessThanOne = true;
				if (val >= 1000) {
					val = val / 1000.0f;
					suffix = " s";
					value = val;
					isLessThanOne = false;
				}
				if (val < 1 && isLessThanOne) {
					if (displayNumbersLessThanOne) {
						// the double is expressed in ms so if it's less than one
						// never display it as undefined give at least the number
						return getFormattedNumber(value, formatString) + suffix;
					} else {
						return "< 1" + suffix;
					}
				}
			}
			return getFormattedNumber(value, formatString) + suffix;
		} else {
			return "-";
		}
	}

	/**
	 * Removes trailing digits if it's double or float, Long goes through
	 * unchanged.
	 */
	private static String getFormattedNumber(final Object value, final String formatString) {
		// The number is formatted with formatString; if the result parses as a whole number
		// ("%.0f" turns 1234.4 into "1234"), grouping commas are added. Otherwise the text, e.g.
		// "2.50", is returned as is.
		if ((value instanceof Double) || (value instanceof Float)) {
			long number = 0;
			Formatter formatter = new Formatter();
			formatter.format(formatString, value);
			try {
				number = Long.parseLong(formatter.toString());
			} catch (NumberFormatException nfe) {
				return formatter.toString();
			}
			return NFFormats.formatIntegerCommas(number);
		} else if (value instanceof Long) {
			return NFFormats.formatIntegerCommas(Long.parseLong(value.toString()));
		}
		return value.toString();
	}
}
