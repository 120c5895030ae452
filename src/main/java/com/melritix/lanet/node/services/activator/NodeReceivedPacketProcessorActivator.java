/*
 * Builds the node's received-packet processor from twelve required services and publishes it in
 * the registry under RECEIVED_PACKET_PROCESSOR_SID. doStart fetches each dependency, passes them
 * to ReceivedPacketProcessorImpl in that constructor's order, and registers the result. doStop
 * closes the processor and clears the field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.devicediscovery.NodeAutoDiscoveryManager;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorStatsManager;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessorImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

public final class NodeReceivedPacketProcessorActivator extends AutoBundleActivator {

    /**
     * Assigned in doStart before registration, then closed and nulled in doStop.
     */
    private ReceivedPacketProcessorImpl receivedPacketProcessor;

    public NodeReceivedPacketProcessorActivator() {
        // The first list must stay in step with the get calls in doStart, and the second with the
        // register call. Adding a dependency means changing both the list and doStart.
        super(sids(
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.FLOW_STORE_SID,
                NodeServicesSids.FILE_LOCATIONS_SID,
                NodeServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID,
                NodeServicesSids.NODE_ID_SID,
                NodeServicesSids.ADVISORY_FORWARDER_SID,
                NodeServicesSids.AUTO_DISCOVERY_MANAGER_SID,
                NodeServicesSids.SERVER_SETTINGS_SID,
                NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                NodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID,
                NodeServicesSids.FLOW_PROCESSING_PIPELINE_SID,
                NodeServicesSids.FLOW_COLLECTOR_STATS_MANAGER_SID
        ), sids(
                NodeServicesSids.RECEIVED_PACKET_PROCESSOR_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        final SdfConfigManager sdfConfigManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        // The store registered under FLOW_STORE_SID is used as the raw flow store and passed
        // second to the processor.
        final FlowStore rawFlowStore = get(NodeServicesSids.FLOW_STORE_SID);
        final FlowCollectorBufferStatusManager flowCollectorBufferStatusManager = get(NodeServicesSids.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SID);
        final FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        final AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);
        final NodeAutoDiscoveryManager autoDiscoveryManager = get(NodeServicesSids.AUTO_DISCOVERY_MANAGER_SID);
        final ServerSettings serverSettings = get(NodeServicesSids.SERVER_SETTINGS_SID);
        final HierarchyMonitorModel hierarchyModel = get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        final ExporterPacketErrorHandler errorHandler = get(NodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID);
        final FlowProcessingPipeline flowProcessingPipeline = get(NodeServicesSids.FLOW_PROCESSING_PIPELINE_SID);
        final FlowCollectorStatsManager flowCollectorStatsManager = get(NodeServicesSids.FLOW_COLLECTOR_STATS_MANAGER_SID);

        // Argument order differs from fetch order; for instance, errorHandler goes before
        // autoDiscoveryManager, and serverSettings goes after hierarchyModel. Reordering
        // same-typed arguments would still compile, so follow the constructor signature.
        receivedPacketProcessor = new ReceivedPacketProcessorImpl(nodeId,
                rawFlowStore,
                fileLocations,
                sdfConfigManager,
                flowCollectorBufferStatusManager,
                advisoryForwarder,
                errorHandler,
                autoDiscoveryManager,
                hierarchyModel,
                serverSettings,
                flowProcessingPipeline,
                flowCollectorStatsManager);

        // Registered only after the constructor returns, so consumers of the sid get a fully built
        // processor.
        register(receivedPacketProcessor, NodeServicesSids.RECEIVED_PACKET_PROCESSOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closed before the reference is dropped so its resources are released while still
        // reachable.
        receivedPacketProcessor.close();
        receivedPacketProcessor = null;
    }
}
