/*
 * Holds the result of an STP query as sample time mapped to per-device data, copied and wrapped on
 * construction so that callers cannot change it.
 */
package com.melritix.lanet.server.core.lan.query;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

@Immutable
public class StpQueryResult implements NodeResult, Serializable {
    /**
     * A TreeMap underneath, so sample times iterate in ascending order; both the outer map and
     * each inner map are unmodifiable.
     */
    private final SortedMap<Long, Map<DeviceSerial, StpDeviceDataDto>> sampleTimeDevicesMap;

    /**
     * Shared result with no sample times, so hasData returns false.
     */
    private static final StpQueryResult EMPTY_INSTANCE =
            new StpQueryResult(Collections.<Long, Map<DeviceSerial, StpDeviceDataDto>>emptyMap());

    public StpQueryResult(Map<Long, Map<DeviceSerial, StpDeviceDataDto>> sampleTimeDevicesMap) {
        ValidationUtils.checkNull(sampleTimeDevicesMap);

        // Defensive copies of mutable objects

        SortedMap<Long, Map<DeviceSerial, StpDeviceDataDto>> sortedMap =
                new TreeMap<Long, Map<DeviceSerial, StpDeviceDataDto>>();

        for (Map.Entry<Long, Map<DeviceSerial, StpDeviceDataDto>> entry : sampleTimeDevicesMap.entrySet()) {
            Long sampleTime = entry.getKey();

            Map<DeviceSerial, StpDeviceDataDto> devicesDataMap = entry.getValue();
            // Each inner map is copied into a new HashMap, so later changes to the caller's maps
            // do not show here, although the DTO objects themselves are shared. A null inner map
            // or null time key throws NullPointerException.
            sortedMap.put(sampleTime, Collections.unmodifiableMap(new HashMap<DeviceSerial, StpDeviceDataDto>(devicesDataMap)));
        }
        this.sampleTimeDevicesMap = Collections.unmodifiableSortedMap(sortedMap);
    }

    public static StpQueryResult getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    /**
     * True when at least one sample time is present, even if its device map is empty.
     */
    public boolean hasData() {
        return !sampleTimeDevicesMap.isEmpty();
    }

    /**
     * This method returns an unmodifiable sorted map of sample time to
     * device-data maps, copied from the map supplied in the constructor.
     *
     * @return a sorted map instance
     */
    public SortedMap<Long, Map<DeviceSerial, StpDeviceDataDto>> getSampleTimeDevicesMap() {
        return sampleTimeDevicesMap;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "[sampleTimeDevicesMap=" + sampleTimeDevicesMap + "]";
    }
}
