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
 * System-view counterpart of the unmerged device creator. It passes false as the fixed flag to the
 * base class and fixes the direction to UNIDIRECTIONAL. Unlike the merged system creator, both
 * constructor forms have a public factory, including the one taking selected interfaces and a flow
 * list.
 */
public class UnmergedSystemViewFlowSegmentBatchCreator extends AbstractSystemViewFlowSegmentBatchCreator {

    /**
     * Protected constructor used to force the use of the factory.
     */
    protected UnmergedSystemViewFlowSegmentBatchCreator(NFSystemModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType, List<GenericNetworkObject> genericNetworkObjects, List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, CollapsedTopologyElements collapsedTopologyElements, Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {
        // The direction is fixed here rather than taken from the caller. Collapsed groups and the
        // trunk-link map pass through to the base class unchanged and may be empty when not
        // applicable.
        super(model, endPointType, NFResources.FlowDirectionalType.UNIDIRECTIONAL, colorMappingType, false, genericNetworkObjects, userDefinedEdges, collapsedTopologyElements, interfacesToTrunkLinksMap);
    }

    /**
     * Protected constructor used to force the use of the factory.
     */
    protected UnmergedSystemViewFlowSegmentBatchCreator(NFSystemModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType, List<GenericNetworkObject> genericNetworkObjects, List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, InterfaceInfoMap selectedInterfacesMap, List<NetFlowEntry> netflowBeanList, CollapsedTopologyElements collapsedTopologyElements, Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {
        super(model, endPointType, NFResources.FlowDirectionalType.UNIDIRECTIONAL, colorMappingType, false, genericNetworkObjects, userDefinedEdges, selectedInterfacesMap, netflowBeanList, collapsedTopologyElements, interfacesToTrunkLinksMap);
    }

    /**
     * Generates a new instance.
     *
     * @param model                    the NetFlow model
     * @param endPointType             the endpoint type for which the batch is created (source or destination)
     * @param colorMappingType         the type of color mapping
     * @param genericNetworkObjects    the list of generic network objects
     * @param userDefinedEdges         the list of user defined edges
     * @param collapsedTopologyElements the collapsed groups, if applicable
     * @param interfacesToTrunkLinksMap the map of trunked interface ids to trunk links, if applicable
     * @return the new instance of the batch creator
     */
    public static UnmergedSystemViewFlowSegmentBatchCreator newInstance(NFSystemModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType, List<GenericNetworkObject> genericNetworkObjects, List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, CollapsedTopologyElements collapsedTopologyElements, Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {
        return new UnmergedSystemViewFlowSegmentBatchCreator(model, endPointType, colorMappingType, genericNetworkObjects, userDefinedEdges, collapsedTopologyElements, interfacesToTrunkLinksMap);
    }

    /**
     * Generates a new instance.
     *
     * @param model                    the NetFlow model
     * @param endPointType             the endpoint type for which the batch is created (source or destination)
     * @param colorMappingType         the type of color mapping
     * @param genericNetworkObjects    the list of generic network objects
     * @param userDefinedEdges         the list of user defined edges
     * @param collapsedTopologyElements the collapsed groups, if applicable
     * @param interfacesToTrunkLinksMap the map of trunked interface ids to trunk links, if applicable
     * @return the new instance of the batch creator
     */
    public static UnmergedSystemViewFlowSegmentBatchCreator newInstance(NFSystemModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType, List<GenericNetworkObject> genericNetworkObjects, List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, InterfaceInfoMap selectedInterfacesMap, List<NetFlowEntry> netflowBeanList, CollapsedTopologyElements collapsedTopologyElements, Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {
        // The selected interfaces and flow list sit between the user defined edges and the
        // collapsed groups, in the same order the constructor and base class expect. Keep that
        // order when changing the signature, since lists of different element types here would
        // otherwise be easy to swap.
        return new UnmergedSystemViewFlowSegmentBatchCreator(model, endPointType, colorMappingType, genericNetworkObjects, userDefinedEdges, selectedInterfacesMap, netflowBeanList, collapsedTopologyElements, interfacesToTrunkLinksMap);
    }

    /**
     * Same id rule as the unmerged device view: the segment alone, regardless of color mapping or
     * direction type.
     */
    @Override
    protected String generateSegmentId(EditableFlowSegment segment) {
        return FlowSegmentUtilities.generateUnmergedSegmentId(segment);
    }

}
