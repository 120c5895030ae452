/*
 * Keeps one node's configuration as an immutable NodeConfig held in a volatile field, and answers
 * queries about its devices, sample-base store configs and CLI/SNMP connection settings. Mutators
 * all follow the same pattern: take the shutdown guard, lock configWriteLock, build a changed
 * NodeConfig, publish it to the field, queue a task that persists that whole snapshot to the
 * PropNodeStore, and fire a listener event. Readers never lock; they read the volatile field once
 * (or a few times) under the shutdown guard. setState reconciles the local config with a full
 * NodeConfig pushed from elsewhere, turning the differences into bulk device events and
 * default-settings events. Closing stops new calls first, then the loggers, dispatchers and
 * writer.
 */
package com.melritix.lanet.node.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.DefaultCliConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DefaultSnmpConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.ExplicitSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only the mutators with a 2 suffix, setState and setSnmpConnectionSettingsSpec change state; the
 * other setters here throw UnsupportedOperationException. Every guarded method pairs
 * shutdownSynchronizer.acquire() with release() in a finally block, and throws
 * IllegalStateException when acquire() reports false.
 */
public class NodeConfigManagerImpl implements NodeConfigManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Target of all the batch loggers below and of the direct info messages that the bulk add,
     * bulk remove and bulk settings methods write in their finally blocks.
     */
    private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

    /**
     * One per instance. The interval passed is Duration.ofSeconds(1), that is 1000 ms.
     */
    private final BatchingItemLogger ADD_DEVICE_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            CONFIG_LOGGER, Level.INFO, "NodeConfig change added devices=[{}]", Duration.ofSeconds(1).toMillis()).build());
    /**
     * Collects the serial string of every removeDevice2 call, whether or not the device was
     * present, because it is fed from the finally block.
     */
    private final BatchingItemLogger REMOVE_DEVICE_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            CONFIG_LOGGER, Level.INFO, "NodeConfig change removed devices=[{}]", Duration.ofSeconds(1).toMillis()).build());

    /**
     * Fed by setDeviceSettings2 in its finally block for every call that passed the argument
     * checks and the shutdown guard, whatever the outcome, so it records requests rather than
     * changes.
     */
    private final BatchingItemLogger SELECTED_INTERFACES_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            CONFIG_LOGGER, Level.INFO, "NodeConfig change selected interfaces: {}", Duration.ofSeconds(1).toMillis())
            .build());
    /**
     * Used only by setDeviceSettings2 when the serial has no RouterConfig; paired with the
     * no-change logger below so that a requested selection that produced no event still leaves a
     * trace.
     */
    private final BatchingItemLogger SELECTED_INTERFACES_NO_ROUTER_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            CONFIG_LOGGER, Level.INFO, "NodeConfig selected interfaces not changed due to no RouterConfig: {}",
            Duration.ofSeconds(1).toMillis())
                    .build());
    private final BatchingItemLogger SELECTED_INTERFACES_NO_CHANGE_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            CONFIG_LOGGER, Level.INFO, "NodeConfig selected interfaces not changed: {}", Duration.ofSeconds(1).toMillis())
                    .build());

    /**
     * Bulk counterparts of the two loggers above, used only inside the loop of
     * setDeviceSettingsBulk2 for entries that are skipped because the device is unknown or its
     * settings are already equal.
     */
    private final BatchingItemLogger SELECTED_INTERFACES_BULK_NO_ROUTER_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            CONFIG_LOGGER, Level.INFO, "NodeConfig selected interfaces bulk not changed due to no RouterConfig: {}",
            Duration.ofSeconds(1).toMillis())
                    .build());
    private final BatchingItemLogger SELECTED_INTERFACES_BULK_NO_CHANGE_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
            CONFIG_LOGGER, Level.INFO, "NodeConfig selected interfaces bulk not changed: {}", Duration.ofSeconds(1).toMillis())
                    .build());

    /**
     * Backing store for the persisted config; read once in the constructor and written only by
     * tasks queued on configWriteExecutor.
     */
    private final PropNodeStore configStore;
    /**
     * May be null (the two-argument constructor passes null); it is consulted only to resolve SNMP
     * credentials-store profile specs.
     */
    private final SnmpCredentialsStore snmpCredentialsStore;
    /**
     * Every mutation queues a task carrying the complete NodeConfig snapshot it produced, so each
     * task writes a whole state rather than a delta, and tasks are submitted under configWriteLock
     * in the same order as the snapshots were published.
     */
    private final SerialExecutor configWriteExecutor =
            new SkipToLastSerialExecutor("NodeConfigManager.ConfigWriterTask");
    /**
     * Serialises every read-modify-write of config. Without it two concurrent mutators could each
     * start from the same snapshot and one change would be lost when the second publishes.
     */
    private final Object configWriteLock = new Object();
    /**
     * Guards every public entry point that touches config; close() uses it to stop new callers
     * before tearing down the dispatchers and the writer.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Delivers device, bulk, node-config and store-config events to SdfConfigListener instances
     * through SerialExecutors.EVENT_DISPATCH_EXECUTOR.
     */
    private final EventDispatcher<SdfConfigListener> eventDispatcher;
    /**
     * Separate dispatcher used only by setState to announce that a state push has been processed,
     * even when it changed nothing.
     */
    private final EventDispatcher<NodeConfigManagerStateReceivedListener> stateReceivedEventDispatcher;
    /**
     * Always replaced, never mutated in place: each change builds a new NodeConfig and assigns it
     * while holding configWriteLock. Being volatile lets readers see the latest snapshot without
     * locking. Methods that need several fields consistently copy it into a local first.
     */
    private volatile NodeConfig config;
    /**
     * Identifies this node in the events built by setState and the default-settings events, and
     * keys the single entry returned by getNodeDeviceInfoMap.
     */
    private final NodeId nodeId;

    /**
     * Reads the persisted config synchronously at the end, so a PropNodeStoreException from the
     * store aborts construction and no instance exists with a null config. nodeId and configStore
     * are checked; snmpCredentialsStore is not, and a null store makes profile-based SNMP specs
     * resolve to null.
     */
    public NodeConfigManagerImpl(NodeId nodeId, PropNodeStore configStore, SnmpCredentialsStore snmpCredentialsStore)
            throws PropNodeStoreException {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(configStore);
        this.nodeId = nodeId;
        this.configStore = configStore;
        this.snmpCredentialsStore = snmpCredentialsStore;

        eventDispatcher = EventDispatcher.makeDispatcher(SdfConfigListener.class,
                SerialExecutors.EVENT_DISPATCH_EXECUTOR);

        stateReceivedEventDispatcher = EventDispatcher.makeDispatcher(NodeConfigManagerStateReceivedListener.class,
                SerialExecutors.EVENT_DISPATCH_EXECUTOR);

        config = readConfig();
    }

    /**
     * Builds a manager with no credentials store, so any SNMP spec of type
     * SNMP_CREDENTIALS_STORE_PROFILE resolves to null effective settings.
     */
    public NodeConfigManagerImpl(NodeId nodeId, PropNodeStore configStore) throws PropNodeStoreException {
        this(nodeId, configStore, null);
    }

    /**
     * Returns the current immutable snapshot as is; callers see later changes only by calling
     * again, because mutators replace the field rather than altering the object.
     */
    @Override
    public NodeConfig getState() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return config;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Does its teardown only when shutdown() returns true, so repeated calls skip it. After
     * waitForShutdown the guard no longer admits callers, and since tasks are queued only while a
     * caller holds the guard, the write executor is shut down last with no new writes arriving.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            ADD_DEVICE_BATCH_LOGGER.shutdown();
            REMOVE_DEVICE_BATCH_LOGGER.shutdown();
            SELECTED_INTERFACES_BATCH_LOGGER.shutdown();
            SELECTED_INTERFACES_NO_ROUTER_BATCH_LOGGER.shutdown();
            SELECTED_INTERFACES_NO_CHANGE_BATCH_LOGGER.shutdown();
            SELECTED_INTERFACES_BULK_NO_ROUTER_BATCH_LOGGER.shutdown();
            SELECTED_INTERFACES_BULK_NO_CHANGE_BATCH_LOGGER.shutdown();
            eventDispatcher.close();
            stateReceivedEventDispatcher.close();
            configWriteExecutor.shutdownAndWait();
        }
    }

    /**
     * Runs the read inside configStore.perform so the whole NodeConfig is decoded from the store's
     * root PropNode in one operation.
     */
    private NodeConfig readConfig() throws PropNodeStoreException {
        return configStore.perform(new PropNodeOp<NodeConfig>() {
            @Override
            public NodeConfig perform(PropNode root) throws Exception {
                return ConfigPropNodeUtils.readNodeConfig(root);
            }
        });
    }

    /**
     * Serialises the given snapshot under the store's root node; the operation returns null
     * because only the side effect matters.
     */
    private void writeConfig(final NodeConfig config) throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                ConfigPropNodeUtils.writeNodeConfig(root, config);
                return null;
            }
        });
    }

    /**
     * Captures the snapshot at the moment of the change, so the task persists that version even if
     * config has moved on before it runs. A null snapshot is rejected immediately rather than
     * failing later on the writer thread.
     */
    private Runnable makeWriteConfigTask(final NodeConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // A store failure is logged and swallowed: the in-memory config keeps the
                    // change, so memory and store differ until a later task writes a newer
                    // snapshot successfully.
                    writeConfig(config);
                } catch (PropNodeStoreException e) {
                    LOGGER.error("failed to save config manager data", e);
                }
            }
        };
    }

    /**
     * Null listeners are rejected before the shutdown guard, so a null argument gives
     * IllegalArgumentException even on a closed manager.
     */
    @Override
    public void addSdfConfigListener(SdfConfigListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeSdfConfigListener(SdfConfigListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Unlike the SdfConfigListener methods, this and its remove counterpart skip the shutdown
     * guard and go straight to the state-received dispatcher.
     */
    @Override
    public void addNodeConfigManagerStateReceivedListener(NodeConfigManagerStateReceivedListener listener) {
        ValidationUtils.checkNull(listener);
        stateReceivedEventDispatcher.addListener(listener);
    }

    @Override
    public void removeNodeConfigManagerStateReceivedListener(NodeConfigManagerStateReceivedListener listener) {
        ValidationUtils.checkNull(listener);
        stateReceivedEventDispatcher.removeListener(listener);
    }

    /**
     * Syncs only the SdfConfigListener dispatcher; the state-received dispatcher is not touched.
     */
    @Override
    public void syncListeners() {
        eventDispatcher.syncListeners();
    }

    /**
     * Returns the router map's keys as an immutable list taken from one snapshot; an empty map
     * gives an empty list.
     */
    @Override
    public List<DeviceSerial> getDeviceSerials() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return CollectionUtils.toImmutableList(config.getRouterConfigMap().keySet());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Answers from the current snapshot's router map keys, so a device added by a concurrent
     * mutator may or may not be seen.
     */
    @Override
    public boolean hasDeviceSerial(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return config.getRouterConfigMap().keySet().contains(deviceSerial);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Linear scan of this node's routers, comparing each router's Ipv4Address with the given
     * address by equals; returns the first match in map iteration order, or null when none
     * matches.
     */
    @Deprecated
    @Override
    public DeviceSerial getDeviceSerialForAddress(IpAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            for (RouterConfig router : config.getRouterConfigMap().values()) {
                Ipv4Address currentAddress = router.getAddress();
                if (currentAddress.equals(address)) {
                    return router.getSerial();
                }
            }
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same scan as the deprecated overload; the nodeId argument is not consulted, so only this
     * node's routers are searched.
     */
    @Override
    public DeviceSerial getDeviceSerialForAddress(NodeId nodeId, IpAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            for (RouterConfig router : config.getRouterConfigMap().values()) {
                Ipv4Address currentAddress = router.getAddress();
                if (currentAddress.equals(address)) {
                    return router.getSerial();
                }
            }
            return null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns null for an unknown serial rather than throwing, so callers must treat null as "not
     * configured here".
     */
    @Override
    public DeviceSettings getDeviceSettings(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            RouterConfig router = config.getRouterConfigMap().get(serial);
            return router != null ? router.getDeviceSettings() : null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds a fresh immutable map from serial to settings out of every RouterConfig in one
     * snapshot; an empty router map gives an empty result.
     */
    @Override
    public Map<DeviceSerial, DeviceSettings> getDeviceSettingsBulk() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return config.getRouterConfigMap().values().stream()
                    .collect(
                            ImmutableCollectors
                                    .toImmutableMap(RouterConfig::getSerial, RouterConfig::getDeviceSettings));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Collects serials whose settings are not monitor-only, in the router map's iteration order.
     * For routers A (monitor-only) and B (not), the result is [B].
     */
    @Override
    public List<DeviceSerial> getAdvanceDevices() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            ImmutableListBuilder<DeviceSerial> returnList = new ImmutableListBuilder<>();
            for (RouterConfig router : config.getRouterConfigMap().values()) {
                if (!router.getDeviceSettings().isMonitorOnly()) {
                    returnList.add(router.getSerial());
                }
            }
            return returnList.freeze();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns null for an unknown serial, mirroring getDeviceSettings.
     */
    @Override
    public DeviceInfo getDeviceInfo(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            RouterConfig router = config.getRouterConfigMap().get(serial);
            return router != null ? router.getDeviceInfo() : null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Map<DeviceSerial, DeviceInfo> getDeviceInfoMap() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return getDeviceInfoMap(config);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Wraps this node's device info map in a one-entry map keyed by nodeId, so callers that expect
     * a per-node structure can treat a node like a server with one node.
     */
    @Override
    public Map<NodeId, Map<DeviceSerial, DeviceInfo>> getNodeDeviceInfoMap() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return CollectionUtils
                    .toImmutableMap(new ImmutablePair<>(nodeId, getDeviceInfoMap(config)));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds a new map from each router entry's key to its DeviceInfo. Collectors.toMap throws
     * NullPointerException if any RouterConfig returns a null DeviceInfo.
     */
    private static Map<DeviceSerial, DeviceInfo> getDeviceInfoMap(NodeConfig nodeConfig) {
        ValidationUtils.checkNull(nodeConfig);
        return nodeConfig.getRouterConfigMap().entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(),
                        entry -> entry.getValue().getDeviceInfo()));
    }

    @Override
    public void setDeviceInfo(DeviceSerial serial, DeviceInfo deviceInfo) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (deviceInfo == null) {
            throw new IllegalArgumentException("device info is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            // The lookup, update and publish happen under the lock so a concurrent mutator cannot
            // publish a snapshot in between and have this change overwrite it.
            synchronized (configWriteLock) {
                Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                RouterConfig router = routerMap.get(serial);
                // Unknown serials and unchanged info are both silent no-ops: no write task and no
                // event.
                if (router != null && !Objects.equals(router.getDeviceInfo(), deviceInfo)) {
                    RouterConfig oldRouter = router;
                    router = router.setDeviceInfo(deviceInfo);
                    routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                    config = config.setRouterConfigMap(routerMap);
                    // The write is queued with the snapshot just published, then
                    // DEVICE_INFO_CHANGED is fired carrying the old router's settings and the new
                    // router's info; the device settings are the same on both sides because only
                    // the info changed.
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_INFO_CHANGED, oldRouter, router, null,
                            UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setDeviceInfoBulk(Map<DeviceSerial, DeviceInfo> deviceInfoMap) {
        if (deviceInfoMap == null) {
            throw new IllegalArgumentException("deviceInfoMap is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            // Takes an immutable copy of the caller's map before locking so later changes to that
            // map do not affect the loop.
            Map<DeviceSerial, DeviceInfo> readOnlyMap = CollectionUtils.toImmutableMap(deviceInfoMap);
            synchronized (configWriteLock) {
                DeviceConfigBulkEvent.Builder bulkEventBuilder =
                        new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_INFO_CHANGED,
                                null, null);
                for (Map.Entry<DeviceSerial, DeviceInfo> e : readOnlyMap.entrySet()) {
                    DeviceSerial serial = e.getKey();
                    DeviceInfo deviceInfo = e.getValue();
                    // Re-reads config on every iteration and publishes after every changed entry,
                    // so concurrent readers can see the batch half applied; only one write task
                    // and one bulk event are produced, after the loop.
                    Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                    RouterConfig router = routerMap.get(serial);
                    if (router != null && !Objects.equals(router.getDeviceInfo(), deviceInfo)) {
                        RouterConfig oldRouter = router;
                        router = router.setDeviceInfo(deviceInfo);
                        routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                        config = config.setRouterConfigMap(routerMap);
                        addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, null,
                                UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                    }
                }
                // When no entry changed anything (all unknown or equal), nothing is written and no
                // event fires.
                if (bulkEventBuilder.hasEvents()) {
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigBulkEvent(bulkEventBuilder.build());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The four store-config getters each return one field of the current snapshot; they may return
     * whatever the NodeConfig holds, including null.
     */
    @Override
    public SampleBaseConfig getFlowStoreConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return config.getFlowStoreSampleBaseConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SampleBaseConfig getLongTermFlowStoreConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return config.getLongTermFlowStoreConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SampleBaseConfig getSnmpStoreConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return config.getSnmpStoreSampleBaseConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SampleBaseConfig getAlertStoreConfig() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            return config.getAlertStoreSampleBaseConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Unknown devices count as monitor-only: getDeviceSettings returns null for them and this
     * method maps null to true. A null serial propagates IllegalArgumentException from
     * getDeviceSettings.
     */
    @Override
    public boolean isMonitorOnlyDevice(DeviceSerial serial) {
        DeviceSettings deviceSettings = getDeviceSettings(serial);
        return (deviceSettings == null) ? true : deviceSettings.isMonitorOnly();
    }

    @Override
    public void setDeviceSettings(DeviceSerial serial, DeviceSettings settings) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> settingsMap) {
        throw new UnsupportedOperationException("Not supported yet!");
    }

    @Override
    public void setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setAlertStoreConfig(SampleBaseConfig alertStoreConfig) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<IpSlaSystemTest> getIpSlaSystemTests() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIpSlaSystemTests(Collection<IpSlaSystemTest> ipSlaSystemTests) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<DeviceSerial> getMonitorOnlyDevices() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<DeviceSerial> getTechnologyCapableDevices(TechnologyType techType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTechnologyCapableDevice(DeviceSerial serial, TechnologyType techType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIpslaThresholdSettings(IpslaThresholdSettings settings) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IpslaThresholdSettings getIpslaThresholdSettings() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<NodeDevice> getNodeDevices() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public NodeId getNodeIdForDevice(DeviceSerial serial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean addDevice(DeviceInfo deviceInfo, DeviceSettings deviceSettings,
            CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean addDevice(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings deviceSettings,
            CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> devices) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean removeDevice(DeviceSerial serial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeDeviceBulk(Collection<DeviceSerial> serials, String activityDescription) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeAllDevices() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PropNode getConfigSnapshot() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addCustomReport(CustomReport report) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setCustomReport(CustomReport report) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeCustomReport(CustomReport report) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeCustomReportBulk(Collection<CustomReport> reports) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasCustomReport(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CustomReport getCustomReport(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<CustomReport> getCustomReports() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setReportSchedule(ReportSchedule reportSchedule) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ReportSchedule getReportSchedule() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<GenericNetworkObject> getGenericNetworkObjects() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public GenericNetworkObject getGenericNetworkObject(GenericNetworkObjectId id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean addGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean addGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean removeGenericNetworkObject(GenericNetworkObjectId id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setUseDeviceNames(boolean useDeviceNames) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isUseDeviceNames() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reconciles the local config with a full NodeConfig pushed in by the caller. Store configs
     * and default connection settings are copied field by field, devices are split into added,
     * removed and common sets, and the router map is replaced at the end. Events go out only for
     * the parts that differ; stateReceived fires after every accepted call, even when the configs
     * are equal.
     */
    @Override
    public void setState(NodeConfig serverNodeConfig) {
        if (serverNodeConfig == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                // An equal pushed config skips all diffing, writing and events, but still reaches
                // the stateReceived notification below.
                if (!serverNodeConfig.equals(config)) {

                    // One builder per event type; each only emits an event if it received entries,
                    // via fireBulkEvent.
                    DeviceConfigBulkEvent.Builder bulkEventDeviceInfo = new DeviceConfigBulkEvent.Builder(this,
                            DeviceConfigBulkEvent.Type.DEVICE_INFO_CHANGED, null, null);
                    DeviceConfigBulkEvent.Builder bulkEventAdded = new DeviceConfigBulkEvent.Builder(this,
                            DeviceConfigBulkEvent.Type.DEVICE_ADDED, null, null);
                    DeviceConfigBulkEvent.Builder bulkEventRemoved = new DeviceConfigBulkEvent.Builder(this,
                            DeviceConfigBulkEvent.Type.DEVICE_REMOVED, null, null);
                    DeviceConfigBulkEvent.Builder bulkEventSettings = new DeviceConfigBulkEvent.Builder(this,
                            DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED, null, null);
                    DeviceConfigBulkEvent.Builder bulkEventCli = new DeviceConfigBulkEvent.Builder(this,
                            DeviceConfigBulkEvent.Type.EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED, null, null);
                    DeviceConfigBulkEvent.Builder bulkEventSnmp = new DeviceConfigBulkEvent.Builder(this,
                            DeviceConfigBulkEvent.Type.EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED, null, null);

                    // The default-settings events are deferred to after the router map swap, so
                    // these flags record whether they are due.
                    boolean snmpDefaultChanged = false;
                    boolean cliDefaultChanged = false;

                    // Each store config is published and its event fired as soon as it differs,
                    // before any device changes, so listeners receive store-config events ahead of
                    // the device bulk events.
                    if (!Objects.equals(serverNodeConfig.getFlowStoreSampleBaseConfig(),
                            config.getFlowStoreSampleBaseConfig())) {
                        SampleBaseConfig sbc = serverNodeConfig.getFlowStoreSampleBaseConfig();
                        config = config.setFlowStoreSampleBaseConfig(sbc);
                        fireFlowStoreSampleBaseConfigEvent(new FlowStoreSampleBaseConfigEvent(this, sbc));
                    }
                    if (!Objects.equals(serverNodeConfig.getLongTermFlowStoreConfig(),
                            config.getLongTermFlowStoreConfig())) {
                        SampleBaseConfig sbc = serverNodeConfig.getLongTermFlowStoreConfig();
                        config = config.setLongTermFlowStoreConfig(sbc);
                        fireLongTermFlowStoreConfigEvent(new LongTermFlowStoreConfigEvent(this, sbc));
                    }
                    if (!Objects.equals(serverNodeConfig.getAlertStoreSampleBaseConfig(),
                            config.getAlertStoreSampleBaseConfig())) {
                        SampleBaseConfig sbc = serverNodeConfig.getAlertStoreSampleBaseConfig();
                        config = config.setAlertStoreSampleBaseConfig(sbc);
                        fireAlertStoreSampleBaseConfigEvent(new AlertStoreSampleBaseConfigEvent(this, sbc));
                    }
                    if (!Objects.equals(serverNodeConfig.getSnmpStoreSampleBaseConfig(),
                            config.getSnmpStoreSampleBaseConfig())) {
                        SampleBaseConfig sbc = serverNodeConfig.getSnmpStoreSampleBaseConfig();
                        config = config.setSnmpStoreSampleBaseConfig(sbc);
                        fireSnmpStoreSampleBaseConfigEvent(new SnmpStoreSampleBaseConfigEvent(this, sbc));
                    }
                    // Only the local config is updated here; the matching
                    // DefaultCliConnectionEvent is fired later, after the removed-devices event.
                    if (!Objects.equals(serverNodeConfig.getDefaultCliConnectionSettings(),
                            config.getDefaultCliConnectionSettings())) {
                        config = config.setDefaultCliConnectionSettings(serverNodeConfig.getDefaultCliConnectionSettings());
                        cliDefaultChanged = true;
                    }

                    if (!Objects.equals(serverNodeConfig.getDefaultSnmpConnectionSettings(),
                            config.getDefaultSnmpConnectionSettings())) {
                        config = config.setDefaultSnmpConnectionSettings(serverNodeConfig.getDefaultSnmpConnectionSettings());
                        snmpDefaultChanged = true;
                    }

                    // Key sets are taken before the router map is replaced; the diff below depends
                    // on config still holding the old map.
                    Set<DeviceSerial> newDeviceSet = serverNodeConfig.getRouterConfigMap().keySet();
                    Set<DeviceSerial> oldDeviceSet = config.getRouterConfigMap().keySet();

                    // Example: old devices {A, B}, new devices {B, C} give added {C}, removed {A}
                    // and common {B}.
                    Set<DeviceSerial> addedSet = CollectionUtils.setDifference(newDeviceSet, oldDeviceSet);

                    // Added devices report the new settings as both old and new, since they had no
                    // previous settings, and carry their CLI settings and SNMP spec.
                    final Map<DeviceSerial, RouterConfig> newRouterMap = serverNodeConfig.getRouterConfigMap();

                    for (DeviceSerial deviceSerial : addedSet) {
                        RouterConfig newRouterConfig = newRouterMap.get(deviceSerial);
                        if (newRouterConfig != null) {
                            bulkEventAdded.addEntry(nodeId, newRouterConfig.getDeviceInfo(),
                                    newRouterConfig.getDeviceSettings(), newRouterConfig.getDeviceSettings(),
                                    newRouterConfig.getCliConnectionSettings(),
                                    newRouterConfig.getSnmpConnectionSettingsSpec());
                        }
                    }

                    // Removed devices report their old settings on both sides, a null CLI setting
                    // and the unspecified SNMP spec singleton.
                    Set<DeviceSerial> removedSet = CollectionUtils.setDifference(oldDeviceSet, newDeviceSet);

                    final Map<DeviceSerial, RouterConfig> oldRouterMap = config.getRouterConfigMap();

                    for (DeviceSerial deviceSerial : removedSet) {
                        RouterConfig oldRouterConfig = oldRouterMap.get(deviceSerial);
                        if (oldRouterConfig != null) {
                            bulkEventRemoved.addEntry(nodeId, oldRouterConfig.getDeviceInfo(),
                                    oldRouterConfig.getDeviceSettings(), oldRouterConfig.getDeviceSettings(), null,
                                    UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                        }
                    }

                    // For each common device, the whole RouterConfig is compared first, then four
                    // parts separately, so one device can appear in up to four bulk events. A
                    // router that differs only in other parts (for example its address) produces
                    // no event but is still replaced by the swap below.
                    Set<DeviceSerial> intersectSet = CollectionUtils.setIntersection(oldDeviceSet, newDeviceSet);

                    for (DeviceSerial deviceSerial : intersectSet) {
                        RouterConfig newRouterConfig = serverNodeConfig.getRouterConfigMap().get(deviceSerial);
                        RouterConfig oldRouterConfig = config.getRouterConfigMap().get(deviceSerial);

                        if (!Objects.equals(newRouterConfig, oldRouterConfig)) {
                            if (!Objects.equals(oldRouterConfig.getDeviceSettings(),
                                    newRouterConfig.getDeviceSettings())) {
                                // The settings event carries the new info with old and new
                                // settings, so listeners can compare the two; the info, SNMP and
                                // CLI events below use the same old/new settings pair.
                                bulkEventSettings.addEntry(nodeId, newRouterConfig.getDeviceInfo(),
                                        oldRouterConfig.getDeviceSettings(), newRouterConfig.getDeviceSettings(), null,
                                        UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                            }
                            if (!Objects.equals(oldRouterConfig.getDeviceInfo(), newRouterConfig.getDeviceInfo())) {
                                bulkEventDeviceInfo.addEntry(nodeId, newRouterConfig.getDeviceInfo(),
                                        oldRouterConfig.getDeviceSettings(), newRouterConfig.getDeviceSettings(), null,
                                        UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                            }
                            if (!Objects.equals(oldRouterConfig.getSnmpConnectionSettingsSpec(),
                                    newRouterConfig.getSnmpConnectionSettingsSpec())) {
                                bulkEventSnmp.addEntry(nodeId, newRouterConfig.getDeviceInfo(),
                                        oldRouterConfig.getDeviceSettings(), newRouterConfig.getDeviceSettings(), null,
                                        newRouterConfig.getSnmpConnectionSettingsSpec());
                            }
                            if (!Objects.equals(oldRouterConfig.getCliConnectionSettings(),
                                    newRouterConfig.getCliConnectionSettings())) {
                                bulkEventCli.addEntry(nodeId, newRouterConfig.getDeviceInfo(),
                                        oldRouterConfig.getDeviceSettings(), newRouterConfig.getDeviceSettings(),
                                        newRouterConfig.getCliConnectionSettings(),
                                        UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                            }
                        }
                    }

                    // The pushed router map is taken over whole, which also carries over any
                    // per-device changes that raised no event. The write task is queued after this
                    // so it persists the final snapshot including the store and default changes
                    // made above.
                    config = config.setRouterConfigMap(serverNodeConfig.getRouterConfigMap());
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    // Event order is fixed: removed devices, default CLI, default SNMP, added
                    // devices, explicit SNMP, explicit CLI, device info, then settings. Removal
                    // goes first so listeners drop devices before learning of new defaults and new
                    // devices.
                    fireBulkEvent(bulkEventRemoved);
                    if (cliDefaultChanged) {
                        fireNodeConfigEvent(new DefaultCliConnectionEvent(this, nodeId,
                                serverNodeConfig.getDefaultCliConnectionSettings()));

                    }
                    if (snmpDefaultChanged) {
                        fireNodeConfigEvent(new DefaultSnmpConnectionEvent(this, nodeId,
                                serverNodeConfig.getDefaultSnmpConnectionSettings()));
                    }
                    fireBulkEvent(bulkEventAdded);
                    fireBulkEvent(bulkEventSnmp);
                    fireBulkEvent(bulkEventCli);
                    fireBulkEvent(bulkEventDeviceInfo);
                    fireBulkEvent(bulkEventSettings);

                }
            }
            // Reached on every call that passed the shutdown guard, so the state-received
            // listeners are told a push was processed even when nothing differed.
            LOGGER.debug("NodeConfigManager.setState()");
            stateReceivedEventDispatcher.getDispatchingProxy().stateReceived();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Skips empty builders so listeners never receive a bulk event with no entries.
     */
    private void fireBulkEvent(DeviceConfigBulkEvent.Builder builder) {
        if (builder.hasEvents()) {
            fireDeviceConfigBulkEvent(builder.build());
        }
    }

    private void logConfigManagerInvocation(DeviceSerial deviceSerial, Supplier<String> message) {}

    private void logConfigManagerInvocation(Supplier<String> message) {}

    /**
     * Inserts or replaces the device's RouterConfig unconditionally: an existing entry with the
     * same serial is overwritten and still announced as DEVICE_ADDED.
     */
    @Override
    public void addDevice2(RouterConfig routerConfig) {
        if (routerConfig == null) {
            throw new IllegalArgumentException("routerConfig is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        logConfigManagerInvocation(routerConfig.getSerial(),
                () -> "addDevice2() invoked for " + routerConfig.getSerial().getSerialString());
        try {
            synchronized (configWriteLock) {
                DeviceSerial deviceSerial = routerConfig.getSerial();
                Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                // The serial is taken from the RouterConfig itself, so the map key always matches
                // the config's own serial.
                routerMap = CollectionUtils.immutablePut(routerMap, deviceSerial, routerConfig);
                config = config.setRouterConfigMap(routerMap);
                configWriteExecutor.execute(makeWriteConfigTask(config));
                // Old and new router are the same object, so the event's old and new settings are
                // equal and its CLI and SNMP parts are the added config's own.
                fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_ADDED, routerConfig, routerConfig,
                        routerConfig.getCliConnectionSettings(), routerConfig.getSnmpConnectionSettingsSpec());
            }
        } finally {
            shutdownSynchronizer.release();
            // Logged in the finally block, so the serial is recorded even if the update or event
            // threw.
            ADD_DEVICE_BATCH_LOGGER.addItem(routerConfig.getSerial().getSerialString());
        }
    }

    /**
     * Adds or replaces many devices with one published snapshot, one write task and one
     * DEVICE_ADDED bulk event.
     */
    @Override
    public void addDeviceBulk2(Collection<RouterConfig> routerConfigs) {
        if (routerConfigs == null) {
            throw new IllegalArgumentException("routerConfigs is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        logConfigManagerInvocation(
                () -> "addDeviceBulk2() invoked with " + routerConfigs.stream()
                        .map((RouterConfig routerConfig) -> routerConfig.getSerial().getSerialString())
                        .sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ")));
        try {
            synchronized (configWriteLock) {
                DeviceConfigBulkEvent.Builder bulkEventBuilder =
                        new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_ADDED, null, null);
                // Accumulating into a builder seeded with the current map means the snapshot is
                // published once, after the loop, instead of once per device.
                ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap =
                        new ImmutableMapBuilder<>(config.getRouterConfigMap());
                // A serial that appears twice is put twice; the later RouterConfig wins in the
                // map, but both produce entries in the bulk event.
                for (RouterConfig routerConfig : routerConfigs) {
                    DeviceSerial deviceSerial = routerConfig.getSerial();
                    routerMap.put(deviceSerial, routerConfig);
                    addBulkDeviceConfigEvent(bulkEventBuilder, routerConfig, routerConfig,
                            routerConfig.getCliConnectionSettings(), routerConfig.getSnmpConnectionSettingsSpec());
                }
                // An empty collection leaves the config, store and listeners untouched, yet the
                // finally block still logs "0 items".
                if (bulkEventBuilder.hasEvents()) {
                    config = config.setRouterConfigMap(routerMap.freeze());
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigBulkEvent(bulkEventBuilder.build());
                }
            }
        } finally {
            shutdownSynchronizer.release();
            // The log4j suppliers defer counting and sorting until the message is actually logged;
            // serials are sorted with the primary collator so the list is stable for reading.
            CONFIG_LOGGER.info("NodeConfig change bulk added devices: [{} items] [{}]", () -> routerConfigs.size(),
                    () -> routerConfigs.stream()
                            .map(routerConfig -> routerConfig.getSerial().getSerialString())
                            .sorted(Utils.getPrimaryCollator())
                            .collect(Collectors.joining(", ")));
        }
    }

    /**
     * Removes one device; an unknown serial makes no change and fires nothing, but it is still
     * added to the removal batch log.
     */
    @Override
    public void removeDevice2(DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        logConfigManagerInvocation(deviceSerial,
                () -> "removeDevice2() invoked for " + deviceSerial.getSerialString());
        try {
            synchronized (configWriteLock) {
                Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                RouterConfig router = routerMap.get(deviceSerial);
                // The removed router is passed as both old and new config, so the DEVICE_REMOVED
                // event describes the device as it was.
                if (router != null) {
                    routerMap = CollectionUtils.immutableRemove(routerMap, deviceSerial);
                    config = config.setRouterConfigMap(routerMap);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_REMOVED, router, router, null,
                            UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                }
            }
        } finally {
            shutdownSynchronizer.release();
            REMOVE_DEVICE_BATCH_LOGGER.addItem(deviceSerial.getSerialString());
        }
    }

    /**
     * An empty collection returns at once, before the shutdown guard, so it neither throws on a
     * closed manager nor logs. A null collection fails with NullPointerException from isEmpty
     * rather than IllegalArgumentException.
     */
    @Override
    public void removeDeviceBulk2(Collection<DeviceSerial> serials) {
        logConfigManagerInvocation(() -> "removeDeviceBulk2() invoked with " + serials);
        if (!serials.isEmpty()) {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException("sdf config manager is closed");
            }
            try {
                // An immutable copy of the serials is taken before locking so later changes to the
                // caller's collection do not affect the removal.
                List<DeviceSerial> readOnly = CollectionUtils.toImmutableList(serials);
                synchronized (configWriteLock) {
                    DeviceConfigBulkEvent.Builder bulkEventBuilder =
                            new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_REMOVED, null,
                                    null);
                    ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap =
                            new ImmutableMapBuilder<>(config.getRouterConfigMap());
                    // Serials not in the map, and repeats after the first removal, are skipped
                    // without an event entry.
                    for (DeviceSerial serial : readOnly) {
                        RouterConfig router = routerMap.get(serial);
                        if (router != null) {
                            routerMap.remove(serial);
                            addBulkDeviceConfigEvent(bulkEventBuilder, router, router, null,
                                    UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                        }
                    }
                    // Only when at least one device was actually removed is the snapshot
                    // published, persisted and announced.
                    if (bulkEventBuilder.hasEvents()) {
                        config = config.setRouterConfigMap(routerMap.freeze());
                        configWriteExecutor.execute(makeWriteConfigTask(config));
                        fireDeviceConfigBulkEvent(bulkEventBuilder.build());
                    }
                }
            } finally {
                shutdownSynchronizer.release();
                // Logs the requested serials, including those that were not present, not just the
                // ones removed.
                CONFIG_LOGGER.info("NodeConfig change bulk removed devices: [{} items] [{}]", () -> serials.size(),
                        () -> serials.stream().map(DeviceSerial::getSerialString)
                                .sorted(Utils.getPrimaryCollator())
                                .collect(Collectors.joining(", ")));
            }
        }
    }

    /**
     * Replaces a device's settings and fires DEVICE_SETTINGS_CHANGED only when they differ.
     * Unknown devices and equal settings are recorded in their own batch loggers instead, and
     * every call that got past the guard is also recorded in SELECTED_INTERFACES_BATCH_LOGGER.
     */
    @Override
    public void setDeviceSettings2(DeviceSerial serial, DeviceSettings settings) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("settings is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                RouterConfig router = routerMap.get(serial);
                if (router != null && !Objects.equals(router.getDeviceSettings(), settings)) {
                    RouterConfig oldRouter = router;
                    router = router.setDeviceSettings(settings);
                    routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                    config = config.setRouterConfigMap(routerMap);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED, oldRouter, router, null,
                            UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                } else if (router == null) {
                    SELECTED_INTERFACES_NO_ROUTER_BATCH_LOGGER
                            .addItem("[device=" + serial.getSerialString() + ", selectedInterfaces=["
                                    + settings.getSelectedInterfaceNames().stream()
                                            .sorted(Utils.getPrimaryCollator())
                                            .collect(Collectors.joining(", "))
                                    + "]]");
                } else if (Objects.equals(router.getDeviceSettings(), settings)) {
                    SELECTED_INTERFACES_NO_CHANGE_BATCH_LOGGER
                            .addItem("[device=" + serial.getSerialString() + ", selectedInterfaces=["
                                    + settings.getSelectedInterfaceNames().stream()
                                            .sorted(Utils.getPrimaryCollator())
                                            .collect(Collectors.joining(", "))
                                    + "]]");
                }
            }
        } finally {
            shutdownSynchronizer.release();
            // Example: serial R1 with selected interfaces Gi0/2 and Gi0/1 logs "[device=R1,
            // selectedInterfaces=[Gi0/1, Gi0/2]]", since the names are sorted with the primary
            // collator.
            SELECTED_INTERFACES_BATCH_LOGGER.addItem("[device=" + serial.getSerialString() + ", selectedInterfaces=["
                    + settings.getSelectedInterfaceNames().stream()
                            .sorted(Utils.getPrimaryCollator())
                            .collect(Collectors.joining(", "))
                    + "]]");
        }
    }

    /**
     * An empty map returns before the shutdown guard, so nothing is changed or logged; a null map
     * fails with NullPointerException from isEmpty.
     */
    @Override
    public void setDeviceSettingsBulk2(Map<DeviceSerial, DeviceSettings> settingsMap) {
        if (!settingsMap.isEmpty()) {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException("sdf config manager is closed");
            }
            try {
                Map<DeviceSerial, DeviceSettings> readOnlyMap = CollectionUtils.toImmutableMap(settingsMap);
                synchronized (configWriteLock) {
                    DeviceConfigBulkEvent.Builder bulkEventBuilder =
                            new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED,
                                    null,
                                    null);
                    ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap =
                            new ImmutableMapBuilder<>(config.getRouterConfigMap());
                    // Iterates the immutable copy, so the loop is not affected by later changes to
                    // the caller's map; unknown and unchanged entries go to the bulk no-router and
                    // no-change loggers.
                    for (Map.Entry<DeviceSerial, DeviceSettings> e : readOnlyMap.entrySet()) {
                        DeviceSerial serial = e.getKey();
                        DeviceSettings settings = e.getValue();
                        RouterConfig router = routerMap.get(serial);
                        if (router != null && !Objects.equals(router.getDeviceSettings(), settings)) {
                            RouterConfig oldRouter = router;
                            router = router.setDeviceSettings(settings);
                            routerMap.put(serial, router);
                            addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, null,
                                    UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                        } else if (router == null) {
                            SELECTED_INTERFACES_BULK_NO_ROUTER_BATCH_LOGGER
                                    .addItem("[device=" + serial.getSerialString() + ", selectedInterfaces=["
                                            + settings.getSelectedInterfaceNames().stream()
                                                    .sorted(Utils.getPrimaryCollator())
                                                    .collect(Collectors.joining(", "))
                                            + "]]");
                        } else if (Objects.equals(router.getDeviceSettings(), settings)) {
                            SELECTED_INTERFACES_BULK_NO_CHANGE_BATCH_LOGGER
                                    .addItem("[device=" + serial.getSerialString() + ", selectedInterfaces=["
                                            + settings.getSelectedInterfaceNames().stream()
                                                    .sorted(Utils.getPrimaryCollator())
                                                    .collect(Collectors.joining(", "))
                                            + "]]");
                        }
                    }
                    // The snapshot is published and persisted only if some entry changed;
                    // otherwise the config and listeners are left alone, but the summary below is
                    // still logged.
                    if (bulkEventBuilder.hasEvents()) {
                        config = config.setRouterConfigMap(routerMap.freeze());
                        configWriteExecutor.execute(makeWriteConfigTask(config));
                        fireDeviceConfigBulkEvent(bulkEventBuilder.build());
                    }
                }
            } finally {
                shutdownSynchronizer.release();
                // Summarises the whole request, for example "{R1=Gi0/1, Gi0/2; R2=}" for two
                // devices where R2 selects nothing.
                CONFIG_LOGGER.info("NodeConfig change selected interfaces map=[{} items {}]", () -> settingsMap.size(),
                        () -> settingsMap.entrySet().stream()
                                .map((entry) -> entry.getKey().getSerialString() + "="
                                        + entry.getValue().getSelectedInterfaceNames().stream()
                                                .sorted(Utils.getPrimaryCollator())
                                                .collect(Collectors.joining(", ")))
                                .collect(Collectors.joining("; ", "{", "}")));
            }
        }
    }

    /**
     * The CLI settings may be null, but the SNMP spec must not be, which is why callers pass the
     * unspecified spec singleton when no SNMP part applies. The entry takes its node id and info
     * from the new router and settings from both.
     */
    private void addBulkDeviceConfigEvent(DeviceConfigBulkEvent.Builder builder, RouterConfig oldRouterConfig,
            RouterConfig router, CliConnectionSettings cliSettings, SnmpConnectionSettingsSpec snmpSettingsSpec) {
        ValidationUtils.checkNull(builder);
        ValidationUtils.checkNull(oldRouterConfig);
        ValidationUtils.checkNull(router);
        ValidationUtils.checkNull(snmpSettingsSpec);
        builder.addEntry(router.getNodeId(), router.getDeviceInfo(), oldRouterConfig.getDeviceSettings(),
                router.getDeviceSettings(), cliSettings, snmpSettingsSpec);
    }

    /**
     * Delivery goes through the dispatcher proxy; callers invoke this while still holding
     * configWriteLock, so events leave in the same order as the snapshots they describe.
     */
    private void fireDeviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().deviceConfigBulkEvent(event);
    }

    /**
     * Same behaviour as setDeviceInfo: an unknown serial or equal info is a silent no-op;
     * otherwise one snapshot, one write and one DEVICE_INFO_CHANGED event.
     */
    @Override
    public void setDeviceInfo2(DeviceSerial serial, DeviceInfo deviceInfo) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                RouterConfig router = routerMap.get(serial);
                if (router != null && !Objects.equals(router.getDeviceInfo(), deviceInfo)) {
                    RouterConfig oldRouter = router;
                    router = router.setDeviceInfo(deviceInfo);
                    routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                    config = config.setRouterConfigMap(routerMap);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_INFO_CHANGED, oldRouter, router, null,
                            UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Unlike setDeviceInfoBulk, this accumulates into one map builder and publishes a single
     * snapshot at the end, so readers never see the batch half applied.
     */
    @Override
    public void setDeviceInfoBulk2(Map<DeviceSerial, DeviceInfo> deviceInfoMap) {
        if (deviceInfoMap == null) {
            throw new IllegalArgumentException("deviceInfoMap is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                DeviceConfigBulkEvent.Builder bulkEventBuilder =
                        new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_INFO_CHANGED, null,
                                null);
                ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap =
                        new ImmutableMapBuilder<>(config.getRouterConfigMap());
                // Iterates the caller's map directly rather than a copy, under configWriteLock;
                // entries for unknown devices or with equal info are skipped.
                for (Map.Entry<DeviceSerial, DeviceInfo> e : deviceInfoMap.entrySet()) {
                    DeviceSerial serial = e.getKey();
                    DeviceInfo deviceInfo = e.getValue();
                    RouterConfig router = routerMap.get(serial);
                    if (router != null && !Objects.equals(router.getDeviceInfo(), deviceInfo)) {
                        RouterConfig oldRouter = router;
                        router = router.setDeviceInfo(deviceInfo);
                        routerMap.put(serial, router);
                        addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, null,
                                UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                    }
                }
                if (bulkEventBuilder.hasEvents()) {
                    config = config.setRouterConfigMap(routerMap.freeze());
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigBulkEvent(bulkEventBuilder.build());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Null configs are rejected; an equal config is a no-op. The flow, long-term flow, SNMP and
     * alert store setters below all follow this publish, persist, then fire pattern.
     */
    @Override
    public void setFlowStoreConfig2(SampleBaseConfig flowStoreConfig) {
        if (flowStoreConfig == null) {
            throw new IllegalArgumentException("sampleBaseConfig is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                if (!Objects.equals(config.getFlowStoreSampleBaseConfig(), flowStoreConfig)) {
                    config = config.setFlowStoreSampleBaseConfig(flowStoreConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireFlowStoreSampleBaseConfigEvent(new FlowStoreSampleBaseConfigEvent(this, flowStoreConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setLongTermFlowStoreConfig2(SampleBaseConfig longTermFlowStoreConfig) {
        if (longTermFlowStoreConfig == null) {
            throw new IllegalArgumentException("sampleBaseConfig is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                if (!Objects.equals(config.getLongTermFlowStoreConfig(), longTermFlowStoreConfig)) {
                    config = config.setLongTermFlowStoreConfig(longTermFlowStoreConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireLongTermFlowStoreConfigEvent(new LongTermFlowStoreConfigEvent(this, longTermFlowStoreConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setSnmpStoreConfig2(SampleBaseConfig snmpStoreConfig) {
        if (snmpStoreConfig == null) {
            throw new IllegalArgumentException("snmpSampleBaseConfig is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                if (!Objects.equals(config.getSnmpStoreSampleBaseConfig(), snmpStoreConfig)) {
                    config = config.setSnmpStoreSampleBaseConfig(snmpStoreConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireSnmpStoreSampleBaseConfigEvent(new SnmpStoreSampleBaseConfigEvent(this, snmpStoreConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setAlertStoreConfig2(SampleBaseConfig alertStoreConfig) {
        if (alertStoreConfig == null) {
            throw new IllegalArgumentException("sampleBaseConfig is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                if (!Objects.equals(config.getAlertStoreSampleBaseConfig(), alertStoreConfig)) {
                    config = config.setAlertStoreSampleBaseConfig(alertStoreConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireAlertStoreSampleBaseConfigEvent(new AlertStoreSampleBaseConfigEvent(this, alertStoreConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Accepts null, which clears the default; hasDefaultCliConnectionSettings then returns false
     * and devices without explicit CLI settings resolve to no CLI settings at all.
     */
    @Override
    public void setDefaultCliConnectionSettings2(CliConnectionSettings connectionSettings) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        logCliInvocationDebugMessage(() -> "setDefaultCliConnectionSettings2(" + connectionSettings + ")");
        try {
            synchronized (configWriteLock) {
                if (!Objects.equals(config.getDefaultCliConnectionSettings(), connectionSettings)) {
                    config = config.setDefaultCliConnectionSettings(connectionSettings);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireNodeConfigEvent(new DefaultCliConnectionEvent(this, nodeId, connectionSettings));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Passing null connection settings clears the device's explicit settings, so
     * getEffectiveCliConnectionSettings falls back to the node default for it.
     */
    @Override
    public void setExplicitCliConnectionSettings2(DeviceSerial serial, CliConnectionSettings connectionSettings) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        logCliInvocationDebugMessage(() -> "setExplicitCliConnectionSettings2(" + serial.getSerialString() + ", "
                + connectionSettings + ")");
        try {
            synchronized (configWriteLock) {
                Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                RouterConfig router = routerMap.get(serial);
                if (router != null && !Objects.equals(router.getCliConnectionSettings(), connectionSettings)) {
                    router = router.setCliConnectionSettings(connectionSettings);
                    routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                    config = config.setRouterConfigMap(routerMap);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    // The updated router is passed as both old and new config, and the event
                    // carries the new explicit CLI settings.
                    fireDeviceConfigEvent(DeviceConfigEvent.Type.EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED, router,
                            router, router.getCliConnectionSettings(),
                            UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The event entries here use the pre-change router as old config, unlike the single-device
     * variant, and carry each device's new CLI settings.
     */
    @Override
    public void setExplicitCliConnectionSettingsBulk2(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap) {
        if (connectionSettingsMap == null) {
            throw new IllegalArgumentException("connectionSettingsMap is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        logCliInvocationDebugMessage(
                () -> "setExplicitCliConnectionSettingsBulk2(" + connectionSettingsMap + ")");
        try {
            Map<DeviceSerial, CliConnectionSettings> readOnlyMap =
                    CollectionUtils.toImmutableMap(connectionSettingsMap);
            synchronized (configWriteLock) {
                DeviceConfigBulkEvent.Builder bulkEventBuilder =
                        new DeviceConfigBulkEvent.Builder(this,
                                DeviceConfigBulkEvent.Type.EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED, null, null);
                ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap =
                        new ImmutableMapBuilder<>(config.getRouterConfigMap());
                for (Map.Entry<DeviceSerial, CliConnectionSettings> e : readOnlyMap.entrySet()) {
                    DeviceSerial serial = e.getKey();
                    CliConnectionSettings connectionSettings = e.getValue();
                    RouterConfig router = routerMap.get(serial);
                    if (router != null && !Objects.equals(router.getCliConnectionSettings(), connectionSettings)) {
                        RouterConfig oldRouter = router;
                        router = router.setCliConnectionSettings(connectionSettings);
                        routerMap.put(serial, router);
                        addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router,
                                router.getCliConnectionSettings(),
                                UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                    }
                }
                if (bulkEventBuilder.hasEvents()) {
                    config = config.setRouterConfigMap(routerMap.freeze());
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigBulkEvent(bulkEventBuilder.build());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Accepts null, clearing the default; devices whose spec type is DEFAULT then resolve to null
     * effective SNMP settings.
     */
    @Override
    public void setDefaultSnmpConnectionSettings2(SnmpConnectionSettings connectionSettings) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                if (!Objects.equals(config.getDefaultSnmpConnectionSettings(), connectionSettings)) {
                    config = config.setDefaultSnmpConnectionSettings(connectionSettings);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireNodeConfigEvent(new DefaultSnmpConnectionEvent(this, nodeId, connectionSettings));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Sets a device's SNMP spec as given, with no check that a DEFAULT spec has a default or that
     * a profile exists; that validation is done by setSnmpConnectionSettingsSpec before it
     * delegates here.
     */
    @Override
    public void setExplicitSnmpConnectionSettingsSpec2(DeviceSerial serial,
            SnmpConnectionSettingsSpec connectionSettingsSpec) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            synchronized (configWriteLock) {
                Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
                RouterConfig router = routerMap.get(serial);
                // Unknown devices are not an error: they are logged as a warning and nothing
                // changes.
                if (router != null) {
                    if (!Objects.equals(router.getSnmpConnectionSettingsSpec(), connectionSettingsSpec)) {
                        router = router.setSnmpConnectionSettingsSpec(connectionSettingsSpec);
                        routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                        config = config.setRouterConfigMap(routerMap);
                        configWriteExecutor.execute(makeWriteConfigTask(config));
                        fireDeviceConfigEvent(DeviceConfigEvent.Type.EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED,
                                router, router, null, router.getSnmpConnectionSettingsSpec());
                    }
                } else {
                    LOGGER.warn(
                            "Calling setExplicitSnmpConnectionSettingsSpec2() for device {} but DeviceConfig not found",
                            serial.getSerialString());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Like the single-device method, but one snapshot, one write and one bulk event for all
     * changed devices; unknown serials are collected and warned about together.
     */
    @Override
    public void setExplicitSnmpConnectionSettingsSpecBulk2(
            Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsSpecMap) {
        if (connectionSettingsSpecMap == null) {
            throw new IllegalArgumentException("connectionSettingsMap is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        // Filled inside the lock but logged only after the lock and the shutdown guard are
        // released, so the warning does not delay other writers.
        List<DeviceSerial> configNotFoundDevices = new ArrayList<>();
        try {
            Map<DeviceSerial, SnmpConnectionSettingsSpec> readOnlyMap =
                    CollectionUtils.toImmutableMap(connectionSettingsSpecMap);
            synchronized (configWriteLock) {
                DeviceConfigBulkEvent.Builder bulkEventBuilder =
                        new DeviceConfigBulkEvent.Builder(this,
                                DeviceConfigBulkEvent.Type.EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED,
                                null, null);
                ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap =
                        new ImmutableMapBuilder<>(config.getRouterConfigMap());
                for (Map.Entry<DeviceSerial, SnmpConnectionSettingsSpec> e : readOnlyMap.entrySet()) {
                    DeviceSerial serial = e.getKey();
                    SnmpConnectionSettingsSpec connectionSettingsSpec = e.getValue();
                    RouterConfig router = routerMap.get(serial);
                    if (router != null) {
                        if (!Objects.equals(router.getSnmpConnectionSettingsSpec(),
                                connectionSettingsSpec)) {
                            RouterConfig oldRouter = router;
                            router = router.setSnmpConnectionSettingsSpec(connectionSettingsSpec);
                            routerMap.put(serial, router);
                            addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, null,
                                    router.getSnmpConnectionSettingsSpec());
                        }
                    } else {
                        configNotFoundDevices.add(serial);
                    }
                }
                if (bulkEventBuilder.hasEvents()) {
                    config = config.setRouterConfigMap(routerMap.freeze());
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireDeviceConfigBulkEvent(bulkEventBuilder.build());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
        if (!configNotFoundDevices.isEmpty()) {
            LOGGER.warn(
                    "setExplicitSnmpConnectionSettingsSpecBulk2() invoked with device configs not found: {}",
                    configNotFoundDevices.stream().map(DeviceSerial::getSerialString)
                            .collect(Collectors.joining(", ")));
        }
    }

    private void fireDefaulCliConfigEvent(DefaultCliConnectionEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        fireNodeConfigEvent(event);
    }

    private void fireDefaultSnmpConfigEvent(DefaultSnmpConnectionEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        fireNodeConfigEvent(event);
    }

    /**
     * The two private default-settings helpers above and the setters all end here, which sends the
     * event through the SdfConfigListener dispatcher.
     */
    private void fireNodeConfigEvent(NodeConfigEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().nodeConfigEvent(event);
    }

    /**
     * Builds a single-device event: node id and info from the new router, settings from both
     * routers, and a null last argument. The old router must be non-null because its settings are
     * read.
     */
    private void fireDeviceConfigEvent(DeviceConfigEvent.Type type, RouterConfig oldRouterConfig, RouterConfig router,
            CliConnectionSettings cliSettings, SnmpConnectionSettingsSpec snmpSettingsSpec) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(router);
        ValidationUtils.checkNull(snmpSettingsSpec);
        fireDeviceConfigEvent(new DeviceConfigEvent(this, type, router.getNodeId(), router.getDeviceInfo(),
                oldRouterConfig.getDeviceSettings(),
                router.getDeviceSettings(), cliSettings, snmpSettingsSpec, null));
    }

    /**
     * Single-device counterpart of fireDeviceConfigBulkEvent, also called while configWriteLock is
     * held.
     */
    private void fireDeviceConfigEvent(DeviceConfigEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().deviceConfigEvent(event);
    }

    private void fireFlowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().flowStoreSampleBaseConfigEvent(event);
    }

    private void fireLongTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().longTermFlowStoreConfigEvent(event);
    }

    private void fireAlertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().alertStoreSampleBaseConfigEvent(event);
    }

    private void fireSnmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().snmpStoreSampleBaseConfigEvent(event);
    }

    /**
     * Returns the node default, which may be null; use hasDefaultCliConnectionSettings to tell an
     * absent default apart from a configured one.
     */
    @Override
    public CliConnectionSettings getDefaultCliConnectionSettings() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        logCliInvocationDebugMessage(() -> "getDefaultCliConnectionSettings()");
        try {
            return config.getDefaultCliConnectionSettings();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean hasDefaultCliConnectionSettings() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        try {
            return config.getDefaultCliConnectionSettings() != null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * A device with no explicit CLI settings (null) uses the default; an unknown serial gives
     * false rather than an error.
     */
    @Override
    public boolean isUsingDefaultCliConnectionSettings(DeviceSerial serial) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        try {
            RouterConfig router = config.getRouterConfigMap().get(serial);
            return (router != null) ? router.getCliConnectionSettings() == null : false;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * True only when the device exists and its SNMP spec type is DEFAULT; unknown devices give
     * false.
     */
    @Override
    public boolean isUsingDefaultSnmpConnectionSettings(DeviceSerial serial) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        try {
            RouterConfig router = config.getRouterConfigMap().get(serial);
            return (router != null) ? router.getSnmpConnectionSettingsSpec().getType() == SnmpCredentialType.DEFAULT : false;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the device's own CLI settings, null when it relies on the default or when the device
     * is unknown.
     */
    @Override
    public CliConnectionSettings getExplicitCliConnectionSettings(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        logCliInvocationDebugMessage(() -> "getExplicitCliConnectionSettings()");
        try {
            RouterConfig router = config.getRouterConfigMap().get(serial);
            return (router != null) ? router.getCliConnectionSettings() : null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Copies config into a local so the router and the default come from the same snapshot.
     * Example: explicit settings null and default D gives D; explicit E gives E whatever the
     * default; an unknown device gives null.
     */
    @Override
    public CliConnectionSettings getEffectiveCliConnectionSettings(DeviceSerial serial) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        logCliInvocationDebugMessage(
                () -> "getEffectiveCliConnectionSettings(" + serial.getSerialString() + ")");
        try {
            NodeConfig config = this.config;
            RouterConfig router = config.getRouterConfigMap().get(serial);
            if (router == null) {
                return null;
            }
            CliConnectionSettings cliSettings = router.getCliConnectionSettings();
            return (cliSettings != null) ? cliSettings : config.getDefaultCliConnectionSettings();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SnmpConnectionSettings getDefaultSnmpConnectionSettings() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        try {
            return config.getDefaultSnmpConnectionSettings();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean hasDefaultSnmpConnectionSettings() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        try {
            return config.getDefaultSnmpConnectionSettings() != null;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Never returns null for an unknown serial; it returns the unspecified spec singleton instead.
     */
    @Override
    public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        try {
            RouterConfig router = config.getRouterConfigMap().get(serial);
            return (router != null)
                    ? router.getSnmpConnectionSettingsSpec()
                    : UnspecifiedSnmpConnectionSettingsSpec.getInstance();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Unknown devices give null; otherwise the device's spec is resolved by the overload below,
     * which reads the default from the current config rather than from this local snapshot.
     */
    @Override
    public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(DeviceSerial serial) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        try {
            NodeConfig config = this.config;
            RouterConfig router = config.getRouterConfigMap().get(serial);
            if (router == null) {
                return null;
            }
            return getEffectiveSnmpConnectionSettings(router.getSnmpConnectionSettingsSpec());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Resolves a spec to concrete settings by type. This overload is not guarded itself; the
     * DEFAULT branch goes through getDefaultSnmpConnectionSettings, which takes the shutdown guard
     * and throws if the manager is closed.
     */
    @Override
    public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(
            SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        ValidationUtils.checkNull(snmpConnectionSettingsSpec);
        switch (snmpConnectionSettingsSpec.getType()) {
            case DEFAULT:
                return getDefaultSnmpConnectionSettings();
            case EXPLICIT:
                return ((ExplicitSnmpConnectionSettingsSpec) snmpConnectionSettingsSpec)
                        .getSnmpConnectionSettings();
            // Resolves through the credentials store by profile id; a missing store or an unknown
            // profile both give null.
            case SNMP_CREDENTIALS_STORE_PROFILE: {
                if (snmpCredentialsStore == null) {
                    return null;
                }
                ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings = snmpCredentialsStore
                        .getProfile(((ProfileSnmpConnectionSettingsSpec) snmpConnectionSettingsSpec).getId());
                return (configuredSnmpConnectionSettings != null) ? configuredSnmpConnectionSettings.getSettings()
                        : null;
            }
            // These types carry no settings of their own, so they resolve to null, as does a
            // default that is not configured.
            case UNSPECIFIED:
            case SNMP_CREDENTIALS_STORE:
                return null;
            default:
                throw new IllegalArgumentException(
                        "Unsupported type " + snmpConnectionSettingsSpec.getType());
        }
    }

    /**
     * Returns combined info only when both parts resolve; a device with no usable CLI settings, a
     * virtual device, or unresolved SNMP settings all give null. The helper calls take the
     * shutdown guard again while this call still holds it.
     */
    @Override
    public ConnectionInfo getConnectionInfo(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        logCliInvocationDebugMessage(() -> "getConnectionInfo(" + serial.getSerialString() + ")");
        try {
            CliConnectionInfo cliInfo = getCliConnectionInfo(serial);
            if (cliInfo == null) {
                return null;
            }
            SnmpConnectionInfo snmpInfo = getSnmpConnectionInfo(serial);
            if (snmpInfo == null) {
                return null;
            }
            return new ConnectionInfo(cliInfo, snmpInfo);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Explicit CLI settings win over the node default, and the chosen settings build the info from
     * the router's address. With neither set, or an unknown device, the result is null.
     */
    @Override
    public CliConnectionInfo getCliConnectionInfo(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("node config manager is closed");
        }
        logCliInvocationDebugMessage(() -> "getCliConnectionInfo(" + serial.getSerialString() + ")");
        try {
            NodeConfig config = this.config;
            RouterConfig router = config.getRouterConfigMap().get(serial);
            if (router == null) {
                return null;
            }
            CliConnectionSettings cliSettings = router.getCliConnectionSettings();
            if (cliSettings == null) {
                cliSettings = config.getDefaultCliConnectionSettings();
            }
            CliConnectionInfo cci = null;
            if (cliSettings != null) {
                cci = cliSettings.getConnectionInfo(router.getAddress());
            }
            return cci;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns null for unknown devices and for virtual devices, before the SNMP spec is looked at;
     * otherwise resolves the spec and builds the info from the router's address.
     */
    @Override
    public SnmpConnectionInfo getSnmpConnectionInfo(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("sdf config manager is closed");
        }
        try {
            NodeConfig config = this.config; // get a consistent snapshot
            RouterConfig router = config.getRouterConfigMap().get(serial);
            if (router == null) {
                return null;
            }
            // Because this check comes first, a virtual device never gets SNMP connection info
            // even if it has explicit SNMP settings.
            if (router.getDeviceSettings().isVirtualDevice()) {
                return null;
            }
            SnmpConnectionSettingsSpec snmpSettingsSpec = router.getSnmpConnectionSettingsSpec();
            SnmpConnectionSettings snmpConnectionSettings = getEffectiveSnmpConnectionSettings(snmpSettingsSpec);
            if (snmpConnectionSettings == null) {
                return null;
            }
            return snmpConnectionSettings.getConnectionInfo(router.getAddress());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The setters from here down that say "Not supported on node side" reject every call; on this
     * side the per-device and default connection settings are changed through the 2-suffixed
     * methods.
     */
    @Override
    public void setExplicitCliConnectionSettings(DeviceSerial serial, CliConnectionSettings connectionSettings) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public void setExplicitCliConnectionSettingsBulk(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public void setDefaultCliConnectionSettings(CliConnectionSettings connectionSettings) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public void setDefaultSnmpConnectionSettings(ConfiguredSnmpConnectionSettings connectionSettings) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    /**
     * Validates before delegating: a profile spec must name a profile that exists in the
     * credentials store, and a DEFAULT spec requires a configured default. Other spec types are
     * passed through unchecked.
     */
    @Override
    public void setSnmpConnectionSettingsSpec(DeviceSerial serial,
            SnmpConnectionSettingsSpec connectionSettingsSpec)
            throws IllegalArgumentException, IllegalStateException {
        if (connectionSettingsSpec.getType() == SnmpCredentialType.SNMP_CREDENTIALS_STORE_PROFILE) {
            String profileId = ((ProfileSnmpConnectionSettingsSpec) connectionSettingsSpec).getId();
            ConfiguredSnmpConnectionSettings profileSettings = snmpCredentialsStore.getProfile(profileId);
            if (profileSettings == null) {
                throw new IllegalArgumentException("Profile ID " + profileId + " does not exist");
            }
        } else if (connectionSettingsSpec.getType() == SnmpCredentialType.DEFAULT) {
            if (getDefaultSnmpConnectionSettings() == null) {
                throw new IllegalStateException("Attempting to specify to use the default SNMP credentials "
                        + "when none are configured");
            }
        }
        // The actual update, including the unknown-device warning and the no-op on an equal spec,
        // happens in setExplicitSnmpConnectionSettingsSpec2.
        setExplicitSnmpConnectionSettingsSpec2(serial, connectionSettingsSpec);
    }

    @Override
    public Set<DeviceSerial> setSnmpConnectionSettingsSpecBulk(
            Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsSpecMap) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public boolean setGlobalSubnetOverride(boolean enable) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public Set<DeviceSerial> setSubnetOverrideInterfacesMap(
            Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfaces) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaces) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public boolean addSubnetOverrideInterface(InterfaceId interfaceId) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public boolean removeSubnetOverrideInterface(InterfaceId interfaceId) {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public SubnetOverrideSettings getSubnetOverrideSettings() {
        throw new UnsupportedOperationException("Not supported on node side.");
    }

    @Override
    public NodeConfigsMapWrapper getNodeConfigs() {
        throw new UnsupportedOperationException("Only supported for server.");
    }

    @Override
    public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs) {
        throw new UnsupportedOperationException("Only supported for server.");
    }

    @Override
    public ConfiguredSnmpConnectionSettings getDefaultConfiguredSnmpConnectionSettings() {
        throw new UnsupportedOperationException("Only supported for server.");
    }

    private void logCliInvocationDebugMessage(Supplier<String> methodName) {}
}
