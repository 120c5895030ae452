/*
 * Holds a site's name, status, state, device count and string-keyed status indicators as a
 * serializable value whose map is copied on construction and exposed read-only.
 */
package com.melritix.lanet.commons.core.tech.alerts.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.SiteStatus;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NxSiteStatusAggregation implements Serializable
{
    private final String siteName;
    private final SiteStatus status;
    private final String state;
    private final int numberOfDevices;
    private final Map<String, NxStatusIndicator> statusIndicators = new LinkedHashMap<>();

    public NxSiteStatusAggregation(String siteName, SiteStatus status, String state, int numberOfDevices, Map<String, NxStatusIndicator> statusIndicators)
    {
        // Every argument except numberOfDevices goes through ValidationUtils.checkNull; the count
        // is not checked, so any int, including zero or negative, is stored.
        ValidationUtils.checkNull(siteName);
        ValidationUtils.checkNull(status);
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(statusIndicators);

        this.siteName = siteName;
        this.status = status;
        this.state = state;
        this.numberOfDevices = numberOfDevices;
        // Copies into a LinkedHashMap, which keeps the iteration order of the given map; later
        // changes to that map are not seen here.
        this.statusIndicators.putAll(statusIndicators);
    }

    public String getSiteName()
    {
        return siteName;
    }

    public SiteStatus getStatus()
    {
        return status;
    }

    public String getState()
    {
        return state;
    }

    public int getNumberOfDevices()
    {
        return numberOfDevices;
    }

    public Map<String, NxStatusIndicator> getStatusIndicators()
    {
        // Read-only view over a map that is never changed after construction.
        return Collections.unmodifiableMap(statusIndicators);
    }

    @Override
    public String toString()
    {
        // Fields are separated by carriage returns and tab-indented, like the device aggregation.
        return siteName + "\r" +
                "\tsiteStatus:" + status + "\r" +
                "\tstate:" + state + "\r" +
                "\tstatusIndicators:" + statusIndicators;
    }
}
