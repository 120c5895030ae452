package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.core.topology.graph.node.MissingNextHopNode;
import com.melritix.lanet.client.core.topology.graph.node.NextHopStartingPoint;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.networktopology.EthernetBroadcastNetwork;
import com.melritix.lanet.commons.core.networktopology.Interface;
import com.melritix.lanet.commons.core.networktopology.Node;
import com.melritix.lanet.commons.core.routing.nexthop.MissingNode;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopLinkInfo;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;
import com.melritix.lanet.commons.core.routing.nexthop.ResultsLink;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Draws the result of a next hop routing query on the routing topology: the hops between the
 * source and the destination as arrows (merged per device or per system when the settings ask
 * for it), the starting subnets and the next hops that are not on the topology. It also answers
 * what the topology styles ask about the path: which devices could not route, their colors,
 * which interfaces and networks lie on the path, and the hops of each path.
 * Selecting a hop on the topology selects its routes in the forwarding table views.
 */
public class NextHopSystemTopologyController extends TechnologySystemTopologyController<NextHopSystemTopology> {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Used for links when colors are off or the result gave none. */
    private static final Color DEFAULT_LINK_COLOR = Color.BLUE;

    private final BasicSelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext;

    private final Set<DeviceSerial> unroutableDevices = new HashSet<>();
    private final Map<DeviceSerial, Color> deviceColoration = new HashMap<>();
    private final Set<IpAddress> interfaces = new HashSet<>();
    private final Set<Ipv4Subnet> networks = new HashSet<>();
    private final Map<Integer, List<NextHopLinkInfo>> unmergedLinkInfoByPath = new HashMap<>();
    private final Map<Integer, Boolean> exceededTtl = new HashMap<>();

    public NextHopSystemTopologyController(ClientServices services, NextHopSystemTopology topology,
            TechnologyTabSelectionManager technologySelectionManager,
            BasicSelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext) {
        super(topology, TechnologyType.NEXT_HOP_ROUTING, technologySelectionManager);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(forwardingTableSelectionContext);
        this.forwardingTableSelectionContext = forwardingTableSelectionContext;
    }

    /** Publishes the routes of a selected hop to the forwarding table views. */
    @Override
    public void init() {
        getTopology().addSelectionListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED || !(e.getItem() instanceof NextHopLink)) {
                return;
            }
            final NextHopLink link = (NextHopLink) e.getItem();
            for (ResultsLink resultsLink : link.getResultsLinkList()) {
                if (resultsLink instanceof ResultsLink.UnmergedResultsLink && resultsLink.source instanceof Interface) {
                    final NextHopLinkInfo info = ((ResultsLink.UnmergedResultsLink) resultsLink).info;
                    forwardingTableSelectionContext.select(ForwardingTableEntrySelection.makeEntrySelection(
                            info.getDeviceSerial(), ((Interface) resultsLink.source).getName(), info.getRouteEntryList()));
                    return;
                }
            }
        });
    }

    @Override
    protected void technologySelected() {
        repaint();
    }

    /** The path is drawn from query results, so no monitor model changes are followed. */
    @Override
    DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener() {
        return null;
    }

    @Override
    ConfigModelCacheListener getConfigModelCacheListener() {
        return null;
    }

    @Override
    ModelSubscriber getModelSubscriber() {
        return null;
    }

    @Override
    GroupServiceChangeListener getGroupServiceChangeListener() {
        return null;
    }

    /** Removes the drawn path and forgets the last results. */
    public void clear() {
        unroutableDevices.clear();
        deviceColoration.clear();
        interfaces.clear();
        networks.clear();
        unmergedLinkInfoByPath.clear();
        exceededTtl.clear();
        getTopology().clearTopology();
    }

    /** The Clear button: the path disappears from the topology and its highlights with it. */
    public void clearTopology() {
        clear();
        repaint();
    }

    /** Replaces the drawn path with the results of a query run with these settings. */
    public void update(NextHopRoutingSettings settings, NextHopResults results) {
        ValidationUtils.checkNull(settings);
        ValidationUtils.checkNull(results);
        clear();

        unroutableDevices.addAll(results.getUnroutableDevices());
        deviceColoration.putAll(results.getDeviceColoration());
        exceededTtl.putAll(results.getExceededTtlMap());

        final NextHopSystemTopology topology = getTopology();
        for (Pair<Ipv4Subnet, Color> startingPoint : results.getStartingPoints()) {
            topology.addStartingPointNode(new NextHopStartingPoint(startingPoint.getFirst(), startingPoint.getSecond()));
        }

        // Every hop is indexed by path, whichever links are drawn, for the hop tooltips.
        for (ResultsLink link : results.getUnmergedLinkList()) {
            if (link instanceof ResultsLink.UnmergedResultsLink) {
                final NextHopLinkInfo info = ((ResultsLink.UnmergedResultsLink) link).info;
                if (info != null) {
                    unmergedLinkInfoByPath.computeIfAbsent(info.getPathIndex(), k -> new ArrayList<>()).add(info);
                }
            }
        }

        final List<ResultsLink> drawn = new ArrayList<>(results.getCommonLinkList());
        drawn.addAll(settings.isMergedEdges() ? results.getMergedResultsLinkList() : results.getUnmergedLinkList());
        final Object destination = results.getDestination();
        for (ResultsLink link : drawn) {
            final Object from = toVertex(link.source, results);
            final Object to = toVertex(link.dest, results);
            if (from == null || to == null) {
                LOGGER.warn("next hop link with an unknown end: " + link);
                continue;
            }
            final Color color = settings.isEnableColors() && link.color != null ? link.color : DEFAULT_LINK_COLOR;
            final NextHopLink nextHopLink;
            if (link instanceof ResultsLink.SystemMergedResultsLink) {
                nextHopLink = NextHopLink.newSystemMergedLink(deviceName(link.source), ((ResultsLink.SystemMergedResultsLink) link).links,
                        destination);
            } else if (link instanceof ResultsLink.DeviceMergedResultsLink) {
                final ResultsLink.DeviceMergedResultsLink merged = (ResultsLink.DeviceMergedResultsLink) link;
                nextHopLink = NextHopLink.newDeviceMergedLink(deviceName(link.source), color, merged.links,
                        merged.startingDevice == null ? destination : merged.startingDevice);
            } else {
                final NextHopLinkInfo info = link instanceof ResultsLink.UnmergedResultsLink
                        ? ((ResultsLink.UnmergedResultsLink) link).info : null;
                nextHopLink = NextHopLink.newLink(deviceName(link.source), color, link,
                        info == null ? destination : info.getStartingDeviceSerial());
            }
            topology.addNextHopLink(nextHopLink, from, to);
        }
        repaint();
    }

    /**
     * The topology vertex of a path node: an interface of a device, a subnet, or a next hop that
     * is not on the topology (added for the occasion); null for any other node.
     */
    private Object toVertex(Node node, NextHopResults results) {
        if (node instanceof Interface) {
            final Interface inter = (Interface) node;
            if (inter.getAddress() != null) {
                interfaces.add(inter.getAddress());
            }
            return new InterfaceId(inter.getDevice().getSerial(), inter.getName());
        }
        if (node instanceof EthernetBroadcastNetwork) {
            final Ipv4Subnet subnet = ((EthernetBroadcastNetwork) node).getSubnet();
            networks.add(subnet);
            return subnet;
        }
        if (node instanceof MissingNode) {
            final MissingNode missing = (MissingNode) node;
            final boolean isDestination = missing.getAddress() != null && missing.getAddress().equals(results.getDestination());
            final MissingNextHopNode vertex = new MissingNextHopNode(missing,
                    isDestination ? MissingNextHopNode.Type.HOST : MissingNextHopNode.Type.NEXTHOP);
            getTopology().addMissingNextHopNode(vertex);
            return vertex;
        }
        return null;
    }

    private static String deviceName(Node node) {
        if (node instanceof Interface && ((Interface) node).getDevice() != null) {
            return ((Interface) node).getDevice().getName();
        }
        return node == null ? "" : node.getPrettyString();
    }

    /** Devices on the path that had no route to the destination. */
    public Set<DeviceSerial> getUnroutableDevices() {
        return Collections.unmodifiableSet(unroutableDevices);
    }

    /** The color of each device on the path. */
    public Map<DeviceSerial, Color> getDeviceColoration() {
        return Collections.unmodifiableMap(deviceColoration);
    }

    /** Addresses of the interfaces the path goes through. */
    public Set<IpAddress> getInterfaces() {
        return Collections.unmodifiableSet(interfaces);
    }

    /** Subnets the path goes through. */
    public Set<Ipv4Subnet> getNetworks() {
        return Collections.unmodifiableSet(networks);
    }

    /** The hops of one path, in the order they were found; empty for an unknown path. */
    public List<NextHopLinkInfo> getUnmergedLinkInfoForPath(int pathIndex) {
        final List<NextHopLinkInfo> infos = unmergedLinkInfoByPath.get(pathIndex);
        return infos == null ? Collections.<NextHopLinkInfo>emptyList() : Collections.unmodifiableList(infos);
    }

    /** Whether the path ran out of hops (a loop) before reaching the destination. */
    public boolean isExceededTtl(int pathIndex) {
        return Boolean.TRUE.equals(exceededTtl.get(pathIndex));
    }
}
