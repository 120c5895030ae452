package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.lanet.commons.domain.QosNodeStatus;

/**
 * Used for getting the display name of the Qos status
 */
public class QosNodeStatusToDisplayString implements ToDisplayString {
    @Override
    public String toDisplayString(Object value) {
        // Null or any other type returns null, which omits the row.
        if (value instanceof QosNodeStatus) {
            return ((QosNodeStatus) value).getDisplayName();
        }
        return null;
    }
}
