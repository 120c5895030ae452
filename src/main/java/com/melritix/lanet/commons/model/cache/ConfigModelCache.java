/*
 * Asynchronous cache from device serial to parsed config model, declared thread-safe, where
 * callers register or remove listeners for config model cache events.
 */
package com.melritix.lanet.commons.model.cache;

import com.melritix.commons.util.AsyncCache;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface ConfigModelCache extends AsyncCache<DeviceSerial, ConfigModel> {

    void addConfigModelCacheListener(ConfigModelCacheListener l);

    void removeConfigModelCacheListener(ConfigModelCacheListener l);

}
