/*
 * Formats packet rates with MetricSystemFormat, capped at numMaxFractionDigits fraction digits,
 * and shows the kilo prefix as 'K'. Double rates below one skip the metric format. They are
 * rounded HALF_UP to one significant digit, or to a whole number when overrideScale is set.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.text.MetricSystemFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class PacketRateDisplayFormatter implements DisplayFormatter {

	private static final long serialVersionUID = 1L;

	private final int numMaxFractionDigits;

	private final boolean overrideScale;

	public PacketRateDisplayFormatter(final int numMaxFractionDigits) {
		this(numMaxFractionDigits, false);
	}

	public PacketRateDisplayFormatter(final int numMaxFractionDigits, final boolean overrideScale) {
		this.numMaxFractionDigits = numMaxFractionDigits;
		this.overrideScale = overrideScale;
	}

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		MetricSystemFormat metricFormat = new MetricSystemFormat("", false, null, locale);
		metricFormat.setMaximumFractionDigits(this.numMaxFractionDigits);
		return this.formatValue(value, metricFormat);
	}

	private String formatValue(final Object value, final MetricSystemFormat formatter) {
		if (value instanceof Double) {
			Double v = (Double) value;
			if (v < 1.0D) {
				BigDecimal bd1 = BigDecimal.valueOf(v.doubleValue()).stripTrailingZeros();
				int newScale;
				if (this.overrideScale) {
					// Every rate below one then rounds to a whole number; 0.6 becomes "1".
					newScale = 0;
				} else {
					// Keeps one significant digit. 0.0456 has precision 3 and scale 4, so the new
					// scale is 2 and the result is "0.05".
					newScale = 1 - bd1.precision() + bd1.scale();
				}
				BigDecimal bd2 = bd1.setScale(newScale, RoundingMode.HALF_UP);
				return bd2.toPlainString();
			}
		}
		// Non-Double values and doubles of at least one take the metric path.
		return formatter.format(value).replace('k', 'K');
	}
}
