package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterGroupTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceIdGroupWrapper;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import edu.uci.ics.jung.graph.util.EdgeType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber,
        GroupServiceChangeListener {

    private final SystemTopologyModel model = new SystemTopologyModel();

    protected final SdfConfigManager configManager;
    protected final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final AnnotationManager annotationManager;

    /**
     * Draws a user-defined edge between its endpoints after mapping each endpoint to the collapsed
     * group that contains it. The edge is added to every topology or to none.
     */
    private void showRemappedUserDefinedEdge(EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec) {
        ValidationUtils.checkNull(userDefinedEdgeSpec);

        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

        Object vertex1 = userDefinedEdgeSpec.getFromVertex();
        Object vertex2 = userDefinedEdgeSpec.getToVertex();

        // remap vertex in case grouped
        vertex1 = getRemappedElement(vertex1, collapsedElements);
        vertex2 = getRemappedElement(vertex2, collapsedElements);

        if (areValidEdgeEndPoints(vertex1, vertex2)) {
            // An endpoint can still be collapsed after remapping, because it is hidden inside a
            // group rather than being the group itself. Such an edge is not drawn.
            if (collapsedElements.isCollapsedTopologyObject(vertex1) || collapsedElements.isCollapsedTopologyObject(vertex2)) {
                // the user-defined edge contains a vertex that cannot be shown
                return;
            }

            UserDefinedEdge userDefinedEdge = userDefinedEdgeSpec.getEdge();

            final List<NetworkTopology> topologies = getTopologies();
            for (NetworkTopology topology : topologies) {
                topology.addUserDefinedEdge(userDefinedEdge, vertex1, vertex2, EdgeType.UNDIRECTED);
            }
        }
    }

    private void hideUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
        ValidationUtils.checkNull(userDefinedEdge);

        final List<NetworkTopology> topologies = getTopologies();
        for (NetworkTopology topology : topologies) {
            topology.removeUserDefinedEdgeInvalidate(userDefinedEdge);
        }
    }

    private void removeUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
        ValidationUtils.checkNull(userDefinedEdge);

        // The collapse state is captured before the model change. Removing a user-defined edge can
        // change group membership, and reconciliation needs both states.
        CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

        model.removeUserDefinedEdge(userDefinedEdge);

        hideUserDefinedEdge(userDefinedEdge);

        // act as if we had called expand and collapse together. 
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        reconcileExpandedAndCollapsedElements(previousCollapsedElements, collapsedElements);
    }

    private void removeUserDefinedEdges(Collection<UserDefinedEdge> userDefinedEdges) {
        ValidationUtils.checkNull(userDefinedEdges);

        // Same as for a single edge: the before-state is captured first, and the whole batch is
        // reconciled once against the after-state.
        CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

        model.removeUserDefinedEdges(userDefinedEdges);
        for (UserDefinedEdge userDefinedEdge : userDefinedEdges) {
            hideUserDefinedEdge(userDefinedEdge);
        }

        // act as if we had called expand and collapse together.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        reconcileExpandedAndCollapsedElements(previousCollapsedElements, collapsedElements);
    }

    /**
     * Returns an empty list when the device has no entry in the interface connections map.
     * Otherwise it builds one trunk link per selected interface that is a trunk port, has a known
     * peer interface and has no subnet.
     */
    private List<InterDeviceTrunkLink> createDeviceTrunkLinks(DeviceSerial deviceSerial) {
        if (monitorModel.getDevicesInterfaceConnectionsMap().containsKey(deviceSerial)) {
            List<InterDeviceTrunkLink> trunkLinks = new ArrayList<>();

            Set<InterfaceId> interfaceIds = model.getDeviceSelectedInterfaces(deviceSerial);

            for (InterfaceId interfaceId : interfaceIds) {
                TopologyInterfaceModel interfaceModel = model.getInterfaceModel(interfaceId);

                if (interfaceModel != null && interfaceModel.isTrunkPort()) {
                    if (model.hasConnectedToInterfaceId(interfaceId)) 
                    {
                        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

                        InterfaceId connectedToInterfaceId = model.getConnectedToInterfaceId(interfaceId);

                        if (interfaceModel.hasSubnet()) {
                            // There is a subnet connected on this interface so
                            // the interface
                            // will already be connected. Do not show a trunk
                            // link.
                            continue;
                        }

                        // remap vertex in case grouped
                        Object remappedInterfaceId = getRemappedElement(interfaceId, collapsedElements);
                        Object remappedConnectedToInterfaceId = getRemappedElement(connectedToInterfaceId, collapsedElements);

                        Long bandwidth = interfaceModel.getBandwidth();
                        if (bandwidth == null) {
                            // Do the best we can to create a link.
                            bandwidth = 0xFFFFFFFFL;
                        }
                        float thickness = TopologyStyleUtils.getInterfaceLinkWidth(bandwidth);

                        if (areValidEdgeEndPoints(remappedInterfaceId, remappedConnectedToInterfaceId)) {
                            InterDeviceTrunkLink interDeviceTrunkLink;

                            // A link with both ends inside collapsed groups becomes an
                            // InterGroupTrunkLink. A link with only one end grouped stays an
                            // InterDeviceTrunkLink, and the side that is not grouped gets a null
                            // group.
                            if (remappedInterfaceId instanceof CollapsedTopologyGroup && remappedConnectedToInterfaceId instanceof CollapsedTopologyGroup) {
                                CollapsedTopologyGroup group1 = (CollapsedTopologyGroup) remappedInterfaceId;
                                CollapsedTopologyGroup group2 = (CollapsedTopologyGroup) remappedConnectedToInterfaceId;
                                interDeviceTrunkLink = new InterGroupTrunkLink(new InterfaceIdGroupWrapper(interfaceId, group1), new 
                                        InterfaceIdGroupWrapper(connectedToInterfaceId, group2), thickness);
                            } else {
                                CollapsedTopologyGroup group1 = null;
                                if (remappedInterfaceId instanceof CollapsedTopologyGroup) {
                                    group1 = (CollapsedTopologyGroup) remappedInterfaceId;
                                }
                                CollapsedTopologyGroup group2 = null;
                                if (remappedConnectedToInterfaceId instanceof CollapsedTopologyGroup) {
                                    group2 = (CollapsedTopologyGroup) remappedConnectedToInterfaceId;
                                }
                                interDeviceTrunkLink = new InterDeviceTrunkLink(new 
                                        InterfaceIdGroupWrapper(interfaceId, group1), 
                                        new InterfaceIdGroupWrapper(connectedToInterfaceId, group2), thickness);
                            }
                            
                            interDeviceTrunkLink.setToolTip(getInterDeviceTrunkLinkTooltip(interfaceId,
                                    connectedToInterfaceId, bandwidth));
                            
                            // The label repeats the tooltip, so it is empty when either router is
                            // unknown.
                            interDeviceTrunkLink.setLabel(interDeviceTrunkLink.getToolTip());

                            trunkLinks.add(interDeviceTrunkLink);
                        }
                    }
                }
            }

            return trunkLinks;
        } else {
            return Collections.<InterDeviceTrunkLink> emptyList();
        }
    }

    /**
     * Returns an empty string unless both devices have a router model.
     */
    private String getInterDeviceTrunkLinkTooltip(InterfaceId interfaceId1, InterfaceId interfaceId2, long bandwidth) {
        RouterMonitorModel rmm1 = monitorModel.getRouter(interfaceId1.getDeviceSerial());
        RouterMonitorModel rmm2 = monitorModel.getRouter(interfaceId2.getDeviceSerial());
        if (rmm1 != null && rmm2 != null) {
            // The bandwidth is divided by 1000 in long arithmetic before formatting, so the
            // remainder is dropped. For example, 1,500 becomes 1.
            return "<HTML>" + NFResources.formatBPS(bandwidth / 1000) + " Link<br\\><br\\>" + rmm1.getHostName() + " - "
                    + interfaceId1.getInterfaceName() + " to<br\\>" + rmm2.getHostName() + " - " + interfaceId2.getInterfaceName()
                    + "</HTML>";
        } else {
            return "";
        }
    }

    /**
     * Does nothing when the model has no GNO for the id. For a merged cloud, it also draws the
     * subnet and user-defined edges of every contained subnet, since those subnets are not drawn
     * themselves.
     */
    private void addGnoEdges(GenericNetworkObjectId gnoId) {
        GenericNetworkObject gno = model.getGenericNetworkObject(gnoId);
        if (gno != null) {
            if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                // Add edges between merged cloud GNO and subnets
                // contained in GNO.
                Set<Ipv4Subnet> subnets = gno.getSubnets();
                for (Ipv4Subnet subnet : subnets) {
                    Set<InterfaceIdBandwidthWrapper> subnetIfIds = model.getAssociatedInterfacesBw(subnet);
                    if (subnetIfIds != null) {
                        for (InterfaceIdBandwidthWrapper interfaceId : subnetIfIds) {
                            addRemappedSubnetEdge(subnet, interfaceId);
                        }
                    }

                    Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(subnet);
                    for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
                        // Add edges between one of the group's subnets and
                        // another GNO object.
                        showRemappedUserDefinedEdge(subnetUserDefinedEdgeSpec);
                    }
                }
            }

            Set<EdgeSpec<Object, UserDefinedEdge>> gnoUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(gnoId);
            CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

            for (EdgeSpec<Object, UserDefinedEdge> gnoUserDefinedEdgeSpec : gnoUserDefinedEdgeSpecs) {
                Object fromVertex = gnoUserDefinedEdgeSpec.getFromVertex();
                Object toVertex = gnoUserDefinedEdgeSpec.getToVertex();

                GenericNetworkObjectId gnoIdVertex = null;
                if (gnoId == fromVertex && toVertex instanceof GenericNetworkObjectId) {
                    gnoIdVertex = (GenericNetworkObjectId) toVertex;
                } else if (gnoId == toVertex && fromVertex instanceof GenericNetworkObjectId) {
                    gnoIdVertex = (GenericNetworkObjectId) fromVertex;
                }

                // The GNO at the far end is only added when it is not hidden inside a collapsed
                // group.
                if (gnoIdVertex != null && !collapsedElements.isCollapsedTopologyObject(gnoIdVertex)) {
                    // The GNO at the other end of a user-defined edge between
                    // two GNOs is not necessarily shown yet, so it is added
                    // explicitly before the edge is shown.
                    if (!getTopologyInstance().containsGno(gnoIdVertex)) {
                        showGno(gnoIdVertex);
                    }
                }

                showRemappedUserDefinedEdge(gnoUserDefinedEdgeSpec);
            }

            for (EdgeSpec<Object, UserDefinedEdge> edge : annotationManager.getUserDefinedEdges()) {
                showRemappedUserDefinedEdge(edge);
            }
        }
    }

    /**
     * The merged subnets are hidden before the GNO is stored. Then the model is updated before
     * showGno, because addGnoEdges reads the GNO back from the model.
     */
    private void addGno(GenericNetworkObject gno, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
            // The subnets should be hidden from the topology when merged.
            for (Ipv4Subnet gnoSubnet : gnoSubnets) {
                // Subnets inside a collapsed group are not drawn, so there is nothing to remove
                // for them.
                if (!collapsedElements.isCollapsedTopologyObject(gnoSubnet)) {
                    removeSubnetEdges(gnoSubnet, collapsedElements);
                    hideSubnet(gnoSubnet);
                }
            }
        }

        model.addOrUpdateGenericNetworkObject(gno);
        GenericNetworkObjectId gnoId = gno.getId();

        showGno(gnoId);
    }

    private void showGno(GenericNetworkObjectId gnoId) {
        final List<NetworkTopology> topologies = getTopologies();
        for (NetworkTopology topology : topologies) {
            topology.addGenericNetworkObject(gnoId);
        }

        addGnoEdges(gnoId);
    }

    private void removeGnoEdges(GenericNetworkObjectId gnoId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        GenericNetworkObject gno = model.getGenericNetworkObject(gnoId);
        if (gno != null) {
            switch (gno.getType()) {
                case MERGED_CLOUDS: {
                    // Subnet edges are only removed when the GNO itself is not collapsed. The
                    // user-defined edges of the GNO below are hidden in either case.
                    if (!collapsedElements.isCollapsedTopologyObject(gnoId)) {
                        // only remove elements if gno is not collapsed.. 
                        // they are not visible anyway
                        Set<Ipv4Subnet> subnets = gno.getSubnets();
                        for (Ipv4Subnet subnet : subnets) {
                            Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = model.getAssociatedInterfacesBw(subnet);
                            if (ifIdBwWrappers != null) {
                                for (InterfaceIdBandwidthWrapper ifIdBwWrapper : ifIdBwWrappers) {
                                    InterfaceId interfaceId = ifIdBwWrapper.getInterfaceId();
                                    removeRemappedSubnetEdge(subnet, interfaceId, collapsedElements);
                                }
                            }

                            Set<EdgeSpec<Object, UserDefinedEdge>> subnetUserDefinedEdgeSpecs = model
                                    .getUserDefinedEdgeSpecsForVertex(subnet);
                            for (EdgeSpec<Object, UserDefinedEdge> subnetUserDefinedEdgeSpec : subnetUserDefinedEdgeSpecs) {
                                UserDefinedEdge userDefinedEdge = subnetUserDefinedEdgeSpec.getEdge();
                                hideUserDefinedEdge(userDefinedEdge);
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            Set<EdgeSpec<Object, UserDefinedEdge>> gnoUserDefinedEdgeSpecs = model.getUserDefinedEdgeSpecsForVertex(gnoId);
            for (EdgeSpec<Object, UserDefinedEdge> gnoUserDefinedEdgeSpec : gnoUserDefinedEdgeSpecs) {
                UserDefinedEdge userDefinedEdge = gnoUserDefinedEdgeSpec.getEdge();
                hideUserDefinedEdge(userDefinedEdge);
            }
        }
    }

    private void hideGno(GenericNetworkObjectId gnoId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        // Edges go first, so no edge is left pointing at a vertex that has been removed.
        removeGnoEdges(gnoId, collapsedElements);

        for (NetworkTopology topology : getTopologies()) {
            // de-select it, before we remove it.
            topology.setVertexSelected(gnoId, false);

            topology.removeGenericNetworkObject(gnoId);
        }
    }

    private void removeGno(GenericNetworkObjectId gnoId, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        // Hiding must happen before the model removal, because removeGnoEdges reads the GNO from
        // the model. Once it is removed, the lookup finds nothing and the edges stay drawn.
        hideGno(gnoId, collapsedElements);

        // The GNO is fetched before removal so its type and subnets are still available for
        // restoring the subnets below.
        GenericNetworkObject gno = model.getGenericNetworkObject(gnoId);

        model.removeGenericNetworkObject(gnoId);

        if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            // The subnets should reappear in the topology.
            Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
            for (Ipv4Subnet gnoSubnet : gnoSubnets) {
                // we only expect non collapsed elements in topology
                if (!collapsedElements.isCollapsedTopologyObject(gnoSubnet)) {
                    // The subnet vertex is shown before its edges, so the edges have an endpoint
                    // to attach to.
                    showSubnet(gnoSubnet);
                    addSubnetEdges(gnoSubnet);
                }
            }
        }
    }

    private void updateGno(GenericNetworkObject newGno, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {
        GenericNetworkObjectId gnoId = newGno.getId();

        // remove the gno Edges b4 it is replaced in the model so that it is removed from topology
        removeGnoEdges(gnoId, previousCollapsedElements);

        GenericNetworkObject oldGno = model.getGenericNetworkObject(gnoId);
        // Only a change into or out of MERGED_CLOUDS changes which subnets are visible, so each
        // type transition gets its own branch.
        if (oldGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            // Only hide subnets if we are going to merged cloud type.
            Set<Ipv4Subnet> newGnoSubnets = newGno.getSubnets();
            for (Ipv4Subnet newGnoSubnet : newGnoSubnets) {
                // we only expect non collapsed elements in topology
                if (!previousCollapsedElements.isCollapsedTopologyObject(newGnoSubnet)) {
                    removeSubnetEdges(newGnoSubnet, previousCollapsedElements);
                    hideSubnet(newGnoSubnet);
                }
            }
            model.addOrUpdateGenericNetworkObject(newGno);
        } else if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() != GenericNetworkObjectType.MERGED_CLOUDS) {
            removeGnoEdges(gnoId, previousCollapsedElements);
            // Only show subnets if we are NOT going to merged cloud type.
            model.addOrUpdateGenericNetworkObject(newGno);

            // The collapse state is read again after the model update, because shown subnets must
            // follow the new grouping.
            CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
            // show all old gno subnets now
            Set<Ipv4Subnet> oldGnoSubnets = oldGno.getSubnets();
            for (Ipv4Subnet oldGnoSubnet : oldGnoSubnets) {
                // we only expect non collapsed elements in topology
                if (!collapsedElements.isCollapsedTopologyObject(oldGnoSubnet)) {
                    showSubnet(oldGnoSubnet);
                    addSubnetEdges(oldGnoSubnet);
                }
            }
        } else if (oldGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS && newGno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
            // subnets in merged cloud GNO have changed.
            Set<Ipv4Subnet> oldGnoSubnets = oldGno.getSubnets();
            Set<Ipv4Subnet> newGnoSubnets = newGno.getSubnets();

            // handle addition of subnet case
            Set<Ipv4Subnet> addedSubnets = CollectionUtils.setDifference(newGnoSubnets, oldGnoSubnets);
            for (Ipv4Subnet addedSubnet : addedSubnets) {
                // we only expect non collapsed elements in topology
                if (!previousCollapsedElements.isCollapsedTopologyObject(addedSubnet)) {
                    removeSubnetEdges(addedSubnet, previousCollapsedElements);
                    hideSubnet(addedSubnet);
                }
            }
            model.addOrUpdateGenericNetworkObject(newGno);

            // handle removal of subnet case              
            Set<Ipv4Subnet> removedSubnets = CollectionUtils.setDifference(oldGnoSubnets, newGnoSubnets);
            CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
            for (Ipv4Subnet removedSubnet : removedSubnets) {
                // we only expect non collapsed elements in topology
                if (!collapsedElements.isCollapsedTopologyObject(removedSubnet)) {
                    showSubnet(removedSubnet);
                    addSubnetEdges(removedSubnet);
                }
            }
        } else {
            model.addOrUpdateGenericNetworkObject(newGno);
        }

        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        
        // If the update just pulled this GNO into a collapsed group, it is hidden using the
        // previous state, which describes what was drawn. Otherwise its edges are redrawn against
        // the updated model.
        if (!previousCollapsedElements.isCollapsedTopologyObject(gnoId) && collapsedElements.isCollapsedTopologyObject(gnoId)) {
            // prev not collapsed but now it has become collapsed
            hideGno(gnoId, previousCollapsedElements);
        } else {
            addGnoEdges(gnoId);
        }

        // Elements that are collapsed now but were not before have just disappeared into a group.
        // Any GNOs among them are hidden here.
        Set<Object> hiddenElements = CollectionUtils.setDifference(collapsedElements.getCollapsedElements(), previousCollapsedElements.getCollapsedElements());
        for (Object hiddenElement : hiddenElements) {            
            if (hiddenElement instanceof GenericNetworkObjectId) {
                GenericNetworkObjectId hiddenGnoId = (GenericNetworkObjectId) hiddenElement;
                hideGno(hiddenGnoId, previousCollapsedElements);
            }
        }
    }
    /**
     * The client preference picks the system name or the host name.
     */
    private String getDeviceName(DeviceInfo deviceInfo) {
        return clientPreferences.getUseDeviceNamePreference() ? deviceInfo.getSystemName() : deviceInfo.getHostName();
    }

    /**
     * Falls back from current device info, to the historical system name, to the raw serial
     * string. The historical fallback ignores the name preference.
     */
    private String getDeviceName(DeviceSerial deviceSerial) {
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null) {
            HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
            if (historicalDeviceInfo != null) {
                return historicalDeviceInfo.getDeviceSystemName();
            } else {
                return deviceSerial.getSerialString();
            }
        } else {
            return getDeviceName(deviceInfo);
        }
    }

}
