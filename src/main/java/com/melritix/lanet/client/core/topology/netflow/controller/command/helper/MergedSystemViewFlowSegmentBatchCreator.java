package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.ui.topology.groups.CollapsedTopologyElements;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;

import java.util.List;
import java.util.Map;

/**
 * System-view counterpart of the merged device creator. It passes true as the fixed flag to the
 * base class and lets the caller choose the direction type. Collapsed groups and the trunk-link
 * map go to the base class unchanged.
 */
public class MergedSystemViewFlowSegmentBatchCreator extends AbstractSystemViewFlowSegmentBatchCreator {

    /**
     * Protected constructor used to force the use of the factory.
     */
    protected MergedSystemViewFlowSegmentBatchCreator(NFSystemModel model, NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType, ColorMappingType colorMappingType, List<GenericNetworkObject> genericNetworkObjects, List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, CollapsedTopologyElements collapsedTopologyElements, Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {
        super(model, endPointType, flowDirectionalType, colorMappingType, true, genericNetworkObjects, userDefinedEdges, collapsedTopologyElements, interfacesToTrunkLinksMap);
    }

    /**
     * Protected constructor used to force the use of the factory.
     */
    protected MergedSystemViewFlowSegmentBatchCreator(NFSystemModel model, NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType, ColorMappingType colorMappingType, List<GenericNetworkObject> genericNetworkObjects, List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, InterfaceInfoMap selectedInterfacesMap, List<NetFlowEntry> netflowBeanList, CollapsedTopologyElements collapsedTopologyElements, Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {
        // No factory in this class calls this form. Only subclasses and code in this package can
        // build an instance that has selected interfaces and a flow list.
        super(model, endPointType, flowDirectionalType, colorMappingType, true, genericNetworkObjects, userDefinedEdges, selectedInterfacesMap, netflowBeanList, collapsedTopologyElements, interfacesToTrunkLinksMap);
    }

    /**
     * Generates a new instance.
     *
     * @param model                    the NetFlow model
     * @param endPointType             the endpoint type for which the batch is created (source or destination)
     * @param flowDirectionalType      the type of flow, bi-directional or directional
     * @param colorMappingType         the type of color mapping
     * @param genericNetworkObjects    the list of generic network objects
     * @param userDefinedEdges         the list of user defined edges
     * @param collapsedTopologyElements the collapsed groups, if applicable
     * @param interfacesToTrunkLinksMap the map of trunked interface ids to trunk links, if applicable
     * @return the new instance of the batch creator
     */
    public static MergedSystemViewFlowSegmentBatchCreator newInstance(NFSystemModel model, NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType, ColorMappingType colorMappingType, List<GenericNetworkObject> genericNetworkObjects, List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, CollapsedTopologyElements collapsedTopologyElements, Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {
        return new MergedSystemViewFlowSegmentBatchCreator(model, endPointType, flowDirectionalType, colorMappingType, genericNetworkObjects, userDefinedEdges, collapsedTopologyElements, interfacesToTrunkLinksMap);
    }

    /**
     * Same id rule as the merged device view: the segment plus this creator's color mapping and
     * direction type.
     */
    @Override
    protected String generateSegmentId(EditableFlowSegment segment) {
        return FlowSegmentUtilities.generateMergedSegmentId(segment, colorMappingType, flowDirectionalType);
    }

}
