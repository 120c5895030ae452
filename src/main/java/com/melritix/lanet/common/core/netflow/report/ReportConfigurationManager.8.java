package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.validator.JitterReportFlowValidator;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.report.MedianetReportingUtils;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDatasetMaxRateAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.FlexExporterIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.FlexLiveActionServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexDirectionInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexExporterSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationPortAddressDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ReportConfigurationManager {

    /**
     * Builds the ten Voice/Video report definitions. Every one is in ReportGroup.MEDIANET, uses
     * FlowTechnologyType.MEDIANET, sorts by PACKET_LOST by default and passes true, true as the
     * last two constructor arguments. A fresh set of definitions is created on every call.
     */
    private static ImmutableList<ReportDefinition> createMedianetReports() {
        // These sort options come from the shared medianet display columns and are used by the
        // first three reports only. The HashSet drops duplicate ids and does not keep their order,
        // so the list order comes from getSortByOptions, not from COMMON_DISPLAY_INFO_ELEMENT_IDS.
        List<TotalDataSortBy> medianetTotalDataSortByOptions = MedianetReportingUtils.getSortByOptions(new HashSet<>(MedianetReportingUtils.COMMON_DISPLAY_INFO_ELEMENT_IDS));

        // JITTER_LOSS
        ReportDefinition jitterReport = new ReportDefinition("Jitter/Loss", ReportGroup.MEDIANET, ReportTypeDto.PERFMON_SSRC_JITTER_LOSS, FlowTechnologyType.MEDIANET, medianetTotalDataSortByOptions, TotalDataSortBy.PACKET_LOST, true, true);
        // The dataset key and the preaggregation key are a matched pair: the preaggregation uses
        // the PathResolution variant of the same SSRC/application/port/address/DSCP key. If one is
        // changed, change the other with it.
        jitterReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsrcApplicationPortAddressDscpKeyMaker()));
        jitterReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker()));
        jitterReport.setAggregatedTemplate(MedianetReportingUtils.MEDIANET_WITH_LIVEWIRE_REPORT_AGGREGATION_TEMPLATE);
        jitterReport.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        jitterReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // The report-specific key columns come first, then the shared medianet columns, then the
        // codec column. Only this report appends the codec.
        jitterReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                        SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.IPV4_DST_ADDR.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        SnmpInfoElements.RTP_SSRC.getId(),
                        SnmpInfoElements.L4_SRC_PORT.getId(),
                        SnmpInfoElements.L4_DST_PORT.getId()),
                MedianetReportingUtils.COMMON_DISPLAY_INFO_ELEMENT_IDS,
                Arrays.asList(SnmpInfoElements.LIVEACTION_CODEC.getId()));
        jitterReport.setReportFlowValidator(new JitterReportFlowValidator());
        // The shared columns include TOTAL_FLOWS_EXP. This gives it the label "Total Flows" in the
        // three SSRC/application reports and in the service provider jitter/loss report.
        jitterReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"));
        jitterReport.setShowTotals(false);
        // Only the first three reports set this flag. The per-device, site, interface, user,
        // service provider and audit reports leave it at the ReportDefinition default.
        jitterReport.setAllWanDevices(true);

        // JITTER_LOSS_APP
        ReportDefinition topVoiceVideoPerformanceBySsrc = new ReportDefinition(
                "Top Voice/Video Performance by SSRC",
                ReportGroup.MEDIANET, ReportTypeDto.PERFMON_SSRC_JITTER_LOSS_APPLICATION, FlowTechnologyType.MEDIANET, medianetTotalDataSortByOptions,
                TotalDataSortBy.PACKET_LOST, true, true);
        // Same pairing as the jitter report, with a key that has no port or address.
        // Preaggregation uses the PathResolution form of the SSRC/application/DSCP key.
        topVoiceVideoPerformanceBySsrc.setDatasetDefinitions(new DatasetDefinition(new FlexSsrcApplicationDscpKeyMaker()));
        topVoiceVideoPerformanceBySsrc.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexSsrcApplicationDscpKeyMaker()));
        topVoiceVideoPerformanceBySsrc.setAggregatedTemplate(MedianetReportingUtils.MEDIANET_WITH_LIVEWIRE_REPORT_AGGREGATION_TEMPLATE);
        topVoiceVideoPerformanceBySsrc.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        topVoiceVideoPerformanceBySsrc.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        topVoiceVideoPerformanceBySsrc.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.RTP_SSRC.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                MedianetReportingUtils.COMMON_DISPLAY_INFO_ELEMENT_IDS);
        topVoiceVideoPerformanceBySsrc.setReportFlowValidator(new JitterReportFlowValidator());
        topVoiceVideoPerformanceBySsrc.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"));

        topVoiceVideoPerformanceBySsrc.setShowTotals(false);
        topVoiceVideoPerformanceBySsrc.setAllWanDevices(true);

        // JITTER_LOSS_APPLICATION
        ReportDefinition jitterLossApplicationReport = new ReportDefinition("Top Voice/Video Performance Summary", ReportGroup.MEDIANET,
                ReportTypeDto.TOP_PERFORMANCE_JITTER_LOSS_APPLICATION, FlowTechnologyType.MEDIANET,
                medianetTotalDataSortByOptions,
                TotalDataSortBy.PACKET_LOST, true, true);
        // Keyed by application name alone, so this is the coarsest of the three SSRC/application
        // reports. The preaggregation again uses the PathResolution form of the same key.
        jitterLossApplicationReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringKeyMaker()));
        jitterLossApplicationReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationStringKeyMaker()));
        jitterLossApplicationReport.setAggregatedTemplate(MedianetReportingUtils.MEDIANET_WITH_LIVEWIRE_REPORT_AGGREGATION_TEMPLATE);
        jitterLossApplicationReport.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        jitterLossApplicationReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        jitterLossApplicationReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()),
                MedianetReportingUtils.COMMON_DISPLAY_INFO_ELEMENT_IDS);
        jitterLossApplicationReport.setReportFlowValidator(new JitterReportFlowValidator());
        jitterLossApplicationReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"));
        jitterLossApplicationReport.setShowTotals(false);
        jitterLossApplicationReport.setAllWanDevices(true);

        // PERFMON
        List<TotalDataSortBy> medianetPerfTotalDataSortByOptions = CollectionUtils.toImmutableList(TotalDataSortBy.PACKET_LOST, TotalDataSortBy.JITTER_MEAN, TotalDataSortBy.MEDIANET_LIVEACTION_MOS);
        ReportDefinition perfmonByServiceProviderReport = new ReportDefinition("Site to Site Jitter/Loss by Service Provider",
                ReportGroup.MEDIANET, ReportTypeDto.SITE_TO_SITE_JITTER_LOSS_BY_SERVICE_PROVIDER, FlowTechnologyType.MEDIANET,
                medianetPerfTotalDataSortByOptions, TotalDataSortBy.PACKET_LOST, true, true);
        perfmonByServiceProviderReport.setDatasetDefinitions(new DatasetDefinition(new FlexSitePairApplicationServiceProviderKeyMaker()));
        // This restricts the selectable flow technology to MEDIANET. None of the other reports
        // here set it.
        perfmonByServiceProviderReport.setFlowTechnologyTypeOptions(FlowTechnologyType.MEDIANET);
        perfmonByServiceProviderReport.setGetAllDeviceToInterfaceMap(true);
        // Long-term queries for this report use PERFMON_SITE_TO_SITE_APPLICATION_JITTER data
        // instead of its own report type.
        perfmonByServiceProviderReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PERFMON_SITE_TO_SITE_APPLICATION_JITTER, FlowTechnologyType.MEDIANET));
        // Each field in this template has a matching method in the aggregation definition below.
        // If a field is added here, add a method there too. The MIN/MAX notes on the last two
        // fields match the methods chosen for them below.
        perfmonByServiceProviderReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.PACKET_EXPECTED_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.PACKET_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN)
                .addFieldWithMaxLength(SnmpInfoElements.FRACTION_LOST)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_MOS_LONG)   // MIN
                .addFieldWithMaxLength(SnmpInfoElements.MOS_COUNT)             //MAX
                .build());
        // Counts add up, while jitter, fraction lost and MOS keep the worst value. For example,
        // two rows with expected 100 and 200, loss 3 and 4, jitter mean 5 and 12 and MOS_LONG 410
        // and 380 aggregate to expected 300, loss 7, jitter 12 and MOS_LONG 380.
        perfmonByServiceProviderReport.setAggregationDefinition(FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(SnmpInfoElements.FRACTION_LOST.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_MOS_LONG.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(SnmpInfoElements.MOS_COUNT.getId(), FlexAggregationAlgorithms.MAX)
                .build());
        // This report and the audit report are the only two that use the fast directional interval
        // type.
        perfmonByServiceProviderReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_MEDIANET);
        // This is the only report that defaults to INBOUND; all the others here default to
        // INBOUND_AND_OUTBOUND. It pairs with the directional interval type set just above.
        perfmonByServiceProviderReport.setDefaultDataDirection(DataDirection.INBOUND);
        // This is a plain list rather than one concatenated with the shared perf columns. The
        // column set for this report is fixed here, in this order.
        perfmonByServiceProviderReport.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(),
                SnmpInfoElements.PACKET_LOSS_COUNT.getId(),
                SnmpInfoElements.FRACTION_LOST.getId(),
                SnmpInfoElements.LIVEACTION_MOS.getId());
        perfmonByServiceProviderReport.setReportFlowValidator(new JitterReportFlowValidator());
        perfmonByServiceProviderReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
                new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"));

        // Medianet performance template
        Template medianetPerfTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.PACKET_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.FRACTION_LOST)
                .addFieldWithMaxLength(SnmpInfoElements.TRANS_PKTS_LOST_RATE)
                .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MIN)
                .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN)
                .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MAX)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_MOS_LONG)
                .addFieldWithMaxLength(SnmpInfoElements.MOS_COUNT)
                .build();

        // PERFORMANCE_BY_SERVICE_PROVIDER
        ReportDefinition medianetPerfByServiceProviderReport = new ReportDefinition(
                "Voice/Video Performance By Service Provider",
                ReportGroup.MEDIANET, ReportTypeDto.MEDIANET_PERFORMANCE_BY_SERVICE_PROVIDER, FlowTechnologyType.MEDIANET,
                medianetPerfTotalDataSortByOptions, TotalDataSortBy.PACKET_LOST, true, true);
        medianetPerfByServiceProviderReport.setDatasetDefinitions(new DatasetDefinition(new FlexLiveActionServiceProviderKeyMaker()));
        medianetPerfByServiceProviderReport.setAggregatedTemplate(medianetPerfTemplate);
        medianetPerfByServiceProviderReport.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        medianetPerfByServiceProviderReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // The per-provider, device, site, interface and user reports restrict charts to
        // aggregation. The first four reports and the audit report do not set chart types.
        medianetPerfByServiceProviderReport.setChartAggregationTypes(ChartType.AGGREGATION);
        medianetPerfByServiceProviderReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId()),
                MedianetReportingUtils.COMMON_PERF_DISPLAY_INFO_ELEMENT_IDS);
        medianetPerfByServiceProviderReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), "Service Provider"));
        medianetPerfByServiceProviderReport.setReportFlowValidator(new JitterReportFlowValidator());
        medianetPerfByServiceProviderReport.setShowTotals(false);
        medianetPerfByServiceProviderReport.setGetAllDeviceToInterfaceMap(true);

        // PERFORMANCE_BY_DEVICE
        ReportDefinition medianetPerfByDeviceReport = new ReportDefinition(
                "Voice/Video Performance By Device",
                ReportGroup.MEDIANET, ReportTypeDto.MEDIANET_PERFORMANCE_BY_DEVICE, FlowTechnologyType.MEDIANET,
                medianetPerfTotalDataSortByOptions, TotalDataSortBy.PACKET_LOST, true, true);
        medianetPerfByDeviceReport.setDatasetDefinitions(new DatasetDefinition(new FlexExporterIdKeyMaker()));
        medianetPerfByDeviceReport.setAggregatedTemplate(medianetPerfTemplate);
        medianetPerfByDeviceReport.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        medianetPerfByDeviceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        medianetPerfByDeviceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        medianetPerfByDeviceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId()),
                MedianetReportingUtils.COMMON_PERF_DISPLAY_INFO_ELEMENT_IDS);
        medianetPerfByDeviceReport.setReportFlowValidator(new JitterReportFlowValidator());
        medianetPerfByDeviceReport.setShowTotals(false);


        // MEDIANET_AUDIT
        ReportDefinition medianetAuditReport = new ReportDefinition("Voice/Video Performance Audit", ReportGroup.MEDIANET,
                ReportTypeDto.MEDIANET_AUDIT, FlowTechnologyType.MEDIANET, medianetPerfTotalDataSortByOptions,
                TotalDataSortBy.PACKET_LOST, true, true);
        medianetAuditReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationDscpAuditKeyMaker()));
        // Only the audit report allows inbound and outbound to be shown separately. It sets no
        // default direction, validator or showTotals, so ReportDefinition's defaults apply to
        // those.
        medianetAuditReport.setAllowsSeparatedInboundOutbound(true);
        medianetAuditReport.setAggregatedTemplate(medianetPerfTemplate);
        // The audit report uses its own aggregation instead of the shared medianet definition.
        // Jitter mean is summed here, where the service provider report takes its maximum. Min,
        // max and MOS keep their extremes, and loss counts add up. All eight fields of the shared
        // template are covered. The max-rate dataset aggregator is added only here.
        medianetAuditReport.setAggregationDefinition(FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.FRACTION_LOST.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(SnmpInfoElements.TRANS_PKTS_LOST_RATE.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_MOS_LONG.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(SnmpInfoElements.MOS_COUNT.getId(), FlexAggregationAlgorithms.MAX)
                .addDatasetAggregator(new FlexDatasetMaxRateAggregator())
                .build());
        // The device site comes first in the key columns, ahead of application and DSCP, so audit
        // rows are split by site.
        medianetAuditReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                MedianetReportingUtils.COMMON_PERF_DISPLAY_INFO_ELEMENT_IDS);
        medianetAuditReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_MEDIANET);
        medianetAuditReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        // PERFORMANCE_BY_SITE
        ReportDefinition medianetPerfBySiteReport = new ReportDefinition("Voice/Video Performance By Site", ReportGroup.MEDIANET,
                ReportTypeDto.MEDIANET_PERFORMANCE_BY_SITE, FlowTechnologyType.MEDIANET,
                medianetPerfTotalDataSortByOptions,
                TotalDataSortBy.PACKET_LOST, true, true);
        medianetPerfBySiteReport.setDatasetDefinitions(new DatasetDefinition(new FlexExporterSiteKeyMaker()));
        medianetPerfBySiteReport.setAggregatedTemplate(medianetPerfTemplate);
        medianetPerfBySiteReport.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        medianetPerfBySiteReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        medianetPerfBySiteReport.setChartAggregationTypes(ChartType.AGGREGATION);
        medianetPerfBySiteReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                        SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                MedianetReportingUtils.COMMON_PERF_DISPLAY_INFO_ELEMENT_IDS);
        medianetPerfBySiteReport.setReportFlowValidator(new JitterReportFlowValidator());
        medianetPerfBySiteReport.setShowTotals(false);
        medianetPerfBySiteReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(), "Site"));

        // PERFORMANCE_BY_INTERFACE
        ReportDefinition medianetPerfByInterfaceReport = new ReportDefinition(
                "Voice/Video Performance By Interface",
                ReportGroup.MEDIANET, ReportTypeDto.MEDIANET_PERFORMANCE_BY_INTERFACE, FlowTechnologyType.MEDIANET,
                medianetPerfTotalDataSortByOptions, TotalDataSortBy.PACKET_LOST, true, true);
        // The interface key maker takes a true argument here. The display column is the combined
        // interface id.
        medianetPerfByInterfaceReport.setDatasetDefinitions(new DatasetDefinition(new FlexDirectionInterfaceKeyMaker(true)));
        medianetPerfByInterfaceReport.setAggregatedTemplate(medianetPerfTemplate);
        medianetPerfByInterfaceReport.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        medianetPerfByInterfaceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        medianetPerfByInterfaceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        medianetPerfByInterfaceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId()),
                MedianetReportingUtils.COMMON_PERF_DISPLAY_INFO_ELEMENT_IDS);
        medianetPerfByInterfaceReport.setReportFlowValidator(new JitterReportFlowValidator());
        medianetPerfByInterfaceReport.setShowTotals(false);

        // PERFORMANCE_BY_USER
        ReportDefinition medianetPerfByUserReport = new ReportDefinition(
                "Voice/Video Performance By User",
                ReportGroup.MEDIANET, ReportTypeDto.MEDIANET_PERFORMANCE_BY_USER, FlowTechnologyType.MEDIANET,
                medianetPerfTotalDataSortByOptions, TotalDataSortBy.PACKET_LOST, true, true);
        // This report has two datasets, one per IP key maker: destination first, then source. Both
        // are shown under the combined user name column.
        medianetPerfByUserReport.setDatasetDefinitions(Arrays.asList(new DatasetDefinition(DST_IP_FLEX_KEY_MAKER),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER)));
        medianetPerfByUserReport.setAggregatedTemplate(medianetPerfTemplate);
        medianetPerfByUserReport.setAggregationDefinition(MedianetReportingUtils.MEDIANET_AGGREGATION_ALGORITHM_DEFINITION);
        medianetPerfByUserReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        medianetPerfByUserReport.setChartAggregationTypes(ChartType.AGGREGATION);
        medianetPerfByUserReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId()),
                MedianetReportingUtils.COMMON_PERF_DISPLAY_INFO_ELEMENT_IDS);
        medianetPerfByUserReport.setReportFlowValidator(new JitterReportFlowValidator());
        medianetPerfByUserReport.setShowTotals(false);


        // Return all defined reports in an immutable list
        return CollectionUtils.toImmutableList(
                jitterReport,
                topVoiceVideoPerformanceBySsrc,
                jitterLossApplicationReport,
                perfmonByServiceProviderReport,
                medianetPerfByDeviceReport,
                medianetAuditReport,
                medianetPerfByServiceProviderReport,
                medianetPerfByInterfaceReport,
                medianetPerfBySiteReport,
                medianetPerfByUserReport
                );
    }
}
