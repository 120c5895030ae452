/*
 * Callback counterpart of ConfigModelCacheService for four of its methods: getValue and loadValue
 * deliver a ConfigModel through an AsyncCallback, stream registration takes AsyncCallback<Void>,
 * and loadCachedValue and reloadCachedValue have no callback form.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;

public interface ConfigModelCacheServiceAsync
{
    void getValue(DeviceSerial key, AsyncCallback<ConfigModel> asyncCallback);
    void loadValue(DeviceSerial key, AsyncCallback<ConfigModel> asyncCallback);
    void addConfigModelCacheStream(ConfigModelCacheListener stream, AsyncCallback<Void> asyncCallback);
    void removeConfigModelCacheStream(ConfigModelCacheListener stream, AsyncCallback<Void> asyncCallback);
}
