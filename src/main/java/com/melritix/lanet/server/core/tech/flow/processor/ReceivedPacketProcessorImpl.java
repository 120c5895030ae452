/*
 * Passes received flow packets through an asynchronous pipeline: they are queued, grouped into
 * batches, and run through ExtractPacket, ConvertSflowToIpfix and ValidatePacket in that order.
 * What remains is handed to the flow processing pipeline. The constructor builds every stage once
 * and publishes an initial buffer status, receivePacketBlockIfFull only enqueues, and close shuts
 * the pipeline down.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.concurrent.pipeline.PipelineUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
import com.melritix.lanet.commons.core.netflow.NodeFlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.devicediscovery.NodeAutoDiscoveryManager;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.flow.collector.ConvertSflowToIpfix;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.collector.ExtractPacket;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorStatsManager;
import com.melritix.lanet.server.core.tech.flow.collector.Packet;
import com.melritix.lanet.server.core.tech.flow.collector.ValidatePacket;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.collector.FlowPacketSourceMapper;

import java.util.Collections;

/**
 * Received packets are inserted in a pipeline, in order to make the processing of each packet
 * asynchronous.
 */
public class ReceivedPacketProcessorImpl implements ReceivedPacketProcessor {
    /**
     * Both limits go to toListBySizeOrTime, as the batch size cap and the batch time limit in
     * milliseconds; a smaller time limit gives smaller batches and shorter delay.
     */
    private static final int MAX_BATCH_SIZE = 5 * 1000;
    private static final long MAX_BATCH_TIME_MILLIS = 250;
    private final Pipeline<Packet> pipeline;

    public ReceivedPacketProcessorImpl(NodeId nodeId,
                                       FlowStore rawFlowStore,
                                       FileLocations fileLocations,
                                       SdfConfigManager sdfConfigManager,
                                       FlowCollectorBufferStatusManager bufferStatusManager,
                                       AdvisoryForwarder advisoryForwarder,
                                       ExporterPacketErrorHandler errorHandler,
                                       NodeAutoDiscoveryManager autoDiscoveryManager,
                                       HierarchyMonitorModel hierarchyModel,
                                       ServerSettings serverSettings,
                                       FlowProcessingPipeline flowProcessingPipeline,
                                       FlowCollectorStatsManager flowCollectorStatsManager) {
        // Null collaborators are rejected up front, so bad wiring fails at construction rather
        // than inside a pipeline stage.
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(rawFlowStore);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(bufferStatusManager);
        ValidationUtils.checkNull(advisoryForwarder);
        ValidationUtils.checkNull(errorHandler);
        ValidationUtils.checkNull(autoDiscoveryManager);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(flowCollectorStatsManager);

        // The unknown-device warning is suppressed in silk-test or server test mode. Auto
        // discovery stays on unless device.autodiscover.enabled is set false: with the property
        // absent, the default true gives disableAutoDiscover = false.
        boolean silktestEnabled = ApplicationProperties.getBooleanProperty("silktest.enabled", false);
        boolean disableAutoDiscover = !ApplicationProperties.getBooleanProperty("device.autodiscover.enabled", true);
        boolean disableUnknownDeviceWarning = silktestEnabled || serverSettings.isTestMode();

        // Built from the node id, SDF config and hierarchy model, and used only by ExtractPacket
        // below.
        FlowPacketSourceMapper receivedPacketFilter = new FlowPacketSourceMapper(nodeId, sdfConfigManager, hierarchyModel);
        // Publishes a NORMAL status, covering only this node and with a zero counter, before the
        // pipeline exists, so a status is already in place when packets start to flow.
        final FlowCollectorBufferOverflowStats stats = new FlowCollectorBufferOverflowStats(FlowCollectorBufferStatus.NORMAL,
                Collections.singletonMap(nodeId, new NodeFlowCollectorBufferOverflowStats(nodeId, FlowCollectorBufferStatus.NORMAL, 0)));
        bufferStatusManager.setNetFlowStatus(stats);

        final ExtractPacket extractPacket = new ExtractPacket(receivedPacketFilter, advisoryForwarder, autoDiscoveryManager, disableUnknownDeviceWarning, disableAutoDiscover);
        // The sFlow port is read once here, so a later settings change does not reach this
        // processor.
        final int sflowExportPort = serverSettings.getSflowPort();
        final ConvertSflowToIpfix convertSflowToIpfix = new ConvertSflowToIpfix(sflowExportPort);
        final ValidatePacket validatePacket = new ValidatePacket(sdfConfigManager, advisoryForwarder, errorHandler);

        // Stage order matters. Extraction yields pairs, sFlow conversion may expand one element
        // into several (flatten), and validation drops elements (filter). Only after that is each
        // pair reduced to its second member for processNoDrop. Moving getSecond earlier would
        // change what validation receives.
        this.pipeline = Pipeline.<Packet>start()
                .setName("ReceivedPacketPipeline")
                .queue(65536, "FlowRecordExtractor")
                .toListBySizeOrTime(MAX_BATCH_SIZE, MAX_BATCH_TIME_MILLIS)
                .map(PipelineUtils.liftFunction(extractPacket))
                .map(PipelineUtils.liftAndFlattenFunction(convertSflowToIpfix))
                .map(PipelineUtils.liftFilter(validatePacket))
                .map(PipelineUtils.liftFunction(ImmutablePair::getSecond))
                .forEach(flowProcessingPipeline::processNoDrop)
                .create();
    }

    @Override
    public void receivePacketBlockIfFull(Packet packet) {
        // Hands the packet to the head queue; whether a full queue blocks the caller is decided by
        // the pipeline.
        this.pipeline.accept(packet);
    }

    @Override
    public void close() {
        // Waits for the shutdown, per shutdownAndWait, so the caller resumes only once the
        // pipeline has stopped.
        this.pipeline.shutdownAndWait();
    }
}
