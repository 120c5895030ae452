/*
 * Keeps a per-device cache of interface details, keyed by device serial, that follows a
 * HierarchyMonitorModel and is mirrored to an XML file. Router add, remove and
 * interface-configuration callbacks run one at a time on an update executor. Each change builds a
 * new immutable map and swaps it into a volatile field, which the lookup methods read without
 * locking. After each change an event goes to registered listeners on a separate executor, and a
 * full rewrite of the file is queued on a writer executor. The file is read once at construction
 * to seed the cache, and close unregisters from the model and drains the executors in order.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.io.File;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * InterfaceInfoCacheImpl is taking RouterMonitorModel from MonitorModel, and write it in a map eventually synchronised
 * with right access.
 * </p>
 * <p>
 * It does not support serialize access in parallel, but serialize it.
 * </p>
 */
public final class InterfaceInfoCacheImpl implements InterfaceInfoCache {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One shared event instance is sent for every change, so listeners learn only that something
     * changed and must call the lookups again to see what.
     */
    private static final InterfaceInfoCacheEvent EVENT = new InterfaceInfoCacheEvent();

    /**
     * XML file the whole map is mirrored into; it is rewritten after each change and read only
     * once, in the constructor.
     */
    private final PropNodeStore fileStore;
    private final HierarchyMonitorModel monitorModel;
    /**
     * Proxy that hands each monitor-model callback to updateExecutor, so HierarchyListener code
     * never runs concurrently with itself; this same proxy object is what close passes when
     * unregistering.
     */
    private final MonitorModelListener listener;
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Readers use whatever snapshot is current without locking; every change builds a new
     * immutable map and swaps the reference, and only update-executor tasks assign it until close
     * empties it.
     */
    private volatile ImmutableMap<DeviceSerial, DeviceInfo> deviceInfoMap;

    private final SerialExecutor updateExecutor = new SerializingExecutor("InterfaceInfoCacheImpl.Updater");
    /**
     * Persistence runs on its own executor, so disk writes are not done on the update executor
     * that handles router callbacks.
     */
    private final SerialExecutor writeExecutor = new SkipToLastSerialExecutor("InterfaceInfoCacheImpl.Writer");
    private final SerialExecutor eventDispatchExecutor = new SerializingExecutor("InterfaceInfoCacheImpl.EventDispatch");
    /**
     * Listener callbacks are delivered through eventDispatchExecutor, one at a time.
     */
    private final EventDispatcher<InterfaceInfoCacheListener> eventDispatcher = EventDispatcher.makeDispatcher(InterfaceInfoCacheListener.class, eventDispatchExecutor);

    public InterfaceInfoCacheImpl(File file, HierarchyMonitorModel monitorModel) throws PropNodeStoreException {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(monitorModel);

        this.fileStore = new XmlFilePropNodeStore(file, "store", true);
        this.monitorModel = monitorModel;
        this.listener = ExecutorProxy.wrap((MonitorModelListener) (new HierarchyListener())).on(updateExecutor);
        // The file is loaded before the listener is registered, so the persisted snapshot is in
        // place before any router callback can replace entries; a failed read leaves an empty map
        // rather than failing construction.
        this.deviceInfoMap = InterfaceInfoCacheImpl.tryReadFile(this.fileStore);

        monitorModel.addMonitorModelListener(listener);
    }

    /**
     * @see com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache#addInterfaceInfoCacheListener(com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheListener)
     */
    @Override
    public void addInterfaceInfoCacheListener(InterfaceInfoCacheListener listener) {
        ValidationUtils.checkNull(listener);
        // Every public operation brackets its work with acquire and a release in finally; a false
        // from acquire is reported as IllegalStateException instead of touching the map or
        // dispatcher.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("InterfaceInfoCache is closed");
        }

        try {
            eventDispatcher.addListener(listener);
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * @see com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache#removeInterfaceInfoCacheListener(com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheListener)
     */
    @Override
    public void removeInterfaceInfoCacheListener(InterfaceInfoCacheListener listener) {
        ValidationUtils.checkNull(listener);
        if (!shutdown.acquire()) {
            throw new IllegalStateException("InterfaceInfoCache is closed");
        }

        try {
            eventDispatcher.removeListener(listener);
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * @see com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache#lookup(com.melritix.lanet.common.domain.device.DeviceSerial, int)
     */
    @Override
    public InterfaceInfo lookup(DeviceSerial serial, int ifIndex) {
        ValidationUtils.checkNull(serial);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("InterfaceInfoCache is closed");
        }

        try {
            // Reading the volatile field once gives this call a single snapshot; a later swap by
            // the update executor does not affect it.
            DeviceInfo deviceInfo = deviceInfoMap.get(serial);
            // Null both when the serial has no entry and when the device has no interface with
            // that index.
            return (deviceInfo != null) ? deviceInfo.interfaceIndexToInfoMap.get(ifIndex) : null;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * @see com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache#lookup(com.melritix.lanet.common.domain.device.DeviceSerial, java.lang.String)
     */
    @Override
    public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("InterfaceInfoCache is closed");
        }

        try {
            DeviceInfo deviceInfo = deviceInfoMap.get(serial);
            return (deviceInfo != null) ? deviceInfo.interfaceNameToInfoMap.get(interfaceName) : null;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * @see com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache#lookupIfIndex(com.melritix.lanet.common.domain.device.DeviceSerial, java.lang.String)
     */
    @Override
    public Integer lookupIfIndex(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("InterfaceInfoCache is closed");
        }

        try {
            DeviceInfo deviceInfo = deviceInfoMap.get(serial);
            // Uses the name-to-index view built alongside the others, e.g. a device whose
            // interface 7 is named eth0 yields 7 for eth0 and null for any other name.
            return (deviceInfo != null) ? deviceInfo.interfaceNameToIndexMap.get(interfaceName) : null;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Only the call for which shutdown() returns true does the teardown; any other call does
     * nothing. Unregistering first stops new callbacks from reaching updateExecutor.
     */
    public void close() {
        if (shutdown.shutdown()) {
            try {
                monitorModel.removeMonitorModelListener(listener);
            }
            finally {
                // Order matters: update tasks submit both file writes and events, so
                // updateExecutor is drained before writeExecutor and eventDispatchExecutor,
                // letting any tasks it queues reach those executors before they are shut down.
                shutdown.shutdownAndWait();
                updateExecutor.shutdownAndWait();
                writeExecutor.shutdownAndWait();
                eventDispatchExecutor.shutdownAndWait();
                eventDispatcher.close();
                // The snapshot is dropped last, after every task that could still reassign or read
                // it has finished.
                deviceInfoMap = CollectionUtils.emptyImmutableMap();
            }
        }
    }

    private void fireUpdateEvent() {
        // fire an event asynchronously
        eventDispatcher.getDispatchingProxy().interfaceInfoCacheEvent(EVENT);
    }

    /**
     * The lambda reads deviceInfoMap when it runs, not when it is submitted, so each write stores
     * the newest snapshot at that moment even if several changes were queued.
     */
    private void tryWriteFile() {
        // this is already on the update executor so no need to submit to update executor
        writeExecutor.execute(() -> tryWriteFile(deviceInfoMap, fileStore));
    }

    private static void tryWriteFile(
            ImmutableMap<DeviceSerial, DeviceInfo> deviceInfoMap, PropNodeStore store) {
        ValidationUtils.checkNull(deviceInfoMap);
        ValidationUtils.checkNull(store);

        try {
            store.perform(root -> {
                // Clearing first makes the file an exact copy of the map, so removed devices and
                // interfaces disappear from disk.
                root.removeChildren();
                for (Map.Entry<DeviceSerial, DeviceInfo> entry : deviceInfoMap.entrySet()) {
                    DeviceSerial serial = entry.getKey();
                    PropNode deviceNode = root.getOrAddChild(serial.getSerialString());
                    // Only the index-keyed view is stored; the two name-keyed views are rebuilt
                    // from each interface's name on read.
                    for (Map.Entry<Integer, InterfaceInfo> interfaceEntry : entry.getValue().interfaceIndexToInfoMap.entrySet()) {
                        Integer ifIndex = interfaceEntry.getKey();
                        InterfaceInfo interfaceInfo = interfaceEntry.getValue();
                        // Each interface becomes a child named by its decimal index, e.g. index 12
                        // is stored under the child 12.
                        PropNode interfaceNode = deviceNode.getOrAddChild(ifIndex.toString());
                        interfaceNode.putString("name", interfaceInfo.getInterfaceName());

                        // these may be absent
                        if (interfaceInfo.getInterfaceAbbreviation() != null) {
                            interfaceNode.putString("abbreviatedName", interfaceInfo.getInterfaceAbbreviation());
                        }
                        if (interfaceInfo.getIpAddressString() != null) {
                            interfaceNode.putString("ipAddress", interfaceInfo.getIpAddressString());
                        }
                        if (interfaceInfo.getSubnetMaskString() != null) {
                            interfaceNode.putString("subnetMask", interfaceInfo.getSubnetMaskString());
                        }
                    }
                }
                return null;
            });
        }
        catch (Exception e) {
            // Write failures are logged and swallowed; the in-memory map is unaffected and the
            // next change queues another full rewrite.
            LOGGER.error("failed to write cache state to disk", e);
        }
    }

    private static ImmutableMap<DeviceSerial, DeviceInfo> tryReadFile(PropNodeStore store) {
        ValidationUtils.checkNull(store);

        try {
            return store.perform(root -> {
                ImmutableMapBuilder<DeviceSerial, DeviceInfo> deviceInfoMap = new ImmutableMapBuilder<>();
                for (PropNode deviceNode : root.getChildren()) {
                    // Device children are named by the serial string that tryWriteFile wrote, so
                    // the serial is rebuilt from the node name.
                    DeviceSerial serial = new DeviceSerial(deviceNode.getName());
                    ImmutableMapBuilder<Integer, InterfaceInfo> interfaceIndexToInfoMap = new ImmutableMapBuilder<>();
                    ImmutableMapBuilder<String, InterfaceInfo> interfaceNameToInfoMap = new ImmutableMapBuilder<>();
                    ImmutableMapBuilder<String, Integer> interfaceNameToIndexMap = new ImmutableMapBuilder<>();
                    for (PropNode interfaceNode : deviceNode.getChildren()) {
                        // A child name that is not a decimal integer throws here; the catch below
                        // then discards everything read so far and the cache starts empty.
                        int ifIndex = Integer.parseInt(interfaceNode.getName());
                        String interfaceName = interfaceNode.getString("name");
                        // Optional attributes default to null, matching the writer, which omits
                        // them when null; e.g. an interface stored without ipAddress gets a null
                        // IpAddress.
                        String interfaceAbbreviation = interfaceNode.getString("abbreviatedName", null);
                        String ipAddressString = interfaceNode.getString("ipAddress", null);
                        String subnetMaskString = interfaceNode.getString("subnetMask", null);
                        IpAddress ipAddress = (ipAddressString != null) ? IpAddress.parse(ipAddressString) : null;
                        IpAddress subnetMask = (subnetMaskString != null) ? IpAddress.parse(subnetMaskString) : null;
                        InterfaceInfo interfaceInfo = new InterfaceInfo(interfaceName, interfaceAbbreviation, ipAddress, subnetMask);
                        interfaceIndexToInfoMap.put(ifIndex, interfaceInfo);
                        interfaceNameToInfoMap.put(interfaceName, interfaceInfo);
                        interfaceNameToIndexMap.put(interfaceName, ifIndex);
                    }
                    deviceInfoMap.put(serial, new DeviceInfo(interfaceIndexToInfoMap.freeze(), interfaceNameToInfoMap.freeze(),interfaceNameToIndexMap.freeze()));
                }
                return deviceInfoMap.freeze();
            });
        }
        catch (Exception e) {
            LOGGER.error("failed to read cache state from disk; cache state will be empty", e);
            return CollectionUtils.emptyImmutableMap();
        }
    }

    /**
     * Runs only on updateExecutor through the proxy built in the constructor, so its
     * read-then-replace updates of deviceInfoMap happen one at a time.
     */
    private class HierarchyListener extends MonitorModelAdapter {

        /**
         * Replaces the device's whole entry with maps rebuilt from the router's current interface
         * table, so interfaces the router no longer reports vanish; listeners are notified before
         * the file write is queued.
         */
        private void updateDevice(RouterMonitorModel router) {
            ValidationUtils.checkNull(router);

            ImmutableMapBuilder<Integer, InterfaceInfo> interfaceIndexToInfoMap = new ImmutableMapBuilder<>();
            ImmutableMapBuilder<String, InterfaceInfo> interfaceNameToInfoMap = new ImmutableMapBuilder<>();
            ImmutableMapBuilder<String, Integer> interfaceNameToIndexMap = new ImmutableMapBuilder<>();
            for (Map.Entry<Integer, ? extends InterfaceInfo> entry : router.getInterfaceInfoMap().entrySet()) {
                Integer ifIndex = entry.getKey();
                InterfaceInfo interfaceInfo = entry.getValue();
                String interfaceName = interfaceInfo.getInterfaceName();
                interfaceIndexToInfoMap.put(ifIndex, interfaceInfo);
                interfaceNameToInfoMap.put(interfaceName, interfaceInfo);
                interfaceNameToIndexMap.put(interfaceName, ifIndex);
            }
            // The map returned by immutablePut, with this serial's entry set, is published through
            // the volatile field for readers.
            deviceInfoMap = CollectionUtils.immutablePut(deviceInfoMap, router.getSerial(), new DeviceInfo(interfaceIndexToInfoMap.freeze(), interfaceNameToInfoMap.freeze(),interfaceNameToIndexMap.freeze()));
            fireUpdateEvent();
            tryWriteFile();
        }

        @Override
        public void routerAdded(RouterMonitorModel router) {
            ValidationUtils.checkNull(router);

            updateDevice(router);
        }

        @Override
        public void routerRemoved(DeviceSerial serial) {
            ValidationUtils.checkNull(serial);

            // Serials not in the cache cause no event and no file write.
            if (deviceInfoMap.containsKey(serial)) {
                deviceInfoMap = CollectionUtils.immutableRemove(deviceInfoMap, serial);
                fireUpdateEvent();
                tryWriteFile();
            }
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(
                RouterMonitorModel router) {
            ValidationUtils.checkNull(router);

            updateDevice(router);
        }

    }

    /**
     * Three views of one device's interfaces, built together from the same entries so index, name
     * and name-to-index lookups agree.
     */
    @Immutable
    private static class DeviceInfo {
        private final ImmutableMap<Integer, InterfaceInfo> interfaceIndexToInfoMap;
        private final ImmutableMap<String, InterfaceInfo> interfaceNameToInfoMap;
        private final ImmutableMap<String, Integer> interfaceNameToIndexMap;

        public DeviceInfo(
                Map<Integer, InterfaceInfo> interfaceIndexToInfoMap, Map<String, InterfaceInfo> interfaceNameToInfoMap,
                ImmutableMap<String, Integer> interfaceNameToIndexMap)
        {
            ValidationUtils.checkNull(interfaceIndexToInfoMap);
            ValidationUtils.checkNull(interfaceNameToInfoMap);

            this.interfaceIndexToInfoMap = CollectionUtils.toImmutableMap(interfaceIndexToInfoMap);
            this.interfaceNameToInfoMap = CollectionUtils.toImmutableMap(interfaceNameToInfoMap);
            this.interfaceNameToIndexMap = CollectionUtils.toImmutableMap(interfaceNameToIndexMap);
        }
    }

}
