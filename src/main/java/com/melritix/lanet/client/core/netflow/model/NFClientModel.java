package com.melritix.lanet.client.core.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.cache.NFCache;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCache;
import com.melritix.lanet.client.core.netflow.model.cache.NFExpiringCache;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCache;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCache;
import com.melritix.lanet.client.core.netflow.model.cache.NFTopAnalysisDeviceCache;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceState;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceCacheModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.core.netflow.model.playback.NFHistoricalPlaybackState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateImpl;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateSnapshot;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The NetFlow service model class holds NetFlow records and contains the corresponding getXXX() and setXXX() functions.
 * 
 * 
 */
public class NFClientModel implements NFModel {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;

    /**
     * Caches are keyed by their type key. The unchecked casts below rely on createCache having
     * stored the cache class that matches the key's cache type.
     */
    private ConcurrentHashMap<NFCacheTypeKey, NFCache<?, ?>> cacheMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<DeviceSerial, NFDeviceState> deviceStateMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<DeviceSerial, NFHistoricalPlaybackState> playbackStateMap = new ConcurrentHashMap<>();
    private Map<DeviceSerial, NFTopAnalysisTimePagingDeviceStateImpl> topAnalysisPagingStateMap = new ConcurrentHashMap<>();
    private NFPollIntervals pollIntervalType = NFPollIntervals.DEVICE_INTERVAL;

    private static final String NO_CACHE_MSG = "Cache does not exist: ";

    /**
     * A single permit with fair, first-come ordering. Every getInterfaceState call must be paired
     * with releaseInterfaceState, or later callers block waiting for the permit.
     */
    private final Semaphore interfaceStateSemaphore = new Semaphore(1, true);

    public NFClientModel(ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
    }

    /**
     * Create a cache of type for the specified device.<br>
     * If the cache already exists, does not create it but maintains it.
     * 
     * @param type The cache type.
     */
    @Override
    public void createCache(NFCacheTypeKey type) {
        // An expiration time of zero means an interface cache keeps values for exactly ten poll
        // intervals; see the other overload.
        createCache(type, 0);
    }

    /**
     * Create a cache of type for the specified device with the cache expiration time specified.<br>
     * If the cache already exists, does not create it but maintains it.
     * 
     * @param type The cache type.
     * @param expirationTime The length of time to keep the cache values.
     */
    @Override
    public void createCache(NFCacheTypeKey type, long expirationTime) {
        // putIfAbsent leaves an existing cache untouched, so a second call with a different
        // expiration time changes nothing. A cache type not listed here creates no cache, and
        // later calls with that key throw IllegalArgumentException.
        switch (type.getCacheType()) {
            case DEVICE:
                cacheMap.putIfAbsent(type, new NFDeviceCache());
                break;
            case INTERFACE:
                // INTERFACE caches must be requested with an NFInterfaceCacheTypeKey, as built by
                // createInterfaceCacheTypeKey; any other key class throws ClassCastException here.
                NFInterfaceCacheTypeKey cacheType = (NFInterfaceCacheTypeKey) type;
                long interval = getPollInterval(cacheType.getSerial());
                NetFlowSource source = getNetflowSourcePollingType(cacheType.getSerial());
                NFInterfaceCache cache =
                        new NFInterfaceCache(clientServices.getTimeService(), expirationTime + (interval * 10), interval, source);
                cacheMap.putIfAbsent(type, cache);
                break;
            case PLAYBACK_DEVICE:
                cacheMap.putIfAbsent(type, new NFPlaybackDeviceCache());
                break;
            case TOP_ANALYSIS_DEVICE:
                cacheMap.putIfAbsent(type, new NFTopAnalysisDeviceCache());
                break;
        }
    }

    /**
     * Removes the specified cache in the NetFlow model.
     * 
     * @param type The cache type key.
     */
    @Override
    public void removeCache(final NFCacheTypeKey type) {
        cacheMap.remove(type);
    }

    /**
     * Checks with there is a cache that exists for the cache type key.
     * 
     * @param type The cache Type key to check.
     * @return False if the cache does not exist for the corresponding type key.
     */
    @Override
    public boolean hasCache(final NFCacheTypeKey type) {
        return cacheMap.containsKey(type);
    }

    /**
     * Removes the NetFlow record in the cache for the specified key.
     * 
     * @param type The cache type key.
     * @param key The cache key with which to remove the value from the cache.
     */
    @Override
    public void removeCacheValue(final NFCacheTypeKey type, final NFCacheKey key) {
        if (hasCache(type)) {
            NFCache<NFCacheKey, NFCacheValue> cache = (NFCache<NFCacheKey, NFCacheValue>) cacheMap.get(type);
            cache.remove(key);
        } else {
            throw new IllegalArgumentException("Cache does not exist.: " + type);
        }
    }

    /**
     * Adds or updates the value into the cache.
     * 
     * @param type The cache type key.
     * @param key The cache key.
     * @param value The NetFlow value to update the cache with.
     * @throws IllegalArgumentException If the value is null or the cache does not exist.
     */
    @Override
    public void updateCache(final NFCacheTypeKey type, final NFCacheKey key, NFCacheValue value) {
        // The null value check runs before the cache lookup, so a null value fails even when the
        // cache is missing.
        ValidationUtils.checkNull(value);
        checkCacheExists(type);

        NFCache<NFCacheKey, NFCacheValue> cache = (NFCache<NFCacheKey, NFCacheValue>) cacheMap.get(type);
        cache.update(key, value);
    }

    /**
     * Determines if the cache contains a value with the specified key.
     * 
     * @param type The cache type key.
     * @param key The cache key with which to retrieve the value from the cache.
     * @return True if the cache for the specified key has value, false otherwise.
     */
    @Override
    public boolean hasCacheValue(final NFCacheTypeKey type, final NFCacheKey key) {
        checkCacheExists(type);
        NFCache<NFCacheKey, NFCacheValue> cache = (NFCache<NFCacheKey, NFCacheValue>) cacheMap.get(type);
        return cache.hasValue(key);
    }

    /**
     * Returns a NetFlow value stored in the cache for the specified key.
     * 
     * @param type The cache type key.
     * @param key The cache key with which to retrieve the value from the cache.
     * @return The NetFlow value stored in the cache for the specified key.
     * @throws IllegalArgumentException If there is no value stored in the cache for the specified key.
     */
    @Override
    public <E extends NFCacheValue> E getCacheValue(final NFCacheTypeKey type, final NFCacheKey key) {
        checkCacheExists(type);

        NFCache<NFCacheKey, E> cache = (NFCache<NFCacheKey, E>) cacheMap.get(type);
        // The key is checked first so that a missing value raises IllegalArgumentException instead
        // of passing on whatever cache.get returns.
        if (!cache.hasValue(key)) {
            throw new IllegalArgumentException("Cache value with the key does not exist.: " + key);
        }
        return cache.get(key);
    }

    /**
     * Removes all cache values in the cache type key for the specified device.
     * 
     * @param type The cache type key.
     */
    @Override
    public void clearCache(final NFCacheTypeKey type) {
        checkCacheExists(type);
        NFCache<NFCacheKey, NFCacheValue> cache = (NFCache<NFCacheKey, NFCacheValue>) cacheMap.get(type);
        cache.clear();
    }

    /**
     * Returns the list of keys in the cache for the specified device.
     * 
     * @param type The cache type key.
     * @return The list of keys in the cache for the specified device.
     * @throws IllegalArgumentException If the cache does not exist.
     */
    @Override
    public <E extends NFCacheKey> List<E> getKeys(NFCacheTypeKey type) {
        checkCacheExists(type);
        // This cast is unchecked. The caller's element type must match the key class held by that
        // cache, or a ClassCastException appears later where the keys are used.
        return (List<E>) cacheMap.get(type).getKeys();
    }

    @Override
    public List<NFCacheTypeKey> getCacheTypeKeys() {
        // Returns a new list, so callers can keep or change it while caches are added or removed.
        return new ArrayList<NFCacheTypeKey>(cacheMap.keySet());
    }

    private void checkCacheExists(NFCacheTypeKey type) {
        if (!hasCache(type)) {
            throw new IllegalArgumentException(NO_CACHE_MSG + type);
        }
    }

    /**
     * Determines if the current cache for the specified device is empty.
     * 
     * @param type The cache type key.
     * @return True if the cache is empty, false otherwise.
     */
    @Override
    public boolean isCacheEmpty(NFCacheTypeKey type) {
        checkCacheExists(type);
        return cacheMap.get(type).isEmpty();
    }

    /**
     * Returns a Interface Cache values that have expired for the specified device.
     */
    @Override
    public List<NFInterfaceCacheValue> getExpiredValues(NFCacheTypeKey type) {
        if (hasCache(type)) {
            NFCache<NFCacheKey, NFCacheValue> cache = (NFCache<NFCacheKey, NFCacheValue>) cacheMap.get(type);
            // Caches that do not expire give a new empty list rather than an error; a missing
            // cache still throws.
            if ((Object) cache instanceof NFExpiringCache) {
                NFExpiringCache expiringCache = (NFExpiringCache) (Object) cache;
                return expiringCache.getExpiredValues();
            } else {
                return new ArrayList<>();
            }
        } else {
            throw new IllegalArgumentException(NO_CACHE_MSG + type);
        }
    }

    @Override
    public NFDeviceState getDeviceState(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        return getCurrentDeviceState(serial);
    }

    /**
     * Creates and stores a state for the serial on first use. Later calls return that same object,
     * so changes to it are seen by every caller.
     */
    private NFDeviceState getCurrentDeviceState(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        return deviceStateMap.computeIfAbsent(serial, s -> new NFDeviceState(clientServices.getTimeService(), s));
    }

    @Override
    public NFInterfaceState getInterfaceState(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        // Waits for the single permit. If the wait is interrupted, a warning is logged, the permit
        // is still awaited and the interrupt status is restored.
        try {
            interfaceStateSemaphore.acquire();
        } catch (InterruptedException e) {
            LOGGER.warn("Interruped while retrieving interface state semaphore");
            interfaceStateSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        return getCurrentInterfaceState(serial, interfaceName);
    }

    @Override
    public void releaseInterfaceState() {
        // Gives back one permit. A Semaphore does not require this to be the thread that acquired
        // it.
        interfaceStateSemaphore.release();
    }

    @Override
    public NFInterfaceState getInterfaceStateCopy(DeviceSerial serial, String interfaceName) {
        // This path does not take the semaphore. It wraps the current state in a new
        // NFInterfaceState object.
        NFInterfaceState state = getCurrentInterfaceState(serial, interfaceName);
        return new NFInterfaceState(clientServices.getTimeService(), state);
    }

    private NFInterfaceState getCurrentInterfaceState(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);

        NFDeviceState deviceState = getCurrentDeviceState(serial);
        // Both branches replace this object with the one held by the device state. An interface
        // not yet known is added to the device on its first request.
        NFInterfaceState interfaceState = new NFInterfaceState(clientServices.getTimeService(), serial, interfaceName);
        if (deviceState.hasInterfaceState(interfaceName)) {
            interfaceState = deviceState.getInterfaceState(interfaceName);
        } else {
            deviceState.addInterfaceState(interfaceName);
            interfaceState = deviceState.getInterfaceState(interfaceName);
        }
        return interfaceState;
    }

    @Override
    public NFHistoricalPlaybackStateModel getPlaybackStateModel(DeviceSerial deviceSerial) {
        // Returns null when no playback state was set for the device; otherwise it returns a new
        // getter-only wrapper around the stored state.
        NFHistoricalPlaybackState playbackState = playbackStateMap.get(deviceSerial);
        if (playbackState != null) {
            return new NFHistoricalPlaybackStateModel(playbackState);
        } else {
            return null;
        }
    }

    @Override
    public void setPlaybackState(DeviceSerial deviceSerial, final NFHistoricalPlaybackState playbackState) {
        playbackStateMap.put(deviceSerial, playbackState);
    }

    /**
     * Uses the same create-on-first-use pattern as the device states.
     */
    private NFTopAnalysisTimePagingDeviceStateImpl getCurrentTopAnalysisTimePagingDeviceState(final DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        return topAnalysisPagingStateMap.computeIfAbsent(serial, s -> new NFTopAnalysisTimePagingDeviceStateImpl(s));
    }

    @Override
    public NFDeviceCacheModel getDeviceCacheModel(final NFCacheTypeKey cacheType) {
        if (cacheMap.containsKey(cacheType)) {
            // Assumes the key was created with the DEVICE cache type; a cache of another class
            // under this key throws ClassCastException.
            NFDeviceCache cache = (NFDeviceCache) cacheMap.get(cacheType);
            return new NFDeviceCacheModel(cache);
        }
        throw new IllegalArgumentException("Cache type doesn't exist: " + cacheType);
    }

    @Override
    public NFInterfaceCacheModel getInterfaceCacheModel(NFCacheTypeKey cacheType) {
        if (cacheMap.containsKey(cacheType)) {
            // Assumes the key was created with the INTERFACE cache type.
            NFInterfaceCache cache = (NFInterfaceCache) cacheMap.get(cacheType);
            return new NFInterfaceCacheModel(cache);
        }
        throw new IllegalArgumentException("Cache type doesn't exist: " + cacheType);
    }

    @Override
    public NFCacheTypeKey createInterfaceCacheTypeKey(DeviceSerial serial, String interfaceName, NFFlowInterface direction,
            AggregatorBitRateAggregationType aggregate) {
        return new NFInterfaceCacheTypeKey(NFCacheType.INTERFACE, serial, interfaceName, direction, aggregate);
    }

    @Override
    public void setPollIntervalType(NFPollIntervals pollIntervalType) {
        ValidationUtils.checkNull(pollIntervalType);
        this.pollIntervalType = pollIntervalType;
    }

    @Override
    public NFPollIntervals getPollIntervalType() {
        return pollIntervalType;
    }

    @Override
    public long getPollInterval(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);

        // DEVICE_INTERVAL reads each device's own poll interval from its settings. Any other type
        // applies its fixed interval to every device.
        if (NFPollIntervals.DEVICE_INTERVAL == pollIntervalType) {
            SdfConfigManager configManager = clientServices.getSdfConfigManager();
            DeviceSettings settings = configManager.getDeviceSettings(serial);
            return settings.getPollInterval();
        } else {
            return pollIntervalType.getPollInterval();
        }
    }

    @Override
    public NetFlowSource getNetflowSourcePollingType(final DeviceSerial serial) {
        // Always COLLECTOR, whatever the serial.
        return NetFlowSource.COLLECTOR;
    }

    @Override
    public ClientServices getClientServices() {
        return clientServices;
    }

    @Override
    public NFTopAnalysisTimePagingDeviceStateSnapshot getTopAnalysisPagingDeviceState(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        NFTopAnalysisTimePagingDeviceState state = getCurrentTopAnalysisTimePagingDeviceState(deviceSerial);
        // The snapshot is a new object built from the stored state.
        return new NFTopAnalysisTimePagingDeviceStateSnapshot(state.getSerial(), state);
    }

    @Override
    public void setTopAnalysisTimePagingDeviceState(NFTopAnalysisTimePagingDeviceState newState) {
        ValidationUtils.checkNull(newState);

        NFTopAnalysisTimePagingDeviceStateImpl state = getCurrentTopAnalysisTimePagingDeviceState(newState.getSerial());

        // The query time range is replaced only when the new state carries one, so an existing
        // range survives updates without one. All the following fields are always overwritten.
        if (newState.hasQueryTimeRange()) {
            state.setQueryTimeRange(newState.getQueryTimeRange());
        }

        state.setCurrentPage(newState.getCurrentPage());
        state.setTotalFilteredDataEntries(newState.getTotalFilteredDataEntries());
        state.setTotalPages(newState.getTotalPages());
        state.setPageSize(newState.getPageSize());
        state.setTimePageStates(newState.getTimePageStates());
        state.setHasMoreData(newState.hasMoreData());
    }

}
