/*
 * Adds a DataListener to the dashboard request, so the listener travels with the same range and
 * requery flag that the parent class holds.
 */
package com.melritix.lanet.commons.remote.ipsla.request;

import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.remote.listener.DataListener;

public class IpslaDashboardStreamRequest extends IpslaDashboardRequest {

    private final DataListener listener;

    public IpslaDashboardStreamRequest(ReportRange reportRange, DataListener listener) {
        super(reportRange);
        // The listener is stored as given, with no null check, unlike the range.
        this.listener = listener;
    }

    public DataListener getListener() {
        return listener;
    }
}
