/*
 * Turns topology objects passed to transform into lookup objects whose getters read live state on
 * each call from the monitor model, config manager, config model cache, preferences, bandwidth
 * cache and any topology controllers set later. Device and interface lookups are cached per serial
 * or interface id, so transforming the same key again returns the same object. The other kinds are
 * built fresh each time, and any unhandled type maps to null. Without an interface layout, the
 * constructor seeds a per-device set of tracked interface ids and registers a monitor-model
 * listener that keeps those sets and both caches in step as routers and interfaces come and go;
 * close unregisters it. The next-hop, routing and LAN controllers start null and are injected
 * through setters, so every getter that uses them checks for null first.
 */
package com.melritix.lanet.client.ui.topology.data;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.CSPBandwidthService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.layout.InterfaceLayoutRingResolver;
import com.melritix.lanet.client.ui.topology.system.LanSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.NextHopSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyController;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopLinkInfo;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.monitormodel.EnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Maps a topology object to its corresponding DTO instance. */
public class LiveActionServiceLookupDataTransformer implements Transformer<Object, Object> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set only through setLanSystemTopologyController; until then the STP and selected-VLAN
     * getters return null, false or an empty map.
     */
    protected LanSystemTopologyController lanController = null;
    /**
     * Stays null unless the license reported routing as enabled at construction;
     * isRoutingRefreshErrored then answers false without asking.
     */
    protected ForwardingTableManager forwardingTableManager = null;
    protected final SdfConfigManager configManager;
    protected final HierarchyMonitorModel monitorModel;
    protected final LicenseFeatures licenseFeatures;
    protected final ConfigModelCache configModelCache;
    protected final AnnotationManager annotationManager;
    protected final IpAddressProperties ipAddressProperties;
    protected final BandwidthService bandwidthService;
    protected final HistoricalDeviceInfoService historicalDeviceInfoService;
    protected final ClientPreferences preferences;
    /**
     * When non-null, ring counts come from this layout and no monitor-model listener is
     * registered; when null, ring counts come from interfaceIdSetMap instead.
     */
    private final MultiRingInterfaceLayout2 interfaceLayout;

    /**
     * Injected after construction, if at all; while null the next-hop getters answer false or
     * null.
     */
    protected NextHopSystemTopologyController nextHopController;
    protected RoutingSystemTopologyController routingController;
    /**
     * Per-device set of interface ids whose size drives the ring count when no layout is given.
     * The map and each inner set are synchronized wrappers, so listener mutations and getter reads
     * both go through the wrapper lock.
     */
    private final Map<DeviceSerial, Set<InterfaceId>> interfaceIdSetMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Null when an interface layout is supplied; close relies on that to decide whether there is
     * anything to unregister.
     */
    private final EnhancedMonitorModelListener monitorModelListener;
    /**
     * Cache behind transform for DeviceSerial keys; the listener drops an entry on routerRemoved.
     */
    private final Map<DeviceSerial, LookupDeviceData> deviceDataLookupMap;
    /**
     * Cache behind transform for InterfaceId keys; the listener drops an entry on
     * interfaceRemoved.
     */
    private final Map<InterfaceId, LookupInterfaceData> ifDataLookupMap;

    public LiveActionServiceLookupDataTransformer(ClientServices services) {
        // A null layout makes this instance track interface sets itself through a monitor-model
        // listener.
        this(services, null);
    }

    public LiveActionServiceLookupDataTransformer(ClientServices services, MultiRingInterfaceLayout2 interfaceLayout) {

        this.interfaceLayout = interfaceLayout;

        this.configManager = services.getSdfConfigManager();
        this.configModelCache = services.getConfigModelCache();
        this.annotationManager = services.getAnnotationManager();
        this.licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        this.ipAddressProperties = services.getIpAddressProperties();
        this.bandwidthService = services.getBandwidthService();
        this.historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        this.preferences = services.getClientPreferences();
        this.monitorModel = services.getHierarchyMonitorModel();

        nextHopController = null;
        routingController = null;

        // Concurrent maps, because transform adds entries while listener callbacks remove them.
        deviceDataLookupMap = new ConcurrentHashMap<>();
        ifDataLookupMap = new ConcurrentHashMap<>();

        // Routing defaults to off; if the license service is unavailable, the exception is
        // swallowed and forwardingTableManager stays null.
        boolean assignForwardingTableManager = false;
        try {
            assignForwardingTableManager = licenseFeatures.isRoutingEnabled();
        } catch (ServiceUnavailableException e) {
            // routing stays disabled
        }

        if (assignForwardingTableManager) {
            forwardingTableManager = services.getForwardingTableManager();
        }

        // Seeds one tracked set per configured device. Each set holds the selected interfaces and
        // non-selected VLANs from TopologyUtils, plus every selected interface name in the device
        // settings. When both sources name the same interface, the set keeps a single id.
        for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {

            Set<InterfaceId> interfaces = Collections.synchronizedSet(new HashSet<InterfaceId>());
            interfaces.addAll(TopologyUtils.getSelectedInterfacesAndNonSelectedVlans(monitorModel, configManager, deviceSerial));

            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            for (String interfaceName : deviceSettings.getSelectedInterfaceNames()) {
                interfaces.add(new InterfaceId(deviceSerial, interfaceName));
            }

            interfaceIdSetMap.put(deviceSerial, interfaces);
        }

        // The listener only feeds ring counts derived from interfaceIdSetMap, so it is registered
        // only when there is no layout to ask.
        if (interfaceLayout == null) {
            monitorModelListener = new AbstractDeviceRefreshListener(monitorModel) {

                @Override
                public void deviceRefreshed(RouterMonitorModel device) {
                    // A refresh rebuilds the device's set from scratch through
                    // refreshInterfaceIdSet.
                    refreshInterfaceIdSet(device);
                }

                @Override
                public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
                    refreshInterfaceIdSet(router);
                }

                @Override
                public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
                    // Adds each new interface to the device's existing set, which must already
                    // exist from construction or routerAdded.
                    Set<InterfaceId> interfaces = interfaceIdSetMap.get(serial);
                    for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
                        InterfaceMonitorModel interfce = addedInterface.getInterface();
                        interfaces.add(new InterfaceId(serial, interfce.getName()));
                    }
                }

                // Interface info changes do not change which ids are tracked, so nothing is done
                // here.
                @Override
                public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {

                }

                @Override
                public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
                    // Removes the id from the tracked set and drops its cached
                    // LookupInterfaceData, so a later transform of the same id builds a fresh one.
                    InterfaceId interfaceId = new InterfaceId(serial, interfaceName);

                    Set<InterfaceId> interfaces = interfaceIdSetMap.get(serial);
                    interfaces.remove(interfaceId);

                    ifDataLookupMap.remove(interfaceId);
                }

                @Override
                public void routerAdded(RouterMonitorModel router) {
                    // The superclass handling runs first. The router then gets an empty tracked
                    // set, which interfaceAdded and refreshes populate.
                    super.routerAdded(router);

                    interfaceIdSetMap.put(router.getSerial(), Collections.synchronizedSet(new HashSet<>()));
                }

                @Override
                public void routerRemoved(DeviceSerial serial) {
                    // Removes both the tracked set and the cached LookupDeviceData, so the
                    // device's lookup object is rebuilt if its serial is transformed again.
                    super.routerRemoved(serial);

                    interfaceIdSetMap.remove(serial);
                    deviceDataLookupMap.remove(serial);
                }
            };

            monitorModel.addMonitorModelListener(monitorModelListener);
        } else {
            monitorModelListener = null;
        }
    }

    /**
     * Replaces rather than merges. The new set holds only what TopologyUtils reports, so names
     * added at construction from the settings' selected interfaces stay only if TopologyUtils also
     * returns them.
     */
    private void refreshInterfaceIdSet(RouterMonitorModel rmm) {
        Set<InterfaceId> interfaces = Collections.synchronizedSet(new HashSet<>());
        interfaces.addAll(TopologyUtils.getSelectedInterfacesAndNonSelectedVlans(monitorModel, configManager, rmm.getSerial()));

        interfaceIdSetMap.put(rmm.getSerial(), interfaces);
    }

    /**
     * Only has work to do when a listener was registered, that is, when no layout was given.
     */
    public void close() {
        if (monitorModelListener != null) {
            monitorModel.removeMonitorModelListener(monitorModelListener);
        }
    }

    /**
     * Next-hop highlighting, colors, unroutable devices and path info all read this field at call
     * time, so setting it also affects lookup objects already handed out.
     */
    public void setNextHopSystemTopologyController(NextHopSystemTopologyController nextHopController) {
        this.nextHopController = nextHopController;
    }

    public void setRoutingSystemTopologyController(RoutingSystemTopologyController routingController) {
        this.routingController = routingController;
    }

    /**
     * The STP and selected-VLAN getters read this field at call time, so lookup objects created
     * earlier also see the new controller.
     */
    public void setLanSystemTopologyController(LanSystemTopologyController lanController) {
        this.lanController = lanController;
    }

    /**
     * Dispatches on the runtime type of element, testing types in the order below; the first match
     * wins. Anything unmatched, including null, returns null.
     */
    @Override
    public Object transform(Object element) {

        // Find all statuses in hierarchyMonitorModel
        // Take account of device-monitored settings
        if (element instanceof DeviceSerial) {
            DeviceSerial deviceSerial = (DeviceSerial) element;
            // Reuses the cached device lookup so callers keep getting one object per serial. The
            // getters read live data, so caching freezes only the historical name and address the
            // object remembers.
            LookupDeviceData deviceData = deviceDataLookupMap.get(deviceSerial);
            if (deviceData == null) {
                deviceData = new LookupDeviceData(deviceSerial);
                deviceDataLookupMap.put(deviceSerial, deviceData);
            }

            return deviceData;
        }

        // Find all statuses in hierarchyMonitorModel
        if (element instanceof InterfaceId) {
            InterfaceId interfaceId = (InterfaceId) element;
            // Cached like devices; reuse also keeps each interface's ACL names and its ACL
            // executor across calls.
            LookupInterfaceData ifData = ifDataLookupMap.get(interfaceId);
            if (ifData == null) {
                ifData = new LookupInterfaceData(interfaceId);
                ifDataLookupMap.put(interfaceId, ifData);
            }

            return ifData;
        }

        // Use ipAddressProperties to map properties
        if (element instanceof Ipv4Address) {
            // Address, subnet, next-hop and neighbor lookups are small wrappers and are created
            // anew on every call.
            return new LookupIpv4AddressData((Ipv4Address) element);
        }

        // Use configManager to find GenericNetworkObject
        if (element instanceof GenericNetworkObjectId) {
            // Returns the config manager's object itself rather than a lookup wrapper.
            return configManager.getGenericNetworkObject((GenericNetworkObjectId)element);
        }

        if (element instanceof TopologyAnnotation) {
            // Looks the annotation up again by its ID, so the result is the manager's current
            // copy, not the element passed in.
            TopologyAnnotation ann = annotationManager.getAnnotation(((TopologyAnnotation)element).getAnnotationID());
            return ann;
        }
        if (element instanceof Ipv4Subnet) {
            return new LookupIpv4SubnetData((Ipv4Subnet) element);
        }
        if (element instanceof NextHopLink) {
            // The link itself is not kept; the returned object answers purely from
            // nextHopController by path index.
            return new LookupNextHopLinkData();
        }
        if (element instanceof RoutingNeighborIpEndPoint) {
            return new LookupRoutingNeighborIpEndPointData((RoutingNeighborIpEndPoint) element);
        }

        return null;
    }

    /**
     * Per-device view whose getters query the monitor model, config manager and controllers on
     * each call. Only the historical name and address are remembered once fetched.
     */
    private class LookupDeviceData implements DeviceData {
        private final DeviceSerial deviceSerial;
        private String historicalDeviceName;
        private Ipv4Address historicalDeviceAddress;

        /**
         * Rejecting a null serial here lets every getter use deviceSerial without a check.
         */
        public LookupDeviceData(DeviceSerial deviceSerial) {
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }
            this.deviceSerial = deviceSerial;
        }

        /**
         * Returns null when the monitor model has no router for this serial; callers then fall
         * back to null, false or 0.
         */
        private RouterMonitorModel getRouterMonitorModel() {
            return monitorModel.getRouter(deviceSerial);
        }

        @Override
        public QosNodeStatus getDeviceStatus() {
            RouterMonitorModel rmm = getRouterMonitorModel();
            return rmm != null ? rmm.getTrueStatus() : null;
        }

        /**
         * Resolution order is: the current device info's system name or host name, chosen by the
         * device-name preference; then the remembered historical name; then one query of the
         * historical service. Example: with no device info and no history, the first call logs a
         * warning and returns an empty string. Later calls return that remembered empty string
         * without querying again.
         */
        @Override
        public String getDeviceName() {
            String deviceName = null;

            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            if (preferences.getUseDeviceNamePreference()) {
                deviceName = deviceInfo != null ? deviceInfo.getSystemName() : null;
            } else {
                deviceName = deviceInfo != null ? deviceInfo.getHostName() : null;
            }

            if (deviceName != null) {
                return deviceName;
            }

            if (deviceName == null) {
                if (historicalDeviceName != null) {
                    return historicalDeviceName;
                }
            }

            // find it in historical device info service
            checkHistoricalDeviceInfo();

            return historicalDeviceName;
        }

        @Override
        public boolean getScaleName() {
            return preferences.getGeneralBooleanPreference("scaleNameSize");
        }

        /**
         * When the historical service has a record, fills both remembered fields from it.
         * Otherwise only the name is set, to an empty string, and the address stays null.
         */
        private void checkHistoricalDeviceInfo() {
            if (historicalDeviceInfoService.hasHistoricalDeviceInfo(deviceSerial)) {
                HistoricalDeviceInfo2 info = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
                historicalDeviceName = info.getDeviceSystemName();
                historicalDeviceAddress = info.getDeviceAddress().getIpv4Address();
            } else {
                LOGGER.warn("No historical device info found for " + deviceSerial.getSerialString() + ". Using an empty string.");
                historicalDeviceName = "";
            }
        }

        /**
         * Uses the same fallback order as getDeviceName, but for the address. A missing history
         * leaves historicalDeviceAddress null, so each call without a live address asks the
         * historical service again.
         */
        @Override
        public Ipv4Address getDeviceAddress() {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            Ipv4Address address = deviceInfo != null ? deviceInfo.getAddress() : null;
            if (address != null) {
                return address;
            }

            if (address == null) {
                if (historicalDeviceAddress != null) {
                    return historicalDeviceAddress;
                }
            }

            // find it in historical device info service
            checkHistoricalDeviceInfo();

            return historicalDeviceAddress;
        }

        /**
         * A device with no settings counts as monitor-only, whereas the polling flags below
         * default to false.
         */
        @Override
        public boolean isMonitorOnly() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.isMonitorOnly() : true;
        }

        @Override
        public boolean isEnableQosPoll() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.isEnableQosPoll() : false;
        }

        @Override
        public boolean isNetflowSupported() {
            RouterMonitorModel rmm = getRouterMonitorModel();
            return rmm != null ? rmm.getDeviceInfo().isNetflowSupported() : false;
        }

        @Override
        public boolean isNetflowPollingTypeSet() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.isNetflowPollingTypeSet() : false;
        }

        @Override
        public NetflowPollingType getNetflowPollingType() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.getNetflowPollingType() : null;
        }

        @Override
        public boolean isEnableNetflowPoll() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.isEnableNetflowPoll() : false;
        }

        /**
         * Routing polling is reported from the adjacency-poll setting.
         */
        @Override
        public boolean isEnableRoutingPoll() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.isEnableAdjacencyPoll() : false;
        }

        /**
         * Supported means a known type other than UNSUPPORTED. A device missing from the monitor
         * model gives a null type, and so false.
         */
        @Override
        public boolean isIpslaSupported() {
            IpSlaCommandType ipslaType = getIpslaCommandType();
            return ipslaType != null && ipslaType != IpSlaCommandType.UNSUPPORTED;
        }

        @Override
        public IpSlaCommandType getIpslaCommandType() {
            RouterMonitorModel rmm = getRouterMonitorModel();
            return rmm != null ? rmm.getDeviceInfo().getIpSlaType() : null;
        }

        @Override
        public boolean isEnableIpslaPoll() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.isEnableIpslaPoll() : false;
        }

        @Override
        public boolean isEnableLanPoll() {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            return deviceSettings != null ? deviceSettings.isEnableLanPoll() : false;
        }

        /**
         * Answers false without any lookup when routing is not licensed; otherwise asks the
         * forwarding table manager, using the node that owns the device.
         */
        @Override
        public boolean isRoutingRefreshErrored() {
            if (forwardingTableManager == null) {
                return false;
            }
            NodeId nodeId = configManager.getNodeIdForDevice(deviceSerial);
            return forwardingTableManager.isRoutingRefreshErrored(nodeId, deviceSerial);
        }

        @Override
        public boolean isUnroutableDevice() {
            return nextHopController != null && nextHopController.getUnroutableDevices().contains(deviceSerial);
        }

        @Override
        public Color getNextHopDeviceColor() {
            return nextHopController != null ? nextHopController.getDeviceColoration().get(deviceSerial) : null;
        }

        /**
         * Config timestamps default to 0 when the router is not in the monitor model.
         */
        @Override
        public long getLastRunningConfigChanged() {
            RouterMonitorModel rmm = getRouterMonitorModel();
            return rmm != null ? rmm.getConfigLastChanged() : 0;
        }

        @Override
        public long getLastRunningConfigSaved() {
            RouterMonitorModel rmm = getRouterMonitorModel();
            return rmm != null ? rmm.getConfigLastSaved() : 0;
        }

        @Override
        public long getLastStartConfigChanged() {
            RouterMonitorModel rmm = getRouterMonitorModel();
            return rmm != null ? rmm.getConfigStartupChanged() : 0;
        }

        /**
         * With a layout, the layout decides. Otherwise the size of the device's tracked id set
         * goes to InterfaceLayoutRingResolver, which turns that interface count into the outermost
         * ring's count. This path needs a set to exist for the serial, which the constructor and
         * routerAdded provide for the devices they see.
         */
        @Override
        public int getOutermostInterfaceRingCount() {

            //On a multi-ring diagram, draw the full number of rings.
            if (interfaceLayout != null) {
                return interfaceLayout.getOutermostRingInterfaceCount(deviceSerial);
            }

            //Otherwise derive the count from the tracked interfaces of the device.
            Set<InterfaceId> interfaces = interfaceIdSetMap.get(deviceSerial);
            int ringCount = interfaces.size();
            ringCount = InterfaceLayoutRingResolver.getOutermostRingNumberOfInterfaces(ringCount);

            return ringCount;
        }

        @Override
        public Short getSelectedVlan() {
            LanSystemTopologyController controller = lanController;
            return controller != null ? controller.getSelectedVlan() : null;
        }

        /**
         * Only evaluated while the LAN view has a selected VLAN and shows the spanning tree. In
         * every other case, including no controller, the device is reported as not being root.
         */
        @Override
        public boolean isStpRootBridge() {
            LanSystemTopologyController controller = lanController;
            if (controller != null && controller.getOptions().hasSelectedVlanIndex() && controller.getOptions().isShowSpanningTree()) {
                return lanController.isRootBridge(lanController.getSelectedVlan(), deviceSerial);
            }
            return false;
        }

        /**
         * Same gating as isStpRootBridge, plus a null check on the selected VLAN before the
         * lookup.
         */
        @Override
        public BridgeId getStpBridgeId() {
            LanSystemTopologyController controller = lanController;
            if (controller != null && controller.getOptions().hasSelectedVlanIndex() && controller.getOptions().isShowSpanningTree()) {
                Short vlanIndex = lanController.getSelectedVlan();
                if (vlanIndex != null) {
                    return lanController.getStpBridgeId(vlanIndex, deviceSerial);
                }
            }
            return null;
        }

        /**
         * A null selected VLAN is passed as index 0. When the spanning tree is not shown, the
         * shared immutable empty map is returned, so callers must not modify the result.
         */
        @Override
        public Map<StpPortType, List<StpPort>> getStpPortsMap() {

            LanSystemTopologyController controller = lanController;
            if (controller != null && controller.getOptions().hasSelectedVlanIndex() && controller.getOptions().isShowSpanningTree()) {
                Short vlanIndex = lanController.getSelectedVlan();
                return lanController.getDeviceStpPorts(vlanIndex != null ? vlanIndex.shortValue() : 0, deviceSerial);
            }

            Map<StpPortType, List<StpPort>> results = Collections.EMPTY_MAP;
            return results;
        }
    }

    /**
     * Per-interface view. The VLAN index is parsed once from the interface name, and the ACL names
     * live in volatile fields that a queued task updates.
     */
    private class LookupInterfaceData implements InterfaceData {
        /**
         * Per-instance executor that getAclName hands each ACL lookup task to.
         */
        private final Executor aclNameExecutor = new SkipToLastSerialExecutor("ACL Name Lookup Executor");
        private final InterfaceId interfaceId;
        private final Integer vlanIndex;
        /**
         * Written by the task getAclName submits and read by getAclName itself; volatile makes a
         * finished write visible to later reads from other threads.
         */
        private volatile String inAclName = null;
        private volatile String outAclName = null;

        public LookupInterfaceData(InterfaceId interfaceId) {
            if (interfaceId == null) {
                throw new IllegalArgumentException("interfaceId is null");
            }
            this.interfaceId = interfaceId;
            // Null when the name carries no VLAN index; the status getters then skip the VLAN
            // fallback.
            this.vlanIndex = Layer2Utils.parseVlanIndexFromName(this.interfaceId.getInterfaceName());
        }

        private RouterMonitorModel getRouterMonitorModel() {
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            return monitorModel.getRouter(deviceSerial);
        }

        private InterfaceMonitorModel getInterfaceMonitorModel() {
            DeviceSerial serial = interfaceId.getDeviceSerial();
            String interfaceName = interfaceId.getInterfaceName();
            return monitorModel.getInterface(serial, interfaceName);
        }

        /**
         * Status comes from the interface model if present; if not, from the VLAN model for the
         * index parsed from the name; if neither exists, NORMAL. Example: a name with no VLAN
         * index and no interface model returns NORMAL.
         */
        @Override
        public QosNodeStatus getInterfaceStatus() {
            DeviceSerial serial = interfaceId.getDeviceSerial();
            InterfaceMonitorModel imm = getInterfaceMonitorModel();
            if (imm == null) {
                if (vlanIndex != null) {
                    VlanMonitorModel vlanModel = monitorModel.getVlan(serial, vlanIndex);
                    if (vlanModel != null) {
                        return vlanModel.getTrueStatus();
                    }
                }
            } else {
                return imm.getTrueStatus();
            }

            return QosNodeStatus.NORMAL;
        }

        /**
         * Same fallback chain as getInterfaceStatus, per direction; a null direction is rejected
         * before any lookup.
         */
        @Override
        public QosNodeStatus getInterfaceStatus(InterfaceDirection direction) {
            if (direction == null) {
                throw new IllegalArgumentException("direction is null");
            }

            DeviceSerial serial = interfaceId.getDeviceSerial();
            InterfaceMonitorModel imm = getInterfaceMonitorModel();
            if (imm == null) {
                if (vlanIndex != null) {
                    VlanMonitorModel vlanModel = monitorModel.getVlan(serial, vlanIndex);
                    if (vlanModel != null) {
                        return vlanModel.getTrueStatus(direction);
                    }
                }
            } else {
                return imm.getTrueStatus(direction);
            }

            return QosNodeStatus.NORMAL;
        }

        @Override
        public String getInterfaceType() {
            InterfaceMonitorModel imm = getInterfaceMonitorModel();
            return imm != null ? imm.getType() : null;
        }

        @Override
        public String getInterfaceDescription() {
            InterfaceMonitorModel imm = getInterfaceMonitorModel();
            return imm != null ? imm.getDescription() : null;
        }

        @Override
        public String getInterfaceAddress() {
            InterfaceMonitorModel imm = getInterfaceMonitorModel();
            return imm != null ? imm.getIpAddressString() : null;
        }

        /**
         * Reads the service policy bound to this interface in the given direction; null when no
         * policy model exists.
         */
        @Override
        public String getPolicyName(InterfaceDirection direction) {
            if (direction == null) {
                throw new IllegalArgumentException("direction is null");
            }

            DeviceSerial serial = interfaceId.getDeviceSerial();
            String interfaceName = interfaceId.getInterfaceName();
            HierarchyMonitorModel hmm = monitorModel;
            ServicePolicyMonitorModel policy = hmm != null ? hmm.getServicePolicy(serial, interfaceName, direction) : null;

            return policy != null ? policy.getName() : null;
        }

        /**
         * A policy counts only if its name is non-empty and differs from the QosStrings no-policy
         * marker, so a bound placeholder policy reads as none.
         */
        @Override
        public boolean hasPolicy(InterfaceDirection direction) {
            if (direction == null) {
                throw new IllegalArgumentException("direction is null");
            }

            String policyName = getPolicyName(direction);
            return policyName != null && !policyName.isEmpty() && !QosStrings.NO_POLICY.equals(policyName);
        }

        /**
         * Virtual devices never show bandwidth. Otherwise the special topology names and the Other
         * VLANs entry are excluded, and the showBw preference must be on.
         */
        @Override
        public boolean isShowBandwidth() {
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if(deviceSettings != null && deviceSettings.isVirtualDevice()) {
                return false;
            }
            
            String interfaceName = interfaceId.getInterfaceName();
            return !TopologyUtils.SPECIAL_INTERFACE_NAMES.contains(interfaceName) && !"Other VLANs".equals(interfaceName)
                    && preferences.getGeneralBooleanPreference("showBw");
        }

        /**
         * Reads the cached bandwidth pair for the interface: first element input, second output.
         * Any direction other than INPUT yields the output value. With no cached pair, both values
         * are null, so either direction returns null.
         */
        @Override
        public Float getBandwidthKbps(InterfaceDirection direction) {
            if (direction == null) {
                throw new IllegalArgumentException("direction is null");
            }

            DeviceSerial serial = interfaceId.getDeviceSerial();
            String interfaceName = interfaceId.getInterfaceName();

            Float inputBandWidth = null;
            Float outputBandWidth = null;

            // The service is cast to CSPBandwidthService, so the cast throws ClassCastException if
            // a different implementation was supplied.
            final Pair<Float, Float> bandwidth = ((CSPBandwidthService) bandwidthService).getCachedBandwidth(serial, interfaceName);

            if (bandwidth != null) {
                inputBandWidth = bandwidth.getFirst();
                outputBandWidth = bandwidth.getSecond();
            }

            if (direction == InterfaceDirection.INPUT) {
                return inputBandWidth;
            }
            return outputBandWidth;
        }

        /**
         * Uses only the cached config model and returns null when none is cached. Any casing of
         * local, such as Local, is normalized to local, and that name skips the hasInterface
         * check. Other names must exist in the model and have a route map applied.
         */
        @Override
        public String getRouteMap() {
            DeviceSerial serial = interfaceId.getDeviceSerial();
            String interfaceName = interfaceId.getInterfaceName();
            ConfigModel configModel = configModelCache.getCachedValue(serial);
            if (configModel != null) {
                if (interfaceName.equalsIgnoreCase("local")) {
                    interfaceName = "local";
                }
                if (("local".equals(interfaceName) || configModel.hasInterface(interfaceName))
                        && configModel.hasRouteMapApplied(interfaceName)) {
                    return configModel.getRouteMapNameForInterface(interfaceName);
                }
            }
            return null;
        }

        /**
         * Null when no config model is cached for the device; otherwise the model's VRF for the
         * interface name.
         */
        @Override
        public String getVrf() {
            DeviceSerial serial = interfaceId.getDeviceSerial();
            String interfaceName = interfaceId.getInterfaceName();
            ConfigModel configModel = configModelCache.getCachedValue(serial);
            if (configModel != null) {
                return configModel.getVrfForInterface(interfaceName);
            }
            return null;
        }

        /**
         * True only when the next-hop controller is set and its interface collection contains this
         * interface's IP address.
         */
        @Override
        public boolean isNextHopHighlighed() {
            if (nextHopController != null) {
                InterfaceMonitorModel monitorModel = getInterfaceMonitorModel();
                if (monitorModel != null && nextHopController.getInterfaces().contains(monitorModel.getIpAddress())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isShowAclBadge() {
            return preferences.getGeneralBooleanPreference("showAclBadge");
        }

        /**
         * The task reads the cached config model and resolves the input and output ACL ids
         * separately. A missing ACL in one direction sets only that name to null. With no cached
         * model, both names are left unchanged.
         */
        public Runnable getAclNameLookupTask() {
            return new Runnable() {

                @Override
                public void run() {
                    DeviceSerial serial = interfaceId.getDeviceSerial();
                    String interfaceName = interfaceId.getInterfaceName();
                    ConfigModel configModel = configModelCache.getCachedValue(serial);
                    if (configModel != null) {
                        try {
                            ServiceAcl serviceAcl = configModel.getServiceAclForServicePort(new InterfaceServicePort(interfaceName,
                                    InterfaceDirection.INPUT));
                            inAclName = serviceAcl.getAclId();
                        } catch (NoSuchObjectException nsoe) {
                            inAclName = null;
                        }
                        try {
                            ServiceAcl serviceAcl = configModel.getServiceAclForServicePort(new InterfaceServicePort(interfaceName,
                                    InterfaceDirection.OUTPUT));
                            outAclName = serviceAcl.getAclId();
                        } catch (NoSuchObjectException nsoe) {
                            outAclName = null;
                        }
                    }
                }
            };
        }

        /**
         * Queues a fresh lookup and, without waiting, returns whatever the volatile fields hold at
         * that moment; a later call sees the queued task's result. Example: the first call on a
         * new instance may return null, and once the task finishes, the next call returns the ACL
         * id found. Without a cached config model, nothing is queued and null is returned.
         */
        @Override
        public String getAclName(InterfaceDirection direction) {
            DeviceSerial serial = interfaceId.getDeviceSerial();
            if (configModelCache.getCachedValue(serial) != null) {
                aclNameExecutor.execute(getAclNameLookupTask());

                if (direction == InterfaceDirection.INPUT) {
                    return inAclName;
                }
                return outAclName;
            }
            return null;
        }

        /**
         * Applies only to names the device's layer 2 configuration knows as a VLAN; other names
         * return false. The VLAN's ifIndex selects a layer 3 interface, or failing that a layer 2
         * one, and the answer is whether that interface is trunking. If neither interface exists,
         * true is returned.
         */
        @Override
        public boolean isNonInterfaceVlan() {
            String interfaceName = interfaceId.getInterfaceName();
            RouterMonitorModel rmm = getRouterMonitorModel();
            if (rmm != null) {
                InterfaceConfiguration l2DeviceConfig = rmm.getInterfaceConfiguration();
                if (l2DeviceConfig != null) {
                    Vlan vlan = l2DeviceConfig.getVlanFromName(interfaceName);
                    if (vlan != null) {
                        int vlanIfIndex = vlan.getIfIndex();
                        // An ifIndex of 0 is treated as unset and replaced by the interface
                        // model's index. An unparsable index is logged and 0 is kept.
                        if(vlanIfIndex == 0) {
                            InterfaceMonitorModel imm = getInterfaceMonitorModel();
                            if (imm != null) {
                                //ifIndex may still be 0 in Vlan, so take it from the interface
                                try {
                                    vlanIfIndex = Integer.parseInt(imm.getIfIndexString());
                                } catch (NumberFormatException nfe) {
                                    LOGGER.warn("Could not parse interface index " + imm.getIfIndexString());
                                }
                            }
                        }

                        InterfaceInfoV3 l3InterfaceInfo = l2DeviceConfig.getLayer3Interface(vlanIfIndex);
                        if (l3InterfaceInfo != null) {
                            return l2DeviceConfig.isTrunking(l3InterfaceInfo.getIfIndex());
                        }
                        // fall back to a layer 2 interface with the same index
                        InterfaceInfoV3 l2InterfaceInfo = l2DeviceConfig.getLayer2Interface(vlanIfIndex);
                        if (l2InterfaceInfo != null) {
                            return l2DeviceConfig.isTrunking(l2InterfaceInfo.getIfIndex());
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Looks up the given name as a VLAN in the layer 2 configuration of this lookup's own
         * device; null when the router, the configuration or the VLAN is missing.
         */
        @Override
        public Integer getVlanIndex(InterfaceId interfaceId) {
            String interfaceName = interfaceId.getInterfaceName();
            RouterMonitorModel rmm = getRouterMonitorModel();
            if (rmm != null) {
                InterfaceConfiguration l2DeviceConfig = rmm.getInterfaceConfiguration();
                if (l2DeviceConfig != null) {
                    Vlan vlan = l2DeviceConfig.getVlanFromName(interfaceName);
                    if (vlan != null) {
                        return vlan.getVlanIndex();
                    }
                }
            }
            return null;
        }

        /**
         * Returns a VLAN's name only when it differs from the standard name LanUtils builds for
         * that index. Default-named and unknown VLANs give an empty string rather than null.
         */
        @Override
        public String getVlanName(int vlanIndex) {
            RouterMonitorModel rmm = getRouterMonitorModel();
            if (rmm != null) {
                InterfaceConfiguration l2DeviceConfig = rmm.getInterfaceConfiguration();
                if (l2DeviceConfig != null) {
                    Vlan vlan = l2DeviceConfig.getVlan(vlanIndex);
                    if (vlan != null) {
                        String vlanName = vlan.getName();
                        String standardVlanName = LanUtils.getStandardVlanName(vlanIndex);
                        if (!standardVlanName.equals(vlanName)) {
                            return vlanName;
                        }
                    }
                }
            }
            return "";
        }

        /**
         * Unlike the device version, this does not check the spanning-tree display options; any
         * selected VLAN on a set controller is enough.
         */
        @Override
        public BridgeId getStpBridgeId() {
            LanSystemTopologyController controller = lanController;
            Short vlanIndex = controller != null ? controller.getSelectedVlan() : null;
            if (vlanIndex != null) {
                return controller.getStpBridgeId(vlanIndex, interfaceId.getDeviceSerial());
            }

            return null;
        }

        /**
         * Looked up by the full interface id under the currently selected VLAN; null with no
         * controller or no selection.
         */
        @Override
        public StpPort getStpPortInfo() {
            LanSystemTopologyController controller = lanController;
            Short vlanIndex = controller != null ? controller.getSelectedVlan() : null;
            if (vlanIndex != null) {
                return controller.getStpPort(vlanIndex, interfaceId);
            }

            return null;
        }
    }

    /**
     * Wraps one address; blacklisting and naming are decided on each call from the current
     * properties and preferences.
     */
    private class LookupIpv4AddressData implements Ipv4AddressData {
        private final Ipv4Address ipv4Address;

        public LookupIpv4AddressData(Ipv4Address ipv4Address) {
            if (ipv4Address == null) {
                throw new IllegalArgumentException("ipv4Address is null");
            }
            this.ipv4Address = ipv4Address;
        }

        @Override
        public boolean isBlacklisted() {
            return IpNameUtils.isBlacklisted(ipv4Address, ipAddressProperties, preferences);
        }

        /**
         * Mapping applies when either useIpMapping or useVsomMapping is on. An exact mapping for
         * the address wins; failing that, the common name of the first entry from
         * getIpMappingSubnets is used; otherwise the formatted address is returned.
         */
        @Override
        public String getResolvedName() {
            if (!preferences.getGeneralBooleanPreference("useIpMapping") && !preferences.getGeneralBooleanPreference("useVsomMapping")) {
                return ipv4Address.format();
            }

            MappingAddress mappingAddress = new MappingAddress(ipv4Address);
            IpAddressProperties properties = ipAddressProperties;
            if (properties.hasMapping(mappingAddress)) {
                return properties.getCommonName(mappingAddress);
            }
            List<MappingAddress> ipMappingSubnets = properties.getIpMappingSubnets(mappingAddress);
            if (ipMappingSubnets.size() > 0) {
                return properties.getCommonName(new MappingAddress(ipMappingSubnets.get(0).getIpAddress()));
            }
            return ipv4Address.format();
        }
    }

    /**
     * Answers only next-hop highlighting, using the controller's network collection.
     */
    private class LookupIpv4SubnetData implements Ipv4SubnetData {
        private final Ipv4Subnet subnet;

        public LookupIpv4SubnetData(Ipv4Subnet subnet) {
            ValidationUtils.checkNull(subnet, "subnet is null");
            this.subnet = subnet;
        }

        @Override
        public boolean isNextHopHighlighed() {
            return nextHopController != null && nextHopController.getNetworks().contains(subnet);
        }
    }

    /**
     * Holds no state; each call delegates to nextHopController by path index, giving null or false
     * when it is not set.
     */
    private class LookupNextHopLinkData implements NextHopLinkData {
        @Override
        public List<NextHopLinkInfo> getUnmergedLinkInfoForPath(int pathIndex) {
            return nextHopController != null ? nextHopController.getUnmergedLinkInfoForPath(pathIndex) : null;
        }

        @Override
        public boolean isExceededTtl(int pathIndex) {
            return nextHopController != null ? nextHopController.isExceededTtl(pathIndex) : false;
        }
    }

    /**
     * Wraps a routing neighbor endpoint and resolves its IP address much as LookupIpv4AddressData
     * does.
     */
    private class LookupRoutingNeighborIpEndPointData implements RoutingNeighborIpEndPointData {

        private final RoutingNeighborIpEndPoint endpoint;

        public LookupRoutingNeighborIpEndPointData(RoutingNeighborIpEndPoint endpoint) {
            if (endpoint == null) {
                throw new IllegalArgumentException("endpoint is null");
            }
            this.endpoint = endpoint;
        }

        @Override
        public boolean isBlacklisted() {
            return IpNameUtils.isBlacklisted(endpoint.getIpAddress(), ipAddressProperties, preferences);
        }

        /**
         * Unlike the address lookup, only the useIpMapping preference enables mapping here; the
         * fallback order is otherwise the same.
         */
        @Override
        public String getResolvedName() {
            if (!preferences.getGeneralBooleanPreference("useIpMapping")) {
                return endpoint.getIpAddress().format();
            }
            MappingAddress mappingAddress = new MappingAddress(endpoint.getIpAddress());
            IpAddressProperties properties = ipAddressProperties;
            if (properties.hasMapping(mappingAddress)) {
                return properties.getCommonName(mappingAddress);
            }
            List<MappingAddress> ipMappingSubnets = properties.getIpMappingSubnets(mappingAddress);
            if (ipMappingSubnets.size() > 0) {
                return properties.getCommonName(new MappingAddress(ipMappingSubnets.get(0).getIpAddress()));
            }
            return endpoint.getIpAddress().format();
        }

    }
}
