package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds flow segment batches for the device view with merged segments. Both constructors pass
 * true as the fixed flag to the base class, where the unmerged device creator passes false.
 * Callers choose the direction type here, while the unmerged variant always uses UNIDIRECTIONAL.
 */
public class MergedDeviceViewFlowSegmentBatchCreator extends AbstractDeviceViewFlowSegmentBatchCreator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Private constructor used to force the use of the factory.
     */
    private MergedDeviceViewFlowSegmentBatchCreator(NFModel model, NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType, ColorMappingType colorMappingType) {
        super(model, endPointType, flowDirectionalType, colorMappingType, true);
    }

    /**
     * Private constructor used to force the use of the factory.
     */
    private MergedDeviceViewFlowSegmentBatchCreator(NFModel model, NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType, ColorMappingType colorMappingType, InterfaceInfoMap selectedInterfacesMap, List<NetFlowEntry> netflowEntryList) {
        super(model, endPointType, flowDirectionalType, colorMappingType, true, selectedInterfacesMap, netflowEntryList);
    }

    /**
     * Generates a new instance.
     *
     * @param model         the NetFlow model.
     * @param endPointType  the endpoint type for which the batch is created (source or destination).
     * @param flowDirectionalType the type of flow, bi-directional or directional
     * @param colorMappingType    the type of color mapping
     * @return the new instance of the batch creator.
     */
    public static MergedDeviceViewFlowSegmentBatchCreator newInstance(NFModel model, NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType, ColorMappingType colorMappingType) {
        return new MergedDeviceViewFlowSegmentBatchCreator(model, endPointType, flowDirectionalType, colorMappingType);
    }

    /**
     * Generates a new instance.
     *
     * @param model               the NetFlow model.
     * @param endPointType        the endpoint type for which the batch is created (source or destination).
     * @param colorMappingType    the type of color mapping.
     * @param flowDirectionalType the type of flow, bi-directional or directional.
     * @return the new instance of the batch creator.
     */
    public static MergedDeviceViewFlowSegmentBatchCreator newInstance(NFModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType, NFResources.FlowDirectionalType flowDirectionalType, InterfaceInfoMap selectedInterfacesMap, List<NetFlowEntry> netflowEntryList) {
        // This factory takes the color mapping before the direction type, the reverse of the other
        // factory. The constructor call puts them back in its own order, so keep that mapping when
        // adding parameters.
        return new MergedDeviceViewFlowSegmentBatchCreator(model, endPointType, flowDirectionalType, colorMappingType, selectedInterfacesMap, netflowEntryList);
    }

    /**
     * Merged ids use this creator's color mapping and direction type as well as the segment. The
     * unmerged creators build ids from the segment alone.
     */
    @Override
    protected String generateSegmentId(EditableFlowSegment segment) {
        return FlowSegmentUtilities.generateMergedSegmentId(segment, colorMappingType, flowDirectionalType);
    }
}
