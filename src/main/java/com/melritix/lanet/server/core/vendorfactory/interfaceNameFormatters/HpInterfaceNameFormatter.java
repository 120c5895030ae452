/*
 * HP subinterface trimming: names starting with Port, Virtual or CDMA (case-sensitive) stay whole,
 * and others are cut at the first hyphen, so "eth1-100" becomes "eth1".
 */
package com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters;

import com.melritix.lanet.commons.device.vendor.product.VendorProduct;

class HpInterfaceNameFormatter extends GenericInterfaceNameFormatter {

    @Override
    public String extractSubinterfaceName(VendorProduct product, String subifName) {
        int position;

        if (subifName.startsWith("Port")) {
            return subifName;
        }

        if (subifName.startsWith("Virtual")) {
            return subifName;
        }

        if (subifName.startsWith("CDMA")) {
            return subifName;
        }

        if ((position = subifName.indexOf("-")) == -1)
            return subifName;

        return subifName.substring(0, position);

    }
}
