/*
 * Carries the outcome of a usage query. It holds either a query type with its usage rows, or the
 * data access exception that stopped the query. The exception constructor leaves the query type
 * null and the list empty, and the data constructor leaves the exception null. Only getUsage,
 * getException and getQueryType return data; the other query accessors always throw
 * UnsupportedOperationException.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class QosUsageEvent implements QosQueryEvent
{
    private final QosQueryType queryType;
    /**
     * The event owns this list. Constructors copy entries into it, so later changes to the
     * caller's list do not show here, but getUsage hands out this list itself.
     */
    private final List<QosQueryData> usageData = new ArrayList<QosQueryData>();
    private final DataAccessException exception;

    public QosUsageEvent(DataAccessException e)
    {
        ValidationUtils.checkNull(e);
        this.exception = e;
        this.queryType = null;
    }

    public QosUsageEvent(QosQueryType queryType, List<QosQueryData> usageData)
    {
        ValidationUtils.checkNull(queryType);
        ValidationUtils.checkNull(usageData);
        this.queryType = queryType;
        this.usageData.addAll(usageData);
        this.exception = null;
    }

    /**
     * The copy gets the same query type and exception, and a new list holding the same row objects
     * as the source.
     */
    public QosUsageEvent(QosUsageEvent event)
    {
        ValidationUtils.checkNull(event);
        this.queryType = event.queryType;
        usageData.addAll(event.usageData);
        this.exception = event.exception;
    }

    @Override
    public List<QosQueryData> getInboundData()
    {
        throw new UnsupportedOperationException("Call getUsage() instead.");
    }

    @Override
    public List<QosQueryData> getOutboundData()
    {
        throw new UnsupportedOperationException("Call getUsage() instead.");
    }

    @Override
    public List<QosQueryData> getDeviceAvailData()
    {
        throw new UnsupportedOperationException("Call getDeviceAvailData() instead.");
    }

    @Override
    public List<QosInterfaceErrorData> getInterfaceErrorData()
    {
        throw new UnsupportedOperationException("Call getDeviceAvailData() instead.");
    }

    @Override
    public List<QosQueryData> getUsage()
    {
        return usageData;
    }

    /**
     * The data access exception for this query type if it exists.
     *
     * @return the data access exception that was thrown during the data retrieval.
     */
    @Override
    public Exception getException()
    {
        return exception;
    }

    public QosQueryType getQueryType()
    {
        return queryType;
    }
}
