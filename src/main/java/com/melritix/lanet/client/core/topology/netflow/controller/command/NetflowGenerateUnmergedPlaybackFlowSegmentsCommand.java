/*
 * Builds unmerged-view flow segments for playback, publishes them to the controller's model
 * subscribers and returns them. It inherits the unmerged segment generation and repeats the
 * parent's execute steps, adding a subscriber update once the batch is built. The subscribers and
 * the returned result carry the same derived interface map and the same batch.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Playback-based Unmerged view generator command
 */
public class NetflowGenerateUnmergedPlaybackFlowSegmentsCommand extends NetflowGenerateUnmergedDeviceFlowSegmentsCommand {
   /**
    * This class declares its own logger because the parent's is private. LogManager.getLogger()
    * names it after this class, so these debug lines are attributed to the playback command.
    */
   private static final Logger LOGGER = LogManager.getLogger();

   public NetflowGenerateUnmergedPlaybackFlowSegmentsCommand(NFController controller, NFModel model, NetflowTopologyFlowSegmentRequest request) {
      super(controller, model, request);
   }

   @Override
   public SegmentResult execute() {
      LOGGER.debug("About to create segments....");

      NetflowTopologyFlowSegmentRequest request = getRequest();

      // The derived map, not the raw selection, drives generation and is the one sent to
      // subscribers.
      InterfaceInfoMap interfaceInfoMap = NFViewUtils.getModifiedSelectedInterfaceInfoMap(
              request.getSelectedInterfaceInfoMap(),
              request.getAllInterfaceInfoMap(),
              request.getSelectedVlanIndexes(),
              request.getAllSelectableVlanIndexes(),
              request.getNeflowEntries()
      );

      // Resolves to the inherited unmerged generator, which returns an empty batch when the
      // creator gives a null list or a null related-segments map.
      FlowSegmentBatch flowSegmentBatch = generateTopologyFlowSegments(
              request.getEndPointType(),
              request.getColorMappingType(),
              interfaceInfoMap,
              request.getNeflowEntries());

      LOGGER.debug("Segments created....");

      // Runs after logging and before returning, so subscribers are told before the caller
      // receives the result. The event carries the derived map alongside the request's original
      // selection.
      updateModelSubscribers(interfaceInfoMap, request.getSelectedInterfaceInfoMap(), flowSegmentBatch);

      return new SegmentResult(interfaceInfoMap, flowSegmentBatch);
   }

   /**
    * Notifies the controller's model subscribers about the flow segments created by this command
    *
    * @param interfaceInfoMap         interfaces from which segments were generated
    * @param selectedInterfaceInfoMap interfaces selected in the request
    * @param flowSegmentBatch         created flow segment batch
    */
   protected void updateModelSubscribers(InterfaceInfoMap interfaceInfoMap, InterfaceInfoMap selectedInterfaceInfoMap, FlowSegmentBatch flowSegmentBatch) {

      // getClass().getName() reports the runtime class as the event source, and getExecutionId()
      // identifies this command's run.
      NetflowPlaybackTopologySegmentEvent topologySegmentEvent = new NetflowPlaybackTopologySegmentEvent(
              getClass().getName(),
              getExecutionId().getId(),
              interfaceInfoMap,
              selectedInterfaceInfoMap,
              flowSegmentBatch
      );

      getController().updateModelSubscribers(topologySegmentEvent);
   }
}
