/*
 * Runs received raw flow packet batches through a fixed chain of stages, each fed by a named queue
 * of 16 entries. Packets are first mapped by the timestamp stage, then passed in turn to
 * listeners, the flow store insert, alerting and NBAR mapping updates. The extractor then turns
 * each packet list into a list of data records, which are counted and passed to streaming
 * aggregation and then to the id collector. The dispatcher, the last-receive-time watcher, the
 * aggregation coordinator and the alerting processor are held as fields so the public methods can
 * reach them after construction and close them on shutdown.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.concurrent.pipeline.QueueInfo;
import com.melritix.lanet.common.core.vpn.VxxIdCollector;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.time.FastSystemTimeStampGenerator;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.node.services.manager.NodeViptelaDpiManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2.StreamingAggregationCoordinator;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorStatsManager;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.netflow.systemcache.FlexLongTermReportStore;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.FlowLongTermReportConfigService;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Callers feed batches through processNoDrop and must call close to stop the pipeline and release
 * the stateful stages.
 */
public class FlowProcessingPipelineImpl implements FlowProcessingPipeline {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Capacity passed to every queue call below; each of the nine stage queues is built with this
     * same value.
     */
    private static final int QUEUE_SIZE = 16;
    private final Pipeline<List<RawFlowPacket>> pipeline;
    /**
     * Created at field initialisation so the built-in receive-time listener can be registered in
     * the constructor before any external listener is added.
     */
    private final RawFlowPacketDispatcher packetDispatcher = new RawFlowPacketDispatcher();
    private final CompoundFlowAlertingProcessor compoundFlowAlertingProcessor;
    private final StreamingAggregationCoordinator streamingAggregationCoordinator;
    /**
     * Updated from the dispatcher stage for every packet and closed last-but-two in close.
     */
    private final LastFlowReceiveTimeWatcher lastFlowReceiveTimeWatcher = new LastFlowReceiveTimeWatcher();

    public FlowProcessingPipelineImpl(final NodeId primaryNodeId,
                                      final FlowStore insertFlexFlowStore,
                                      final FlexLongTermReportStore flexLongTermReportStore,
                                      final FileLocations fileLocations,
                                      final SdfConfigManager sdfConfigManager,
                                      final AlertsManager alertsManager,
                                      final IpAddressProperties ipAddressProperties,
                                      final UserDefinedEntityProperties userDefinedEntityProperties,
                                      final SiteResolver siteResolver,
                                      final PortAssignmentsManager portAssignmentsManager,
                                      final CustomApplicationResolver customApplicationResolver,
                                      final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                      final DynamicCustomApplicationManager applicationNameEntityManager,
                                      final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupEntityManager,
                                      final CountryLookup countryLookup,
                                      final FlowLongTermReportConfigService nodeFlowLongTermReportConfigService,
                                      final TimeService timeService,
                                      final LiveActionPerformanceInfoService performanceInfoService,
                                      final GroupService groupService,
                                      final VxxIdCollector vxxIdCollector,
                                      final NodeViptelaDpiManager nodeViptelaDpiManager,
                                      final ExporterPacketErrorHandler exporterPacketErrorHandler,
                                      final WanService wanService,
                                      final ApplicationNameExtractionService applicationNameExtractionService,
                                      final FlowCollectorStatsManager flowCollectorStatsManager,
                                      final CapacityService capacityService,
                                      final UserDefinedSampleRatioService userDefinedSampleRatioService) {
        checkNull(primaryNodeId);
        checkNull(insertFlexFlowStore);
        checkNull(flexLongTermReportStore);
        checkNull(fileLocations);
        checkNull(sdfConfigManager);
        checkNull(alertsManager);
        checkNull(ipAddressProperties);
        checkNull(userDefinedEntityProperties);
        checkNull(siteResolver);
        checkNull(portAssignmentsManager);
        checkNull(customApplicationResolver);
        checkNull(dynamicCustomApplicationResolver);
        checkNull(applicationNameEntityManager);
        checkNull(applicationGroupEntityManager);
        checkNull(countryLookup);
        checkNull(nodeFlowLongTermReportConfigService);
        checkNull(timeService);
        checkNull(performanceInfoService);
        checkNull(groupService);
        checkNull(nodeViptelaDpiManager);
        checkNull(exporterPacketErrorHandler);
        checkNull(wanService);
        checkNull(flowCollectorStatsManager);
        checkNull(applicationNameExtractionService);
        checkNull(capacityService);
        checkNull(userDefinedSampleRatioService);
        // Built here and kept in a field, not just passed to the pipeline, because close must shut
        // it down after the pipeline stops.
        compoundFlowAlertingProcessor = new CompoundFlowAlertingProcessor(
                alertsManager,
                ipAddressProperties,
                sdfConfigManager,
                userDefinedEntityProperties,
                groupService,
                exporterPacketErrorHandler);
        // Last stage of the chain, so it only sees records that have already passed streaming
        // aggregation.
        Consumer<List<DataRecord>> vxxIdCollectorRecordConsumer = new VxxIdCollectorRecordProcessor(vxxIdCollector);

        // Takes most of the constructor's dependencies; its node distribution service is not known
        // yet and is supplied later through setServerNodeDistributionService.
        streamingAggregationCoordinator = new StreamingAggregationCoordinator(primaryNodeId,
                sdfConfigManager,
                insertFlexFlowStore,
                nodeFlowLongTermReportConfigService,
                flexLongTermReportStore,
                performanceInfoService,
                countryLookup,
                portAssignmentsManager,
                customApplicationResolver,
                nodeViptelaDpiManager,
                dynamicCustomApplicationResolver,
                applicationNameEntityManager,
                applicationGroupEntityManager,
                userDefinedEntityProperties,
                siteResolver,
                wanService,
                capacityService,
                userDefinedSampleRatioService);

        TimeStampPacketProcessor timeStampPacketProcessor = new TimeStampPacketProcessor(new FastSystemTimeStampGenerator());
        InsertPacketProcessor insertPacketProcessor = new InsertPacketProcessor(insertFlexFlowStore, exporterPacketErrorHandler);
        NbarMappingsUpdateProcessor nbarMappingsUpdateProcessor = new NbarMappingsUpdateProcessor(applicationNameExtractionService, exporterPacketErrorHandler);

        // Registered before any external listener, so on each batch the watcher records the
        // exporter id and packet time before outside listeners see it. It runs in the dispatcher
        // stage, after the timestamp map, so it reads the packets as that stage returned them.
        packetDispatcher.addRawFlowPacketListener(packets -> {
            for (RawFlowPacket packet : packets) {
                lastFlowReceiveTimeWatcher.flowReceived(
                        packet.getExporterId(),
                        packet.getTimeMillis()
                );
            }
        });

        // Sits directly after the extractor with no queue between, so it counts every extracted
        // list; empty lists are skipped so the stats manager is never called with zero.
        Consumer<List<DataRecord>> dataRecordCounter = dataRecords -> {
            final int n = dataRecords.size();
            if (n > 0) {
                flowCollectorStatsManager.addReceivedRecordCount(n);
            }
        };

        // Rate logger; not attached to the pipeline
        Consumer<List<DataRecord>> dataRecordRateLogger = new Consumer<>() {
            // Minimum span between log lines; the rate is reported at most once per 5 seconds.
            private final long logIntervalNanos = Duration.ofSeconds(5).toNanos();
            // Set when the logger is created and reset after each log line, so each reported rate
            // covers only records since the last report.
            private long startNanos = System.nanoTime();

            private long recordCount;

            @Override
            public void accept(final List<DataRecord> dataRecordList) {
                // Empty lists neither add to the count nor trigger a time check.
                if (!dataRecordList.isEmpty()) {
                    recordCount += dataRecordList.size();
                    long nowNanos = System.nanoTime();
                    long elapsedIntervalNanos = nowNanos - startNanos;
                    if (elapsedIntervalNanos >= logIntervalNanos) {
                        // Records per second over the elapsed span; for example 60,000 records
                        // over 6,000,000,000 nanoseconds gives 60,000 × 1,000,000,000 /
                        // 6,000,000,000 = 10,000.0 fps.
                        double fps = (double) recordCount * (double) TimeUnit.SECONDS.toNanos(1) / (double) elapsedIntervalNanos;
                        LOGGER.info(String.format("flow processing pipeline processing rate: %,.1f fps", fps));
                        // Counter and start time reset together so the next rate is measured from
                        // this moment.
                        recordCount = 0;
                        startNanos = nowNanos;
                    }
                }
            }
        };

        // Maps a packet list to a data record list, which changes the item type flowing through
        // every later stage.
        DataRecordExtractor dataRecordExtractor = new DataRecordExtractor(exporterPacketErrorHandler);

        // Stage order matters: packets are stored and alerted on before records are extracted, and
        // the two map stages change what later stages receive. The extractor and the counter share
        // one queue, while every other stage has its own.
        pipeline = Pipeline.<List<RawFlowPacket>>start()
                .setName("FlowProcessingPipelineImpl")
                .queue(QUEUE_SIZE, "TimeStampPacketProcessor")
                .map(timeStampPacketProcessor)
                .queue(QUEUE_SIZE, "PacketDispatcher")
                .forEach(packetDispatcher)
                .queue(QUEUE_SIZE, "InsertPacketProcessor")
                .forEach(insertPacketProcessor)
                .queue(QUEUE_SIZE, "FlowAlertingProcessor")
                .forEach(compoundFlowAlertingProcessor)
                .queue(QUEUE_SIZE, "NbarMappingsUpdateProcessor")
                .forEach(nbarMappingsUpdateProcessor)
                .queue(QUEUE_SIZE, "DataRecordExtractor")
                .map(dataRecordExtractor)
                .forEach(dataRecordCounter)
                .queue(QUEUE_SIZE, "FlowStreamingProcessor")
                .forEach(streamingAggregationCoordinator)
                .queue(QUEUE_SIZE, "VxxIdCollector")
                .forEach(vxxIdCollectorRecordConsumer)
                .create();
    }


    /**
     * Added listeners are invoked in the dispatcher stage, after the built-in receive-time
     * listener.
     */
    @Override
    public void addRawFlowPacketListener(RawFlowPacketListener rawFlowPacketListener) {
        packetDispatcher.addRawFlowPacketListener(rawFlowPacketListener);
    }


    @Override
    public void removeRawFlowPacketListener(RawFlowPacketListener rawFlowPacketListener) {
        packetDispatcher.removeRawFlowPacketListener(rawFlowPacketListener);
    }


    /**
     * Listeners are notified by the watcher, which is fed from the dispatcher stage for each
     * packet in each batch.
     */
    @Override
    public void addLastFlowReceiveTimeListener(LastFlowReceiveTimeListener listener) {
        lastFlowReceiveTimeWatcher.addListener(listener);
    }


    @Override
    public void removeLastFlowReceiveTimeListener(LastFlowReceiveTimeListener listener) {
        lastFlowReceiveTimeWatcher.removeListener(listener);
    }


    /**
     * Hands the batch to the head of the pipeline; how a full first queue is handled is up to the
     * pipeline's accept.
     */
    @Override
    public void processNoDrop(List<RawFlowPacket> packets) {
        pipeline.accept(packets);
    }


    /**
     * One entry per named queue built in the constructor, useful for seeing which stage is backing
     * up.
     */
    @Override
    public List<QueueInfo> getQueueInfos() {
        return pipeline.getQueueInfos();
    }


    /**
     * Rejects null, then forwards to the aggregation coordinator, which was constructed without
     * this service.
     */
    @Override
    public void setServerNodeDistributionService(ServerNodeDistributionService serverNodeDistributionService) {
        checkNull(serverNodeDistributionService);
        streamingAggregationCoordinator.setServerNodeDistributionService(serverNodeDistributionService);
    }


    /**
     * The pipeline is shut down and awaited first so no stage is still calling the watcher,
     * coordinator or alerting processor when they are closed.
     */
    @Override
    public void close() {
        pipeline.shutdownAndWait();
        lastFlowReceiveTimeWatcher.close();
        streamingAggregationCoordinator.close();
        compoundFlowAlertingProcessor.close();
    }
}
