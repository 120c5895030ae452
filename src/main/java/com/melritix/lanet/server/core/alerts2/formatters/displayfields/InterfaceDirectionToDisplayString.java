/*
 * Maps InterfaceDirection values to their display names; any other type, or null, gives null, so
 * the mapper drops the field.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

/**
 * Used to get display name from Interface Direction
 */
public class InterfaceDirectionToDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        if (value instanceof InterfaceDirection){
            return ((InterfaceDirection) value).getDisplayName();
        }
        return null;
    }
}
