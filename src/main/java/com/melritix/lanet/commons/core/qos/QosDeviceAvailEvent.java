/*
 * QosQueryEvent holding a single device availability list and its query type. Every accessor other
 * than getDeviceAvailData, getException and getQueryType throws UnsupportedOperationException, so
 * callers must know they have this type before reading.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class QosDeviceAvailEvent implements QosQueryEvent {

    private final QosQueryType queryType;
    private final List<QosQueryData> deviceAvailData;
    private final DataAccessException exception;

    /**
     * This is the only constructor and it sets exception to null, so getException returns null for
     * every instance. The list is copied into a new ArrayList, while the rows themselves are
     * shared.
     */
    public QosDeviceAvailEvent(QosQueryType queryType, List<QosQueryData> deviceAvailData) {
        ValidationUtils.checkNull(queryType);
        ValidationUtils.checkNull(deviceAvailData);
        this.deviceAvailData = new ArrayList<QosQueryData>();
        this.queryType = queryType;
        this.deviceAvailData.addAll(deviceAvailData);
        this.exception = null;

    }

    @Override
    public List<QosQueryData> getInboundData() {
        throw new UnsupportedOperationException("Call getDeviceAvailData() instead of getInboundData().");
    }

    @Override
    public List<QosQueryData> getOutboundData() {
        throw new UnsupportedOperationException("Call getDeviceAvailData() instead of getOutboundData().");
    }

    @Override
    public List<QosQueryData> getUsage() {
        throw new UnsupportedOperationException("Call getDeviceAvailData() instead of getUsage().");
    }

    @Override
    public List<QosQueryData> getDeviceAvailData() {
        // Returns the internal list, so edits made through it change this event.
        return deviceAvailData;
    }

    @Override
    public List<QosInterfaceErrorData> getInterfaceErrorData() {
        throw new UnsupportedOperationException("Call getDeviceAvailData() instead of getUsage().");
    }

    @Override
    public Exception getException() {
        return exception;
    }

    public QosQueryType getQueryType(){
        return queryType;
    }

}
