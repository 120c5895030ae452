/*
 * Checks that HistoricalDeviceInfoCache rebuilds its sorted device list from each new state rather
 * than merging it into the old one: a device in the first state but absent from the second must
 * disappear from the list.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HistoricalDeviceInfoCacheTest {

    @Test
    void deviceLeftOutOfANewStateLeavesTheSortedList() throws Exception {
        // Every field differs between r1 and r2, so the list can only match if r2 is truly gone.
        HistoricalDeviceInfo2 r1 = new HistoricalDeviceInfo2(1000L, new DeviceSerial("FTX1"), "R1", IpAddress.parse("10.0.0.1"));
        HistoricalDeviceInfo2 r2 = new HistoricalDeviceInfo2(2000L, new DeviceSerial("FTX2"), "R2", IpAddress.parse("10.0.0.2"));
        HistoricalDeviceInfoCache cache = new HistoricalDeviceInfoCache(false, false);
        cache.setState(new HistoricalDeviceInfoStateDto(CollectionUtils.toImmutableList(Arrays.asList(r1, r2)), CollectionUtils.emptyImmutableMap()));

        // The second state keeps only r1 and an empty map. If states were merged, r2 would stay in
        // the sorted list and the single-element expectation would not match.
        cache.setState(new HistoricalDeviceInfoStateDto(CollectionUtils.toImmutableList(Collections.singletonList(r1)), CollectionUtils.emptyImmutableMap()));

        assertEquals(Collections.singletonList(r1), cache.getSortedDevicesList());
    }
}
