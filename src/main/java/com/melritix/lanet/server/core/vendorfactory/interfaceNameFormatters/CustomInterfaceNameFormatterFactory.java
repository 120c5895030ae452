/*
 * Picks a formatter for a vendor: the names "Cisco" and "HP" match case-insensitively,
 * Vendor.UNKNOWN matches by equality, and any other vendor gets the generic pass-through; every
 * call builds a new instance.
 */
package com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters;

import com.melritix.lanet.commons.device.vendor.Vendor;

public class CustomInterfaceNameFormatterFactory {

	private CustomInterfaceNameFormatterFactory() {
	}

	public static CustomInterfaceNameFormatter getProcessorForVendor(final Vendor vendor) {

		if (vendor.getVendorName().equalsIgnoreCase("Cisco")) {
			return new CiscoInterfaceNameFormatter();
		}

		if (vendor.getVendorName().equalsIgnoreCase("HP")) {
			return new HpInterfaceNameFormatter();
		}

		if (vendor.equals(Vendor.UNKNOWN)) {
			return new UnknownVendorInterfaceNameFormatter();
		}

		return new GenericInterfaceNameFormatter();

	}

}
