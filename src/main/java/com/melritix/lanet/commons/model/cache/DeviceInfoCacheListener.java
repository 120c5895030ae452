package com.melritix.lanet.commons.model.cache;

import java.util.List;

public interface DeviceInfoCacheListener {

    /**
     * Events arrive as a list, so one call may carry several.
     */
    void deviceInfoCacheEvents(List<DeviceInfoCacheEvent> events);

}
