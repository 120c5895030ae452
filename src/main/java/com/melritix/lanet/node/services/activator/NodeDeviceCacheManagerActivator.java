/*
 * Builds the node device cache manager from configuration, cache, hierarchy, debugger and license
 * services, registers it, and exposes it through an InvocationActor that feeds an
 * AggRxDeviceCacheManagerActor. Two listeners keep LACP-derived interface connections current.
 * When the server-to-node CDP-with-LACP setting flips, routers whose interface configuration
 * already shows an LACP connection are refreshed at once, and routers still loading are recorded
 * in a shared tracker. The monitor model listener later handles each recorded router once its
 * interface configuration arrives. doStop detaches both listeners before closing the manager.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConnectionDataSource;
import com.melritix.lanet.commons.domain.device.layer2.model.RawInterfaceInfoConnection;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.node.actor.AggRxDeviceCacheManagerActor;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.qosdebugger.QosDebugger;
import com.melritix.lanet.server.core.services.NodeDeviceCacheManagerImpl;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.model.cache.HierarchyCache;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the lifecycle of the node device cache manager service. This includes:
 * starting/stopping the service and registering the service with
 * the node service container.
 */
public final class NodeDeviceCacheManagerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One stateless instance is shared by both listeners to test each raw interface connection of
     * a router's interface configuration.
     */
    private static final Predicate<RawInterfaceInfoConnection> LACP_CONNECTION_PREDICATE = new LacpConnectionPredicate();

    private NodeDeviceCacheManagerImpl nodeDeviceCacheManager;
    private ServerToNodeSettingsService nodeServerToNodeSettingsService;
    private ServerToNodeSettingsChangeListener serverToNodeSettingsChangeListener;
    private ServerHierarchyMonitorModel monitorModel;
    private MonitorModelListener monitorModelListener;

    /**
     * Created once per activator and shared by both listeners: the settings listener fills it and
     * the monitor model listener drains it.
     */
    private final DevicesToEvaluateTracker devicesToEvaluateTracker = new DevicesToEvaluateTracker();

    /**
     * The first sid array lists every service fetched with get in doStart, the second the single
     * sid registered there.
     */
    public NodeDeviceCacheManagerActivator() {
        super(
                sids(new Sid[]{
                        NodeServicesSids.NODE_LICENSE_SERVICE_SID,
                        NodeServicesSids.CONFIG_MANAGER_SID,
                        NodeServicesSids.CONFIG_MODEL_CACHE_SID,
                        NodeServicesSids.HIERARCHY_CACHE_SID,
						NodeServicesSids.DEVICE_INFO_CACHE_SID,
                        NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID,
						NodeServicesSids.QOS_DEBUGGER_SID,
						NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID
                }),
                sids(new Sid[]{
                        NodeServicesSids.NODE_DEVICE_CACHE_MANAGER_SID
                })
        );
    }

    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        logDebugMessage(() -> "Starting " + this.getClass().getSimpleName());

        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        ConfigModelCache configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        HierarchyCache hierarchyCache = get(NodeServicesSids.HIERARCHY_CACHE_SID);
        DeviceInfoCache deviceInfoCache = get(NodeServicesSids.DEVICE_INFO_CACHE_SID);
        HierarchyMonitorModel hierarchyModel = get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);
		QosDebugger qosDebugger = get(NodeServicesSids.QOS_DEBUGGER_SID);
		NodeLicenseService nodeLicenseService = get(NodeServicesSids.NODE_LICENSE_SERVICE_SID);
		nodeServerToNodeSettingsService = get(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);

		// The cast throws ClassCastException if the registered hierarchy model is not a
		// ServerHierarchyMonitorModel; the cast reference is given to the manager and used by both
		// listeners.
		monitorModel = (ServerHierarchyMonitorModel) hierarchyModel;

        nodeDeviceCacheManager = new NodeDeviceCacheManagerImpl(
                configManager,
                configModelCache,
                hierarchyCache,
                deviceInfoCache,
				qosDebugger,
				monitorModel,
                nodeLicenseService
        );

        // Listeners are attached before the manager is registered and its actors are started, so
        // settings and configuration events can already trigger refreshDevice during startup.
        monitorModelListener = new MonitorModelListenerImpl(devicesToEvaluateTracker, nodeDeviceCacheManager);
        monitorModel.addMonitorModelListener(monitorModelListener);

        serverToNodeSettingsChangeListener =
                new ServerToNodeSettingsChangeListenerImpl(devicesToEvaluateTracker, monitorModel, nodeDeviceCacheManager);
        nodeServerToNodeSettingsService.addListener(serverToNodeSettingsChangeListener);

        register(nodeDeviceCacheManager, NodeServicesSids.NODE_DEVICE_CACHE_MANAGER_SID);

        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeDeviceCacheManager), "InvocationActor.NodeDeviceCacheManagerImpl");
        Props props = AggRxDeviceCacheManagerActor.props(invoker);
        nodeActorSystem.startService(NodeActorIds.NODE_DEVICE_CACHE_MANAGER_AID, props);

        logDebugMessage(() -> "Started " + this.getClass().getSimpleName());
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        logDebugMessage(() -> "Stopping " + this.getClass().getSimpleName());

        // Listeners are detached before close so that events arriving after this point no longer
        // reach the manager being closed.
        nodeServerToNodeSettingsService.removeListener(serverToNodeSettingsChangeListener);
        monitorModel.removeMonitorModelListener(monitorModelListener);

        nodeDeviceCacheManager.close();
        nodeDeviceCacheManager = null;

        logDebugMessage(() -> "Stopped " + this.getClass().getSimpleName());
    }

    /**
     * Holds serials of routers that were still loading when the CDP-with-LACP setting last
     * changed, so they can be checked once their interface configuration becomes available. Every
     * method rejects null arguments.
     */
    private static class DevicesToEvaluateTracker {
        /**
         * The whole set is swapped by setDevicesToEvaluate, and volatile lets a caller on another
         * thread see the new set; the concurrent set lets contains and remove run alongside each
         * other.
         */
        private volatile Set<DeviceSerial> devicesToEvaluate = new ConcurrentHashSet<>();

        public boolean shouldEvaluate(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);
            return devicesToEvaluate.contains(deviceSerial);
        }

        public void remove(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);
            devicesToEvaluate.remove(deviceSerial);
        }

        public void setDevicesToEvaluate(Set<DeviceSerial> devicesToEvaluate) {
            ValidationUtils.checkNull(devicesToEvaluate); // A set of zero is OK here

            // The new set replaces the previous one rather than merging with it. Example: device A
            // is pending from a first flip, but at a second flip it is no longer loading, so A
            // drops out of tracking.
            this.devicesToEvaluate = new ConcurrentHashSet<>(devicesToEvaluate);
        }
    }

    /**
     * Overrides only the interface configuration callback of the adapter.
     */
    private static class MonitorModelListenerImpl extends MonitorModelAdapter {
        private final DevicesToEvaluateTracker devicesToEvaluate;
        private final NodeDeviceCacheManagerImpl nodeDeviceCacheManager;

        public MonitorModelListenerImpl(
                DevicesToEvaluateTracker devicesToEvaluate,
                NodeDeviceCacheManagerImpl nodeDeviceCacheManager) {
            super();

            ValidationUtils.checkNull(devicesToEvaluate);
            ValidationUtils.checkNull(nodeDeviceCacheManager);

            this.devicesToEvaluate = devicesToEvaluate;
            this.nodeDeviceCacheManager = nodeDeviceCacheManager;
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
            // Only devices recorded by the settings listener are handled; all others return
            // without action.
            if (devicesToEvaluate.shouldEvaluate(router.getSerial())) {
                // A tracked device with no interface configuration yet stays tracked for a later
                // event. Once configuration is present the serial is removed whether or not it has
                // an LACP connection, so each tracked device is evaluated at most once per
                // settings change. Example: A is recorded while LOADING; an event with null
                // configuration does nothing; the next event, whose configuration holds an LACP
                // connection, removes A and calls refreshDevice(A).
                if (router.getInterfaceConfiguration() != null) {
                    devicesToEvaluate.remove(router.getSerial());
                    if (router.getInterfaceConfiguration().getRawInterfaceInfoConnectionMap().values().stream()
                            .anyMatch(LACP_CONNECTION_PREDICATE)) {
                        nodeDeviceCacheManager.refreshDevice(router.getSerial());
                    }
                }
            }
        }
    }

    private static class ServerToNodeSettingsChangeListenerImpl implements ServerToNodeSettingsChangeListener {
        private static final Logger LOGGER = LogManager.getLogger();

        private final DevicesToEvaluateTracker devicesToEvaluate;
        private final ServerHierarchyMonitorModel monitorModel;
        private final NodeDeviceCacheManagerImpl nodeDeviceCacheManager;

        public ServerToNodeSettingsChangeListenerImpl(
                DevicesToEvaluateTracker devicesToEvaluate,
                ServerHierarchyMonitorModel monitorModel,
                NodeDeviceCacheManagerImpl nodeDeviceCacheManager) {
            ValidationUtils.checkNull(devicesToEvaluate);
            ValidationUtils.checkNull(monitorModel);
            ValidationUtils.checkNull(nodeDeviceCacheManager);

            this.devicesToEvaluate = devicesToEvaluate;
            this.monitorModel = monitorModel;
            this.nodeDeviceCacheManager = nodeDeviceCacheManager;
        }

        @Override
        public void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings) {
            // Only a flip of the CDP-with-LACP flag triggers work; any other settings change
            // leaves devices and the tracker untouched.
            if (oldSettings.isUseCdpWithLacp() != newSettings.isUseCdpWithLacp()) {
                Set<DeviceSerial> devicesNotYetLoaded = new ConcurrentHashSet<>();

                // Each router falls into one of three cases. With interface configuration, it is
                // refreshed now if any connection is LACP. Without configuration and with true
                // status LOADING, it is deferred to the tracker. Without configuration and any
                // other status, it is skipped.
                monitorModel.getRouters().forEach(router -> {
                    if (router.getInterfaceConfiguration() != null) {

                        if (router.getInterfaceConfiguration().getRawInterfaceInfoConnectionMap().values().stream()
                                .anyMatch(LACP_CONNECTION_PREDICATE)) {
                            nodeDeviceCacheManager.refreshDevice(router.getSerial());
                        }

                    } else if (router.getTrueStatus() == QosNodeStatus.LOADING) {
                        devicesNotYetLoaded.add(router.getSerial());
                    }
                });

                // The joined serial list is built in a supplier, so the string is only formed when
                // info logging is enabled; an empty set logs an empty list.
                LOGGER.info(
                        "Devices to re-evaluate for LACP connections after loading: {}",
                        () -> devicesNotYetLoaded.stream()
                                .map(DeviceSerial::getSerialString)
                                .collect(Collectors.joining(", ")));

                // The tracker is replaced even when no router is loading, which clears any serials
                // left from an earlier flip.
                devicesToEvaluate.setDevicesToEvaluate(devicesNotYetLoaded);
            }
        }
    }

    /**
     * Matches connections whose data source is LACP or LACP_WITH_CDP; every other data source, and
     * a null entry in the connection map, gives false, so anyMatch passes over it.
     */
    private static class LacpConnectionPredicate implements Predicate<RawInterfaceInfoConnection> {
        @Override
        public boolean test(RawInterfaceInfoConnection rawInterfaceInfoConnection) {
            if (rawInterfaceInfoConnection == null) {
                return false;
            }

            return rawInterfaceInfoConnection.getIfConnectionDataSource() == InterfaceConnectionDataSource.LACP
                    || rawInterfaceInfoConnection.getIfConnectionDataSource() == InterfaceConnectionDataSource.LACP_WITH_CDP;
        }
    }
}
