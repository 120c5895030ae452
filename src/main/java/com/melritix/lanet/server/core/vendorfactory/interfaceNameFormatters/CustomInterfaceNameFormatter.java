package com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters;

import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.InterfaceType;

/**
 *
 * Vendor-specific formatting and shortening of interface names.
 * 
 */
public interface CustomInterfaceNameFormatter {

	/**
	 *
	 * Extract the name of the parent interface from a subinterface name.
	 *
	 */
	String extractSubinterfaceName(VendorProduct product, String fullSubinterfaceName);

	/**
	 *
	 * Extract the ifName for ATM interfaces.
	 * 
	 */
	String extractAtmName(VendorProduct product, String ifName);

	/**
	 * Turns a long vendor name into its short form; names with no known long form come back
	 * unchanged.
	 */
	String shortenInterfaceName(VendorProduct product, String longInterfaceName);

	/**
	 * Shortens the name, then applies the extraction that fits the interface type.
	 */
	String getFormattedInterfaceName(VendorProduct product, InterfaceType interfaceType, String rawInterfaceName);

}
