/*
 * Formatter that renders an StpChangeType by its display name and returns null for any other
 * value, including null.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.commons.core.lan.StpChangeType;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.ToDisplayString;

public class StpChangeTypeToDisplayString implements ToDisplayString {

    @Override
    public String toDisplayString(Object value) {
        if (value instanceof StpChangeType) {
            return ((StpChangeType) value).getDisplayName();
        }
        return null;
    }

}
