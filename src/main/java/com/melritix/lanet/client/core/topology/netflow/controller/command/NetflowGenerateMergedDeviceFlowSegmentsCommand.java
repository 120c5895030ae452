package com.melritix.lanet.client.core.topology.netflow.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.MergedDeviceViewFlowSegmentBatchCreator;
import com.melritix.lanet.client.core.topology.netflow.controller.request.NetflowTopologyFlowSegmentRequest;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentBatchImpl;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.remote.netflow.result.SegmentResult;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static Netflow-based Merged view generator command
 */
public class NetflowGenerateMergedDeviceFlowSegmentsCommand extends NFCommandImpl<NFController, NFModel, NetflowTopologyFlowSegmentRequest, SegmentResult> {

   /**
    * Builds the command from the request; no work is done until execute() runs.
    */
   public NetflowGenerateMergedDeviceFlowSegmentsCommand(NFController controller, NFModel model, NetflowTopologyFlowSegmentRequest request) {
      super(controller, model, request);
   }

   @Override
   public SegmentResult execute() {
      NetflowTopologyFlowSegmentRequest request = getRequest();

      // Derives the interface map from the selected and full interface maps, the VLAN selections
      // and the flow entries. This derived map, not the raw selection, is used to generate
      // segments and is returned in the result.
      InterfaceInfoMap interfaceInfoMap = NFViewUtils.getModifiedSelectedInterfaceInfoMap(
              request.getSelectedInterfaceInfoMap(),
              request.getAllInterfaceInfoMap(),
              request.getSelectedVlanIndexes(),
              request.getAllSelectableVlanIndexes(),
              request.getNeflowEntries()
      );

      // The merged view also passes the flow directional type, which the unmerged commands do not
      // take.
      FlowSegmentBatch flowSegmentBatch = generateTopologyFlowSegments(
              request.getEndPointType(),
              request.getFlowDirectionalType(),
              request.getColorMappingType(),
              interfaceInfoMap,
              request.getNeflowEntries());

      return new SegmentResult(interfaceInfoMap, flowSegmentBatch);
   }

   /**
    * Generates and returns the flow segments for
    * drawing static Netflow-based Merged view segments
    *
    * @param endPointType          defines a type of endpoint,
    *                              to set a curving of segment arrow
    * @param flowDirectionalType   defines a flow type,
    *                              to set a moving of segment arrow
    * @param colorMappingType      segments color mapping type
    * @param selectedInterfacesMap interfaces to draw segments for
    * @param netflowEntryList      netflow data to reconstruct segments for
    * @return batch of the created flow segments, or an empty batch if none were created
    */
   protected FlowSegmentBatch generateTopologyFlowSegments(NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType,
                                                           ColorMappingType colorMappingType, InterfaceInfoMap selectedInterfacesMap,
                                                           List<NetFlowEntry> netflowEntryList) {
      // Only these three arguments are checked. flowDirectionalType and selectedInterfacesMap go
      // to the creator unchecked.
      ValidationUtils.checkNull(endPointType);
      ValidationUtils.checkNull(colorMappingType);
      ValidationUtils.checkNull(netflowEntryList);

      MergedDeviceViewFlowSegmentBatchCreator segmentBatchCreator = MergedDeviceViewFlowSegmentBatchCreator
              .newInstance(getModel(), endPointType, colorMappingType, flowDirectionalType, selectedInterfacesMap, netflowEntryList);

      List<FlowSegment> segmentList = segmentBatchCreator.getSegments();
      // The related-segments map serves only as a null check below. Its content is not put into
      // the batch.
      Map<UUID, List<FlowSegment>> relatedSegmentsMap = segmentBatchCreator.getRelatedSegmentsMap();

      FlowSegmentBatch flowSegmentBatch;
      // If the creator returns null for either the list or the map, the result falls back to an
      // empty batch, so a partial result is never wrapped.
      if (segmentList != null && relatedSegmentsMap != null) {
         flowSegmentBatch = FlowSegmentBatchImpl.newInstance(segmentList);
      } else {
         flowSegmentBatch = FlowSegmentBatchImpl.newInstance();
      }

      return flowSegmentBatch;
   }
}
