/*
 * Base class for dashboard query results. It holds either the query interval and date range, or
 * the exception that replaced them. The two constructors keep these states apart: the normal one
 * sets exception to null, and the failure one sets the interval and dates to null. A non-null
 * getException therefore marks a failed query.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.Date;

public abstract class QosDashboardQueryEvent implements NodeResult {

    protected final QosQueryInterval queryInterval;
    protected final Date startDate;
    protected final Date endDate;
    protected final Exception exception;

    /**
     * Only queryInterval goes through checkNull; startDate and endDate are stored as given.
     */
    public QosDashboardQueryEvent( QosQueryInterval queryInterval,Date startDate,Date endDate) {
        ValidationUtils.checkNull(queryInterval);
        this.queryInterval = queryInterval;
        this.startDate = startDate;
        this.endDate = endDate;
        this.exception = null;
    }

    /**
     * Failure form: getQueryInterval, getStartDate and getEndDate all return null afterwards.
     */
    public QosDashboardQueryEvent(Exception exception) {
        ValidationUtils.checkNull(exception);
        this.queryInterval = null;
        this.startDate = null;
        this.endDate = null;
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public QosQueryInterval getQueryInterval() {
        return this.queryInterval;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }



}
