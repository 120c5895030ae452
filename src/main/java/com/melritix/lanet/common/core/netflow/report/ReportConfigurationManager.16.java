package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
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
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDialNumberKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.FlexExporterIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexCountryAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexCountryAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexMulticastTrafficKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexMulticastAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexMulticastTrafficKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringWithGroupKeyMaker;
import java.util.Arrays;

public class ReportConfigurationManager {
    /**
     * Shared by the Device Flow Count report, whose template holds only TOTAL_FLOWS_EXP, the one
     * field this definition sums.
     */
    private static final FlexAggregationAlgorithmDefinition FLOWS_AGGREGATION_ALGORITHM = FlexAggregationAlgorithmDefinition.builder()
            .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
            .build();

    /**
     * Builds the MISC-group reports. Each call creates new ReportDefinition objects, but they
     * share the static templates, aggregation definitions and name mappings.
     */
    private static ImmutableList<ReportDefinition> createMiscReports() {
        final ReportDefinition userFilterReport = new ReportDefinition("User Filter", ReportGroup.MISC, ReportTypeDto.USER_FILTER, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        userFilterReport.setDatasetDefinitions(new DatasetDefinition(new FlexFilterMatchKeyMaker()));
        userFilterReport.setAllowsSeparatedInboundOutbound(true);
        userFilterReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        userFilterReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        userFilterReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // The mapping field leads the columns, followed by the shared byte columns.
        userFilterReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_MAPPING_FIELD.getId()), BYTES_DISPLAY_INFO_ELEMENT_IDS);
        userFilterReport.setDisplayNames(BYTES_NAME_MAPPING);

        final ReportDefinition dstCountryReport = new ReportDefinition("Destination Country", ReportGroup.MISC, ReportTypeDto.DST_COUNTRY, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        dstCountryReport.setDatasetDefinitions(new DatasetDefinition(new FlexCountryAddressKeyMaker(SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.LIVEACTION_DST_COUNTRY, new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_COUNTRY).build())));
        dstCountryReport.setAllowsSeparatedInboundOutbound(true);
        // The preaggregation template carries exporter, interface index, output interface and
        // direction alongside the country, while the dataset template above holds only the
        // country.
        dstCountryReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexCountryAddressKeyMaker(SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.LIVEACTION_DST_COUNTRY, new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).addFieldWithMaxLength(SnmpInfoElements.DIRECTION).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_COUNTRY).build()), makeStandardPreaggregationKeyDefinition(new KeyFieldDefinition(DataRecordFieldExtractorDefinitions.DEST_COUNTRY_CODE_ENCODED_OR_UNKNOWN, SnmpInfoElements.LIVEACTION_DST_COUNTRY))));
        dstCountryReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        dstCountryReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        dstCountryReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Destination country defaults to outbound traffic, while the source country report below
        // defaults to inbound.
        dstCountryReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        dstCountryReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()), BYTES_DISPLAY_INFO_ELEMENT_IDS);
        dstCountryReport.setDisplayNames(BYTES_NAME_MAPPING);
        dstCountryReport.setAllWanDevices(true);

        final ReportDefinition srcCountryReport = new ReportDefinition("Source Country", ReportGroup.MISC, ReportTypeDto.SRC_COUNTRY, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        srcCountryReport.setDatasetDefinitions(new DatasetDefinition(new FlexCountryAddressKeyMaker(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.LIVEACTION_SRC_COUNTRY, new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_COUNTRY).build())));
        srcCountryReport.setAllowsSeparatedInboundOutbound(true);
        // Mirrors the destination setup with the source address and source country fields, so
        // change both together.
        srcCountryReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexCountryAddressKeyMaker(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.LIVEACTION_SRC_COUNTRY, new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).addFieldWithMaxLength(SnmpInfoElements.DIRECTION).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_COUNTRY).build()), makeStandardPreaggregationKeyDefinition(new KeyFieldDefinition(DataRecordFieldExtractorDefinitions.SOURCE_COUNTRY_CODE_ENCODED_OR_UNKNOWN, SnmpInfoElements.LIVEACTION_SRC_COUNTRY))));
        srcCountryReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        srcCountryReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        srcCountryReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        srcCountryReport.setDefaultDataDirection(DataDirection.INBOUND);
        srcCountryReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId()), BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // Adds a "Src Country" label on top of the shared byte labels, whereas the destination
        // report uses only the shared ones.
        srcCountryReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(), "Src Country"));
        srcCountryReport.setAllWanDevices(true);
        // Flow count is the only sort choice and also the default, so these two arguments must
        // agree.
        final ReportDefinition exporterIdReport = new ReportDefinition("Device Flow Count", ReportGroup.MISC, ReportTypeDto.DEVICE_FLOW_COUNT, FlowTechnologyType.NETFLOW, Arrays.asList(TotalDataSortBy.FLOW), TotalDataSortBy.FLOW, true, true);
        exporterIdReport.setDatasetDefinitions(new DatasetDefinition(new FlexExporterIdKeyMaker()));
        exporterIdReport.setAllowsSeparatedInboundOutbound(true);
        exporterIdReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build());
        exporterIdReport.setAggregationDefinition(FLOWS_AGGREGATION_ALGORITHM);
        exporterIdReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Paired with setUseDataDirection(true) below, so inbound and outbound flows are shown
        // apart rather than merged.
        exporterIdReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND_SEPARATED);
        exporterIdReport.setDisplayInfoElementIds(SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId());
        exporterIdReport.setUseDataDirection(true);

        // The sort choices include inbound byte and bit rate because the template below keeps
        // IN_BYTES and OUT_BYTES as separate fields, which is also why the interval type is the
        // directional one.
        ReportDefinition appInboundAndOutbound = new ReportDefinition("Application with Group", ReportGroup.MISC, ReportTypeDto.APPLICATION_IN_AND_OUT, FlowTechnologyType.NETFLOW, Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE, TotalDataSortBy.IN_BYTE, TotalDataSortBy.IN_BIT_RATE), TotalDataSortBy.BIT_RATE, true, true);
        appInboundAndOutbound.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringWithGroupKeyMaker()));
        appInboundAndOutbound.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.COMBINED_APPLICATION));
        // Must stay after setDatasetDefinitions: index 0 reads the key maker from the single
        // DatasetDefinition set above, so long-term post-processing reuses that same key maker
        // instance.
        appInboundAndOutbound.setLongTermPostProcessingKeyMaker(appInboundAndOutbound.getFlexKeyMakers()[0]);
        appInboundAndOutbound.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE);
        appInboundAndOutbound.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.IN_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build());
        // Keep in step with the template above: each of its three fields is summed here.
        appInboundAndOutbound.setAggregationDefinition(
                FlexAggregationAlgorithmDefinition.builder()
                        .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.IN_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                        .build());
        // Direction is not a filter here, since both directions arrive as separate input and
        // output columns.
        appInboundAndOutbound.setUseDataDirection(false);
        appInboundAndOutbound.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        appInboundAndOutbound.setDisplayInfoElementIds(SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
                SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
        appInboundAndOutbound.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(), "Average Input Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Output Bit Rate"));

        final ReportDefinition multicastAuditReport = new ReportDefinition("Multicast Audit", ReportGroup.MISC, ReportTypeDto.MULTICAST_AUDIT, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        multicastAuditReport.setDatasetDefinitions(new DatasetDefinition(new FlexMulticastTrafficKeyMaker()));
        multicastAuditReport.setAllowsSeparatedInboundOutbound(true);
        multicastAuditReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexMulticastAddressKeyMaker()));
        // Unlike the application and dial-number reports, long-term data is re-keyed by a
        // dedicated key maker rather than by the dataset's own.
        multicastAuditReport.setLongTermPostProcessingKeyMaker(new PostLongTermFlexMulticastTrafficKeyMaker());
        multicastAuditReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        multicastAuditReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        multicastAuditReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        multicastAuditReport.setDefaultDataDirection(DataDirection.INBOUND);
        // The key columns are site, group address and DSCP, and the byte columns follow.
        multicastAuditReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // The destination site and destination country columns are hidden from this report.
        multicastAuditReport.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        multicastAuditReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(
                SnmpInfoElements.IPV4_DST_ADDR.getId(), "Group IP Address"));
        multicastAuditReport.setAllWanDevices(true);

        // Sorted only by timestamp, and the last two constructor flags are false here while every
        // other report in this method passes true.
        final ReportDefinition dialNumberReport = new ReportDefinition("Search Calls By Number", ReportGroup.MISC, ReportTypeDto.SEARCH_BY_NUMBER, FlowTechnologyType.LIVE_FLOW_MEDIA_DN, Arrays.asList(TotalDataSortBy.TIMESTAMP), TotalDataSortBy.TIMESTAMP, false, false);
        dialNumberReport.setDatasetDefinitions(new DatasetDefinition(new FlexDialNumberKeyMaker()));
        dialNumberReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESTAMP)
                .build());
        // When records merge, flow counts add and the timestamp keeps the smallest value: two
        // one-flow records at 1000 and 940 become one row at 940 with 2 flows.
        dialNumberReport.setAggregationDefinition(
                FlexAggregationAlgorithmDefinition.builder()
                        .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_TIMESTAMP.getId(), FlexAggregationAlgorithms.MIN)
                        .build());
        dialNumberReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_TIMESTAMP.getId(),
                SnmpInfoElements.VOIP_SIGNALING_PROTOCOL.getId(),
                SnmpInfoElements.DIAL_NUMBER.getId(),
                SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId(),
                SnmpInfoElements.MEDIA_ENDPOINT_PORT.getId(),
                SnmpInfoElements.OMNI_PEEK_CROSS_LAUNCH.getId());
        dialNumberReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_TIMESTAMP.getId(), "Time"),
                new ImmutablePair<>(SnmpInfoElements.VOIP_SIGNALING_PROTOCOL.getId(), "Protocol"),
                new ImmutablePair<>(SnmpInfoElements.DIAL_NUMBER.getId(), "DN1"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId(), "Media Endpoint IP"),
                new ImmutablePair<>(SnmpInfoElements.MEDIA_ENDPOINT_PORT.getId(), "Media Endpoint Port"));
        // Same ordering rule as the application report: getFlexKeyMakers() must already hold the
        // FlexDialNumberKeyMaker set at the top, so this line cannot move above
        // setDatasetDefinitions.
        dialNumberReport.setLongTermPostProcessingKeyMaker(dialNumberReport.getFlexKeyMakers()[0]);
        dialNumberReport.setUseDataDirection(false);
        dialNumberReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // Long-term data for this report comes from its own report type, not from a combined
        // source as for the application report.
        dialNumberReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.SEARCH_BY_NUMBER));
        dialNumberReport.setChartAggregationTypes(ChartType.AGGREGATION);
        dialNumberReport.setDefaultTotalDataSortBy(TotalDataSortBy.TIMESTAMP);
        // The site and exporter columns are hidden.
        dialNumberReport.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(),
                SnmpInfoElements.EXPORTER_ID.getId());


        // Returned in this order as an immutable list.
        return CollectionUtils.toImmutableList(
                userFilterReport,
                dstCountryReport, srcCountryReport,
                exporterIdReport, appInboundAndOutbound,
                multicastAuditReport, dialNumberReport
        );
    }

}
