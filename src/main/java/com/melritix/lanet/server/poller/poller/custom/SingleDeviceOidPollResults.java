/*
 * Immutable value that pairs one device serial with the list of raw OID poll results taken from
 * that device.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class SingleDeviceOidPollResults implements Serializable {

    private final DeviceSerial deviceSerial;
    /**
     * The list passed in is held and returned as is. Equality, hash code and toString therefore
     * follow that list's contents and order.
     */
    private final List<OidPollResultImpl> results;

    /**
     * Both arguments are required; a null serial or list is rejected by ValidationUtils. An empty
     * list is accepted.
     */
    public SingleDeviceOidPollResults(final DeviceSerial deviceSerial, final List<OidPollResultImpl> results) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(results);
        this.deviceSerial = deviceSerial;
        this.results = results;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public List<OidPollResultImpl> getResults() {
        return results;
    }

    /**
     * Two instances are equal only when they are of exactly the same class and have equal serials
     * and equal result lists.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SingleDeviceOidPollResults that = (SingleDeviceOidPollResults) o;
        return Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(results, that.results);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceSerial, results);
    }

    @Override
    public String toString() {
        return "SingleDeviceOidPollResults{" +
                "deviceSerial=" + deviceSerial +
                ", results=" + results +
                '}';
    }
}
