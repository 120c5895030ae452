/*
 * Builds unmerged-view flow segments from a netflow topology request and returns them together
 * with the interface map they were drawn for. execute first derives an interface map from the
 * request's selected and full maps, VLAN indexes and flow entries. It then passes that map and the
 * entries to generateTopologyFlowSegments, which hands the building to an unmerged batch creator
 * and wraps the creator's output in a batch. Unlike the merged command, no flow-direction type is
 * taken from the request.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.UnmergedDeviceViewFlowSegmentBatchCreator;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static Netflow-based Unmerged view generator command
 */
public class NetflowGenerateUnmergedDeviceFlowSegmentsCommand extends NFCommandImpl<NFController, NFModel, NetflowTopologyFlowSegmentRequest, SegmentResult> {
   /**
    * LogManager.getLogger() with no argument names the logger after this class. It writes only the
    * debug messages around segment creation.
    */
   private static final Logger LOGGER = LogManager.getLogger();

   public NetflowGenerateUnmergedDeviceFlowSegmentsCommand(NFController controller, NFModel model, NetflowTopologyFlowSegmentRequest request) {
      super(controller, model, request);
   }

   @Override
   public SegmentResult execute() {
      // This message and the one after generation bracket the map derivation and segment building,
      // which helps timing them in debug logs.
      LOGGER.debug("About to create segments....");

      NetflowTopologyFlowSegmentRequest request = getRequest();

      // The map returned here goes both to segment generation and into the result. Callers
      // therefore see the interfaces that segments were actually drawn for, not the raw selection.
      InterfaceInfoMap interfaceInfoMap = NFViewUtils.getModifiedSelectedInterfaceInfoMap(
              request.getSelectedInterfaceInfoMap(),
              request.getAllInterfaceInfoMap(),
              request.getSelectedVlanIndexes(),
              request.getAllSelectableVlanIndexes(),
              request.getNeflowEntries()
      );

      // The request's flow-direction type is not read here, because the unmerged generator has no
      // parameter for it.
      FlowSegmentBatch flowSegmentBatch = generateTopologyFlowSegments(
              request.getEndPointType(),
              request.getColorMappingType(),
              interfaceInfoMap,
              request.getNeflowEntries()
      );

      LOGGER.debug("Segments created....");

      return new SegmentResult(interfaceInfoMap, flowSegmentBatch);
   }

   /**
    * Generates and returns the flow segments for drawing
    * static Netflow-based Unmerged view segments
    *
    * @param endPointType          defines a type of endpoint,
    *                              to set a curving of segment arrow
    * @param colorMappingType      segments color mapping type
    * @param selectedInterfacesMap interfaces to draw segments for
    * @param netflowEntryList      netflow data to reconstruct segments for
    * @return batch of the created flow segments, or an empty batch if none were created
    */
   protected FlowSegmentBatch generateTopologyFlowSegments(
           NFResources.EndPointType endPointType,
           ColorMappingType colorMappingType,
           InterfaceInfoMap selectedInterfacesMap,
           List<NetFlowEntry> netflowEntryList
   ) {

      // The endpoint type, colour mapping type and entry list are checked before the creator is
      // built. The interface map is passed on without this check.
      ValidationUtils.checkNull(endPointType);
      ValidationUtils.checkNull(colorMappingType);
      ValidationUtils.checkNull(netflowEntryList);

      // The command's model is handed to the creator, and the segments and related-segments map
      // are read from it straight afterwards.
      UnmergedDeviceViewFlowSegmentBatchCreator segmentBatchCreator = UnmergedDeviceViewFlowSegmentBatchCreator
              .newInstance(getModel(), endPointType, colorMappingType, selectedInterfacesMap, netflowEntryList);

      List<FlowSegment> segmentList = segmentBatchCreator.getSegments();
      Map<UUID, List<FlowSegment>> relatedSegmentsMap = segmentBatchCreator.getRelatedSegmentsMap();
      FlowSegmentBatch flowSegmentBatch;
      // Segments are kept only when both results are non-null. If either one is null, an empty
      // batch is built instead of passing a null on.
      if (segmentList != null && relatedSegmentsMap != null) {
         // The batch is built from the segment list alone; the related-segments map serves only in
         // the null test above.
         flowSegmentBatch = FlowSegmentBatchImpl.newInstance(segmentList);
      } else {
         flowSegmentBatch = FlowSegmentBatchImpl.newInstance();
      }
      return flowSegmentBatch;
   }
}
