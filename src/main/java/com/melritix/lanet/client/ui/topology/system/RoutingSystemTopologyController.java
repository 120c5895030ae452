/*
 * Draws routing data on a topology graph: per-device forwarding-table entries grouped by interface
 * and protocol become protocol links, default route links and terminal points, and routing
 * neighbor data becomes neighbor edges. Fetching (updateProtocolViewResults) caches results per
 * device, and drawing (displayProtocolViewResults) reads that cache and swaps the device's old
 * graph objects for new ones on the event thread. Monitor-model, config, group, filter and
 * forwarding-table listeners pick which devices to refetch or redraw; while this technology is
 * inactive, redraws are queued and run by performPendingOperations after technologySelected.
 * Neighbor-edge selection is mirrored between the graph and a selection context.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.core.topology.graph.link.RoutingLink;
import com.melritix.lanet.client.core.topology.graph.link.RoutingNeighborLink;
import com.melritix.lanet.client.core.topology.graph.node.RoutingTerminalPoint;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.EditGroupsResult;
import com.melritix.lanet.client.core.topology.groups.controller.command.result.SetGroupsCollapsedStateResult;
import com.melritix.lanet.client.core.topology.groups.model.event.EditGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SetGroupsCollapsedStateEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeGroupsEvent;
import com.melritix.lanet.client.core.topology.groups.model.event.SynchronizeMasterLayoutEvent;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.monitormodel.AbstractDeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeEvent;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.CollapsedStateGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.ISISRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDataEvent;
import com.melritix.lanet.commons.remote.dto.routing.RoutingDeviceDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborStatus;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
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
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The controller fills several listener roles itself: it is the ItemListener for graph item
 * selection (itemStateChanged), the ModelSubscriber that receives group model events through
 * update, and the GroupServiceChangeListener, which is why getModelSubscriber and
 * getGroupServiceChangeListener return this. Forwarding-table and route-filter callbacks are
 * hooked up in init.
 */
public class RoutingSystemTopologyController extends TechnologySystemTopologyController<RoutingSystemTopology>
        implements ForwardingTableEventListener, RouteFilterChangeListener, ItemListener, ModelSubscriber,
        GroupServiceChangeListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private final ClientServices services;
    private final SdfConfigManager configManager;
    private final DeferredInitializedEnhancedMonitorModelListener monitorModelListener;

    /**
     * Per-device refresh outcome written by the fetch callbacks: true after a failed or null
     * fetch, otherwise the isErrored flag of the returned results. A device with no entry counts
     * as errored in isForwardingTableRefreshErrored.
     */
    private final Map<DeviceSerial, Boolean> routingRefreshErrors;
    /**
     * Latest fetched results per device. displayProtocolViewResults draws from this cache, so a
     * redraw without a refetch reuses them; an entry is removed when a fetch fails or returns
     * null.
     */
    private final Map<DeviceSerial, RoutingProtocolFilteredResults> routingResults;
    /**
     * Links currently drawn for each device, keyed by device, then interface name ("Other" for the
     * pooled unselected interfaces), then protocol. clearRoutingLinks uses it to find what to take
     * off the graph; a second link put under the same three keys replaces the first in this map.
     */
    private final Map<DeviceSerial, Map<String, Map<RoutingProtocol, RoutingLink>>> routingLinkMap;
    /**
     * The default route link built for each device, or a null value when none was built; kept
     * apart from routingLinkMap and removed in clearRoutingLinks.
     */
    private final Map<DeviceSerial, RoutingLink> defaultRouteMap;
    /**
     * Last neighbor data received per device from the routing neighbor service; neighbor edges are
     * rebuilt from it whenever the device is redrawn.
     */
    private final Map<DeviceSerial, RoutingDeviceDto> deviceNeighborDataMap;
    /**
     * Holds the published set of selected neighbor edges, each named by its device serial and
     * neighbor id; RoutingNeighborSelectionListener applies changes in it to the graph.
     */
    private final BasicSelectionContext<Set<Pair<DeviceSerial, String>>> routingNeighborSelectionManager = new BasicSelectionContext<>();
    private final TopologySelectionListener topologySelectionListener;
    private final RoutingNeighborSelectionListener routingNeighborSelectionListener;
    /**
     * The neighbor-edge selection last applied to the graph. New selections are compared against
     * it to work out what to select and deselect, and TopologySelectionListener copies it as the
     * base for the next selection.
     */
    private Set<Pair<DeviceSerial, String>> currentSelection = new HashSet<>();

    /**
     * Terminal points added to the graph for each device, so clearRoutingLinks can remove them
     * before a redraw.
     */
    private final Map<DeviceSerial, List<RoutingTerminalPoint>> routingTerminalsMap;
    private final BasicSelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext;

    private RoutingDataListener dataListener;

    private boolean showProtocolLinks = true;
    private boolean showAdjacencyLinks = true;

    /**
     * Device of the interface at the source of the last selected item; set in itemStateChanged and
     * left unchanged when an item is deselected.
     */
    private DeviceSerial originDeviceSerial = null;
    /**
     * Owns the routing neighbor edges and their IP end points on the topology, with per-device
     * update and removal.
     */
    private final EdgesAndEndPointsManager<RoutingNeighborLink, RoutingNeighborIpEndPoint, RoutingSystemTopology> neighborEdgesAndEndPointsManager;

    /**
     * Devices waiting for a redraw or a refetch while this technology is not the active one. Null
     * means nothing is queued; performPendingOperations takes each set whole and resets the field
     * to null.
     */
    private volatile Set<DeviceSerial> pendingDisplayProtocolOperations = null;
    private volatile Set<DeviceSerial> pendingUpdateProtocolOperations = null;
    /**
     * Runs the delayed full-redraw tasks off the event thread; the latest task is kept in
     * delayedDisplayProtocolTask so a newer request can cancel it.
     */
    private final SerialExecutor delayedRefreshExecutor;
    private volatile FutureTask<Void> delayedDisplayProtocolTask = null;

    public RoutingSystemTopologyController(
            ClientServices services,
            RoutingSystemTopology topology,
            TechnologyTabSelectionManager technologySelectionManager,
            BasicSelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext) {
        super(topology, TechnologyType.ROUTING, technologySelectionManager);

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(technologySelectionManager);
        ValidationUtils.checkNull(forwardingTableSelectionContext, "forwardingTableSelectionContext is null");

        this.services = services;
        this.forwardingTableSelectionContext = forwardingTableSelectionContext;

        // STORE INFORMATION ABOUT THE DIFFERENT PROTOCOL LINKS
        this.routingLinkMap = new HashMap<>();
        // routingResults and routingRefreshErrors are the maps written from the AsyncCallback in
        // updateProtocolViewResults, and they are wrapped with Collections.synchronizedMap; the
        // other maps here are plain.
        this.routingResults = Collections.synchronizedMap(new HashMap<DeviceSerial, RoutingProtocolFilteredResults>());
        this.defaultRouteMap = new HashMap<>();
        this.deviceNeighborDataMap = new LinkedHashMap<>();
        this.routingTerminalsMap = new HashMap<>();
        this.routingRefreshErrors = Collections.synchronizedMap(new HashMap<DeviceSerial, Boolean>());

        this.configManager = services.getSdfConfigManager();
        this.monitorModelListener = new RoutingMonitorModelListener();
        this.topologySelectionListener = new TopologySelectionListener();
        this.routingNeighborSelectionListener = new RoutingNeighborSelectionListener();
        this.dataListener = new ControllerRoutingNeighborListener();
        this.delayedRefreshExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " DelayedRefreshExecutor");
        this.neighborEdgesAndEndPointsManager = new EdgesAndEndPointsManager<>(RoutingNeighborIpEndPoint.class, getTopology());
    }

    private void logTechnologyTopologyDebuggingMessage(Supplier<String> message) {
    }

    @Override
    DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener() {
        return this.monitorModelListener;
    }

    @Override
    ConfigModelCacheListener getConfigModelCacheListener() {
        return null;
    }

    @Override
    ModelSubscriber getModelSubscriber() {
        return this;
    }

    @Override
    GroupServiceChangeListener getGroupServiceChangeListener() {
        return this;
    }

    /**
     * Wires the controller to its sources: config changes, graph selection (both this and
     * topologySelectionListener), forwarding-table selection, forwarding-table and route-filter
     * changes, and the neighbor selection context. The routing neighbor service is not subscribed
     * here; activateListener and setShowAdjacencyLinks do that.
     */
    @Override
    public void init() {
        SdfConfigListener configListener = new ConfigListener();
        this.configManager.addSdfConfigListener(configListener);
        getTopology().addSelectionListener(this);
        getTopology().addSelectionListener(this.topologySelectionListener);

        this.forwardingTableSelectionContext.addSelectionListener(new RoutingSystemTopologySelectionChangedListener(this.forwardingTableSelectionContext));
        this.services.getForwardingTableManager().addForwardingTableListener(this);
        this.services.getRouteFilterSettingsManager().addRouteFilterChangeListener(this);
        this.routingNeighborSelectionManager.addSelectionListener(this.routingNeighborSelectionListener);
    }

    /**
     * Subscribes to the routing neighbor service only while adjacency links are shown; with them
     * hidden, no neighbor data arrives until setShowAdjacencyLinks(true) adds the listener.
     */
    public void activateListener() {
        if (this.showAdjacencyLinks) {
            this.services.getRoutingNeighborService().addListener(this.dataListener);
        }
    }

    /**
     * Stores the flag at once, then redraws on the event thread: with links shown every known
     * device is refetched, otherwise each device's protocol links, default route and terminal
     * points are cleared. The inner runnable is queued only when the outer one runs, so the work
     * lands behind anything queued before that point. The runnables read the parameter, not the
     * field, so they act on the value passed to this call.
     */
    public void setShowProtocolLinks(boolean showProtocolLinks) {
        this.showProtocolLinks = showProtocolLinks;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        for (DeviceSerial serial : getCommonModelView().getAllDeviceSerials()) {
                            if (showProtocolLinks) {
                                RoutingSystemTopologyController.this.updateProtocolViewResults(serial);
                            } else {
                                RoutingSystemTopologyController.this.clearRoutingLinks(serial, false);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same two-step posting as setShowProtocolLinks. Hiding removes every neighbor edge
     * and unsubscribes from the routing neighbor service; showing only resubscribes, so edges come
     * back as new neighbor data is fired or as devices are redrawn from the data kept in
     * deviceNeighborDataMap.
     */
    public void setShowAdjacencyLinks(boolean showAdjacencyLinks) {
        this.showAdjacencyLinks = showAdjacencyLinks;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!showAdjacencyLinks) {
                            RoutingSystemTopologyController.this.clearAllRoutingNeighborLinks();
                            RoutingSystemTopologyController.this.services.getRoutingNeighborService().removeListener(RoutingSystemTopologyController.this.dataListener);
                        } else {
                            RoutingSystemTopologyController.this.services.getRoutingNeighborService().addListener(RoutingSystemTopologyController.this.dataListener);
                        }
                    }
                });
            }
        });
    }

    /**
     * The pushed results are not used; the device is refetched through
     * getForwardingTableEntriesByProtocol so the drawn links come from entries grouped by
     * interface and protocol under the current filter settings.
     */
    @Override
    public void forwardingTableChanged(DeviceSerial serial, FullForwardingTableResults results) {
        this.updateProtocolViewResults(serial);
    }

    /**
     * The filter settings are sent with every fetch, so a filter change refetches every device.
     */
    @Override
    public void routeFilterChanged(RouteFilterChangeEvent e) {
        this.updateProtocolViewResults();
    }

    public void updateProtocolViewResults() {
        for (DeviceSerial serial : this.getCommonModelView().getAllDeviceSerials()) {
            this.updateProtocolViewResults(serial);
        }
    }

    /**
     * Fetches one device's forwarding entries grouped by interface and protocol. Devices with no
     * NodeId or marked monitor-only are skipped and keep whatever is drawn. On success the results
     * are cached and the device is redrawn on the event thread; on failure or a null result the
     * device is marked errored and its cached results dropped with no redraw here, so its drawn
     * links stay until the device is next displayed, when the missing results clear them.
     */
    private void updateProtocolViewResults(DeviceSerial serial) {
        NodeId nodeIdForDevice = this.services.getSdfConfigManager().getNodeIdForDevice(serial);
        boolean isConfigured = !this.configManager.isMonitorOnlyDevice(serial);
        if (nodeIdForDevice != null && isConfigured) {
            this.services.getForwardingTableManager().getForwardingTableEntriesByProtocol(nodeIdForDevice, serial, this.services.getRouteFilterSettingsManager().getFilterSettings(), new AsyncCallback<RoutingProtocolFilteredResults>() {
                @Override
                public void onSuccess(RoutingProtocolFilteredResults results) {
                    if (results == null) {
                        RoutingSystemTopologyController.LOGGER.warn("Null routing result");
                        RoutingSystemTopologyController.this.routingRefreshErrors.put(serial, true);
                        RoutingSystemTopologyController.this.routingResults.remove(serial);
                        return;
                    }
                    // Errored results are still cached; displayProtocolViewResults then clears the
                    // device's protocol links instead of drawing from them.
                    RoutingSystemTopologyController.this.routingRefreshErrors.put(serial, results.isErrored());
                    RoutingSystemTopologyController.this.routingResults.put(serial, results);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            RoutingSystemTopologyController.this.displayProtocolViewResults(false, serial);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    RoutingSystemTopologyController.LOGGER.error("Error retrieving protocol results", t);
                    RoutingSystemTopologyController.this.routingRefreshErrors.put(serial, true);
                    RoutingSystemTopologyController.this.routingResults.remove(serial);
                }
            });
        }
    }

    /**
     * Redraws every device from cached results without refetching; the delayed task posts this
     * after a group collapse.
     */
    public void refreshProtocolView() {
        for (DeviceSerial serial : this.getCommonModelView().getAllDeviceSerials()) {
            this.displayProtocolViewResults(false, serial);
        }
    }

    /**
     * Rebuilds one device's routing drawing from cached results. Neighbor edges are refreshed
     * first, whatever the protocol-link flag. Graph changes are collected into terminalPoints and
     * routingLinks here and applied in one runnable on the event thread. Missing or errored
     * results clear the device's protocol links; with protocol links hidden the method returns
     * after the neighbor step and leaves the graph's protocol links as they are.
     */
    private void displayProtocolViewResults(DeviceSerial serial) {
        this.updateAndDisplayRoutingNeighborLinksForDevice(serial);
        final RoutingProtocolFilteredResults results = this.routingResults.get(serial);
        if (results == null || results.isErrored()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    RoutingSystemTopologyController.this.clearRoutingLinks(serial, false);
                }
            });
            return;
        }
        if (!this.showProtocolLinks) {
            return;
        }
        final RouteFilterSettings filterSettings = this.services.getRouteFilterSettingsManager().getFilterSettings();
        final boolean isDisplayDefaultRoute = filterSettings.isShowDefaultRoute();
        DeviceSettings deviceSettings = this.configManager.getDeviceSettings(serial);
        if (deviceSettings == null) {
            LOGGER.error("deviceSettings is null");
            return;
        }
        // When the device belongs to a collapsed group, links start at the group instead of at an
        // interface, and no terminal points or "Other" links are drawn for it. group stays null
        // when no group id is found.
        final boolean shouldEndpointBeGroup = this.getCommonModelView().hasCollapsedGroup(serial);
        CollapsedTopologyGroup tempGroup = null;
        if (shouldEndpointBeGroup) {
            GroupIdentifier groupId = this.getCommonModelView().getAssociatedGroupId(serial);
            if (groupId != null) {
                tempGroup = this.getCommonModelView().getCollapsedTopologyGroup(groupId);
            }
        }
        final CollapsedTopologyGroup group = tempGroup;
        final List<RoutingTerminalPoint> terminalPoints = new ArrayList<RoutingTerminalPoint>();
        final List<RoutingLinkIdentifier> routingLinks = new ArrayList<RoutingLinkIdentifier>();
        Set<String> selectedInterfaces = deviceSettings.getSelectedInterfaceNames();
        Map<RoutingProtocol, List<FullForwardingTableEntry>> otherInterfaceProtocolForwardingTableMap = new HashMap<RoutingProtocol, List<FullForwardingTableEntry>>();
        for (Map.Entry<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> entry : results.getForwardingTableEntries().entrySet()) {
            String interfaceName = entry.getKey().getFirst();
            final RoutingProtocol routingProtocol = entry.getKey().getSecond();
            final List<FullForwardingTableEntry> entryListForForwardingTableEntry = entry.getValue();
            boolean isOtherInterface = !selectedInterfaces.contains(interfaceName);
            int linkCount = entryListForForwardingTableEntry.size();
            // An interface-protocol pair with no entries draws nothing, pooled or not.
            if (linkCount == 0) continue;
            // Entries on interfaces not selected in the device settings are drawn once per
            // protocol on the "Other" interface. The entries of all such interfaces are combined
            // per protocol, so the count is a sum. For example, OSPF with 3 entries on one
            // unselected interface and 5 on another gives an "Other" link of 8.
            if (isOtherInterface) {
                List<FullForwardingTableEntry> otherEntries = otherInterfaceProtocolForwardingTableMap.get(routingProtocol);
                if (otherEntries == null) {
                    otherEntries = new ArrayList<FullForwardingTableEntry>();
                    otherInterfaceProtocolForwardingTableMap.put(routingProtocol, otherEntries);
                }
                otherEntries.addAll(entryListForForwardingTableEntry);
                continue;
            }
            InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
            // Selected interfaces that the model view does not know are skipped entirely.
            if (!this.getCommonModelView().hasInterface(interfaceId)) continue;
            // The far end depends on the interface's subnet: no subnet gives a terminal point
            // labelled with the protocol's short name; a subnet associated with merged-cloud GNOs
            // gives one link per GNO; otherwise the link goes to the subnet itself. For example, a
            // subnet in two merged clouds yields two graph links that share one RoutingLink
            // object.
            Ipv4Subnet subnet = this.getCommonModelView().getAssociatedSubnet(interfaceId);
            boolean isSubnetInMergedCloudGno = false;
            Set<GenericNetworkObjectId> mergedCloudIds = null;
            if (subnet != null) {
                isSubnetInMergedCloudGno = this.getCommonModelView().hasAssociatedGno(subnet);
                if (isSubnetInMergedCloudGno) {
                    mergedCloudIds = this.getCommonModelView().getAssociatedGnos(subnet);
                }
            }
            final RoutingLink routingLink = RoutingLink.newInstance(routingProtocol, linkCount, interfaceId);
            routingLink.setToolTip(this.makeForwardingEntryConnectorTooltip(routingProtocol, entryListForForwardingTableEntry));
            if (subnet == null) {
                RoutingTerminalPoint terminalPoint = new RoutingTerminalPoint(interfaceId, routingProtocol.getShortDisplayName(), routingProtocol);
                terminalPoints.add(terminalPoint);

                if (!shouldEndpointBeGroup) {
                    routingLinks.add(new RoutingLinkIdentifier(interfaceId, terminalPoint, routingLink, interfaceName));
                }
                continue;
            }
            if (shouldEndpointBeGroup) {
                if (isSubnetInMergedCloudGno && mergedCloudIds != null) {
                    for (GenericNetworkObjectId mergedCloudId : mergedCloudIds) {
                        routingLinks.add(new RoutingLinkIdentifier(group, mergedCloudId, routingLink, interfaceName));
                    }
                    continue;
                }
                // In the grouped case a plain subnet link is drawn only if the topology already
                // contains that subnet.
                if (!this.getTopology().containsSubnet(subnet)) continue;
                routingLinks.add(new RoutingLinkIdentifier(group, subnet, routingLink, interfaceName));
                continue;
            }
            if (isSubnetInMergedCloudGno && mergedCloudIds != null) {
                for (GenericNetworkObjectId mergedCloudId : mergedCloudIds) {
                    routingLinks.add(new RoutingLinkIdentifier(interfaceId, mergedCloudId, routingLink, interfaceName));
                }
                continue;
            }
            routingLinks.add(new RoutingLinkIdentifier(interfaceId, subnet, routingLink, interfaceName));
        }
        // One "Other" link and terminal point per pooled protocol, whose count is the pooled entry
        // total. The topology's existing "Other" interface id is reused when present; otherwise a
        // new InterfaceId is made for the device.
        for (Map.Entry<RoutingProtocol, List<FullForwardingTableEntry>> entry : otherInterfaceProtocolForwardingTableMap.entrySet()) {
            InterfaceId interfaceId = this.getTopology().getInterfaceId(serial, "Other");
            if (interfaceId == null) {
                interfaceId = new InterfaceId(serial, "Other");
            }
            if (!shouldEndpointBeGroup) {
                RoutingProtocol routingProtocol = entry.getKey();
                RoutingLink routingLink = RoutingLink.newInstance(routingProtocol, entry.getValue().size(), interfaceId);
                routingLink.setToolTip(this.makeForwardingEntryConnectorTooltip(routingProtocol, entry.getValue()));
                RoutingTerminalPoint terminalPoint = new RoutingTerminalPoint(interfaceId, routingProtocol.getShortDisplayName(), routingProtocol);
                terminalPoints.add(terminalPoint);
                routingLinks.add(new RoutingLinkIdentifier(interfaceId, terminalPoint, routingLink, "Other"));
            }
        }
        RoutingLink defaultRouteLink = null;
        // The default route is drawn only when the filter settings ask for it and the results name
        // a next-hop interface. A selected interface that the topology knows gets the same far-end
        // rules as protocol links, with a "Default Route" terminal point when it has no subnet; a
        // selected interface the topology does not know gets no default route link. An unselected
        // interface puts the default route on "Other".
        if (isDisplayDefaultRoute) {
            String outputInterfaceName = results.getDefaultNextHopInterfaceName();
            if (outputInterfaceName != null) {
                if (selectedInterfaces.contains(outputInterfaceName)) {
                    InterfaceId interfaceId = this.getTopology().getInterfaceId(serial, outputInterfaceName);
                    if (interfaceId != null) {
                        defaultRouteLink = RoutingLink.newDefaultRoutingLinkInstance(interfaceId);
                        defaultRouteLink.setToolTip(RoutingSystemTopologyController.makeDefaultRouteTooltip(results.getDefaultNextHop()));
                        Ipv4Subnet subnet = this.getCommonModelView().getAssociatedSubnet(interfaceId);
                        boolean isSubnetInMergedCloudGno = false;
                        Set<GenericNetworkObjectId> subnetGroupIds = null;
                        if (subnet != null) {
                            isSubnetInMergedCloudGno = this.getCommonModelView().hasAssociatedGno(subnet);
                            if (isSubnetInMergedCloudGno) {
                                subnetGroupIds = this.getCommonModelView().getAssociatedGnos(subnet);
                            }
                        }
                        if (subnet == null) {
                            RoutingTerminalPoint terminalPoint = new RoutingTerminalPoint(interfaceId, "Default Route", true);
                            terminalPoints.add(terminalPoint);

                            if (!shouldEndpointBeGroup) {
                                routingLinks.add(new RoutingLinkIdentifier(interfaceId, terminalPoint, defaultRouteLink, outputInterfaceName));
                            }
                        } else if (shouldEndpointBeGroup) {
                            if (isSubnetInMergedCloudGno && subnetGroupIds != null) {
                                for (GenericNetworkObjectId subnetGroupId : subnetGroupIds) {
                                    routingLinks.add(new RoutingLinkIdentifier(group, subnetGroupId, defaultRouteLink, outputInterfaceName));
                                }
                            } else if (this.getTopology().containsSubnet(subnet)) {
                                routingLinks.add(new RoutingLinkIdentifier(group, subnet, defaultRouteLink, outputInterfaceName));
                            }
                        } else if (isSubnetInMergedCloudGno && subnetGroupIds != null) {
                            for (GenericNetworkObjectId subnetGroupId : subnetGroupIds) {
                                routingLinks.add(new RoutingLinkIdentifier(interfaceId, subnetGroupId, defaultRouteLink, outputInterfaceName));
                            }
                        } else {
                            routingLinks.add(new RoutingLinkIdentifier(interfaceId, subnet, defaultRouteLink, outputInterfaceName));
                        }
                    }
                } else {
                    // The "Other" id is reused or created as for pooled protocol links, and the
                    // default route appears on it as a "Default Route" terminal point unless the
                    // device is grouped.
                    InterfaceId interfaceId = this.getTopology().getInterfaceId(serial, "Other");
                    if (interfaceId == null) {
                        interfaceId = new InterfaceId(serial, "Other");
                    }
                    defaultRouteLink = RoutingLink.newDefaultRoutingLinkInstance(interfaceId);
                    defaultRouteLink.setToolTip(RoutingSystemTopologyController.makeDefaultRouteTooltip(results.getDefaultNextHop()));
                    if (!shouldEndpointBeGroup) {
                        RoutingTerminalPoint terminalPoint = new RoutingTerminalPoint(interfaceId, "Default Route", true);
                        terminalPoints.add(terminalPoint);
                        routingLinks.add(new RoutingLinkIdentifier(interfaceId, terminalPoint, defaultRouteLink, "Other"));
                    }
                }
            }
        }
        final RoutingLink finalDefaultRouteLink = defaultRouteLink;
        // Applied on the event thread in this order: clearRoutingLinks empties the device's
        // entries in routingLinkMap, defaultRouteMap and routingTerminalsMap and takes those
        // objects off the graph, then the new objects are added and recorded. Reversing the order
        // would remove the links just added.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                RoutingSystemTopologyController.this.clearRoutingLinks(serial, false);
                if (!shouldEndpointBeGroup) {
                    for (RoutingTerminalPoint terminalPoint : terminalPoints) {
                        RoutingSystemTopologyController.this.addTerminalToMap(serial, terminalPoint);
                        RoutingSystemTopologyController.this.getTopology().addTerminalPoint(terminalPoint);
                    }
                }
                for (RoutingLinkIdentifier link : routingLinks) {
                    // Only links with a protocol are recorded in routingLinkMap; the default route
                    // link is recorded separately in defaultRouteMap below.
                    if (link.link.getRoutingProtocol() != null) {
                        RoutingSystemTopologyController.this.addLinkToMap(serial, link.interfaceName, link.link.getRoutingProtocol(), link.link);
                    }
                    RoutingSystemTopologyController.this.getTopology().addLink(link.sourceNode, link.destNode, link.link);
                }
                RoutingSystemTopologyController.this.defaultRouteMap.put(serial, finalDefaultRouteLink);
                RoutingSystemTopologyController.this.repaint();
            }
        });
    }

    /**
     * Chooses how a redraw runs. When this technology is inactive the device is queued for
     * performPendingOperations. When active, an immediate redraw handles just this device, while a
     * delayed one cancels the previous delayed task and submits a new one that redraws every
     * device after five seconds, whatever serial is. For example, an automatic collapse touching
     * three devices calls this three times in a row; the first two tasks are cancelled, leaving
     * one full redraw five seconds after the last call.
     */
    private void displayProtocolViewResults(boolean addDelay, final DeviceSerial serial) {
        if (this.isActiveTechnologyType()) {
            if (addDelay) {
                // cancel any pending delayed refresh task
                if (this.delayedDisplayProtocolTask != null) {
                    this.delayedDisplayProtocolTask.cancel(true);
                }
                // recreate and submit the task
                delayedDisplayProtocolTask = createDisplayProtocolResultsTask(addDelay);
                this.delayedRefreshExecutor.execute(delayedDisplayProtocolTask);
            } else {
                this.displayProtocolViewResults(serial);
            }
        } else {
            // if not the active technology type, queue the refresh operation
            queueDisplayDeviceProtocolResults(serial);
        }

    }

    /**
     * Returns true when the device has never been fetched or its last fetch was marked errored.
     * For example, a device whose fetch returned results with isErrored false gives false, and a
     * device not yet fetched gives true.
     */
    public boolean isForwardingTableRefreshErrored(DeviceSerial serial) {
        return this.routingRefreshErrors.containsKey(serial) == false
                || this.routingRefreshErrors.get(serial) == true;
    }

    /**
     * Builds an HTML tooltip: a header with the entry count and the protocol's short name, one
     * "network via next hop" line for each of the first ten entries, then "More..." when there are
     * more than ten. For example, 12 entries give the header, ten lines and "More...". Connected
     * routes show the next-hop interface; other protocols show the next-hop address, else the
     * interface, else "unknown".
     */
    private String makeForwardingEntryConnectorTooltip(RoutingProtocol routingProtocol, List<FullForwardingTableEntry> entries) {
        StringBuffer tooltipBuffer = new StringBuffer();

        tooltipBuffer.append("<html>");
        tooltipBuffer.append(entries.size());
        tooltipBuffer.append(" ");
        tooltipBuffer.append(RoutingProtocol.getShortDisplayNameForEnum(routingProtocol));
        tooltipBuffer.append(" Entries<br>");

        for (int i = 0; i < 10 && i < entries.size(); i++) {
            ForwardingTableEntry entry = entries.get(i);
            tooltipBuffer.append(entry.getNetwork().format());
            tooltipBuffer.append(" via ");
            if (routingProtocol == RoutingProtocol.CONNECTED) {
                tooltipBuffer.append(entry.getNextHopInterface());
            } else {
                Ipv4Address nextHopAddress = entry.getNextHopAddress();

                if (nextHopAddress != null) {
                    tooltipBuffer.append(nextHopAddress.format());
                } else if (entry.getNextHopInterface() != null) {
                    tooltipBuffer.append(entry.getNextHopInterface());
                } else {
                    tooltipBuffer.append("unknown");
                }
            }

            tooltipBuffer.append("<br>");
        }
        if (entries.size() > 10) {
            tooltipBuffer.append("More...");
        }
        tooltipBuffer.append("</html>");

        return tooltipBuffer.toString();
    }

    /**
     * Public static helper for the default route tooltip; nextHopAddress must be non-null, as
     * format is called on it directly.
     */
    public static String makeDefaultRouteTooltip(Ipv4Address nextHopAddress) {
        StringBuffer tooltipBuf = new StringBuffer();
        tooltipBuf.append("<html>");

        tooltipBuf.append("Default Route<br>");
        tooltipBuf.append("Default Next Hop: ");
        tooltipBuf.append(nextHopAddress.format());

        tooltipBuf.append("</html>");

        return tooltipBuf.toString();
    }

    /**
     * Records a link under device, interface name and protocol, creating the nested maps on first
     * use; an existing link under the same keys is replaced in the map but not taken off the graph
     * here.
     */
    private void addLinkToMap(DeviceSerial serial, String interfaceName, RoutingProtocol protocol, RoutingLink routingLink) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(protocol);

        Map<String, Map<RoutingProtocol, RoutingLink>> deviceLinks = this.routingLinkMap.get(serial);
        if (deviceLinks == null) {
            deviceLinks = new HashMap<String, Map<RoutingProtocol, RoutingLink>>();
        }

        Map<RoutingProtocol, RoutingLink> interfaceLinks = deviceLinks.get(interfaceName);

        if (interfaceLinks == null) {
            interfaceLinks = new HashMap<RoutingProtocol, RoutingLink>();
        }

        interfaceLinks.put(protocol, routingLink);
        deviceLinks.put(interfaceName, interfaceLinks);
        this.routingLinkMap.put(serial, deviceLinks);
    }

    /**
     * Appends to the device's terminal list, creating it on first use; clearRoutingLinks drops the
     * list whole.
     */
    private void addTerminalToMap(DeviceSerial serial, RoutingTerminalPoint terminalPoint) {
        List<RoutingTerminalPoint> deviceTerminals = this.routingTerminalsMap.get(serial);
        if (deviceTerminals == null) {
            deviceTerminals = new ArrayList<RoutingTerminalPoint>();
            this.routingTerminalsMap.put(serial, deviceTerminals);
        }

        deviceTerminals.add(terminalPoint);
    }

    /**
     * Takes every protocol link, the default route link and every terminal point recorded for the
     * device off the graph and forgets them, then repaints. A device with nothing recorded only
     * repaints. Neighbor edges are not touched here.
     */
    private void clearRoutingLinks(DeviceSerial serial, boolean isDeviceRemoval) {
        Map<String, Map<RoutingProtocol, RoutingLink>> deviceLinks = this.routingLinkMap.remove(serial);
        if (deviceLinks != null) {
            // iterate over a copy of the removed device links
            deviceLinks = new HashMap<String, Map<RoutingProtocol, RoutingLink>>(deviceLinks);
            for (Map<RoutingProtocol, RoutingLink> interfaceLinks : deviceLinks.values()) {
                for (RoutingLink link : interfaceLinks.values()) {
                    if (link != null) {
                        this.getTopology().removeLinkInvalidate(link);
                    }
                }
            }
        }

        RoutingLink defaultRoute = this.defaultRouteMap.remove(serial);
        if (defaultRoute != null) {
            this.getTopology().removeLinkInvalidate(defaultRoute);
        }

        // REMOVE ALL THE ROUTING TERMINAL POINTS
        List<RoutingTerminalPoint> deviceTerminals = this.routingTerminalsMap.remove(serial);
        if (deviceTerminals != null) {
            for (RoutingTerminalPoint terminal : deviceTerminals) {
                if (terminal != null) {
                    this.getTopology().removeTerminalPointInvalidate(terminal);
                }
            }
        }
        this.repaint();
    }

    /**
     * Removes the neighbor edges of all devices at once; called when adjacency links are hidden.
     */
    private void clearAllRoutingNeighborLinks() {
        this.neighborEdgesAndEndPointsManager.removeAllEdges();
    }

    private void clearDeviceRoutingNeighborLinks(DeviceSerial serial, boolean isDeviceRemoval) {
        this.neighborEdgesAndEndPointsManager.removeDeviceEdges(serial, isDeviceRemoval);

    }

    /**
     * Turns one device's neighbor data into edges, EIGRP first, then OSPF, then IS-IS. A poll
     * error for a protocol sets every neighbor of that protocol to ERROR in the DTO itself, which
     * is the object stored in deviceNeighborDataMap, so the status carries into later redraws. Any
     * exception is logged and the links added so far are returned, an empty list if it happens
     * before the first addAll.
     */
    private List<RoutingNeighborLink> createRoutingNeighborLinks(DeviceSerial serial, RoutingDeviceDto deviceDto) {
        List<RoutingNeighborLink> links = new ArrayList<RoutingNeighborLink>();
        try {
            List<EIGRPRoutingNeighborDto> eigrpNeighbors = deviceDto.getEIGRPNeighbors();
            if (deviceDto.isEigrpPollError()) {
                for (EIGRPRoutingNeighborDto eigrpDto : eigrpNeighbors) {
                    eigrpDto.setStatus(RoutingNeighborStatus.ERROR);
                }
            }
            List<OSPFRoutingNeighborDto> ospfNeighbors = deviceDto.getOSPFeighbors();
            if (deviceDto.isOspfPollError()) {
                for (OSPFRoutingNeighborDto ospfDto : ospfNeighbors) {
                    ospfDto.setStatus(RoutingNeighborStatus.ERROR);
                }
            }
            List<ISISRoutingNeighborDto> isisNeighbors = deviceDto.getISISNeighbors();
            if (deviceDto.isIsisPollError()) {
                for (ISISRoutingNeighborDto isisDto : isisNeighbors) {
                    isisDto.setStatus(RoutingNeighborStatus.ERROR);
                }
            }
            links.addAll(createRoutingNeighborLinks(serial, eigrpNeighbors));
            links.addAll(createRoutingNeighborLinks(serial, ospfNeighbors));
            links.addAll(createRoutingNeighborLinks(serial, isisNeighbors));
        } catch (Exception ex) {
            LOGGER.error("An error occured creating routing neighbor links returned from server", ex);
        }
        return links;
    }

    /**
     * Builds one edge per neighbor; a neighbor whose edge throws is logged, one whose edge is null
     * is skipped, and the rest still go through.
     */
    private List<RoutingNeighborLink> createRoutingNeighborLinks(DeviceSerial serial,
            List<? extends RoutingNeighborDto> dtos) {
        List<RoutingNeighborLink> segments = new ArrayList<RoutingNeighborLink>();
        for (RoutingNeighborDto neighbor : dtos) {
            neighbor.getRoutingProtocol();
            RoutingNeighborLink link = null;
            try {
                link = createRoutingNeighborLink(serial, neighbor);
            } catch (Exception e) {
                LOGGER.error("An error occurred while attempting to create routing neighbor links for "
                        + serial.getSerialString(), e);
            }
            if (link != null) {
                segments.add(link);
            }
        }
        return segments;
    }

    /**
     * Picks both ends of a neighbor edge. The local end is the device's collapsed group when it
     * has one; otherwise EIGRP looks up the neighbor's host address, preferring this device's
     * interface, and falls back to "Other" when nothing matches, while OSPF and IS-IS look up the
     * address in the config manager's device info for the DTO's serial and fall back to "Other"
     * when there is no device info. The far end is the object matching the neighbor address, or a
     * new RoutingNeighborIpEndPoint; an unparseable address yields no edge.
     */
    private RoutingNeighborLink createRoutingNeighborLink(DeviceSerial serial, RoutingNeighborDto dto) {
        Object endPoint1 = null;
        Object endPoint2 = null;
        if (getCommonModelView().hasCollapsedGroup(serial)) {
            GroupIdentifier groupId = getCommonModelView().getAssociatedGroupId(serial);
            endPoint1 = getCommonModelView().getCollapsedTopologyGroup(groupId);
        } else {
            switch (dto.getRoutingProtocol()) {
                case EIGRP:
                    endPoint1 = findTopologyObjectForString(serial, dto.getHostDeviceAddress());
                    if (endPoint1 == null) {
                        // no topology object for the host address: hook it to the "Other" cloud
                        endPoint1 = new InterfaceId(serial, "Other");
                    }
                    break;
                case OSPF:
                case IS_IS:
                    DeviceInfo info = configManager.getDeviceInfo(dto.getDeviceSerial());
                    if (info != null) {
                        endPoint1 = findDeviceForIpString(info.getAddress().format());
                    } else {
                        // no device info: hook the neighbor to the "Other" cloud
                        endPoint1 = new InterfaceId(serial, "Other");
                    }
                    break;
                default:
                    break;
            }
        }

        String destinationAddress = dto.getNeighborAddress();
        endPoint2 = findTopologyObjectForString(null, destinationAddress);
        if (endPoint2 == null) {
            try {
                endPoint2 = new RoutingNeighborIpEndPoint(IpAddress.parse(destinationAddress));
            } catch (ParseException pe) {
                LOGGER.warn("Unable to parse string '" + destinationAddress + "' to an IP address", pe);
                return null;
            }
        }
        // No edge joins two collapsed groups; the null returned here is dropped by the caller.
        if (endPoint1 instanceof CollapsedTopologyGroup && endPoint2 instanceof CollapsedTopologyGroup) {
            return null;
        }

        RoutingNeighborLink link = RoutingNeighborLink.newInstance(endPoint1, endPoint2, dto);
        link.setLabel(makeRoutingNeighborLabel(dto));
        link.setToolTip(makeRoutingNeighborToolTip(dto));

        return link;

    }

    /**
     * Maps an address string to a graph object, trying in order: a GNO associated with the address
     * (the first one returned), an interface with that address, then a device with that address. A
     * matched interface or device is replaced by its collapsed group when it has one; a device
     * without a group is reached through its "Other" interface. If anything in the lookup throws,
     * the string is compared exactly with GNO labels and the first match wins. Null or empty
     * input, or no match, gives null.
     */
    private Object findTopologyObjectForString(DeviceSerial deviceSerial, String destinationIpAsString) {
        if (destinationIpAsString == null || destinationIpAsString.isEmpty()) {
            return null;
        }
        // FIRST ASSUME THIS IS AN IP ADDRESS AND TRY TO MATCH THE GNO,
        // INTERFACE OR DEVICE THIS MAPS TO
        Object destinationObject = null;
        try {
            String formattedAddress = destinationIpAsString;
            Ipv4Address ipv4Address = new Ipv4Address(formattedAddress);
            if (this.getCommonModelView().hasAssociatedGno(ipv4Address)) {
                Set<GenericNetworkObjectId> gnoIds = this.getCommonModelView().getAssociatedGnos(ipv4Address);
                if (gnoIds != null && !gnoIds.isEmpty()) {
                    destinationObject = gnoIds.iterator().next();
                }
            } else if (this.getCommonModelView().hasInterface(ipv4Address)) {
                Set<InterfaceId> interfaceIds = this.getCommonModelView().getAssociatedInterfaces(ipv4Address);
                InterfaceId interfaceId = null;
                // With a serial, the first interface belonging to that device wins; if none does,
                // the loop takes the last one it reaches. For example, interfaces on R1, R2 and R3
                // in iteration order give R2's interface for serial R2 and R3's for serial R5.
                // Without a serial the first interface is used.
                if (deviceSerial != null) {
                    // prefer an interface of the originating router, else take the last one
                    for (Iterator<InterfaceId> iterator = interfaceIds.iterator(); iterator.hasNext(); ) {
                        InterfaceId ifId = iterator.next();
                        if (ifId.getDeviceSerial().equals(deviceSerial) || !iterator.hasNext()) {
                            interfaceId = ifId;
                            break;
                        }
                    }
                } else {
                    interfaceId = interfaceIds.iterator().next();
                }
                if (interfaceId != null) {
                    DeviceSerial serial = interfaceId.getDeviceSerial();
                    if (getCommonModelView().hasCollapsedGroup(serial)) {
                        GroupIdentifier groupId = getCommonModelView().getAssociatedGroupId(serial);
                        destinationObject = getCommonModelView().getCollapsedTopologyGroup(groupId);
                    } else {
                        destinationObject = interfaceId;
                    }
                }
            } else if (this.getCommonModelView().hasDevice(ipv4Address)) {
                DeviceSerial serial = getCommonModelView().getAssociatedDeviceSerial(ipv4Address);
                if (getCommonModelView().hasCollapsedGroup(serial)) {
                    GroupIdentifier groupId = getCommonModelView().getAssociatedGroupId(serial);
                    destinationObject = getCommonModelView().getCollapsedTopologyGroup(groupId);
                } else {
                    // known device: connect to its "Other" cloud through a placeholder interface
                    destinationObject = new InterfaceId(serial, "Other");
                }
            }
        } catch (Exception e) {
            // if this fails, look for a GNO with this label
            Collection<GenericNetworkObject> gnos = this.configManager.getGenericNetworkObjects();
            for (GenericNetworkObject gno : gnos) {
                if (gno.getLabel().equals(destinationIpAsString)) {
                    destinationObject = gno.getId();
                    break;
                }
            }
        }
        return destinationObject;

    }

    /**
     * Works like findTopologyObjectForString but matches only devices: a known device gives its
     * collapsed group or its "Other" interface, and an address with no device gives null. The
     * GNO-label fallback applies only when the lookup throws.
     */
    private Object findDeviceForIpString(String deviceIpString) {
        if (deviceIpString == null || deviceIpString.isEmpty()) {
            return null;
        }
        // FIRST ASSUME THIS IS AN IP ADDRESS AND TRY TO MATCH THE DEVICE
        // THIS MAPS TO
        Object destinationObject = null;
        try {
            String formattedAddress = deviceIpString;
            Ipv4Address ipv4Address = new Ipv4Address(formattedAddress);
            if (this.getCommonModelView().hasDevice(ipv4Address)) {
                DeviceSerial serial = getCommonModelView().getAssociatedDeviceSerial(ipv4Address);
                if (getCommonModelView().hasCollapsedGroup(serial)) {
                    GroupIdentifier groupId = getCommonModelView().getAssociatedGroupId(serial);
                    destinationObject = getCommonModelView().getCollapsedTopologyGroup(groupId);
                } else {
                    // known device: connect to its "Other" cloud through a placeholder interface
                    destinationObject = new InterfaceId(serial, "Other");
                }
            }
        } catch (Exception e) {
            // if this fails, look for a GNO with this label
            Collection<GenericNetworkObject> gnos = this.configManager.getGenericNetworkObjects();
            for (GenericNetworkObject gno : gnos) {
                if (gno.getLabel().equals(deviceIpString)) {
                    destinationObject = gno.getId();
                    break;
                }
            }
        }
        return destinationObject;

    }

    /**
     * Labels a neighbor edge with its protocol's short display name.
     */
    private static String makeRoutingNeighborLabel(RoutingNeighborDto dto) {
        String label = dto.getRoutingProtocol().getShortDisplayName();
        label = dto.getRoutingProtocol().getShortDisplayName();
        return label;
    }

    private static String makeRoutingNeighborToolTip(RoutingNeighborDto dto) {
        String result = "";

        return result;
    }

    /**
     * Rebuilds the device's neighbor edges from stored neighbor data, or removes them when none is
     * stored; does nothing while adjacency links are hidden.
     */
    private void updateAndDisplayRoutingNeighborLinksForDevice(DeviceSerial deviceSerial) {
        if (showAdjacencyLinks) {
            RoutingDeviceDto deviceDto = this.deviceNeighborDataMap.get(deviceSerial);
            if (deviceDto != null) {
                // An OSPF poll error, like an EIGRP or IS-IS one, is marked ERROR on this device's
                // neighbors by createRoutingNeighborLinks as the edges are rebuilt.
                List<RoutingNeighborLink> routingNeighborLinks = createRoutingNeighborLinks(deviceSerial,
                        deviceDto);
                neighborEdgesAndEndPointsManager.updateDeviceEdges(deviceSerial, routingNeighborLinks);
            } else {
                neighborEdgesAndEndPointsManager.removeDeviceEdges(deviceSerial, false);
            }
        }
    }

    /**
     * Applies a selection change to the drawn neighbor edges, matching each edge by its device
     * serial and neighbor id. A pair in both sets ends up selected because the selected set is
     * checked first; edges named in neither set keep their state, and pairs with no drawn edge are
     * ignored.
     */
    public void selectOrRemoveRoutingNeighborLink(Set<Pair<DeviceSerial, String>> selectedLinks,
            Set<Pair<DeviceSerial, String>> unSelectedLinks) {
        ValidationUtils.checkNull(selectedLinks);
        ValidationUtils.checkNull(unSelectedLinks);
        Set<RoutingNeighborLink> neighborLinks = neighborEdgesAndEndPointsManager.getEdges();
        for (RoutingNeighborLink routingNeighborLink : neighborLinks) {
            DeviceSerial deviceSerial = routingNeighborLink.getRoutingNeighborData().getDeviceSerial();
            String id = routingNeighborLink.getRoutingNeighborData().getId();
            Pair<DeviceSerial, String> pair = ImmutablePair.makePair(deviceSerial, id);
            if (selectedLinks.contains(pair)) {
                getTopology().setEdgeSelected(routingNeighborLink, true);
            } else if (unSelectedLinks.contains(pair)) {
                getTopology().setEdgeSelected(routingNeighborLink, false);
            }
        }
    }

    public SelectionContext<ForwardingTableEntrySelection> getForwardingtableSelectionContext() {
        return this.forwardingTableSelectionContext;
    }

    /**
     * Translates a graph item event into a forwarding-table selection. Next-hop link events are
     * ignored and change nothing. Any other event publishes a selection: a protocol selection for
     * a selected routing link whose source is an interface (an OSPF link from interface Gi0/1
     * gives device, Gi0/1, OSPF), a default route selection for a selected default route link, and
     * a non-selection for deselection, links starting at a collapsed group, or other items.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object item = e.getItem();

        if (item instanceof NextHopLink) {
            return;
        }

        ForwardingTableEntrySelection selection = ForwardingTableEntrySelection.makeNonSelection();
        if (e.getStateChange() == ItemEvent.SELECTED) {
            edu.uci.ics.jung.graph.util.Pair<Object> endpoints = this.getTopology().getEndpoints(item);
            if (endpoints != null) {
                Object linkSource = endpoints.getFirst();
                // The origin device is recorded for any selected item whose source is an
                // interface, neighbor edges included; getSelectedDeviceSerial returns it.
                if (linkSource instanceof InterfaceId) {
                    InterfaceId sourceInterface = (InterfaceId) linkSource;
                    this.originDeviceSerial = sourceInterface.getDeviceSerial();

                    if (item instanceof RoutingLink) {
                        RoutingLink link = (RoutingLink) item;
                        if (link.isDefaultRoute()) {
                            selection = ForwardingTableEntrySelection.makeDefaultRouteSelection(this.originDeviceSerial);
                        } else {
                            selection = ForwardingTableEntrySelection.makeProtocolSelection(this.originDeviceSerial, sourceInterface.getInterfaceName(), link.getRoutingProtocol());
                        }
                    }
                }
            }
        }
        this.forwardingTableSelectionContext.select(selection);
    }

    public DeviceSerial getSelectedDeviceSerial() {
        return this.originDeviceSerial;
    }

    /**
     * Union of the members of all groups, in first-seen order with each device once; empty for
     * null or no groups.
     */
    private Set<DeviceSerial> getGroupDevices(Collection<Group2> groups) {
        if (groups == null || groups.isEmpty()) {
            return Collections.emptySet();
        }
        Set<DeviceSerial> groupDevices = new LinkedHashSet<DeviceSerial>();
        for (Group2 group : groups) {
            groupDevices.addAll(group.getMembers());
        }
        return groupDevices;
    }

    /**
     * Redraws devices affected by group model events. Collapse-state results redraw the members of
     * every updated group, delayed when the mode is AUTO, which through displayProtocolViewResults
     * ends as a single full redraw; group edits and synchronizations redraw every affected member
     * at once. Other events are ignored.
     */
    public void update(ModelEvent event) {
        if (event instanceof SetGroupsCollapsedStateEvent) {
            SetGroupsCollapsedStateEvent setGroupsCollapsedStateEvent = (SetGroupsCollapsedStateEvent) event;
            SetGroupsCollapsedStateResult result = setGroupsCollapsedStateEvent.getResult();
            GroupCollapseStateMode collapseStateMode = ((SetGroupsCollapsedStateEvent) event).getResult().getCollapseStateMode();
            Set<DeviceSerial> devicesToRefresh = getGroupDevices(result.getUpdatedGroupsMap().values());
            boolean addDelay = false;
            if (collapseStateMode == GroupCollapseStateMode.AUTO) {
                addDelay = true;
            }
            for (DeviceSerial deviceToRefresh : devicesToRefresh) {
                this.displayProtocolViewResults(addDelay, deviceToRefresh);
            }
        } else if (event instanceof EditGroupsEvent || event instanceof SynchronizeGroupsEvent || event instanceof SynchronizeMasterLayoutEvent) {
            // MAKE SURE TO UPDATE THE TOPOLOGY IF GROUPS ARE MODIFIED
            EditGroupsResult result;
            if (event instanceof EditGroupsEvent) {
                EditGroupsEvent editGroupsEvent = (EditGroupsEvent) event;
                result = editGroupsEvent.getResult();
            } else if (event instanceof SynchronizeGroupsEvent) {
                SynchronizeGroupsEvent synchronizedGroupsEvent = (SynchronizeGroupsEvent) event;
                result = synchronizedGroupsEvent.getEditGroupsResult();
            } else {
                SynchronizeMasterLayoutEvent synchronizeMasterLayoutEvent = (SynchronizeMasterLayoutEvent) event;
                result = synchronizeMasterLayoutEvent.getResult().getEditGroupsResult();
            }
            Set<DeviceSerial> devicesToRefresh = result.getAllAffectedDeviceMembers();
            for (DeviceSerial deviceToRefresh : devicesToRefresh) {
                this.displayProtocolViewResults(false, deviceToRefresh);
            }

        }
    }

    /**
     * A change made of exactly one collapsed-state operation redraws the affected members, delayed
     * in AUTO mode; if that one operation is not a CollapsedStateGroupChangeOp, nothing is
     * redrawn. Any other change redraws the affected members at once, but only when some device
     * changed its collapsed state. Group status events are ignored.
     */
    @Override
    public void groupSettingsChanged(GroupsChangedEvent event) {
        if (event.containsUpdateTypes(EnumSet.of(GroupChangeOp.Type.CHANGE_COLLAPSED_STATE)) && event.getGroupChangeOps().size() == 1) {
            GroupChangeOp groupChangeOp = event.getGroupChangeOps().get(0);
            if (groupChangeOp instanceof CollapsedStateGroupChangeOp) {
                CollapsedStateGroupChangeOp collapsedStateChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
                boolean addDelay = false;
                if (collapsedStateChangeOp.getCollapseStateMode() == GroupCollapseStateMode.AUTO) {
                    addDelay = true;
                }

                for (DeviceSerial deviceToRefresh : event.getAllAffectedDeviceMembers()) {
                    this.displayProtocolViewResults(addDelay, deviceToRefresh);
                }
            }
        } else if (event.haveAnyDevicesChangedCollapsedState()) {
            for (DeviceSerial deviceToRefresh : event.getAllAffectedDeviceMembers()) {
                this.displayProtocolViewResults(false, deviceToRefresh);
            }
        }

    }

    @Override
    public void groupStatusChanged(GroupStatusChangedEvent event) {
    }

    /**
     * Receives neighbor data from the routing neighbor service as device and data pairs. A null
     * data entry drops the device's stored data and edges; otherwise the data is stored and the
     * edges rebuilt when adjacency links are shown. An exception while rebuilding one device is
     * logged, so the rest of the event is still processed.
     */
    private class ControllerRoutingNeighborListener implements RoutingDataListener {
        @Override
        public void dataFired(RoutingDataEvent event) {
            LOGGER.info("data fired: " + event);
            for (Pair<DeviceSerial, RoutingDeviceDto> data : event.getData()) {
                DeviceSerial serial = data.getFirst();
                RoutingDeviceDto dto = data.getSecond();
                if (dto == null) {
                    deviceNeighborDataMap.remove(serial);
                    neighborEdgesAndEndPointsManager.removeDeviceEdges(serial, false);
                } else {
                    deviceNeighborDataMap.put(serial, dto);
                    if (showAdjacencyLinks) {
                        try {
                            updateAndDisplayRoutingNeighborLinksForDevice(serial);
                        } catch (Exception e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }
        }
    }

    private class RoutingMonitorModelListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {
        /**
         * A new router is fetched here only while protocol links are shown; otherwise its first
         * fetch comes from a later trigger such as setShowProtocolLinks(true) or a
         * forwarding-table change.
         */
        @Override
        public void routerAdded(RouterMonitorModel router) {
            super.routerAdded(router);
            final DeviceSerial serial = router.getDeviceInfo().getSerial();
            if (RoutingSystemTopologyController.this.showProtocolLinks) {
                RoutingSystemTopologyController.this.updateProtocolViewResults(serial);
            }
        }

        /**
         * A removed router loses its protocol links, default route, terminal points, neighbor
         * edges and stored neighbor data.
         */
        @Override
        public void routerRemoved(DeviceSerial serial) {
            super.routerRemoved(serial);

            RoutingSystemTopologyController.this.clearRoutingLinks(serial, true);
            RoutingSystemTopologyController.this.neighborEdgesAndEndPointsManager.removeDeviceEdges(serial, true);
            RoutingSystemTopologyController.this.deviceNeighborDataMap.remove(serial);
        }

        @Override
        public void deviceRefreshed(RouterMonitorModel device) {
        }

        /**
         * Interface changes redraw from cached results without refetching; with protocol links
         * hidden nothing is redrawn, neighbor edges included.
         */
        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
            if (RoutingSystemTopologyController.this.showProtocolLinks) {
                RoutingSystemTopologyController.this.displayProtocolViewResults(false, serial);
            }
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
            if (RoutingSystemTopologyController.this.showProtocolLinks) {
                RoutingSystemTopologyController.this.displayProtocolViewResults(false, serial);
            }
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
        }

        private Object routerSerialString(RouterMonitorModel router) {
            return router.getSerialString();
        }

        private Object deviceSerialString(RouterMonitorModel device) {
            return device.getSerialString();
        }
    }

    /**
     * One planned graph link built in displayProtocolViewResults: its two end objects, the link,
     * and the interface name used as the routingLinkMap key. All four are required; a null one
     * throws IllegalArgumentException while the plan is being built, before anything on the graph
     * changes.
     */
    private class RoutingLinkIdentifier {
        public Object sourceNode;
        public Object destNode;
        public RoutingLink link;
        public String interfaceName;

        public RoutingLinkIdentifier(Object sourceNode, Object destNode, RoutingLink link, String interfaceName) {
            if (sourceNode == null) {
                throw new IllegalArgumentException("sourceNode is null");
            }
            if (destNode == null) {
                throw new IllegalArgumentException("destNode is null");
            }
            if (link == null) {
                throw new IllegalArgumentException("link is null");
            }
            if (interfaceName == null) {
                throw new IllegalArgumentException("interfaceName is null");
            }

            this.sourceNode = sourceNode;
            this.destNode = destNode;
            this.link = link;
            this.interfaceName = interfaceName;
        }
    }

    /**
     * Only the routing neighbor listener is removed here.
     */
    public void shutdown() {
        this.services.getRoutingNeighborService().removeListener(this.dataListener);
    }

    /**
     * Turns a change on a neighbor edge into a new selection set: the current selection with the
     * edge's device and id pair added or removed, published as an immutable set through
     * routingNeighborSelectionManager. Items other than neighbor edges are ignored. The graph
     * itself is updated by RoutingNeighborSelectionListener when the published set reaches it.
     */
    private class TopologySelectionListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            Object item = e.getItem();
            Set<Pair<DeviceSerial, String>> set = null;
            if (item instanceof RoutingNeighborLink) {
                set = new HashSet<>(currentSelection);
                RoutingNeighborLink segment = (RoutingNeighborLink) item;
                DeviceSerial deviceSerial = segment.getRoutingNeighborData().getDeviceSerial();
                String id = segment.getRoutingNeighborData().getId();
                Pair<DeviceSerial, String> pair = new ImmutablePair<DeviceSerial, String>(deviceSerial, id);
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    set.add(pair);
                    routingNeighborSelectionManager.select(CollectionUtils.toImmutableSet(set));
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    set.remove(pair);
                    routingNeighborSelectionManager.select(CollectionUtils.toImmutableSet(set));
                }
            }
        }
    }

    /**
     * Applies each new published selection to the graph: pairs new to it are selected and pairs no
     * longer in it are deselected, then currentSelection is replaced in place. For example, going
     * from {a, b} to {b, c} selects c and deselects a. A selection equal to currentSelection does
     * nothing.
     */
    private class RoutingNeighborSelectionListener implements SelectionListener<Set<Pair<DeviceSerial, String>>> {
        public void selectionChanged(SelectionEvent<Set<Pair<DeviceSerial, String>>> event) {
            Set<Pair<DeviceSerial, String>> set = event.getNewSelection();
            if (currentSelection.equals(set)) {
                return;
            }
            Set<Pair<DeviceSerial, String>> addSet = CollectionUtils.setDifference(set, currentSelection);
            Set<Pair<DeviceSerial, String>> removeSet = CollectionUtils.setDifference(currentSelection, set);
            selectOrRemoveRoutingNeighborLink(addSet, removeSet);
            currentSelection.clear();
            currentSelection.addAll(set);
        }
    }

    // BASIC SELECTION METHODS
    public void addRoutingNeibhorLinkSelectionListener(SelectionListener<Set<Pair<DeviceSerial, String>>> selectionListener) {
        this.routingNeighborSelectionManager.addSelectionListener(selectionListener);
    }

    // BASIC SELECTION METHODS
    public void removeRoutingNeighborLinkSelectionListener(SelectionListener<Set<Pair<DeviceSerial, String>>> selectionListener) {
        this.routingNeighborSelectionManager.removeSelectionListener(selectionListener);
    }

    /**
     * Selects neighbor edges from outside the graph; the set replaces the whole selection and
     * reaches the graph through RoutingNeighborSelectionListener.
     */
    public void selectRoutingNeighborLink(Set<Pair<DeviceSerial, String>> segments) {
        ValidationUtils.checkNull(segments);
        this.routingNeighborSelectionManager.select(segments);
    }

    /**
     * Redraws devices whose links may point into merged-cloud GNOs when such GNOs are added,
     * changed or removed; a GNO's subnets are mapped to the devices whose interfaces sit on them.
     */
    private class ConfigListener extends SdfConfigAdapter {

        /**
         * Retrieve associated devices for subnets using the
         * cached InterfaceId-Bandwidth wrappers
         *
         * @param subnets the subnet to analyze
         * @return a set of matched devices
         */
        private Set<DeviceSerial> getAssociatedDevices(Collection<Ipv4Subnet> subnets) {
            Set<DeviceSerial> affectedDevices = new LinkedHashSet<DeviceSerial>();
            for (Ipv4Subnet subnet : subnets) {
                Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = getCommonModelView().getAssociatedInterfacesBw(subnet);
                for (InterfaceIdBandwidthWrapper ifIdBwWrapper : ifIdBwWrappers) {
                    DeviceSerial deviceSerial = ifIdBwWrapper.getInterfaceId().getDeviceSerial();
                    affectedDevices.add(deviceSerial);
                }
            }
            return affectedDevices;
        }

        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
            Set<DeviceSerial> devicesToRefresh = new LinkedHashSet<DeviceSerial>();
            switch (event.getType()) {
                case GENERIC_NETWORK_OBJECT_ADDED: {
                    GenericNetworkObject gno = event.getNewGenericNetworkObject();
                    if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty()) {
                        // GET THE CORRESPONDING SUBNETS FOR THIS GNO AND ADD
                        // THE DEVICES THAT
                        // ASSOCIATE WITH THE GNO
                        Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
                        Set<DeviceSerial> associatedDevices = getAssociatedDevices(gnoSubnets);
                        devicesToRefresh.addAll(associatedDevices);
                    }
                }
                break;
                // A change redraws devices on the old subnets when a GNO stops being a merged
                // cloud, on the new subnets when it becomes one, and on the subnets added or
                // removed when it stays one. For example, merged-cloud subnets going from {A, B}
                // to {B, C} redraw the devices on A and C but not those only on B. Changes between
                // two other types redraw nothing.
                case GENERIC_NETWORK_OBJECT_CHANGED: {
                    GenericNetworkObject oldGno = event.getOldGenericNetworkObject();
                    GenericNetworkObject newGno = event.getNewGenericNetworkObject();
                    if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS) {
                        // GET THE CORRESPONDING SUBNETS FOR THIS GNO AND ADD
                        // THE DEVICES THAT
                        // ASSOCIATE WITH THE GNO
                        Set<Ipv4Subnet> gnoSubnets = oldGno.getSubnets();
                        Set<DeviceSerial> associatedDevices = getAssociatedDevices(gnoSubnets);
                        devicesToRefresh.addAll(associatedDevices);
                    } else if (oldGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                        // GET THE CORRESPONDING SUBNETS FOR THIS GNO AND ADD
                        // THE DEVICES THAT
                        // ASSOCIATE WITH THE GNO
                        Set<Ipv4Subnet> gnoSubnets = newGno.getSubnets();
                        Set<DeviceSerial> associatedDevices = getAssociatedDevices(gnoSubnets);
                        devicesToRefresh.addAll(associatedDevices);
                    } else if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                        Set<Ipv4Subnet> oldGnoSubnets = oldGno.getSubnets();
                        Set<Ipv4Subnet> newGnoSubnets = newGno.getSubnets();

                        Set<Ipv4Subnet> addedSubnets = CollectionUtils.setDifference(newGnoSubnets, oldGnoSubnets);
                        Set<DeviceSerial> associatedDevices = getAssociatedDevices(addedSubnets);
                        devicesToRefresh.addAll(associatedDevices);

                        Set<Ipv4Subnet> removedSubnets = CollectionUtils.setDifference(oldGnoSubnets, newGnoSubnets);
                        associatedDevices = getAssociatedDevices(removedSubnets);
                        devicesToRefresh.addAll(associatedDevices);
                    }
                }
                break;
                case GENERIC_NETWORK_OBJECT_REMOVED: {
                    GenericNetworkObject gno = event.getOldGenericNetworkObject();
                    if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty()) {
                        // GET THE CORRESPONDING SUBNETS FOR THIS GNO AND ADD
                        // THE DEVICES
                        // THAT ASSOCIATE WITH THE GNO
                        Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
                        Set<DeviceSerial> associatedDevices = getAssociatedDevices(gnoSubnets);
                        devicesToRefresh.addAll(associatedDevices);
                    }
                }
                break;
                default:
                    break;
            }
            if (!devicesToRefresh.isEmpty()) {
                for (DeviceSerial deviceToRefresh : devicesToRefresh) {
                    RoutingSystemTopologyController.this.displayProtocolViewResults(false, deviceToRefresh);
                }
            }
        }

        /**
         * A bulk event redraws the devices on the subnets of every merged-cloud GNO in it that has
         * subnets; other GNO types are skipped.
         */
        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
            Collection<GenericNetworkObject> gnos = event.getGnos();
            Set<DeviceSerial> devicesToRefresh = new LinkedHashSet<DeviceSerial>();
            for (GenericNetworkObject gno : gnos) {
                if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && !gno.getSubnets().isEmpty()) {
                    Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
                    Set<DeviceSerial> associatedDevices = getAssociatedDevices(gnoSubnets);
                    devicesToRefresh.addAll(associatedDevices);
                }
            }
            if (!devicesToRefresh.isEmpty()) {
                for (DeviceSerial deviceToRefresh : devicesToRefresh) {
                    RoutingSystemTopologyController.this.displayProtocolViewResults(false, deviceToRefresh);
                }
            }
        }

    }

    /**
     * Builds the full-redraw task run on delayedRefreshExecutor. With a delay it sleeps five
     * seconds first; cancel(true) during the sleep interrupts it, the exception is rethrown and
     * nothing is posted. Once the sleep is over the redraw is posted to the event thread, and
     * cancelling can no longer stop it.
     */
    private FutureTask<Void> createDisplayProtocolResultsTask(final boolean addDelay) {
        Callable<Void> callable = new Callable<Void>() {
            public Void call() throws Exception {
                final String refreshId = "";
                logTechnologyTopologyDebuggingMessage(() -> "Starting refresh task for ID=" + refreshId);
                try {
                    if (addDelay) {
                        Thread.sleep(5000);
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshProtocolView();
                        }
                    });
                } catch (InterruptedException ie) {
                    logTechnologyTopologyDebuggingMessage(() -> "Refresh task for ID=" + refreshId + " was canceled");
                    throw ie;
                }

                logTechnologyTopologyDebuggingMessage(() -> "Refresh task for ID=" + refreshId + " completed");
                return null;
            }
        };
        return new FutureTask<Void>(callable);
    }

    /**
     * Null means nothing queued. An empty set, once placed here, stays empty, because the
     * device-queueing methods add only to a null or non-empty set; performPendingOperations then
     * redraws no device from it but still calls fireState on the routing neighbor service.
     */
    private void queueDisplayAllProtocolResults() {
        if (this.pendingDisplayProtocolOperations == null || !this.pendingDisplayProtocolOperations.isEmpty()) {
            this.pendingDisplayProtocolOperations = new LinkedHashSet<DeviceSerial>();
        }
    }

    /**
     * Starts the queue with this device when none exists, or adds to a non-empty queue; an empty
     * queue is left as it is.
     */
    private void queueDisplayDeviceProtocolResults(DeviceSerial deviceSerial) {
        if (this.pendingDisplayProtocolOperations == null) {
            this.pendingDisplayProtocolOperations = new LinkedHashSet<DeviceSerial>();
            this.pendingDisplayProtocolOperations.add(deviceSerial);
        } else if (!this.pendingDisplayProtocolOperations.isEmpty()) {
            this.pendingDisplayProtocolOperations.add(deviceSerial);
        }
    }

    /**
     * Same rule as queueDisplayDeviceProtocolResults, for several devices at once.
     */
    private void queueDisplayDevicesProtocolResults(Collection<DeviceSerial> deviceSerials) {
        if (this.pendingDisplayProtocolOperations == null) {
            this.pendingDisplayProtocolOperations = new LinkedHashSet<DeviceSerial>();
            this.pendingDisplayProtocolOperations.addAll(deviceSerials);
        } else if (!this.pendingDisplayProtocolOperations.isEmpty()) {
            this.pendingDisplayProtocolOperations.addAll(deviceSerials);
        }
    }

    /**
     * Like createDisplayProtocolResultsTask, but the posted work refetches every device, and each
     * run gets a random id for its debug messages.
     */
    private FutureTask<Void> createUpdateProtocolResultsTask(final boolean addDelay) {
        Callable<Void> callable = new Callable<Void>() {
            public Void call() throws Exception {
                final String refreshId = UUID.randomUUID().toString();
                logTechnologyTopologyDebuggingMessage(() -> "Starting refresh task for ID=" + refreshId);
                try {
                    if (addDelay) {
                        Thread.sleep(5000);
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            RoutingSystemTopologyController.this.updateProtocolViewResults();
                        }
                    });
                } catch (InterruptedException ie) {
                    logTechnologyTopologyDebuggingMessage(() -> "Refresh task for ID=" + refreshId + " was canceled");
                    throw ie;
                }
                logTechnologyTopologyDebuggingMessage(() -> "Refresh task for ID=" + refreshId + " completed");
                return null;
            }
        };
        return new FutureTask<Void>(callable);
    }

    /**
     * Mirrors the display queue rules for the refetch queue: this method leaves an empty set, and
     * the two methods below add only to a null or non-empty set.
     */
    private void queueUpdateAllProtocolResults() {
        if (this.pendingUpdateProtocolOperations == null || !this.pendingUpdateProtocolOperations.isEmpty()) {
            this.pendingUpdateProtocolOperations = new LinkedHashSet<DeviceSerial>();
        }
    }

    private void queueUpdateDeviceProtocolResults(DeviceSerial deviceSerial) {
        if (this.pendingUpdateProtocolOperations == null) {
            this.pendingUpdateProtocolOperations = new LinkedHashSet<DeviceSerial>();
            this.pendingUpdateProtocolOperations.add(deviceSerial);
        } else if (!this.pendingUpdateProtocolOperations.isEmpty()) {
            this.pendingUpdateProtocolOperations.add(deviceSerial);
        }
    }

    private void queueUpdateDevicesProtocolResults(Collection<DeviceSerial> deviceSerials) {
        if (this.pendingUpdateProtocolOperations == null) {
            this.pendingUpdateProtocolOperations = new LinkedHashSet<DeviceSerial>();
            this.pendingUpdateProtocolOperations.addAll(deviceSerials);
        } else if (!this.pendingUpdateProtocolOperations.isEmpty()) {
            this.pendingUpdateProtocolOperations.addAll(deviceSerials);
        }
    }

    /**
     * Runs what was queued while this technology was inactive. Both queues are taken and reset to
     * null first, so anything queued during the run starts a new queue. Refetches run before
     * redraws, and each successful refetch posts its own redraw. For example, redraws queued for
     * {R1, R2} and a refetch for {R2} give a refetch of R2 and a redraw of R1 only. fireState is
     * called only when a redraw queue existed.
     */
    private void performPendingOperations() {
        // copy the pending operations over,
        // reset the states, and perform the
        // necessary operations
        Set<DeviceSerial> pendingDisplayOperations = null;
        Set<DeviceSerial> pendingUpdateOperations = null;

        if (this.pendingDisplayProtocolOperations != null) {
            pendingDisplayOperations = this.pendingDisplayProtocolOperations;
            this.pendingDisplayProtocolOperations = null;
        }

        if (this.pendingUpdateProtocolOperations != null) {
            pendingUpdateOperations = this.pendingUpdateProtocolOperations;
            this.pendingUpdateProtocolOperations = null;
        }

        if (pendingDisplayOperations != null && pendingUpdateOperations != null) {
            // REMOVE THE DEVICES THAT WILL BE UPDATED SINCE THESE OPERATIONS
            // WILL BE A SUPERSET OF THE DISPLAY OPERATIONS
            pendingDisplayOperations.removeAll(pendingUpdateOperations);
        }

        if (pendingUpdateOperations != null) {
            for (DeviceSerial pendingUpdateDevice : pendingUpdateOperations) {
                this.updateProtocolViewResults(pendingUpdateDevice);
            }
        }

        if (pendingDisplayOperations != null) {
            for (DeviceSerial pendingDisplayDevice : pendingDisplayOperations) {
                this.displayProtocolViewResults(false, pendingDisplayDevice);
            }
            this.services.getRoutingNeighborService().fireState();
        }
    }

    /**
     * Called when this technology becomes selected; the queued work is posted to the event thread
     * rather than run inside this call.
     */
    @Override
    protected void technologySelected() {
        SwingUtilities.invokeLater(() -> this.performPendingOperations());
    }
}
