/*
 * Renders IpAddress values with format(); other values, including null, return null and the field
 * is omitted.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

/**
 * Used to format the IP address for display
 */
public class IpAddressToDisplayString implements ToDisplayString {

    @Override
    public String toDisplayString(Object value) {
        if (value instanceof IpAddress) {
            return ((IpAddress) value).format();
        }
        return null;
    }
}
