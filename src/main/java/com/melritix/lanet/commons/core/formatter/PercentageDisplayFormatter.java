package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.util.Locale;

public class PercentageDisplayFormatter implements DisplayFormatter {

	private int significantFigures;

	public PercentageDisplayFormatter() {
		this(3);
	}

	public PercentageDisplayFormatter(final int significantFigures) {
		this.significantFigures = significantFigures;
	}

	/**
	 * Converts an object to its displayable representation as a percentage.
	 *
	 * @param value object to convert
	 * @return the input, followed by a percent sign if the input is not -1.
	 * Returns the empty string for any input with value -1 or for null.
	 */
	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		if (value == null) {
			return "";
		} else if (value instanceof Number) {
			// Only -1 is treated as "no value" and prints "". Floats and doubles use
			// significantFigures as the count of decimal places, so 12.5 with the default 3 gives
			// "12.500%". Other numbers append "%" to toString.
			if ((value instanceof Integer) && (((Integer) value).intValue() == -1)) {
				return "";
			} else if ((value instanceof Long) && (((Long) value).longValue() == -1)) {
				return "";
			} else if (value instanceof Float) {
				if (((Float) value).floatValue() == -1.0f) {
					return "";
				} else {
					return String.format("%." + this.significantFigures + "f%%", ((Number) value).doubleValue());
				}
			} else if (value instanceof Double) {
				if (((Double) value).doubleValue() == -1.0D) {
					return "";
				} else {
					return String.format("%." + this.significantFigures + "f%%", ((Number) value).doubleValue());
				}
			} else {
				return value.toString() + "%";
			}
		} else if (value instanceof FlexFlowFieldValue) {
			FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
			Object objectValue = ffValue.getObjectValue();
			if (objectValue != null) {
				return this.getDisplayString(objectValue, locale);
			}
		}
		return value.toString();
	}
}
