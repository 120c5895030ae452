/*
 * Immutable, serializable key pairing a device serial with an optional sampler ID for
 * sampler-ratio lookups. Equality and hashing cover both fields, so a null sampler ID forms its
 * own distinct key.
 */
package com.melritix.lanet.commons.core.tech.netflow.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class FlowSampler implements Serializable {

    private final DeviceSerial deviceSerial;
    /**
     * May be null. FlowSamplerResolver uses null both for a missing sampler ID and for a sampler
     * ID of zero.
     */
    private final Long samplerId;

    public FlowSampler(final DeviceSerial deviceSerial, final Long samplerId) {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
        this.samplerId = samplerId;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public Long getSamplerId() {
        return samplerId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final FlowSampler that = (FlowSampler) o;
        return Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(samplerId, that.samplerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceSerial, samplerId);
    }
}
