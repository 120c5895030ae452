/*
 * Base for netflow jobs scoped to one interface. When the scheduler hands over the job data map,
 * the superclass handles it first. This class then copies the interface name, filter direction and
 * aggregation type out of the request, so subclasses read them through plain getters. It also
 * looks up how often a device is polled, using that device's settings in the config manager.
 */
package com.melritix.lanet.server.core.tech.netflow.job.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;

import org.quartz.JobDataMap;

public abstract class NFInterfaceJob<R extends NFInterfaceGrabRequest, V> extends NFJob<R, V> {

    private String interfaceName;
    private NFFlowInterface direction;
    private AggregatorBitRateAggregationType aggregateType;

    @Override
    public void setJobParameters(JobDataMap dataMap) {
        // Called before the request is read below, and the three fields are copied from whatever
        // getRequest returns after this call.
        super.setJobParameters(dataMap);
        NFInterfaceGrabRequest request = getRequest();
        interfaceName = request.getInterfaceName();
        direction = request.getFilterDirection();
        aggregateType = request.getAggregateType();
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public NFFlowInterface getDirection() {
        return direction;
    }

    public AggregatorBitRateAggregationType getAggregateType() {
        return aggregateType;
    }

    /**
     * Always asks for DEVICE_INTERVAL, so the result comes from the device's own settings rather
     * than a fixed enum value.
     */
    public long getPollInterval(final DeviceSerial serial) {
        return getPollInterval(serial, NFPollIntervals.DEVICE_INTERVAL);
    }

    private long getPollInterval(final DeviceSerial serial, NFPollIntervals pollIntervalType) {
        ValidationUtils.checkNull(serial);
        // DEVICE_INTERVAL is looked up per device through the config manager; any other type
        // returns the interval its enum constant carries.
        if (NFPollIntervals.DEVICE_INTERVAL == pollIntervalType) {
            SdfConfigManager configManager = getServices().getSdfConfigManager();
            DeviceSettings settings = configManager.getDeviceSettings(serial);
            return settings.getPollInterval();
        }
        return pollIntervalType.getPollInterval();
    }

}
