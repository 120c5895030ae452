/*
 * Wraps the per-interface availability results of a combined query in a list produced by
 * CollectionUtils.toImmutableList. The field has no setter, so it keeps the list built in the
 * constructor.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;

import java.util.List;

public class DeviceInterfaceAvailabilityCombinedQueryResultsDto {


    private List<DeviceInterfaceAvailabilityDataDto> deviceInterfaceAvailabilityQueryResultsDto;

    /**
     * Stores an immutable copy of the given results
     */
    public DeviceInterfaceAvailabilityCombinedQueryResultsDto(List<DeviceInterfaceAvailabilityDataDto> allResults) {
        deviceInterfaceAvailabilityQueryResultsDto = CollectionUtils.toImmutableList(allResults);
    }

    /**
     * Returns the immutable list of DeviceInterfaceAvailabilityDataDto objects.
     */
    public List<DeviceInterfaceAvailabilityDataDto> getDeviceInterfaceAvailabilityQueryResultsDto() {
        return deviceInterfaceAvailabilityQueryResultsDto;
    }
}
