package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.common.core.netflow.report.validator.JitterReportFlowValidator;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.report.RestKeyProcessing;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.report.AvcReportingUtils;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexAvcApplicationClientServerIpPortKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDatasetMaxRateAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlowPathAnalysisAvcKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationFieldsConfiguration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.TopKAndOtherAggregationSetting;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3IngressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteToSiteDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexWirelessClientApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationProjectionKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexDeviceInterfaceApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexDeviceInterfaceDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteAddressPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationDscpServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundVpnKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlowPathAnalysisBasicKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlowPathAnalysisMedianetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathAnalysisSdaKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexRawFlowApplicationForPathKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexRawFlowApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlowPathAnalysisMedianetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SdAccessFirstPassKeyMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;
import static java.util.Arrays.asList;

/**
 * Builds report definitions in code. createDevReports assembles the development-group reports,
 * several of them derived from reports passed in.
 */
public class ReportConfigurationManager {
    /**
     * Sort options for AVC reports are derived from the shared AVC display columns, so the two
     * change together. The ids pass through a HashSet, which drops duplicates and does not keep
     * their order.
     */
    private static final ImmutableList<TotalDataSortBy> AVC_SORT_BY_LIST =
            AvcReportingUtils.getSortByOptions(new HashSet<InfoElementId>(AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS));

    /**
     * Builds the development-group report definitions and returns them as one immutable list of 43
     * reports. Both lists must be non-null. Through getReportOrThrow, applicationsReports must
     * contain TOP_WAN_APPLICATION and APPLICATION_GROUP, and pfrReports must contain
     * PFR_PERFORMANCE_BY_SITE, PFR_PERFORMANCE_BY_APP_GROUP and PFR_PERFORMANCE_BY_SP. Several
     * reports here take templates, aggregation definitions, dataset definitions or key makers from
     * those inputs, so the inputs must be fully configured before this runs. Not every result
     * belongs to ReportGroup.DEV: the troubleshooting-over-time report uses ReportGroup.AVC.
     */
    private static ImmutableList<ReportDefinition> createDevReports(List<ReportDefinition> applicationsReports, List<ReportDefinition> pfrReports) {
        // Both input lists must be non-null; each is searched below for specific report types.
        ValidationUtils.checkNull(applicationsReports);
        ValidationUtils.checkNull(pfrReports);

        // These lookups run before anything is built. topWanApplicationsReport is the base for the
        // four topology and path reports and lends its template and aggregation to the status
        // report. applicationGroup is used only for its first key maker.
        final ReportDefinition topWanApplicationsReport = getReportOrThrow(applicationsReports, ReportTypeDto.TOP_WAN_APPLICATION);
        final ReportDefinition applicationGroup = getReportOrThrow(applicationsReports, ReportTypeDto.APPLICATION_GROUP);

        // Built on topWanApplicationsReport; the calls that follow set this report's own dataset,
        // columns and names.
        final ReportDefinition topWanApplicationsTopologyReport = new ReportDefinition("Top Wan Application Topology", ReportGroup.DEV,
            topWanApplicationsReport, ReportTypeDto.TOP_WAN_APPLICATION_TOPOLOGY);
        topWanApplicationsTopologyReport.setIsFastLane(true);
        topWanApplicationsTopologyReport.setDatasetDefinitions(new DatasetDefinition(new PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker()));
        topWanApplicationsTopologyReport.setGetAllDeviceToInterfaceMap(true);
        topWanApplicationsTopologyReport.setDisplayInfoElementIds(LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY.getId(),
            APPLICATION_NAME.getId(),
            EXPORTER_ID.getId(),
            INTERFACE_INDEX.getId(),
            OUTPUT_SNMP.getId(),
            DIRECTION.getId(),
            IN_BYTES.getId(),
            LIVEACTION_IN_BIT_RATE.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId(),
            ART_COUNT_RETRANSMISSIONS.getId(),
            ART_SERVER_RESPONSE_TIME_SUM.getId(),
            ART_COUNT_RETRANSMISSIONS.getId(),
            ART_CLIENT_NETWORK_TIME_SUM.getId(),
            ART_SERVER_NETWORK_TIME_SUM.getId(),
            LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
            LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
            LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(),
            INTERARRIVAL_JITTER_MEAN.getId(),
            LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId(),
            LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId(),
            LIVEACTION_FRACTION_LOST_INGRESS.getId(),
            PACKET_EXPECTED_COUNT.getId(),
            PACKET_LOSS_COUNT.getId(),
            FRACTION_LOST.getId());
        topWanApplicationsTopologyReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(LIVEACTION_IN_BIT_RATE.getId(), "Input Bit Rate"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"),
            new ImmutablePair<>(LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), "In Jitter Mean"),
            new ImmutablePair<>(INTERARRIVAL_JITTER_MEAN.getId(), "Out Jitter Mean"));
        final ReportDefinition rawFlowApplicationReport = new ReportDefinition("Raw Application Topology", ReportGroup.DEV,
            topWanApplicationsReport, ReportTypeDto.RAW_APPLICATION_FLOW);
        rawFlowApplicationReport.setDatasetDefinitions(new DatasetDefinition(new PathResolutionFlexRawFlowApplicationKeyMaker()));
        rawFlowApplicationReport.setGetAllDeviceToInterfaceMap(true);
        // Adds protocol, IPv4 addresses, L4 ports and time to the topology columns.
        rawFlowApplicationReport.setDisplayInfoElementIds(PROTOCOL.getId(),
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            IPV4_SRC_ADDR.getId(),
            IPV4_DST_ADDR.getId(),
            L4_SRC_PORT.getId(),
            L4_DST_PORT.getId(),
            APPLICATION_NAME.getId(),
            EXPORTER_ID.getId(),
            INTERFACE_INDEX.getId(),
            OUTPUT_SNMP.getId(),
            DIRECTION.getId(),
            LIVEACTION_TIME.getId(),
            IN_BYTES.getId(),
            LIVEACTION_IN_BIT_RATE.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId(),
            ART_COUNT_RETRANSMISSIONS.getId(),
            LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
            LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
            LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(),
            INTERARRIVAL_JITTER_MEAN.getId(),
            LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId(),
            LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId(),
            LIVEACTION_FRACTION_LOST_INGRESS.getId(),
            PACKET_EXPECTED_COUNT.getId(),
            PACKET_LOSS_COUNT.getId(),
            FRACTION_LOST.getId());
        rawFlowApplicationReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(LIVEACTION_IN_BIT_RATE.getId(), "Input Bit Rate"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"),
            new ImmutablePair<>(LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), "In Jitter Mean"),
            new ImmutablePair<>(INTERARRIVAL_JITTER_MEAN.getId(), "Out Jitter Mean"));
        // The port application and country columns are hidden here, as in the raw-path,
        // projection, SD Access and basic flow path reports.
        rawFlowApplicationReport.setHideInfoElementIds(LIVEACTION_PORT_APPLICATION.getId(),
            LIVEACTION_SRC_COUNTRY.getId(),
            LIVEACTION_DST_COUNTRY.getId());
        // Adds DSCP, VXLAN VNI, VRF id, SGT, group policy id and flow id to the raw columns but
        // leaves out the L4 ports, which the SDA report below appends.
        final ReportDefinition rawFlowApplicationForPathReport = new ReportDefinition("Raw Application Path", ReportGroup.DEV,
            topWanApplicationsReport, ReportTypeDto.RAW_APPLICATION_FLOW_PATH);
        rawFlowApplicationForPathReport.setDatasetDefinitions(new DatasetDefinition(new PathResolutionFlexRawFlowApplicationForPathKeyMaker()));
        rawFlowApplicationForPathReport.setGetAllDeviceToInterfaceMap(true);
        rawFlowApplicationForPathReport.setDisplayInfoElementIds(PROTOCOL.getId(),
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            IPV4_SRC_ADDR.getId(),
            IPV4_DST_ADDR.getId(),
            APPLICATION_NAME.getId(),
            EXPORTER_ID.getId(),
            INTERFACE_INDEX.getId(),
            OUTPUT_SNMP.getId(),
            DIRECTION.getId(),
            LIVEACTION_TIME.getId(),
            IN_BYTES.getId(),
            LIVEACTION_IN_BIT_RATE.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId(),
            ART_COUNT_RETRANSMISSIONS.getId(),
            LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
            LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
            LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(),
            INTERARRIVAL_JITTER_MEAN.getId(),
            LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId(),
            LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId(),
            LIVEACTION_FRACTION_LOST_INGRESS.getId(),
            PACKET_EXPECTED_COUNT.getId(),
            PACKET_LOSS_COUNT.getId(),
            FRACTION_LOST.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(), // DSCP
            LIVEACTION_VXLAN_VNI.getId(),
            LIVEACTION_VXX_ID.getId(),  // VRFID
            VXLAN_SGT.getId(),
            LIVEACTION_VXLAN_GROUP_POLICY_ID.getId(),
            FLOW_ID.getId());
        rawFlowApplicationForPathReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(LIVEACTION_IN_BIT_RATE.getId(), "Input Bit Rate"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"),
            new ImmutablePair<>(LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), "In Jitter Mean"),
            new ImmutablePair<>(INTERARRIVAL_JITTER_MEAN.getId(), "Out Jitter Mean"));
        rawFlowApplicationForPathReport.setHideInfoElementIds(LIVEACTION_PORT_APPLICATION.getId(),
            LIVEACTION_SRC_COUNTRY.getId(),
            LIVEACTION_DST_COUNTRY.getId());

        final ReportDefinition pathAnalysisSdaReport = new ReportDefinition("Path Analysis SDA", ReportGroup.DEV, topWanApplicationsReport,
            ReportTypeDto.PATH_ANALYSIS_SDA);
        pathAnalysisSdaReport.setDatasetDefinitions(new DatasetDefinition(new PathAnalysisSdaKeyMaker()));
        pathAnalysisSdaReport.setGetAllDeviceToInterfaceMap(true);

        // The SDA path report starts from the raw-path report's column list, so it must be built
        // after rawFlowApplicationForPathReport has its display and hide ids set. Copying into a
        // new ArrayList keeps the additions below out of the raw-path report's own list.
        final List<InfoElementId> pathAnalysisSdaDisplayInfoElementIds =
            new ArrayList<>(rawFlowApplicationForPathReport.getDisplayInfoElementIds());
        // The two port columns are appended after all copied ids. The same two ids are also added
        // to the hidden list below, so the report carries the ports while listing them as hidden.
        pathAnalysisSdaDisplayInfoElementIds.addAll(Arrays.asList(L4_DST_PORT.getId(), L4_SRC_PORT.getId()));
        pathAnalysisSdaReport.setDisplayInfoElementIds(pathAnalysisSdaDisplayInfoElementIds);
        // Reuses the raw-path report's display names; the SDA report adds none of its own.
        pathAnalysisSdaReport.setDisplayNames(rawFlowApplicationForPathReport.getDisplayNames());
        final List<InfoElementId> pathAnalysisSdaHideInfoElementIds =
            new ArrayList<>(rawFlowApplicationForPathReport.getHideInfoElementIds());
        pathAnalysisSdaHideInfoElementIds.addAll(Arrays.asList(L4_SRC_PORT.getId(), L4_DST_PORT.getId()));
        pathAnalysisSdaReport.setHideInfoElementIds(pathAnalysisSdaHideInfoElementIds);

        // Sorted by flow count only. TOTAL_FLOWS_EXP is summed, and the dataset max-rate
        // aggregator is added for the peak bit and packet rate fields in the template.
        final ReportDefinition applicationProjectionReport = new ReportDefinition("Application Projection", ReportGroup.DEV, ReportTypeDto.APPLICATION_PROJECTION,
            FlowTechnologyType.NETFLOW, asList(TotalDataSortBy.FLOW), TotalDataSortBy.FLOW,
            true, true);
        applicationProjectionReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationProjectionKeyMaker()));
        applicationProjectionReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(OUT_BYTES)
            .addFieldWithMaxLength(OUT_PKTS)
            .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
            .addFieldWithMaxLength(LIVEACTION_PEAK_BIT_RATE)
            .addFieldWithMaxLength(LIVEACTION_PEAK_PACKET_RATE)
            .build());
        applicationProjectionReport.setAggregationDefinition(
            FlexAggregationAlgorithmDefinition.builder()
            .addOrUpdateAggregationMethod(TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
            .addDatasetAggregator(new FlexDatasetMaxRateAggregator()).build());
        applicationProjectionReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        applicationProjectionReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        applicationProjectionReport.setDisplayInfoElementIds(IPV4_SRC_ADDR.getId(), LIVEACTION_SOURCE_SITE.getId(),
            IPV4_DST_ADDR.getId(), LIVEACTION_DESTINATION_SITE.getId(),
            L4_SRC_PORT.getId(), L4_DST_PORT.getId(), APPLICATION_NAME.getId(),
            TOTAL_FLOWS_EXP.getId());
        applicationProjectionReport.setHideInfoElementIds(
            LIVEACTION_PORT_APPLICATION.getId(),
            LIVEACTION_SRC_COUNTRY.getId(),
            LIVEACTION_DST_COUNTRY.getId());

        // Long-term ranges read from the basic site-to-site application report, as do the other
        // top-K and outbound reports.
        final ReportDefinition topKCombinedApplication =
            new ReportDefinition("Top K Applications", ReportGroup.DEV, ReportTypeDto.TOP_K_COMBINED_APPLICATION,
            FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        topKCombinedApplication.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringKeyMaker()));
        topKCombinedApplication.setAllowsSeparatedInboundOutbound(true);
        topKCombinedApplication.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        topKCombinedApplication.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topKCombinedApplication.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        topKCombinedApplication.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topKCombinedApplication.setDefaultDataDirection(DataDirection.OUTBOUND);
        topKCombinedApplication.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        // Joins the application column with the shared byte columns, in that order.
        topKCombinedApplication.setDisplayInfoElementIdsConcatenated(asList(APPLICATION_NAME.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        topKCombinedApplication.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"));

        // The 10, the BYTE sort and the "Other" label match the "Top 10 ... and Other" report
        // titles below. For example, with 25 applications, 10 keep their own rows and 15 fall
        // under "Other". The same setting object goes to three reports: site-to-site outbound,
        // site and service provider, and device and interface. Changing K, the sort field or the
        // label changes all three.
        final TopKAndOtherAggregationSetting<String> topKByApplicationAndOther =
            new TopKAndOtherAggregationSetting<>(ReportTypeDto.TOP_K_COMBINED_APPLICATION, APPLICATION_NAME, 10, TotalDataSortBy.BYTE, "Other");
        // The cast fixes the list element type as OtherAggregationSetting, whatever key type each
        // setting has. The reports that pass two settings with different key types (UnsignedByte
        // and String) rely on the same cast.
        final ReportDefinition basicSiteToSiteOutboundApplicationReport = new ReportDefinition("Site to Site Outbound Top 10 Applications and Other",
            ReportGroup.DEV, ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_APPLICATION, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, true, true,
            asList((OtherAggregationSetting)topKByApplicationAndOther));
        basicSiteToSiteOutboundApplicationReport.setGetAllDeviceToInterfaceMap(true);
        basicSiteToSiteOutboundApplicationReport.setIsFastLane(true);
        basicSiteToSiteOutboundApplicationReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteToSiteOutboundApplicationKeyMaker()));
        basicSiteToSiteOutboundApplicationReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicSiteToSiteOutboundApplicationReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicSiteToSiteOutboundApplicationReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicSiteToSiteOutboundApplicationReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicSiteToSiteOutboundApplicationReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        basicSiteToSiteOutboundApplicationReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Each outbound report pairs a default of OUTBOUND with setUseDataDirection(false).
        basicSiteToSiteOutboundApplicationReport.setUseDataDirection(false);
        basicSiteToSiteOutboundApplicationReport.setDisplayInfoElementIds(
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            LIVEACTION_EXPORTER_SITE.getId(),
            LIVEACTION_NEXT_HOP_SITE.getId(),
            APPLICATION_NAME.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicSiteToSiteOutboundApplicationReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Output Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"));

        final ReportDefinition topKDscpReport = new ReportDefinition("Top K DSCPs", ReportGroup.DEV, ReportTypeDto.TOP_K_DSCP,
            FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        topKDscpReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteToSiteDscpKeyMaker()));
        topKDscpReport.setAllowsSeparatedInboundOutbound(true);
        topKDscpReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topKDscpReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        topKDscpReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        topKDscpReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        topKDscpReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topKDscpReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        topKDscpReport.setDisplayInfoElementIdsConcatenated(asList(DSCP_IPV6_TRAFFIC_CLASS.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        topKDscpReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"));

        // DSCP keys are UnsignedByte, so the label for folded rows has to be an UnsignedByte
        // placeholder, OTHER_DSCP_VALUE, not the "Other" string used for application and site
        // keys. Shared by the outbound, site and service provider, and device and interface DSCP
        // reports.
        final TopKAndOtherAggregationSetting<UnsignedByte> topKByDscpAndOther = new TopKAndOtherAggregationSetting<>(
            ReportTypeDto.TOP_K_DSCP, DSCP_IPV6_TRAFFIC_CLASS, 10, TotalDataSortBy.BYTE, OtherAggregationFieldsConfiguration.OTHER_DSCP_VALUE);
        final ReportDefinition basicSiteToSiteOutboundDscpReport = new ReportDefinition("Site to Site Outbound Top 10 DSCPs and Other",
            ReportGroup.DEV, ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_DSCP, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, true, true,
            asList((OtherAggregationSetting)topKByDscpAndOther));
        basicSiteToSiteOutboundDscpReport.setGetAllDeviceToInterfaceMap(true);
        basicSiteToSiteOutboundDscpReport.setIsFastLane(true);
        basicSiteToSiteOutboundDscpReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteToSiteOutboundDscpKeyMaker()));
        basicSiteToSiteOutboundDscpReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicSiteToSiteOutboundDscpReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicSiteToSiteOutboundDscpReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicSiteToSiteOutboundDscpReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicSiteToSiteOutboundDscpReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        basicSiteToSiteOutboundDscpReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        basicSiteToSiteOutboundDscpReport.setUseDataDirection(false);
        basicSiteToSiteOutboundDscpReport.setDisplayInfoElementIds(
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            LIVEACTION_EXPORTER_SITE.getId(),
            LIVEACTION_NEXT_HOP_SITE.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicSiteToSiteOutboundDscpReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Output Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"));

        // Passes no OtherAggregationSetting list, unlike the application and DSCP outbound
        // reports, so no top-10 folding is set for VRF rows.
        final ReportDefinition basicSiteToSiteOutboundVpnReport = new ReportDefinition("Site to Site Outbound VRF", ReportGroup.DEV,
            ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_VPN, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, true, true);
        basicSiteToSiteOutboundVpnReport.setGetAllDeviceToInterfaceMap(true);
        basicSiteToSiteOutboundVpnReport.setIsFastLane(true);
        basicSiteToSiteOutboundVpnReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteToSiteOutboundVpnKeyMaker()));
        basicSiteToSiteOutboundVpnReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicSiteToSiteOutboundVpnReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicSiteToSiteOutboundVpnReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicSiteToSiteOutboundVpnReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicSiteToSiteOutboundVpnReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        basicSiteToSiteOutboundVpnReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        basicSiteToSiteOutboundVpnReport.setUseDataDirection(false);
        basicSiteToSiteOutboundVpnReport.setDisplayInfoElementIds(
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            LIVEACTION_EXPORTER_SITE.getId(),
            LIVEACTION_NEXT_HOP_SITE.getId(),
            LIVEACTION_VXX_ID.getId(), // VRF
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicSiteToSiteOutboundVpnReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Output Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"));

        // Like the VRF report, passes no OtherAggregationSetting list.
        final ReportDefinition basicSiteToSiteOutboundServiceProviderReport = new ReportDefinition("Site to Site Outbound Service Provider",
            ReportGroup.DEV, ReportTypeDto.BASIC_SITE_TO_SITE_OUTBOUND_SERVICE_PROVIDER, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, true, true);
        basicSiteToSiteOutboundServiceProviderReport.setGetAllDeviceToInterfaceMap(true);
        basicSiteToSiteOutboundServiceProviderReport.setIsFastLane(true);
        basicSiteToSiteOutboundServiceProviderReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteToSiteOutboundServiceProviderKeyMaker()));
        basicSiteToSiteOutboundServiceProviderReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicSiteToSiteOutboundServiceProviderReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicSiteToSiteOutboundServiceProviderReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicSiteToSiteOutboundServiceProviderReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicSiteToSiteOutboundServiceProviderReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        basicSiteToSiteOutboundServiceProviderReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        basicSiteToSiteOutboundServiceProviderReport.setUseDataDirection(false);
        basicSiteToSiteOutboundServiceProviderReport.setDisplayInfoElementIds(
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            LIVEACTION_EXPORTER_SITE.getId(),
            LIVEACTION_NEXT_HOP_SITE.getId(),
            LIVEACTION_SERVICE_PROVIDER.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicSiteToSiteOutboundServiceProviderReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Output Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"));

        // Limits the exporter-site dimension to 10 by bytes, with the rest under "Other". It is
        // combined with the application or DSCP setting in both site and service provider reports,
        // so each of those reports applies two top-K limits.
        final TopKAndOtherAggregationSetting<String> topKBySiteAndOther = new TopKAndOtherAggregationSetting<>(
            ReportTypeDto.SOURCE_SITE_TRAFFIC, LIVEACTION_EXPORTER_SITE, 10, TotalDataSortBy.BYTE, "Other");
        final ReportDefinition basicSiteServiceProviderApplicationReport = new ReportDefinition("Site and Service Provider Top 10 WAN Applications and Other",
            ReportGroup.DEV, ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_APPLICATION, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, false, true,
            asList((OtherAggregationSetting)topKByApplicationAndOther, (OtherAggregationSetting)topKBySiteAndOther));
        basicSiteServiceProviderApplicationReport.setGetAllDeviceToInterfaceMap(true);
        basicSiteServiceProviderApplicationReport.setIsFastLane(true);
        // Two datasets come from the same key maker class, one for each boolean value. The DSCP
        // variant and both device and interface reports below use the same pattern.
        basicSiteServiceProviderApplicationReport.setDatasetDefinitions(
            new DatasetDefinition(new FlexSiteServiceProviderWanApplicationKeyMaker(true)),
            new DatasetDefinition(new FlexSiteServiceProviderWanApplicationKeyMaker(false)));
        basicSiteServiceProviderApplicationReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicSiteServiceProviderApplicationReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicSiteServiceProviderApplicationReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicSiteServiceProviderApplicationReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicSiteServiceProviderApplicationReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        // The site and service provider reports and the device and interface reports default to
        // INBOUND_AND_OUTBOUND and show DIRECTION as a column.
        basicSiteServiceProviderApplicationReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        basicSiteServiceProviderApplicationReport.setUseDataDirection(false);
        basicSiteServiceProviderApplicationReport.setDisplayInfoElementIds(
            LIVEACTION_EXPORTER_SITE.getId(),
            LIVEACTION_SERVICE_PROVIDER.getId(),
            DIRECTION.getId(),
            APPLICATION_NAME.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicSiteServiceProviderApplicationReport.setDisplayNames(
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Total Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"));

        final ReportDefinition basicSiteServiceProviderDscpReport = new ReportDefinition("Site and Service Provider Top 10 WAN DSCPs and Other",
            ReportGroup.DEV, ReportTypeDto.BASIC_SITE_SERVICE_PROVIDER_DSCP, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, false, true,
            asList((OtherAggregationSetting)topKByDscpAndOther, (OtherAggregationSetting)topKBySiteAndOther));
        basicSiteServiceProviderDscpReport.setGetAllDeviceToInterfaceMap(true);
        basicSiteServiceProviderDscpReport.setIsFastLane(true);
        basicSiteServiceProviderDscpReport.setDatasetDefinitions(
            new DatasetDefinition(new FlexSiteServiceProviderWanDscpKeyMaker(true)),
            new DatasetDefinition(new FlexSiteServiceProviderWanDscpKeyMaker(false)));
        basicSiteServiceProviderDscpReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicSiteServiceProviderDscpReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicSiteServiceProviderDscpReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicSiteServiceProviderDscpReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicSiteServiceProviderDscpReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW)
        );
        basicSiteServiceProviderDscpReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        basicSiteServiceProviderDscpReport.setUseDataDirection(false);
        basicSiteServiceProviderDscpReport.setDisplayInfoElementIds(
            LIVEACTION_EXPORTER_SITE.getId(),
            LIVEACTION_SERVICE_PROVIDER.getId(),
            DIRECTION.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicSiteServiceProviderDscpReport.setDisplayNames(
            new ImmutablePair<>(OUT_BYTES.getId(), "Total Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"));

        // No long-term source is set for the device and interface reports, unlike the site reports
        // above.
        final ReportDefinition basicDeviceInterfaceApplicationReport = new ReportDefinition("Device and Interface Top 10 Applications and Other",
            ReportGroup.DEV, ReportTypeDto.BASIC_DEVICE_INTERFACE_APPLICATION, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, false, true,
            asList((OtherAggregationSetting)topKByApplicationAndOther));
        basicDeviceInterfaceApplicationReport.setGetAllDeviceToInterfaceMap(true);
        basicDeviceInterfaceApplicationReport.setIsFastLane(true);
        basicDeviceInterfaceApplicationReport.setDatasetDefinitions(
            new DatasetDefinition(new FlexDeviceInterfaceApplicationKeyMaker(true)),
            new DatasetDefinition(new FlexDeviceInterfaceApplicationKeyMaker(false)));
        basicDeviceInterfaceApplicationReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicDeviceInterfaceApplicationReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicDeviceInterfaceApplicationReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicDeviceInterfaceApplicationReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicDeviceInterfaceApplicationReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        basicDeviceInterfaceApplicationReport.setUseDataDirection(false);
        basicDeviceInterfaceApplicationReport.setDisplayInfoElementIds(
            EXPORTER_ID.getId(),
            LIVEACTION_QOS_IF_NAME.getId(),
            INTERFACE_INDEX.getId(),
            DIRECTION.getId(),
            APPLICATION_NAME.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicDeviceInterfaceApplicationReport.setDisplayNames(
            new ImmutablePair<>(EXPORTER_ID.getId(), "Device Serial"),
            new ImmutablePair<>(INTERFACE_INDEX.getId(), "IF Name"),
            new ImmutablePair<>(LIVEACTION_QOS_IF_NAME.getId(), "IF Index"),
            new ImmutablePair<>(DIRECTION.getId(), "Direction"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Total Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"));

        final ReportDefinition basicDeviceInterfaceDscpReport = new ReportDefinition("Device and Interface Top 10 DSCPs and Other",
            ReportGroup.DEV, ReportTypeDto.BASIC_DEVICE_INTERFACE_DSCP, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, false, true,
            asList((OtherAggregationSetting)topKByDscpAndOther));
        basicDeviceInterfaceDscpReport.setGetAllDeviceToInterfaceMap(true);
        basicDeviceInterfaceDscpReport.setIsFastLane(true);
        basicDeviceInterfaceDscpReport.setDatasetDefinitions(
            new DatasetDefinition(new FlexDeviceInterfaceDscpKeyMaker(true)),
            new DatasetDefinition(new FlexDeviceInterfaceDscpKeyMaker(false)));
        basicDeviceInterfaceDscpReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        basicDeviceInterfaceDscpReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicDeviceInterfaceDscpReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicDeviceInterfaceDscpReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicDeviceInterfaceDscpReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        basicDeviceInterfaceDscpReport.setUseDataDirection(false);
        basicDeviceInterfaceDscpReport.setDisplayInfoElementIds(
            EXPORTER_ID.getId(),
            LIVEACTION_QOS_IF_NAME.getId(),
            INTERFACE_INDEX.getId(),
            DIRECTION.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId());
        basicDeviceInterfaceDscpReport.setDisplayNames(
            new ImmutablePair<>(EXPORTER_ID.getId(), "Device Serial"),
            new ImmutablePair<>(INTERFACE_INDEX.getId(), "IF Name"),
            new ImmutablePair<>(LIVEACTION_QOS_IF_NAME.getId(), "IF Index"),
            new ImmutablePair<>(DIRECTION.getId(), "Direction"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Total Bytes"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"));

        // Most NETFLOW reports in this method name this report type as their long-term source.
        // That includes top K application and DSCP, all four site-to-site outbound reports, both
        // site and service provider reports, and the application status report. The device and
        // interface reports do not. Any change to this preaggregation key or to its bytes template
        // therefore affects every report that names it.
        final ReportDefinition basicSiteToSiteApplicationReport = new ReportDefinition("Basic Site Traffic Application", ReportGroup.DEV,
            ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        basicSiteToSiteApplicationReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker()));
        basicSiteToSiteApplicationReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicSiteToSiteApplicationReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicSiteToSiteApplicationReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicSiteToSiteApplicationReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        basicSiteToSiteApplicationReport.setDisplayInfoElementIdsConcatenated(
            asList(LIVEACTION_SOURCE_SITE.getId(), LIVEACTION_DESTINATION_SITE.getId(),
                APPLICATION_NAME.getId(), DSCP_IPV6_TRAFFIC_CLASS.getId(),
                EXPORTER_ID.getId(), OUTPUT_SNMP.getId()
            ),
            BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        basicSiteToSiteApplicationReport.setDisplayNames(BYTES_NAME_MAPPING,
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"),
            new ImmutablePair<>(EXPORTER_ID.getId(), "Device"),
            new ImmutablePair<>(OUTPUT_SNMP.getId(), "Out Interface"));

        final ReportDefinition siteToSiteApplicationStatusReport = new ReportDefinition("Site to Site Outbound WAN Application Status",
            ReportGroup.DEV, ReportTypeDto.SITE_TO_SITE_APPLICATION_STATUS, FlowTechnologyType.NETFLOW,
            asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, true, true);
        siteToSiteApplicationStatusReport.setGetAllDeviceToInterfaceMap(true);
        siteToSiteApplicationStatusReport.setIsFastLane(true);
        siteToSiteApplicationStatusReport.setDatasetDefinitions(
            new DatasetDefinition(new FlexSitePairApplicationDscpServiceProviderKeyMaker()));
        siteToSiteApplicationStatusReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        siteToSiteApplicationStatusReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED);
        // The template and aggregation are read from topWanApplicationsReport as it stands at this
        // point. They follow that input report, not the bytes template used by the other
        // site-to-site outbound reports.
        siteToSiteApplicationStatusReport.setAggregatedTemplate(topWanApplicationsReport.getAggregatedTemplate());
        siteToSiteApplicationStatusReport.setAggregationDefinition(topWanApplicationsReport.getFlexAggregationDefinition());
        // Long-term data comes from two sources of different technologies: the NETFLOW basic
        // site-to-site report and the AVC site-to-site issues report built further down.
        siteToSiteApplicationStatusReport.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW),
            new ReportLongTermSourceData(ReportTypeDto.AVC_SITE_TO_SITE_ISSUES, FlowTechnologyType.AVC)
        );
        siteToSiteApplicationStatusReport.setUseDataDirection(false);
        siteToSiteApplicationStatusReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        siteToSiteApplicationStatusReport.setDisplayInfoElementIds(LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            LIVEACTION_VXX_ID.getId(),
            APPLICATION_NAME.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(),
            LIVEACTION_SERVICE_PROVIDER.getId(),
            OUT_BYTES.getId(),
            LIVEACTION_BIT_RATE.getId(),
            PACKET_LOSS_COUNT.getId(),
            INTERARRIVAL_JITTER_MEAN.getId(),
            ART_COUNT_RETRANSMISSIONS.getId(),
            LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
            FRACTION_LOST.getId(),
            LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
            LIVEACTION_APPLICATION_STATUS.getId());
        siteToSiteApplicationStatusReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(LIVEACTION_VXX_ID.getId(), "VRF ID"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"),
            new ImmutablePair<>(LIVEACTION_SERVICE_PROVIDER.getId(), "Service Provider"),
            new ImmutablePair<>(OUT_BYTES.getId(), "Out Byte"),
            new ImmutablePair<>(LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"),
            new ImmutablePair<>(PACKET_LOSS_COUNT.getId(), "Packet Loss Count"),
            new ImmutablePair<>(INTERARRIVAL_JITTER_MEAN.getId(), "Jitter Mean"),
            new ImmutablePair<>(LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "ND Avg"),
            new ImmutablePair<>(LIVEACTION_APPLICATION_STATUS.getId(), "App Status")
        );

        // Uses a first-pass key maker with the bytes template and defaults to INBOUND.
        final ReportDefinition sdAccess = new ReportDefinition("SD Access Record Normalization",
            ReportGroup.DEV, ReportTypeDto.SD_ACCESS, FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        sdAccess.setDatasetDefinitions(new DatasetDefinition(new SdAccessFirstPassKeyMaker()));
        sdAccess.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        sdAccess.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        sdAccess.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        sdAccess.setDefaultDataDirection(DataDirection.INBOUND);
        sdAccess.setDisplayInfoElementIds(FLOW_ID.getId(),
            VXLAN_SGT.getId(),
            LIVEACTION_VXLAN_VNI.getId(),
            LIVEACTION_VXLAN_VN_NAME.getId(),
            IPV4_SRC_ADDR.getId(),
            IPV4_DST_ADDR.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(),
            APPLICATION_NAME.getId(),
            TOTAL_FLOWS_EXP.getId(),
            OUT_BYTES.getId(),
            OUT_PKTS.getId(),
            LIVEACTION_BIT_RATE.getId(),
            LIVEACTION_PACKET_RATE.getId(),
            LIVEACTION_PEAK_BIT_RATE.getId(),
            LIVEACTION_PEAK_PACKET_RATE.getId());
        sdAccess.setHideInfoElementIds(
            LIVEACTION_PORT_APPLICATION.getId(),
            LIVEACTION_SRC_COUNTRY.getId(),
            LIVEACTION_DST_COUNTRY.getId());
        sdAccess.setDisplayNames(BYTES_NAME_MAPPING,
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"));

        final ReportDefinition ssrcJitterReport = new ReportDefinition("SSRC Jitter", ReportGroup.DEV,
            ReportTypeDto.PERFMON_SSRC_JITTER, FlowTechnologyType.MEDIANET,
            asList(TotalDataSortBy.JITTER_MEAN,
                TotalDataSortBy.JITTER_MAX,
                TotalDataSortBy.LOSS_EVENT_COUNT), TotalDataSortBy.JITTER_MEAN, true, true);
        // The dataset and the preaggregation use different SSRC key makers; the preaggregation one
        // is the path-resolution variant.
        ssrcJitterReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsrcApplicationDscpKeyMaker()));
        ssrcJitterReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexSsrcApplicationDscpKeyMaker()));
        ssrcJitterReport.setFlowTechnologyTypeOptions(FlowTechnologyType.MEDIANET);
        ssrcJitterReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(INTERARRIVAL_JITTER_MEAN)
            .addFieldWithMaxLength(LOSS_EVENT_COUNT)
            .addFieldWithMaxLength(PACKET_EXPECTED_COUNT)
            .addFieldWithMaxLength(PACKET_LOSS_COUNT)
            .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
            .build()
        );
        // Jitter mean is merged with MAX, so the result is the highest interval mean rather than
        // an average: means of 4, 7 and 5 give 7. The counts are summed, so losses of 2, 0 and 3
        // give 5. TOTAL_FLOWS_EXP is in the template but is given no method here.
        ssrcJitterReport.setAggregationDefinition(
            FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(LOSS_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(PACKET_EXPECTED_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .build());
        ssrcJitterReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        ssrcJitterReport.setDisplayInfoElementIds(
            APPLICATION_NAME.getId(),
            RTP_SSRC.getId(),
            INTERARRIVAL_JITTER_MEAN.getId(),
            LOSS_EVENT_COUNT.getId(),
            PACKET_EXPECTED_COUNT.getId(),
            PACKET_LOSS_COUNT.getId());
        ssrcJitterReport.setReportFlowValidator(new JitterReportFlowValidator());
        ssrcJitterReport.setDisplayNames(
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));

        final ReportDefinition medianetSiteToSiteJitterReport = new ReportDefinition("Site to Site Application Jitter", ReportGroup.DEV,
            ReportTypeDto.PERFMON_SITE_TO_SITE_APPLICATION_JITTER, FlowTechnologyType.MEDIANET,
            asList(TotalDataSortBy.JITTER_MEAN,
                TotalDataSortBy.JITTER_MAX,
                TotalDataSortBy.LOSS_EVENT_COUNT), TotalDataSortBy.JITTER_MEAN, true, true);
        // The dataset groups with FlexSitePairApplicationServiceProviderKeyMaker. Preaggregation
        // uses PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker, the same one the
        // basic site-to-site application report and the AVC site-to-site issues report use.
        medianetSiteToSiteJitterReport.setDatasetDefinitions(new DatasetDefinition(new FlexSitePairApplicationServiceProviderKeyMaker()));
        medianetSiteToSiteJitterReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker()));
        medianetSiteToSiteJitterReport.setFlowTechnologyTypeOptions(FlowTechnologyType.MEDIANET);
        medianetSiteToSiteJitterReport.setGetAllDeviceToInterfaceMap(true);
        // Same template and aggregation as the SSRC jitter report, written out separately; keep
        // the two in step.
        medianetSiteToSiteJitterReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(INTERARRIVAL_JITTER_MEAN)
            .addFieldWithMaxLength(LOSS_EVENT_COUNT)
            .addFieldWithMaxLength(PACKET_EXPECTED_COUNT)
            .addFieldWithMaxLength(PACKET_LOSS_COUNT)
            .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
            .build()
        );
        medianetSiteToSiteJitterReport.setAggregationDefinition(
            FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(LOSS_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(PACKET_EXPECTED_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .build());
        medianetSiteToSiteJitterReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        medianetSiteToSiteJitterReport.setDisplayInfoElementIds(
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            LIVEACTION_SERVICE_PROVIDER.getId(),
            APPLICATION_NAME.getId(),
            INTERARRIVAL_JITTER_MEAN.getId(),
            LOSS_EVENT_COUNT.getId(),
            PACKET_EXPECTED_COUNT.getId(),
            PACKET_LOSS_COUNT.getId());
        medianetSiteToSiteJitterReport.setReportFlowValidator(new JitterReportFlowValidator());
        medianetSiteToSiteJitterReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));

        final ReportDefinition flowPathAnalysisMedianet = new ReportDefinition("Flow Path Analysis (Medianet)", ReportGroup.DEV,
            ReportTypeDto.FLOW_PATH_ANALYSIS_MEDIANET, FlowTechnologyType.MEDIANET,
            asList(TotalDataSortBy.PACKET_LOST, TotalDataSortBy.JITTER_MAX), TotalDataSortBy.PACKET_LOST, true, true);
        // The dataset and the preaggregation use different key makers; the preaggregation one is
        // the path-resolution variant.
        flowPathAnalysisMedianet.setDatasetDefinitions(new DatasetDefinition(new FlowPathAnalysisMedianetKeyMaker()));
        flowPathAnalysisMedianet.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlowPathAnalysisMedianetKeyMaker()));
        flowPathAnalysisMedianet.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(INTERARRIVAL_JITTER_MAX)
            .addFieldWithMaxLength(INTERARRIVAL_JITTER_MEAN)
            .addFieldWithMaxLength(FRACTION_LOST)
            .addFieldWithMaxLength(LIVEACTION_MOS_LONG)
            .addFieldWithMaxLength(MOS_COUNT)
            .build()
        );
        // LIVEACTION_MOS_LONG is merged with MIN and every other field with MAX. Two intervals
        // holding 41 and 36 keep 36 for the MOS field, while jitter and fraction lost keep their
        // largest value. MOS_COUNT also takes MAX rather than a sum.
        flowPathAnalysisMedianet.setAggregationDefinition(
            FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MAX.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(FRACTION_LOST.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(LIVEACTION_MOS_LONG.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(MOS_COUNT.getId(), FlexAggregationAlgorithms.MAX)
                .build());
        flowPathAnalysisMedianet.setChartAggregationTypes(ChartType.AGGREGATION);
        flowPathAnalysisMedianet.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // Uses the directional medianet interval type, unlike the other medianet reports, which
        // set none here.
        flowPathAnalysisMedianet.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_MEDIANET);
        flowPathAnalysisMedianet.setDisplayInfoElementIds(LIVEACTION_TIMESTAMP.getId(),
            IPV4_SRC_ADDR.getId(),
            LIVEACTION_SOURCE_SITE.getId(),
            L4_SRC_PORT.getId(),
            IPV4_DST_ADDR.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            L4_DST_PORT.getId(),
            APPLICATION_NAME.getId(),
            RTP_SSRC.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(),
            FRACTION_LOST.getId(),
            INTERARRIVAL_JITTER_MEAN.getId(),
            INTERARRIVAL_JITTER_MAX.getId(),
            LIVEACTION_MOS_LONG.getId(),
            MOS_COUNT.getId(),
            OMNI_PEEK_CROSS_LAUNCH.getId());
        flowPathAnalysisMedianet.setReportFlowValidator(new JitterReportFlowValidator());
        flowPathAnalysisMedianet.setHideInfoElementIds(
            LIVEACTION_SRC_COUNTRY.getId(),
            LIVEACTION_DST_COUNTRY.getId());
        flowPathAnalysisMedianet.setDisplayNames(new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"));
        flowPathAnalysisMedianet.setShowTotals(false);

        // Belongs to ReportGroup.AVC although it is built and returned here with the DEV reports.
        // This report and avcFlowPathAnalysis are the only ones here with
        // setTopNDatasetCount(1000) and setSystemQuery(true). Both take the shared AVC template
        // and aggregation from AvcReportingUtils.
        final ReportDefinition applicationTroubleshootingOverTimeReport = new ReportDefinition("Application Troubleshooting Over Time", ReportGroup.AVC,
            ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME, FlowTechnologyType.AVC,
            AVC_SORT_BY_LIST, TotalDataSortBy.AVC_NETWORK_DELAY_MAX, true, true);
        applicationTroubleshootingOverTimeReport.setShowTotals(false);
        applicationTroubleshootingOverTimeReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        applicationTroubleshootingOverTimeReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        applicationTroubleshootingOverTimeReport.setSystemQuery(true);
        applicationTroubleshootingOverTimeReport.setDatasetDefinitions(new DatasetDefinition(new FlexAvcApplicationClientServerIpPortKeyMaker()));
        applicationTroubleshootingOverTimeReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        applicationTroubleshootingOverTimeReport.setTopNDatasetCount(1000);
        applicationTroubleshootingOverTimeReport.setUseDataDirection(false);
        applicationTroubleshootingOverTimeReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        applicationTroubleshootingOverTimeReport.setChartAggregationTypes(ChartType.TIME_SERIES);
        // Six key columns come first, then the common AVC display columns. AVC_SORT_BY_LIST is
        // derived from that same common list.
        applicationTroubleshootingOverTimeReport.setDisplayInfoElementIdsConcatenated(
            asList(APPLICATION_NAME.getId(), AVC_IPV4_CLIENT_ADDRESS.getId(), LIVEACTION_SOURCE_SITE.getId(),
                AVC_IPV4_SERVER_ADDRESS.getId(), LIVEACTION_DESTINATION_SITE.getId(), SERVER_TRANSPORT_PORT.getId()),
            AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        applicationTroubleshootingOverTimeReport.setHideInfoElementIds(LIVEACTION_PORT_APPLICATION.getId());
        applicationTroubleshootingOverTimeReport.setDisplayNames(
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Client Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Server Site")
        );
        applicationTroubleshootingOverTimeReport.setAllWanDevices(true);

        // Shared by the three AVC issues reports below. Every field is summed, including the
        // sample counts, so a sum divided by its count stays exact across merges. For example, 300
        // over 3 samples (average 100) merged with 1000 over 5 samples (average 200) gives 1300
        // over 8, or 162.5. Averaging the two averages would give 150 instead.
        final FlexAggregationAlgorithmDefinition appIssuesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
            .addOrUpdateAggregationMethod(ART_CLIENT_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_SERVER_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_SERVER_RESPONSE_TIME_SUM.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_COUNT_NEW_CONNECTIONS.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_COUNT_RESPONSES.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(ART_COUNT_RETRANSMISSIONS.getId(), FlexAggregationAlgorithms.SUM)
            .addOrUpdateAggregationMethod(TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM).build();

        final ReportDefinition avcApplicationIssues = new ReportDefinition("Application Issues", ReportGroup.DEV,
            ReportTypeDto.AVC_ISSUES, FlowTechnologyType.AVC,
            asList(TotalDataSortBy.AVC_NETWORK_DELAY, TotalDataSortBy.AVC_APP_DELAY), TotalDataSortBy.AVC_APP_DELAY, true, true);
        avcApplicationIssues.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringKeyMaker()));
        avcApplicationIssues.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexApplicationStringKeyMaker()));
        avcApplicationIssues.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcApplicationIssues.setFlowTechnologyTypeOptions(FlowTechnologyType.AVC);
        // Lists exactly the eleven ids aggregated by appIssuesAggregationDefinition. The same list
        // is written out again for the site-to-site and group issues reports, so the template and
        // the aggregation definition must change together in all three places.
        avcApplicationIssues.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(ART_CLIENT_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_SERVER_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_SERVER_RESPONSE_TIME_SUM)
                .addFieldWithMaxLength(ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_COUNT_NEW_CONNECTIONS)
                .addFieldWithMaxLength(ART_COUNT_RESPONSES)
                .addFieldWithMaxLength(ART_COUNT_RETRANSMISSIONS)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .build()
        );
        avcApplicationIssues.setAggregationDefinition(appIssuesAggregationDefinition);
        avcApplicationIssues.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        avcApplicationIssues.setDisplayInfoElementIds(
            APPLICATION_NAME.getId(),
            TOTAL_FLOWS_EXP.getId(),
            LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
            LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
            ART_COUNT_RETRANSMISSIONS.getId());
        avcApplicationIssues.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "Network Delay Avg"),
            new ImmutablePair<>(LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), "Application Delay Avg"),
            new ImmutablePair<>(ART_COUNT_RETRANSMISSIONS.getId(), "Retransmissions"),
            new ImmutablePair<>(TOTAL_FLOWS_EXP.getId(), "Total Flows"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"));

        final ReportDefinition avcSiteToSiteApplicationIssuesReport = new ReportDefinition("Site to Site Application AVC Issues", ReportGroup.DEV,
            ReportTypeDto.AVC_SITE_TO_SITE_ISSUES, FlowTechnologyType.AVC,
            asList(TotalDataSortBy.AVC_NETWORK_DELAY, TotalDataSortBy.AVC_APP_DELAY), TotalDataSortBy.AVC_APP_DELAY, true, true);
        avcSiteToSiteApplicationIssuesReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteAddressPairApplicationKeyMaker()));
        avcSiteToSiteApplicationIssuesReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker()));
        avcSiteToSiteApplicationIssuesReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcSiteToSiteApplicationIssuesReport.setFlowTechnologyTypeOptions(FlowTechnologyType.AVC);
        avcSiteToSiteApplicationIssuesReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(ART_CLIENT_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_SERVER_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_SERVER_RESPONSE_TIME_SUM)
                .addFieldWithMaxLength(ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_COUNT_NEW_CONNECTIONS)
                .addFieldWithMaxLength(ART_COUNT_RESPONSES)
                .addFieldWithMaxLength(ART_COUNT_RETRANSMISSIONS)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .build()
        );
        avcSiteToSiteApplicationIssuesReport.setAggregationDefinition(appIssuesAggregationDefinition);
        avcSiteToSiteApplicationIssuesReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        avcSiteToSiteApplicationIssuesReport.setDisplayInfoElementIds(
            LIVEACTION_SOURCE_SITE.getId(),
            LIVEACTION_DESTINATION_SITE.getId(),
            APPLICATION_NAME.getId(),
            TOTAL_FLOWS_EXP.getId(),
            LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
            LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
            ART_COUNT_RETRANSMISSIONS.getId());
        avcSiteToSiteApplicationIssuesReport.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "Network Delay Avg"),
            new ImmutablePair<>(LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), "Application Delay Avg"),
            new ImmutablePair<>(ART_COUNT_RETRANSMISSIONS.getId(), "Retransmissions"),
            new ImmutablePair<>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));

        final ReportDefinition avcApplicationGroupIssues = new ReportDefinition("Application Group Issues", ReportGroup.DEV,
            ReportTypeDto.AVC_GROUP_ISSUES, FlowTechnologyType.AVC,
            asList(TotalDataSortBy.AVC_NETWORK_DELAY, TotalDataSortBy.AVC_APP_DELAY), TotalDataSortBy.AVC_APP_DELAY, true, true);
        // Groups by LIVEACTION_DSCP_APPLICATION_GROUP, and LIVEACTION_PORT_APPLICATION is shown as
        // the first column.
        avcApplicationGroupIssues.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationGroupKeyMaker(LIVEACTION_DSCP_APPLICATION_GROUP)));
        avcApplicationGroupIssues.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexApplicationGroupKeyMaker()));
        avcApplicationGroupIssues.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcApplicationGroupIssues.setLongTermSourceDataReportTypes(
            new ReportLongTermSourceData(ReportTypeDto.AVC_ISSUES, FlowTechnologyType.AVC)
        );
        // Long-term data for this report comes from AVC_ISSUES, which is built above with
        // FlexApplicationStringKeyMaker. That data is regrouped with the first key maker of the
        // APPLICATION_GROUP input report, so that report must expose at least one key maker for
        // index 0 to exist.
        avcApplicationGroupIssues.setLongTermPostProcessingKeyMaker(applicationGroup.getFlexKeyMakers()[0]);
        avcApplicationGroupIssues.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(ART_CLIENT_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_SERVER_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(ART_SERVER_RESPONSE_TIME_SUM)
                .addFieldWithMaxLength(ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(ART_COUNT_NEW_CONNECTIONS)
                .addFieldWithMaxLength(ART_COUNT_RESPONSES)
                .addFieldWithMaxLength(ART_COUNT_RETRANSMISSIONS)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .build()
        );
        avcApplicationGroupIssues.setAggregationDefinition(appIssuesAggregationDefinition);
        avcApplicationGroupIssues.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        avcApplicationGroupIssues.setDisplayInfoElementIds(
            LIVEACTION_PORT_APPLICATION.getId(),
            TOTAL_FLOWS_EXP.getId(),
            LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
            LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
            ART_COUNT_RETRANSMISSIONS.getId());
        avcApplicationGroupIssues.setDisplayNames(
            new ImmutablePair<>(LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "Network Delay Avg"),
            new ImmutablePair<>(LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), "Application Delay Avg"),
            new ImmutablePair<>(ART_COUNT_RETRANSMISSIONS.getId(), "Retransmissions"),
            new ImmutablePair<>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));

        // Shares the AVC template, aggregation, dataset count and system-query setup with the
        // troubleshooting report, but is charted as an aggregation and sorted only by network
        // delay.
        final ReportDefinition avcFlowPathAnalysis = new ReportDefinition("Flow Path Analysis (AVC)", ReportGroup.DEV,
            ReportTypeDto.FLOW_PATH_ANALYSIS_AVC, FlowTechnologyType.AVC,
            Collections.singletonList(TotalDataSortBy.AVC_NETWORK_DELAY), TotalDataSortBy.AVC_NETWORK_DELAY, true, true);
        avcFlowPathAnalysis.setShowTotals(false);
        avcFlowPathAnalysis.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        avcFlowPathAnalysis.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        avcFlowPathAnalysis.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcFlowPathAnalysis.setSystemQuery(true);
        avcFlowPathAnalysis.setDatasetDefinitions(new DatasetDefinition(new FlowPathAnalysisAvcKeyMaker()));
        avcFlowPathAnalysis.setTopNDatasetCount(1000);
        avcFlowPathAnalysis.setUseDataDirection(false);
        avcFlowPathAnalysis.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        avcFlowPathAnalysis.setChartAggregationTypes(ChartType.AGGREGATION);
        // Three lists are joined in order, with the cross-launch column last.
        avcFlowPathAnalysis.setDisplayInfoElementIdsConcatenated(
            asList(APPLICATION_NAME.getId(), AVC_IPV4_CLIENT_ADDRESS.getId(), LIVEACTION_SOURCE_SITE.getId(),
                AVC_IPV4_SERVER_ADDRESS.getId(), LIVEACTION_DESTINATION_SITE.getId(), SERVER_TRANSPORT_PORT.getId()),
            AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS,
            asList(OMNI_PEEK_CROSS_LAUNCH.getId())
        );
        // EXPORTER_ID is hidden here in addition to the port application.
        avcFlowPathAnalysis.setHideInfoElementIds(LIVEACTION_PORT_APPLICATION.getId(), EXPORTER_ID.getId());
        avcFlowPathAnalysis.setDisplayNames(
            new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
            new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Client Site"),
            new ImmutablePair<>(LIVEACTION_DESTINATION_SITE.getId(), "Server Site")
        );

        final ReportDefinition pfrPerformanceHiddenReport = new ReportDefinition("Performance by Site",
            ReportGroup.DEV, ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR,
            asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_JITTER_AVG),
            TotalDataSortBy.PFR_LOSS_AVG, true, true);
        pfrPerformanceHiddenReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);
        pfrPerformanceHiddenReport.setDatasetDefinitions(new DatasetDefinition(
            new PathResolutionFlexPfrv3IngressKeyMaker()));
        // The preaggregation key is written out field by field: exporter, DSCP, source site id,
        // destination site id and interface index. Each entry pairs a record extractor with the
        // info element it fills; the ingress interface extractor fills INTERFACE_INDEX. These five
        // ids are also the first five display columns, so a key field added here needs a matching
        // display id to be listed.
        pfrPerformanceHiddenReport.setPreaggregationDefinitions(
            new PreaggregationDefinition(
                new PathResolutionFlexPfrv3IngressKeyMaker(),
                new KeyDefinition(new KeyFieldDefinition[]{
                    new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES, EXPORTER_ID),
                    new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.DSCP_IPV6_TRAFFIC_CLASS, DSCP_IPV6_TRAFFIC_CLASS),
                    new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.SOURCE_SITE_ID, SOURCE_SITE_ID),
                    new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.DEST_SITE_ID, DESTINATION_SITE_ID),
                    new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX, INTERFACE_INDEX)
                })
            )
        );
        pfrPerformanceHiddenReport.setGetAllDeviceToInterfaceMap(true);
        pfrPerformanceHiddenReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrPerformanceHiddenReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrPerformanceHiddenReport.setUseDataDirection(true);
        pfrPerformanceHiddenReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrPerformanceHiddenReport.setShowTotals(true);
        pfrPerformanceHiddenReport.setDisplayInfoElementIds(EXPORTER_ID.getId(),
            DSCP_IPV6_TRAFFIC_CLASS.getId(),
            SOURCE_SITE_ID.getId(),
            DESTINATION_SITE_ID.getId(),
            INTERFACE_INDEX.getId(),
            TOTAL_FLOWS_EXP.getId(),
            TRNS_CNT_BYTES_LOST_RATE.getId(),
            ONE_WAY_DELAY.getId(),
            RTP_INTER_ARRIVAL_JITTER_MEAN.getId(),
            FRACTION_LOST.getId(),
            LIVEACTION_PFRV3_LOSS_PEAK.getId(),
            LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(),
            LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(),
            LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(),
            LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(),
            LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(),
            LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId());
        pfrPerformanceHiddenReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        // dashboard reports
        final ReportDefinition pfrBySiteDashReport = getReportOrThrow(pfrReports, ReportTypeDto.PFR_PERFORMANCE_BY_SITE);
        final ReportDefinition pfrByAppGroupDashReport = getReportOrThrow(pfrReports, ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP);
        final ReportDefinition pfrBySpDashReport = getReportOrThrow(pfrReports, ReportTypeDto.PFR_PERFORMANCE_BY_SP);

        // The nine dashboard reports below copy their query setup one property at a time from one
        // of the three base reports (by site, by app group or by service provider). They differ
        // from the base and from each other only in title, report type and sort options. A
        // property later added to the base reports reaches these copies only if a matching line is
        // added to every block. Display columns and display names are neither copied nor set.
        // RestKeyProcessing.ONE_KEY and the ingress flow validator are set here directly rather
        // than copied.
        final ReportDefinition pfrLossBySiteDashReport = new ReportDefinition("Loss Performance by Site",
            ReportGroup.DEV, ReportTypeDto.PFR_LOSS_BY_SITE, FlowTechnologyType.PFR,
            asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true);
        pfrLossBySiteDashReport.setAggregationDefinition(pfrBySiteDashReport.getFlexAggregationDefinition());
        pfrLossBySiteDashReport.setDatasetDefinitions(pfrBySiteDashReport.getDatasetDefinitions());
        pfrLossBySiteDashReport.setPreaggregationDefinitions(pfrBySiteDashReport.getPreaggregationDefinitions());
        pfrLossBySiteDashReport.setAggregatedTemplate(pfrBySiteDashReport.getAggregatedTemplate());
        pfrLossBySiteDashReport.setFlexIntervalDataType(pfrBySiteDashReport.getFlexIntervalDataType());
        pfrLossBySiteDashReport.setGetAllDeviceToInterfaceMap(pfrBySiteDashReport.isGetAllDeviceToInterfaceMap());
        pfrLossBySiteDashReport.setUseDataDirection(pfrBySiteDashReport.useDataDirection());
        pfrLossBySiteDashReport.setDefaultDataDirection(pfrBySiteDashReport.getDefaultDataDirection());
        pfrLossBySiteDashReport.setShowTotals(pfrBySiteDashReport.isTotalsShown());
        pfrLossBySiteDashReport.setLongTermSourceDataReportTypes(pfrBySiteDashReport.getLongTermSourceDataReportTypes());
        pfrLossBySiteDashReport.setLongTermPostProcessingKeyMaker(
                pfrBySiteDashReport.getLongTermPostProcessingKeyMaker());
        pfrLossBySiteDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrLossBySiteDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrDelayBySiteDashReport = new ReportDefinition("Delay Performance by Site",
                ReportGroup.DEV, ReportTypeDto.PFR_DELAY_BY_SITE, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_DELAY_PEAK),
                TotalDataSortBy.PFR_DELAY_AVG, true, true);
        pfrDelayBySiteDashReport.setAggregationDefinition(pfrBySiteDashReport.getFlexAggregationDefinition());
        pfrDelayBySiteDashReport.setDatasetDefinitions(pfrBySiteDashReport.getDatasetDefinitions());
        pfrDelayBySiteDashReport.setPreaggregationDefinitions(pfrBySiteDashReport.getPreaggregationDefinitions());
        pfrDelayBySiteDashReport.setAggregatedTemplate(pfrBySiteDashReport.getAggregatedTemplate());
        pfrDelayBySiteDashReport.setFlexIntervalDataType(pfrBySiteDashReport.getFlexIntervalDataType());
        pfrDelayBySiteDashReport.setGetAllDeviceToInterfaceMap(pfrBySiteDashReport.isGetAllDeviceToInterfaceMap());
        pfrDelayBySiteDashReport.setUseDataDirection(pfrBySiteDashReport.useDataDirection());
        pfrDelayBySiteDashReport.setDefaultDataDirection(pfrBySiteDashReport.getDefaultDataDirection());
        pfrDelayBySiteDashReport.setShowTotals(pfrBySiteDashReport.isTotalsShown());
        pfrDelayBySiteDashReport.setLongTermSourceDataReportTypes(pfrBySiteDashReport.getLongTermSourceDataReportTypes());
        pfrDelayBySiteDashReport.setLongTermPostProcessingKeyMaker(pfrBySiteDashReport.getLongTermPostProcessingKeyMaker());
        pfrDelayBySiteDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrDelayBySiteDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrJitterBySiteDashReport = new ReportDefinition("Jitter Performance by Site",
                ReportGroup.DEV, ReportTypeDto.PFR_JITTER_BY_SITE, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_JITTER_PEAK),
                TotalDataSortBy.PFR_JITTER_AVG, true, true);
        pfrJitterBySiteDashReport.setAggregationDefinition(pfrBySiteDashReport.getFlexAggregationDefinition());
        pfrJitterBySiteDashReport.setDatasetDefinitions(pfrBySiteDashReport.getDatasetDefinitions());
        pfrJitterBySiteDashReport.setPreaggregationDefinitions(pfrBySiteDashReport.getPreaggregationDefinitions());
        pfrJitterBySiteDashReport.setAggregatedTemplate(pfrBySiteDashReport.getAggregatedTemplate());
        pfrJitterBySiteDashReport.setFlexIntervalDataType(pfrBySiteDashReport.getFlexIntervalDataType());
        pfrJitterBySiteDashReport.setGetAllDeviceToInterfaceMap(pfrBySiteDashReport.isGetAllDeviceToInterfaceMap());
        pfrJitterBySiteDashReport.setUseDataDirection(pfrBySiteDashReport.useDataDirection());
        pfrJitterBySiteDashReport.setDefaultDataDirection(pfrBySiteDashReport.getDefaultDataDirection());
        pfrJitterBySiteDashReport.setShowTotals(pfrBySiteDashReport.isTotalsShown());
        pfrJitterBySiteDashReport.setLongTermSourceDataReportTypes(pfrBySiteDashReport.getLongTermSourceDataReportTypes());
        pfrJitterBySiteDashReport.setLongTermPostProcessingKeyMaker(pfrBySiteDashReport.getLongTermPostProcessingKeyMaker());
        pfrJitterBySiteDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrJitterBySiteDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrLossByAppGroupDashReport = new ReportDefinition("Loss Performance by App Group (DSCP)",
                ReportGroup.DEV, ReportTypeDto.PFR_LOSS_BY_APP_GROUP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG),
                TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true);
        pfrLossByAppGroupDashReport.setAggregationDefinition(pfrByAppGroupDashReport.getFlexAggregationDefinition());
        pfrLossByAppGroupDashReport.setDatasetDefinitions(pfrByAppGroupDashReport.getDatasetDefinitions());
        pfrLossByAppGroupDashReport.setPreaggregationDefinitions(pfrByAppGroupDashReport.getPreaggregationDefinitions());
        pfrLossByAppGroupDashReport.setAggregatedTemplate(pfrByAppGroupDashReport.getAggregatedTemplate());
        pfrLossByAppGroupDashReport.setFlexIntervalDataType(pfrByAppGroupDashReport.getFlexIntervalDataType());
        pfrLossByAppGroupDashReport.setGetAllDeviceToInterfaceMap(pfrByAppGroupDashReport.isGetAllDeviceToInterfaceMap());
        pfrLossByAppGroupDashReport.setUseDataDirection(pfrByAppGroupDashReport.useDataDirection());
        pfrLossByAppGroupDashReport.setDefaultDataDirection(pfrByAppGroupDashReport.getDefaultDataDirection());
        pfrLossByAppGroupDashReport.setShowTotals(pfrByAppGroupDashReport.isTotalsShown());
        pfrLossByAppGroupDashReport.setLongTermSourceDataReportTypes(pfrByAppGroupDashReport.getLongTermSourceDataReportTypes());
        pfrLossByAppGroupDashReport.setLongTermPostProcessingKeyMaker(pfrByAppGroupDashReport.getLongTermPostProcessingKeyMaker());
        pfrLossByAppGroupDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrLossByAppGroupDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrDelayByAppGroupDashReport = new ReportDefinition("Delay Performance by App Group (DSCP)",
                ReportGroup.DEV, ReportTypeDto.PFR_DELAY_BY_APP_GROUP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_DELAY_PEAK),
                TotalDataSortBy.PFR_DELAY_AVG, true, true);
        pfrDelayByAppGroupDashReport.setAggregationDefinition(pfrByAppGroupDashReport.getFlexAggregationDefinition());
        pfrDelayByAppGroupDashReport.setDatasetDefinitions(pfrByAppGroupDashReport.getDatasetDefinitions());
        pfrDelayByAppGroupDashReport.setPreaggregationDefinitions(pfrByAppGroupDashReport.getPreaggregationDefinitions());
        pfrDelayByAppGroupDashReport.setAggregatedTemplate(pfrByAppGroupDashReport.getAggregatedTemplate());
        pfrDelayByAppGroupDashReport.setFlexIntervalDataType(pfrByAppGroupDashReport.getFlexIntervalDataType());
        pfrDelayByAppGroupDashReport.setGetAllDeviceToInterfaceMap(pfrByAppGroupDashReport.isGetAllDeviceToInterfaceMap());
        pfrDelayByAppGroupDashReport.setUseDataDirection(pfrByAppGroupDashReport.useDataDirection());
        pfrDelayByAppGroupDashReport.setDefaultDataDirection(pfrByAppGroupDashReport.getDefaultDataDirection());
        pfrDelayByAppGroupDashReport.setShowTotals(pfrByAppGroupDashReport.isTotalsShown());
        pfrDelayByAppGroupDashReport.setLongTermSourceDataReportTypes(pfrByAppGroupDashReport.getLongTermSourceDataReportTypes());
        pfrDelayByAppGroupDashReport.setLongTermPostProcessingKeyMaker(pfrByAppGroupDashReport.getLongTermPostProcessingKeyMaker());
        pfrDelayByAppGroupDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrDelayByAppGroupDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrJitterByAppGroupDashReport = new ReportDefinition("Jitter Performance by App Group (DSCP)",
                ReportGroup.DEV, ReportTypeDto.PFR_JITTER_BY_APP_GROUP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_JITTER_PEAK),
                TotalDataSortBy.PFR_JITTER_AVG, true, true);
        pfrJitterByAppGroupDashReport.setAggregationDefinition(pfrByAppGroupDashReport.getFlexAggregationDefinition());
        pfrJitterByAppGroupDashReport.setDatasetDefinitions(pfrByAppGroupDashReport.getDatasetDefinitions());
        pfrJitterByAppGroupDashReport.setPreaggregationDefinitions(pfrByAppGroupDashReport.getPreaggregationDefinitions());
        pfrJitterByAppGroupDashReport.setAggregatedTemplate(pfrByAppGroupDashReport.getAggregatedTemplate());
        pfrJitterByAppGroupDashReport.setFlexIntervalDataType(pfrByAppGroupDashReport.getFlexIntervalDataType());
        pfrJitterByAppGroupDashReport.setGetAllDeviceToInterfaceMap(pfrByAppGroupDashReport.isGetAllDeviceToInterfaceMap());
        pfrJitterByAppGroupDashReport.setUseDataDirection(pfrByAppGroupDashReport.useDataDirection());
        pfrJitterByAppGroupDashReport.setDefaultDataDirection(pfrByAppGroupDashReport.getDefaultDataDirection());
        pfrJitterByAppGroupDashReport.setShowTotals(pfrByAppGroupDashReport.isTotalsShown());
        pfrJitterByAppGroupDashReport.setLongTermSourceDataReportTypes(pfrByAppGroupDashReport.getLongTermSourceDataReportTypes());
        pfrJitterByAppGroupDashReport.setLongTermPostProcessingKeyMaker(pfrByAppGroupDashReport.getLongTermPostProcessingKeyMaker());
        pfrJitterByAppGroupDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrJitterByAppGroupDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrLossBySpDashReport = new ReportDefinition("Loss Performance by Service Provider",
                ReportGroup.DEV, ReportTypeDto.PFR_LOSS_BY_SP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG),
                TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true);
        pfrLossBySpDashReport.setAggregationDefinition(pfrBySpDashReport.getFlexAggregationDefinition());
        pfrLossBySpDashReport.setDatasetDefinitions(pfrBySpDashReport.getDatasetDefinitions());
        pfrLossBySpDashReport.setPreaggregationDefinitions(pfrBySpDashReport.getPreaggregationDefinitions());
        pfrLossBySpDashReport.setAggregatedTemplate(pfrBySpDashReport.getAggregatedTemplate());
        pfrLossBySpDashReport.setFlexIntervalDataType(pfrBySpDashReport.getFlexIntervalDataType());
        pfrLossBySpDashReport.setGetAllDeviceToInterfaceMap(pfrBySpDashReport.isGetAllDeviceToInterfaceMap());
        pfrLossBySpDashReport.setUseDataDirection(pfrBySpDashReport.useDataDirection());
        pfrLossBySpDashReport.setDefaultDataDirection(pfrBySpDashReport.getDefaultDataDirection());
        pfrLossBySpDashReport.setShowTotals(pfrBySpDashReport.isTotalsShown());
        pfrLossBySpDashReport.setLongTermSourceDataReportTypes(pfrBySpDashReport.getLongTermSourceDataReportTypes());
        pfrLossBySpDashReport.setLongTermPostProcessingKeyMaker(pfrBySpDashReport.getLongTermPostProcessingKeyMaker());
        pfrLossBySpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrLossBySpDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrDelayBySpDashReport = new ReportDefinition("Delay Performance by Service Provider",
                ReportGroup.DEV, ReportTypeDto.PFR_DELAY_BY_SP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_DELAY_PEAK),
                TotalDataSortBy.PFR_DELAY_AVG, true, true);
        pfrDelayBySpDashReport.setAggregationDefinition(pfrBySpDashReport.getFlexAggregationDefinition());
        pfrDelayBySpDashReport.setDatasetDefinitions(pfrBySpDashReport.getDatasetDefinitions());
        pfrDelayBySpDashReport.setPreaggregationDefinitions(pfrBySpDashReport.getPreaggregationDefinitions());
        pfrDelayBySpDashReport.setAggregatedTemplate(pfrBySpDashReport.getAggregatedTemplate());
        pfrDelayBySpDashReport.setFlexIntervalDataType(pfrBySpDashReport.getFlexIntervalDataType());
        pfrDelayBySpDashReport.setGetAllDeviceToInterfaceMap(pfrBySpDashReport.isGetAllDeviceToInterfaceMap());
        pfrDelayBySpDashReport.setUseDataDirection(pfrBySpDashReport.useDataDirection());
        pfrDelayBySpDashReport.setDefaultDataDirection(pfrBySpDashReport.getDefaultDataDirection());
        pfrDelayBySpDashReport.setShowTotals(pfrBySpDashReport.isTotalsShown());
        pfrDelayBySpDashReport.setLongTermSourceDataReportTypes(pfrBySpDashReport.getLongTermSourceDataReportTypes());
        pfrDelayBySpDashReport.setLongTermPostProcessingKeyMaker(pfrBySpDashReport.getLongTermPostProcessingKeyMaker());
        pfrDelayBySpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrDelayBySpDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        final ReportDefinition pfrJitterBySpDashReport = new ReportDefinition("Jitter Performance by Service Provider",
                ReportGroup.DEV, ReportTypeDto.PFR_JITTER_BY_SP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_JITTER_PEAK),
                TotalDataSortBy.PFR_JITTER_AVG, true, true);
        pfrJitterBySpDashReport.setAggregationDefinition(pfrBySpDashReport.getFlexAggregationDefinition());
        pfrJitterBySpDashReport.setDatasetDefinitions(pfrBySpDashReport.getDatasetDefinitions());
        pfrJitterBySpDashReport.setPreaggregationDefinitions(pfrBySpDashReport.getPreaggregationDefinitions());
        pfrJitterBySpDashReport.setAggregatedTemplate(pfrBySpDashReport.getAggregatedTemplate());
        pfrJitterBySpDashReport.setFlexIntervalDataType(pfrBySpDashReport.getFlexIntervalDataType());
        pfrJitterBySpDashReport.setGetAllDeviceToInterfaceMap(pfrBySpDashReport.isGetAllDeviceToInterfaceMap());
        pfrJitterBySpDashReport.setUseDataDirection(pfrBySpDashReport.useDataDirection());
        pfrJitterBySpDashReport.setDefaultDataDirection(pfrBySpDashReport.getDefaultDataDirection());
        pfrJitterBySpDashReport.setShowTotals(pfrBySpDashReport.isTotalsShown());
        pfrJitterBySpDashReport.setLongTermSourceDataReportTypes(pfrBySpDashReport.getLongTermSourceDataReportTypes());
        pfrJitterBySpDashReport.setLongTermPostProcessingKeyMaker(pfrBySpDashReport.getLongTermPostProcessingKeyMaker());
        pfrJitterBySpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrJitterBySpDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        // TCA reports
        final ReportDefinition hiddenPfrTcaBySiteDashReport = new ReportDefinition("Alerts by Site",
                ReportGroup.DEV, ReportTypeDto.PFR_REACHABILITY_BY_SITE, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
                TotalDataSortBy.PFR_TCA_UNREACH_COUNT, true, true);
        hiddenPfrTcaBySiteDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);
        // Unlike the app-group and service-provider alert reports, preaggregation here uses the
        // source-site key maker rather than the ingress one.
        hiddenPfrTcaBySiteDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SrcSiteKeyMaker(false, false)));
        hiddenPfrTcaBySiteDashReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexPfrv3SrcSiteKeyMaker()));
        hiddenPfrTcaBySiteDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(LIVEACTION_PFRV3_UNREACH_COUNT)
                .build());
        hiddenPfrTcaBySiteDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);
        hiddenPfrTcaBySiteDashReport.setUseDataDirection(false);
        hiddenPfrTcaBySiteDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        hiddenPfrTcaBySiteDashReport.setShowTotals(true);
        hiddenPfrTcaBySiteDashReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.PFR_TCA_BY_SITE, FlowTechnologyType.PFR));
        // Reads this report's own first key maker back from itself. Keep this call after
        // setDatasetDefinitions, which is the only key-maker setter called on this report before
        // it. The app-group alert report below follows the same order.
        hiddenPfrTcaBySiteDashReport.setLongTermPostProcessingKeyMaker(hiddenPfrTcaBySiteDashReport.getFlexKeyMakers()[0]);
        hiddenPfrTcaBySiteDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        hiddenPfrTcaBySiteDashReport.setDisplayInfoElementIds(
                LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
                LIVEACTION_PFRV3_UNREACH_COUNT.getId());
        hiddenPfrTcaBySiteDashReport.setDisplayNames(
                new ImmutablePair<>(LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site Name"));
        hiddenPfrTcaBySiteDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        final ReportDefinition hiddenPfrTcaByAppGroupDashReport = new ReportDefinition("Alerts by App Group",
                ReportGroup.DEV, ReportTypeDto.PFR_REACHABILITY_BY_APP_GROUP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
                TotalDataSortBy.PFR_TCA_UNREACH_COUNT, true, true);
        hiddenPfrTcaByAppGroupDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);
        hiddenPfrTcaByAppGroupDashReport
                .setDatasetDefinitions(new DatasetDefinition(new FlexDscpAppGroupKeyMaker()));
        hiddenPfrTcaByAppGroupDashReport
                .setPreaggregationDefinitions(
                        new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressKeyMaker()));
        hiddenPfrTcaByAppGroupDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(LIVEACTION_PFRV3_UNREACH_COUNT)
                .build());
        hiddenPfrTcaByAppGroupDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);
        hiddenPfrTcaByAppGroupDashReport.setUseDataDirection(false);
        hiddenPfrTcaByAppGroupDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        hiddenPfrTcaByAppGroupDashReport.setShowTotals(true);
        // This long-term source names only the report type, while the by-site and
        // by-service-provider alert reports also pass FlowTechnologyType.PFR.
        hiddenPfrTcaByAppGroupDashReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.PFR_TCA_BY_APP_GROUP));
        hiddenPfrTcaByAppGroupDashReport
                .setLongTermPostProcessingKeyMaker(hiddenPfrTcaByAppGroupDashReport.getFlexKeyMakers()[0]);
        hiddenPfrTcaByAppGroupDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        hiddenPfrTcaByAppGroupDashReport.setDisplayInfoElementIds(
                LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
                LIVEACTION_PFRV3_UNREACH_COUNT.getId());
        hiddenPfrTcaByAppGroupDashReport.setDisplayNames(
                new ImmutablePair<>(LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "Application Group"));
        hiddenPfrTcaByAppGroupDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        final ReportDefinition hiddenPfrTcaBySpDashReport = new ReportDefinition("Alerts by Sp",
                ReportGroup.DEV, ReportTypeDto.PFR_REACHABILITY_BY_SP, FlowTechnologyType.PFR,
                asList(TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
                TotalDataSortBy.PFR_TCA_UNREACH_COUNT, true, true);
        hiddenPfrTcaBySpDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);
        hiddenPfrTcaBySpDashReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexServiceProviderKeyMaker(false)));
        hiddenPfrTcaBySpDashReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressKeyMaker()));
        hiddenPfrTcaBySpDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(LIVEACTION_PFRV3_UNREACH_COUNT)
                .build());
        hiddenPfrTcaBySpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);
        // Of the three alert reports, only this one requests the full device-to-interface map.
        hiddenPfrTcaBySpDashReport.setGetAllDeviceToInterfaceMap(true);
        hiddenPfrTcaBySpDashReport.setUseDataDirection(false);
        hiddenPfrTcaBySpDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        hiddenPfrTcaBySpDashReport.setShowTotals(true);
        hiddenPfrTcaBySpDashReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER, FlowTechnologyType.PFR));
        // Unlike the other two alert reports, the post-processing key maker here is a new
        // FlexKeyMakerFlexibleImpl built on the first key maker's key template. Its flag is set to
        // whether that template holds EXPORTER_ID. Because it reads this report's key maker back,
        // it must stay after setDatasetDefinitions.
        hiddenPfrTcaBySpDashReport.setLongTermPostProcessingKeyMaker(
                new FlexKeyMakerFlexibleImpl(
                        hiddenPfrTcaBySpDashReport.getFlexKeyMakers()[0].getKeyTemplate(),
                        hiddenPfrTcaBySpDashReport.getFlexKeyMakers()[0].getKeyTemplate()
                                .hasInfoElementId(EXPORTER_ID.getId())
                ));
        hiddenPfrTcaBySpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        hiddenPfrTcaBySpDashReport.setDisplayInfoElementIds(
                LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
                LIVEACTION_PFRV3_UNREACH_COUNT.getId());
        hiddenPfrTcaBySpDashReport.setDisplayNames(
                new ImmutablePair<>(LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"));
        hiddenPfrTcaBySpDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // Counts flows only. Used by the two hidden keyfinder reports, whose aggregated template
        // holds only TOTAL_FLOWS_EXP, so each distinct combination of key fields yields one row
        // with a summed flow count.
        final FlexAggregationAlgorithmDefinition flowCountDefinition =
                FlexAggregationAlgorithmDefinition.builder()
                        .addOrUpdateAggregationMethod(TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                        .build();

        final ReportDefinition hiddenPfrv3EgressTemplateKeyfinderReport = new ReportDefinition("HiddenPfRv3EgressTemplates",
                ReportGroup.DEV, ReportTypeDto.PFR_EGRESS_TEMPLATE, FlowTechnologyType.PFR,
                Arrays.asList(TotalDataSortBy.FLOW), TotalDataSortBy.FLOW, true, true);
        hiddenPfrv3EgressTemplateKeyfinderReport.setAggregationDefinition(flowCountDefinition);
        // The dataset key is the whole template below, so every distinct combination of these
        // eleven fields becomes its own row. The array passed after the template holds
        // APPLICATION_ID; the bandwidth keyfinder passes an empty one.
        hiddenPfrv3EgressTemplateKeyfinderReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(IPV4_DST_PREFIX)
                                .addFieldWithMaxLength(DST_MASK)
                                .addFieldWithMaxLength(PFR_DESTINATION_SITE_PREFIX)
                                .addFieldWithMaxLength(PFR_DESTINATION_SITE_PREFIX_MASK)
                                .addFieldWithMaxLength(APPLICATION_ID)
                                .addFieldWithMaxLength(DSCP_IPV6_TRAFFIC_CLASS)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(PROTOCOL)
                                .addFieldWithMaxLength(DESTINATION_SITE_ID)
                                .addFieldWithMaxLength(SOURCE_SITE_ID)
                                .build(), new InfoElementId[]{APPLICATION_ID.getId()})));
        hiddenPfrv3EgressTemplateKeyfinderReport
                .setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                        .build());
        // Path resolution is off, and unlike most reports here no preaggregation definition is
        // set.
        hiddenPfrv3EgressTemplateKeyfinderReport.setHasPathResolution(false);
        hiddenPfrv3EgressTemplateKeyfinderReport.setGetAllDeviceToInterfaceMap(true);
        hiddenPfrv3EgressTemplateKeyfinderReport.setUseDataDirection(false);
        hiddenPfrv3EgressTemplateKeyfinderReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        hiddenPfrv3EgressTemplateKeyfinderReport.setShowTotals(true);
        // DEVICE_SERIAL takes the place of the EXPORTER_ID key field; the other ten columns follow
        // the key template order.
        hiddenPfrv3EgressTemplateKeyfinderReport.setDisplayInfoElementIds(
                DEVICE_SERIAL.getId(), IPV4_DST_PREFIX.getId(), DST_MASK.getId(), PFR_DESTINATION_SITE_PREFIX.getId(),
                PFR_DESTINATION_SITE_PREFIX_MASK.getId(), APPLICATION_ID.getId(), DSCP_IPV6_TRAFFIC_CLASS.getId(),
                OUTPUT_SNMP.getId(), PROTOCOL.getId(), DESTINATION_SITE_ID.getId(), SOURCE_SITE_ID.getId());

        final ReportDefinition hiddenPfrv3BandwidthTemplateKeyfinderReport = new ReportDefinition("HiddenPfRv3BWTemplates",
                ReportGroup.DEV, ReportTypeDto.PFR_BW_TEMPLATE, FlowTechnologyType.PFR,
                Arrays.asList(TotalDataSortBy.FLOW), TotalDataSortBy.FLOW, true, true);
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setAggregationDefinition(flowCountDefinition);
        // Keyed on all eight template fields, with an empty array where the egress keyfinder
        // passes APPLICATION_ID.
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(PFR_MAX_INGRESS_BW)
                                .addFieldWithMaxLength(PFR_MAX_EGRESS_BW)
                                .addFieldWithMaxLength(SOURCE_SITE_ID)
                                .addFieldWithMaxLength(IPV4_BR_ADDR)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(FW_DST_VRF)
                                .addFieldWithMaxLength(INTERFACE_DESCRIPTION)
                                .build(), new InfoElementId[0])));
        hiddenPfrv3BandwidthTemplateKeyfinderReport
                .setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                        .build());
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setHasPathResolution(false);
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setGetAllDeviceToInterfaceMap(true);
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setUseDataDirection(false);
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setShowTotals(true);
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setDisplayInfoElementIds(
                DEVICE_SERIAL.getId(),
                PFR_MAX_INGRESS_BW.getId(), PFR_MAX_EGRESS_BW.getId(), SOURCE_SITE_ID.getId(), IPV4_BR_ADDR.getId(), OUTPUT_SNMP.getId(),
                FW_DST_VRF.getId(), INTERFACE_DESCRIPTION.getId());
        hiddenPfrv3BandwidthTemplateKeyfinderReport.setDisplayNames(
                new ImmutablePair<>(FW_DST_VRF.getId(), "Vrf"),
                new ImmutablePair<>(INTERFACE_DESCRIPTION.getId(), "Service Provider")
        );

        // No long-term source or preaggregation is set for the wireless report, and it defaults to
        // INBOUND.
        final ReportDefinition clientApplicationReport = new ReportDefinition("Wireless Client Application", ReportGroup.DEV,
            ReportTypeDto.WIRELESS_CLIENT_APPLICATION, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        clientApplicationReport.setDatasetDefinitions(new DatasetDefinition(new FlexWirelessClientApplicationKeyMaker()));
        clientApplicationReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        clientApplicationReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        clientApplicationReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        clientApplicationReport.setDefaultDataDirection(DataDirection.INBOUND);
        clientApplicationReport.setDisplayInfoElementIdsConcatenated(
            asList(WIRELESS_CLIENT_MAC_ADDRESS.getId(), WIRELESS_CLIENT_IP_ADDRESS.getId(), APPLICATION_NAME.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        clientApplicationReport.setDisplayNames(BYTES_NAME_MAPPING);
        
        final ReportDefinition basicFlowPathAnalysis = new ReportDefinition("Flow Path Analysis (Basic)", ReportGroup.DEV,
            ReportTypeDto.FLOW_PATH_ANALYSIS_BASIC, FlowTechnologyType.NETFLOW,
            Collections.singletonList(TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, true, true);
        basicFlowPathAnalysis.setDatasetDefinitions(new DatasetDefinition(new FlowPathAnalysisBasicKeyMaker()));
        basicFlowPathAnalysis.setAllowsSeparatedInboundOutbound(true);
        // The same key maker class serves both the dataset and the preaggregation.
        basicFlowPathAnalysis.setPreaggregationDefinitions(new PreaggregationDefinition(new FlowPathAnalysisBasicKeyMaker()));
        basicFlowPathAnalysis.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        basicFlowPathAnalysis.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        basicFlowPathAnalysis.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        basicFlowPathAnalysis.setDefaultDataDirection(DataDirection.OUTBOUND);
        basicFlowPathAnalysis.setChartAggregationTypes(ChartType.AGGREGATION);
        basicFlowPathAnalysis.setDisplayInfoElementIds(DEVICE_SERIAL.getId(),
                OMNI_PEEK_CROSS_LAUNCH.getId(),
                LIVEACTION_TIMESTAMP.getId(),
                PROTOCOL.getId(),
                LIVEACTION_SRC_IP_ADDRESS.getId(),
                LIVEACTION_SOURCE_SITE.getId(),
                L4_SRC_PORT.getId(),
                LIVEACTION_DST_IP_ADDRESS.getId(),
                LIVEACTION_DESTINATION_SITE.getId(),
                L4_DST_PORT.getId(),
                DSCP_IPV6_TRAFFIC_CLASS.getId(),
                APPLICATION_NAME.getId(),
                TOTAL_FLOWS_EXP.getId(),
                OUT_BYTES.getId(),
                OUT_PKTS.getId(),
                LIVEACTION_BIT_RATE.getId(),
                LIVEACTION_PACKET_RATE.getId(),
                LIVEACTION_PEAK_BIT_RATE.getId(),
                LIVEACTION_PEAK_PACKET_RATE.getId());
        // APPLICATION_ID is hidden here as well as the port application and country columns.
        basicFlowPathAnalysis.setHideInfoElementIds(
                LIVEACTION_PORT_APPLICATION.getId(),
                APPLICATION_ID.getId(),
                LIVEACTION_SRC_COUNTRY.getId(),
                LIVEACTION_DST_COUNTRY.getId());
        basicFlowPathAnalysis.setDisplayNames(BYTES_NAME_MAPPING,
                                              new ImmutablePair<>(APPLICATION_NAME.getId(), "Application"),
                                              new ImmutablePair<>(LIVEACTION_SOURCE_SITE.getId(), "Src Site"));
        // Every report built in this method has to appear in this list to be returned; one left
        // out is built and then discarded. The input reports taken from applicationsReports and
        // pfrReports are not part of the result. The list order differs from the build order: the
        // hidden PfR performance report follows the nine dashboards, and pathAnalysisSdaReport
        // comes last.
        return CollectionUtils.toImmutableList(topWanApplicationsTopologyReport,
            rawFlowApplicationReport,
            rawFlowApplicationForPathReport,
            applicationProjectionReport,
            topKCombinedApplication,
            topKDscpReport,
            basicSiteToSiteOutboundApplicationReport,
            basicSiteToSiteOutboundDscpReport,
            basicSiteToSiteOutboundVpnReport,
            basicSiteToSiteOutboundServiceProviderReport,
            basicSiteToSiteApplicationReport,
            siteToSiteApplicationStatusReport,
            sdAccess,
            basicSiteServiceProviderApplicationReport,
            basicDeviceInterfaceApplicationReport,
            basicSiteServiceProviderDscpReport,
            basicDeviceInterfaceDscpReport,
            ssrcJitterReport,
            medianetSiteToSiteJitterReport,
            flowPathAnalysisMedianet,
            avcApplicationIssues,
            avcSiteToSiteApplicationIssuesReport,
            avcApplicationGroupIssues,
            avcFlowPathAnalysis,
            applicationTroubleshootingOverTimeReport,
            pfrLossBySiteDashReport,
            pfrDelayBySiteDashReport,
            pfrJitterBySiteDashReport,
            pfrLossByAppGroupDashReport,
            pfrDelayByAppGroupDashReport,
            pfrJitterByAppGroupDashReport,
            pfrLossBySpDashReport,
            pfrDelayBySpDashReport,
            pfrJitterBySpDashReport,
            pfrPerformanceHiddenReport,
            hiddenPfrTcaBySiteDashReport,
            hiddenPfrTcaByAppGroupDashReport,
            hiddenPfrTcaBySpDashReport,
            hiddenPfrv3EgressTemplateKeyfinderReport,
            hiddenPfrv3BandwidthTemplateKeyfinderReport,
            clientApplicationReport,
            basicFlowPathAnalysis,
                pathAnalysisSdaReport
                );
    }
}
