/*
 * Keeps a list of topology views in step and sends every repaint, zoom and graph change to all of
 * them. Each view is registered under a technology type, and the type maps to the view's position
 * in the list. Listeners on the monitor model and the config model cache trigger repaints; config
 * model load events also rebuild that device's tunnel links on the EDT executor. Port-association
 * links (VLAN member, aggregate port member, tunnel) are built fresh from layer-2 configuration
 * and the cached config model, added to every view, and remembered per device and link class so a
 * later removal takes out exactly those links. shutdown detaches both listeners.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.AbstractIfToIfSingleLink;
import com.melritix.lanet.client.core.topology.graph.link.AggregatePortMemberLink;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.graph.link.TunnelEdge;
import com.melritix.lanet.client.core.topology.graph.link.VlanMemberEdge;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base implementation controller of {@link com.melritix.lanet.client.ui.topology.NetworkTopology} panel
 * <p/>
 */
public abstract class BaseTopologyController<T extends NetworkTopology> implements TopologyRepaintable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set by shutdown() and read by isShutdown(); volatile so a reader on another thread sees the
     * change without locking.
     */
    private volatile boolean shutdown = false;

    private final ClientServices clientServices;
    /**
     * Copy-on-write because listener callbacks loop over this list while addTopology may still be
     * adding views; each loop works on a snapshot and never throws
     * ConcurrentModificationException.
     */
    private final List<T> topologies = new CopyOnWriteArrayList<>();
    /**
     * The value is the view's position in topologies at the time it was added. A second add for
     * the same type points the type at the new view, while the older view stays in the list and
     * still receives every broadcast.
     */
    private final Map<TechnologyType, Byte> techTypeToTopologyIndex = new LinkedHashMap<>();

    protected final HierarchyMonitorModel monitorModel;
    private final MonitorModelListener monitorModelListener;
    private final SdfConfigManager configManager;
    private final ConfigModelCache configModelCache;
    private final ConfigModelCacheListener configModelCacheListener;
    protected final ClientPreferences clientPreferences;

    /**
     * Per device, per link class, the port-association links this controller has put into the
     * views; removeDevicePortAssociationLinks drains these sets to know what to take back out.
     */
    private final Map<DeviceSerial, Map<Class<?>,Set<? extends AbstractIfToIfSingleLink>>> deviceInternalIfLinksMap =
            new HashMap<>();

    /**
     * clientServices must be non-null. Both listeners are registered here, before any subclass has
     * added views, so events that arrive early loop over an empty list and do nothing.
     */
    public BaseTopologyController(final ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;

        this.monitorModel = clientServices.getHierarchyMonitorModel();
        // VLAN events only trigger repaints; no nodes or edges are added or removed in response to
        // them.
        this.monitorModelListener = new MonitorModelAdapter() {
            @Override
            public void vlanAdded(final DeviceSerial serial, VlanMonitorModel vlan) {
                for (T topology : BaseTopologyController.this.topologies) {
                    topology.repaint();
                }
            }
            @Override
            public void vlanRemoved(final DeviceSerial serial, VlanMonitorModel vlan) {
                for (T topology : BaseTopologyController.this.topologies) {
                    topology.repaint();
                }
            }
            @Override
            public void vlanChanged(final DeviceSerial serial, VlanMonitorModel vlan) {
                for (T topology : BaseTopologyController.this.topologies) {
                    topology.repaint();
                }
            }
        };
        this.monitorModel.addMonitorModelListener(monitorModelListener);

        this.configManager = clientServices.getSdfConfigManager();
        this.configModelCache = clientServices.getConfigModelCache();
        // Only LOADED_CHANGED and LOADED_UNCHANGED events act, and each one schedules its own
        // task, so a batch holding two such events for one device rebuilds that device's tunnel
        // links twice.
        this.configModelCacheListener = new ConfigModelCacheListener() {
            @Override
            public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
                for (ConfigModelCacheEvent event : events) {
                    if (event.getType() == ConfigModelCacheEvent.Type.LOADED_CHANGED
                            || event.getType() == ConfigModelCacheEvent.Type.LOADED_UNCHANGED) {
                        final DeviceSerial deviceSerial = event.getDeviceSerial();
                        // The rebuild and repaint run on EDT_EXECUTOR rather than on the thread
                        // that fired the event; deviceSerial is captured as a final local so the
                        // task sees the right device.
                        SerialExecutors.EDT_EXECUTOR.execute(new Runnable() {
                            public void run() {
                                // Only tunnels are rebuilt because tunnel links are the only ones
                                // read from the config model, which is what just loaded.
                                redrawPortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL));
                                for (T topology : BaseTopologyController.this.topologies) {
                                    topology.repaint();
                                }
                            }
                        });
                    }
                }
            }
        };
        this.configModelCache.addConfigModelCacheListener(this.configModelCacheListener);
        this.clientPreferences = clientServices.getClientPreferences();
    }

    /**
     * The view must be non-null; the technology type is not checked. The index is the list size
     * before adding, so the first view gets 0 and the second gets 1.
     */
    protected void addTopology(final TechnologyType technologyType, final T topology) {
        ValidationUtils.checkNull(topology);
        techTypeToTopologyIndex.put(technologyType, (byte) topologies.size());
        topologies.add(topology);
    }

    /**
     * Returns null for a type that was never registered.
     */
    protected T getTopology(final TechnologyType technologyType) {
        Byte index = techTypeToTopologyIndex.get(technologyType);
        return (index != null ?  topologies.get(index) : null);
    }

    protected final ClientServices getClientServices() {
        return clientServices;
    }

    protected List<T> getTopologies() {
        return topologies;
    }

    /**
     * This helper and the ones after it pass this controller's monitor model and config manager to
     * TopologyUtils, which computes the sets, so subclasses never need the private configManager.
     */
    protected Set<InterfaceId> getSelectedInterfaces(final DeviceSerial deviceSerial) {
        return TopologyUtils.getSelectedInterfaces(monitorModel, configManager, deviceSerial);
    }

    protected Set<InterfaceIdBandwidthWrapper> getSelectedInterfacesWithBandwidths(final DeviceSerial deviceSerial) {
        return TopologyUtils.getSelectedInterfacesWithBandwidths(monitorModel, configManager, deviceSerial);
    }

    protected Set<AggregateInterfaceId> getSelectedVlanInterfaces(final DeviceSerial deviceSerial) {
        return TopologyUtils.getSelectedVlanInterfaces(monitorModel, configManager, deviceSerial);
    }

    protected Set<InterfaceIdBandwidthWrapper> getSelectedVlanInterfacesWithBandwidths(final DeviceSerial deviceSerial) {
        return TopologyUtils.getSelectedVlanInterfacesWithBandwidths(monitorModel, configManager, deviceSerial);
    }

    protected Set<AggregateInterfaceId> getNonSelectedVlans(
            final DeviceSerial deviceSerial, final Set<InterfaceId> existingInterfaces) {
        return TopologyUtils.getNonSelectedVlans(monitorModel, configManager, deviceSerial, existingInterfaces);
    }

    protected Set<InterfaceIdBandwidthWrapper> getNonSelectedVlansWithBandwidths(final DeviceSerial deviceSerial,
                                                                                 final Collection<InterfaceId> existingInterfaces) {
        return TopologyUtils.getNonSelectedVlansWithBandwidths(monitorModel, configManager, deviceSerial, existingInterfaces);
    }

    protected Set<InterfaceId> getSelectedInterfacesAndNonSelectedVlans(final DeviceSerial deviceSerial) {
        return TopologyUtils.getSelectedInterfacesAndNonSelectedVlans(monitorModel, configManager, deviceSerial);
    }

    protected Set<InterfaceIdBandwidthWrapper> getSelectedInterfacesAndNonSelectedVlansWithBandwidths(final DeviceSerial deviceSerial) {
        return TopologyUtils.getSelectedInterfacesAndNonSelectedVlansWithBandwidths(monitorModel, configManager, deviceSerial);
    }

    /**
     * reconcile missing interfaces like Vlan
     */
    protected void reconcileMissingVlans(final DeviceSerial deviceSerial,
                                         final Collection<InterfaceId> selectedInterfaces) {
        // Both arguments must be non-null.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(selectedInterfaces);

        // Wanted set: the caller's interfaces (copied, so the caller's collection is left
        // unchanged) plus selected VLAN interfaces. Non-selected VLANs are then added, and the
        // growing set is passed in so VLANs it already holds are left out.
        Set<InterfaceId> interfaces = new HashSet<>(selectedInterfaces);
        interfaces.addAll(getSelectedVlanInterfaces(deviceSerial));
        interfaces.addAll(getNonSelectedVlans(deviceSerial, interfaces));

        Set<InterfaceId> existingIfs;
        // Only the first view is read for what is currently shown. The same removals and additions
        // then go to every view, which keeps them aligned as long as they started out equal. With
        // no views the current set is empty and nothing is removed.
        if (!topologies.isEmpty()) {
            existingIfs = new HashSet<>(topologies.get(0).getInterfaceIds(deviceSerial));
        } else {
            existingIfs = Collections.emptySet();
        }
        // Example: shown {A, B}, wanted {B, C}; A is removed here and C is added below, while B is
        // left in place.
        Set<InterfaceId> oldIfs = CollectionUtils.setDifference(existingIfs, interfaces);

        for (InterfaceId interfaceId : oldIfs) {
            for (T topology : topologies) {
                topology.removeInterface(interfaceId);
            }
        }

        Set<InterfaceId> newIfs = CollectionUtils.setDifference(interfaces, existingIfs);
        for (InterfaceId interfaceId : newIfs) {
            for (T topology : topologies) {
                topology.addInterface(interfaceId);
            }
        }

    }

    /**
     * Returns null when the VLAN's interface id equals the parent id; every caller skips a null
     * result. Label example: parent Gi0/1 with normalized VLAN name 10 gives "Gi0/1 member VLAN
     * 10", while a name already containing vlan (any case) such as Vlan10 gives "Gi0/1 member
     * Vlan10".
     */
    protected VlanMemberEdge createVlanMemberEdge(final InterfaceId vlanParentId,
                                                  final Vlan vlan, final InterfaceInfoMap interfaceInfoMap) {
        VlanMemberEdge vlanEdge = null;
        InterfaceId vlanId =
                Layer2Utils.getVlanInterfaceId(vlanParentId.getDeviceSerial(), vlan, interfaceInfoMap);
        if (!vlanParentId.equals(vlanId)) {
            vlanEdge = new VlanMemberEdge(vlanParentId, vlanId, vlan.getVlanIndex());
            String vlanName = Layer2Utils.normalizeVlanInterfaceName(vlan.getName());
            String vlanLabel = vlanParentId.getInterfaceName() + " member "
                    + (vlanName.toLowerCase().contains("vlan") ? "" : "VLAN ") + vlanName;
            vlanEdge.setLabel(vlanLabel);
            vlanEdge.setToolTip(vlanLabel);
        }
        return vlanEdge;
    }

    /**
     * Get-or-create: missing device and class entries are created empty on first request, so even
     * a removal for an unknown device leaves empty entries behind. The cast to E is unchecked, so
     * nothing verifies that the elements really are of the type the caller asks for. LinkedHashSet
     * keeps links in insertion order.
     */
    @SuppressWarnings("unchecked")
    private <E extends AbstractIfToIfSingleLink> Set<E> getCachedInternalIfLinks(
            final DeviceSerial deviceSerial, final Class<? extends AbstractIfToIfSingleLink> ifLinkClass) {
        Map<Class<?>,Set<? extends AbstractIfToIfSingleLink>> internalLinkTypeMap =
                deviceInternalIfLinksMap.get(deviceSerial);
        if (internalLinkTypeMap == null) {
            internalLinkTypeMap = new HashMap<>();
            deviceInternalIfLinksMap.put(deviceSerial, internalLinkTypeMap);
        }
        Set<E> ifLinks = (Set<E>) internalLinkTypeMap.get(ifLinkClass);
        if (ifLinks == null) {
            ifLinks = new LinkedHashSet<>();
            internalLinkTypeMap.put(ifLinkClass, ifLinks);
        }
        return ifLinks;
    }

    /**
     * Example: "Port-channel1 member Gi0/1". Being protected and non-final, a subclass override
     * changes the tooltips that getPortAssociationLinksMap sets.
     */
    protected String getPortChannelMemberLinkTooltip(final InterfaceId portChannel,
                                                     final InterfaceId portChannelMember) {
        return portChannel.getInterfaceName() + " member " + portChannelMember.getInterfaceName();
    }

    /**
     * Example: "Gi0/1 subinterface Gi0/1.100"; used for aggregate links whose member is a
     * subinterface.
     */
    protected String getSubinterfaceMemberLinkTooltip(final InterfaceId subinterfaceParent,
                                                      final InterfaceId subinterface) {
        return subinterfaceParent.getInterfaceName() + " subinterface " + subinterface.getInterfaceName();
    }

    /**
     * Builds a fresh map from link class to links and touches neither the views nor the cache.
     * Only interfaces whose names appear in the device's selected names take part. Without device
     * settings that set is empty, so no link is built, although a cached config model still yields
     * an empty tunnel entry.
     */
    protected Map<Class<? extends AbstractIfToIfSingleLink>,Set<? extends AbstractIfToIfSingleLink>> getPortAssociationLinksMap(
            final DeviceSerial deviceSerial, final Set<PortAssociationType> types) {
        Map<Class<? extends AbstractIfToIfSingleLink>,Set<? extends AbstractIfToIfSingleLink>> linksMap = new HashMap<>();
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        Set<String> selectedInterfaceNames = (deviceSettings != null ?
                deviceSettings.getSelectedInterfaceNames() : Collections.<String>emptySet());
        // With no router model, VLAN and aggregate links are skipped, but tunnels are still
        // considered below.
        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        if (rmm != null) {
            InterfaceInfoMap interfaceInfoMap = rmm.getInterfaceInfoMap();
            InterfaceConfiguration l2Config = rmm.getInterfaceConfiguration();
            if (l2Config != null) {
                // Collects member ports of trunking layer-3 interfaces so the layer-2 pass below
                // gives them no VLAN edges of their own. It is filled only when AGGREGATED_PORT is
                // requested, so a VLAN_MEMBER-only call excludes no members.
                Set<InterfaceInfoV3> portChannelPhysicalPorts = new HashSet<>();
                for (Map.Entry<Integer, InterfaceInfoV3> entry : l2Config.getLayer3InterfaceMap().entrySet()) {
                    InterfaceInfoV3 l3InterfaceInfo = entry.getValue();
                    String interfaceName = l3InterfaceInfo.getInterfaceName();
                    if (!selectedInterfaceNames.contains(interfaceName)) {
                        continue;
                    }
                    Integer ifIndex = l3InterfaceInfo.getIfIndex();
                    InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                    // A trunking layer-3 interface gets VLAN edges from itself, plus aggregate
                    // links to each of its members.
                    if (l2Config.isTrunking(ifIndex)) {
                        if (types.contains(PortAssociationType.VLAN_MEMBER)) {
                            for (Vlan vlan : l2Config.getVlanFromIfIndex(ifIndex)) {
                                VlanMemberEdge vlanEdge = createVlanMemberEdge(interfaceId, vlan, interfaceInfoMap);
                                if (vlanEdge != null) {
                                    Set<VlanMemberEdge> vlanEdges =
                                            (Set<VlanMemberEdge>) TopologyUtils.getLinksTypeSet(PortAssociationType.VLAN_MEMBER.getEdgeClass(), linksMap);
                                    vlanEdges.add(vlanEdge);
                                }
                            }
                        }
                        if (types.contains(PortAssociationType.AGGREGATED_PORT)) {
                            for (InterfaceInfoV3 interfaceInfoL2 : l2Config.getMembershipForL3IfIndex(ifIndex)) {
                                int physicalPortIfIndex = interfaceInfoL2.getIfIndex();
                                // Recorded before the selection check, so members that are not
                                // selected are still kept out of the layer-2 VLAN pass.
                                portChannelPhysicalPorts.add(interfaceInfoL2);
                                // interfaceName is reused for the member's name; the layer-3
                                // interface is already held in interfaceId.
                                interfaceName = interfaceInfoL2.getInterfaceName();
                                if (!selectedInterfaceNames.contains(interfaceName)) {
                                    continue;
                                }
                                InterfaceId portChannelMemberId = new InterfaceId(deviceSerial, interfaceName);
                                AggregatePortMemberLink aggregatePortMemberLink =
                                        new AggregatePortMemberLink(interfaceId, portChannelMemberId);
                                // Whether the member's own ifIndex is a subinterface picks the
                                // subinterface tooltip or the port-channel tooltip.
                                if (l2Config.isSubinterface(physicalPortIfIndex)) {
                                    aggregatePortMemberLink.setToolTip(getSubinterfaceMemberLinkTooltip(interfaceId, portChannelMemberId));
                                } else {
                                    aggregatePortMemberLink.setToolTip(getPortChannelMemberLinkTooltip(interfaceId, portChannelMemberId));
                                }

                                Set<AggregatePortMemberLink> aggregatePortMemberLinks =
                                        (Set<AggregatePortMemberLink>) TopologyUtils.getLinksTypeSet(
                                                AggregatePortMemberLink.class, linksMap);
                                aggregatePortMemberLinks.add(aggregatePortMemberLink);
                            }
                        }
                    } else {
                        // A non-trunking interface yields links only when it is a subinterface
                        // parent, and then only to members that are themselves subinterfaces.
                        if (types.contains(PortAssociationType.AGGREGATED_PORT)) {
                            if (l2Config.isSubinterfaceParent(ifIndex)) {
                                for (InterfaceInfoV3 l2InterfaceInfo : l2Config.getMembershipForL3IfIndex(ifIndex)) {
                                    int subinterfaceIfIndex = l2InterfaceInfo.getIfIndex();
                                    if (l2Config.isSubinterface(subinterfaceIfIndex)) {
                                        interfaceName = l2InterfaceInfo.getInterfaceName();
                                        if (!selectedInterfaceNames.contains(interfaceName)) {
                                            continue;
                                        }
                                        InterfaceId subinterfaceId = new InterfaceId(deviceSerial, interfaceName);
                                        AggregatePortMemberLink aggregatePortMemberLink =
                                                new AggregatePortMemberLink(interfaceId, subinterfaceId);
                                        aggregatePortMemberLink.setToolTip(
                                                getSubinterfaceMemberLinkTooltip(interfaceId, subinterfaceId));

                                        Set<AggregatePortMemberLink> aggregatePortMemberLinks =
                                                (Set<AggregatePortMemberLink>) TopologyUtils.getLinksTypeSet(AggregatePortMemberLink.class, linksMap);
                                        aggregatePortMemberLinks.add(aggregatePortMemberLink);
                                    }
                                }
                            }
                        }
                    }
                }
                // Second pass over layer-2 ports: a selected trunking port that is not a recorded
                // aggregate member gets VLAN edges from the port itself.
                if (types.contains(PortAssociationType.VLAN_MEMBER)) {
                    for (Map.Entry<Integer, InterfaceInfoV3> entry : l2Config.getLayer2InterfaceMap().entrySet()) {
                        InterfaceInfoV3 l2InterfaceInfo = entry.getValue();
                        String interfaceName = l2InterfaceInfo.getInterfaceName();
                        if (!selectedInterfaceNames.contains(interfaceName)) {
                            continue;
                        }
                        Integer ifIndex = l2InterfaceInfo.getIfIndex();
                        if (!portChannelPhysicalPorts.contains(l2InterfaceInfo)
                                && l2Config.isTrunking(ifIndex)) {
                            InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                            for (Vlan vlan : l2Config.getVlanFromIfIndex(ifIndex)) {
                                VlanMemberEdge vlanEdge = createVlanMemberEdge(interfaceId, vlan, interfaceInfoMap);
                                if (vlanEdge != null) {
                                    Set<VlanMemberEdge> vlanEdges =
                                            (Set<VlanMemberEdge>) TopologyUtils.getLinksTypeSet(PortAssociationType.VLAN_MEMBER.getEdgeClass(), linksMap);
                                    vlanEdges.add(vlanEdge);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Tunnels come from the cached config model, not the router model. Only selected
        // interfaces whose names contain "Tunnel" (case-sensitive) qualify, and each is linked to
        // every selected related interface.
        if (types.contains(PortAssociationType.TUNNEL)) {
            ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
            if (configModel != null) {
                Set<TunnelEdge> tunnelEdges = new LinkedHashSet<>();
                for (final String interfaceName : configModel.getInterfaceNames()) {
                    if (!selectedInterfaceNames.contains(interfaceName)
                            || !interfaceName.contains("Tunnel")) {
                        continue;
                    }
                    List<String> relatedInterfaceNames = configModel.getRelatedInterfaces(interfaceName);
                    for (String relatedName : relatedInterfaceNames) {
                        if (!selectedInterfaceNames.contains(relatedName)) {
                            continue;
                        }
                        InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                        InterfaceId otherInterfaceId = new InterfaceId(deviceSerial, relatedName);
                        // One edge per tunnel and related-interface pair, labelled and tooltipped
                        // with the tunnel's name.
                        TunnelEdge tunnelLink = TunnelEdge.newInstance(interfaceId, otherInterfaceId);
                        tunnelLink.setLabel(interfaceName);
                        tunnelLink.setToolTip(interfaceName);
                        tunnelEdges.add(tunnelLink);
                    }
                }
                // The tunnel set is stored directly and is present even when empty, as long as a
                // config model was cached.
                linksMap.put(TunnelEdge.class, tunnelEdges);
            }
        }
        return linksMap;
    }

    /**
     * Adds each built link to the per-device cache and, as an undirected edge between its two
     * interfaces, to every view. Old links are not removed first; redrawPortAssociationLinks does
     * that.
     */
    protected void addDevicePortAssociationLinks(final DeviceSerial deviceSerial, final Set<PortAssociationType> types) {
        Map<Class<? extends AbstractIfToIfSingleLink>,Set<? extends AbstractIfToIfSingleLink>> portAssociationLinksMap =
                getPortAssociationLinksMap(deviceSerial, types);
        for (Map.Entry<Class<? extends AbstractIfToIfSingleLink>,Set<? extends AbstractIfToIfSingleLink>> entry : portAssociationLinksMap.entrySet()) {
            Class<? extends AbstractIfToIfSingleLink> edgeClass = entry.getKey();
            Set<? extends AbstractIfToIfSingleLink> portAssociationLinks = entry.getValue();
        
            // The cache set is chosen by the class key of the built map.
            Set<AbstractIfToIfSingleLink> devicePortAssociationLinks =
                    getCachedInternalIfLinks(deviceSerial, edgeClass);
            for (AbstractIfToIfSingleLink portAssociationLink : portAssociationLinks) {
                devicePortAssociationLinks.add(portAssociationLink);
                for (T topology : topologies) {
                    topology.addUndirectedEdgeInvalidate(portAssociationLink,
                            portAssociationLink.getInterface1(), portAssociationLink.getInterface2());
                }
            }
        }
    }

    /**
     * For each type, drains the cached set for type.getEdgeClass() and removes each link from
     * every view; the set is left empty, ready for a fresh add.
     */
    protected void removeDevicePortAssociationLinks(final DeviceSerial deviceSerial, final Set<PortAssociationType> types) {
        for (PortAssociationType type : types) {
            Set<? extends AbstractIfToIfSingleLink> portAssociationLinks =
                    getCachedInternalIfLinks(deviceSerial, type.getEdgeClass());
            for (Iterator<? extends AbstractIfToIfSingleLink> iterator = portAssociationLinks.iterator(); iterator.hasNext(); ) {
                AbstractIfToIfSingleLink portAssociationLink = iterator.next();
                // Removing through the iterator empties the cached set while walking it, without a
                // ConcurrentModificationException.
                iterator.remove();
                for (T topology : topologies) {
                    topology.removeEdgeInvalidate(portAssociationLink);
                }
            }
        }
    }

    /**
     * Order matters: if the add ran first, the removal would drain the links just added to the
     * same cache sets.
     */
    protected void redrawPortAssociationLinks(final DeviceSerial deviceSerial, final Set<PortAssociationType> types) {
        removeDevicePortAssociationLinks(deviceSerial, types);
        addDevicePortAssociationLinks(deviceSerial, types);
    }

    /**
     * Goes through getTopologies, so a subclass override of that method changes which views are
     * repainted.
     */
    @Override
    public void repaint() {
        List<T> topologies = getTopologies();
        for (T topology : topologies) {
            topology.repaint();
        }
    }

    public void zoomIn() {
        for (T topology : topologies) {
            topology.zoomIn();
        }
    }

    public void zoomOut() {
        for (T topology : topologies) {
            topology.zoomOut();
        }
    }

    /**
     * The flag is set first; both listeners are then detached so no further events reach this
     * controller. The views and the link cache are left untouched.
     */
    public void shutdown() {
        this.shutdown = true;
        this.configModelCache.removeConfigModelCacheListener(this.configModelCacheListener);
        this.monitorModel.removeMonitorModelListener(this.monitorModelListener);
    }

    public boolean isShutdown() {
        return shutdown;
    }
    
    /**
     * Returns the device's serial string typed as Object.
     */
    private static Object serialStringForRemove(DeviceSerial deviceSerial) {
        return deviceSerial.getSerialString();
    }
        
    /**
     * Returns the device's serial string typed as Object, the same value as serialStringForRemove.
     */
    private static Object serialStringForAdd(DeviceSerial deviceSerial) {
        return deviceSerial.getSerialString();
    }
}
