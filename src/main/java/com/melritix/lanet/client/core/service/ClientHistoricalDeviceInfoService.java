package com.melritix.lanet.client.core.service;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoCache;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;

import java.util.concurrent.CountDownLatch;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client replica of the server's historical device info. Replicate events (a full state, then
 * incremental changes) are applied to a local cache on a single serial executor, and every query
 * is answered from that cache.
 */
public class ClientHistoricalDeviceInfoService implements HistoricalDeviceInfoService, ReplicateHistoricalDeviceInfoListener {


    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Held while the cache is written. In stateFired it also covers the latch release, and in
     * stateChanged the listener dispatch, so each write is paired with its follow-up step.
     */
    private final Object REPLICATE_EVENT_LOCK = new Object();

    // Replicate events from the server are processed on this serial executor.
    private final SerialExecutor eventProcessingExecutor;

    private final HistoricalDeviceInfoCache cache = new HistoricalDeviceInfoCache(false, true);
    private final EventDispatcher<HistoricalDeviceInfoListener> eventDispatcher;

    /**
     * Count of 1, released once by the first full state. awaitInitState blocks on it.
     */
    private final CountDownLatch loadedCountDownLatch = new CountDownLatch(1);

    /**
     * Default ctor - The service will use the default serial event dispatcher when
     * notifying listeners of state changes.
     */
    public ClientHistoricalDeviceInfoService() {
        // No executor is given here, so listeners are notified through the dispatcher's default
        // executor.
        eventDispatcher = EventDispatcher.makeDispatcher(HistoricalDeviceInfoListener.class);
        // Replicate events from the server are processed on this serial executor.
        eventProcessingExecutor = new SerializingExecutor(this.getClass().getSimpleName() + " event processor");
    }

    /**
     * Specify the serial event dispatcher to use when notifying listeners of state
     * changes. This ctor can be used to supply a "no-op" serial executor, one that
     * will not invoke client listeners.
     * 
     * @param eventDispatcherSerialExecutor
     *            The serial event dispatcher to use when notifying listeners
     */
    public ClientHistoricalDeviceInfoService(SerialExecutor eventDispatcherSerialExecutor) {
        ValidationUtils.checkNull(eventDispatcherSerialExecutor);
        eventDispatcher = EventDispatcher.makeDispatcher(HistoricalDeviceInfoListener.class, eventDispatcherSerialExecutor);
        // Replicate events from the server are processed on this serial executor.
        eventProcessingExecutor = new SerializingExecutor(this.getClass().getSimpleName() + " event processor");
    }

    /**
     * Blocks with no timeout until the first full state has been applied to the cache. It returns
     * only after a stateFired work item has run, so if no state is ever fired it never returns.
     */
    public void awaitInitState() {
        ThreadUtils.awaitUninterruptibly(loadedCountDownLatch);
    }

    // Modifies this object
    @Override
    @GuardedBy(value = "REPLICATE_EVENT_LOCK")
    public void stateFired(HistoricalDeviceInfoStateDto state) {

        // The work item captures the state and runs later on the serial executor. This method
        // returns before the cache is updated.
        final class StateWorkItem implements Runnable {

            @Override
            public void run() {
                synchronized (REPLICATE_EVENT_LOCK) {
                    // A full state updates the cache without notifying any listener. Only
                    // stateChanged dispatches events.
                    cache.setState(state);
                    // Release the latch after the initial state has been received.
                    if (loadedCountDownLatch.getCount() > 0) {
                        loadedCountDownLatch.countDown();
                    }
                }
            }

            private Object stateFiredLogMessage(HistoricalDeviceInfoStateDto state) {
                return "***Historical Device Info*** stateFired() event received: " + state;
            }

        }

        // The executor runs items one at a time in submission order. A change fired after a state
        // is therefore applied after that state, never before it.
        eventProcessingExecutor.execute(new StateWorkItem());
    }

    // Modifies this object
    @Override
    @GuardedBy(value = "REPLICATE_EVENT_LOCK")
    public void stateChanged(HistoricalDeviceInfoStateChangedEvent event) {

        final class StateWorkItem implements Runnable {

            @Override
            public void run() {
                synchronized (REPLICATE_EVENT_LOCK) {
                    // The cache is updated before the event is dispatched, so a listener reading
                    // this service when it is notified already sees the change.
                    cache.addStateChange(event.getStateChangeResult());
                    eventDispatcher.getDispatchingProxy().stateChanged(event);
                }
            }

            private Object stateChangedLogMessage(HistoricalDeviceInfoStateChangedEvent event) {
                return "***Historical Device Info*** stateChanged() event received: " + event;
            }
        }

        // Queued behind any earlier state or change on the same serial executor.
        eventProcessingExecutor.execute(new StateWorkItem());
    }

    private static Object stateChangedInvokedLogMessage() {
        return "***Historical Device Info*** stateChanged() invoked";
    }

    private static Object stateFiredInvokedLogMessage() {
        return "***Historical Device Info*** stateFired() invoked";
    }

    /**
     * Adds a HistoricalDeviceInfoListener.
     * 
     * @param listener
     *            A listener, may not be <code>null</code>
     */
    @Override
    public void addListener(HistoricalDeviceInfoListener listener) {
        // A listener added here receives only stateChanged events. Full states are never
        // dispatched.
        eventDispatcher.addListener(listener);
    }

    /**
     * Removes a HistoricalDeviceInfoListener.
     * 
     * @param listener
     *            A listener, may not be <code>null</code>
     */
    @Override
    public void removeListener(HistoricalDeviceInfoListener listener) {
        eventDispatcher.removeListener(listener);
    }

    /**
     * Gets a boolean value indicating whether any historical device info is being
     * maintained.
     * 
     * @return <code>true</code> if historical device info is being maintained
     */
    public boolean isEmpty() {
        // This and every query below read the cache directly, without taking REPLICATE_EVENT_LOCK
        // and without waiting for the initial state. Call awaitInitState first to get results from
        // a loaded cache.
        return cache.isEmpty();
    }

    /**
     * Gets a boolean value indicating whether historical device info is in the cache
     * for the device serial supplied.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return <code>true</code> if historical device info is in the cache for the
     *         device serial supplied
     */
    @Override
    public boolean hasHistoricalDeviceInfo(DeviceSerial deviceSerial) {
        return cache.hasHistoricalDeviceInfo(deviceSerial);
    }

    /**
     * Gets the historical device info associated with the supplied device serial.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return The device info associated with the device serial supplied
     */
    @Override
    public HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial deviceSerial) {
        return cache.getHistoricalDeviceInfo(deviceSerial);
    }

    /**
     * Gets the historical system name associated with the supplied device serial.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return The system name associated with the device serial supplied
     */
    @Override
    public String getHistoricalDeviceSystemName(DeviceSerial deviceSerial) {
        return cache.getHistoricalDeviceSystemName(deviceSerial);
    }

    /**
     * Gets the latest device serial number for the system name supplied.
     * 
     * @param systemName
     *            The system name of interest
     * @return The latest device serial number for the supplied system name
     */
    @Override
    public DeviceSerial getLatestDeviceSerial(String systemName) {
        return cache.getLatestDeviceSerial(systemName);
    }

    /**
     * Gets an unmodifiable map of all device historical information being
     * maintained.
     * 
     * @return an unmodifiable map of all device historical information
     */
    @Override
    public ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap() {
        return cache.getAllHistoricalDevicesInfoMap();
    }

    /**
     * Gets a set of all the device serial numbers with historical device and
     * interface information being maintained.
     * 
     * @return unmodifiable set of all the device serial numbers with historical
     *         device and interface information
     */
    @Override
    public ImmutableSet<DeviceSerial> getAllHistoricalDeviceSerials() {
        return cache.getAllHistoricalDeviceSerials();
    }

    /**
     * Gets a boolean value indicating whether historical interface (discovered)
     * information is in the cache for the device serial supplied.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return <code>true</code> if historical interface information is being
     *         maintained for the device serial supplied
     */
    @Override
    public boolean hasHistoricalInterfaces(DeviceSerial deviceSerial) {
        return cache.hasHistoricalInterfaces(deviceSerial);
    }

    public boolean hasHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return cache.hasHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    @Override
    public HistoricalInterfaceInfo getHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
        return cache.getHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
    }

    /**
     * Gets a set of historical interface (discovered) names for the device serial
     * supplied.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return unmodifiable set of historical interface names associated with the
     *         device serial supplied
     */
    @Override
    public ImmutableSet<String> getHistoricalInterfaceNames(DeviceSerial deviceSerial) {
        return cache.getHistoricalInterfaceNames(deviceSerial);
    }

    /**
     * Gets a set of historical interface names for the device serial supplied that
     * are determined to be "selected".
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return a set of historical interface names for the device serial supplied
     *         that are determined to be "selected"
     */
    @Override
    public ImmutableSet<String> getHistoricalSelectedInterfaceNames(DeviceSerial deviceSerial) {
        return cache.getHistoricalSelectedInterfaceNames(deviceSerial);
    }

    /**
     * Gets an unmodifiable map of all the device interface (discovered) names being
     * maintained in the cache.
     * 
     * @return an unmodifiable map of all the device interface names being
     *         maintained in the cache
     */
    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceInterfaceNamesMap() {
        return cache.getAllDeviceInterfaceNamesMap();
    }

    /**
     * Gets an unmodifiable map of all the selected device interface (discovered)
     * names being maintained in the cache.
     * 
     * @return an unmodifiable map of all the selected device interface names being
     *         maintained in the cache
     */
    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceSelectedInterfaceNamesMap() {
        return cache.getAllDeviceSelectedInterfaceNamesMap();
    }

    /**
     * Gets an unmodifiable map of all interfaces (discovered) indexed by interface
     * index for the device serial supplied.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return an unmodifiable map of all interfaces indexed by interface index for
     *         the device serial supplied
     */
    @Override
    public ImmutableMap<Long, HistoricalInterfaceInfo> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial) {
        return cache.getDeviceInterfaceIndexMap(deviceSerial);
    }

    /**
     * Gets an unmodifiable map of maps for all interfaces on all devices. The
     * information is indexed by device serial and then by interface index.
     * 
     * @return a map of maps where the information is indexed by device serial then
     *         by interface index
     */
    @Override
    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllDeviceInterfaceIndexMap() {
        return cache.getAllDeviceInterfaceIndexMap();
    }

    /**
     * Gets an unmodifiable map of maps for all selected interfaces on all devices.
     * The information is indexed by device serial and then by interface index.
     * 
     * @return a map of maps where the information is indexed by device serial then
     *         by interface index
     */
    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceIndexMap() {
        return cache.getAllSelectedDeviceInterfaceIndexMap();
    }

    /**
     * Gets the interface info map for the device serial supplied.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return the interface info map for the device serial supplied
     */
    @Override
    public InterfaceInfoMap getInterfaceInfoMap(DeviceSerial deviceSerial) {
        return cache.getInterfaceInfoMap(deviceSerial);
    }

    /**
     * Gets the interface name associated with the given interface index belonging
     * to the supplied device serial.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @param interfaceIndex
     *            Identifies the interface of interest
     * @return The name of the given interface belonging to the device serial
     */
    @Override
    public String getInterfaceName(DeviceSerial deviceSerial, long interfaceIndex) {
        return cache.getInterfaceName(deviceSerial, interfaceIndex);
    }

    /**
     * Gets the interface index associated with the given interface name belonging to
     * the supplied device serial.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @param interfaceName
     *            Identifies the interface of interest
     * @return The index of the given interface belonging to the device serial
     */
    @Override
    public Long getInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
        return cache.getInterfaceIndex(deviceSerial, interfaceName);
    }

    /**
     * Gets an unmodifiable map of all the interface maps known for all the devices
     * being maintained in the cache.
     * 
     * @return an unmodifiable map of all the interface maps known for all the devices
     */
    @Override
    public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllDevicesInterfaceInfoMaps() {
        return cache.getAllDevicesInterfaceInfoMaps();
    }

    /**
     * Gets the selected interface info map for the device serial supplied.
     * 
     * @param deviceSerial
     *            Identifies the device of interest
     * @return the selected interface info map for the device serial supplied
     */
    @Override
    public InterfaceInfoMap getSelectedInterfaceInfoMap(DeviceSerial deviceSerial) {
        return cache.getSelectedInterfaceInfoMap(deviceSerial);
    }

    /**
     * Gets an unmodifiable map of all the selected interface maps known for all the
     * devices being maintained in the cache.
     * 
     * @return an unmodifiable map of all the selected interface maps known for all the
     *         devices
     */
    public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllSelectedDevicesInterfaceInfoMaps() {
        return cache.getAllSelectedDevicesInterfaceInfoMaps();
    }

    /**
     * Gets an unmodifiable, sorted list of all the known devices being maintained by
     * the cache.
     * 
     * @return an unmodifiable, sorted list of all the known devices being maintained
     *         by the cache
     */
    @Override
    public ImmutableList<HistoricalDeviceInfo2> getSortedDevicesList() {
        return cache.getSortedDevicesList();
    }

    /**
     * Gets an immutable, sorted list of all the known device IDs being maintained by
     * the cache.
     * 
     * @return an unmodifiable, sorted list of all the known device IDs being
     *         maintained by the cache
     */
    @Override
    public ImmutableList<DeviceId> getSortedDeviceIdList() {
        return cache.getSortedDeviceIdList();
    }

    /**
     * Gets an unmodifiable map containing all the device names being maintained by
     * the cache and the number of occurrences of that name.
     * 
     * @return an unmodifiable map containing all the device names
     */
    @Override
    public ImmutableMap<String, Integer> getDeviceNameCountsMap() {
        return cache.getDeviceNameCountsMap();
    }

    @Override
    public DeviceId getModifiedDeviceId(DeviceSerial deviceSerial) {
        return cache.getModifiedDeviceId(deviceSerial);
    }

    /**
     * This method instructs the event dispatcher to wait for all currently queued
     * events to be processed before it returns.
     * 
     * NB: This should only be invoked as part of the shutdown for this system.
     */
    public void shutdown() {
        // Waits only for queued listener dispatches. The replicate event executor is left running,
        // so events already queued there can still update the cache and dispatch later.
        eventDispatcher.syncListeners();
    }

}
