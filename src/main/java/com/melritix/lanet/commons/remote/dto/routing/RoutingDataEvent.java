package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataEvent;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Routing neighbor data pushed to clients: one pair per device of the device and its routing data,
 * which is null for a device without data.
 */
@Immutable
public class RoutingDataEvent implements DataEvent {

    private final ImmutableList<Pair<DeviceSerial, RoutingDeviceDto>> data;

    public RoutingDataEvent(List<Pair<DeviceSerial, RoutingDeviceDto>> data) {
        ValidationUtils.checkNull(data);
        this.data = CollectionUtils.toImmutableList(data);
    }

    public ImmutableList<Pair<DeviceSerial, RoutingDeviceDto>> getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[devices=" + data.size() + "]";
    }
}
