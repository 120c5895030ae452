/*
 * Estimates how many flow records a report will cover by sending a NodeFlowEntryCountRequest
 * through the node distribution service and summing the entry counts that come back. Callers
 * either start from a validated report package, turn it into a request with
 * createNodeFlowEntryCountRequestFromReportPackageDto and pass that to estimateRecordCount, or
 * give a time range and a device serial directly. Every public entry point ends in the
 * six-argument estimateRecordCount that takes a serial list. For the system-wide serials for all
 * devices and all WAN devices, the request also carries an explicit list of member devices.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceHistoricalEntryCountResult;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowEntryCountRequest;
import com.melritix.lanet.server.rest.flow.FlowDelegatedReport;
import com.melritix.lanet.server.rest.flow.FlowReport;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordCountEstimationUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Throws InvalidReportCategoryException when the package holds neither a FlowReport nor a
     * FlowDelegatedReport; otherwise it reads the start, end and device from the report's
     * parameters.
     */
    public static NodeFlowEntryCountRequest createNodeFlowEntryCountRequestFromReportPackageDto(
            final ReportPackageDto reportPackageDto,
            final HistoricalDeviceInfoService historicalDeviceInfoService,
            final WanService wanService) throws InvalidReportCategoryException {
        ValidationUtils.checkAllNull(
                historicalDeviceInfoService,
                reportPackageDto,
                wanService);

        FlowReport<?> flowReport = extractFlowReportOrNull(reportPackageDto);
        if (flowReport == null) {
            throw new InvalidReportCategoryException("Can't create record estimate of non flow reports");
        }

        NetFlowReportParams params = flowReport.getAllParamsAsReportParams();
        final long startTime = params.getStartDate().getTime();
        // The request's date field is set to the start time, as in the six-argument
        // estimateRecordCount, so both paths build equivalent requests.
        final long date = startTime;
        final long endTime = params.getEndDate().getTime();
        final DeviceSerial deviceSerial = params.getDeviceSerial();
        // This list is empty unless deviceSerial is one of the system-wide serials; see
        // getDeviceSerialsForSystemQuery.
        final List<DeviceSerial> deviceSerialsForSystemQuery =
                getDeviceSerialsForSystemQuery(deviceSerial, historicalDeviceInfoService, wanService);
        String deviceInfoSystemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerial);
        // When the historical store has no system name for the serial, the label "All Devices" is
        // used instead.
        if (null == deviceInfoSystemName) {
            deviceInfoSystemName = "All Devices";
        }

        return new NodeFlowEntryCountRequest(date, startTime, endTime, deviceSerial, deviceInfoSystemName, deviceSerialsForSystemQuery);
    }

    /**
     * Unpacks a prebuilt request and delegates. The request's own date value is not forwarded,
     * because the delegate rebuilds the request with date equal to startTime.
     */
    public static Long estimateRecordCount(final NodeFlowEntryCountRequest nodeFlowEntryCountRequest, final ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkAllNull(
                nodeFlowEntryCountRequest,
                serverNodeDistributionService);

        final long startTime = nodeFlowEntryCountRequest.getStartTime();
        final long endTime = nodeFlowEntryCountRequest.getEndTime();
        final DeviceSerial deviceSerial = nodeFlowEntryCountRequest.getDeviceSerial();
        final List<DeviceSerial> deviceSerialsForSystemQuery = nodeFlowEntryCountRequest.getDeviceSerialsForSystemQuery();
        final String deviceInfoSystemName = nodeFlowEntryCountRequest.getDeviceInfoSystemName();

        return estimateRecordCount(
                startTime,
                endTime,
                deviceSerial,
                deviceSerialsForSystemQuery,
                deviceInfoSystemName,
                serverNodeDistributionService);
    }

    /**
     * Overload for a raw time range and serial: it resolves the system query serial list and the
     * display name the same way as the request builder above, then delegates.
     */
    public static Long estimateRecordCount(final long startTime,
                                            final long endTime,
                                            final DeviceSerial deviceSerial,
                                            ServerNodeDistributionService serverNodeDistributionService,
                                            HistoricalDeviceInfoService historicalDeviceInfoService,
                                            final WanService wanService) {
        ValidationUtils.checkAllNull(
                deviceSerial,
                serverNodeDistributionService,
                historicalDeviceInfoService,
                wanService);

        final List<DeviceSerial> devicesForSystemQuery = getDeviceSerialsForSystemQuery(deviceSerial, historicalDeviceInfoService, wanService);
        String deviceInfoSystemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerial);
        if (null == deviceInfoSystemName) {
            deviceInfoSystemName = "All Devices";
        }

        return estimateRecordCount(
                startTime,
                endTime,
                deviceSerial,
                devicesForSystemQuery,
                deviceInfoSystemName,
                serverNodeDistributionService);
    }

    /**
     * Returns the FlowReport behind a package, either directly or unwrapped from a
     * FlowDelegatedReport, and null for any other report kind. It is package-private so that
     * ReportAssessmentUtils can share the same check.
     */
    static FlowReport<?> extractFlowReportOrNull(final ReportPackageDto reportPackageDto) {
        ValidationUtils.checkNull(reportPackageDto);

        RestReport restReport = reportPackageDto.getRestReport();
        if (restReport instanceof FlowReport<?>) {
            return ((FlowReport<?>)restReport);
        } else if (restReport instanceof FlowDelegatedReport) {
            FlowDelegatedReport delegatedReport = (FlowDelegatedReport) restReport;
            FlowReport<?> flowReport = delegatedReport.getFlowReport();
            // The wrapped report receives the delegate's username and query parameters before it
            // is returned to the caller.
            flowReport.setQueryParameters(delegatedReport.getUsername(), delegatedReport.getQueryParameters());
            return flowReport;
        }

        return null;
    }

    /**
     * Core estimate: each call gets a fresh request id from the distribution service, sends one
     * NodeFlowEntryCountRequest and sums what comes back.
     */
    public static Long estimateRecordCount(final long startTime,
                                            final long endTime,
                                            final DeviceSerial deviceSerial,
                                            final List<DeviceSerial> deviceSerialsForSystemQuery,
                                            final String deviceInfoSystemName,
                                            ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkAllNull(
                deviceSerial,
                deviceSerialsForSystemQuery,
                deviceInfoSystemName,
                serverNodeDistributionService);

        final long date = startTime;
        final UUID requestid = serverNodeDistributionService.generateRequestId();

        final NodeRequest nodeRequest = new NodeFlowEntryCountRequest(date,
                startTime, endTime, deviceSerial, deviceInfoSystemName, deviceSerialsForSystemQuery);
        // The returned results may mix counts and exception results; countResults handles both.
        final Collection<NodeResult> nodeResults = serverNodeDistributionService.process(requestid, nodeRequest);

        return countResults(nodeResults);
    }

    /**
     * Sums entry counts from NFDeviceHistoricalEntryCountResult items and returns null when none
     * arrived, so "no estimate" stays distinct from a real zero. For example, counts of 100 and 50
     * plus one exception result give 150, while only exception results, or an empty collection,
     * give null.
     */
    private static Long countResults(final Collection<NodeResult> nodeResults) {
        ValidationUtils.checkNull(nodeResults);

        Long recordCount = null;

        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof NFDeviceHistoricalEntryCountResult) {
                // The sum starts at 0 only on the first count result, which keeps null as the
                // answer when no count arrives.
                if (recordCount == null) {
                    recordCount = 0L;
                }
                recordCount += ((NFDeviceHistoricalEntryCountResult)nodeResult).getEntryCount();
            } else if (nodeResult instanceof NodeExceptionNodeResult) {
                LOGGER.warn("Unable to get estimated record count from node: " + ((NodeExceptionNodeResult)nodeResult).getException().getMessage());
            }
        }

        return recordCount;
    }

    /**
     * Builds a new mutable list on each call. It holds all historical device serials for
     * ALL_DEVICES_SERIAL, the devices with WAN for ALL_WAN_DEVICES, and nothing for any other
     * serial.
     */
    private static List<DeviceSerial> getDeviceSerialsForSystemQuery(final DeviceSerial deviceSerial,
                                                    final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                    final WanService wanService) {
        ValidationUtils.checkAllNull(
                deviceSerial,
                historicalDeviceInfoService,
                wanService);

        List<DeviceSerial> deviceSerialsForSystemQuery = new ArrayList<>();

        // The all-devices constant is tested first, and the match uses equals on the constant, so
        // a serial equal in value to the constant matches even if it is a different instance.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            deviceSerialsForSystemQuery.addAll(historicalDeviceInfoService.getAllHistoricalDevicesInfoMap().keySet());
        }
        else if (ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial)) { // all WAN is a system wide report id
            deviceSerialsForSystemQuery.addAll(wanService.getDevicesWithWan());
        }

        return deviceSerialsForSystemQuery;
    }
}
