package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDatasetMaxRateAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.FlexHttpHostKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.PathResolutionFlexHttpHostKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringFlowDurationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringWithGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexPortProtocolKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteAddressPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexPortProtocolKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker;
import java.util.Arrays;

/**
 * Holds the built-in report definitions. The shown method builds the application-oriented set of
 * reports. It keeps no state of its own.
 */
public class ReportConfigurationManager {

    /**
     * Builds a new set of report definitions on each call. All but DSCP vs Application belong to
     * ReportGroup.APPLICATIONS. The dataset key makers are read back by index in some reports, so
     * each definition must have its datasets set before its post-processing key maker.
     */
    private static ImmutableList<ReportDefinition> createApplicationsReports() {
        // Byte-volume report pattern: default sort list, BIT_RATE default sort, and the shared
        // byte template and algorithm set below.
        final ReportDefinition protocolReport = new ReportDefinition("Protocol",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.PROTOCOLS,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        // The dataset key is the protocol field only. Records that differ in exporter or interface
        // fall into the same protocol entry.
        protocolReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(
                new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.PROTOCOL).build())));
        protocolReport.setAllowsSeparatedInboundOutbound(true);
        // Preaggregation keys on exporter, interface index, output SNMP, direction and protocol.
        // The dataset above keys on protocol alone. DIRECTION is both a field of this template and
        // the single id handed to the key maker in the array.
        protocolReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
                .build(), new InfoElementId[]{SnmpInfoElements.DIRECTION.getId()})));
        // This template, BYTES_AGGREGATION_ALGORITHM, FAST_BYTE and OUTBOUND are set together on
        // every byte-volume report in this method. They are changed as a group across those
        // reports.
        protocolReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        protocolReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        protocolReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        protocolReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Display columns are the key ids followed by BYTES_DISPLAY_INFO_ELEMENT_IDS. For example,
        // this report shows the protocol first and then the byte columns.
        protocolReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.PROTOCOL.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        protocolReport.setDisplayNames(BYTES_NAME_MAPPING);
        protocolReport.setAllWanDevices(true);

        final ReportDefinition protocolPortReport = new ReportDefinition("Protocol Port",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.PROTOCOLS_PORTS,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        protocolPortReport.setDatasetDefinitions(new DatasetDefinition(new FlexPortProtocolKeyMaker()));
        protocolPortReport.setAllowsSeparatedInboundOutbound(true);
        protocolPortReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPortProtocolKeyMaker()));
        protocolPortReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        protocolPortReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        protocolPortReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        protocolPortReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        protocolPortReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.PROTOCOL.getId(), SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        protocolPortReport.setDisplayNames(BYTES_NAME_MAPPING);
        protocolPortReport.setAllWanDevices(true);

        final ReportDefinition combinedApplication = new ReportDefinition("Application",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.COMBINED_APPLICATION,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        combinedApplication.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringKeyMaker()));
        combinedApplication.setAllowsSeparatedInboundOutbound(true);
        combinedApplication.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationStringKeyMaker()));
        combinedApplication.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        combinedApplication.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        combinedApplication.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        combinedApplication.setDefaultDataDirection(DataDirection.OUTBOUND);
        combinedApplication.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        // The name mapping is BYTES_NAME_MAPPING plus one extra pair that labels the application
        // key.
        combinedApplication.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));
        combinedApplication.setAllWanDevices(true);

        final ReportDefinition applicationDurationReport = new ReportDefinition("Application Flow Duration",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.APPLICATION_FLOW_DURATION,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        // The key combines the application name with the flow duration name, and both are shown as
        // leading columns.
        applicationDurationReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringFlowDurationKeyMaker()));
        applicationDurationReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        applicationDurationReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        applicationDurationReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        applicationDurationReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        applicationDurationReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId(), SnmpInfoElements.LIVEACTION_FLOW_DURATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        applicationDurationReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_FLOW_DURATION_NAME.getId(), "Flow Duration"));

        // One aggregation definition shared by three reports: Top Wan Applications Performance,
        // Site to Site Application Performance and Site to Site Performance. Any change here
        // changes how all three merge records. Counters such as bytes, flows, responses,
        // retransmissions, loss counts and sample counts use SUM. LIVEACTION_TIME, the jitter
        // means and the network time sums use MAX, so merging two records keeps the larger value
        // rather than adding them. For example, jitter means of 4 and 7 merge to 7, while byte
        // counts of 4 and 7 merge to 11. addOrUpdate means a second entry for the same id replaces
        // the first, so each id should appear once.
        final FlexAggregationAlgorithmDefinition topWanApplicationsAggregationDefinition =
                FlexAggregationAlgorithmDefinition.builder()
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_TIME.getId(), FlexAggregationAlgorithms.MAX)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.IN_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_COUNT_RESPONSES.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.MAX)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.MAX)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_NETWORK_TIME_SUM.getId(), FlexAggregationAlgorithms.MAX)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), FlexAggregationAlgorithms.MAX)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LOSS_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.PACKET_EXPECTED_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.FRACTION_LOST.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES.getId(), FlexAggregationAlgorithms.SUM)
                        .build();

        // Aggregated record layout shared by the same three reports as the definition above. A
        // field must appear here for the aggregated record to carry it. Every id later passed to
        // setDisplayInfoElementIds on those reports, other than the key and rate columns, comes
        // from this list.
        final Template topWanApplicationsAggregationTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIME)
                .addFieldWithMaxLength(SnmpInfoElements.IN_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.ART_COUNT_RESPONSES)
                .addFieldWithMaxLength(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG)
                .addFieldWithMaxLength(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS)
                .addFieldWithMaxLength(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PACKET_EXPECTED_COUNT_INGRESS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PACKET_LOSS_COUNT_INGRESS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS)
                .addFieldWithMaxLength(SnmpInfoElements.PACKET_EXPECTED_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.PACKET_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.FRACTION_LOST)
                .addFieldWithMaxLength(SnmpInfoElements.LOSS_EVENT_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_SUM)
                .addFieldWithMaxLength(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS)
                .addFieldWithMaxLength(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(SnmpInfoElements.ART_NETWORK_TIME_SUM)
                .addFieldWithMaxLength(SnmpInfoElements.ART_LONGLIVED_SERVER_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(SnmpInfoElements.ART_LONGLIVED_CLIENT_NETWORK_TIME_NUMSAMPLES)
                .addFieldWithMaxLength(SnmpInfoElements.ART_LONGLIVED_NETWORK_TIME_NUMSAMPLES)
                .build();

        // The sort options extend the byte and rate options with AVC retransmission and delay,
        // jitter and packet-loss options. BIT_RATE, the default passed after the list, is one of
        // them.
        final ReportDefinition topWanApplicationsReport = new ReportDefinition(
                "Top Wan Applications Performance",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.TOP_WAN_APPLICATION,
                FlowTechnologyType.NETFLOW,
                Arrays.asList(
                        TotalDataSortBy.BYTE,
                        TotalDataSortBy.BIT_RATE,
                        TotalDataSortBy.IN_BYTE,
                        TotalDataSortBy.IN_BIT_RATE,
                        TotalDataSortBy.AVC_RETRANS,
                        TotalDataSortBy.AVC_NETWORK_DELAY,
                        TotalDataSortBy.AVC_APP_DELAY,
                        TotalDataSortBy.IN_JITTER_MEAN,
                        TotalDataSortBy.JITTER_MEAN,
                        TotalDataSortBy.IN_PACKET_LOST,
                        TotalDataSortBy.PACKET_LOST
                ),
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        // Fast lane is set on the three reports that use the directional combined interval type.
        topWanApplicationsReport.setIsFastLane(true);
        topWanApplicationsReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringWithGroupKeyMaker()));
        // Reads back the first key maker of the report. That is the
        // FlexApplicationStringWithGroupKeyMaker passed to setDatasetDefinitions just above. The
        // call must stay after setDatasetDefinitions, and index 0 assumes at least one dataset
        // definition. The same key maker re-keys the long-term data taken from the source reports
        // below.
        topWanApplicationsReport.setLongTermPostProcessingKeyMaker(topWanApplicationsReport.getFlexKeyMakers()[0]);
        topWanApplicationsReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        // Long-term data is drawn from three other report types, one per flow technology: NETFLOW,
        // AVC and MEDIANET. Each listed type is expected to exist among the defined reports.
        // COMBINED_APPLICATION is built in this method.
        topWanApplicationsReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.COMBINED_APPLICATION, FlowTechnologyType.NETFLOW),
                new ReportLongTermSourceData(ReportTypeDto.AVC_ISSUES, FlowTechnologyType.AVC),
                new ReportLongTermSourceData(ReportTypeDto.PERFMON_SSRC_JITTER, FlowTechnologyType.MEDIANET));
        // FAST_DIRECTIONAL_BYTE_COMBINED is used on the three reports that share
        // topWanApplicationsAggregationTemplate. The byte reports instead use FAST_BYTE with
        // FAST_BYTES_AGGREGATION_TEMPLATE.
        topWanApplicationsReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED);
        topWanApplicationsReport.setAggregatedTemplate(topWanApplicationsAggregationTemplate);
        topWanApplicationsReport.setAggregationDefinition(topWanApplicationsAggregationDefinition);
        // Data direction is not applied to this report. The default of INBOUND_AND_OUTBOUND goes
        // with showing the in and out byte and bit-rate columns side by side in the displayed
        // columns below.
        topWanApplicationsReport.setUseDataDirection(false);
        topWanApplicationsReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // The column order here is the display order. The application and group keys come first,
        // then the in and out pairs for bytes, rates, jitter and loss.
        topWanApplicationsReport.setDisplayInfoElementIds(
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
                SnmpInfoElements.IN_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(),
                SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(),
                SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(),
                SnmpInfoElements.FRACTION_LOST.getId());
        topWanApplicationsReport.setDisplayNames(
                new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "Application Group"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(), "Input Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), "In Jitter Mean"),
                new ImmutablePair<>(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), "Out Jitter Mean"));
        topWanApplicationsReport.setAllWanDevices(true);

        final ReportDefinition siteToSiteApplicationReport = new ReportDefinition("Site Traffic Application",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.SITE_TRAFFIC_APPLICATION,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        // The dataset keys on the site address pair plus application. Preaggregation uses the
        // entity pair, application and DSCP key maker.
        siteToSiteApplicationReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteAddressPairApplicationKeyMaker()));
        siteToSiteApplicationReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker()));
        siteToSiteApplicationReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        siteToSiteApplicationReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        siteToSiteApplicationReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        siteToSiteApplicationReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // The source is given without a flow technology, unlike the site-to-site performance
        // reports below, which name NETFLOW for the same source type.
        siteToSiteApplicationReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION));
        siteToSiteApplicationReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        siteToSiteApplicationReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
                new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application")
        );
        siteToSiteApplicationReport.setAllWanDevices(true);


        final ReportDefinition siteToSiteApplicationDirectionalReport = new ReportDefinition(
                "Site to Site Application Performance",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.SITE_TO_SITE_APPLICATION,
                FlowTechnologyType.NETFLOW,
                Arrays.asList(
                        TotalDataSortBy.BYTE,
                        TotalDataSortBy.BIT_RATE,
                        TotalDataSortBy.IN_BYTE,
                        TotalDataSortBy.IN_BIT_RATE,
                        TotalDataSortBy.AVC_RETRANS,
                        TotalDataSortBy.AVC_NETWORK_DELAY,
                        TotalDataSortBy.AVC_APP_DELAY
                ),
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        // Only the two site-to-site performance reports set this flag.
        siteToSiteApplicationDirectionalReport.setGetAllDeviceToInterfaceMap(true);
        siteToSiteApplicationDirectionalReport.setIsFastLane(true);
        siteToSiteApplicationDirectionalReport.setDatasetDefinitions(new DatasetDefinition(
                new FlexSiteAddressPairApplicationKeyMaker()));
        siteToSiteApplicationDirectionalReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        siteToSiteApplicationDirectionalReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED);
        // Shares the Top Wan template and aggregation definition, so it gets the same SUM and MAX
        // rules.
        siteToSiteApplicationDirectionalReport.setAggregatedTemplate(topWanApplicationsAggregationTemplate);
        siteToSiteApplicationDirectionalReport.setAggregationDefinition(topWanApplicationsAggregationDefinition);
        // Long-term sources again come one per technology, using the site-to-site variants of the
        // NETFLOW, AVC and MEDIANET report types.
        siteToSiteApplicationDirectionalReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW),
                new ReportLongTermSourceData(ReportTypeDto.AVC_SITE_TO_SITE_ISSUES, FlowTechnologyType.AVC),
                new ReportLongTermSourceData(ReportTypeDto.PERFMON_SITE_TO_SITE_APPLICATION_JITTER, FlowTechnologyType.MEDIANET)
        );

        siteToSiteApplicationDirectionalReport.setUseDataDirection(false);
        siteToSiteApplicationDirectionalReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        siteToSiteApplicationDirectionalReport.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.IN_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(),
                SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(),
                SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(),
                SnmpInfoElements.FRACTION_LOST.getId());
        siteToSiteApplicationDirectionalReport.setDisplayNames(
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
                new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(), "Input Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), "In Jitter Mean"),
                new ImmutablePair<>(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), "Out Jitter Mean"));
        siteToSiteApplicationDirectionalReport.setAllWanDevices(true);

        final ReportDefinition siteToSiteReport = new ReportDefinition(
                "Site to Site Performance",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.SITE_TO_SITE,
                FlowTechnologyType.NETFLOW,
                Arrays.asList(
                        TotalDataSortBy.BYTE,
                        TotalDataSortBy.BIT_RATE,
                        TotalDataSortBy.IN_BYTE,
                        TotalDataSortBy.IN_BIT_RATE,
                        TotalDataSortBy.AVC_RETRANS,
                        TotalDataSortBy.AVC_NETWORK_DELAY,
                        TotalDataSortBy.AVC_APP_DELAY
                ),
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        siteToSiteReport.setGetAllDeviceToInterfaceMap(true);
        siteToSiteReport.setIsFastLane(true);
        // Keys on the site pair only, with no application. Its long-term sources are the same as
        // those of the application variant above.
        siteToSiteReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteAddressPairKeyMaker(true)));
        siteToSiteReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        siteToSiteReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED);
        siteToSiteReport.setAggregatedTemplate(topWanApplicationsAggregationTemplate);
        siteToSiteReport.setAggregationDefinition(topWanApplicationsAggregationDefinition);
        siteToSiteReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW),
                new ReportLongTermSourceData(ReportTypeDto.AVC_SITE_TO_SITE_ISSUES, FlowTechnologyType.AVC),
                new ReportLongTermSourceData(ReportTypeDto.PERFMON_SITE_TO_SITE_APPLICATION_JITTER, FlowTechnologyType.MEDIANET)
        );
        siteToSiteReport.setUseDataDirection(false);
        siteToSiteReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        siteToSiteReport.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.IN_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(),
                SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(),
                SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(),
                SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS.getId(),
                SnmpInfoElements.FRACTION_LOST.getId());
        siteToSiteReport.setDisplayNames(
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(), "Input Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Output Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS.getId(), "In Jitter Mean"),
                new ImmutablePair<>(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), "Out Jitter Mean"));
        siteToSiteReport.setAllWanDevices(true);

        final ReportDefinition applicationGroup = new ReportDefinition("Application Group",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.APPLICATION_GROUP,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        // The same key maker class serves Application Group, Business Relevance and Traffic Class.
        // Only the element passed to the constructor differs. All three also share the same
        // preaggregation key maker and take long-term data from COMBINED_APPLICATION.
        applicationGroup.setDatasetDefinitions(new DatasetDefinition(
                new FlexApplicationGroupKeyMaker(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)));
        applicationGroup.setAllowsSeparatedInboundOutbound(true);
        applicationGroup.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationGroupKeyMaker()));
        applicationGroup.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        applicationGroup.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        applicationGroup.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        applicationGroup.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.COMBINED_APPLICATION));
        // Same read-back as on the Top Wan report. Index 0 is the FlexApplicationGroupKeyMaker set
        // just above, so this call must follow setDatasetDefinitions. It re-keys the
        // COMBINED_APPLICATION long-term data by application group.
        applicationGroup.setLongTermPostProcessingKeyMaker(applicationGroup.getFlexKeyMakers()[0]);
        applicationGroup.setDefaultDataDirection(DataDirection.OUTBOUND);
        applicationGroup.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        applicationGroup.setDisplayNames(BYTES_NAME_MAPPING);
        applicationGroup.setAllWanDevices(true);

        final ReportDefinition dscpAppReport = new ReportDefinition("DSCP vs Application",
                ReportGroup.NETWORK,
                ReportTypeDto.DSCP_AND_COMBINED_APPLICATION,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        dscpAppReport.setUseDataDirection(true);
        // Two dataset definitions make this a multi-chart report: DSCP first, Application second.
        // setDisplayInfoElementIdsList and setDataSetNames below list their entries in this same
        // order. Reordering one without the others pairs the wrong columns and names with each
        // chart.
        dscpAppReport.setIsMultipleCharts(true);
        dscpAppReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexDscpKeyMaker()),
                new DatasetDefinition(new FlexApplicationStringKeyMaker()));
        dscpAppReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        dscpAppReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        dscpAppReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        dscpAppReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        dscpAppReport.setLongTermSourceDataReportTypes(
                new ReportLongTermSourceData(ReportTypeDto.DSCP),
                new ReportLongTermSourceData(ReportTypeDto.COMBINED_APPLICATION)
        );
        // The concatenated form lists both keys ahead of the byte columns, unlike the per-chart
        // lists below, which hold one key each.
        dscpAppReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), SnmpInfoElements.APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        // One column list per chart, each built as the chart's key id followed by
        // BYTES_DISPLAY_INFO_ELEMENT_IDS. For example, the first list is [DSCP_IPV6_TRAFFIC_CLASS]
        // followed by the byte columns, and the second is [APPLICATION_NAME] followed by the same
        // byte columns.
        dscpAppReport.setDisplayInfoElementIdsList(
                CollectionUtils.concatenateToImmutableList(Arrays.asList(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()), BYTES_DISPLAY_INFO_ELEMENT_IDS),
                CollectionUtils.concatenateToImmutableList(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()), BYTES_DISPLAY_INFO_ELEMENT_IDS)
        );
        dscpAppReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));
        // The names match the two dataset definitions above in order.
        dscpAppReport.setDataSetNames("DSCP", "Application");
        dscpAppReport.setAllWanDevices(true);

        final ReportDefinition businessRelevanceReport = new ReportDefinition("Business Relevance",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.BUSINESS_RELEVANCE,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        businessRelevanceReport.setDatasetDefinitions(new DatasetDefinition(
                new FlexApplicationGroupKeyMaker(SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE)
        ));
        businessRelevanceReport.setAllowsSeparatedInboundOutbound(true);
        businessRelevanceReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationGroupKeyMaker()));
        businessRelevanceReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        businessRelevanceReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        businessRelevanceReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        businessRelevanceReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.COMBINED_APPLICATION));
        // Must follow setDatasetDefinitions. Index 0 is the key maker built on
        // APPLICATION_BUSINESS_RELEVANCE.
        businessRelevanceReport.setLongTermPostProcessingKeyMaker(businessRelevanceReport.getFlexKeyMakers()[0]);
        businessRelevanceReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        businessRelevanceReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        businessRelevanceReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId(), "Business Relevance"));
        businessRelevanceReport.setAllWanDevices(true);

        final ReportDefinition trafficClassReport = new ReportDefinition("Traffic Class",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.TRAFFIC_CLASS,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        trafficClassReport.setDatasetDefinitions(new DatasetDefinition(
                new FlexApplicationGroupKeyMaker(SnmpInfoElements.APPLICATION_TRAFFIC_CLASS)));
        trafficClassReport.setAllowsSeparatedInboundOutbound(true);
        trafficClassReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationGroupKeyMaker()));
        trafficClassReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        trafficClassReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        trafficClassReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        trafficClassReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.COMBINED_APPLICATION));
        // Must follow setDatasetDefinitions. Index 0 is the key maker built on
        // APPLICATION_TRAFFIC_CLASS.
        trafficClassReport.setLongTermPostProcessingKeyMaker(trafficClassReport.getFlexKeyMakers()[0]);
        trafficClassReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        trafficClassReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        trafficClassReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId(), "Traffic Class"));
        trafficClassReport.setAllWanDevices(true);

        final ReportDefinition httpHost = new ReportDefinition("HTTP Host",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.AVC_HOST,
                FlowTechnologyType.AVC,
                Arrays.asList(
                        TotalDataSortBy.BYTE,
                        TotalDataSortBy.BIT_RATE,
                        TotalDataSortBy.PACKET,
                        TotalDataSortBy.PACKET_RATE,
                        TotalDataSortBy.FLOW),
                TotalDataSortBy.BIT_RATE,
                true,
                true);
        httpHost.setDatasetDefinitions(new DatasetDefinition(new FlexHttpHostKeyMaker()));
        // Besides the key maker, preaggregation gets a key definition whose extractor fills
        // LIVEACTION_HTTP_HOST from the HTTP host string of each record.
        httpHost.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexHttpHostKeyMaker(),
                makeStandardPreaggregationKeyDefinition(
                        new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.HTTP_HOST_STRING, SnmpInfoElements.LIVEACTION_HTTP_HOST))));
        // Own aggregated layout instead of FAST_BYTES_AGGREGATION_TEMPLATE. It carries packets,
        // flows, peak rates and the HTTP hit count.
        httpHost.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_PKTS)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT)
                .build());
        // Flows, bytes, packets and hit count are summed. The peak bit and packet rate fields get
        // no per-field method here. The dataset aggregator is added on top of the per-field
        // methods.
        httpHost.setAggregationDefinition(
                FlexAggregationAlgorithmDefinition.builder()
                        .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM)
                        .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                        .addDatasetAggregator(new FlexDatasetMaxRateAggregator())
                        .build());
        // The report's own technology is AVC, yet NETFLOW is offered as an option as well.
        httpHost.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW, FlowTechnologyType.AVC);
        // GENERIC, not FAST_BYTE, goes with the custom template above. Every report in this method
        // that uses FAST_BYTES_AGGREGATION_TEMPLATE pairs it with FAST_BYTE.
        httpHost.setFlexIntervalDataType(FlexIntervalDataType.GENERIC);
        httpHost.setDefaultDataDirection(DataDirection.OUTBOUND);
        // The hit count is listed with the host as a leading column ahead of the byte columns.
        httpHost.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.LIVEACTION_HTTP_HOST.getId(), SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        httpHost.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<>(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId(), "Hit Count"));
        httpHost.setAllWanDevices(true);

        // The list order differs from the build order: applicationGroup sits third, before
        // combinedApplication. The result is an immutable list of all thirteen definitions.
        return CollectionUtils.toImmutableList(
                protocolReport,
                protocolPortReport,
                applicationGroup,
                combinedApplication,
                applicationDurationReport,
                topWanApplicationsReport,
                siteToSiteApplicationReport,
                siteToSiteApplicationDirectionalReport,
                siteToSiteReport,
                dscpAppReport,
                businessRelevanceReport,
                trafficClassReport,
                httpHost
        );
    }

}
