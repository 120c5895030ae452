/*
 * Runs a path-analysis query for one flow over a fixed five-minute interval, adds QoS statistics
 * for each device when that is licensed, and packages the results as UI table data. call() runs
 * its blocking steps in sequence: first the controller's path-analysis request, then one QoS query
 * task per device. Before each step it stores that step's handle in runningTask, so cancel() can
 * stop whichever step is in progress while call() runs. The canceled flag is checked between
 * steps, so a cancelled query returns null instead of partial data.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemPathAnalysisDataRequest;
import com.melritix.lanet.client.ui.netflow.FlowPathAnalysisTableValueMatrixFactory;
import com.melritix.lanet.client.ui.netflow.FlowStatisticsUiData;
import com.melritix.lanet.client.ui.table.FlowPathAnalysisTableContext;
import com.melritix.lanet.client.ui.table.InfoElementTableValuesMatrix;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class FlowPathAnalysisCancellableQuery implements Cancellable<FlowStatisticsUiData> {

    /**
     * Holds the step that call() is running, so that cancel() can forward cancellation to it. Each
     * new step replaces it, and it is never cleared.
     */
    private final AtomicReference<Cancellable<?>> runningTask = new AtomicReference<>();
    /**
     * This is volatile so that a cancel() from another thread is seen by the checks in call().
     * Nothing resets it, so a cancelled instance returns null from every later call().
     */
    private volatile boolean canceled = false;

    private final String source;
    private final long flowTimestamp;
    private final FlowDescriptor flowDescriptor;
    private final LicenseFeatures licenseFeatures;
    private final HierarchyMonitorModel monitorModel;
    private final NFSystemController nfSystemController;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final AlertsManagerService alertsManager;
    private final ThreadManager threadManager;
    private final ClientPreferences clientPreferences;
    private final QosQueryEngine queryService;
    private final QosQueryEngineAsync queryServiceAsync;

    /**
     * Every argument except flowTimestamp must be non-null, as checked through
     * ValidationUtils.checkNull.
     */
    public FlowPathAnalysisCancellableQuery(String source,
                                            long flowTimestamp,
                                            FlowDescriptor flowDescriptor,
                                            LicenseFeatures licenseFeatures,
                                            HierarchyMonitorModel monitorModel,
                                            NFSystemController nfSystemController,
                                            HistoricalDeviceInfoService historicalDeviceInfoService,
                                            AlertsManagerService alertsManager,
                                            ThreadManager threadManager,
                                            ClientPreferences clientPreferences,
                                            QosQueryEngine queryService,
                                            QosQueryEngineAsync queryServiceAsync) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(flowDescriptor);
        ValidationUtils.checkNull(licenseFeatures);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(nfSystemController);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(threadManager);
        ValidationUtils.checkNull(clientPreferences);
        ValidationUtils.checkNull(queryService);
        ValidationUtils.checkNull(queryServiceAsync);

        this.source = source;
        this.flowTimestamp = flowTimestamp;
        this.flowDescriptor = flowDescriptor;
        this.licenseFeatures = licenseFeatures;
        this.monitorModel = monitorModel;
        this.nfSystemController = nfSystemController;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.alertsManager = alertsManager;
        this.threadManager = threadManager;
        this.clientPreferences = clientPreferences;
        this.queryService = queryService;
        this.queryServiceAsync = queryServiceAsync;
    }

    @Override
    public void cancel() {
        // Only the first cancel() sets the flag and forwards to the running step; later calls do
        // nothing. If cancel() reads runningTask just before call() stores a new step, that step
        // runs to the end, and the canceled check after it then returns null.
        if (!canceled) {
            canceled = true;
            Cancellable<?> task = runningTask.get();

            if (task != null) {
                task.cancel();
            }
        }
    }

    @Override
    public FlowStatisticsUiData call() throws Exception {
        if (canceled) {
            return null;
        }

        // The period is fixed at five minutes. It is sent in the request and also sets the default
        // time range below.
        NFPollIntervals queryPeriod = NFPollIntervals.FIVE_MINUTES;

        final NFSystemPathAnalysisDataRequest request = new NFSystemPathAnalysisDataRequest(source, flowTimestamp, queryPeriod, flowDescriptor);

        // Wraps the synchronous controller request so it can be stored and cancelled like the QoS
        // tasks. Its cancel passes the command PATH_ANALYSIS_FLOW_DATA to cancelProcesses, not the
        // request object itself.
        Cancellable<NFSystemPathAnalysisDataResult> cancelable = new Cancellable<NFSystemPathAnalysisDataResult>() {
            @Override
            public NFSystemPathAnalysisDataResult call() throws Exception {
                // The cast assumes the controller returns an NFSystemPathAnalysisDataResult for
                // this request; any other type throws ClassCastException out of call().
                return (NFSystemPathAnalysisDataResult) nfSystemController.executeSync2(request);
            }

            @Override
            public void cancel() {
                nfSystemController.cancelProcesses(NFSystemCommands.PATH_ANALYSIS_FLOW_DATA);
            }
        };

        // The handle is stored before the blocking call so a concurrent cancel() can reach the
        // request while it is running.
        runningTask.set(cancelable);
        NFSystemPathAnalysisDataResult pathAnalysisDataQueryResult = cancelable.call();

        // Checked after the blocking call so that the result of a request cancelled midway is
        // thrown away.
        if (canceled) {
            return null;
        }

        // Get column names

        Map<DeviceSerial, FlowTechnologyType> columnFlowTechnologyTypeNames = new HashMap<>();

        // Create QoS statistics map based on NetFlow statistics map

        Map<DeviceSerial, FlowStatistics> flowStatisticsMap = pathAnalysisDataQueryResult.getFlowStatisticsMap();
        // Insertion order makes the QoS entries follow the iteration order of flowStatisticsMap.
        Map<DeviceSerial, QosStatistics> qosStatisticsMap = new LinkedHashMap<>(flowStatisticsMap.size());
        // The default range is the one poll interval ending at the query timestamp. The table uses
        // it only when QoS monitoring is off or the map is empty. Otherwise the loop replaces it
        // with each device's own range, and the table gets the range of the last device visited.
        LongRange queryTimeRange = new LongRange(request.getQueryTimestamp() - queryPeriod.getPollInterval(), request.getQueryTimestamp());

        // Without the QoS license, both qosStatisticsMap and columnFlowTechnologyTypeNames stay
        // empty when they reach the table factory.
        if (licenseFeatures.isQosMonitoringEnabled()) {
            for (Map.Entry<DeviceSerial, FlowStatistics> entry : flowStatisticsMap.entrySet()) {
                if (canceled) {
                    return null;
                }

                // Each device's own query time range, not the default one, bounds its QoS query.
                DeviceSerial deviceSerial = entry.getKey();
                FlowStatistics flowStatistics = entry.getValue();

                // Get QoS statistics

                queryTimeRange = flowStatistics.getQueryTimeRange();

                // Exactly two entries, INPUT and OUTPUT, are put into this map, both on the
                // current device.
                Map<InterfaceDirection, InterfaceId> interfacesMap = new EnumMap<>(InterfaceDirection.class);

                // Ingress interface

                String inInterfaceName = (String) flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
                // The cast assumes the ingress name element holds a String. The value is passed to
                // InterfaceId without any check.
                InterfaceId inInterfaceId = new InterfaceId(deviceSerial, inInterfaceName);

                interfacesMap.put(InterfaceDirection.INPUT, inInterfaceId);

                // Egress interface

                String outInterfaceName = (String) flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
                // Built the same way as the ingress interface, from the egress name element.
                InterfaceId outInterfaceId = new InterfaceId(deviceSerial, outInterfaceName);

                interfacesMap.put(InterfaceDirection.OUTPUT, outInterfaceId);

                // One QoS task per device covers both directions over that device's time range.
                QosStatisticsQueryTask qosStatisticsQueryTask = new QosStatisticsQueryTask(queryTimeRange, interfacesMap,
                        licenseFeatures, monitorModel, queryService, queryServiceAsync);

                // Checked before the task is stored, so a cancel that has already happened does
                // not start a new query.
                if (canceled) {
                    return null;
                }

                // The task is stored before its blocking call, the same as the path-analysis
                // request, so cancel() can reach it.
                runningTask.set(qosStatisticsQueryTask);
                QosStatistics qosStatistics = qosStatisticsQueryTask.call();

                // A QoS result that arrives after cancellation is dropped instead of being added
                // to the map.
                if (canceled) {
                    return null;
                }

                // Add QoS statistics to the map
                qosStatisticsMap.put(deviceSerial, qosStatistics);

                // A technology type is recorded only for devices processed in this licensed loop,
                // so both maps always have the same keys.
                columnFlowTechnologyTypeNames.put(deviceSerial, flowStatistics.getFlowTechnologyType());
            }
        }

        // This last check covers the case where the QoS branch was skipped or the map was empty.
        if (canceled) {
            return null;
        }

        // Create table values matrix

        Set<TriggerId> alertTriggerIds = new LinkedHashSet<>();
        // Like alertTriggerIds, this map is passed empty to the matrix factory and returned in the
        // UI data alongside the matrix.
        Map<FlowDescriptor, TableCellColorResolver<?>> flowDescriptorToColorResolverMap = new LinkedHashMap<>();

        // queryTimeRange here is either the default range or the range of the last device
        // processed in the loop.
        FlowPathAnalysisTableContext tableContext = new FlowPathAnalysisTableContext(queryTimeRange,
                flowDescriptor, columnFlowTechnologyTypeNames);

        // The factory gets the raw path-analysis result together with the per-device QoS map and
        // the column technology types.
        InfoElementTableValuesMatrix<FlowPathAnalysisTableContext> tableValuesMatrix = FlowPathAnalysisTableValueMatrixFactory.
                createTableValueMatrix(tableContext, flowDescriptor, alertTriggerIds, flowDescriptorToColorResolverMap, pathAnalysisDataQueryResult, qosStatisticsMap,
                        historicalDeviceInfoService, alertsManager, threadManager, clientPreferences);

        // The context, trigger set, color resolver map and matrix are bundled into one result for
        // the UI.
        return new FlowStatisticsUiData(tableContext, alertTriggerIds, flowDescriptorToColorResolverMap, tableValuesMatrix);
    }

}
