/*
 * Keeps a SystemTopologyModel of devices, interfaces, subnets and trunk links in step with the
 * monitor model, the config model cache and subnet override settings, and builds per-site
 * entities, connections and lookup maps from it on each request. Nothing is populated until init
 * runs: it registers the three inner listeners, builds every device model on a worker pool,
 * resolves associated elements and connection pairs, and then computes trunk links. After that,
 * interface connection changes pass through one BatchingProcessor, which rebuilds the pairs and
 * feeds a second BatchingProcessor that recomputes trunk links per device. Both batch handlers
 * return without work until isTopologyInitialized is set.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceIdGroupWrapper;
import com.melritix.lanet.client.monitormodel.AbstractDeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModelFactory;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.InterfaceIndexAndNameMapping;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterDeviceConnectionUtils;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIndexIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.core.qos.layer2.BatchingProcessor;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TopologyManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * Core data model
     */
    private final SystemTopologyModel model = new SystemTopologyModel();

    /**
     * Cache a monitor model listener
     */
    private final SystemMonitorModelListener monitorModelListener;

    /**
     * Cache a config model cache listener
     */
    private final SystemConfigModelCacheListener configModelListener;

    /**
     * Source of the WAN, service provider and Omni tags read by the site and service provider
     * queries; also passed to SiteHelperUtils to decide which devices a user may see.
     */
    protected final UserDefinedEntityProperties userDefinedEntityProperties;

    protected final UserAccountManager userAccountManager;

    /**
     * Resolves a site id to a site name in getSiteTopologyComponentsPair; an unknown id leaves the
     * name null.
     */
    protected final SitesManager sitesManager;

    /**
     * Supplies RouterMonitorModels, their interface configurations and the per-device interface
     * connection maps; init also registers monitorModelListener on it, so this manager both reads
     * and listens to it.
     */
    protected final HierarchyMonitorModel monitorModel;

    /**
     * Only used to register and remove configModelListener and to read a cached ConfigModel in
     * createTopologyDeviceModel.
     */
    protected final ConfigModelCache configModelCache;

    protected final SdfConfigManager configManager;

    protected final HistoricalDeviceInfoService historicalDeviceInfoService;

    /**
     * A ConfigListener, registered in init and removed in close, that rebuilds device models when
     * subnet override settings change.
     */
    private final SdfConfigListener configListener;

    /**
     * Set only at the end of the first block of init. It is volatile so that threads running the
     * batch handlers see the write; while it is false, processBatchedInterfaceConnectionsUpdates
     * and processQueuedInterDeviceLinksRefreshTasks return at once, so connection changes reported
     * during init are dropped and init computes the pairs itself afterwards.
     */
    private volatile boolean isTopologyInitialized = false;

    /**
     * Handle batching of interface connections updates to the topology model
     */
    private final BatchingProcessor<DeviceSerial> interfaceConnectionsBatchingProcessor;

    /**
     * Handle batching of inter-device link refreshes in the topology model
     */
    private final BatchingProcessor<DeviceSerial> interDeviceLinkBatchingProcessor;

    /**
     * A ten-thread scheduled pool whose tasks only wait out the random delay from
     * scheduleAssociatedElementsDelayTask and then post the real work to the EDT.
     */
    private final ScheduledExecutorService associatedElementsDelayExecutor;

    /**
     * A dispatcher used for broadcasting events to listeners.
     */
    private final EventDispatcher<DeferredInitializedEnhancedMonitorModelListener> monitorModelListeners = EventDispatcher
            .makeDispatcher(DeferredInitializedEnhancedMonitorModelListener.class, new EdtExecutor());

    /**
     * Re-fires LOADED config model cache events one at a time, after the tunnel interface map has
     * been updated, through an EdtExecutor.
     */
    private final EventDispatcher<ConfigModelCacheListener> configModelCacheListeners = EventDispatcher
            .makeDispatcher(ConfigModelCacheListener.class, new EdtExecutor());

    private final WanService wanService;

    /**
     * Only validates the arguments and wires fields and batching processors; listener registration
     * and model population are left to init.
     */
    public TopologyManager(FileLocations fileLocations, SdfConfigManager configManager, HierarchyMonitorModel monitorModel, ConfigModelCache configModelCache,
            HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties userDefinedEntityProperties, SitesManager sitesManager,
            UserAccountManager userAccountManager, WanService wanService) {
        // Each collaborator is checked before any field is set, so a null argument fails
        // construction before the executor is used.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(wanService);

        // Threads from this factory carry the simple class name plus the given label, with a
        // sequential suffix.
        ThreadFactory threadFactory = new SequentialNameThreadFactory(getClass().getSimpleName() + " AssociatedElementsDelayExecutor");
        this.associatedElementsDelayExecutor = Executors.newScheduledThreadPool(10, threadFactory);

        this.configModelCache = configModelCache;
        this.monitorModel = monitorModel;
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sitesManager = sitesManager;
        this.userAccountManager = userAccountManager;
        this.monitorModelListener = new SystemMonitorModelListener();
        this.configModelListener = new SystemConfigModelCacheListener();
        this.configListener = new ConfigListener();
        this.wanService = wanService;

        // Collects the device serials reported by interfaceConnectionsChanged and hands them in
        // groups to processBatchedInterfaceConnectionsUpdates, on the shared scheduled executor
        // with an EdtExecutor for delivery.
        this.interfaceConnectionsBatchingProcessor = new BatchingProcessor<>(
                getClass().getSimpleName() + "-DeviceConnectionsProcessor",
                2000,
                Duration.ofSeconds(2),
                Duration.ofSeconds(5),
                this::processBatchedInterfaceConnectionsUpdates,
                ThreadManagement.getSharedScheduledExecutorService(),
                new EdtExecutor());

        // Second stage fed by every queueInterDeviceLinksRefreshTask call (router added,
        // configuration changed, subnet overrides, connection batches) and drained in groups by
        // processQueuedInterDeviceLinksRefreshTasks.
        this.interDeviceLinkBatchingProcessor = new BatchingProcessor<>(
                getClass().getSimpleName() + "-DeviceLinkProcessor",
                2000,
                Duration.ofSeconds(2),
                Duration.ofSeconds(5),
                this::processQueuedInterDeviceLinksRefreshTasks,
                ThreadManagement.getSharedScheduledExecutorService(),
                new EdtExecutor());
    }

    public void load() {
    }

    public void save() {
    }

    /**
     * Builds string ids for topology entities: a device serial becomes "DE" plus its serial string
     * and a subnet becomes "SB" plus its formatted form, so a device and a subnet never share an
     * id. Any other object uses toString, and a null argument reaches object.toString() and throws
     * NullPointerException.
     */
    public static String makeTopologyId(Object object) {
        if (object instanceof DeviceSerial) {
            return "DE" + ((DeviceSerial) object).getSerialString();
        }
        if (object instanceof Ipv4Subnet) {
            return "SB" + ((Ipv4Subnet) object).format();
        }
        return object.toString();
    }

    /**
     * A null or empty provider name takes the unknown branch. A named provider gets id "SP" plus
     * the name alone, so the same name on several devices or interfaces yields the same id.
     */
    public static SiteTopologyServiceProviderModel createSiteServiceProviderModelOrUnknown(String serviceProviderName, DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);

        if (serviceProviderName != null && !serviceProviderName.isEmpty()) {
            // Display name is used as part of the id
            return new SiteTopologyServiceProviderModel("SP" + serviceProviderName, serviceProviderName);
        } else {
            // For serial "S1" and interface "Gi0/1" the display name becomes "Unknown (Gi0/1)" and
            // the id "SPS1|Gi0/1|Unknown (Gi0/1)", so each untagged WAN interface stays a separate
            // provider.
            serviceProviderName = "Unknown (" + interfaceName + ")";
            return new SiteTopologyServiceProviderModel("SP" + deviceSerial.getSerialString() + "|" + interfaceName + "|" + serviceProviderName, serviceProviderName);
        }
    }

    /**
     * Tracks layer 2 and layer 3 connections.
     *
     * @param siteId   site id
     * @param username current username
     * @return {@link Pair} of site relevant topology components
     */
    private Pair<SiteTopologyLookupComponents, SiteTopologyComponents> getSiteTopologyComponentsPair(String siteId, String username) {
        // A missing site leaves siteName null, and that null is passed on to SiteHelperUtils as it
        // stands.
        Site site = sitesManager.getSiteById(siteId);
        String siteName = null;
        if (site != null) {
            siteName = site.getSiteName();
        }
        // The viewable devices of the site bound the whole result: only these become device
        // entities, and subnet and L2 connections are only drawn between members of this set.
        Set<DeviceSerial> devicesInSite = SiteHelperUtils.getViewableDevicesForSite(siteName, username, userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);
        Set<DeviceSerial> wanDevices = wanService.getDevicesWithWan();
        // Built from all WAN-type tags; the inner map is keyed by interface so service providers
        // can later be looked up by ifIndex.
        Map<DeviceSerial, Map<InterfaceId, SiteTopologyServiceProviderModel>> devicesServiceProvidersMap = createWanServiceProvidersMap();
        Set<TopologyEntityModel> entities = new HashSet<>();
        Set<TopologyConnectionModel> connections = new HashSet<>();
        Map<DeviceSerial, InterfaceIndexAndNameMapping> deviceToIfIndexNameMappings = new HashMap<>();
        // Per device, ifIndex to connection type; filled by addToDeviceInterfaceConnectionTypeMap,
        // where the first non-provider classification of an index wins and a service provider
        // entry overwrites.
        Map<DeviceSerial, Map<Integer, SiteTopologyLookupComponents.ConnectionType>> deviceToInterfaceConnectionTypeMap = new HashMap<>();
        Map<DeviceSerial, Map<Integer, Ipv4Subnet>> deviceIfIndexToSubnetMap = new HashMap<>();
        // Receives a subnet only when exactly one site device is attached to it, so such subnets
        // get no network cloud but can still be looked up by ifIndex.
        Map<DeviceSerial, Map<Integer, Ipv4Subnet>> deviceIfIndexToHiddenSubnetMap = new HashMap<>();
        // Every L2 connection is stored under both of its InterfaceIndexIds so it can be found
        // from either end.
        Map<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> l2ConnectionsMap = new HashMap<>();
        Map<DeviceSerial, Map<Integer, Integer>> accessPortRemappingsMap = new HashMap<>();
        // LinkedHashMap keeps the access port entries in the order devices are visited.
        Map<DeviceSerial, Set<Integer>> accessPortInterfaceIndexesMap = new LinkedHashMap<>();
        Map<DeviceSerial, Map<Integer, SiteTopologyServiceProviderModel>> deviceToIfIndexToServiceProviderMap = new HashMap<>();

        // Shared across all devices of the site so a subnet seen from several devices yields one
        // cloud and one set of connections.
        Set<Ipv4Subnet> processedSubnets = new HashSet<>();

        for (DeviceSerial deviceSerial : devicesInSite) {
            // Add "Local" and "Null0" interface connections types
            addToDeviceInterfaceConnectionTypeMap(new InterfaceId(deviceSerial, "Local"), false, deviceToInterfaceConnectionTypeMap);
            addToDeviceInterfaceConnectionTypeMap(new InterfaceId(deviceSerial, "Null0"), false, deviceToInterfaceConnectionTypeMap);

            boolean isWan = wanDevices.contains(deviceSerial);
            boolean isTaggedOmni = isDeviceTaggedOmni(deviceSerial, userDefinedEntityProperties);
            Map<InterfaceId, SiteTopologyServiceProviderModel> deviceServiceProvidersMap = devicesServiceProvidersMap.get(deviceSerial);
            // Distinct provider models for this device; devices without WAN-tagged interfaces get
            // an empty set.
            Set<SiteTopologyServiceProviderModel> sps = deviceServiceProvidersMap != null ? new HashSet<>(deviceServiceProvidersMap.values()) :
                    Collections.emptySet();

            if (deviceServiceProvidersMap != null) {
                deviceServiceProvidersMap.entrySet().forEach(entry -> {
                    InterfaceId interfaceId1 = entry.getKey();
                    SiteTopologyServiceProviderModel serviceProviderModel = entry.getValue();
                    // Interfaces whose index cannot be resolved from historical device info are
                    // skipped, so they get neither a provider mapping nor a SERVICE_PROVIDER
                    // connection type.
                    Long ifIndex = historicalDeviceInfoService.getInterfaceIndex(interfaceId1.getDeviceSerial(), interfaceId1.getInterfaceName());
                    if (ifIndex != null) {
                        Map<Integer, SiteTopologyServiceProviderModel> ifIndexToServiceProviderMap = deviceToIfIndexToServiceProviderMap.get(interfaceId1.getDeviceSerial());
                        if (ifIndexToServiceProviderMap == null) {
                            ifIndexToServiceProviderMap = new HashMap<>();
                            deviceToIfIndexToServiceProviderMap.put(interfaceId1.getDeviceSerial(), ifIndexToServiceProviderMap);
                        }
                        ifIndexToServiceProviderMap.put(ifIndex.intValue(), serviceProviderModel);
                        // This runs before the device's own interfaces are classified; since later
                        // classification uses putIfAbsent, the SERVICE_PROVIDER type set here is
                        // kept.
                        addToDeviceInterfaceConnectionTypeMap(interfaceId1, true, deviceToInterfaceConnectionTypeMap);
                    }
                });
            }

            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            // Without DeviceInfo the name comes from getDeviceName, which falls back to the
            // historical system name and then to the serial string.
            String systemName = deviceInfo != null ? deviceInfo.getSystemName() : getDeviceName(deviceSerial);
            // The model stays null when the device has no DeviceInfo.
            String model = deviceInfo != null ? deviceInfo.getVendorProduct().getModel() : null;
            RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
            InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
            String ip = this.model.getAssociatedIpAddress(deviceSerial).format();
            // Null unless Omni support is enabled and the device carries the Omni tag; the device
            // IP is used as the link host.
            PacketInspectionSourceField omniLink = createOmniPeekWebLink(isTaggedOmni, ip);
            SiteTopologyDeviceModel deviceModel = new SiteTopologyDeviceModel(makeTopologyId(deviceSerial), deviceSerial.getSerialString(), ip, systemName, model, isWan, isTaggedOmni,
                    new ArrayList<>(sps), omniLink);
            entities.add(deviceModel);

            Set<Ipv4Subnet> subnets = this.model.getDeviceSubnets(deviceSerial);
            for (Ipv4Subnet subnet : subnets) {
                if (!processedSubnets.contains(subnet)) {
                    // Process newly loaded subnets so we do not add this subnet twice
                    Set<InterfaceId> interfaceIds = this.model.getAssociatedInterfaces(subnet);
                    DeviceSerial firstDeviceConnected = null;
                    InterfaceId firstDeviceInterfaceId = null;
                    // Counts site interfaces on the subnet. With site interfaces A, B and C: A
                    // makes the count 1 and is remembered; B makes it 2, creating the cloud and
                    // connecting A and B; C makes it 3 and only C is connected. A cloud therefore
                    // needs at least two site interfaces.
                    int devicesConnectedToCloud = 0;
                    for (InterfaceId interfaceId : interfaceIds) {
                        if (devicesInSite.contains(interfaceId.getDeviceSerial())) {
                            if (++devicesConnectedToCloud < 2) {
                                firstDeviceConnected = interfaceId.getDeviceSerial();
                                firstDeviceInterfaceId = interfaceId;
                            } else if (devicesConnectedToCloud == 2) {
                                SiteTopologyNetworkCloudModel networkCloud = new SiteTopologyNetworkCloudModel(makeTopologyId(subnet), subnet.format());
                                entities.add(networkCloud);
                                TopologyConnectionModel connection1 = TopologyConnectionModel.makeNew(subnet, firstDeviceConnected, TopologyConnectionModel.ConnectionType.L3);
                                TopologyConnectionModel connection2 = TopologyConnectionModel.makeNew(subnet, interfaceId.getDeviceSerial(), TopologyConnectionModel.ConnectionType.L3);
                                connections.add(connection1);
                                connections.add(connection2);
                                addToIfIndexToSubnetMap(firstDeviceInterfaceId, subnet, deviceIfIndexToSubnetMap);
                                addToIfIndexToSubnetMap(interfaceId, subnet, deviceIfIndexToSubnetMap);
                            } else {
                                TopologyConnectionModel connection = TopologyConnectionModel.makeNew(subnet, interfaceId.getDeviceSerial(), TopologyConnectionModel.ConnectionType.L3);
                                connections.add(connection);
                                addToIfIndexToSubnetMap(interfaceId, subnet, deviceIfIndexToSubnetMap);
                            }
                        }
                    }

                    // One site interface alone produces no cloud or connections; its subnet goes
                    // to the hidden map instead. With zero, nothing is recorded but the subnet is
                    // still marked processed.
                    if (devicesConnectedToCloud == 1) {
                        addToIfIndexToSubnetMap(firstDeviceInterfaceId, subnet, deviceIfIndexToHiddenSubnetMap);
                    }

                    // Marked even when no cloud was made, so a second device sharing the subnet
                    // does not recount it.
                    processedSubnets.add(subnet);
                }

                // This block sits inside the subnet loop, so it runs once per subnet of the device
                // with the same puts each time; a device with no subnets gets no access port
                // remappings.
                if (ifConfig != null) {
                    // Remap each access port to its associated L3 interface or VLAN membership
                    List<Integer> accessPortIndexes = new ArrayList<>(ifConfig.getAccessPortIndexes());
                    for (Integer accessPortIndex : accessPortIndexes) {
                        // Ports with no mapping (null) are left out of the remap map rather than
                        // mapped to null.
                        Integer remappedIfIndex = associateAccessPortToInterfaceOrVlan(ifConfig, accessPortIndex);
                        if (remappedIfIndex != null) {
                            Map<Integer, Integer> ifIndexRemapMap = accessPortRemappingsMap.get(deviceSerial);
                            if (ifIndexRemapMap == null) {
                                ifIndexRemapMap = new HashMap<>();
                                accessPortRemappingsMap.put(deviceSerial, ifIndexRemapMap);
                            }
                            ifIndexRemapMap.put(accessPortIndex, remappedIfIndex);
                        }
                    }

                }
            }

            // Recorded whether or not the device has subnets, unlike the remappings above.
            if (ifConfig != null) {
                Set<Integer> accessPortIndexes = rmm.getInterfaceConfiguration().getAccessPortIndexes();
                accessPortInterfaceIndexesMap.put(deviceSerial, accessPortIndexes);
            }

            // Only selected interfaces are classified and checked for L2 links.
            Set<InterfaceId> interfaceIds = this.model.getDeviceSelectedInterfaces(deviceSerial);
            // The map set in init and in processBatchedInterfaceConnectionsUpdates, keyed by
            // interface, giving the connection it takes part in.
            Map<InterfaceId, InterDeviceInterfaceIdConnection> interDeviceConnectionMap = this.model.getInterfaceIdConnectionPairsMap();

            InterfaceIndexAndNameMapping ifIndexAndNameMapping = this.model.getInterfaceIndexAndNameMapping(deviceSerial);
            if (ifIndexAndNameMapping != null) {
                deviceToIfIndexNameMappings.put(deviceSerial, ifIndexAndNameMapping);
            }

            // Interfaces without an interface model are skipped entirely, so they get no
            // connection type and no L2 link.
            for (InterfaceId interfaceId : interfaceIds) {
                TopologyInterfaceModel interfaceModel = this.model.getInterfaceModel(interfaceId);
                if (interfaceModel == null) {
                    continue;
                }

                addToDeviceInterfaceConnectionTypeMap(interfaceId, false, deviceToInterfaceConnectionTypeMap);
                // Strict qualification for L2 connection
                if (interfaceModel.isTrunkPort() && !interfaceModel.hasSubnet()) {
                    // The L2 test above requires a trunk port with no subnet; a trunk that also
                    // carries a subnet is treated as L3 and gets no L2 link here.
                    InterDeviceInterfaceIdConnection interDeviceConnection = interDeviceConnectionMap.get(interfaceId);
                    if (interDeviceConnection != null) {

                        DeviceSerial device1 = interDeviceConnection.getInterface1().getDeviceSerial();
                        DeviceSerial device2 = interDeviceConnection.getInterface2().getDeviceSerial();
                        // Both devices in the interDeviceConnection are part of the site
                        if (devicesInSite.contains(device1) && devicesInSite.contains(device2)) {
                            // Connections are collected in a set, so when both ends are visited
                            // the second makeNew result only adds an entry if it is not equal to
                            // the first.
                            TopologyConnectionModel connection = TopologyConnectionModel.makeNew(device1, device2, TopologyConnectionModel.ConnectionType.L2);
                            connections.add(connection);
                            addToL2ConnectionsMap(interDeviceConnection, l2ConnectionsMap);
                        }
                    }
                }
            }
        }

        // The lookup side of the result; its maps let ifIndexes be resolved to names, connection
        // types, subnets, L2 peers, remapped access ports and service providers.
        SiteTopologyLookupComponents siteTopologyLookupComponents = new SiteTopologyLookupComponents(siteId, deviceToIfIndexNameMappings, deviceToInterfaceConnectionTypeMap,
                deviceIfIndexToSubnetMap, deviceIfIndexToHiddenSubnetMap,
                l2ConnectionsMap, accessPortRemappingsMap, accessPortInterfaceIndexesMap, deviceToIfIndexToServiceProviderMap);
        // Entities and connections are copied from hash sets, so their order in the lists is not
        // fixed.
        SiteTopologyComponents siteTopologyComponents = new SiteTopologyComponents(new ArrayList<>(entities), new ArrayList<>(connections));
        return ImmutablePair.makePair(siteTopologyLookupComponents, siteTopologyComponents);
    }

    /**
     * Returns null when the device has no DeviceInfo, since getSiteTopologyDeviceModels then
     * builds no model for it.
     */
    public SiteTopologyDeviceModel getSiteTopologyDeviceModel(String username, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        List<SiteTopologyDeviceModel> deviceModels = getSiteTopologyDeviceModels(username, Collections.singletonList(deviceSerial));
        return !deviceModels.isEmpty() ? deviceModels.get(0) : null;
    }

    /**
     * The result follows the input order but leaves out devices without DeviceInfo, so it can be
     * shorter than the input; a null or empty list returns an empty list after the username check.
     */
    public List<SiteTopologyDeviceModel> getSiteTopologyDeviceModels(String username, List<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(username);
        List<SiteTopologyDeviceModel> siteTopologyDeviceModels = new ArrayList<>();
        if (deviceSerials == null || deviceSerials.isEmpty()) {
            return siteTopologyDeviceModels;
        }
        Set<DeviceSerial> wanDevices = wanService.getDevicesWithWan();
        // Uses getDeviceSerialToSPMap, which follows the WAN instance tag, while the site pair
        // uses createWanServiceProvidersMap over all WAN-type tags.
        Map<DeviceSerial, Set<SiteTopologyServiceProviderModel>> deviceSPMap = getDeviceSerialToSPMap();
        for (DeviceSerial deviceSerial : deviceSerials) {
            boolean isWan = wanDevices.contains(deviceSerial);
            boolean isTaggedOmni = isDeviceTaggedOmni(deviceSerial, userDefinedEntityProperties);
            Set<SiteTopologyServiceProviderModel> sps = deviceSPMap.get(deviceSerial);
            if (sps == null) {
                sps = new HashSet<>();
            }

            // Each device is looked up on its own, so devices in the same list can report
            // different site names.
            String siteName = SiteHelperUtils.getSiteForDevice(deviceSerial, username, userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null) {
                String systemName = deviceInfo.getSystemName();
                String model = deviceInfo.getVendorProduct().getModel();
                siteTopologyDeviceModels.add(new SiteTopologyDeviceModel(makeTopologyId(deviceSerial), deviceSerial.getSerialString(), this.model.getAssociatedIpAddress(deviceSerial).format(), siteName,
                        systemName, model,
                        isWan, isTaggedOmni, new ArrayList<>(sps)));
            }
        }

        return siteTopologyDeviceModels;
    }

    /**
     * @return map of devices to service provider models
     */
    public Map<DeviceSerial, Set<SiteTopologyServiceProviderModel>> getDeviceSerialToSPMap() {
        // Each device maps to the distinct provider models of all its WAN-tagged interfaces;
        // untagged devices are absent from the map.
        Map<DeviceSerial, Set<SiteTopologyServiceProviderModel>> deviceToSpMap = new HashMap<>();
        // Only interface entities count; other entity kinds tagged WAN are passed over by the
        // instanceof test.
        Set<EntityId> wanTaggedEntities = this.userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
        for (EntityId entityId : wanTaggedEntities) {
            if (entityId instanceof InterfaceEntityId) {
                InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                DeviceSerial device = interfaceEntityId.getDeviceSerial();
                Set<EntityTag> sps = this.userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.SERVICE_PROVIDER);
                // Need to add an unknown service provider case if there are no service provider tags
                if (sps == null || sps.isEmpty()) {
                    // An empty name forces the unknown model, whose id includes serial and
                    // interface name, so each untagged WAN interface adds its own entry.
                    SiteTopologyServiceProviderModel unknown = createSiteServiceProviderModelOrUnknown("", device,
                            interfaceEntityId.getInterfaceName());
                    addSpToDeviceToSPMap(deviceToSpMap, device, unknown);
                }

                // An interface with several provider tags contributes one model per tag.
                for (EntityTag entityTag : sps) {
                    String sp = entityTag.getDisplayName();
                    addSpToDeviceToSPMap(deviceToSpMap, device, createSiteServiceProviderModelOrUnknown(sp, device, interfaceEntityId.getInterfaceName()));
                }
            }
        }
        return deviceToSpMap;
    }

    /**
     * Create a map of all service providers tags to an Interface ID
     *
     * @return map of devices to the service provider models of their WAN interfaces
     */
    public Map<DeviceSerial, Map<InterfaceId, SiteTopologyServiceProviderModel>> createWanServiceProvidersMap() {
        // Unlike getDeviceSerialToSPMap, each WAN interface here maps to exactly one provider
        // model.
        Map<DeviceSerial, Map<InterfaceId, SiteTopologyServiceProviderModel>> wanServiceProvidersMap = new HashMap<>();
        Set<EntityTag> wanTags = this.userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.WAN);
        for (EntityTag wanTag : wanTags) {
            // An interface reached through several WAN tags is put again under the same key,
            // replacing its earlier entry.
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(wanTag);
            for (EntityId entityId : entityIds) {

                if (entityId instanceof InterfaceEntityId) {
                    Set<EntityTag> spTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.SERVICE_PROVIDER);
                    InterfaceEntityId ifEntityId = (InterfaceEntityId) entityId;
                    InterfaceId interfaceId = new InterfaceId(ifEntityId.getDeviceSerial(), ifEntityId.getInterfaceName());
                    String serviceProviderName;
                    if (!spTags.isEmpty()) {
                        // Only the first tag yielded by the set is used, so with several provider
                        // tags the choice depends on set iteration order.
                        EntityTag spTag = spTags.iterator().next();
                        serviceProviderName = spTag.getDisplayName();
                    } else {
                        // An empty name sends createSiteServiceProviderModelOrUnknown into its
                        // unknown branch.
                        serviceProviderName = "";
                    }

                    Map<InterfaceId, SiteTopologyServiceProviderModel> ifServiceProviderMap = wanServiceProvidersMap.get(interfaceId.getDeviceSerial());
                    if (ifServiceProviderMap == null) {
                        ifServiceProviderMap = new HashMap<>();
                        wanServiceProvidersMap.put(interfaceId.getDeviceSerial(), ifServiceProviderMap);
                    }
                    ifServiceProviderMap.put(interfaceId, createSiteServiceProviderModelOrUnknown(serviceProviderName, interfaceId.getDeviceSerial(), interfaceId.getInterfaceName()));
                }
            }
        }

        return wanServiceProvidersMap;
    }

    /**
     * Builds a packet inspection link covering the five minutes up to now for the given host.
     */
    private static PacketInspectionSourceField createOmniPeekWebLink(boolean omniTaggedDevice, String host) {
        ValidationUtils.checkNull(host);
        // The property defaults to false, so the link is off unless configured.
        boolean omniSupportEnabled = ApplicationProperties.getBooleanProperty("omni.support.enabled", false);
        if (omniSupportEnabled && omniTaggedDevice) {
            long endTime = System.currentTimeMillis();
            long startTime = endTime - 300000;// End time is the current time and the start time is 5 minutes ago.

            // The app time is left blank
            return new PacketInspectionSourceField(host, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime), "");
        }

        // Null whenever the feature flag or the device tag is missing; callers pass this null into
        // the device model.
        return null;
    }

    /**
     * Creates the device's set on first use; putting the same set back each time is harmless.
     */
    private void addSpToDeviceToSPMap(Map<DeviceSerial, Set<SiteTopologyServiceProviderModel>> deviceToSpMap, DeviceSerial device, SiteTopologyServiceProviderModel sp) {
        Set<SiteTopologyServiceProviderModel> sps = deviceToSpMap.get(device);
        if (sps == null) {
            sps = new HashSet<>();
        }
        if (!sps.contains(sp)) {
            sps.add(sp);
        }
        deviceToSpMap.put(device, sps);
    }

    /**
     * Map the access port interface to the most likely interface.
     * 1. If its layer 2 parent is trunking, return null
     * 2. If an associated, non-trunking L3 interface has exactly one vlan, return that interface index
     * 3. Otherwise, if the access port is a member of a vlan, return the access port index itself
     * 4. Otherwise return null
     *
     * @param interfaceConfiguration interface configuration of the device
     * @param accessPortIndex        access port interface index
     */
    private Integer associateAccessPortToInterfaceOrVlan(InterfaceConfiguration interfaceConfiguration, int accessPortIndex) {
        if (interfaceConfiguration == null) {
            return null;
        }
        // The layer 2 interface found for the access port supplies the index (l2IfIndex) whose
        // trunking and L3 associations decide the result.
        InterfaceInfoV3 layer2 = interfaceConfiguration.getLayer2Interface(accessPortIndex);
        if (layer2 == null) {
            return null;
        }
        Integer l2IfIndex = layer2.getIfIndex();
        // If the parent is trunked, return null
        if (interfaceConfiguration.isTrunking(l2IfIndex)) {
            return null;
        }
        // The first qualifying L3 interface wins. Example: access port 10 has layer 2 index 20,
        // not trunking; L3 index 30 is not trunking and has one VLAN, so 30 is returned. If 30 had
        // two VLANs, the loop would go on and might fall through to the VLAN membership check.
        for (InterfaceInfoV3 layer3 : interfaceConfiguration.getL3AssociationForL2IfIndex(l2IfIndex)) {
            // If the grand parent is not trunking, then return the interface index
            Integer l3IfIndex = layer3.getIfIndex();
            if (!interfaceConfiguration.isTrunking(l3IfIndex)) {
                // Only map when the L3 interface has exactly one vlan
                if (interfaceConfiguration.getVlanFromIfIndex(l3IfIndex).size() == 1) {
                    return layer3.getIfIndex();
                }
            }
        }

        /* If we still have not mapped this access port to a parent interface, map it to itself if it is a vlan member. */
        for (Vlan vlan : interfaceConfiguration.getVlanAll()) {
            for (InterfaceInfoV3 accessPorts : vlan.getMembership()) {
                if ((accessPorts.getIfIndex() == accessPortIndex)) {
                    return accessPorts.getIfIndex();
                }
            }
        }
        return null;
    }

    /**
     * Builds the whole site pair and keeps only the lookup half; calling this and
     * getSiteTopologyComponents for the same site builds everything twice.
     */
    public SiteTopologyLookupComponents getTopologyLookupComponents(String siteId, String username) {
        Pair<SiteTopologyLookupComponents, SiteTopologyComponents> siteTopologyComponentsPair = getSiteTopologyComponentsPair(siteId, username);
        return siteTopologyComponentsPair.getFirst();
    }

    /**
     * Like getTopologyLookupComponents, this computes the full pair and returns only the entities
     * and connections.
     */
    public SiteTopologyComponents getSiteTopologyComponents(String siteId, String username) {
        Pair<SiteTopologyLookupComponents, SiteTopologyComponents> siteTopologyComponentsPair = getSiteTopologyComponentsPair(siteId, username);
        return siteTopologyComponentsPair.getSecond();
    }

    /**
     * Package-private access to the model's view for other classes in this package.
     */
    SystemTopologyModelView getModelView() {
        return this.model.getModelView();
    }

    /**
     * Adds one interface's connection type under its device and ifIndex. An interface model is
     * required; Local and Null0 without a model get a built model with fixed indexes.
     */
    private void addToDeviceInterfaceConnectionTypeMap(InterfaceId interfaceId, boolean isServiceProviderConnection,
                                                       Map<DeviceSerial, Map<Integer, SiteTopologyLookupComponents.ConnectionType>> deviceToInterfaceConnectionTypeMap) {
        TopologyInterfaceModel interfaceModel = this.model.getInterfaceModel(interfaceId);

        // Add special interface handling for "Local" and "Null0"
        if (interfaceModel == null) {
            Integer ifIndex = null;
            if ("Local".equals(interfaceId.getInterfaceName())) {
                // Local takes Integer.MAX_VALUE and Null0 takes 0 as fixed indexes. Both are
                // stored as OTHER; the general branch below then sees the built model, and because
                // putIfAbsent is used for non-provider types, OTHER is not replaced.
                ifIndex = Integer.MAX_VALUE;
            } else if ("Null0".equals(interfaceId.getInterfaceName())) {
                ifIndex = 0;
            }

            if (ifIndex != null) {
                interfaceModel = new TopologyInterfaceModel.TopologyInterfaceBuilder(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName(), true)
                        .setIfIndex(ifIndex).build();
                Map<Integer, SiteTopologyLookupComponents.ConnectionType> ifIndexConnectionTypeMap = deviceToInterfaceConnectionTypeMap.get(interfaceId.getDeviceSerial());
                if (ifIndexConnectionTypeMap == null) {
                    ifIndexConnectionTypeMap = new HashMap<>();
                    deviceToInterfaceConnectionTypeMap.put(interfaceId.getDeviceSerial(), ifIndexConnectionTypeMap);
                }
                ifIndexConnectionTypeMap.put(ifIndex, SiteTopologyLookupComponents.ConnectionType.OTHER);
            }
        }

        // A missing model with any other name, or a model without an ifIndex, lands in the warning
        // branch and adds nothing.
        if (interfaceModel != null && interfaceModel.getIfIndex() != null) {
            Map<Integer, SiteTopologyLookupComponents.ConnectionType> ifIndexConnectionTypeMap = deviceToInterfaceConnectionTypeMap.get(interfaceId.getDeviceSerial());
            if (ifIndexConnectionTypeMap == null) {
                ifIndexConnectionTypeMap = new HashMap<>();
                deviceToInterfaceConnectionTypeMap.put(interfaceId.getDeviceSerial(), ifIndexConnectionTypeMap);
            }
            if (isServiceProviderConnection) {
                // Service provider entries use put, so they overwrite any earlier classification
                // of the same index.
                ifIndexConnectionTypeMap.put(interfaceModel.getIfIndex(), SiteTopologyLookupComponents.ConnectionType.SERVICE_PROVIDER);
            } else {
                // L2 only for a layer 2 interface that is neither a trunk port nor carries a
                // subnet; for example a layer 2 trunk port is classed L3.
                SiteTopologyLookupComponents.ConnectionType connectionType =
                        interfaceModel.getLayer() == 2 && !interfaceModel.isTrunkPort() && !interfaceModel.hasSubnet() ? SiteTopologyLookupComponents.ConnectionType.L2 :
                                SiteTopologyLookupComponents.ConnectionType.L3;
                // putIfAbsent keeps the first classification, so a SERVICE_PROVIDER or OTHER entry
                // set earlier survives this call.
                ifIndexConnectionTypeMap.putIfAbsent(interfaceModel.getIfIndex(), connectionType);
            }
        } else {
            LOGGER.warn("TopologyInterfaceModel not found for " + interfaceId);
        }
    }

    /**
     * Records the subnet under the interface's device and ifIndex; a later subnet for the same
     * index replaces the earlier one.
     */
    private void addToIfIndexToSubnetMap(InterfaceId interfaceId, Ipv4Subnet subnet, Map<DeviceSerial, Map<Integer, Ipv4Subnet>> deviceIfIndexToSubnetMap) {
        TopologyInterfaceModel interfaceModel = this.model.getInterfaceModel(interfaceId);
        if (interfaceModel != null) {
            Map<Integer, Ipv4Subnet> ifIndexToSubnetMap = deviceIfIndexToSubnetMap.get(interfaceId.getDeviceSerial());
            if (ifIndexToSubnetMap == null) {
                ifIndexToSubnetMap = new HashMap<>();
                deviceIfIndexToSubnetMap.put(interfaceId.getDeviceSerial(), ifIndexToSubnetMap);
            }
            ifIndexToSubnetMap.put(interfaceModel.getIfIndex(), subnet);
        } else {
            LOGGER.warn("TopologyInterfaceModel not found for " + interfaceId);
        }
    }

    /**
     * Converts an interface-name connection into an ifIndex connection and stores it under both
     * endpoints, so either side finds the same object.
     */
    private void addToL2ConnectionsMap(InterDeviceInterfaceIdConnection interDeviceConnection, Map<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> l2ConnectionsMap) {
        TopologyInterfaceModel interfaceModel1 = this.model.getInterfaceModel(interDeviceConnection.getInterface1());
        TopologyInterfaceModel interfaceModel2 = this.model.getInterfaceModel(interDeviceConnection.getInterface2());
        if (interfaceModel1 != null && interfaceModel1.getIfIndex() != null && interfaceModel2 != null && interfaceModel2.getIfIndex() != null) {
            InterDeviceInterfaceIndexIdConnection ifIndexIdConnection = new InterDeviceInterfaceIndexIdConnection(
                    new InterfaceIndexId(interfaceModel1.getDeviceSerial(), interfaceModel1.getIfIndex()),
                    new InterfaceIndexId(interfaceModel2.getDeviceSerial(), interfaceModel2.getIfIndex()));
            l2ConnectionsMap.put(ifIndexIdConnection.getInterfaceIndexId1(), ifIndexIdConnection);
            l2ConnectionsMap.put(ifIndexIdConnection.getInterfaceIndexId2(), ifIndexIdConnection);
        } else {
            // When both models exist but an ifIndex is null, the connection is dropped without a
            // log line.
            if (interfaceModel1 == null) {
                LOGGER.warn("TopologyInterfaceModel for " + interDeviceConnection.getInterface1() + " is null.");
            } else if (interfaceModel2 == null) {
                LOGGER.warn("TopologyInterfaceModel for " + interDeviceConnection.getInterface2() + " is null.");
            }
        }

    }

    /**
     * Builds the interface-to-connection map from the monitor model's per-device connections,
     * resolving names through historical device info and the config manager.
     */
    private Map<InterfaceId, InterDeviceInterfaceIdConnection> createAllInterfaceIdConnectionMap(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap) {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        Map<InterfaceId, InterDeviceInterfaceIdConnection> allInterfaceIdConnectionMap = InterDeviceConnectionUtils.createAllInterfaceIdConnectionMap(deviceIfConnectionsMap,
                historicalDeviceInfoService, configManager);
        logTimeDuration(startTime, () -> "Created interface ID connection pairs");
        return allInterfaceIdConnectionMap;
    }

    /**
     * Builds one device model with the given override settings. Missing DeviceSettings returns
     * null; any exception, including one from a device with no RouterMonitorModel, is logged and
     * also gives null.
     */
    private TopologyDeviceModel createTopologyDeviceModel(DeviceSerial deviceSerial, SubnetOverrideSettings subnetOverrideSettings) {
        long totalStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        try {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            HistoricalDeviceInfo2 historicalDeviceInfo = null;
            // Historical info is only fetched when the service reports one, so the factory may
            // receive null here.
            if (historicalDeviceInfoService.hasHistoricalDeviceInfo(deviceSerial)) {
                historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
            }
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings == null) {
                LOGGER.debug("DeviceSettings is null for {}", () -> deviceSerial.getSerialString());
                return null;
            }
            RouterMonitorModel rmm = this.monitorModel.getRouter(deviceSerial);
            InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
            ConfigModel configModel = null;
            if (!deviceSettings.isMonitorOnly()) {
                configModel = this.configModelCache.getCachedValue(deviceSerial);
            }
            TopologyDeviceModel deviceModel = TopologyDeviceModelFactory.getTopologyDeviceModel(deviceInfo, historicalDeviceInfo, deviceSettings, ifConfig, subnetOverrideSettings, false);
            return deviceModel;
        } catch (Exception e) {
            LOGGER.error("An exception occurred while creating the device model for " + deviceSerial.getSerialString(), e);
            return null;
        }

    }

    /**
     * Create multiple <code>TopologyDeviceModel</code> objects using multiple threads. (non-EDT)
     * This method should only be used by #populateModel to populate the entire model
     * where the threads do not need to be conserved.
     */
    private List<TopologyDeviceModel> createAllTopologyDeviceModelsUsingNonEdt() {
        // A Vector, since worker threads add to it concurrently; the order of models depends on
        // which tasks finish first.
        List<TopologyDeviceModel> deviceModels = new Vector<>();

        List<DeviceSerial> deviceSerials = this.configManager.getDeviceSerials();

        ExecutorService executor = ThreadManagement.createFixedExecutorService(10, getClass().getSimpleName() + " device model creation executor");
        // Sized to every serial: each one counts down exactly once, either in the skip branch or
        // in the task's finally, so await cannot hang on a skipped device.
        CountDownLatch countDownLatch = new CountDownLatch(deviceSerials.size());
        try {
            Map<String, String> presentDeviceNameToDeviceSerialMap = null;
            Map<String, String> missingDeviceNameToDeviceSerialMap = null;
            for (DeviceSerial deviceSerial : deviceSerials) {
                DeviceInfo deviceInfo = this.configManager.getDeviceInfo(deviceSerial);
                // Fetched for every device here, unlike createTopologyDeviceModel, which checks
                // for historical info first.
                HistoricalDeviceInfo2 historicalDeviceInfo = this.historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
                DeviceSettings deviceSettings = this.configManager.getDeviceSettings(deviceSerial);

                // A device needs settings plus either current or historical info; otherwise it is
                // skipped without a task.
                if ((deviceInfo == null && historicalDeviceInfo == null) || deviceSettings == null) {
                    // Skipped devices must still release the latch
                    countDownLatch.countDown();
                    continue;
                }

                RouterMonitorModel rmm = this.monitorModel.getRouter(deviceSerial);
                InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;

                // Read on the calling thread for each device and captured by its task.
                SubnetOverrideSettings subnetOverrideSettings = this.configManager.getSubnetOverrideSettings();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only ParseException is caught and logged; other exceptions still
                            // reach the finally, so the latch is released either way.
                            TopologyDeviceModel deviceModel = TopologyDeviceModelFactory.getTopologyDeviceModel(deviceInfo, historicalDeviceInfo, deviceSettings, ifConfig, subnetOverrideSettings,
                                    false);
                            if (deviceModel != null) {
                                deviceModels.add(deviceModel);
                            }
                        } catch (ParseException pe) {
                            LOGGER.warn("", pe);
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                };
                executor.execute(runnable);
            }
            // Blocks until every device has counted down; if the wait is interrupted, the outer
            // catch logs it and whatever models were finished are returned.
            countDownLatch.await();
        } catch (Exception e) {
            LOGGER.error("An exception occurred while creating the system topology device models", e);
        } finally {
            // Lets running tasks finish but accepts no new ones; the pool is created anew on each
            // call.
            executor.shutdown();
        }
        return deviceModels;
    }

    private void populateModel() {
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        List<TopologyDeviceModel> devices = createAllTopologyDeviceModelsUsingNonEdt();
        // All devices are added in one call after every worker is done, so the model never holds a
        // partial worker result.
        this.model.addOrUpdateDevices(devices);
        logTimeDuration(startTime, () -> "Populated model with devices");
    }

    private void logTimeDuration(long startTime, java.util.function.Supplier<String> description) {
    }

    /**
     * Order matters: listeners are registered first, the model is populated and associated
     * elements are resolved, then the flag is set, and only after that are connection pairs built
     * and trunk links computed, which the flag check in the link handler requires.
     */
    public void init() {
        this.configModelCache.addConfigModelCacheListener(this.configModelListener);
        this.monitorModelListener.init(this.monitorModel);
        this.monitorModel.addMonitorModelListener(this.monitorModelListener);
        this.configManager.addSdfConfigListener(this.configListener);

        long totalStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        long startTime = totalStartTime;
        populateModel();
        logTimeDuration(startTime, () -> "Populated system topology model");

        startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // Rebuilds subnets and edges from the devices just added, before per-device associated
        // elements are requested.
        this.model.resetAllAssociatedElements();
        logTimeDuration(startTime, () -> "Populated subnets and edges");

        startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        logTimeDuration(startTime, () -> "Initialized technology system controller instances");

        startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        Set<DeviceSerial> deviceSerials = this.model.getAllDeviceSerials();
        // Called for its effect on the model; the return value is not kept.
        for (DeviceSerial deviceSerial : deviceSerials) {
            model.getAssociatedElements(deviceSerial);
        }
        logTimeDuration(startTime, () -> "Populated device associated elements");

        logTimeDuration(totalStartTime, () -> "Populated system topology");
        this.isTopologyInitialized = true;

        // Built here rather than through the batching processor, since batches that arrived before
        // the flag was set returned without work.
        Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = createAllInterfaceIdConnectionMap(this.monitorModel.getDevicesInterfaceConnectionsMap());
        this.model.setInterfaceIdConnectionPairsMap(ifIdConnectionPairsMap);

        // Calls the handler directly for all devices instead of queueing, so trunk links exist
        // when init returns.
        processQueuedInterDeviceLinksRefreshTasks(deviceSerials);
    }

    /**
     * When a {@link RouterMonitorModel} is loaded or an interface configuration changes new subnets can be introduced.
     * When a new subnet is introduced it may have devices on it not yet processed by the topology builder, so the
     * device's associated elements are refreshed on the EDT after a random delay.
     *
     * @param deviceSerial {@link DeviceSerial} to process.
     */
    private void scheduleAssociatedElementsDelayTask(DeviceSerial deviceSerial) {
        // Two stages: the pool thread only waits out the delay, then posts a task so
        // model.getAssociatedElements runs on the EDT.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        model.getAssociatedElements(deviceSerial);
                    }
                };
                SwingUtilities.invokeLater(runnable);
            }
        };

        // Delay ranges from 5 to 59 seconds: Math.random() of 0 gives 5 + 0 = 5 and 0.99 gives 5 +
        // 54 = 59, spreading refreshes triggered by many devices at once.
        int delaySeconds = 5 + (int) (Math.random() * 55);
        LOGGER.debug("Random seconds delay: {}", delaySeconds);
        this.associatedElementsDelayExecutor.schedule(runnable, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Adds or replaces the device in the model; link refreshes are queued by the caller.
     */
    private void addDevice(TopologyDeviceModel device) {
        ValidationUtils.checkNull(device);
        DeviceId deviceId = device.getDeviceId();
        LOGGER.debug(() -> getClass().getSimpleName() + "-Adding device: " + deviceId.getSystemName());
        this.model.addOrUpdateDevice(device);
    }

    /**
     * The device is removed from the model before its trunk links are dropped, with
     * isDeviceRemoval true so the links are removed rather than only read.
     */
    private void removeDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        LOGGER.debug("Removing device {}", () -> deviceSerial.getSerialString());
        this.model.removeDevice(deviceSerial);
        removeAllInterDeviceLinks(deviceSerial, true);
    }

    /**
     * Diffs each incoming device against the model before applying the update, since the old
     * interface maps are gone once addOrUpdateDevices runs. Every device passed must already be in
     * the model; both callers check this.
     */
    private void updateDevices(Collection<TopologyDeviceModel> devices) {
        if (devices == null || devices.isEmpty()) {
            return;
        }
        long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        Map<DeviceSerial, InterfaceId> oldOtherVlansInterfaceIdMap = new LinkedHashMap<>();
        Map<DeviceSerial, Set<InterfaceId>> addedOrUpdatedInterfacesMap = new LinkedHashMap<>();
        Map<DeviceSerial, Set<InterfaceId>> removedInterfacesMap = null;
        Map<DeviceSerial, TopologyDeviceModel> oldDeviceModelMap = new LinkedHashMap<>();

        Map<Ipv4Subnet, Set<InterfaceId>> subnetsWithLostAssociationsMap = new LinkedHashMap<>();

        for (TopologyDeviceModel device : devices) {
            DeviceSerial deviceSerial = device.getDeviceSerial();
            TopologyDeviceModel oldDeviceModel = this.model.getDeviceModel(deviceSerial);
            oldDeviceModelMap.put(deviceSerial, oldDeviceModel);
            Map<InterfaceId, TopologyInterfaceModel> oldInterfaceModelMap = oldDeviceModel.getInterfaceMap();
            Map<InterfaceId, TopologyInterfaceModel> newInterfaceModelMap = device.getInterfaceMap();

            // Example: old interfaces {a, b}, new {b, c} gives removed {a} and added {c}; b goes
            // through the status checks below.
            Set<InterfaceId> removedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(oldInterfaceModelMap.keySet(), newInterfaceModelMap.keySet()));
            Set<InterfaceId> addedOrUpdatedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(newInterfaceModelMap.keySet(), oldInterfaceModelMap.keySet()));

            // Test for status change
            Set<InterfaceId> sameInterfaces = CollectionUtils.setIntersection(oldInterfaceModelMap.keySet(), newInterfaceModelMap.keySet());
            for (InterfaceId sameInterface : sameInterfaces) {
                TopologyInterfaceModel oldInterface = oldInterfaceModelMap.get(sameInterface);
                TopologyInterfaceModel newInterface = newInterfaceModelMap.get(sameInterface);
                // A changed interface counts as added only if it is selected in the new model; a
                // change that also deselects it falls to the next branch and counts as removed.
                if (!oldInterface.equals(newInterface) && newInterface.isSelected()) {
                    addedOrUpdatedInterfaces.add(sameInterface);
                } else if (oldInterface.isSelected() && !newInterface.isSelected()) {
                    removedInterfaces.add(oldInterface.getInterfaceId());
                } else if (!oldInterface.isSelected() && newInterface.isSelected()) {
                    addedOrUpdatedInterfaces.add(sameInterface);
                }
                // Subnets that lose an interface are grouped by subnet, collecting every interface
                // across the batch that dropped it.
                if (oldInterface.hasSubnet() && !newInterface.hasSubnet()) {
                    Ipv4Subnet subnet = oldInterface.getSubnet();
                    if (this.model.isExclusiveSubnet(sameInterface, subnet)) {
                    }
                    Set<InterfaceId> disassociatedInterfaces = subnetsWithLostAssociationsMap.get(subnet);
                    if (disassociatedInterfaces == null) {
                        disassociatedInterfaces = new HashSet<>();
                        subnetsWithLostAssociationsMap.put(subnet, disassociatedInterfaces);
                    }
                    disassociatedInterfaces.add(sameInterface);
                }
            }

            addedOrUpdatedInterfacesMap.put(deviceSerial, addedOrUpdatedInterfaces);

            // The Other VLANs interface is read before the update so it can be compared with the
            // one present afterwards.
            InterfaceId otherVlansInterfaceId = new InterfaceId(deviceSerial, "Other VLANs");
            InterfaceId oldOtherVlansInterfaceId = this.model.getDeviceInterface(otherVlansInterfaceId);
            oldOtherVlansInterfaceIdMap.put(deviceSerial, oldOtherVlansInterfaceId);
        }

        // All devices are written in one call between the two loops; the first loop must see the
        // old state and the second the new.
        this.model.addOrUpdateDevices(devices);

        for (TopologyDeviceModel device : devices) {
            DeviceSerial deviceSerial = device.getDeviceSerial();
            // Get old and new "Other VLANs" interfaces
            InterfaceId otherVlansInterfaceId = new InterfaceId(deviceSerial, "Other VLANs");
            InterfaceId oldOtherVlansInterfaceId = oldOtherVlansInterfaceIdMap.get(deviceSerial);
            InterfaceId newOtherVlansInterfaceId = this.model.getDeviceInterface(otherVlansInterfaceId);

            Set<InterfaceId> addedOrUpdatedInterfaces = addedOrUpdatedInterfacesMap.get(deviceSerial);

            // Appearance of the interface, or a change in its aggregate type or members, marks it
            // added or updated; both ids are cast to AggregateInterfaceId.
            if (oldOtherVlansInterfaceId == null && newOtherVlansInterfaceId != null) {
                addedOrUpdatedInterfaces.add(newOtherVlansInterfaceId);
            } else if (oldOtherVlansInterfaceId != null && newOtherVlansInterfaceId == null) {
                // Nothing to do when the "Other VLANs" interface was removed
            } else if (oldOtherVlansInterfaceId != null && newOtherVlansInterfaceId != null) {
                AggregateInterfaceId oldOtherVlans = (AggregateInterfaceId) oldOtherVlansInterfaceId;
                AggregateInterfaceId newOtherVlans = (AggregateInterfaceId) newOtherVlansInterfaceId;
                if (oldOtherVlans.getType() != newOtherVlans.getType() || !oldOtherVlans.getAggregateInterfaces().equals(newOtherVlans.getAggregateInterfaces())) {
                    addedOrUpdatedInterfaces.add(newOtherVlansInterfaceId);
                }
            }
        }
    }

    /**
     * A null device is ignored instead of reaching updateDevices.
     */
    private void updateDevice(TopologyDeviceModel device) {
        if (device != null) {
            updateDevices(Collections.singletonList(device));
        }
    }

    /**
     * Checks the device's subnet override interfaces against the current interface configuration.
     */
    private void validateSubnetOverrideInterfaces(DeviceSerial deviceSerial) {
        SubnetOverrideSettings subnetOverrideSettings = this.configManager.getSubnetOverrideSettings();
        Set<InterfaceId> subnetOverrideInterfaces = subnetOverrideSettings.getSubnetOverrideInterfaces(deviceSerial);
        if (subnetOverrideInterfaces == null || subnetOverrideInterfaces.isEmpty()) {
            return;
        }
        RouterMonitorModel rmm = this.monitorModel.getRouter(deviceSerial);
        InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
        if (ifConfig != null) {
            boolean changed = false;
            // Works on a copy, so the set held by the settings object is not modified by the
            // removals below.
            subnetOverrideInterfaces = new HashSet<>(subnetOverrideInterfaces);
            for (Iterator<InterfaceId> iterator = subnetOverrideInterfaces.iterator(); iterator.hasNext(); ) {
                InterfaceId interfaceId = iterator.next();
                String interfaceName = interfaceId.getInterfaceName();
                // An override interface whose name has no ifIndex in the configuration is removed
                // from the copy.
                Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);
                if (ifIndex == null) {
                    changed = true;
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Removes the same three listeners init registered.
     */
    public void close() {
        this.configModelCache.removeConfigModelCacheListener(this.configModelListener);
        this.monitorModel.removeMonitorModelListener(this.monitorModelListener);
        this.configManager.removeSdfConfigListener(this.configListener);
    }

    private Object getRemappedElement(Object topologyElement) {
        Object remappedElement = topologyElement;
        if (topologyElement != null && topologyElement instanceof Ipv4Subnet) {
            Ipv4Subnet subnet = (Ipv4Subnet) topologyElement;
        }
        return remappedElement;
    }

    /**
     * Builds trunk links only for devices present in the monitor model's connection map. A link
     * needs a selected trunk interface without a subnet that has a connected peer; when both end
     * devices are queued, each produces its own link for the pair.
     */
    private List<InterDeviceTrunkLink> createDeviceTrunkLinks(DeviceSerial deviceSerial) {

        if (this.monitorModel.getDevicesInterfaceConnectionsMap().containsKey(deviceSerial)) {
            List<InterDeviceTrunkLink> trunkLinks = new ArrayList<>();

            // Add trunk links
            Set<InterfaceId> interfaceIds = this.model.getDeviceSelectedInterfaces(deviceSerial);
            for (InterfaceId interfaceId : interfaceIds) {
                TopologyInterfaceModel interfaceModel = this.model.getInterfaceModel(interfaceId);
                if (interfaceModel != null && interfaceModel.isTrunkPort() && this.model.hasConnectedToInterfaceId(interfaceId)) {
                    InterfaceId connectedToInterfaceId = this.model.getConnectedToInterfaceId(interfaceId);
                    if (!interfaceModel.hasSubnet()) {

                        Object remappedInterfaceId = getRemappedElement(interfaceId);
                        Object remappedConnectedToInterfaceId = getRemappedElement(connectedToInterfaceId);

                        Long bandwidth = interfaceModel.getBandwidth();
                        if (bandwidth == null) {
                            // Fallback bandwidth so a width and tooltip can still be produced when
                            // the interface reports none.
                            bandwidth = 4294967295L;
                        }
                        // The link width follows bandwidth through TopologyStyleUtils.
                        float thickness = TopologyStyleUtils.getInterfaceLinkWidth(bandwidth);
                        // With both endpoints being InterfaceIds, this check passes.
                        if (areValidEdgeEndPoints(remappedInterfaceId, remappedConnectedToInterfaceId)) {
                            InterDeviceTrunkLink interDeviceTrunkLink = new InterDeviceTrunkLink(new InterfaceIdGroupWrapper(interfaceId),
                                    new InterfaceIdGroupWrapper(connectedToInterfaceId), thickness);
                            interDeviceTrunkLink.setToolTip(getInterDeviceTrunkLinkTooltip(interfaceId, connectedToInterfaceId, bandwidth));
                            // The label shows the same HTML text as the tooltip.
                            interDeviceTrunkLink.setLabel(interDeviceTrunkLink.getToolTip());
                            trunkLinks.add(interDeviceTrunkLink);
                        }
                    }
                }
            }

            return trunkLinks;
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Any two InterfaceIds are accepted even if equal; any other pair is rejected only when both
     * ends are equal, which prevents a self edge.
     */
    private boolean areValidEdgeEndPoints(Object vertex1, Object vertex2) {
        // Interface endpoints are always valid; other endpoints must not form a self edge
        if (vertex1 instanceof InterfaceId && vertex2 instanceof InterfaceId) {
            return true;
        } else {
            return !Objects.equals(vertex1, vertex2);
        }
    }

    private String getInterDeviceTrunkLinkTooltip(InterfaceId interfaceId1, InterfaceId interfaceId2, long bandwidth) {
        RouterMonitorModel rmm1 = monitorModel.getRouter(interfaceId1.getDeviceSerial());
        RouterMonitorModel rmm2 = monitorModel.getRouter(interfaceId2.getDeviceSerial());
        if (rmm1 != null && rmm2 != null) {
            // Bandwidth is divided by 1000 before formatting, so 1,000,000,000 is passed as
            // 1,000,000; the text names both hosts and interfaces.
            return "<HTML>" + NFResources.formatBPS(bandwidth / 1000) + " Link<br\\><br\\>" + rmm1.getHostName() + " - " + interfaceId1.getInterfaceName() + " to<br\\>" + rmm2.getHostName() + " - "
                    + interfaceId2.getInterfaceName() + "</HTML>";
        }
        // An empty tooltip when either device has no RouterMonitorModel.
        return "";
    }

    private String getDeviceName(DeviceInfo deviceInfo) {
        return deviceInfo.getSystemName();
    }

    /**
     * Name lookup order: current DeviceInfo, then historical system name, then the serial string.
     */
    private String getDeviceName(DeviceSerial deviceSerial) {
        DeviceInfo deviceInfo = this.configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null) {
            HistoricalDeviceInfo2 historicalDeviceInfo = this.historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
            if (historicalDeviceInfo != null) {
                return historicalDeviceInfo.getDeviceSystemName();
            } else
                return deviceSerial.getSerialString();
        } else {
            return getDeviceName(deviceInfo);
        }
    }

    /**
     * Rebuilds the interface connection pairs in the topology model, queues an inter-device link refresh
     * and forwards the changed connections to the listeners.
     *
     * @param deviceSerials the {@link DeviceSerial}s to update.
     */
    private void processBatchedInterfaceConnectionsUpdates(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        // Batches before init finishes are dropped, as is an empty batch.
        if (!this.isTopologyInitialized || deviceSerials.isEmpty()) {
            return;
        }

        // Get the new interface connections
        Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = createAllInterfaceIdConnectionMap(this.monitorModel.getDevicesInterfaceConnectionsMap());
        // The pairs are rebuilt for every device in the monitor model, not only the batch, and
        // replace the earlier map.
        this.model.setInterfaceIdConnectionPairsMap(ifIdConnectionPairsMap);

        // The trunk link refresh goes to the second batching processor instead of running here.
        queueInterDeviceLinksRefreshTask(deviceSerials);

        // Fire changes event
        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap = new LinkedHashMap<>();
        for (DeviceSerial deviceSerial : deviceSerials) {
            Map<Integer, InterfaceInfoConnection> ifConnectionsMap = this.monitorModel.getDevicesInterfaceConnectionsMap().get(deviceSerial);
            // A device whose connections are gone is still reported, with an empty map, so
            // listeners see the removal.
            changedDeviceIfConnectionsMap.put(deviceSerial, ifConnectionsMap != null ? ifConnectionsMap : Collections.emptyMap());
        }
        // Listeners receive the change only after the model holds the new pairs.
        this.monitorModelListeners.getDispatchingProxy().interfaceConnectionsChanged(changedDeviceIfConnectionsMap);
    }

    private void queueInterDeviceLinksRefreshTask(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        queueInterDeviceLinksRefreshTask(Collections.singletonList(deviceSerial));
    }

    /**
     * Hands the serials to the link batching processor; processing happens later in
     * processQueuedInterDeviceLinksRefreshTasks.
     */
    private void queueInterDeviceLinksRefreshTask(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        this.interDeviceLinkBatchingProcessor.accept(deviceSerials);
    }

    /**
     * Recomputes trunk links for each queued device and stores them in the model in one call.
     */
    private void processQueuedInterDeviceLinksRefreshTasks(Collection<DeviceSerial> queuedDevices) {
        ValidationUtils.checkNull(queuedDevices);
        // Requests queued before init finishes return here; init then calls this method directly.
        if (!this.isTopologyInitialized || queuedDevices.isEmpty()) {
            return;
        }

        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        try {
            // Only devices with at least one link are put in the map passed to the model.
            Map<DeviceSerial, List<InterDeviceTrunkLink>> devicesTrunkLinksMap = new LinkedHashMap<>();
            List<InterDeviceTrunkLink> newDeviceTrunkLinks = new ArrayList<>();
            for (DeviceSerial queuedDevice : queuedDevices) {
                List<InterDeviceTrunkLink> newTrunkLinks = createDeviceTrunkLinks(queuedDevice);

                if (!newTrunkLinks.isEmpty()) {
                    devicesTrunkLinksMap.put(queuedDevice, newTrunkLinks);
                    newDeviceTrunkLinks.addAll(newTrunkLinks);
                }
            }

            this.model.setInterDeviceTrunkLinks(devicesTrunkLinksMap);

        } catch (IllegalStateException e) {
            LOGGER.error("", e);
        } finally {
            if (!queuedDevices.isEmpty()) {
                logTimeDuration(debugStartTime, () -> "Inter-device links refreshed for " + queuedDevices.size() + " devices: " + queuedDevices);
            }
        }
    }

    private void logTopologyDebuggingMessage(java.util.function.Supplier<String> message) {
    }

    private boolean removeAllInterDeviceLinks(DeviceSerial deviceSerial, boolean isDeviceRemoval) {

        List<InterDeviceTrunkLink> deviceTrunkLinks;
        // On device removal the links are taken out of the model; otherwise they are only read.
        if (isDeviceRemoval) {
            deviceTrunkLinks = this.model.removeInterDeviceTrunkLinks(deviceSerial);
        } else {
            deviceTrunkLinks = this.model.getDeviceInterDeviceTrunkLinks(deviceSerial);
        }
        boolean needsRepaint = false;
        if (deviceTrunkLinks != null && !deviceTrunkLinks.isEmpty()) {
            logTopologyDebuggingMessage(() -> "Removed inter-device links for " + deviceSerial.getSerialString() + ", isDeviceRemoval=" + isDeviceRemoval + ".");
        }
        return needsRepaint;
    }

    /**
     * Validates if device is Omni tagged or not.
     *
     * @param deviceSerial                {@link DeviceSerial}
     * @param userDefinedEntityProperties user defined tags
     * @return {@code true} if tagged, {@code false} otherwise
     */
    static boolean isDeviceTaggedOmni(DeviceSerial deviceSerial, UserDefinedEntityProperties userDefinedEntityProperties) {
        // Both arguments are checked before the tag lookup.
        ValidationUtils.checkAllNull(new Object[]{deviceSerial, userDefinedEntityProperties});
        return AlertDisplayUtils.isOmniTaggedDevice(deviceSerial, userDefinedEntityProperties);
    }

    private static Object topologyDebuggingMessage(java.util.function.Supplier message) {
        return "***TopologyDebugging*** " + message.get();
    }

    private static String updatedDevicesMessage(Collection devices) {
        return "Updated topology devices: " + devices;
    }

    private static Object removedInterfacesMessage(TopologyDeviceModel device, Set removedInterfaces) {
        return device.getDeviceId().getSystemName() + " Removed Interfaces: " + removedInterfaces;
    }

    private static Object addedOrUpdatedInterfacesMessage(TopologyDeviceModel device, Set addedOrUpdatedInterfaces) {
        return device.getDeviceId().getSystemName() + " Added or Updated Interfaces: " + addedOrUpdatedInterfaces;
    }

    private static String nullDeviceModelMessage(DeviceSerial deviceSerial) {
        return "Created null topology device model for " + deviceSerial.getSerialString();
    }

    private static String deviceModelMessage(DeviceSerial deviceSerial) {
        return "Created topology device model for " + deviceSerial.getSerialString();
    }

    private static Object configModelNullMessage(DeviceInfo deviceInfo, DeviceSerial deviceSerial) {
        return "ConfigModel for " + deviceInfo.getSystemName() + " (" + deviceSerial.getSerialString() + ") is null";
    }

    /**
     * Turns monitor model events into topology updates and re-fires them through
     * monitorModelListeners; several callbacks only forward.
     */
    private class SystemMonitorModelListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {

        @Override
        public void routerAdded(final RouterMonitorModel router) {
            // The superclass runs first for each of these overridden callbacks.
            super.routerAdded(router);

            DeviceSerial deviceSerial = router.getSerial();
            SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
            // The current subnet override settings are read for each event.
            TopologyDeviceModel deviceModel = createTopologyDeviceModel(deviceSerial, subnetOverrideSettings);
            if (deviceModel != null) {
                addDevice(deviceModel);
                // Trunk links are only queued for models that report loaded.
                if (deviceModel.isLoaded()) {
                    queueInterDeviceLinksRefreshTask(deviceSerial);
                }
            } else {
                LOGGER.debug("deviceModel is null for {}", () -> router.getSystemName());
                // The router event is forwarded only when no device model could be built.
                monitorModelListeners.getDispatchingProxy().routerAdded(router);
            }
        }

        @Override
        public void routerRemoved(final DeviceSerial serial) {
            super.routerRemoved(serial);
            // Listeners hear of the removal before the device and its links leave the model.
            monitorModelListeners.getDispatchingProxy().routerRemoved(serial);
            removeDevice(serial);
        }

        @Override
        public void routerStatusChanged(final RouterMonitorModel router, final DeviceSerial serial) {
            super.routerStatusChanged(router, serial);
            monitorModelListeners.getDispatchingProxy().routerStatusChanged(router, serial);
        }

        @Override
        public void deviceRefreshed(RouterMonitorModel device) {
            // Nothing but forward on the event
            monitorModelListeners.getDispatchingProxy().deviceRefreshed(device);
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
            // Rebuilds the device model; it replaces the stored one only when a previous model
            // exists and the new one differs.
            SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
            DeviceSerial deviceSerial = router.getSerial();
            TopologyDeviceModel deviceModel = createTopologyDeviceModel(deviceSerial, subnetOverrideSettings);

            TopologyDeviceModel previousDeviceModel = TopologyManager.this.model.getDeviceModel(deviceSerial);
            if (previousDeviceModel != null && deviceModel != null && !Objects.equals(previousDeviceModel, deviceModel)) {
                updateDevice(deviceModel);
                // Runs only when the model was actually updated.
                validateSubnetOverrideInterfaces(deviceSerial);
            }

            monitorModelListeners.getDispatchingProxy().interfaceRouterMonitorModelConfigurationChanged(router);

            // Both the link refresh and the delayed associated elements task are queued on every
            // configuration change, even when the model was unchanged.
            queueInterDeviceLinksRefreshTask(deviceSerial);
            scheduleAssociatedElementsDelayTask(deviceSerial);
        }

        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
            monitorModelListeners.getDispatchingProxy().interfaceStatusChanged(serial, interfce);
        }

        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
            monitorModelListeners.getDispatchingProxy().interfaceAdded(serial, addedInterfaces);
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
            monitorModelListeners.getDispatchingProxy().interfaceRemoved(serial, interfaceName);
        }

        @Override
        public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel modifiedInterface) {
            monitorModelListeners.getDispatchingProxy().interfaceInfoChanged(serial, modifiedInterface);

        }

        @Override
        public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
            monitorModelListeners.getDispatchingProxy().vlanAdded(serial, vlan);
        }

        @Override
        public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
            monitorModelListeners.getDispatchingProxy().vlanRemoved(serial, vlan);
        }

        @Override
        public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
            monitorModelListeners.getDispatchingProxy().vlanChanged(serial, vlan);
        }

        @Override
        public void routeMapChanged(DeviceSerial routerSerial, String mapName, RouteMapMonitorModel map) {
            monitorModelListeners.getDispatchingProxy().routeMapChanged(routerSerial, mapName, map);
        }

        @Override
        public void servicePolicyChanged(DeviceSerial serial, String name, ServicePolicyMonitorModel servicePolicy, InterfaceDirection interfaceDirection) {
            monitorModelListeners.getDispatchingProxy().servicePolicyChanged(serial, name, servicePolicy, interfaceDirection);
        }

        @Override
        public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
            // Only the serials are queued; the connection data is read again from the monitor
            // model when the batch is processed.
            interfaceConnectionsBatchingProcessor.accept(changedDeviceIfConnectionsMap.keySet());
        }

        private Object interfaceStatusMessage(DeviceSerial serial, InterfaceMonitorModel interfce) {
            return "Interface status for " + serial.getSerialString() + " | " + interfce.getName() + " changed: " + interfce.getTrueStatus();
        }

        private Object updatingModelMessage(DeviceSerial deviceSerial, TopologyDeviceModel previousDeviceModel, TopologyDeviceModel deviceModel) {
            return "Updating model for " + deviceSerial.getSerialString() + ": previous=" + previousDeviceModel + ", new=" + deviceModel;
        }

        private Object interfaceConfigurationUpdatedMessage(RouterMonitorModel router) {
            return "***TopologyDebugging*** " + router.getDeviceInfo().getSystemName() + " interface configuration updated";
        }

        private Object deviceSystemName(RouterMonitorModel device) {
            return device.getDeviceInfo().getSystemName();
        }

        private Object routerStatusChangedMessage(RouterMonitorModel router) {
            return "RouterMonitorModel status changed: " + router + " " + router.getTrueStatus();
        }
    }

    /**
     * Reacts to LOADED_CHANGED and LOADED_UNCHANGED events by rebuilding the device's tunnel
     * interface map from its selected interfaces, then forwards each handled event.
     */
    private class SystemConfigModelCacheListener implements ConfigModelCacheListener {

        @Override
        public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
            for (ConfigModelCacheEvent event : events) {
                if (event.getType() == ConfigModelCacheEvent.Type.LOADED_CHANGED
                        || event.getType() == ConfigModelCacheEvent.Type.LOADED_UNCHANGED) {
                    DeviceSerial deviceSerial = event.getDeviceSerial();
                    Set<InterfaceId> selectedInterfaceIds = model.getDeviceSelectedInterfaces(deviceSerial);

                    ConfigModel configModel = event.getConfigModel();

                    // Create changed tunnel related interfaces and update model
                    Map<InterfaceId, InterfaceIdPair> tunnelRelatedInterfaces = TopologyDeviceModelFactory.createDeviceTunnelInterfacesMap(selectedInterfaceIds, configModel);
                    model.setDeviceTunnelInterfacesMap(deviceSerial, tunnelRelatedInterfaces);
                    // Each handled event is forwarded in its own one-element list; events of other
                    // types are not forwarded.
                    configModelCacheListeners.getDispatchingProxy().configModelCacheEvents(Arrays.asList(event));
                }
            }
        }

        private Object serialString(DeviceSerial deviceSerial) {
            return deviceSerial.getSerialString();
        }
    }

    /**
     * Rebuilds device models when subnet override settings change and queues link refreshes for
     * the devices that changed.
     */
    private class ConfigListener extends SdfConfigAdapter {

        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
            Set<DeviceSerial> updatedDevices = new LinkedHashSet<>();
            // A global change affects every device in the model; otherwise only the devices named
            // by the event.
            if (event.isGlobalSettingChanged()) {
                Set<DeviceSerial> deviceSerials = model.getAllDeviceSerials();
                updatedDevices.addAll(deviceSerials);
            } else {
                updatedDevices.addAll(event.getUpdatedDevices());
            }
            SubnetOverrideSettings subnetOverrideSettings = event.getSubnetOverrideSettings();
            List<TopologyDeviceModel> updatedModels = new ArrayList<>();
            for (DeviceSerial deviceSerial : updatedDevices) {
                TopologyDeviceModel existingDevice = model.getDeviceModel(deviceSerial);
                // Only loaded devices that have subnet-overridable interfaces are rebuilt, and
                // only a model that differs is kept.
                if (existingDevice != null && existingDevice.isLoaded() && existingDevice.hasSubnetOverridableInterfaces()) {
                    TopologyDeviceModel updatedDevice = createTopologyDeviceModel(deviceSerial, subnetOverrideSettings);
                    if (updatedDevice != null && !Objects.equals(existingDevice, updatedDevice)) {
                        updatedModels.add(updatedDevice);
                    }
                }
            }
            // All changed models go through updateDevices together; an empty list returns at once.
            updateDevices(updatedModels);
            for (TopologyDeviceModel updatedModel : updatedModels) {
                DeviceSerial deviceSerial = updatedModel.getDeviceSerial();
                // A trunk link refresh is queued per updated device.
                queueInterDeviceLinksRefreshTask(deviceSerial);
            }
        }

    }

}
