package com.melritix.lanet.common.core.netflow.report;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.lanet.commons.core.report.AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION;
import static com.melritix.lanet.commons.core.report.AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.validator.JitterReportFlowValidator;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerTransferImpl;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the built-in report definitions. This method supplies the Network Users group.
 */
public class ReportConfigurationManager {

    /**
     * Builds the eleven reports of ReportGroup.NETWORK_USERS. Each call creates new
     * ReportDefinition objects. Within a call, some dataset and preaggregation lists and the
     * medianet template and algorithm are shared between reports.
     */
    private static ImmutableList<ReportDefinition> createNetworkUsersReports() {
        // Shared by the four reports keyed on the address alone: bandwidth and endpoint profile,
        // summary and detail. A change here changes all four. Reports that add the application
        // name build their own withApplicationName() datasets instead of using this list.
        final List<DatasetDefinition> srcOrDstIpDatasetDefinitions = toImmutableList(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER));

        // Key maker for the source side. The input and output templates hold the same first four
        // fields in the same order and differ only in the last: IPV4_SRC_ADDR going in,
        // LIVEACTION_IPV4_ADDR_COMBINED coming out. The pair names exactly that swap, input field
        // id first and output field id second. Changing either template's last field means
        // changing the pair with it.
        final PathResolutionFlexKeyMakerTransferImpl srcIpPathResolutionFlexKeyMakers =
                new PathResolutionFlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)   // Input flex template
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(IPV4_SRC_ADDR)
                                .build(),
                        new Template.Builder(FlowVersion.IPFIX, 1)   // Output flex template
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(LIVEACTION_IPV4_ADDR_COMBINED)
                                .build(),
                        new ImmutablePair<>(IPV4_SRC_ADDR.getId(), LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                        false,
                        false);

        // Mirror of the source key maker, for IPV4_DST_ADDR. Its output template is identical to
        // the source one, so both directions end with the same output fields.
        final PathResolutionFlexKeyMakerTransferImpl dstIpPathResolutionFlexKeyMakers =
                new PathResolutionFlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(IPV4_DST_ADDR)
                                .build(),
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(LIVEACTION_IPV4_ADDR_COMBINED)
                                .build(),
                        new ImmutablePair<>(IPV4_DST_ADDR.getId(), LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                        false,
                        false);

        // Destination first, then source, the same order as srcOrDstIpDatasetDefinitions. Every
        // report here that sets both datasets and preaggregations keeps the two lists in this
        // matching order.
        final List<PreaggregationDefinition> srcOrDstIpPathResolutionPreaggregationDefinitions =
                toImmutableList(
                        new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers),
                        new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers));

        // Every NETFLOW report in this method passes DEFAULT_SORT_BY_LIST with BIT_RATE as the
        // default sort and the same two flags. Each one also uses the FAST_BYTES template, the
        // BYTES algorithm and the FAST_BYTE interval type together.
        ReportDefinition networkUsersBandwidthReport = new ReportDefinition(
                "Network Users Bandwidth Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersBandwidthReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersBandwidthReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersBandwidthReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersBandwidthReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersBandwidthReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersBandwidthReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersBandwidthReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // The first list holds this report's own columns, and BYTES_DISPLAY_INFO_ELEMENT_IDS
        // supplies the shared byte columns after them. All NETFLOW reports in this method pass
        // that second list unchanged.
        networkUsersBandwidthReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // BYTES_NAME_MAPPING supplies the labels for the shared byte columns, and the pair adds a
        // label for the user name column.
        networkUsersBandwidthReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        final ReportDefinition networkUsersApplicationsSummaryReport = new ReportDefinition(
                "Network Users Applications Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_APPLICATIONS_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        // The application-name variant is used in both stages. These datasets and the
        // preaggregations below both call withApplicationName() on the matching dst and src key
        // makers. Every report here that sets both lists uses the same variant in each.
        networkUsersApplicationsSummaryReport.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        networkUsersApplicationsSummaryReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        networkUsersApplicationsSummaryReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersApplicationsSummaryReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersApplicationsSummaryReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersApplicationsSummaryReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersApplicationsSummaryReport.setChartAggregationTypes(ChartType.AGGREGATION);
        networkUsersApplicationsSummaryReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId(), APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersApplicationsSummaryReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        ReportDefinition networkUsersDeviceReport = new ReportDefinition(
                "Network Users Endpoint Profile Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersDeviceReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersDeviceReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersDeviceReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersDeviceReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersDeviceReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersDeviceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersDeviceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        networkUsersDeviceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_ENDPOINT_PROFILE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersDeviceReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_ENDPOINT_PROFILE.getId(), "Endpoint Profile"));

        ReportDefinition networkUsersApplicationsDetailReport = new ReportDefinition(
                "Network Users Applications Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersApplicationsDetailReport.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        networkUsersApplicationsDetailReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        networkUsersApplicationsDetailReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersApplicationsDetailReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersApplicationsDetailReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersApplicationsDetailReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // The NETFLOW detail reports put session id, user name, and session start and end time
        // ahead of the other columns. Unlike the summary reports, they set no chart aggregation
        // type.
        networkUsersApplicationsDetailReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // All five detail reports hide LIVEACTION_SITE_COMBINED, and none of the summary reports
        // do.
        networkUsersApplicationsDetailReport.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());
        networkUsersApplicationsDetailReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        ReportDefinition networkUsersBandwidthDetailReport = new ReportDefinition(
                "Network Users Bandwidth Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersBandwidthDetailReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersBandwidthDetailReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersBandwidthDetailReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersBandwidthDetailReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersBandwidthDetailReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersBandwidthDetailReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersBandwidthDetailReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersBandwidthDetailReport.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());
        networkUsersBandwidthDetailReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_IPV4_ADDR_COMBINED.getId(), "IP Addr"));

        ReportDefinition networkUsersDeviceDetailReport = new ReportDefinition(
                "Network Users Endpoint Profile Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersDeviceDetailReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersDeviceDetailReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersDeviceDetailReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersDeviceDetailReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersDeviceDetailReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersDeviceDetailReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersDeviceDetailReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_ENDPOINT_PROFILE.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersDeviceDetailReport.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());
        networkUsersDeviceDetailReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<InfoElementId, String>(LIVEACTION_IPV4_ADDR_COMBINED.getId(), "IP Addr"));

        final ReportDefinition networkUsersSummaryReport = new ReportDefinition(
                "Network Users Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersSummaryReport.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        networkUsersSummaryReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        networkUsersSummaryReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersSummaryReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersSummaryReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersSummaryReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersSummaryReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // Each per-user row adds application and session counts alongside the byte columns.
        networkUsersSummaryReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_APPLICATION_COUNT.getId(),
                LIVEACTION_SESSION_COUNT.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersSummaryReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        // In both sort lists the default sort passed to the constructor is the first entry:
        // AVC_SERVER_DELAY for the AVC reports and PACKET_LOST for the medianet ones. Each list is
        // shared by a summary report and its detail report.
        final List<TotalDataSortBy> appsIssuesAvcSortList = Arrays.asList(TotalDataSortBy.AVC_SERVER_DELAY, TotalDataSortBy.AVC_CLIENT_DELAY);
        final List<TotalDataSortBy> appIssuesMedianetSortList = Arrays.asList(TotalDataSortBy.PACKET_LOST, TotalDataSortBy.JITTER_MAX, TotalDataSortBy.MEDIANET_LIVEACTION_MOS);
        // This aggregated template is shared by the medianet summary and detail reports, so a
        // change here reaches both. Its fields must stay matched one for one with
        // medianetIssuesAggregationDefinition below.
        Template medianetIssuesTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(LOSS_EVENT_COUNT)
                .addFieldWithMaxLength(INTERARRIVAL_JITTER_MAX)
                .addFieldWithMaxLength(INTERARRIVAL_JITTER_MEAN)
                .addFieldWithMaxLength(INTERARRIVAL_JITTER_MIN)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(PACKET_LOSS_COUNT)
                .addFieldWithMaxLength(FRACTION_LOST)
                .addFieldWithMaxLength(TRANS_PKTS_LOST_RATE)
                .addFieldWithMaxLength(LIVEACTION_MOS_LONG)
                .addFieldWithMaxLength(MOS_COUNT)
                .build();
        // Each of the ten fields in medianetIssuesTemplate gets exactly one method here, so keep
        // the template and this definition in step. The choices keep the worst value rather than
        // an average. Two flows with jitter means 3 and 7 give 7, not 5. MOS values 4.1 and 3.2
        // give 3.2, since a lower MOS is the worse score. Counts such as PACKET_LOSS_COUNT add up,
        // so 10 and 5 lost packets give 15.
        FlexAggregationAlgorithmDefinition medianetIssuesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MAX.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MIN.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(LOSS_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(FRACTION_LOST.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(TRANS_PKTS_LOST_RATE.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(LIVEACTION_MOS_LONG.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(MOS_COUNT.getId(), FlexAggregationAlgorithms.MAX)
                .build();
        // The AVC reports use the shared AVC template and AVC algorithm definition and set no
        // preaggregation. The medianet reports, by contrast, reuse the path-resolution key makers.
        final ReportDefinition netuserAppAvcIssues = new ReportDefinition(
                "Network Users Applications HTTP/TCP Issues Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY,
                FlowTechnologyType.AVC,
                appsIssuesAvcSortList,
                TotalDataSortBy.AVC_SERVER_DELAY,
                false,
                true);
        netuserAppAvcIssues.setAggregationDefinition(AVC_AGGREGATION_ALGORITHM_DEFINITION);
        netuserAppAvcIssues.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        netuserAppAvcIssues.setChartAggregationTypes(ChartType.AGGREGATION);
        netuserAppAvcIssues.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppAvcIssues.setAggregatedTemplate(AVC_REPORT_AGGREGATION_TEMPLATE);
        netuserAppAvcIssues.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // setDisplayInfoElementIds takes the full column list with no shared byte list appended,
        // so IN_BYTES and OUT_BYTES are listed here directly.
        netuserAppAvcIssues.setDisplayInfoElementIds(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                ART_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                ART_SERVER_RESPONSE_TIME_MAX.getId(),
                LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(),
                ART_CLIENT_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(),
                ART_SERVER_NETWORK_TIME_MAX.getId(),
                ART_COUNT_RESPONSES.getId(),
                ART_TOTAL_TRANSACTION_TIME_SUM.getId(),
                ART_COUNT_RETRANSMISSIONS.getId(),
                ART_COUNT_NEW_CONNECTIONS.getId(),
                IN_BYTES.getId(),
                OUT_BYTES.getId());
        netuserAppAvcIssues.setDisplayNames(
                new ImmutablePair<InfoElementId, String>(IN_BYTES.getId(), "Total ART"),
                new ImmutablePair<InfoElementId, String>(OUT_BYTES.getId(), "Total Volume"),
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        final ReportDefinition netuserAppMedianetIssues = new ReportDefinition(
                "Network Users Applications Audio/Video Issues Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY,
                FlowTechnologyType.MEDIANET,
                appIssuesMedianetSortList,
                TotalDataSortBy.PACKET_LOST,
                false,
                true);
        netuserAppMedianetIssues.setChartAggregationTypes(ChartType.AGGREGATION);
        netuserAppMedianetIssues.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppMedianetIssues.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        netuserAppMedianetIssues.setAggregatedTemplate(medianetIssuesTemplate);
        netuserAppMedianetIssues.setAggregationDefinition(medianetIssuesAggregationDefinition);
        netuserAppMedianetIssues.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        netuserAppMedianetIssues.setDisplayInfoElementIds(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                INTERARRIVAL_JITTER_MIN.getId(),
                INTERARRIVAL_JITTER_MEAN.getId(),
                INTERARRIVAL_JITTER_MAX.getId(),
                PACKET_LOSS_COUNT.getId(),
                FRACTION_LOST.getId(),
                TRANS_PKTS_LOST_RATE.getId(),
                LIVEACTION_MOS.getId()
        );
        // Both medianet reports attach a JitterReportFlowValidator, each with its own instance. No
        // other report here sets a validator.
        netuserAppMedianetIssues.setReportFlowValidator(new JitterReportFlowValidator());
        // The medianet reports pass no BYTES_NAME_MAPPING, and their display lists hold no byte
        // columns.
        netuserAppMedianetIssues.setDisplayNames(new ImmutablePair<InfoElementId, String>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));
        // Only the two medianet reports call setShowTotals, and both pass false.
        netuserAppMedianetIssues.setShowTotals(false);

        final ReportDefinition netuserAppAvcIssuesDetail = new ReportDefinition(
                "Network Users Applications HTTP/TCP Issues Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL,
                FlowTechnologyType.AVC,
                appsIssuesAvcSortList,
                TotalDataSortBy.AVC_SERVER_DELAY,
                false,
                true);
        netuserAppAvcIssuesDetail.setAggregationDefinition(AVC_AGGREGATION_ALGORITHM_DEFINITION);
        netuserAppAvcIssuesDetail.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        // The AVC and medianet detail reports add TIME_SERIES alongside AGGREGATION, while their
        // summaries use AGGREGATION alone.
        netuserAppAvcIssuesDetail.setChartAggregationTypes(ChartType.AGGREGATION, ChartType.TIME_SERIES);
        netuserAppAvcIssuesDetail.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppAvcIssuesDetail.setAggregatedTemplate(AVC_REPORT_AGGREGATION_TEMPLATE);
        netuserAppAvcIssuesDetail.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        netuserAppAvcIssuesDetail.setDisplayInfoElementIds(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                ART_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                ART_SERVER_RESPONSE_TIME_MAX.getId(),
                LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(),
                ART_CLIENT_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(),
                ART_SERVER_NETWORK_TIME_MAX.getId(),
                ART_COUNT_RETRANSMISSIONS.getId(),
                ART_COUNT_RESPONSES.getId(),
                ART_TOTAL_TRANSACTION_TIME_SUM.getId(),
                ART_COUNT_NEW_CONNECTIONS.getId(),
                IN_BYTES.getId(),
                OUT_BYTES.getId());
        netuserAppAvcIssuesDetail.setDisplayNames(
                new ImmutablePair<InfoElementId, String>(IN_BYTES.getId(), "Total ART"),
                new ImmutablePair<InfoElementId, String>(OUT_BYTES.getId(), "Total Volume"),
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));
        netuserAppAvcIssuesDetail.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());

        final ReportDefinition netuserAppMedianetIssuesDetail = new ReportDefinition(
                "Network Users Applications Audio/Video Issues Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL,
                FlowTechnologyType.MEDIANET,
                appIssuesMedianetSortList,
                TotalDataSortBy.PACKET_LOST,
                false,
                true);
        netuserAppMedianetIssuesDetail.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppMedianetIssuesDetail.setChartAggregationTypes(ChartType.AGGREGATION, ChartType.TIME_SERIES);
        netuserAppMedianetIssuesDetail.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        netuserAppMedianetIssuesDetail.setAggregatedTemplate(medianetIssuesTemplate);
        netuserAppMedianetIssuesDetail.setAggregationDefinition(medianetIssuesAggregationDefinition);
        netuserAppMedianetIssuesDetail.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        netuserAppMedianetIssuesDetail.setDisplayInfoElementIds(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                LOSS_EVENT_COUNT.getId(),
                INTERARRIVAL_JITTER_MAX.getId(),
                INTERARRIVAL_JITTER_MEAN.getId(),
                INTERARRIVAL_JITTER_MIN.getId(),
                TOTAL_FLOWS_EXP.getId(),
                PACKET_LOSS_COUNT.getId(),
                FRACTION_LOST.getId(),
                TRANS_PKTS_LOST_RATE.getId(),
                LIVEACTION_MOS.getId());
        netuserAppMedianetIssuesDetail.setReportFlowValidator(new JitterReportFlowValidator());
        netuserAppMedianetIssuesDetail.setDisplayNames(new ImmutablePair<InfoElementId, String>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));
        netuserAppMedianetIssuesDetail.setShowTotals(false);
        netuserAppMedianetIssuesDetail.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());

        // The returned order differs from the order of construction. The endpoint profile summary
        // comes before the applications summary, and the bandwidth detail comes before the
        // applications detail. A report built above but left out of this list is never returned.
        return toImmutableList(
                networkUsersBandwidthReport,
                networkUsersDeviceReport,
                networkUsersApplicationsSummaryReport,
                networkUsersBandwidthDetailReport,
                networkUsersApplicationsDetailReport,
                networkUsersDeviceDetailReport,
                networkUsersSummaryReport,
                netuserAppAvcIssues,
                netuserAppMedianetIssues,
                netuserAppAvcIssuesDetail,
                netuserAppMedianetIssuesDetail
        );
    }
}
