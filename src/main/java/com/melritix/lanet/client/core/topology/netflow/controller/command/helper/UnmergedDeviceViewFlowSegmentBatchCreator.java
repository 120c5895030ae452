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
 * Device-view creator for unmerged segments. It passes false as the fixed flag to the base class
 * and always uses UNIDIRECTIONAL, so callers cannot choose a direction type here, unlike the
 * merged device creator.
 */
public class UnmergedDeviceViewFlowSegmentBatchCreator extends AbstractDeviceViewFlowSegmentBatchCreator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Protected constructor used to force the use of the factory.
     */
    protected UnmergedDeviceViewFlowSegmentBatchCreator(NFModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType) {
        super(model, endPointType, NFResources.FlowDirectionalType.UNIDIRECTIONAL, colorMappingType, false);
    }

    /**
     * Protected constructor used to force the use of the factory.
     */
    protected UnmergedDeviceViewFlowSegmentBatchCreator(NFModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType, InterfaceInfoMap selectedInterfacesMap, List<NetFlowEntry> netflowEntryList) {
        super(model, endPointType, NFResources.FlowDirectionalType.UNIDIRECTIONAL, colorMappingType, false, selectedInterfacesMap, netflowEntryList);
    }

    /**
     * Generates a new instance.
     *
     * @param model        the NetFlow model
     * @param endPointType the endpoint type for which the batch is created (source or destination)
     * @param colorMappingType    the type of color mapping
     * @return the new instance of the batch creator
     */
    public static UnmergedDeviceViewFlowSegmentBatchCreator newInstance(NFModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType) {
        return new UnmergedDeviceViewFlowSegmentBatchCreator(model, endPointType, colorMappingType);
    }

    /**
     * Generates a new instance.
     *
     * @param model        the NetFlow model
     * @param endPointType the endpoint type for which the batch is created (source or destination)
     * @return the new instance of the batch creator
     */
    public static UnmergedDeviceViewFlowSegmentBatchCreator newInstance(NFModel model, NFResources.EndPointType endPointType, ColorMappingType colorMappingType, InterfaceInfoMap selectedInterfacesMap, List<NetFlowEntry> netflowEntryList) {
        return new UnmergedDeviceViewFlowSegmentBatchCreator(model, endPointType, colorMappingType, selectedInterfacesMap, netflowEntryList);
    }

    /**
     * Unmerged ids are built from the segment alone. Color mapping and direction type play no
     * part, so segments that differ only in those settings are not told apart by the id.
     */
    @Override
    protected String generateSegmentId(EditableFlowSegment segment) {
        return FlowSegmentUtilities.generateUnmergedSegmentId(segment);
    }
}
