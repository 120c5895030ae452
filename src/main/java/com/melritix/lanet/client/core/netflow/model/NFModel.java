package com.melritix.lanet.client.core.netflow.model;

import com.melritix.lanet.client.core.netflow.model.cache.NFCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheValue;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceState;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceCacheModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.core.netflow.model.playback.NFHistoricalPlaybackState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateSnapshot;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;

import java.util.List;

/**
 * Per-device NetFlow model. Caches are addressed in two steps: an NFCacheTypeKey picks the cache,
 * then an NFCacheKey picks a value inside it.
 */
public interface NFModel {

    void createCache(NFCacheTypeKey cacheTypeKey);

    /**
     * Overload that also gives the cache an expiry time; getExpiredValues later lists the values
     * whose expiry has passed.
     */
    void createCache(NFCacheTypeKey cacheTypeKey, long expiryTime);

    void removeCache(NFCacheTypeKey cacheTypeKey);

    boolean hasCache(NFCacheTypeKey cacheTypeKey);

    void removeCacheValue(NFCacheTypeKey cacheTypeKey, NFCacheKey cacheKey);

    /**
     * Update a cache based on the given cache type key.
     * 
     * @param cacheTypeKey
     * @param cacheKey
     * @param cacheValue
     */
    void updateCache(NFCacheTypeKey cacheTypeKey, NFCacheKey cacheKey, NFCacheValue cacheValue);

    /**
     * Retrieve the cache based on the given type key to see if a value is associated with it based on the given key.
     * 
     * @param cacheTypeKey
     *            the type key associated with the cache
     * 
     * @param cacheKey
     *            the key for the value stored within the cache
     * 
     * @return true if the cache currently has a value based on the given key for that cache
     */
    boolean hasCacheValue(NFCacheTypeKey cacheTypeKey, NFCacheKey cacheKey);

    /**
     * Retrieve a cache value based on the given type key and key.
     * 
     * @param cacheTypeKey
     * @param cacheKey
     * @return
     */
    <E extends NFCacheValue> E getCacheValue(NFCacheTypeKey cacheTypeKey, NFCacheKey cacheKey);

    void clearCache(NFCacheTypeKey cacheTypeKey);

    <E extends NFCacheKey> List<E> getKeys(NFCacheTypeKey cacheTypeKey);

    List<NFCacheTypeKey> getCacheTypeKeys();

    boolean isCacheEmpty(NFCacheTypeKey cacheTypeKey);

    /**
     * The result type is fixed to interface cache values, matching
     * NFExpiringCache.getExpiredValues.
     */
    List<NFInterfaceCacheValue> getExpiredValues(NFCacheTypeKey cacheTypeKey);

    NFDeviceState getDeviceState(DeviceSerial deviceSerial);

    /**
     * @param deviceSerial   The device id is used for the device cache.
     * @param interfaceName  The interface name is used for the interface cache.
     */
    NFInterfaceState getInterfaceState(DeviceSerial deviceSerial, String interfaceName);

    /**
     * Get a copy of current interface state.
     * It must be released with releaseInterfaceState() when it is no longer used.
     * 
     * @param deviceSerial
     *            The device id
     * @param interfaceName
     *            The interface name
     * 
     * @return the interface state
     */
    NFInterfaceState getInterfaceStateCopy(DeviceSerial deviceSerial, String interfaceName);

    /**
     * Takes no device or interface, so it releases the copy handed out by getInterfaceStateCopy
     * rather than one picked by key; pair each copy with one call.
     */
    void releaseInterfaceState();

    NFHistoricalPlaybackStateModel getPlaybackStateModel(DeviceSerial serial);

    void setPlaybackState(DeviceSerial serial, NFHistoricalPlaybackState playbackState);

    /**
     * 
     * @param serial
     * 
     * @return the model for this device serial
     */
    NFTopAnalysisTimePagingDeviceStateSnapshot getTopAnalysisPagingDeviceState(DeviceSerial serial);

    /**
     * The setter takes the live paging state, while getTopAnalysisPagingDeviceState hands back a
     * snapshot type.
     */
    void setTopAnalysisTimePagingDeviceState(NFTopAnalysisTimePagingDeviceState state);

    /**
     * Gets the device cache model.
     *
     * @param cacheTypeKey
     *            the cache type key
     * @return the device cache model
     */
    NFDeviceCacheModel getDeviceCacheModel(NFCacheTypeKey cacheTypeKey);

    NFInterfaceCacheModel getInterfaceCacheModel(NFCacheTypeKey cacheTypeKey);

    /**
     * Builds the type key for one interface cache from device, interface, flow interface and
     * aggregation type; pass it to createCache or getInterfaceCacheModel.
     */
    NFCacheTypeKey createInterfaceCacheTypeKey(DeviceSerial deviceSerial, String interfaceName, NFFlowInterface nfFlowInterface,
            AggregatorBitRateAggregationType aggregationType);

    /**
     * The interval is looked up per device, while the interval type below is set once for the
     * whole model.
     */
    long getPollInterval(DeviceSerial serial);

    void setPollIntervalType(NFPollIntervals pollIntervalObject);

    NFPollIntervals getPollIntervalType();

    /**
     * Determines how the netflow device should be polled.
     * 
     * @param serial
     *            the serial
     */
    NetFlowSource getNetflowSourcePollingType(DeviceSerial serial);

    ClientServices getClientServices();

}
