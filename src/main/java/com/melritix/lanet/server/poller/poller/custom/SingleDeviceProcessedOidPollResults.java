/*
 * Immutable value that pairs one device serial with the list of processed OID results for that
 * device. It mirrors the raw-result holder but holds ProcessedOid entries.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class SingleDeviceProcessedOidPollResults implements Serializable {
    private final DeviceSerial deviceSerial;
    /**
     * Stored and returned as the same list that was passed in, so equality and hash code depend on
     * its elements and order.
     */
    private final List<ProcessedOid> results;

    /**
     * A null serial or list is rejected; an empty list is allowed.
     */
    public SingleDeviceProcessedOidPollResults(final DeviceSerial deviceSerial, final List<ProcessedOid> results) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(results);
        this.deviceSerial = deviceSerial;
        this.results = results;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public List<ProcessedOid> getResults() {
        return results;
    }

    /**
     * The exact-class check means a subclass instance never equals an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SingleDeviceProcessedOidPollResults that = (SingleDeviceProcessedOidPollResults) o;
        return Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(results, that.results);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceSerial, results);
    }

    @Override
    public String toString() {
        return "SingleDeviceProcessedOidPollResults{" +
                "deviceSerial=" + deviceSerial +
                ", results=" + results +
                '}';
    }
}
