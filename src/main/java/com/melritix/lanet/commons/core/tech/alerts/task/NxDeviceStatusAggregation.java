/*
 * Holds a device's serial, status, state and status indicators as a serializable value whose
 * indicator list is copied on construction and exposed read-only.
 */
package com.melritix.lanet.commons.core.tech.alerts.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.SiteStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NxDeviceStatusAggregation implements Serializable
{
    private final String deviceSerial;
    private final SiteStatus status;
    private final String state;
    private final List<NxStatusIndicator> statusIndicators = new ArrayList<>();

    public NxDeviceStatusAggregation(String deviceSerial, SiteStatus status, String state, List<NxStatusIndicator> statusIndicators)
    {
        // Each argument is passed to ValidationUtils.checkNull before any field is set.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(status);
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(statusIndicators);

        this.deviceSerial = deviceSerial;
        this.status = status;
        this.state = state;
        // Copies into the object's own list, so later changes to the caller's list are not seen;
        // the indicator objects themselves are shared.
        this.statusIndicators.addAll(statusIndicators);
    }

    public String getDeviceSerial()
    {
        return deviceSerial;
    }

    public SiteStatus getStatus()
    {
        return status;
    }

    public String getState()
    {
        return state;
    }

    public List<NxStatusIndicator> getStatusIndicators()
    {
        // Read-only view over a list that is never changed after construction.
        return Collections.unmodifiableList(statusIndicators);
    }


    @Override
    public String toString()
    {
        // Fields are separated by carriage returns and tab-indented, with the status labelled
        // trueStatus.
        String toString = deviceSerial + "\r" +
                "\ttrueStatus: " + status + "\r" +
                "\tstate:" + state + "\r" +
                "\tstatusIndicators:" + statusIndicators;
        return toString;
    }
}
