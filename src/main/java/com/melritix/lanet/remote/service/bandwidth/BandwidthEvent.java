/*
 * Carries one batch of device bandwidth records as an immutable, serializable event that
 * BandwidthListener implementations receive.
 */
package com.melritix.lanet.remote.service.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.remote.dto.DeviceBandwidthDto;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class BandwidthEvent implements Serializable {
    private final ImmutableList<DeviceBandwidthDto> bandwidthDtos;

    public BandwidthEvent(List<DeviceBandwidthDto> bandwidthDtos) {
        // A null list is rejected with IllegalArgumentException; an empty list is accepted and
        // gives an event with no records.
        if (bandwidthDtos == null) {
            throw new IllegalArgumentException("bandwidthDtos is null");
        }
        this.bandwidthDtos = CollectionUtils.toImmutableList(bandwidthDtos);
    }

    public List<DeviceBandwidthDto> getBandwidthDtos() {
        return bandwidthDtos;
    }
}
