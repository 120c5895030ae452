package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.commons.core.ip.port.Dscp;

/**
 * Used to format the DSCP value if present or it displays "N/A"
 */
public class DscpToDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        // Non-standard DSCP values show as the raw number. Null or any other type shows "N/A"
        // instead of being dropped.
        if (value instanceof Dscp) {
            Dscp dscp = (Dscp) value;
            if (dscp.getStandardDscp() == null) {
                return Integer.toString(dscp.getValue());
            }
            return dscp.getDisplayName();
        }
        return "N/A";
    }
}
