/*
 * Builds the node's device-info and hierarchy caches at start, pairs each Cisco cache with one
 * shared multi-vendor cache inside a wrapper, and registers the two wrappers as services. One
 * SnmpCredentialsStorePoller is built here and given to both the multi-vendor cache and the Cisco
 * device-info cache. Two inner listeners keep the caches and the config manager in step: device
 * removals reported by the config manager invalidate both wrappers, and LOADED_CHANGED info from
 * the info wrapper is written back to the config manager. doStop detaches both listeners and then
 * closes the three underlying caches, so it relies on doStart having set every field.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.domain.device.layer2.model.DeviceSerialConfigFilePredicate;
import com.melritix.lanet.commons.domain.device.layer2.model.DeviceSerialConfigFilePredicateImpl;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStore;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpCredentialsStorePoller;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;
import com.melritix.lanet.server.model.cache.AggRxDeviceInfoCacheActor;
import com.melritix.lanet.server.model.cache.DeviceInfoCacheImpl;
import com.melritix.lanet.server.model.cache.MultiVendorDeviceCacheImpl;
import com.melritix.lanet.server.model.cache.NodeDeviceInfoCacheWrapper;
import com.melritix.lanet.server.model.cache.NodeHierarchyCacheImpl;
import com.melritix.lanet.server.model.cache.NodeHierarchyCacheWrapper;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NodeDeviceCachesActivator extends AutoBundleActivator {

    /**
     * File name resolved against the application data directory to build the serial predicate that
     * only the Cisco hierarchy cache receives.
     */
    public static final String SAVE_IF_MIB_DATA_CONFIG_FILE = "SaveInterfaceMibData.cfg";
    /**
     * Kept as a field rather than a local because doStop removes the config listener from it and
     * the info listener writes device info into it after doStart returns.
     */
    private SdfConfigManager configManager;
    /**
     * The three underlying caches are kept so doStop can close them; the wrappers are kept because
     * both inner listeners reach the caches through them.
     */
    private DeviceInfoCacheImpl ciscoDeviceInfoCache;
    private NodeDeviceInfoCacheWrapper deviceInfoCacheWrapper;
    private NodeHierarchyCacheImpl ciscoHierarchyCache;
    private NodeHierarchyCacheWrapper hierarchyCacheWrapper;
    /**
     * One instance passed to both wrappers and closed once in doStop.
     */
    private MultiVendorDeviceCacheImpl multiVendorDeviceCache;

    /**
     * Created with the activator so the same instance is added in doStart and removed in doStop.
     */
    private SdfConfigListener configListener = new NodeDeviceCachesActivator.ConfigListener();
    private DeviceInfoCacheListener deviceInfoConfigListener = new DeviceInfoCacheListenerImpl();
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The first list names each of the fifteen SIDs read with get in doStart, and the second the
     * two SIDs passed to register.
     */
    public NodeDeviceCachesActivator() {
        super(sids(
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.ALERTS_MANAGER_SID,
                NodeServicesSids.CONNECTION_MANAGER_SID,
                NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID,
                NodeServicesSids.NODE_SNMP_CREDENTIALS_STORE_SID,
                NodeServicesSids.PRODUCT_MODEL_MANAGER_SID,
                NodeServicesSids.SNMP_MANAGER_SID,
                NodeServicesSids.NODE_ID_SID,
                NodeServicesSids.FILE_LOCATIONS_SID,
                NodeServicesSids.NODE_LICENSE_SERVICE_SID,
                NodeServicesSids.SERVER_SETTINGS_SID,
                NodeServicesSids.ADVISORY_FORWARDER_SID,
                NodeServicesSids.NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID,
                NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID,
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID
        ),
        sids(
                NodeServicesSids.DEVICE_INFO_CACHE_SID,
                NodeServicesSids.HIERARCHY_CACHE_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        AlertsManager alertsManager = get(NodeServicesSids.ALERTS_MANAGER_SID);
        ConnectionManager connectionManager = get(NodeServicesSids.CONNECTION_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
        SnmpCredentialsStore snmpCredentialsStore = get(NodeServicesSids.NODE_SNMP_CREDENTIALS_STORE_SID);
        ProductModelManager productModelManager = get(NodeServicesSids.PRODUCT_MODEL_MANAGER_SID);
        SnmpManager snmpManager = get(NodeServicesSids.SNMP_MANAGER_SID);
        NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        LicensePropertiesService licensePropertiesService = get(NodeServicesSids.NODE_LICENSE_SERVICE_SID);
        ServerSettings serverSettings = get(NodeServicesSids.SERVER_SETTINGS_SID);
        AdvisoryForwarder forwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);
        NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService =
                get(NodeServicesSids.NODE_DEVICE_DISCOVERY_SETTINGS_SERVICE_SID);
        ServerToNodeSettingsService serverToNodeSettingsService = get(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);
        // build an SnmpCredentialsStorePoller within the bundle
        SnmpCredentialsStorePoller snmpCredentialsStorePoller = new SnmpCredentialsStorePoller(snmpManager, snmpCredentialsStore);

        // initialize the multi-vendor and Cisco data caches
        multiVendorDeviceCache = new MultiVendorDeviceCacheImpl(nodeId,
                                                                fileLocations,
                                                                configManager,
                                                                alertsManager,
                                                                productModelManager,
                                                                licensePropertiesService,
                                                                serverSettings,
                                                                snmpManager,
                                                                connectionManager,
                                                                connectionSettingsManager,
                                                                snmpCredentialsStorePoller,
                                                                forwarder,
                                                                deviceDiscoverySettingsService,
                                                                serverToNodeSettingsService,
                                                                false);

        // Receives the same poller instance as the multi-vendor cache, so both use one poller
        // built over the node's SNMP credentials store.
        ciscoDeviceInfoCache = new DeviceInfoCacheImpl(configManager,
                                                      alertsManager,
                                                      connectionManager,
                                                      connectionSettingsManager,
                                                      snmpCredentialsStorePoller,
                                                      productModelManager,
                                                      false);

        // The wrapper combines the Cisco info cache and the multi-vendor cache; it is the object
        // registered under DEVICE_INFO_CACHE_SID and the one given to the invocation actor.
        deviceInfoCacheWrapper = new NodeDeviceInfoCacheWrapper(configManager, ciscoDeviceInfoCache, multiVendorDeviceCache);
        // Attached before registration and before the actor is started, so the listener is in
        // place before either path can reach the wrapper.
        deviceInfoCacheWrapper.addDeviceInfoCacheListener(deviceInfoConfigListener);

        // The predicate is built from a config file in the application data directory and passed
        // only to the Cisco hierarchy cache, not to the multi-vendor cache.
        DeviceSerialConfigFilePredicate ifConfigMibDataFilePredicate =
                new DeviceSerialConfigFilePredicateImpl(new File(FileManagement.getAppDataDir(), SAVE_IF_MIB_DATA_CONFIG_FILE));
        ciscoHierarchyCache = new NodeHierarchyCacheImpl(configManager,
                                                        connectionManager,
                                                        productModelManager,
                                                        snmpManager,
                                                        serverToNodeSettingsService,
                                                        false,
                                                        ifConfigMibDataFilePredicate);

        // Must follow creation of both the Cisco hierarchy cache and the multi-vendor cache; it
        // reuses the same multi-vendor instance as the info wrapper.
        hierarchyCacheWrapper = new NodeHierarchyCacheWrapper(configManager, ciscoHierarchyCache, multiVendorDeviceCache);

        // Added only after both wrappers exist, because a removal event invalidates entries in
        // both; adding it earlier could call invalidateCachedValue on a null field.
        configManager.addSdfConfigListener(configListener);

        // Each wrapper is registered only once it is fully built and the info listener is
        // attached.
        register(deviceInfoCacheWrapper, NodeServicesSids.DEVICE_INFO_CACHE_SID);
        register(hierarchyCacheWrapper, NodeServicesSids.HIERARCHY_CACHE_SID);

        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // The wrapper, not the bare Cisco cache, is handed to the invocation actor, and that
        // actor's ref is then given to the aggregated receiver started under
        // NODE_DEVICE_INFO_CACHE_AID.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(deviceInfoCacheWrapper), "InvocationActor.Node.DeviceInfoCacheImpl");
        // Starting aggregated rx device cache actor
        nodeActorSystem.startService(NodeActorIds.NODE_DEVICE_INFO_CACHE_AID, AggRxDeviceInfoCacheActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Both listeners are detached before any cache is closed, so no removal event or info
        // update is handled while the underlying caches are being closed.
        deviceInfoCacheWrapper.removeDeviceInfoCacheListener(deviceInfoConfigListener);
        configManager.removeSdfConfigListener(configListener);

        // The shared multi-vendor cache is closed once here even though both wrappers hold it.
        multiVendorDeviceCache.close();
        ciscoHierarchyCache.close();
        ciscoDeviceInfoCache.close();
    }

    /**
     * Overrides only the single and bulk device callbacks, and each acts only on DEVICE_REMOVED;
     * every other event type passes with no effect.
     */
    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // A removed serial is invalidated in both wrappers, so neither keeps a cached value
            // for that device.
            if (event.getType().equals(DeviceConfigEvent.Type.DEVICE_REMOVED)) {
                deviceInfoCacheWrapper.invalidateCachedValue(event.getSerial());
                hierarchyCacheWrapper.invalidateCachedValue(event.getSerial());
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // Same rule as the single event, applied to each serial in turn; an empty serial list
            // does nothing, and a repeated serial is simply invalidated twice.
            if (event.getType().equals(DeviceConfigBulkEvent.Type.DEVICE_REMOVED)) {
                for (DeviceSerial serial : event.getSerials()) {
                    deviceInfoCacheWrapper.invalidateCachedValue(serial);
                    hierarchyCacheWrapper.invalidateCachedValue(serial);
                }
            }
        }
    }

    /**
     * Mirrors device info reported by the info wrapper back into the config manager, handling the
     * events of each batch in list order.
     */
    private class DeviceInfoCacheListenerImpl implements DeviceInfoCacheListener {

        @Override
        public void deviceInfoCacheEvents(List<DeviceInfoCacheEvent> events) {
            for (DeviceInfoCacheEvent event : events) {
                switch (event.getType()) {
                    // Only LOADED_CHANGED writes through; for example, a batch of three events of
                    // which one is LOADED_CHANGED leads to exactly one setDeviceInfo call.
                    case LOADED_CHANGED:
                        configManager.setDeviceInfo(event.getDeviceSerial(), event.getDeviceInfo());
                        break;
                    default:
                        // not doing anything for other events
                        break;
                }
            }
        }
    }
}
