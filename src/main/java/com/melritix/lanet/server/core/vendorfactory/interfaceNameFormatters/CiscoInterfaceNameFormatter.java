/*
 * Cisco-specific name rules: long ASA names are reduced to their quoted part, and subinterface and
 * ATM names are trimmed to the parent unless the product model contains "ciscoasa".
 */
package com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CiscoInterfaceNameFormatter extends GenericInterfaceNameFormatter {

	/**
	 * Prefix of long ASA interface names. Example:
	 * "Adaptive Security Appliance 'Inside' Interface"
	 */
	private static final String ASA_INTERFACE = "Adaptive Security Appliance";
	/**
	 * Group 1 is greedy and runs to the last quote, so "Adaptive Security Appliance 'a'b' x" gives
	 * "a'b".
	 */
	private static final Pattern ASA_INTERFACE_PATTERN = Pattern.compile("^" + ASA_INTERFACE + " +'(.*)'.*");

	@Override
	public String extractSubinterfaceName(VendorProduct product, String subifName) {
		ValidationUtils.checkNull(subifName);

		int position;

		if (isAsa(product))
			return subifName;

		// manage port.xxx, virtual.xxx, cdma.xxx, GE... xxx
		String lowerCase = subifName.toLowerCase();
		// Prefixes match case-insensitively here. Names that split into three or more parts are
		// cut at the last hyphen: "GE0-1-100" splits into 3 parts and gives "GE0-1", while "GE0-1"
		// has 2 parts and stays whole.
		if (lowerCase.startsWith("port") || lowerCase.startsWith("virtual") || lowerCase.startsWith("cdma")
				|| lowerCase.startsWith("ge") || lowerCase.startsWith("bundle")) {
			String newIfName[] = subifName.split("-");
			if (newIfName.length < 3)
				return subifName;

			int posLastHyphen = subifName.lastIndexOf("-");
			if (posLastHyphen == -1)
				return subifName;

			return subifName.substring(0, posLastHyphen);
		}

		// These prefixes hold two hyphens themselves, so four parts are needed:
		// "Embedded-Service-Engine0/0-5" gives "Embedded-Service-Engine0/0".
		if (lowerCase.startsWith("integrated-service-engine") || lowerCase.startsWith("embedded-service-engine")) {
			String newIfName[] = subifName.split("-");
			if (newIfName.length < 4)
				return subifName;

			int posLastHyphen = subifName.lastIndexOf("-");
			if (posLastHyphen == -1)
				return subifName;

			return subifName.substring(0, posLastHyphen);
		}

		// Other names are cut at the first hyphen, so "Fa0/1-100" gives "Fa0/1".
		if ((position = subifName.indexOf("-")) == -1)
			return subifName;

		return subifName.substring(0, position);

	}

	/**
	 *
	 * Extract the ifName for ATM interfaces: everything from the first hyphen on is cut off, e.g. "ATM1/11-0.0"
	 * becomes "ATM1/11"
	 * 
	 */
	@Override
	public String extractAtmName(VendorProduct product, String ifName) {
		ValidationUtils.checkNull(ifName);

		if (isAsa(product))
			return ifName;

		int position;

		if ((position = ifName.indexOf("-")) == -1)
			return ifName;

		return ifName.substring(0, position);

	}

	@Override
	public String shortenInterfaceName(VendorProduct product, String longInterfaceName) {
		if (longInterfaceName == null)
			return longInterfaceName;

		Matcher matcher = ASA_INTERFACE_PATTERN.matcher(longInterfaceName);

		// Only a full match shortens, and the product is not consulted, so this applies to any
		// model.
		if (matcher.matches())
			return matcher.group(1);

		return longInterfaceName;
	}
	
	private boolean isAsa(VendorProduct product) {
		return product.getModel().toLowerCase().contains("ciscoasa");
	}

}
