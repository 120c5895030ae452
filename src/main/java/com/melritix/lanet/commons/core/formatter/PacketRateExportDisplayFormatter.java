package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPacketRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakPacketRate;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * A PacketRateDisplayFormatter for export purposes.
 * Meant to output a plain old number, as opposed to the PacketRateDisplayFormatter
 * which outputs a number with a metric unit.
 */
public class PacketRateExportDisplayFormatter implements DisplayFormatter {

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		if (value != null) {
			// Plain rates print Double.toString, e.g. "12.5". Peak rates are rounded half up to a
			// whole number, so 12.5 gives "13". Null or invalid values fall through to "-".
			if (value instanceof FFPacketRate) {
				FFPacketRate ffPacketRate = (FFPacketRate) value;
				Double packetRate = ffPacketRate.getObjectValue();
				if (packetRate != null) {
					return packetRate.toString();
				} else {
					return "-";
				}
			} else if (value instanceof FFPeakPacketRate) {
				FFPeakPacketRate ffPacketRate = (FFPeakPacketRate) value;
				if (!ffPacketRate.isInvalid()) {
					Double packetRate = ffPacketRate.getObjectValue();
					if (packetRate != null) {
						long roundedValue = Math.round(packetRate.doubleValue());
						return String.valueOf(roundedValue);
					}
				}
			} else if (value instanceof FFDefaultIntegerValue) {
				FFDefaultIntegerValue defaultIntegerValue = (FFDefaultIntegerValue) value;
				if (!defaultIntegerValue.isInvalid()) {
					// A stored 12340 prints "12.34". The division is done in float, so very large
					// stored values lose precision.
					long packetRateMultiplied = defaultIntegerValue.getUnsignedValue();
					// The stored value is the packet rate multiplied by 1000.
					return new DecimalFormat("##0.00").format(packetRateMultiplied / 1000F);
				}
			}
		}
		// Also reached for null input and for any type not handled above.
		return "-";
	}
}
