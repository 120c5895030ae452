package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexSrcAndDstIpAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexSrcDstIpAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexSrcAndDstIpAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexSrcDstAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexSiteAddressPairKeyMaker;
import java.util.Arrays;

/**
 * Static report definitions. Each one pairs a key maker that groups records with an aggregated
 * template of value fields and an aggregation definition that combines them.
 */
public class ReportConfigurationManager {

    /**
     * Builds the address and site related reports.
     */
    private static ImmutableList<ReportDefinition> createAddressReports() {
        // All ten reports are declared up front and built in turn. Java requires each one to be
        // assigned before the array at the end reads it, so a report dropped from the body must
        // also be dropped from the final list.
        ReportDefinition topConversations, bidirAddressPairReport, srcOrDstAddressReport, destAddressReport, srcAddressReport, destAddressPopularityReport, srcAddressPopularityReport, siteTrafficReport, destinationSiteTrafficReport, sourceSiteTrafficReport;
        bidirAddressPairReport = new ReportDefinition("Bidirectional Source/Destination Pair",
                ReportGroup.ADDRESS,
                ReportTypeDto.BIDIR_ADDRESS_PAIR,
                FlowTechnologyType.NETFLOW,
                Arrays.asList(TotalDataSortBy.BYTE,
                        TotalDataSortBy.BIT_RATE,
                        TotalDataSortBy.IN_BYTE,
                        TotalDataSortBy.IN_BIT_RATE),
                TotalDataSortBy.BIT_RATE,
                true,
                true);

        // The key maker takes true here and false in Top Conversations; the preaggregation key
        // maker on the next line takes the same flag.
        bidirAddressPairReport.setDatasetDefinitions(new DatasetDefinition(new FlexSrcAndDstIpAddressKeyMaker(true)));
        bidirAddressPairReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexSrcAndDstIpAddressKeyMaker(true)));
        // This report builds its own template with IN_BYTES, OUT_BYTES and TOTAL_FLOWS_EXP instead
        // of the shared FAST_BYTES_AGGREGATION_TEMPLATE. The aggregation definition below must
        // cover the same three fields.
        Template aggregatedTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.IN_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build();
        bidirAddressPairReport.setAggregatedTemplate(aggregatedTemplate);
        // Every field in the aggregated template above gets a method here, and all three are SUM,
        // so merged records add up. For example, two records with IN_BYTES 100 and 250 become one
        // row with 350, and TOTAL_FLOWS_EXP 3 and 4 become 7. When adding a field to the template,
        // add its entry here too.
        FlexAggregationAlgorithmDefinition aggregationDefinition = FlexAggregationAlgorithmDefinition
                .builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                        FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.IN_BYTES.getId(),
                        FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(),
                        FlexAggregationAlgorithms.SUM).build();
        bidirAddressPairReport.setAggregationDefinition(aggregationDefinition);
        bidirAddressPairReport
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE);
        // Data direction is switched off for this report, and its default covers both directions
        // together. Inbound and outbound volume stay apart as the separate IN_BYTES and OUT_BYTES
        // columns within each row.
        bidirAddressPairReport.setUseDataDirection(false);
        bidirAddressPairReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        bidirAddressPairReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(), SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), SnmpInfoElements.IN_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(),
                SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
        // Pair columns get generic labels, 1 and 2. Each name is tied to its column by info
        // element id, not by position in the display list above.
        bidirAddressPairReport.setDisplayNames(
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                        "IP Addr 1"),
                new ImmutablePair<InfoElementId, String>(
                        SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(), "IP Addr 2"),
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        "Site 1"),
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        "Site 2"),
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.IN_BYTES.getId(),
                        "In Bytes"),
                new ImmutablePair<InfoElementId, String>(
                        SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId(), "In Bit Rate"),
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.OUT_BYTES.getId(),
                        "Out Bytes"),
                new ImmutablePair<InfoElementId, String>(
                        SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Out Bit Rate"),
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                        "Total Flows"),
                new ImmutablePair<InfoElementId, String>(
                        SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(), "Country 1"),
                new ImmutablePair<InfoElementId, String>(
                        SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId(), "Country 2"));
        // Every report except the two popularity reports is marked for all WAN devices.
        bidirAddressPairReport.setAllWanDevices(true);
        
        srcOrDstAddressReport = new ReportDefinition("Source or Destination Address", ReportGroup.ADDRESS,
                ReportTypeDto.SRC_OR_DST_ADDRESS, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, false, true);
        // The two dataset definitions and the two preaggregation definitions below differ only in
        // their first flag, true then false. Both lists give them in the same order, so keep the
        // pairs matched when adding or reordering.
        srcOrDstAddressReport.setDatasetDefinitions(new DatasetDefinition(new FlexSrcDstIpAddressKeyMaker(true, true)),
                new DatasetDefinition(new FlexSrcDstIpAddressKeyMaker(false, true)));
        srcOrDstAddressReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSrcDstAddressKeyMaker(true, true)),
                new PreaggregationDefinition(new PathResolutionFlexSrcDstAddressKeyMaker(false, true)));
        srcOrDstAddressReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        srcOrDstAddressReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        srcOrDstAddressReport
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        srcOrDstAddressReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // The combined IP and site ids lead the concatenated display list, followed by the shared
        // byte columns.
        srcOrDstAddressReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId(),
                        SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        srcOrDstAddressReport.setDisplayNames(BYTES_NAME_MAPPING);
        srcOrDstAddressReport.setAllWanDevices(true);
        
        topConversations = new ReportDefinition("Top Conversations", ReportGroup.ADDRESS,
                ReportTypeDto.TOP_CONVERSATIONS, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, true, true);
        topConversations
                .setDatasetDefinitions(new DatasetDefinition(new FlexSrcAndDstIpAddressKeyMaker(false)));
        // The long-term post-processing key maker takes the same argument as the dataset key maker
        // above, so long-term results are keyed like the live dataset. Change the two together.
        // The destination and source address reports below follow the same rule.
        topConversations.setLongTermPostProcessingKeyMaker(new FlexSrcAndDstIpAddressKeyMaker(false));
        topConversations.setAllowsSeparatedInboundOutbound(true);
        // The preaggregation key extracts both the source and the destination IP address, matching
        // the source-and-destination key maker it is paired with. The casts adapt the shared
        // extractor constants to FieldExtractorDefinition.
        topConversations.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSrcAndDstIpAddressKeyMaker(false),
                        makeStandardPreaggregationKeyDefinition(
                                new KeyFieldDefinition(
                                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS_BYTE_BUFFER,
                                        SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS),
                                new KeyFieldDefinition(
                                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS_BYTE_BUFFER,
                                        SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS))));
        topConversations.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topConversations.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        topConversations
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Destination-keyed reports default to OUTBOUND and source-keyed ones to INBOUND. The
        // popularity and site traffic reports below use the same split.
        topConversations.setDefaultDataDirection(DataDirection.OUTBOUND);
        topConversations.setDisplayInfoElementIds(DEFAULT_ADDRESS_DISPLAY_FIELDS_IP_COMBINED);
        topConversations.setDisplayNames(BYTES_NAME_MAPPING);
        topConversations.setAllWanDevices(true);
        
        destAddressReport = new ReportDefinition("Destination Address", ReportGroup.ADDRESS,
                ReportTypeDto.DST_ADDRESS, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, true, true);
        destAddressReport.setAllowsSeparatedInboundOutbound(true);
        destAddressReport
                .setDatasetDefinitions(new DatasetDefinition(new FlexSrcDstIpAddressKeyMaker(false, false)));
        // Same argument as the dataset key maker above, so long-term and live results share a key;
        // keep them in step.
        destAddressReport.setLongTermPostProcessingKeyMaker(new FlexSrcDstIpAddressKeyMaker(false, false));
        destAddressReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSrcDstAddressKeyMaker(false, false),
                        makeStandardPreaggregationKeyDefinition(
                                new KeyFieldDefinition(
                                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS_BYTE_BUFFER,
                                        SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS))));
        destAddressReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        destAddressReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        destAddressReport
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        destAddressReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        destAddressReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(), SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        destAddressReport.setDisplayNames(BYTES_NAME_MAPPING);
        destAddressReport.setAllWanDevices(true);
        
        srcAddressReport = new ReportDefinition("Source Address", ReportGroup.ADDRESS,
                ReportTypeDto.SRC_ADDRESS, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, true, true);
        srcAddressReport.setDatasetDefinitions(new DatasetDefinition(new FlexSrcDstIpAddressKeyMaker(true, false)));
        // Same argument as the dataset key maker above, so long-term and live results share a key;
        // keep them in step.
        srcAddressReport.setLongTermPostProcessingKeyMaker(new FlexSrcDstIpAddressKeyMaker(true, false));
        srcAddressReport.setAllowsSeparatedInboundOutbound(true);
        srcAddressReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSrcDstAddressKeyMaker(true, false),
                        makeStandardPreaggregationKeyDefinition(
                                new KeyFieldDefinition(
                                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS_BYTE_BUFFER,
                                        SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS))));
        srcAddressReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        srcAddressReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        srcAddressReport
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        srcAddressReport.setDefaultDataDirection(DataDirection.INBOUND);
        srcAddressReport.setAllWanDevices(true);
        srcAddressReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        srcAddressReport.setDisplayNames(BYTES_NAME_MAPPING);

        // Popularity reports sort only by dissemination or flow count and set no preaggregation
        // definition. Their key is the plain IPV4_DST_ADDR or IPV4_SRC_ADDR field, not the
        // LIVEACTION address fields used by the other address reports.
        destAddressPopularityReport = new ReportDefinition("Destination Address Popularity", ReportGroup.ADDRESS,
                ReportTypeDto.DST_ADDRESS_POPULARITY, FlowTechnologyType.NETFLOW, Arrays.asList(
                        TotalDataSortBy.DISSEMINATION, TotalDataSortBy.FLOW), TotalDataSortBy.DISSEMINATION, true, true);
        // The key template holds just the destination address field. The source popularity report
        // below builds the same shape with the source address.
        FlexKeyMakerSingleImpl dstAddressKeyMaker = new FlexKeyMakerSingleImpl(
                new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR).build());
        destAddressPopularityReport.setDatasetDefinitions(new DatasetDefinition(dstAddressKeyMaker));
        destAddressPopularityReport.setAllowsSeparatedInboundOutbound(true);
        // The popularity value fields are dissemination and flow count. They are combined by
        // DISSEMINATION_AGGREGATION_ALGORITHM rather than the bytes algorithm used elsewhere.
        Template daprAggregateTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DISSEMINATION)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build();
        destAddressPopularityReport
                .setAggregatedTemplate(daprAggregateTemplate);
        destAddressPopularityReport.setFlexIntervalDataType(FlexIntervalDataType.GENERIC);
        destAddressPopularityReport.setAggregationDefinition(DISSEMINATION_AGGREGATION_ALGORITHM);
        destAddressPopularityReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Popularity reports turn totals off; every other report here leaves the setting
        // untouched.
        destAddressPopularityReport.setShowTotals(false);
        destAddressPopularityReport
                .setDisplayInfoElementIds(SnmpInfoElements.IPV4_DST_ADDR.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                        SnmpInfoElements.LIVEACTION_DISSEMINATION.getId());

        srcAddressPopularityReport = new ReportDefinition("Source Address Popularity", ReportGroup.ADDRESS,
                ReportTypeDto.SRC_ADDRESS_POPULARITY, FlowTechnologyType.NETFLOW, Arrays.asList(
                        TotalDataSortBy.DISSEMINATION, TotalDataSortBy.FLOW), TotalDataSortBy.DISSEMINATION, true, true);
        FlexKeyMakerSingleImpl srcAddressKeyMaker = new FlexKeyMakerSingleImpl(
                new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR).build());
        srcAddressPopularityReport.setDatasetDefinitions(new DatasetDefinition(srcAddressKeyMaker));
        srcAddressPopularityReport.setAllowsSeparatedInboundOutbound(true);
        srcAddressPopularityReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DISSEMINATION)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build());
        srcAddressPopularityReport.setAggregationDefinition(DISSEMINATION_AGGREGATION_ALGORITHM);
        srcAddressPopularityReport.setDefaultDataDirection(DataDirection.INBOUND);
        srcAddressPopularityReport.setShowTotals(false);
        srcAddressPopularityReport.setDisplayInfoElementIds(SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.LIVEACTION_DISSEMINATION.getId());

        siteTrafficReport = new ReportDefinition("Site Traffic", ReportGroup.ADDRESS,
                ReportTypeDto.SITE_TRAFFIC, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, true, true);
        // The site pair key maker has a preaggregation counterpart that takes no arguments.
        siteTrafficReport.setDatasetDefinitions(new DatasetDefinition(new FlexSiteAddressPairKeyMaker(false)));

        siteTrafficReport.setAllowsSeparatedInboundOutbound(true);
        siteTrafficReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSiteAddressPairKeyMaker()));

        siteTrafficReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        siteTrafficReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        siteTrafficReport
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Only the three site traffic reports set this flag; the address reports leave it unset.
        siteTrafficReport.setGetAllDeviceToInterfaceMap(true);
        // The separated inbound and outbound default goes with
        // setAllowsSeparatedInboundOutbound(true) above.
        siteTrafficReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND_SEPARATED);
        siteTrafficReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // These pairs follow BYTES_NAME_MAPPING and give the two site columns their own labels.
        siteTrafficReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        "Source Site"),
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        "Destination Site"));
        siteTrafficReport.setAllWanDevices(true);

        destinationSiteTrafficReport = new ReportDefinition("Destination Site Traffic",
                ReportGroup.ADDRESS, ReportTypeDto.DESTINATION_SITE_TRAFFIC, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // The site id passed to the key maker names the same field its one-field template holds.
        destinationSiteTrafficReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexSiteAddressKeyMaker(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE).build(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId())));
        destinationSiteTrafficReport.setAllowsSeparatedInboundOutbound(true);
        // The dataset template above holds only the destination site. This preaggregation template
        // also carries exporter id, interface index, output SNMP and direction ahead of the site.
        // The id passed second names the same site field the template ends with.
        destinationSiteTrafficReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexSiteAddressKeyMaker(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE).build(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId())));

        destinationSiteTrafficReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        destinationSiteTrafficReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        destinationSiteTrafficReport
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        destinationSiteTrafficReport.setGetAllDeviceToInterfaceMap(true);
        destinationSiteTrafficReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        destinationSiteTrafficReport
                .setDisplayInfoElementIdsConcatenated(
                        Arrays.asList(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId()),
                        BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // The single site column is labelled "Site" on top of the shared byte names.
        destinationSiteTrafficReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Site"));
        destinationSiteTrafficReport.setAllWanDevices(true);

        sourceSiteTrafficReport = new ReportDefinition("Source Site Traffic", ReportGroup.ADDRESS,
                ReportTypeDto.SOURCE_SITE_TRAFFIC, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, true, true);
        sourceSiteTrafficReport
                .setDatasetDefinitions(new DatasetDefinition(new FlexSiteAddressKeyMaker(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE).build(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId())));
        sourceSiteTrafficReport.setAllowsSeparatedInboundOutbound(true);
        // Mirrors the destination site preaggregation above, with the source site as the last
        // template field and as the id passed alongside it.
        sourceSiteTrafficReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexSiteAddressKeyMaker(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE).build(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId())));
        sourceSiteTrafficReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        sourceSiteTrafficReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        sourceSiteTrafficReport
                .setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        sourceSiteTrafficReport.setGetAllDeviceToInterfaceMap(true);
        sourceSiteTrafficReport.setDefaultDataDirection(DataDirection.INBOUND);
        sourceSiteTrafficReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        sourceSiteTrafficReport.setDisplayNames(BYTES_NAME_MAPPING);
        sourceSiteTrafficReport.setAllWanDevices(true);
        
        // The order of this list is fixed here, not by construction order. Top Conversations comes
        // first even though it is built third. The bidirectional pair report follows, then
        // source-or-destination, and the rest in the order they are built.
        return CollectionUtils.toImmutableList(new ReportDefinition[]{topConversations, bidirAddressPairReport, srcOrDstAddressReport,
                destAddressReport, srcAddressReport, destAddressPopularityReport, srcAddressPopularityReport,
                siteTrafficReport, destinationSiteTrafficReport, sourceSiteTrafficReport});
    }

}
