/*
 * Turns each received flow packet into exported flow records through a two-queue pipeline that is
 * built once in the constructor. Receivers call receivePacketBlockIfFull, which hands the packet
 * to the pipeline's first queue. From there, packets are batched, extracted, converted from sFlow
 * to IPFIX, validated and time-stamped, then passed through a second queue to a
 * FlowRecordExporterProcessor that writes them. close shuts the pipeline down and waits for it.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.concurrent.pipeline.PipelineUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.main.AnalyticsNodeSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.time.FastSystemTimeStampGenerator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.discoverymanager.AutoDiscoveryManagerImpl;
import com.melritix.lanet.server.core.tech.flow.collector.ConvertSflowToIpfix;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.collector.ExtractPacket;
import com.melritix.lanet.server.core.tech.flow.collector.Packet;
import com.melritix.lanet.server.core.tech.flow.collector.ValidatePacket;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.processor.TimeStampPacketProcessor;
import com.melritix.lanet.server.core.tech.netflow.collector.FlowPacketSourceMapper;

public final class AnalyticsReceivedPacketProcessor implements ReceivedPacketProcessor {
  /**
   * These are the limits passed to toListBySizeOrTime: at most 1000 packets per batch, with a 250
   * ms time bound.
   */
  private static final int MAX_BATCH_SIZE = 1000;
  private static final long MAX_BATCH_TIME_MILLIS = 250;

  private final Pipeline<Packet> pipeline;

  public AnalyticsReceivedPacketProcessor(NodeId nodeId,
                                          AnalyticsNodeSettings analyticsNodeSettings,
                                          SdfConfigManager sdfConfigManager,
                                          HierarchyMonitorModel hierarchyModel,
                                          FlowRecordExporter exporter,
                                          NbarApplicationNameCache nbarAppNameCache,
                                          ExporterPacketErrorHandler errorHandler) {
    ValidationUtils.checkNull(nodeId);
    ValidationUtils.checkNull(analyticsNodeSettings);
    ValidationUtils.checkNull(sdfConfigManager);
    ValidationUtils.checkNull(hierarchyModel);
    ValidationUtils.checkNull(exporter);
    ValidationUtils.checkNull(nbarAppNameCache);
    ValidationUtils.checkNull(errorHandler);

    // No advisory forwarder or auto-discovery manager is supplied, so both are passed as null to
    // ExtractPacket and ValidatePacket. Auto-discovery is disabled and unknown-device warnings are
    // left on.
    final AdvisoryForwarder advisoryForwarder = null;
    final AutoDiscoveryManagerImpl autoDiscoveryManager = null;

    final FlowPacketSourceMapper receivedPacketFilter = new FlowPacketSourceMapper(nodeId,
        sdfConfigManager,
        hierarchyModel);

    final boolean disableUnknownDeviceWarning = false;
    final boolean disableAutoDiscover = true;

    final ExtractPacket extractPacket = new ExtractPacket(receivedPacketFilter,
        advisoryForwarder,
        autoDiscoveryManager,
        disableUnknownDeviceWarning,
        disableAutoDiscover);

    // The converter is given the sFlow port from the node settings.
    final int sflowExportPort = analyticsNodeSettings.getSflowPort();
    final ConvertSflowToIpfix convertSflowToIpfix = new ConvertSflowToIpfix(sflowExportPort);

    final ValidatePacket validatePacket = new ValidatePacket(sdfConfigManager, advisoryForwarder, errorHandler);
    final TimeStampPacketProcessor timeStampPacketProcessor = new TimeStampPacketProcessor(new FastSystemTimeStampGenerator());
    final FlowRecordExporterProcessor export = new FlowRecordExporterProcessor(exporter, nbarAppNameCache, errorHandler);

    // The order of stages matters. Extraction yields pairs that the sFlow conversion and the
    // validation act on, and only after validation is the second element of each pair kept and
    // time-stamped. The 65536-entry queue separates the receivers from processing, and the
    // 1024-entry queue separates processing from the export step.
    pipeline = Pipeline
        .<Packet>start()
        .setName("AnalyticsReceivedPacketProcessorPipeline")
        .queue(65536, "FlowRecordExtractor")
        .toListBySizeOrTime(MAX_BATCH_SIZE, MAX_BATCH_TIME_MILLIS)
        .map(PipelineUtils.liftFunction(extractPacket))
        .flatMap(PipelineUtils.liftFunction(convertSflowToIpfix))
        .map(PipelineUtils.liftFilter(validatePacket))
        .map(PipelineUtils.liftFunction(ImmutablePair::getSecond))
        .map(timeStampPacketProcessor)
        .queue(1024, "FlowRecordExporter")
        .forEach(PipelineUtils.liftConsumer(export))
        .create();
  }

  @Override
  public void receivePacketBlockIfFull(Packet packet) {
    // Only forwards to the pipeline; whether the call blocks when the input queue is full is
    // decided by Pipeline.accept.
    pipeline.accept(packet);
  }

  @Override
  public void close() {
    pipeline.shutdownAndWait();
  }
}
