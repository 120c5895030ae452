/*
 * Default formatter whose three hooks return their input unchanged, so subclasses override only
 * the ones they need.
 */
package com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.InterfaceType;

class GenericInterfaceNameFormatter implements CustomInterfaceNameFormatter {

	@Override
	public String extractSubinterfaceName(VendorProduct product, String subifName) {
		return subifName;
	}

	@Override
	public String extractAtmName(VendorProduct product, String ifName) {
		return ifName;
	}

	@Override
	public String shortenInterfaceName(VendorProduct product, String longInterfaceName) {
		return longInterfaceName;
	}

	@Override
	public String getFormattedInterfaceName(VendorProduct product, InterfaceType interfaceType, String rawInterfaceName) {
		ValidationUtils.checkNull(interfaceType);
		ValidationUtils.checkNull(rawInterfaceName);
		// Shortening always runs first. Then L2_VLAN names go through subinterface trimming and
		// AAL5 names through ATM trimming, while other types keep the shortened name. Each step
		// calls the overridable hook, so a subclass's rules apply here.
		String formattedInterfaceName = shortenInterfaceName(product, rawInterfaceName);
		if (InterfaceType.L2_VLAN.equals(interfaceType)) {
			formattedInterfaceName = extractSubinterfaceName(product, formattedInterfaceName);
		} else if (InterfaceType.AAL5.equals(interfaceType)) {
			formattedInterfaceName = extractAtmName(product, formattedInterfaceName);
		}
		return formattedInterfaceName;
	}
}
