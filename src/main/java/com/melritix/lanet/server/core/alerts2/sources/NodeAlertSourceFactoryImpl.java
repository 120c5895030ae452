/*
 * Builds alert sources for the alert subsystem, either from an explicit source type or from an
 * event generator that is asked which type it accepts. The constructor keeps the upstream
 * services, and each createAlertSource call builds a new source that registers itself with the
 * matching service at once, so every created source stays attached until its shutdown is called.
 * The generator-based overload resolves a type and then delegates to the type-based one.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.ServiceHierarchyMonitorModel;
import com.melritix.lanet.commons.remote.service.NodeLanStpService;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;
import com.melritix.lanet.server.core.node.services.NodeSystemStatisticsInfoService;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.monitor.alertcpu.AlertCpuMonitor;
import com.melritix.lanet.server.monitor.alertmemory.AlertMemoryMonitor;
import com.melritix.lanet.server.poller.PollManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsStreamProcessor;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An implementation of the {@link AlertSourceFactory} which is meant to be consumed
 * by the serverside alerting subsystem
 */
public class NodeAlertSourceFactoryImpl implements AlertSourceFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Format with one %s slot, filled with the enum name for both the log line and the exception
     * message.
     */
    private final String UNSUPPORTED_ALERT_SOURCE_MSG = "Alert source: %s not supported";

    private final ServiceHierarchyMonitorModel serviceHierarchyMonitorModel;
    private final FlowProcessingPipeline receivedPacketProcessor;
    private final PollManager pollManager;
    private final CustomOidPollingResultsStreamProcessor customOidPollingResultsStreamProcessor;
    private final NodeSystemStatisticsInfoService nodeSystemStatisticsInfoService;
    private final AlertCpuMonitor alertCpuMonitor;
    private final AlertMemoryMonitor alertMemoryMonitor;
    private final NodeLanStpService nodeLanStpService;

    /**
     * Each argument is stored as given and later handed to the source that needs it;
     * receivedPacketProcessor feeds both the FLOW and the LAST_FLOW_RECEIVE_TIME sources.
     */
    public NodeAlertSourceFactoryImpl(
        ServiceHierarchyMonitorModel serviceHierarchyMonitorModel,
        FlowProcessingPipeline receivedPacketProcessor,
        PollManager pollManager,
        CustomOidPollingResultsStreamProcessor customOidPollingResultsStreamProcessor,
        NodeSystemStatisticsInfoService nodeSystemStatisticsInfoService, AlertCpuMonitor alertCpuMonitor,
        AlertMemoryMonitor alertMemoryMonitor, NodeLanStpService nodeLanStpService) {

        ValidationUtils.checkAllNull(new Object[]{serviceHierarchyMonitorModel, receivedPacketProcessor, pollManager, customOidPollingResultsStreamProcessor, nodeSystemStatisticsInfoService, nodeLanStpService});

        this.serviceHierarchyMonitorModel = serviceHierarchyMonitorModel;
        this.receivedPacketProcessor = receivedPacketProcessor;
        this.pollManager = pollManager;
        this.customOidPollingResultsStreamProcessor = customOidPollingResultsStreamProcessor;
        this.nodeSystemStatisticsInfoService = nodeSystemStatisticsInfoService;
        this.alertCpuMonitor = alertCpuMonitor;
        this.alertMemoryMonitor = alertMemoryMonitor;
        this.nodeLanStpService = nodeLanStpService;
    }

    @Override
    public AlertSource<?> createAlertSource(AlertSourceType alertSourceType) {
        ValidationUtils.checkNull(alertSourceType);

        AlertSource<?> alertSource;
        // Each call constructs a new instance, so asking for FLOW twice registers two separate
        // listeners on the flow pipeline, yet the two objects compare equal because base equality
        // uses only class and source type.
        switch (alertSourceType) {
            case TEST:
                alertSource = new TestEventAlertSource();
                break;
            case FLOW:
                alertSource = new FlowProcessorAlertSource(receivedPacketProcessor);
                break;
            case POLL_DATA_OBJECT:
                alertSource = new PollDataObjectAlertSource(pollManager);
                break;
            case FORWARD:
                alertSource = new ForwardingAlertSource<>();
                break;
            case INTERFACE_STATUS:
                alertSource = new InterfaceStatusChangedAlertSource(serviceHierarchyMonitorModel);
                break;
            case CUSTOM_OID_RESULTS:
                alertSource = new CustomPolledOidAlertSource(customOidPollingResultsStreamProcessor);
                break;
            case NODE_STATUS:
                alertSource = new NodeStatusAlertSource(nodeSystemStatisticsInfoService);
                break;
            case LAST_FLOW_RECEIVE_TIME:
                alertSource = new ExporterLastFlowTimeSource(receivedPacketProcessor);
                break;
            case NODE_CPU_STATUS:
                alertSource = new NodeCpuAlertSource(alertCpuMonitor);
                break;
            case NODE_MEMORY_STATUS:
                alertSource = new NodeMemoryAlertSource(alertMemoryMonitor);
                break;
            case SPANNING_TREE_TOPOLOGY:
            	alertSource = new NodeSpanningTreeTopologyAlertSource(this.nodeLanStpService);
            	break;
            // The four enum constants with no case above, STRING, SERVER_NODE_CONNECTION,
            // SDWAN_ALARM and VIPTELA_BFD_API_DATA, land here: the message is logged and then
            // thrown as UnsupportedOperationException, so no source is returned.
            default:
                LOGGER.error(String.format(UNSUPPORTED_ALERT_SOURCE_MSG, alertSourceType.toString()));
                throw new UnsupportedOperationException(String.format(UNSUPPORTED_ALERT_SOURCE_MSG, alertSourceType.toString()));
        }

        return alertSource;
    }

    @Override
    public AlertSource<?> createAlertSource(EventGenerator<?, ?> eventGenerator) {
        ValidationUtils.checkNull(eventGenerator);

        try {
        	// Constants are tried in declaration order and the first one the generator accepts
        	// wins; a generator accepting both FLOW and FORWARD gets FLOW, which is declared
        	// earlier. If none match, get() throws NoSuchElementException.
        	AlertSourceType alertSourceType = Arrays.stream(AlertSourceType.values()).filter(eventGenerator::acceptsSourceType).findFirst().get();
            // An accepted type that has no case in the switch still fails, but with the
            // UnsupportedOperationException from the type-based overload, which this catch block
            // does not intercept.
            AlertSource<?> alertSource = createAlertSource(alertSourceType);
            return alertSource;
        }
        catch (NoSuchElementException nsee) {
            String IDENTIFIER_NOT_SUPPORTED_MSG = "Unable to create Alert Source for the given identifier: " + eventGenerator.getIdentifierId();
            LOGGER.error(IDENTIFIER_NOT_SUPPORTED_MSG);
            throw new UnsupportedOperationException(IDENTIFIER_NOT_SUPPORTED_MSG);
        }
    }
}
