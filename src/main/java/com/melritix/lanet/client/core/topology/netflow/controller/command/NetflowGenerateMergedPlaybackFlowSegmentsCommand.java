/*
 * Builds merged-view flow segments for playback, then sends them to the controller's model
 * subscribers as well as returning them. It keeps the parent's segment generation unchanged and
 * overrides only execute, adding a notification step after the batch is built. The subscribers and
 * the caller therefore receive the same derived interface map and the same batch.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.topology.netflow.controller.request.NetflowTopologyFlowSegmentRequest;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowPlaybackTopologySegmentEvent;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.remote.netflow.result.SegmentResult;

/**
 * Playback-based Merged view generator command
 */
public class NetflowGenerateMergedPlaybackFlowSegmentsCommand extends NetflowGenerateMergedDeviceFlowSegmentsCommand {

   public NetflowGenerateMergedPlaybackFlowSegmentsCommand(NFController controller, NFModel model, NetflowTopologyFlowSegmentRequest request) {
      super(controller, model, request);
   }

   @Override
   public SegmentResult execute() {
      NetflowTopologyFlowSegmentRequest request = getRequest();

      // The request's selected interface map is narrowed using the VLAN selections and the flow
      // entries. This derived map, not the raw selection, is what segments are generated for.
      InterfaceInfoMap interfaceInfoMap = NFViewUtils.getModifiedSelectedInterfaceInfoMap(
              request.getSelectedInterfaceInfoMap(),
              request.getAllInterfaceInfoMap(),
              request.getSelectedVlanIndexes(),
              request.getAllSelectableVlanIndexes(),
              request.getNeflowEntries()
      );

      // Resolves to the inherited merged generator, which returns an empty batch when the creator
      // yields a null segment list or a null related-segments map.
      FlowSegmentBatch flowSegmentBatch = generateTopologyFlowSegments(
              request.getEndPointType(),
              request.getFlowDirectionalType(),
              request.getColorMappingType(),
              interfaceInfoMap,
              request.getNeflowEntries());

      // This has to run after the batch exists so the event can carry it. Both the derived map and
      // the request's original selection are passed on.
      updateModelSubscribers(interfaceInfoMap, request.getSelectedInterfaceInfoMap(), flowSegmentBatch);

      return new SegmentResult(interfaceInfoMap, flowSegmentBatch);
   }

   /**
    * Notifies the controller's model subscribers about the flow segments created by this command
    *
    * @param interfaceInfoMap interfaces from which segments were generated
    * @param selectedInterfaceInfoMap interfaces selected in the request
    * @param flowSegmentBatch        created flow segment batch
    */
   protected void updateModelSubscribers(InterfaceInfoMap interfaceInfoMap, InterfaceInfoMap selectedInterfaceInfoMap, FlowSegmentBatch flowSegmentBatch) {

      // getClass().getName() gives the runtime class, so a subclass would appear as the event
      // source. getExecutionId() links the event to this command's run.
      NetflowPlaybackTopologySegmentEvent topologySegmentEvent = new NetflowPlaybackTopologySegmentEvent(
              getClass().getName(),
              getExecutionId().getId(),
              interfaceInfoMap,
              selectedInterfaceInfoMap,
              flowSegmentBatch);

      getController().updateModelSubscribers(topologySegmentEvent);
   }
}
