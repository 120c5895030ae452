/*
 * Chooses which flow store (raw or long-term) a NetFlow report reads from and how wide its time
 * bins are. The report-params overloads unpack a NetFlowReportParams and delegate to the
 * explicit-argument overloads, which hold the actual decision rules. Store selection consults
 * LongTermReportConfigurationManager only after a cheap check of collector mode, bin duration and
 * the flow technology types the report needs. Bin interval selection then uses the chosen store
 * name, so callers normally determine the store first and pass it to determineBinInterval.
 */
package com.melritix.lanet.server.core.reporting.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexentry.util.FFValidFieldMapper;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStoreUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static com.melritix.lanet.commons.core.netflow.report.ReportTypeDto.SITE_TO_SITE;
import static com.melritix.lanet.commons.core.netflow.report.ReportTypeDto.SITE_TO_SITE_APPLICATION;
import static com.melritix.lanet.commons.core.netflow.report.ReportTypeDto.SITE_TO_SITE_APPLICATION_STATUS;
import static com.melritix.lanet.commons.core.netflow.report.ReportTypeDto.TOP_WAN_APPLICATION;
import static com.melritix.lanet.remote.netflow.request.report.FlowBinDuration.FIVE_MINUTES;
import static com.melritix.lanet.remote.netflow.request.report.FlowBinDuration.ONE_MINUTE;
import static com.melritix.lanet.server.core.tech.flow.store.FlowStoreName.LONGTERM_FLOW_STORE;
import static com.melritix.lanet.server.core.tech.flow.store.FlowStoreName.RAW_FLOW_STORE;
import static com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager.collectorModeEnabled;

public class FlowReportInfoUtils {

    /**
     * Field mapper built from fourteen SNMP info element ids covering packet loss, jitter, media
     * bit rate, response-time, retransmission and session fields.
     */
    public static final FFValidFieldMapper STANDARD_VALID_FIELD_MAPPER = new FFValidFieldMapper(
            Arrays.asList(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(), SnmpInfoElements.FRACTION_LOST.getId(), SnmpInfoElements.LOSS_EVENT_COUNT.getId(), SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(), SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(), SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId(), SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(), SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), SnmpInfoElements.LIVEACTION_SESSION_ID.getId()));
    /**
     * Default bin width in milliseconds, one minute; determineBinInterval returns it whenever the
     * five-minute or derived branches are not taken.
     */
    private static final int MINUTE_INTERVAL = 60000;

    /**
     * Returns RAW_FLOW_STORE unless long-term storage is allowed and either forced or judged
     * applicable by the configuration manager. Collector mode or a ONE_MINUTE bin duration always
     * yields the raw store. Because the condition short-circuits on forceLongTermProcessing, the
     * manager is not called when forced.
     */
    public static FlowStoreName determineFlowStore(FlowBinDuration flowBinDuration, boolean isFlowTechTypesOkay,
                                                   boolean forceLongTermProcessing,
                                                   LongTermReportConfigurationManager longTermReportConfigurationManager,
                                                   ReportTypeDto reportType,
                                                   FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
                                                   String flexString,
                                                   DeviceSerial deviceSerial,
                                                   String deviceInterface,
                                                   long startTime,
                                                   long endTime,
                                                   long longTermStoreDurationThreshold,
                                                   ResolvedNFDisplayFilter originalDisplayFilter) {
        ValidationUtils.checkNull(flowBinDuration);
        // The collaborators are checked only when not forcing, since forced processing never
        // dereferences them.
        if (!forceLongTermProcessing) {
            ValidationUtils.checkAllNull(longTermReportConfigurationManager, reportType, flowTechnologyTypeDefinition, deviceSerial, originalDisplayFilter);
        }

        // A requested five-minute bin tells the manager to skip its duration threshold, so short
        // FIVE_MINUTES reports can still qualify for long-term storage.
        boolean ignoreThreshold = FIVE_MINUTES.equals(flowBinDuration);
        // Raw is the fallback for every path that does not explicitly switch to long-term.
        FlowStoreName flowStoreToUse = RAW_FLOW_STORE;
        // checks to see if long term store should be used
        if (!collectorModeEnabled() && !ONE_MINUTE.equals(flowBinDuration)) {

            // checks to see if the report is eligible for using long term store and checks to see if report is over long term threshold
            if (forceLongTermProcessing ||
                    (isFlowTechTypesOkay &&
                            longTermReportConfigurationManager.isLongTermStoreApplicable(reportType, flowTechnologyTypeDefinition, flexString, deviceSerial, deviceInterface, startTime, endTime, ignoreThreshold, longTermStoreDurationThreshold, originalDisplayFilter)
                    )
            ) {
                flowStoreToUse = LONGTERM_FLOW_STORE;
            }
        }
        return flowStoreToUse;
    }

    /**
     * Determines the appropriate flow store to use based on report parameters.
     *
     * @param longTermReportConfigurationManager the long term report configuration manager
     * @param displayFilterServerManager the display filter server manager
     * @param netFlowReportParams the NetFlow report parameters
     * @return the determined flow store name
     */
    public static FlowStoreName determineFlowStore(LongTermReportConfigurationManager longTermReportConfigurationManager,
                                                   NFDisplayFilterServerManager displayFilterServerManager,
                                                   NetFlowReportParams netFlowReportParams) {
        ValidationUtils.checkAllNull(longTermReportConfigurationManager, displayFilterServerManager, netFlowReportParams);

        long startTime = netFlowReportParams.getStartDate().getTime();
        long endTime = netFlowReportParams.getEndDate().getTime();
        DeviceSerial deviceSerial = netFlowReportParams.getDeviceSerial();
        String interfaceName = netFlowReportParams.getDeviceInterface();

        // Get and resolve the display filter
        NFDisplayFilter displayFilter = netFlowReportParams.getDisplayFilter();
        // The filter is looked up by name to obtain its UUID; the stored, unresolved form is then
        // fetched by that UUID.
        UUID filterUuid = displayFilterServerManager.getFilterUuid(displayFilter.getName());

        NFDisplayFilter unresolvedDisplayFilter;
        // A missing UUID and a FilterDoesNotExistException are handled the same way: both fall
        // back to a fresh "No Display Filtering" filter, so store selection proceeds instead of
        // failing.
        if (filterUuid != null) {
            try {
                unresolvedDisplayFilter = displayFilterServerManager.getUnresolvedDisplayFilter(filterUuid);
            } catch (FilterDoesNotExistException e) {
                unresolvedDisplayFilter = NFDisplayFilter.newInstance("No Display Filtering");
            }
        } else {
            unresolvedDisplayFilter = NFDisplayFilter.newInstance("No Display Filtering");
        }
        // Resolution uses the report start time and device, matching the time and device arguments
        // passed to the long-term applicability check.
        ResolvedNFDisplayFilter originalDisplayFilter = displayFilterServerManager.getResolvedNetflowDisplayFilter(unresolvedDisplayFilter, startTime, deviceSerial);

        // Get the flow technology type definition from the flow tech type
        netFlowReportParams.getFlowTechType();
        FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = netFlowReportParams.getFlowTechType().getDefinition();

        String flexString = netFlowReportParams.getFlexSearchString();
        FlowBinDuration flowBinDuration = netFlowReportParams.getFlowBinDuration();

        // Calculate flow tech type names required for the report
        Set<FlowTechnologyType> flowTechnologyTypes = getFlowTechnologyTypeNames(flowTechnologyTypeDefinition.getTechnologyType(), netFlowReportParams.getNetFlowReportType());
        // The set de-duplicates, so it has one entry only when the required types add nothing new.
        // For example, with own type X and required types {X}, the size is 1 and the check passes.
        // With required types {Y}, the size is 2, so only the top-WAN and site-to-site report
        // types pass.
        boolean isFlowTechTypesOkay = isFlowTechTypesOkay(flowTechnologyTypes.size() == 1, netFlowReportParams.getNetFlowReportType());

        // Never forced here, so every collaborator validated above is actually consulted.
        boolean forceLongTermProcessing = false;
        long longTermStoreDurationThreshold = LongTermReportConfigurationManager.getLongTermStoreThreshold();

        // Use the static method to determine flow store
        FlowStoreName flowStoreName = determineFlowStore(
                flowBinDuration,
                isFlowTechTypesOkay,
                forceLongTermProcessing,
                longTermReportConfigurationManager,
                netFlowReportParams.getNetFlowReportType(),
                flowTechnologyTypeDefinition,
                flexString,
                deviceSerial,
                interfaceName,
                startTime,
                endTime,
                longTermStoreDurationThreshold,
                originalDisplayFilter
        );

        return flowStoreName;
    }

    /**
     * The report is eligible when it needs a single flow technology type, or when it is
     * TOP_WAN_APPLICATION or any of the three site-to-site report types, regardless of how many
     * types those need.
     */
    public static boolean isFlowTechTypesOkay(boolean onlyOneFlowTechnoloyTypeName, ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);
        boolean isTopWan = TOP_WAN_APPLICATION.equals(reportType);
        boolean isSiteToSite = SITE_TO_SITE.equals(reportType) || SITE_TO_SITE_APPLICATION.equals(reportType) || SITE_TO_SITE_APPLICATION_STATUS.equals(reportType);
        boolean isFlowTechTypesOkay = onlyOneFlowTechnoloyTypeName || isTopWan || isSiteToSite;
        return isFlowTechTypesOkay;
    }

    public static Set<FlowTechnologyType> getFlowTechnologyTypeNames(FlowTechnologyType flowTechnologyType, ReportTypeDto reportType) {

        ValidationUtils.checkNull(flowTechnologyType);
        ValidationUtils.checkNull(reportType);

        // A HashSet merges the report's own type with the types the report type requires, dropping
        // duplicates so the size reflects distinct types.
        Set<FlowTechnologyType> flowTechnologyTypeNames = new HashSet<>();
        flowTechnologyTypeNames.add(flowTechnologyType);

        flowTechnologyTypeNames.addAll(NetFlowReportUtils.createRequiredFlowTechnologyTypes(reportType));

        return flowTechnologyTypeNames;
    }

    /**
     * Trace of the rules: AUTO on the raw store with a one-hour range below the threshold, not
     * long-term, keeps 60000. FIVE_MINUTES on the raw store gives 300000 whether or not Influx
     * records can be used. AUTO with a range at or over the threshold, or on a non-raw store,
     * gives 300000 unless Influx records are usable. In that case a long-term report or non-raw
     * store gets an interval derived from the duration, while the raw store still gets 300000.
     */
    public static long determineBinInterval(FlowBinDuration flowBinDuration, long startTime, long endTime,
                                            long longTermStoreDurationThreshold, boolean isLongTermReport, FlowStoreName flowStoreName, ReportDefinition reportDefinition) {
        ValidationUtils.checkAllNull(flowBinDuration, flowStoreName, reportDefinition);
        long intervalMilliseconds = MINUTE_INTERVAL;
        // Duration is measured in milliseconds from the epoch values; a range with end before
        // start gives a negative value, which never meets a positive threshold.
        long duration = endTime - startTime;
        if ((FlowBinDuration.AUTO.equals(flowBinDuration)
                && (duration >= longTermStoreDurationThreshold || isLongTermReport || !flowStoreName.equals(FlowStoreName.RAW_FLOW_STORE)))
                || FIVE_MINUTES.equals(flowBinDuration)) {
            // The Influx check receives the store name as a string and the end time before the
            // start time.
            if (InfluxReportStoreUtils.canUseInfluxStoreRecords(flowStoreName.name(), endTime, startTime, reportDefinition.getReportType(), flowBinDuration)) {
                if (isLongTermReport || !flowStoreName.equals(FlowStoreName.RAW_FLOW_STORE)) {
                    intervalMilliseconds = InfluxReportStoreUtils.determineBinIntervalforInfluxReport(duration);
                } else {
                    // five minute bins
                    intervalMilliseconds = 300000L;
                }
            } else {
                // five minute bins
                intervalMilliseconds = 300000L;
            }

        }
        return intervalMilliseconds;
    }

    /**
     * Determines bin interval for flow reports.
     *
     * @param netFlowReportParams the NetFlow report parameters
     * @param reportDefinition the report definition
     * @param flowStoreName the flow store name
     * @return bin interval in milliseconds
     */
    public static long determineBinInterval(NetFlowReportParams netFlowReportParams,
                                           ReportDefinition reportDefinition,
                                           FlowStoreName flowStoreName) {
        ValidationUtils.checkAllNull(netFlowReportParams, reportDefinition, flowStoreName);

        FlowBinDuration flowBinDuration = netFlowReportParams.getFlowBinDuration();
        Date startTimeDate = netFlowReportParams.getStartDate();
        long startTime = startTimeDate.getTime();
        Date endTimeDate = netFlowReportParams.getEndDate();
        long endTime = endTimeDate.getTime();

        // Passed as isLongTermReport, so here only the store name, duration threshold and bin
        // duration decide the interval.
        boolean forceLongTermProcessing = false;
        long longTermStoreDurationThreshold = LongTermReportConfigurationManager.getLongTermStoreThreshold();

        // Delegate to the time-range based determineBinInterval
        long binInterval = determineBinInterval(flowBinDuration, startTime, endTime, longTermStoreDurationThreshold, forceLongTermProcessing, flowStoreName, reportDefinition);

        return binInterval;
    }
}
