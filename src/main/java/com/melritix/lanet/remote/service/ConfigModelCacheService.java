/*
 * Contract for a cache of ConfigModel values keyed by DeviceSerial: two methods return a model,
 * two void methods take a device serial, and two register or remove ConfigModelCacheListener
 * streams.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;

public interface ConfigModelCacheService
{
    ConfigModel getValue(DeviceSerial key);
    ConfigModel loadValue(DeviceSerial key);
    void loadCachedValue(DeviceSerial deviceSerial);
    void reloadCachedValue(DeviceSerial deviceSerial);
    void addConfigModelCacheStream(ConfigModelCacheListener stream);
    void removeConfigModelCacheStream(ConfigModelCacheListener stream);
}
