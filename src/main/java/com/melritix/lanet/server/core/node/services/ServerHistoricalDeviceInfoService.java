/*
 * Keeps a server-side cache of historical device info merged from per-node states and forwards the
 * resulting changes to two groups of listeners. Node input arrives through stateFired, carrying a
 * node's full state, and stateChanged, carrying an increment. Both go through the cache manager,
 * which updates the shared cache and returns the change it made. That result, wrapped in a new
 * event, goes first to replicate listeners and then to local listeners. fireState sends the whole
 * cache state to replicate listeners only, and every query method reads the cache directly. The
 * shutdown synchronizer gates only replicate listener registration.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoCache;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangeResult;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.ServerHistoricalDeviceInfoCacheManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.server.core.services.ReplicateHistoricalDeviceInfoService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This class returns the node historical device info */
public class ServerHistoricalDeviceInfoService implements ReplicateHistoricalDeviceInfoService, NodeReplicateHistoricalDeviceInfoListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Merges node states into the cache and reports the resulting changes; stateFired and
     * stateChanged write through it.
     */
    private final ServerHistoricalDeviceInfoCacheManager cacheManager;
    /**
     * Taken from the manager once in the constructor; every query method and getState read it
     * without going through the manager.
     */
    private final HistoricalDeviceInfoCache cache;
    /**
     * Guards replicate listener add and remove; once acquire() returns false those calls do
     * nothing.
     */
    private final ShutdownSynchronizer shutdownSynchronizer;
    /**
     * Replicate listeners receive stateFired from fireState and stateChanged from node updates.
     */
    private final EventDispatcher<ReplicateHistoricalDeviceInfoListener> replicateEventDispatcher = EventDispatcher.makeDispatcher(ReplicateHistoricalDeviceInfoListener.class);
    /**
     * Local listeners receive only stateChanged events, never a full state.
     */
    private final EventDispatcher<HistoricalDeviceInfoListener> eventDispatcher = EventDispatcher.makeDispatcher(HistoricalDeviceInfoListener.class);

    /**
     * The service builds its own manager, so the cache holds no node data until the first
     * stateFired or stateChanged arrives.
     */
    public ServerHistoricalDeviceInfoService() {
        this.cacheManager = new ServerHistoricalDeviceInfoCacheManager();
        this.cache = cacheManager.getCache();
        this.shutdownSynchronizer = new ShutdownSynchronizer();
    }

    @Override
    public void fireState() {
        LOGGER.debug(() -> "***Historical Device Info*** fireState() invoked");
        // The full current cache state is sent as stateFired to replicate listeners only; local
        // listeners are not notified here.
        final HistoricalDeviceInfoStateDto state = cache.getState();
        replicateEventDispatcher.getDispatchingProxy().stateFired(state);
    }

    @Override
    public void addReplicateListener(final ReplicateHistoricalDeviceInfoListener listener) {
        LOGGER.debug(() -> "***Historical Device Info*** addReplicateListener() invoked");
        // release() sits in finally so that an exception from the dispatcher cannot leave the
        // acquire unreleased.
        if (this.shutdownSynchronizer.acquire()) {
            try {
                replicateEventDispatcher.addListener(listener);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    @Override
    public void removeReplicateListener(final ReplicateHistoricalDeviceInfoListener listener) {
        LOGGER.debug(() -> "***Historical Device Info*** removeReplicateListener() invoked");
        // Same gating as addReplicateListener: after shutdown has begun, removal is silently
        // skipped.
        if (this.shutdownSynchronizer.acquire()) {
            try {
                replicateEventDispatcher.removeListener(listener);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    @Override
    public void addListener(HistoricalDeviceInfoListener listener) {
        // Local listener registration is not gated by the shutdown synchronizer, unlike the
        // replicate listener methods.
        this.eventDispatcher.addListener(listener);
    }

    @Override
    public void removeListener(HistoricalDeviceInfoListener listener) {
        this.eventDispatcher.removeListener(listener);
    }

    /**
     * From here to getState, each query delegates to the shared cache and reflects whatever node
     * states have been merged so far.
     */
    public boolean isEmpty() {
        return this.cache.isEmpty();
    }

    @Override
    public boolean hasHistoricalDeviceInfo(DeviceSerial serial) {
        return this.cache.hasHistoricalDeviceInfo(serial);
    }

    @Override
    public HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial serial) {
        return this.cache.getHistoricalDeviceInfo(serial);
    }

    @Override
    public String getHistoricalDeviceSystemName(DeviceSerial serial) {
        return this.cache.getHistoricalDeviceSystemName(serial);
    }

    @Override
    public DeviceSerial getLatestDeviceSerial(String systemName) {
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
    public boolean hasHistoricalInterfaces(DeviceSerial serial) {
        return this.cache.hasHistoricalInterfaces(serial);
    }

    public boolean hasHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return this.cache.hasHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    @Override
    public HistoricalInterfaceInfo getHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return cache.getHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    @Override
    public ImmutableSet<String> getHistoricalInterfaceNames(DeviceSerial deviceSerial) {
        return cache.getHistoricalInterfaceNames(deviceSerial);
    }

    @Override
    public ImmutableSet<String> getHistoricalSelectedInterfaceNames(DeviceSerial deviceSerial) {
        return cache.getHistoricalSelectedInterfaceNames(deviceSerial);
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceInterfaceNamesMap() {
        return this.cache.getAllDeviceInterfaceNamesMap();
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceSelectedInterfaceNamesMap() {
        return this.cache.getAllDeviceSelectedInterfaceNamesMap();
    }

    @Override
    public ImmutableMap<Long, HistoricalInterfaceInfo> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial) {
        return this.cache.getDeviceInterfaceIndexMap(deviceSerial);
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllDeviceInterfaceIndexMap() {
        return this.cache.getAllDeviceInterfaceIndexMap();
    }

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
    public InterfaceInfoMap getSelectedInterfaceInfoMap(final DeviceSerial deviceSerial) {
        return this.cache.getSelectedInterfaceInfoMap(deviceSerial);
    }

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
     * Returns the same state DTO that fireState sends to replicate listeners.
     */
    @Override
    public HistoricalDeviceInfoStateDto getState() {
        return this.cache.getState();
    }

    public void shutdown() {
        // Only a call for which shutdown() returns true syncs both dispatchers and then waits; a
        // call that gets false does nothing.
        if (this.shutdownSynchronizer.shutdown()) {
            this.replicateEventDispatcher.syncListeners();
            this.eventDispatcher.syncListeners();
            this.shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * A full state from a node replaces that node's part of the cache. Replicate listeners and local
     * listeners receive only the resulting change, as stateChanged.
     */
    @Override
    public void stateFired(final NodeId nodeId, final HistoricalDeviceInfoStateDto state) {
        LOGGER.debug(() -> "***Historical Device Info*** stateFired() invoked from nodeId=" + nodeId + " with " + state);

        // The node's previous part of the cache is replaced, and the returned result describes
        // only what actually changed.
        final HistoricalDeviceInfoStateChangeResult stateChange = cacheManager.setNodeState(nodeId, state);
        LOGGER.debug(() -> "***Historical Device Info*** Populated cache with " + stateChange);

        final HistoricalDeviceInfoStateChangedEvent event = new HistoricalDeviceInfoStateChangedEvent(stateChange);
        // Replicate listeners are notified before local ones; neither dispatch is gated by the
        // shutdown synchronizer.
        replicateEventDispatcher.getDispatchingProxy().stateChanged(event);
        eventDispatcher.getDispatchingProxy().stateChanged(event);
    }

    @Override
    public void stateChanged(final NodeId nodeId, final HistoricalDeviceInfoStateChangedEvent event) {
        LOGGER.debug(() -> "***Historical Device Info*** stateChanged() invoked from nodeId=" + nodeId + " with change " + event.getStateChangeResult());

        // The manager's result can differ from the incoming change, so the forwarded event is
        // rebuilt from that result rather than passing the node's event on.
        final HistoricalDeviceInfoStateChangeResult actualStateChange = cacheManager.addNodeStateChange(nodeId, event);
        LOGGER.debug(() -> "***Historical Device Info*** Populated cache with " + actualStateChange);

        final HistoricalDeviceInfoStateChangedEvent newEvent = new HistoricalDeviceInfoStateChangedEvent(actualStateChange);
        // Same order as stateFired: replicate listeners first, then local listeners.
        replicateEventDispatcher.getDispatchingProxy().stateChanged(newEvent);
        eventDispatcher.getDispatchingProxy().stateChanged(newEvent);
    }
}
