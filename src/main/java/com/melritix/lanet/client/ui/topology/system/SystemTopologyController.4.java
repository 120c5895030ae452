package com.melritix.lanet.client.ui.topology.system;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.AbstractIfToIfSingleLink;
import com.melritix.lanet.client.core.topology.graph.link.GnoSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.graph.link.SubnetEdge;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the system topology graphs in step with the model, group and configuration changes,
 * remapping subnets and interfaces onto merged clouds and collapsed groups.
 */
public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber, GroupServiceChangeListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /** Executor running the tasks built by {@link #createRepaintDelayTask()} one after the other */
    private final SerialExecutor repaintDelayExecutor;

    /**
     * Tracks which edges have been added to the graphs; add and remove calls consult it to avoid
     * duplicates and stray removals.
     */
    private final SystemTopologyModel model = new SystemTopologyModel();

    private final SystemMonitorModelListener monitorModelListener;
    private final SystemConfigModelCacheListener configModelListener;

    protected final HierarchyMonitorModel hierarchyModel;
    protected final ConfigModelCache configModelCache;
    protected final SdfConfigManager configManager;

    private final AnnotationManager annotationManager;
    private final AnnotationListener annotationListener;

    private final SdfConfigListener configListener;

    protected final BasicSelectionContext<Set> topologySelectionManager;

    private final TopologySelectionListener topologySelectionListener;
    private final SystemSelectionListener systemSelectionListener;
    private final ShowLegendPreferenceListener showLegendPreferenceListener;
    private final CollapsedGroupsSizePreferenceListener collapsedGroupsSizePreferenceListener;
    protected final ClientPreferences preferences;

    private final ClientGroupService groupService;

    /**
     * Set when devices change and cleared by the next repaint task, which then waits longer.
     */
    private final AtomicBoolean devicesLoading = new AtomicBoolean();

    /** Last time the system topology took to repaint, following internal components changes */
    private long lastRepaintDuration = 0;

    private void addSubnetEdges(Ipv4Subnet subnet) {
        // Add all the subnet edges (for the simple interface-subnet links)
        Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = model.getAssociatedInterfacesBw(subnet);

        for (InterfaceIdBandwidthWrapper ifIdBwWrapper : ifIdBwWrappers) {
            addRemappedSubnetEdge(subnet, ifIdBwWrapper);
        }

        // Manage the edges for the subnets appearing in user defined edges
        Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(subnet);

        for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
            showRemappedUserDefinedEdge(subnetUserDefinedEdgeSpec);
        }
    }

    /**
     * Remapping uses the collapsed elements passed in rather than the model's current ones, so the
     * caller decides which grouping the edges are looked up under.
     */
    private void removeSubnetEdges(Ipv4Subnet subnet, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        // Remove all the subnet edges (for the simple interface-subnet links)
        Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = model.getAssociatedInterfacesBw(subnet);

        for (InterfaceIdBandwidthWrapper ifIdBwWrapper : ifIdBwWrappers) {
            InterfaceId interfaceId = ifIdBwWrapper.getInterfaceId();
            removeRemappedSubnetEdge(subnet, interfaceId, collapsedElements);
        }

        // Manage the edges for the subnets appearing in user defined edges
        Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(subnet);

        for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
            UserDefinedEdge userDefinedEdge = subnetUserDefinedEdgeSpec.getEdge();
            // User defined edges are hidden by their edge object, without remapping.
            hideUserDefinedEdge(userDefinedEdge);
        }
    }

    private void showSubnet(Ipv4Subnet subnet) {
        // Subnet has interfaces, non merged : the subnet graph element must be present and therefore, visible
        if (model.hasAssociatedInterfaces(subnet) && !model.hasAssociatedGno(subnet)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.addSubnet(subnet);
            }
        }
    }

    private void hideSubnet(Ipv4Subnet subnet) {
        // Subnets associated to a merged cloud are kept; any other subnet is deselected and removed from the graph
        if (!model.hasAssociatedGno(subnet)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.setVertexSelected(subnet, false);
                topology.removeSubnet(subnet);
            }
        }
    }

    private void repaintDevice(DeviceSerial deviceSerial) {
        // Only the shared topology instance is checked, and any change then repaints all
        // topologies.
        if (getTopologyInstance().containsDevice(deviceSerial)) {
            // Only repaint when the device is displayed
            repaint();
        }
    }

    /**
     * Creates a task which repaints the topology, then waits a delay before the next repaint can happen.<br>
     * The delay depends on the last repaint duration, so that repaints within a short time frame are spaced out.<br>
     * If devices were added or removed meanwhile, the delay is doubled.
     */
    private Runnable createRepaintDelayTask() {
        Runnable repaintRunnable = new Runnable() {
            @Override
            public void run() {
                for (NetworkTopology topology : getTopologies()) {
                    topology.repaint();
                }
            }
        };

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Repaint the topology regardless of sleep below. This is to see the right changes done to the topology
                // before waiting the delay.
                ThreadUtils.invokeOnEdtUninterruptibly(repaintRunnable);

                // The flag is read and cleared in one step, so only the first task after a device
                // load gets the larger factor. With a last repaint of 1000 ms the delay is 2000 ms
                // (1500 raised to the floor), or 3000 ms when devices were loading.
                final float multiplyFactor = devicesLoading.getAndSet(false) ? 3F : 1.5F;
                // Never repaint in less than 2 seconds
                long repaintDelay = Math.max(2000, Math.round(lastRepaintDuration * multiplyFactor));
                // The sleep runs inside the task, so the serial executor cannot start the next
                // queued repaint until it ends. This is what spaces repaints out.
                ThreadUtils.sleepUninterruptibly(repaintDelay);
            }

            private Object formatRepaintDelay(long repaintDelay) {
                return timeIntervalFormat.format(repaintDelay);
            }
        };

        return runnable;
    }

    @Override
    public void repaint() {
        Runnable runnable = createRepaintDelayTask();

        // Every call queues a new task. Calls arriving during a delay wait their turn rather than
        // repainting at once.
        repaintDelayExecutor.execute(runnable);
    }

    @Override
    public void shutdown() {
        // Each listener added for this controller is removed here. The preference keys must match
        // those used when registering, or those listeners stay attached.
        groupService.removeListener(this);

        configModelCache.removeConfigModelCacheListener(configModelListener);

        hierarchyModel.removeMonitorModelListener(monitorModelListener);

        configManager.removeSdfConfigListener(configListener);

        annotationManager.removeAnnotationListener(annotationListener);

        topologySelectionManager.removeSelectionListener(systemSelectionListener);

        for (NetworkTopology topology : getTopologies()) {
            topology.removeSelectionListener(topologySelectionListener);
        }

        preferences.removeGeneralPreferencesListener(showLegendPreferenceListener, "showTopLegend");
        preferences.removeGeneralPreferencesListener(collapsedGroupsSizePreferenceListener, "useFixedSizeCollapsedGroups");
    }

    private boolean isValidEdgeSpec(EdgeSpec<?, ?> edgeSpec) {
        Object vertex1 = edgeSpec.getFromVertex();
        Object vertex2 = edgeSpec.getToVertex();
        return areValidEdgeEndPoints(vertex1, vertex2);
    }

    /**
     * Two interface ids are always accepted, even when equal. Any other pair is rejected when both
     * ends are equal, for example both remapped to the same collapsed group, or both null.
     */
    private boolean areValidEdgeEndPoints(Object vertex1, Object vertex2) {
        if (vertex1 instanceof InterfaceId && vertex2 instanceof InterfaceId) {
            return true;
        }

        return !Objects.equals(vertex1, vertex2);
    }

    /**
     * Returns true for a null vertex or null collapsed elements. A subnet that is not collapsed
     * itself counts as collapsed when it belongs to a merged cloud.
     */
    private boolean isCollapsedVertex(Object vertex, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        if (vertex != null && collapsedElements != null) {
            boolean isCollapsed = collapsedElements.isCollapsedTopologyObject(vertex);

            // The merged cloud subnet must be kept linked to cloud interfaces, except if in collapsed group
            if (!isCollapsed && vertex instanceof Ipv4Subnet) {
                Ipv4Subnet subnet = (Ipv4Subnet) vertex;
                return model.hasAssociatedGno(subnet);
            }

            return isCollapsed;
        }

        return true;
    }

    @Override
    public Map<Class<? extends AbstractIfToIfSingleLink>, Set<? extends AbstractIfToIfSingleLink>> getPortAssociationLinksMap(DeviceSerial deviceSerial, Set<PortAssociationType> types) {
        return super.getPortAssociationLinksMap(deviceSerial, types);
    }

    /**
     * A null element is returned as is. For any other element, collapsedElements is dereferenced
     * and must not be null. A subnet is first replaced by a merged cloud GNO, then the result, not
     * the original, is looked up for a collapsed group, so a subnet whose cloud is in a collapsed
     * group ends up mapped to the group.
     */
    private Object getRemappedElement(Object topologyElement, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        Object remappedElement = topologyElement;

        if (topologyElement != null) {
            // Remap subnets to Gnos. Note that we don't remap interfaces.
            // We also make sure that we don't care if a subnet was a cloud or not
            if (topologyElement instanceof Ipv4Subnet) {
                Ipv4Subnet subnet = (Ipv4Subnet) topologyElement;
                Set<GenericNetworkObjectId> mergedClouds = model.getAssociatedGnos(subnet);

                if (mergedClouds != null && !mergedClouds.isEmpty()) {
                    // We return the first element of the merged cloud
                    remappedElement = mergedClouds.iterator().next();
                }
            }

            // And then remap potential collapsed group elements into their associated collapsed topology groups
            GroupIdentifier groupId = collapsedElements.getAssociatedGroup(remappedElement);

            if (groupId != null) {
                CollapsedTopologyGroup group = model.getCollapsedTopologyGroup(groupId);

                // A group id with no collapsed group in the model leaves the element unchanged.
                if (group != null) {
                    remappedElement = group;
                }
            }
        }

        return remappedElement;
    }

    private void addSubnetEdge(Ipv4Subnet subnet, Object object) {
        SubnetEdge subnetEdge = new SubnetEdge(subnet, object);

        // The edge may already exist, but still not be added to the graph. So we must check that too, to avoid creating
        // duplicate edge ids, while still adding the edge to the graph if it was not already the case
        if (!model.hasEdge(subnetEdge) && !getTopologyInstance().containsSubnetEdge(subnetEdge)) {
            // edgeAdded keeps only the result of the last topology iterated. The model records the
            // edge only when that topology accepted it.
            boolean edgeAdded = false;

            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addSubnetEdge(subnetEdge);
            }

            if (edgeAdded) {
                model.addEdge(subnetEdge);
            }
        }
    }

    private InterfaceSubnetEdge createInterfaceSubnetEdge(Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        long bandwidth = ifIdBwWrapper.getBandwidth();
        // Link thickness is derived from the interface bandwidth.
        float thickness = TopologyStyleUtils.getInterfaceLinkWidth(bandwidth);

        InterfaceSubnetEdge ifSubnetEdge = new InterfaceSubnetEdge(ifIdBwWrapper.getInterfaceId(), subnet, thickness);
        return ifSubnetEdge;
    }

    private void addInterfaceSubnetEdge(Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        InterfaceSubnetEdge ifSubnetEdge = createInterfaceSubnetEdge(subnet, ifIdBwWrapper);

        // Only the graph is checked here before adding, unlike the subnet and merged cloud edges,
        // which also check the model.
        if (!getTopologyInstance().containsInterfaceSubnetEdge(ifSubnetEdge)) {
            boolean edgeAdded = false;

            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addInterfaceSubnetEdge(ifSubnetEdge);
            }

            if (edgeAdded) {
                model.addEdge(ifSubnetEdge);
            }
        }
    }

    private void addMergedCloudInterfaceEdge(GenericNetworkObjectId mergedCloudGnoId, String deviceName, Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        ValidationUtils.checkNull(mergedCloudGnoId);
        ValidationUtils.checkNull(deviceName);
        ValidationUtils.checkNull(ifIdBwWrapper);
        ValidationUtils.checkNull(subnet);

        InterfaceSubnetEdge ifSubnetEdge = createInterfaceSubnetEdge(subnet, ifIdBwWrapper);
        GnoSubnetEdge mergedCloudInterfaceEdge = new GnoSubnetEdge(mergedCloudGnoId, deviceName, ifSubnetEdge);

        // The edge may already exist, but still not be added to the graph. So we must check that too, to avoid creating
        // duplicate edge ids, while still adding the edge to the graph if it was not already the case
        if (!model.hasEdge(mergedCloudInterfaceEdge) && !getTopologyInstance().containsMergedCloudInterfaceEdge(mergedCloudInterfaceEdge)) {
            boolean edgeAdded = false;

            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addMergedCloudInterfaceEdge(mergedCloudInterfaceEdge);
            }

            if (edgeAdded) {
                model.addEdge(mergedCloudInterfaceEdge);
            }
        }
    }

    private void addMergedCloudToGroupEdge(GenericNetworkObjectId mergedCloudGnoId, Ipv4Subnet subnet, CollapsedTopologyGroup group) {
        ValidationUtils.checkNull(mergedCloudGnoId);
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(group);

        SubnetEdge subnetEdge = new SubnetEdge(subnet, group);

        // The edge may already exist, but still not be added to the graph. So we must check that too, to avoid creating
        // duplicate edge ids, while still adding the edge to the graph if it was not already the case
        if (!model.hasEdge(subnetEdge) && !getTopologyInstance().containsSubnetEdge(subnetEdge)) {
            boolean edgeAdded = false;

            for (NetworkTopology topology : getTopologies()) {
                edgeAdded = topology.addMergedCloudToGroupEdge(mergedCloudGnoId, subnetEdge);
            }

            if (edgeAdded) {
                model.addEdge(subnetEdge);
            }
        }
    }

    /**
     * Adds a subnet edge between a subnet, and an interface, given their potentially collapsed groups counterpart:
     * <ul>
     *     <li>Interface: Collapsed topology group</li>
     *     <li>Subnet: Collapsed topology group</li>
     *     <li>
     *         Subnet: Generic Network Object, if subnet was associated to a merged cloud
     *     </li>
     * </ul>
     *
     * @param subnet the source subnet
     * @param ifIdBwWrapper the target interface id and its bandwidth.
     *
     * @see #addSubnetEdge(Ipv4Subnet, Object)
     * @see #addInterfaceSubnetEdge(Ipv4Subnet, InterfaceIdBandwidthWrapper)
     * @see #addMergedCloudInterfaceEdge(GenericNetworkObjectId, String, Ipv4Subnet, InterfaceIdBandwidthWrapper)
     */
    private void addRemappedSubnetEdge(Ipv4Subnet subnet, InterfaceIdBandwidthWrapper ifIdBwWrapper) {
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(ifIdBwWrapper);

        // Collapsed elements are read fresh from the model on each call.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

        InterfaceId interfaceId = ifIdBwWrapper.getInterfaceId();

        // Only non-collapsed elements are added in the graph model
        Object remappedInterface = getRemappedElement(interfaceId, collapsedElements);
        Object remappedSubnet = getRemappedElement(subnet, collapsedElements);

        // Do not map invalid edges: both ends remapped to the same element are considered invalid.
        if (!areValidEdgeEndPoints(remappedSubnet, remappedInterface)) {
            return;
        }

        // None of those elements are collapsed.
        // In that case, we can simply add a subnet edge, using the native topology elements
        if (!collapsedElements.isCollapsedTopologyObject(remappedInterface) && !collapsedElements.isCollapsedTopologyObject(remappedSubnet)) {
            // The subnet may not have been added to the topology. In that case, we must add the subnet first.
            if (remappedSubnet == subnet) {
                showSubnet(subnet);
            }

            if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof Ipv4Subnet) {
                // The original subnet, not the remapped end, is used to build each edge. Removal
                // builds the same edges from the same subnet.
                addInterfaceSubnetEdge(subnet, ifIdBwWrapper);
            } else if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof GenericNetworkObjectId) {
                GenericNetworkObjectId mergedCloudGnoId = (GenericNetworkObjectId) remappedSubnet;
                // The device name is taken from the original interface, since the remapped end is
                // the interface itself here.
                String deviceName = getDeviceName(interfaceId.getDeviceSerial());
                addMergedCloudInterfaceEdge(mergedCloudGnoId, deviceName, subnet, ifIdBwWrapper);
            } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof Ipv4Subnet) {
                CollapsedTopologyGroup topologyGroup = (CollapsedTopologyGroup) remappedInterface;
                addSubnetEdge(subnet, topologyGroup);
            } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof GenericNetworkObjectId) {
                GenericNetworkObjectId mergedCloudGnoId = (GenericNetworkObjectId) remappedSubnet;
                CollapsedTopologyGroup group = (CollapsedTopologyGroup) remappedInterface;
                addMergedCloudToGroupEdge(mergedCloudGnoId, subnet, group);
            } else {
                // Unexpected type pairs are only logged when adding, while removal throws for the
                // same case.
                LOGGER.debug("Unexpected subnet edge remapped vertex types for {} --> {} or {} --> {}", subnet, remappedSubnet, interfaceId, remappedInterface);
            }
        }
    }

    private void removeSubnetEdge(Ipv4Subnet subnet, Object object) {
        SubnetEdge subnetEdge = new SubnetEdge(subnet, object);

        // Graphs are touched only when the model actually held the edge, so removing an unknown
        // edge is a no-op.
        if (model.removeEdge(subnetEdge)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.removeSubnetEdge(subnetEdge);
            }
        }
    }

    private void removeInterfaceSubnetEdge(Ipv4Subnet subnet, InterfaceId interfaceId) {
        // No thickness is given, since this edge only serves to look up the stored one.
        InterfaceSubnetEdge ifSubnetEdge = new InterfaceSubnetEdge(interfaceId, subnet);

        if (model.removeEdge(ifSubnetEdge)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.removeInterfaceSubnetEdge(interfaceId, subnet);
            }
        }
    }

    private void removeMergedCloudInterfaceEdge(GenericNetworkObjectId mergedCloudId, InterfaceId interfaceId, Ipv4Subnet subnet) {
        ValidationUtils.checkNull(mergedCloudId);
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(subnet);

        // The edge is rebuilt from the ids alone, with a fixed bandwidth and device name, only to
        // look it up for removal.
        InterfaceSubnetEdge ifSubnetEdge = createInterfaceSubnetEdge(subnet, new InterfaceIdBandwidthWrapper(interfaceId, 4294967295L));
        GnoSubnetEdge mergedCloudInterfaceEdge = new GnoSubnetEdge(mergedCloudId, "Placeholder", ifSubnetEdge);

        if (model.removeEdge(mergedCloudInterfaceEdge)) {
            for (NetworkTopology topology : getTopologies()) {
                topology.removeMergedCloudInterfaceEdge(mergedCloudInterfaceEdge);
            }
        }
    }

    /**
     * Removes a subnet edge between a subnet, and an interface, given their potentially collapsed group counterpart:
     * <ul>
     *     <li>Interface: Collapsed topology group</li>
     *     <li>Subnet: Collapsed topology group</li>
     *     <li>
     *         Subnet: Generic Network Object, if subnet was associated to a merged cloud
     *     </li>
     * </ul>
     */
    private void removeRemappedSubnetEdge(Ipv4Subnet subnet, InterfaceId interfaceId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(interfaceId);

        Object remappedSubnet = getRemappedElement(subnet, collapsedElements);
        Object remappedInterface = getRemappedElement(interfaceId, collapsedElements);

        // Even when both ends collapse onto one element, any plain interface-subnet edge left in
        // the model is still removed.
        if (!areValidEdgeEndPoints(remappedSubnet, remappedInterface)) {
            removeInterfaceSubnetEdge(subnet, interfaceId);
            return;
        }

        if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof Ipv4Subnet) {
            removeInterfaceSubnetEdge(subnet, interfaceId);
        } else if (remappedInterface instanceof InterfaceId && remappedSubnet instanceof GenericNetworkObjectId) {
            GenericNetworkObjectId mergedCloudGnoId = (GenericNetworkObjectId)remappedSubnet;
            removeMergedCloudInterfaceEdge(mergedCloudGnoId, interfaceId, subnet);
        } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof Ipv4Subnet) {
            CollapsedTopologyGroup group = (CollapsedTopologyGroup)remappedInterface;
            removeSubnetEdge(subnet, group);
        } else if (remappedInterface instanceof CollapsedTopologyGroup && remappedSubnet instanceof GenericNetworkObjectId) {
            CollapsedTopologyGroup group = (CollapsedTopologyGroup)remappedInterface;
            // The GNO case removes the same edge built by addMergedCloudToGroupEdge, which links
            // the subnet, not the GNO, to the group.
            removeSubnetEdge(subnet, group);
        } else {
            // Reached only for remapped types outside the four handled pairs.
            throw new IllegalArgumentException("Unexpected subnet edge remapped vertex types for " + subnet + " --> " +
                    remappedSubnet + " or " + interfaceId + " --> " + remappedInterface);
        }
    }

    private void addUserDefinedEdge(EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec) {
        ValidationUtils.checkNull(userDefinedEdgeSpec);

        // The snapshot must be taken before the edge is added to the model, otherwise
        // reconciliation would compare the new state with itself and show nothing.
        CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

        model.addUserDefinedEdge(userDefinedEdgeSpec);

        // Reconcile elements between previously and after collapsed elements
        // Make sure that if some are not collapsed anymore, we add them to the topology.
        // We must do that by reconciling previous and after collapsed element lists.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        reconcileExpandedAndCollapsedElements(previousCollapsedElements, collapsedElements);

        showRemappedUserDefinedEdge(userDefinedEdgeSpec);
    }

    private void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs) {
        ValidationUtils.checkNull(userDefinedEdgeSpecs);

        // Unlike the single-edge variant, no reconciliation of collapsed elements is done here.
        model.addUserDefinedEdges(userDefinedEdgeSpecs);

        for (EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec : userDefinedEdgeSpecs) {
            showRemappedUserDefinedEdge(userDefinedEdgeSpec);
        }
    }
}
