package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;

import java.io.Serializable;
import java.util.Set;

/**
 * Query params for multi-device queries.
 */
public class DevicesFlowQueryParams implements Serializable {

    private static final long serialVersionUID = 4286654366259913905L;

    /**
     * All fields are serialized, so the supplied Set and TemplateFilter must themselves be
     * serializable.
     */
    private final long startEpochTime;
    private final long endEpochTime;
    private final Set<DeviceSerial> deviceSerials;
    private final TemplateFilter templateFilter;

    /**
     * @param startEpochTime The epoch time (in ms) to start the query.
     * @param endEpochTime   The epoch time (in ms) at which to end the query.
     * @param deviceSerials  The devices to search, may be empty.
     * @param templateFilter Non-null filter of templates to include or exclude in a query
     */
    public DevicesFlowQueryParams(long startEpochTime, long endEpochTime,
            Set<DeviceSerial> deviceSerials,
            TemplateFilter templateFilter) {
        // Each time is checked on its own, and start and end are never compared with each other.
        ValidationUtils.checkNegative(startEpochTime);
        ValidationUtils.checkNegative(endEpochTime);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(templateFilter);

        this.startEpochTime = startEpochTime;
        this.endEpochTime = endEpochTime;
        // The set is stored as given, not copied, so later changes made by the caller show through
        // here.
        this.deviceSerials = deviceSerials;
        this.templateFilter = templateFilter;
    }

    /**
     * @return The epoch time (in ms) at which to start the query.
     */
    public long getStartEpochTime() {
        return startEpochTime;
    }

    /**
     * @return The epoch time (in ms) at which to end the query.
     */
    public long getEndEpochTime() {
        return endEpochTime;
    }

    /**
     * @return The devices to search, may be empty.
     */
    public Set<DeviceSerial> getDeviceSerials() {
        // Returns the same set instance that was passed to the constructor.
        return deviceSerials;
    }

    /**
     * @return Non-null filter of templates to include or exclude in a query.
     */
    public TemplateFilter getTemplateFilter() {
        return templateFilter;
    }
}
