/*
 * Turns one flow report cache key into an aggregation grab request, queues it on the remote NF
 * service and runs it at once. It returns the aggregation result or throws on cancellation, error
 * or an unexpected result type. generateFlowReportResult resolves the report definition and works
 * out which device lists to send from the key's device serial and the WAN and historical device
 * services, then builds the request. cancel may be called from another thread and shares the
 * volatile cancelled flag and current job with the running method.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * Takes user parameters to create the {@link NFReportGrabRequest}.
 * And then runs this request using the remote {@link NFService}.
 */
public class FlowAggregationReportTask {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ReportConfigurationManager reportConfigManager;

    private final NFService nfService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final WanService wanService;

    /**
     * Set once the request is queued; cancel reads it to cancel the job on the NF service, and it
     * stays null if cancel comes earlier.
     */
    private volatile JobDetail currentJob;
    /**
     * Covers a cancel that arrives before the job exists, when there is nothing on the NF service
     * to cancel yet.
     */
    private volatile boolean isCancelled = false;

    public FlowAggregationReportTask(
        NFService nfService,
        HistoricalDeviceInfoService historicalDeviceInfoService,
        WanService wanService,
        ReportConfigurationManager reportConfigManager
    ) {
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(wanService);
        this.nfService = nfService;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.wanService = wanService;
        this.reportConfigManager = reportConfigManager;
    }

    public NFTopAggregationGrabResult generateFlowReportResult(FlowReportCacheKey cacheKey) throws ReportExecutionException, ReportExecutionTask.CancelledException {
        ValidationUtils.checkNull(cacheKey);

        ChartType chartType = cacheKey.getChartType();
        if (!ChartType.AGGREGATION.equals(chartType)) {
            throw new IllegalArgumentException("Result only supports aggregations. Invalid type provided: " + chartType);
        }
        ReportTypeDto reportTypeDto = cacheKey.getReportTypeDto();

        final ReportDefinition reportDefinition = reportConfigManager.getReportDefinition(reportTypeDto);

        final DeviceSerial deviceSerial = cacheKey.getDeviceSerial();
        // The request takes a set of technologies, but a cache key carries just one, so the set
        // always holds a single element.
        final Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
        flowTechnologyTypes.add(cacheKey.getFlowTechType());
        final DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(cacheKey.getDeviceSerial());

        final ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();
        final ImmutableMap<DeviceSerial, ImmutableList<String>> deviceToWanInterfacesMap = wanService.getDeviceToWanInterfacesMap();
        final Set<DeviceSerial> devicesWithWanPorts = wanService.getDevicesWithWan();

        final List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
        final List<DeviceSerial> devicesWithWan = new ArrayList<>();

        // Only the two sentinel serials fill a device list: all WAN devices go into the WAN list,
        // all devices into the system-query list; for any other serial both stay empty and the
        // device is named only through deviceInfoRequestParameters.
        if (deviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
            devicesWithWan.addAll(devicesWithWanPorts);
        } else if (deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
            devicesForSystemQuery.addAll(historicalDeviceInfos.values());
        }

        final Long startTime = cacheKey.getStartTime();
        final Long endTime = cacheKey.getEndTime();
        final FlowBinDuration binDuration = cacheKey.getBinDuration();
        final BusinessHoursRange businessHoursRange = cacheKey.getBusinessHoursRange();
        final TotalDataSortBy totalDataSortBy = cacheKey.getDataSortBy();
        final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance(NFFilterUtils.getNoDisplayFilter());
        final String interfaceName = cacheKey.getDeviceInterface();
        final String directionType = cacheKey.getDirection();
        final String flexSearchString = cacheKey.getFlexSearchString();

        // The run is started as a user object rebuilt from the user name stored in the key.
        final LiveActionUser user = new LiveActionUser(cacheKey.getUserName());

        // The interface-map lists start as copies so they can be widened below without touching
        // the query lists they were copied from.
        final List<HistoricalDeviceInfo2> devicesForAllInterfaceMap = new ArrayList<>(devicesForSystemQuery);
        final List<DeviceSerial> devicesForAllWanInterfaceMap = new ArrayList<>(devicesWithWan);

        // When the definition asks for a full device-to-interface map, the WAN sentinel swaps in
        // every device in the WAN interface map, and any other serial, including a single device,
        // gets every historical device; e.g. a single-device key with this flag sends one serial
        // but all devices for the interface map.
        if (reportDefinition.isGetAllDeviceToInterfaceMap() && deviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
            devicesForAllWanInterfaceMap.clear();
            devicesForAllWanInterfaceMap.addAll(deviceToWanInterfacesMap.keySet());
        } else if (reportDefinition.isGetAllDeviceToInterfaceMap()) {
            devicesForAllInterfaceMap.clear();
            devicesForAllInterfaceMap.addAll(historicalDeviceInfos.values());
        }

        final NFReportGrabRequest request = new NFTopAggregationGrabRequest(
            getClass().getName(),
            NFCommands.GRAB_TOP_AGGREGATION_DATA,
            reportTypeDto,
            reportDefinition,
            flowTechnologyTypes,
            deviceInfoRequestParameters,
            devicesForSystemQuery,
            devicesForAllInterfaceMap,
            devicesWithWan,
            devicesForAllWanInterfaceMap,
            startTime,
            endTime,
            binDuration,
            businessHoursRange,
            totalDataSortBy,
            1000,
            displayFilter,
            interfaceName,
            directionType,
            flexSearchString,
            null,
            ReportExecutionClassification.REST_API_SANKEY,
            null,
            false
        );

        // Queueing first publishes the job in the volatile field, so a cancel from now on can
        // reach it on the NF service; a cancel that came earlier is caught by the flag check that
        // follows.
        currentJob = nfService.queue(request);

        // If it got cancelled until now, don't even launch the request
        if (isCancelled) {
            throw new ReportExecutionTask.CancelledException(null);
        }

        // If cancel sets the flag after the check above, it sees the published job and cancels it
        // through the NF service while it runs; the isCancelled check below handles a result
        // marked as cancelled.
        CommandResult commandResult = nfService.startCancellableImmediately(user, currentJob, null);
        if (commandResult instanceof NFTopAggregationGrabResult) {
            NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;

            if (aggregationResult.isCancelled()) {
                // Don't cache cancelled reports
                LOGGER.info("request is cancelled while caching data. Not gonna cache incomplete data.");
                // The partial result travels inside the exception rather than being returned.
                throw new ReportExecutionTask.CancelledException(aggregationResult);
            }

            if (aggregationResult.isError()) {
                // Each message gets its own trailing newline, so errors with messages a and b
                // yield the text a, newline, b, newline.
                final List<Throwable> errorList = aggregationResult.getErrorList();
                StringBuilder stringBuilder = new StringBuilder();
                for (Throwable throwable : errorList) {
                    stringBuilder.append(throwable.getMessage()).append("\n");
                }
                throw new IllegalStateException(stringBuilder.toString());
            }
            return aggregationResult;
        } else {
            // Reached for any result that is not an aggregation result; the message names the
            // class that came back.
            throw new RuntimeException("The result of the report was not in the expected format: " + commandResult.getClass());
        }
    }

    public void cancel() {
        // The flag is set before the job is read, so either this cancel reaches the queued job or
        // the running method throws at its flag check.
        isCancelled = true;
        // Reading the volatile field once keeps the null check and the cancel on the same job.
        final JobDetail currentJob = this.currentJob;
        if (currentJob != null) {
            nfService.cancel(currentJob);
        }
    }

}
