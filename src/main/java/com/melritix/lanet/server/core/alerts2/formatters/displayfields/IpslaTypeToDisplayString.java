package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

/**
 * Used for getting the Ip Sla operation type name from the Ip sla operation type
 */
public class IpslaTypeToDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        // Null or any other type gives null, which drops the field from the display.
        if (value instanceof IpSla.Type){
            return ((IpSla.Type)value).getDisplayName();
        }
        return null;
    }
}
