/*
 * Renders the MAC address held by an FFMacAddress field in the MacAddress.Format fixed at
 * construction. Any other input, null, or a field without an address gives "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMacAddress;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Locale;

public class MacAddressDisplayFormatter implements DisplayFormatter {

	private final MacAddress.Format format;

	public MacAddressDisplayFormatter() {
		// With no format given, the DOT format is used.
		this(MacAddress.Format.DOT);
	}

	public MacAddressDisplayFormatter(final MacAddress.Format format) {
		ValidationUtils.checkNull(format);
		this.format = format;
	}

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		// Null and non-FFMacAddress values fall through to the same "-" used for an empty field.
		if (value != null && value instanceof FFMacAddress) {
			FFMacAddress ffMacAddress = (FFMacAddress) value;
			MacAddress macAddress = ffMacAddress.getObjectValue();
			if (macAddress != null) {
				return macAddress.format(this.format);
			} else {
				return "-";
			}
		}
		return "-";
	}
}
