/*
 * Holds a QoS query result split into inbound and outbound QosQueryData lists, or a
 * DataAccessException with two empty lists and a null query type. Only getInboundData,
 * getOutboundData, getException and getQueryType return values. The other QosQueryEvent accessors
 * throw UnsupportedOperationException, which is why QosDashboardEvent tests for QosDataEvent
 * before reading the lists.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class QosDataEvent implements QosQueryEvent {
    private final QosQueryType queryType;
    private final List<QosQueryData> inboundData;
    private final List<QosQueryData> outboundData;
    private final DataAccessException exception;

    /**
     * Failure form: the lists are created empty rather than null, so getInboundData and
     * getOutboundData can still be iterated, yielding nothing.
     */
    public QosDataEvent(DataAccessException exception){
        ValidationUtils.checkNull(exception);
        inboundData = new ArrayList<QosQueryData>();
        outboundData = new ArrayList<QosQueryData>();
        this.exception = exception;
        this.queryType = null;
    }

    /**
     * Copies both lists into new ArrayLists, so later changes to the caller's lists do not reach
     * this event. The rows themselves are the same objects, not copies.
     */
    public QosDataEvent(QosQueryType queryType, List<QosQueryData> inboundData, List<QosQueryData> outboundData) {
        ValidationUtils.checkNull(queryType);
        ValidationUtils.checkNull(inboundData);
        ValidationUtils.checkNull(outboundData);
        this.queryType = queryType;
        this.inboundData = new ArrayList<QosQueryData>();
        this.outboundData = new ArrayList<QosQueryData>();
        this.inboundData.addAll(inboundData);
        this.outboundData.addAll(outboundData);
        this.exception = null;
    }

    /**
     * Copy constructor: new lists with the same rows, plus the same query type and exception, so
     * it copies success and failure events alike.
     */
    public QosDataEvent(QosDataEvent qosDataEvent){
        ValidationUtils.checkNull(qosDataEvent);
        this.queryType = qosDataEvent.queryType;
        this.inboundData = new ArrayList<QosQueryData>();
        this.outboundData= new ArrayList<QosQueryData>();
        this.inboundData.addAll(qosDataEvent.inboundData);
        this.outboundData.addAll(qosDataEvent.outboundData);
        this.exception = qosDataEvent.exception;

    }

    /**
     * @return the inbound data
     */
    @Override
    public List<QosQueryData> getInboundData() {
        // Returns the event's own list rather than a copy, so changes made through it alter this
        // event.
        return inboundData;
    }

    /**
     * @return the outbound data
     */
    @Override
    public List<QosQueryData> getOutboundData() {
        return outboundData;
    }

    @Override
    public List<QosQueryData> getUsage() {
        throw new UnsupportedOperationException("Call getInboundData() or getOutboundData() instead.");
    }

    @Override
    public List<QosQueryData> getDeviceAvailData() {
        throw new UnsupportedOperationException("Call getInboundData() or getOutboundData() instead.");
    }

    @Override
    public List<QosInterfaceErrorData> getInterfaceErrorData() {
        throw new UnsupportedOperationException("Call getInboundData() or getOutboundData() instead.");
    }

    @Override
    public DataAccessException getException() {
        return exception;
    }

    public QosQueryType getQueryType() {
        return queryType;
    }

}
