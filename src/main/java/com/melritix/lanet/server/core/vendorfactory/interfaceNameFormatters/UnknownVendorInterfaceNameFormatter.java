/*
 * Subinterface trimming for an unknown vendor; it follows the Cisco rules but matches prefixes
 * case-sensitively, has no ASA exception and makes no null check.
 */
package com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters;

import com.melritix.lanet.commons.device.vendor.product.VendorProduct;

class UnknownVendorInterfaceNameFormatter extends GenericInterfaceNameFormatter {

    @Override
    public String extractSubinterfaceName(VendorProduct product, String subifName) {

        int position;

        // Prefixes are case-sensitive. Names with fewer hyphens than their prefix needs come back
        // whole. Longer ones are cut at the last hyphen.
        if (subifName.startsWith("Port") || subifName.startsWith("Virtual") || subifName.startsWith("CDMA") || subifName.startsWith("GE")) {
            String newIfName[] = subifName.split("-");
            // split drops trailing empty parts, so "GE0-1-" gives two parts and is returned whole,
            // while "GE0-1-100" gives three and becomes "GE0-1".
            if (newIfName.length < 3)
                return subifName;
            return subifName.substring(0, subifName.lastIndexOf("-"));
        } else if (subifName.startsWith("Integrated-Service-Engine") || subifName.startsWith("Embedded-Service-Engine")) {
            String newIfName[] = subifName.split("-");
            if (newIfName.length < 4)
                return subifName;
            return subifName.substring(0, subifName.lastIndexOf("-"));
        }

        // Names with no matched prefix are cut at the first hyphen.
        if ((position = subifName.indexOf("-")) == -1)
            return subifName;

        return subifName.substring(0, position);

    }
}
