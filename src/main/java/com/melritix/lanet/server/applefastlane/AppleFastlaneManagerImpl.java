/*
 * Produces Fastlane suggestions by running the wireless client application top-aggregation report
 * through NFService. The report covers the devices a user may view, filtered to business-relevant
 * or default traffic and optionally to given SSIDs. It then sorts client IPs into Apple and
 * non-Apple by looking up the vendor of each client MAC, and gathers the application names seen. A
 * ShutdownSynchronizer gates each request: a call must acquire before working and releases when
 * done, and close waits for these in-flight calls once shutdown starts.
 */
package com.melritix.lanet.server.applefastlane;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.mactovendorlookup.MacToVendorLookUpManager;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class AppleFastlaneManagerImpl {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MANAGER_CLOSED = "Apple Fastlane Manager is closed";

    /**
     * Counts running suggestion requests so that close can refuse new ones and wait for those
     * already running.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final NFService nfService;
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager sdfConfigManager;
    private final ReportConfigurationManager reportConfigManager = new ReportConfigurationManager();
    private final MacToVendorLookUpManager macToVendorLookUpManager;

    public AppleFastlaneManagerImpl(PropNodeStore configStore,
                                    MacToVendorLookUpManager macToVendorLookUpManager,
                                    NFService nfService,
                                    UserAccountManager userAccountManager,
                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                    SdfConfigManager sdfConfigManager)
            throws Exception {
        ValidationUtils.checkNull(configStore);
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(macToVendorLookUpManager);
        this.nfService = nfService;
        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.sdfConfigManager = sdfConfigManager;
        this.macToVendorLookUpManager = macToVendorLookUpManager;
    }

    /**
     * Waits only when shutdown() reports true; otherwise close returns at once.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Always starts with the business-relevance clause and ANDs on an OR of quoted SSIDs only when
     * some are given. For example, {Corp, Guest} gives the relevance clause &
     * (flow.wireless.ssid="Corp" | flow.wireless.ssid="Guest"), with the SSIDs in set iteration
     * order. An empty set gives the relevance clause alone.
     */
    private String toFlexSearchString(Set<String> ssids) {
        ValidationUtils.checkNull(ssids);
        String result = "(flow.businessRelevance=business-relevant | flow.businessRelevance=default)";
        if (!ssids.isEmpty()) {
            String subexpression = ssids.stream()
                    .map(ssid -> "flow.wireless.ssid=\"" + ssid + "\"")
                    .collect(Collectors.joining(" | "));

            result = result + " & (" + subexpression + ")";
        }
        return result;
    }


    /***
     * Runs the wireless client application report for the given period and
     * collects the client IPs and application names found in it.
     *
     * @param username loggedInUsername to run the report for
     * @param ssids SSIDs to filter, or null for none
     * @return Apple client IPs and non-Apple client IPs, and the applications seen;
     *         null if the request is cancelled
     * @throws Exception on any error
     */
    public Pair<Pair<Set<Ipv4Address>, Set<Ipv4Address>>, Set<String>> getAppleFastlaneEnabledSuggestion(
            String username, Set<String> ssids, long startTime, long endTime)
            throws Exception {

        ValidationUtils.checkNull(username);
        // Acquire happens before the try, so a refused call throws without reaching the release in
        // finally, since it never held a slot.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }
        try {
            // A null filter is treated as no SSIDs, which leaves only the business-relevance
            // clause.
            if (ssids == null) {
                ssids = new HashSet<>();
            }

            // Prepare filter for SSIDs
            String flexSearchString = toFlexSearchString(ssids);

            ReportTypeDto reportTypeDto = ReportTypeDto.WIRELESS_CLIENT_APPLICATION;
            ReportDefinition reportDefinition = reportConfigManager.getReportDefinition(reportTypeDto);

            DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
            Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
            flowTechnologyTypes.add(FlowTechnologyType.WIRELESS);

            // default sorting is byte,
            TotalDataSortBy totalDataSortBy = TotalDataSortBy.BYTE;
            // Passed to the request as the top-N count, so at most this many aggregated rows,
            // ordered by bytes, are asked for.
            int numberTopVal = 1000;

            DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(deviceSerial);

            // One snapshot of all historical devices serves two purposes: resolving viewable
            // serials here, and filling the interface-map list below.
            ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = this.historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();
            List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
            // deviceSerial is always ALL_DEVICES_SERIAL here, so every historical device the user
            // may view is queried.
            if (deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
                for (DeviceSerial viewableSerial : UserDeviceUtils.getViewableDeviceSerials(
                        this.userAccountManager,
                        this.historicalDeviceInfoService,
                        this.sdfConfigManager,
                        username,
                        true)) {
                    // Viewable serials with no historical record are skipped rather than queried.
                    HistoricalDeviceInfo2 viewableInfo = historicalDeviceInfos.get(viewableSerial);
                    if (viewableInfo != null) {
                        devicesForSystemQuery.add(viewableInfo);
                    }
                }
            }

            NFDisplayFilter displayFilter = NFDisplayFilter.newInstance(NFFilterUtils.getNoDisplayFilter());
            LiveActionUser liveActionUser = new LiveActionUser(username);

            // Copied so that clearing this list below leaves devicesForSystemQuery unchanged.
            List<HistoricalDeviceInfo2> devicesForAllInterfaceMap = new ArrayList<>(devicesForSystemQuery);
            // When the report definition asks for the full interface map, every historical device
            // is used here, not just the user's viewable ones.
            if (reportDefinition.isGetAllDeviceToInterfaceMap()) {
                devicesForAllInterfaceMap.clear();
                devicesForAllInterfaceMap.addAll(historicalDeviceInfos.values());
            }

            NFReportGrabRequest request = new NFTopAggregationGrabRequest(
                    getClass().getName(),
                    NFCommands.GRAB_TOP_AGGREGATION_DATA,
                    reportTypeDto,
                    reportDefinition,
                    flowTechnologyTypes,
                    deviceInfoRequestParameters,
                    devicesForSystemQuery,
                    devicesForAllInterfaceMap,
                    new ArrayList<>(),
                    new ArrayList<>(),
                    startTime,
                    endTime,
                    FlowBinDuration.AUTO,
                    BusinessHoursRange.NONE,
                    totalDataSortBy,
                    numberTopVal,
                    displayFilter,
                    "All Interfaces",
                    "Inbound and Outbound Combined",
                    flexSearchString,
                    null,
                    ReportExecutionClassification.UNKNOWN,
                    null, false);

            // The job is queued and then started right away for this user; the call returns only
            // with its result.
            JobDetail jobDetail = nfService.queue(request);
            CommandResult commandResult = nfService.startCancellableImmediately(liveActionUser, jobDetail, null);

            // A null result also fails this instanceof check and so raises the same exception.
            if (!(commandResult instanceof NFTopAggregationGrabResult)) {
                throw new IllegalStateException("Illegal result type is returned.");
            }

            NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult)commandResult;
            // Cancellation returns null rather than throwing, so callers must handle a null
            // result.
            if (aggregationResult.isCancelled()) {
                LOGGER.info("request is cancelled. No data to return.");
                return null;
            }

            // All error messages are joined, one per line, into a single exception.
            if (aggregationResult.isError()) {
                List<Throwable> errorList = aggregationResult.getErrorList();
                StringBuilder stringBuilder = new StringBuilder();
                for (Throwable throwable : errorList) {
                    stringBuilder.append(throwable.getMessage()).append("\n");
                }
                throw new IllegalStateException(stringBuilder.toString());
            }

            return postProcessReportData(aggregationResult);
        } catch (Exception e) {
            LOGGER.error("Error processing suggestion.", e);
            throw e;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    private Pair<Pair<Set<Ipv4Address>, Set<Ipv4Address>>, Set<String>> postProcessReportData(
            NFTopAggregationGrabResult reportResult) {

        // Only the first list of top-N entries is read, so the result must hold at least one list.
        List<FlexDataEntry> flexDataEntries = reportResult.getTopNFlexDataEntries().get(0);

        Set<Ipv4Address> appleClientIps = new HashSet<>();
        Set<Ipv4Address> nonAppleClientIps = new HashSet<>();
        Set<String> applications = new HashSet<>();
        for (FlexDataEntry flexDataEntry : flexDataEntries) {
            DataRecord dataRecord = flexDataEntry.getDataRecord();
            MacAddress macAddress = DataRecordExtractors.WIRELESS_CLIENT_MAC.extract(dataRecord);
            // Entries with no client MAC are ignored entirely, including their application name.
            if (macAddress != null) {
                Ipv4Address clientIp = DataRecordExtractors.WIRELESS_CLIENT_IP.extract(dataRecord);
                // An entry with a MAC but no IP still contributes its application. The same IP can
                // land in both sets if it appears with Apple and non-Apple MACs.
                if (clientIp != null) {
                    if (isAppleMac(macAddress)) {
                        appleClientIps.add(clientIp);
                    } else {
                        nonAppleClientIps.add(clientIp);
                    }
                }
                String application = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_NAME).extract(dataRecord);
                if (application != null) {
                    applications.add(application);
                }
            }
        }

        Ipv4Address invalidIp = new Ipv4Address("0.0.0.0");
        Predicate<Ipv4Address> isValidIp = ip -> !ip.equals(invalidIp);
        appleClientIps = appleClientIps.stream().filter(isValidIp).collect(Collectors.toSet());
        nonAppleClientIps = nonAppleClientIps.stream().filter(isValidIp).collect(Collectors.toSet());

        // Shaped as ((Apple IPs, non-Apple IPs), applications), matching the public method's
        // return type.
        return new ImmutablePair<>(new ImmutablePair<>(appleClientIps, nonAppleClientIps), applications);
    }

    private boolean isAppleMac(MacAddress macAddress) {
        // Only an exact match on the vendor string counts as Apple; a null lookup result or any
        // other vendor name makes the client non-Apple.
        String vendorName = this.macToVendorLookUpManager.lookup(macAddress);
        return vendorName != null && vendorName.equals("Apple, Inc.");
    }
}
