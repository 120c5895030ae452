/*
 * Answers every historical device and interface query from an in-memory HistoricalDeviceInfoCache
 * and has no other store behind it. Each query method passes its arguments to the cache method of
 * the same name and returns that result unchanged, so null, empty and missing-key behaviour is the
 * cache's own. The class also implements HistoricalDeviceInfoListener: an upstream source calls
 * stateChanged, which writes the change into the cache and then hands the same event to the
 * listeners registered here. The cache is the only state the query path and the update path share.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.DeviceId;

public class CacheOnlyHistoricalDeviceInfoService implements HistoricalDeviceInfoService, HistoricalDeviceInfoListener {
    /**
     * The only data holder. Every query reads it and stateChanged is the only writer in this
     * class, but a cache passed to the second constructor can also be written by anyone else
     * holding it.
     */
    private final HistoricalDeviceInfoCache cache;
    /**
     * Holds the listeners added through addListener; stateChanged reaches all of them through the
     * dispatcher's proxy rather than by looping itself.
     */
    private final EventDispatcher<HistoricalDeviceInfoListener> listeners;

    /**
     * Builds a private cache with both flags true. The memory test builds its cache with both
     * flags false, so the choice here fixes which of the cache's modes this service runs in.
     */
    public CacheOnlyHistoricalDeviceInfoService() {
        final boolean ignoreRemovals = true;
        final boolean retainSelectedInterfaces = true;
        this.cache = new HistoricalDeviceInfoCache(ignoreRemovals, retainSelectedInterfaces);
        this.listeners = EventDispatcher.makeDispatcher(HistoricalDeviceInfoListener.class);
    }

    public CacheOnlyHistoricalDeviceInfoService(HistoricalDeviceInfoCache cache) {
        // Rejecting null before assignment keeps the cache field non-null, which every delegating
        // method depends on because none of them checks it.
        ValidationUtils.checkNull(cache);
        this.cache = cache;
        this.listeners = EventDispatcher.makeDispatcher(HistoricalDeviceInfoListener.class);
    }

    @Override
    public void addListener(HistoricalDeviceInfoListener listener) {
        // Only listeners registered before an event arrives receive it; nothing is replayed to
        // late subscribers, so they must read current state through the query methods.
        this.listeners.addListener(listener);
    }

    @Override
    public void removeListener(HistoricalDeviceInfoListener listener) {
        this.listeners.removeListener(listener);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is the cache's view, so it changes only as stateChanged adds or removes
        // entries.
        return this.cache.isEmpty();
    }

    @Override
    public boolean hasHistoricalDeviceInfo(DeviceSerial deviceSerial) {
        return this.cache.hasHistoricalDeviceInfo(deviceSerial);
    }

    @Override
    public HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial deviceSerial) {
        return this.cache.getHistoricalDeviceInfo(deviceSerial);
    }

    @Override
    public String getHistoricalDeviceSystemName(DeviceSerial deviceSerial) {
        return this.cache.getHistoricalDeviceSystemName(deviceSerial);
    }

    @Override
    public DeviceSerial getLatestDeviceSerial(String systemName) {
        // Goes the opposite way from getHistoricalDeviceSystemName, from a system name to a
        // serial, and is resolved inside the cache.
        return this.cache.getLatestDeviceSerial(systemName);
    }

    @Override
    public ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap() {
        return this.cache.getAllHistoricalDevicesInfoMap();
    }

    @Override
    public ImmutableSet<DeviceSerial> getAllHistoricalDeviceSerials() {
        return this.cache.getAllHistoricalDeviceSerials();
    }

    @Override
    public boolean hasHistoricalInterfaces(DeviceSerial deviceSerial) {
        return this.cache.hasHistoricalInterfaces(deviceSerial);
    }

    @Override
    public boolean hasHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return this.cache.hasHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    @Override
    public HistoricalInterfaceInfo getHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return this.cache.getHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    @Override
    public ImmutableSet<String> getHistoricalInterfaceNames(DeviceSerial deviceSerial) {
        return this.cache.getHistoricalInterfaceNames(deviceSerial);
    }

    @Override
    public ImmutableSet<String> getHistoricalSelectedInterfaceNames(DeviceSerial deviceSerial) {
        return this.cache.getHistoricalSelectedInterfaceNames(deviceSerial);
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceInterfaceNamesMap() {
        return this.cache.getAllDeviceInterfaceNamesMap();
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceSelectedInterfaceNamesMap() {
        return this.cache.getAllDeviceSelectedInterfaceNamesMap();
    }

    /**
     * Interfaces are keyed by numeric interface index here; getInterfaceName and getInterfaceIndex
     * convert between index and name for one device.
     */
    @Override
    public ImmutableMap<Long, HistoricalInterfaceInfo> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial) {
        return this.cache.getDeviceInterfaceIndexMap(deviceSerial);
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllDeviceInterfaceIndexMap() {
        return this.cache.getAllDeviceInterfaceIndexMap();
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceIndexMap() {
        return this.cache.getAllSelectedDeviceInterfaceIndexMap();
    }

    @Override
    public InterfaceInfoMap getInterfaceInfoMap(DeviceSerial deviceSerial) {
        return this.cache.getInterfaceInfoMap(deviceSerial);
    }

    @Override
    public String getInterfaceName(DeviceSerial deviceSerial, long interfaceIndex) {
        return this.cache.getInterfaceName(deviceSerial, interfaceIndex);
    }

    @Override
    public Long getInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
        return this.cache.getInterfaceIndex(deviceSerial, interfaceName);
    }

    @Override
    public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllDevicesInterfaceInfoMaps() {
        return this.cache.getAllDevicesInterfaceInfoMaps();
    }

    @Override
    public InterfaceInfoMap getSelectedInterfaceInfoMap(DeviceSerial deviceSerial) {
        return this.cache.getSelectedInterfaceInfoMap(deviceSerial);
    }

    @Override
    public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllSelectedDevicesInterfaceInfoMaps() {
        return this.cache.getAllSelectedDevicesInterfaceInfoMaps();
    }

    @Override
    public ImmutableList<HistoricalDeviceInfo2> getSortedDevicesList() {
        return this.cache.getSortedDevicesList();
    }

    @Override
    public ImmutableList<DeviceId> getSortedDeviceIdList() {
        return this.cache.getSortedDeviceIdList();
    }

    @Override
    public ImmutableMap<String, Integer> getDeviceNameCountsMap() {
        return this.cache.getDeviceNameCountsMap();
    }

    @Override
    public DeviceId getModifiedDeviceId(DeviceSerial deviceSerial) {
        return this.cache.getModifiedDeviceId(deviceSerial);
    }

    /**
     * Has no body: listeners stay registered and the cache stays filled, so a stateChanged call
     * after shutdown still updates the cache and dispatches.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Applies each event's result to the cache in the order events arrive, then passes the event
     * on to the registered listeners. Nothing is filtered here, so empty results also reach the
     * cache. Whether removals take effect depends on the flags the cache was built with.
     */
    @Override
    public void stateChanged(HistoricalDeviceInfoStateChangedEvent event) {
        final HistoricalDeviceInfoStateChangeResult result = event.getStateChangeResult();
        // The cache is updated before dispatch so that a listener that queries this service while
        // handling the event already sees the change; in the reverse order it would read stale
        // data.
        this.cache.addStateChange(result);
        this.listeners.getDispatchingProxy().stateChanged(event);
    }
}
