/*
 * One event from the multi-vendor device cache: a shared AsyncCacheEvent type, a millisecond
 * timestamp, the device serial and the cached pair of device info and router node. All fields are
 * final and set only in the constructor. The class is not Serializable and does not override
 * equals or hashCode, so two events compare by identity.
 */
package com.melritix.lanet.commons.model.cache;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;

public class MultiVendorDeviceCacheEvent {

    private final AsyncCacheEvent.Type type;
    private final long timeMillis;
    private final DeviceSerial deviceSerial;
    private final ImmutablePair<DeviceInfo, ServerRouterNode> cacheValue;

    public MultiVendorDeviceCacheEvent(AsyncCacheEvent.Type type,
                                       long timeMillis,
                                       DeviceSerial deviceSerial,
                                       ImmutablePair<DeviceInfo, ServerRouterNode> cacheValue) {
        // Both checks run before any field is assigned; cacheValue gets no check and may be null.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(deviceSerial);
        this.type = type;
        this.timeMillis = timeMillis;
        this.deviceSerial = deviceSerial;
        this.cacheValue = cacheValue;
    }

    public AsyncCacheEvent.Type getType() {
        return type;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public ImmutablePair<DeviceInfo, ServerRouterNode> getCacheValue() {
        return cacheValue;
    }

    @Override
    public String toString() {
        // Unlike the device info event, the serial prints through its own toString, not
        // getSerialString.
        return getClass().getSimpleName() + "[" +
                "type=" + type + ", " +
                "timeMillis=" + timeMillis + ", " +
                "deviceSerial=" + deviceSerial + ", " +
                "cacheValue=" + cacheValue +
                "]";
    }
}
