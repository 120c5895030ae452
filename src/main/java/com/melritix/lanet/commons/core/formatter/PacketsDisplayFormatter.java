package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.text.MetricSystemFormat;

import java.util.Locale;

/**
 * This DisplayFormatter returns a String with the numbers of packets, keeping
 * at most N fraction digits and adding the metric unit.
 */
public class PacketsDisplayFormatter implements DisplayFormatter {

	private static final long serialVersionUID = 1L;

	private final int numMaxFractionDigits;

	public PacketsDisplayFormatter(final int numMaxFractionDigits) {
		this.numMaxFractionDigits = numMaxFractionDigits;
	}

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		MetricSystemFormat metricFormat = new MetricSystemFormat("", false, null, locale);
		metricFormat.setMaximumFractionDigits(this.numMaxFractionDigits);
		// Every lowercase 'k' in the formatted text is upper-cased, so the thousands prefix
		// appears as "K".
		return metricFormat.format(value).replace('k', 'K');
	}

}
