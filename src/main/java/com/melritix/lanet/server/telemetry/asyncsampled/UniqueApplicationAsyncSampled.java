/*
 * Builds a set of distinct application names seen over the last day and sends it to telemetry
 * stream listeners. takeSampleAsync builds a combined-application top-aggregation request covering
 * every historical device with NetFlow data, then starts it asynchronously as the admin account.
 * The report's result later reaches the inner callback, which reads an application name from each
 * top-N entry, removes duplicates and sends a "uniqueApplicationsSampled" event to each listener.
 * Report errors become "uniqueApplicationsSamplingError" events, timeouts are only logged and
 * cancellations are ignored. The report definition is resolved once in the constructor and reused
 * by every sample.
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionResultCallback;
import com.melritix.lanet.server.core.reporting.ReportExecutionValidationException;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.telemetry.TelemetryErrorData;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UniqueApplicationAsyncSampled implements AsyncSampled {

    private final static Logger LOGGER = LogManager.getLogger();

    private final ReportExecutionManager reportExecutionManager;
    /**
     * Looked up once for COMBINED_APPLICATION and supplies the report type, default sort and
     * default data direction to every request.
     */
    private final ReportDefinition reportDefinition;
    private final RemoteServerServices remoteServerServices;
    private final UserAccountManager userAccountManager;

    /**
     * All three collaborators are checked for null before the report definition is looked up
     * through a new ReportConfigurationManager.
     */
    public UniqueApplicationAsyncSampled(ReportExecutionManager reportExecutionManager, RemoteServerServices remoteServerServices, UserAccountManager userAccountManager){
        ValidationUtils.checkNull(reportExecutionManager);
        ValidationUtils.checkNull(remoteServerServices);
        ValidationUtils.checkNull(userAccountManager);

        this.reportExecutionManager = reportExecutionManager;
        this.remoteServerServices = remoteServerServices;
        this.userAccountManager = userAccountManager;

        ReportConfigurationManager manager = new ReportConfigurationManager();
        this.reportDefinition = manager.getReportDefinition(ReportTypeDto.COMBINED_APPLICATION);
    }

    @Override
    public void takeSampleAsync(List<TelemetryStreamer.StreamListener> streamListeners) {
        // The window is [now minus one day, now]; for example, a call at 12:00 today queries from
        // 12:00 yesterday. Instant.now is called twice, so the end can be a few milliseconds later
        // than exactly 24 hours after the start.
        final long DAY_INTERVAL = 1; // take the one day interval to sampledata
        long startTimeMillis = Instant.now().minus(DAY_INTERVAL, ChronoUnit.DAYS).toEpochMilli();
        long endTimeMillis = Instant.now().toEpochMilli();
        // The request targets the all-devices serial, passes the current historical device list,
        // uses five-minute bins with no business-hours limit, and has no display filter on all
        // interfaces.
        NFTopAggregationGrabRequest applicationGrabRequest = new NFTopAggregationGrabRequest(getClass(),
                NFCommands.GRAB_TOP_AGGREGATION_DATA,
                reportDefinition.getReportType(),
                reportDefinition,
                Collections.singleton(FlowTechnologyType.NETFLOW),
                new DeviceInfoRequestParameters(ReportingConstants.ALL_DEVICES_SERIAL),
                getAllHistoricalDeviceInfo(),
                startTimeMillis,
                endTimeMillis,
                FlowBinDuration.FIVE_MINUTES,
                BusinessHoursRange.NONE,
                reportDefinition.getDefaultTotalDataSortBy(),
                NFDisplayFilter.newInstance("No Display Filtering"),
                "All Interfaces",
                reportDefinition.getDefaultDataDirection().getDisplayString(),
                "");

        ReportExecutionFlowSpec applicationReportSpec = new ReportExecutionFlowSpec(applicationGrabRequest, null);
        try {
            // The report runs under the admin account's username, whatever the listeners' owners
            // are.
            LiveActionUser liveActionUser = new LiveActionUser(UserAccountManagerUtil.getAdminAccount(userAccountManager).getUsername());
            // performAsync returns without waiting for the report, so the listeners are sampled
            // later through the callback and not by this method.
            reportExecutionManager.performAsync(ReportExecutionClassification.TELEMETRY, liveActionUser, ReportExecutionId.newId(), applicationReportSpec, new ApplicationReportProcessingCallback(streamListeners));
        } catch (ReportExecutionValidationException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Copies the values of the historical device map into a new list, so the request gets a List
     * and its order follows the map's iteration order.
     */
    private List<HistoricalDeviceInfo2> getAllHistoricalDeviceInfo(){
        Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = remoteServerServices.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>(historicalDeviceInfos.size());
        devicesForSystemQuery.addAll(historicalDeviceInfos.values());
        return devicesForSystemQuery;
    }

    /**
     * Turns the report's outcome into telemetry events for the listeners it was built with.
     */
    private class ApplicationReportProcessingCallback implements ReportExecutionResultCallback<ReportExecutionFlowSpec, CommandResult> {

        private final List<TelemetryStreamer.StreamListener> streamListeners;

        public ApplicationReportProcessingCallback(List<TelemetryStreamer.StreamListener> streamListeners) {
            ValidationUtils.checkNull(streamListeners);
            this.streamListeners = streamListeners;
        }

        @Override
        public void finished(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, CommandResult result) {
            // Any other result type is dropped without an event.
            if(result instanceof NFTopAggregationGrabResult) {
                final NFTopAggregationGrabResult aggregationGrabResult = (NFTopAggregationGrabResult) result;
                // Only the first list from the map's values is read, so which list is used depends
                // on the map's iteration order.
                final Collection<List<FlexDataEntry>> flexDataEntriesLists = aggregationGrabResult.getTopNFlexDataEntries().values();
                final List<FlexDataEntry> flexDataResults = (flexDataEntriesLists.iterator().next());
                // A HashSet removes duplicates; for example, entries named http, dns and http
                // produce the set {http, dns}.
                final Set<String> uniqueApplications = new HashSet<>();

                for (FlexDataEntry entry : flexDataResults) {
                    try {
                        // A record whose field cannot be read is logged and skipped, and the loop
                        // goes on to the next entry; entries with no application name are skipped
                        // without logging.
                        final String appName = entry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                        if (appName != null) {
                            uniqueApplications.add(appName);
                        }
                    } catch (InvalidDataException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }

                // The timestamp is the report job's execution time and not the moment the event is
                // built.
                final UniqueApplicationSampleData uniqueApplicationSampleData = new UniqueApplicationSampleData(uniqueApplications, aggregationGrabResult.getJobExecutionTime());
                final TelemetryEvent<UniqueApplicationSampleData> event = new TelemetryEvent<>("uniqueApplicationsSampled", uniqueApplicationSampleData);
                // The same event instance is passed to each listener.
                streamListeners.forEach(streamListener -> streamListener.addEvent(event));
            }
        }

        /**
         * A cancelled report sends no event, so listeners get nothing for that sample.
         */
        @Override
        public void cancelled(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, CommandResult result) {
            // do nothing
        }

        @Override
        public void timedOut(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, CommandResult result) {
            // A timeout is only logged; listeners get no event.
            LOGGER.error("Report to gather unique applications for telemetry has timed out");
        }

        @Override
        public void error(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, Exception exception) {
            // The exception's message is appended to the event text, which shows "null" if the
            // exception has no message.
            TelemetryEvent errorEvent = new TelemetryEvent<>("uniqueApplicationsSamplingError",
                    new TelemetryErrorData("There was a problem when executing the Application Report. Message: " + exception.getMessage()));
            streamListeners.forEach(streamListener -> streamListener.addEvent(errorEvent));
        }
    }
}
