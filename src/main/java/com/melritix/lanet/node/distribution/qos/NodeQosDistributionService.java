/*
 * Runs QoS queries on this node for requests distributed to it: process picks a query task by the
 * request's concrete subtype and collects that task's result into a set of NodeResults. While a
 * request runs, a cancellation flag is registered under its request id and handed to most tasks,
 * and cancelRequest and handleServerRemoved set these flags. QoS dashboard and home dashboard
 * results are cached per QosQueryRequest together with the end time they were computed for, so a
 * repeat with the same end time skips the query. Every call logs its duration and record
 * throughput; performance info is recorded only for historical chart requests.
 */
package com.melritix.lanet.node.distribution.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.HomeDashboardEvent;
import com.melritix.lanet.commons.core.qos.QosAuditRequest;
import com.melritix.lanet.commons.core.qos.QosDashboardEvent;
import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.request.QosHistoricalPolicyRequest;
import com.melritix.lanet.commons.remote.request.QosQueryRequest;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosManager;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosStatsQueryTask;
import com.melritix.lanet.server.core.qos.layer2.NodeLayer2QosStatsDistributionRequest;
import com.melritix.lanet.server.core.qos.layer2.RecordsetDto;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;
import com.melritix.lanet.server.core.tech.nodedistro.NodeServiceDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeHomeDashboardRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosAuditRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosDashboardRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosDistributionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosHistoricalChartRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosHistoricalPolicyRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosSiteBwChartRequest;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosQueryHomeDashboardTask;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosQueryQosDashboardTask;
import com.melritix.lanet.server.core.tech.qos.reporting.QosHistoricalChartQueryTask;
import com.melritix.lanet.server.core.tech.qos.reporting.QosSiteBwChartQueryTask;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeQosDistributionService extends NodeServiceDistributionService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Store handed to every query task except the layer 2 stats task, which reads through
     * layer2QosManager instead.
     */
    private final FlowStore snmpStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ConfigModelCache configModelCache;
    private final SdfConfigManager configManager;
    private final CapacityService capacityService;
    private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final Layer2QosManager layer2QosManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * One flag per in-flight request id, shared with that request's task; entries exist only
     * between the put in process and the remove in its finally block.
     */
    private final ConcurrentHashMap<UUID, AtomicBoolean> cancelRequests = new ConcurrentHashMap<>();
    /**
     * Value pairs the end time a dashboard event was computed for with the event itself, so each
     * QosQueryRequest key holds at most one event, the most recently queried one; lookups rely on
     * QosQueryRequest's equals and hashCode.
     */
    private final Map<QosQueryRequest, ImmutablePair<Long, QosDashboardEvent>> qosCachedDashboardEventsMap; // caching for dashboard results
    /**
     * Same layout as qosCachedDashboardEventsMap, kept separately for home dashboard events.
     */
    private final Map<QosQueryRequest, ImmutablePair<Long, HomeDashboardEvent>> homeCachedDashboardEventsMap;

    public NodeQosDistributionService(FlowStore snmpStore, HistoricalDeviceInfoService historicalDeviceInfoService, ConfigModelCache configModelCache, SdfConfigManager configManager, LiveActionPerformanceInfoService liveActionPerformanceInfoService, SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, final Layer2QosManager layer2QosManager, CapacityService capacityService, ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(liveActionPerformanceInfoService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(layer2QosManager);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.snmpStore = snmpStore;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configModelCache = configModelCache;
        this.configManager = configManager;
        this.liveActionPerformanceInfoService = liveActionPerformanceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.layer2QosManager = layer2QosManager;
        this.capacityService = capacityService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        // The synchronized wrappers make single get and put calls thread safe, but the
        // get-then-put in process is not atomic, so two concurrent requests with the same key can
        // both query, and the last put wins.
        this.qosCachedDashboardEventsMap = Collections.synchronizedMap(new HashMap<>());
        this.homeCachedDashboardEventsMap = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * The progress listener is ignored; work runs exactly as in the two-argument overload.
     */
    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest, NodeProcessingProgressListener nodeProcessingProgressListener) {
        return process(requestId, nodeRequest);
    }

    @Override
    public Collection<NodeResult> process(UUID requestId, NodeRequest nodeRequest) {
        // Requests outside the QoS family return an empty list before any cancellation flag is
        // registered or timing is logged.
        if (!(nodeRequest instanceof NodeQosDistributionRequest)) {
            LOGGER.error("Unsupported node request type! " + nodeRequest.getClass());
            return new ArrayList<>();
        }

        final long executionStartTime = System.currentTimeMillis(); //benchmark (calc job duration)

        // These stay null unless a branch fills them; only the historical chart branch sets all
        // four of algorithm, parameters and the query times, so only that branch passes the check
        // before addPerformanceInfo.
        String algorithm = null; //used for performance info
        String parameters = null; //used for performance info
        Long queryStartTime = null; //used for performance info
        Long queryEndTime = null; //used for performance info
        Long numberOfResults = null; //used for performance info
        long dataRecordCount = 0; //used for performance info

        // Each branch adds at most one result, so the returned set holds zero or one element.
        final Set<NodeResult> nodeResults = new HashSet<>();
        try {
            // The flag is registered before any task is built so a cancel arriving mid-query finds
            // it; a cancel that arrives before this put finds no entry and is lost.
            final AtomicBoolean isCancelled = new AtomicBoolean(false);
            cancelRequests.put(requestId, isCancelled);

            if (nodeRequest instanceof NodeQosHistoricalChartRequest) {
                final QosHistoricalChartRequest request = ((NodeQosHistoricalChartRequest) nodeRequest).getRequest();
                LOGGER.info("processing " + request);

                algorithm = "QosHistoricalChartQueryTask";
                parameters = "device:" + request.getSerial().getSerialString() + ",interfaceName:" + request.getInterfaceName();
                queryStartTime = request.getStart().getTime();
                queryEndTime = request.getEnd().getTime();

                final QosHistoricalChartQueryTask chartTask = new QosHistoricalChartQueryTask(request, isCancelled, snmpStore, historicalDeviceInfoService, snmpStoreSchemaVersionManager, capacityService, serverToNodeSettingsService);
                final QosHistoricalChartDto historicalChartData = chartTask.getData();
                nodeResults.add(historicalChartData);

                // Counts chart map entries, e.g. a map with 3 entries records 3 as the number of
                // results.
                numberOfResults = (long) historicalChartData.getChartMap().size();
                dataRecordCount = chartTask.getDataRecordCount();

            } else if (nodeRequest instanceof NodeQosHistoricalPolicyRequest) {
                final QosHistoricalPolicyRequest request = ((NodeQosHistoricalPolicyRequest) nodeRequest).getRequest();
                LOGGER.info("processing " + request);
                // Policy requests reuse the historical chart task class, reading the policy result
                // through getHistoricalPolicyData; no query times are set, so no performance info
                // is recorded.
                final QosHistoricalChartQueryTask task = new QosHistoricalChartQueryTask(request, isCancelled, snmpStore, historicalDeviceInfoService, snmpStoreSchemaVersionManager, capacityService, serverToNodeSettingsService);
                final QosHistoricalPolicyDto historicalPolicyData = task.getHistoricalPolicyData();
                dataRecordCount = task.getDataRecordCount();
                nodeResults.add(historicalPolicyData);

            } else if (nodeRequest instanceof NodeQosSiteBwChartRequest) {
                LOGGER.info("processing " + nodeRequest);
                // The task receives the whole node request; its list of per-chart DTOs is wrapped
                // into a single QosSiteBwChartDto result, and dataRecordCount stays 0.
                final QosSiteBwChartQueryTask task = new QosSiteBwChartQueryTask(snmpStore, snmpStoreSchemaVersionManager, historicalDeviceInfoService, serverToNodeSettingsService, (NodeQosSiteBwChartRequest) nodeRequest, isCancelled);
                final List<QosHistoricalChartDto> chartDataList = task.getData();
                final QosSiteBwChartDto siteBwChartDto = new QosSiteBwChartDto(chartDataList);
                nodeResults.add(siteBwChartDto);

            } else if (nodeRequest instanceof NodeQosAuditRequest) {
                final QosAuditRequest request = ((NodeQosAuditRequest) nodeRequest).getRequest();
                // The audit task gets the device serials and the time range as epoch milliseconds
                // taken from the request's start and end dates.
                final QosQueryAuditReportTask task = new QosQueryAuditReportTask(snmpStore, "QoS Audit", request.getDeviceSerials(), request.getStartTime().getTime(), request.getEndTime().getTime(), historicalDeviceInfoService, configModelCache, configManager, snmpStoreSchemaVersionManager, isCancelled);
                // Failures of the audit call are logged here and leave the result set empty, so
                // the outer catch is not reached.
                try {
                    final AuditReportData auditReportData = task.call();
                    nodeResults.add(auditReportData);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }

            } else if (nodeRequest instanceof NodeQosDashboardRequest) {
                final NodeQosDashboardRequest request = (NodeQosDashboardRequest) nodeRequest;
                final QosQueryRequest qosQueryRequest = request.getQosQueryRequest();
                Long endTime = request.getEndTime();

                ImmutablePair<Long, QosDashboardEvent> event = qosCachedDashboardEventsMap.get(qosQueryRequest);
                // A hit needs the cached end time to equal the requested one, e.g. cached at 1000
                // and asked for 1000 returns the cached event, while asked for 2000 queries again
                // and overwrites the entry. A null end time throws a NullPointerException either
                // here or when building the Date in the log line, which the outer catch logs,
                // returning an empty set.
                if (event != null && endTime.equals(event.getFirst())) {
                    LOGGER.info("Returning cached qosDashboardEvent for " + qosQueryRequest.getInterval().getDisplayName() + " ending " + new Date(endTime));
                    QosDashboardEvent qosDashboardEvent = event.getSecond();
                    nodeResults.add(qosDashboardEvent);
                } else {
                    LOGGER.info("Querying qosDashboardEvent for " + qosQueryRequest.getInterval().getDisplayName() + " ending " + new Date(endTime));
                    List<DeviceSerial> deviceSerials = request.getDeviceSerials();
                    QosQueryQosDashboardTask task = new QosQueryQosDashboardTask(deviceSerials, endTime, qosQueryRequest.getInterval(), snmpStore, historicalDeviceInfoService, configManager);
                    QosDashboardEvent qosDashboardEvent = task.getQosDashboardEvent();
                    // Replaces any earlier entry for this query request, so only the latest end
                    // time stays cached.
                    qosCachedDashboardEventsMap.put(qosQueryRequest, new ImmutablePair(endTime, qosDashboardEvent));
                    nodeResults.add(qosDashboardEvent);
                }
            } else if (nodeRequest instanceof NodeHomeDashboardRequest) {
                final NodeHomeDashboardRequest request = (NodeHomeDashboardRequest) nodeRequest;
                final QosQueryRequest qosQueryRequest = request.getQosQueryRequest();
                Long endTime = request.getEndTime();

                // Same cache rule as the QoS dashboard branch, with a separate map so the two
                // event types never collide under one key.
                ImmutablePair<Long, HomeDashboardEvent> event = homeCachedDashboardEventsMap.get(qosQueryRequest);
                if (event != null && endTime.equals(event.getFirst())) {
                    LOGGER.info("Returning cached homeDashboardEvent for " + qosQueryRequest.getInterval().getDisplayName() + " ending " + new Date(endTime));
                    HomeDashboardEvent homeDashboardEvent = event.getSecond();
                    nodeResults.add(homeDashboardEvent);
                } else {
                    LOGGER.info("Querying homeDashboardEvent for " + qosQueryRequest.getInterval().getDisplayName() + " ending " + new Date(endTime));
                    List<DeviceSerial> deviceSerials = request.getDeviceSerials();
                    // Unlike the QoS dashboard task, the home dashboard task also receives the
                    // schema version manager.
                    QosQueryHomeDashboardTask task = new QosQueryHomeDashboardTask(deviceSerials, endTime, qosQueryRequest.getInterval(), snmpStore, historicalDeviceInfoService, configManager, snmpStoreSchemaVersionManager);
                    HomeDashboardEvent homeDashboardEvent = task.getHomeDashboardEvent();
                    homeCachedDashboardEventsMap.put(qosQueryRequest, new ImmutablePair(endTime, homeDashboardEvent));
                    nodeResults.add(homeDashboardEvent);
                }
            } else if(nodeRequest instanceof NodeLayer2QosStatsDistributionRequest) {
                final NodeLayer2QosStatsDistributionRequest request = (NodeLayer2QosStatsDistributionRequest) nodeRequest;
                Layer2QosStatsQueryTask task = new Layer2QosStatsQueryTask(layer2QosManager, request);
                RecordsetDto recordsetDto = task.getRecordsetDto();
                nodeResults.add(recordsetDto);
                // When the recordset carries no data list the record count stays 0.
                if(recordsetDto.getData() != null) {
                    dataRecordCount = recordsetDto.getData().size();
                }
            }  else {
                // An unrecognised subtype of NodeQosDistributionRequest is logged and produces an
                // empty result set, but timing is still logged.
                LOGGER.error("Unsupported NodeQosDistributionRequest type! " + nodeRequest.getClass());
            }
        } catch (Exception e) {
            // Any exception from a task is logged and swallowed, so the caller receives whatever
            // was added before the failure, usually nothing.
            LOGGER.error("", e);
        } finally {
            // Removing in finally ensures finished or failed requests leave no flag behind; a
            // later cancelRequest for the id is then a no-op.
            cancelRequests.remove(requestId);
        }

        final long executionEndTime = System.currentTimeMillis();//benchmark
        long executionTime = executionEndTime - executionStartTime;
        LOGGER.info("qos historical job done");
        LOGGER.info(String.format("completed in %.3fs", (executionEndTime - executionStartTime) / 1000.0d));
        // Throughput is 1000 times records per elapsed millisecond, e.g. 5000 records in 2000 ms
        // logs 2500.000 records/s; with 0 ms elapsed the double division gives Infinity, or NaN
        // when the count is also 0, without throwing.
        LOGGER.info(String.format("%.3f records/s", 1000.0d * (dataRecordCount / (double) (executionEndTime - executionStartTime))));
        // numberOfResults is not part of this check and may be passed as null.
        if(null != algorithm && null != parameters && null != queryStartTime && null != queryEndTime) {
            liveActionPerformanceInfoService.addPerformanceInfo(algorithm, parameters, queryStartTime, queryEndTime, executionTime, dataRecordCount, numberOfResults, executionStartTime);
        }

        return nodeResults;
    }

    @Override
    public void cancelRequest(UUID requestId, NodeRequest nodeRequest) {
        // Only the request id is used to find the flag; ids that are unknown or already finished
        // are ignored.
        AtomicBoolean isCancelled = cancelRequests.get(requestId);
        if (isCancelled != null) {
            isCancelled.set(true);
        }
    }

    @Override
    public void handleServerAdded() {

    }

    /**
     * Cancels every request currently running on this node, whichever server sent it.
     */
    @Override
    public void handleServerRemoved() {
        // The values view of ConcurrentHashMap can be iterated while process puts or removes
        // entries; flags are left in the map for process's finally block to remove, and a request
        // registered after iteration passes its entry is not cancelled.
        Collection<AtomicBoolean> isCancelledValues = cancelRequests.values();
        for (AtomicBoolean isCancelled : isCancelledValues) {
            isCancelled.set(true);
        }
    }
}
