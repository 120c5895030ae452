/*
 * Wraps the interface error samples produced by one QoS query, together with the query type, as a
 * QosQueryEvent. The constructor copies the given list into the event's own ArrayList, so later
 * changes to the caller's list do not reach the event.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class QosInterfaceErrorEvent implements QosQueryEvent {
    private final QosQueryType queryType;
    private final List<QosInterfaceErrorData> interfaceErrorData = new ArrayList<>();

    public QosInterfaceErrorEvent(QosQueryType queryType, List<QosInterfaceErrorData> interfaceErrorData) {
        // Both arguments are handed to ValidationUtils.checkAllNull before either field is
        // assigned.
        ValidationUtils.checkAllNull(new Object[]{queryType, interfaceErrorData});

        this.queryType = queryType;
        this.interfaceErrorData.addAll(interfaceErrorData);
    }

    /**
     * The generic QosQueryEvent accessors are not supported by this event type; each throws
     * UnsupportedOperationException and points callers to getInterfaceErrorData.
     */
    public List<QosQueryData> getInboundData() {
        throw new UnsupportedOperationException("Call getInterfaceErrorData() instead.");
    }

    public List<QosQueryData> getOutboundData() {
        throw new UnsupportedOperationException("Call getInterfaceErrorData() instead.");
    }

    public List<QosQueryData> getUsage() {
        throw new UnsupportedOperationException("Call getInterfaceErrorData() instead.");
    }

    public List<QosQueryData> getDeviceAvailData() {
        throw new UnsupportedOperationException("Call getInterfaceErrorData() instead.");
    }

    /**
     * Returns the event's own list, not a copy, so additions or removals made by one reader are
     * seen by every other holder of this event.
     */
    public List<QosInterfaceErrorData> getInterfaceErrorData() {
        return this.interfaceErrorData;
    }


    /**
     * Throws instead of returning null, so callers cannot use this method to check whether the
     * query failed.
     */
    public DataAccessException getException() {
        throw new UnsupportedOperationException("Call getInterfaceErrorData() instead.");
    }

    public QosQueryType getQueryType() {
        return this.queryType;
    }
}
