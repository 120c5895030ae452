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
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteAddressPairApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteAddressPairDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexSiteAddressPairApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexDscpFilterMatchKeyMaker;
import java.util.Arrays;

public class ReportConfigurationManager {

    /**
     * Builds the five NETFLOW reports of the QOS group. Every report sorts by DEFAULT_SORT_BY_LIST
     * with BIT_RATE as the total sort. Every report also uses the fast-byte trio:
     * FAST_BYTES_AGGREGATION_TEMPLATE, BYTES_AGGREGATION_ALGORITHM and
     * FlexIntervalDataType.FAST_BYTE. When adding a report here, keep those three together.
     */
    private static ImmutableList<ReportDefinition> createQosReports() {
        ReportDefinition dscpServiceReport = new ReportDefinition("DSCP", ReportGroup.QOS, ReportTypeDto.DSCP,
            FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
            true, true);

        dscpServiceReport.setDatasetDefinitions(new DatasetDefinition(new FlexDscpKeyMaker()));
        dscpServiceReport.setAllowsSeparatedInboundOutbound(true);
        // This is the only QOS report whose preaggregation is given an explicit standard key. The
        // key is the unsigned-byte DSCP field stored under DSCP_IPV6_TRAFFIC_CLASS. The other four
        // pass only a path-resolution key maker.
        dscpServiceReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexDscpKeyMaker(),
            makeStandardPreaggregationKeyDefinition(
                new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.DSCP_UNSIGNED_BYTE,
                                       SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS))));

        dscpServiceReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        dscpServiceReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        dscpServiceReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Only this report sets a default direction, and it uses OUTBOUND. The other reports here
        // leave the default untouched.
        dscpServiceReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // The report's own key columns are listed first. They are joined with the shared
        // BYTES_DISPLAY_INFO_ELEMENT_IDS, and the same pattern is used by every report in this
        // method.
        dscpServiceReport.setDisplayInfoElementIdsConcatenated(
            Arrays.asList(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // Only this report relabels DSCP_IPV6_TRAFFIC_CLASS as "DSCP" on top of
        // BYTES_NAME_MAPPING. The audit reports leave that column under the shared mapping.
        dscpServiceReport.setDisplayNames(BYTES_NAME_MAPPING,
                                          new ImmutablePair<InfoElementId, String>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                                                                                   "DSCP"));
        // Set on the DSCP and application audit reports, but not on the user-filter or
        // site-to-site reports.
        dscpServiceReport.setAllWanDevices(true);

        ReportDefinition dscpFilterReport = new ReportDefinition(
            "User Filter DSCP Audit",
            ReportGroup.QOS,
            ReportTypeDto.DSCP_FILTER,
            FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        dscpFilterReport.setDatasetDefinitions(new DatasetDefinition(new FlexDscpFilterMatchKeyMaker()));
        dscpFilterReport.setAllowsSeparatedInboundOutbound(true);
        dscpFilterReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexDscpFilterMatchKeyMaker()));
        // Only the two single-site audit reports get a long-term post-processing key maker. The
        // site-to-site variants have none.
        dscpFilterReport.setLongTermPostProcessingKeyMaker(new PostLongTermFlexDscpFilterMatchKeyMaker());
        dscpFilterReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        dscpFilterReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        dscpFilterReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        dscpFilterReport.setDisplayInfoElementIdsConcatenated(
            Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                          SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(),
                          SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // No extra pairs are passed, so the site, filter-match and DSCP columns of this report use
        // only BYTES_NAME_MAPPING.
        dscpFilterReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition applicationDscpAuditReport = new ReportDefinition(
            "Application DSCP Audit",
            ReportGroup.QOS,
            ReportTypeDto.APPLICATION_DSCP_AUDIT,
            FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        applicationDscpAuditReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationDscpAuditKeyMaker()));
        applicationDscpAuditReport.setAllowsSeparatedInboundOutbound(true);
        applicationDscpAuditReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexApplicationDscpAuditKeyMaker()));
        applicationDscpAuditReport.setLongTermPostProcessingKeyMaker(new PostLongTermFlexApplicationDscpAuditKeyMaker());
        applicationDscpAuditReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        applicationDscpAuditReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        applicationDscpAuditReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        applicationDscpAuditReport.setDisplayInfoElementIdsConcatenated(
            Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                          SnmpInfoElements.APPLICATION_NAME.getId(),
                          SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // The application column is labelled "Application". The same pair is repeated in the
        // site-to-site application audit below, so keep the two in step.
        applicationDscpAuditReport.setDisplayNames(BYTES_NAME_MAPPING,
                                                   new ImmutablePair<InfoElementId, String>(SnmpInfoElements.APPLICATION_NAME.getId(),
                                                                                            "Application"));
        applicationDscpAuditReport.setAllWanDevices(true);

        ReportDefinition siteToSiteDscpFilterReport = new ReportDefinition(
            "Site to Site User Filter DSCP Audit",
            ReportGroup.QOS,
            ReportTypeDto.SITE_TO_SITE_DSCP_FILTER,
            FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // Unlike the single-site reports, the site-to-site reports never call
        // setAllowsSeparatedInboundOutbound(true) or setAllWanDevices(true).
        siteToSiteDscpFilterReport.setDatasetDefinitions(
            new DatasetDefinition(new FlexSiteAddressPairDscpFilterMatchKeyMaker()));
        siteToSiteDscpFilterReport.setPreaggregationDefinitions(new PreaggregationDefinition(
            new PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker()));
        siteToSiteDscpFilterReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        siteToSiteDscpFilterReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        siteToSiteDscpFilterReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // A source site and a destination site are listed in place of the single device site. This
        // matches the site-address-pair key makers used for the dataset and preaggregation.
        siteToSiteDscpFilterReport.setDisplayInfoElementIdsConcatenated(
            Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                          SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                          SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(),
                          SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // The source and destination site columns get explicit labels here. The filter-match and
        // DSCP columns fall back to BYTES_NAME_MAPPING.
        siteToSiteDscpFilterReport.setDisplayNames(BYTES_NAME_MAPPING,
                                                   new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                                                                                            "Source Site"),
                                                   new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                                                                                            "Destination Site"));

        ReportDefinition siteToSiteApplicationDscpAuditReport = new ReportDefinition(
            "Site to Site Application DSCP Audit",
            ReportGroup.QOS,
            ReportTypeDto.SITE_TO_SITE_APPLICATION_DSCP_AUDIT,
            FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        siteToSiteApplicationDscpAuditReport.setDatasetDefinitions(
            new DatasetDefinition(new FlexSiteAddressPairApplicationDscpAuditKeyMaker()));
        siteToSiteApplicationDscpAuditReport.setPreaggregationDefinitions(
            new PreaggregationDefinition(new PathResolutionFlexSiteAddressPairApplicationDscpAuditKeyMaker()));
        siteToSiteApplicationDscpAuditReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        siteToSiteApplicationDscpAuditReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        siteToSiteApplicationDscpAuditReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        siteToSiteApplicationDscpAuditReport.setDisplayInfoElementIdsConcatenated(
            Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                          SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                          SnmpInfoElements.APPLICATION_NAME.getId(),
                          SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // Adds the same "Application" label as the single-site application audit, alongside the
        // two site labels.
        siteToSiteApplicationDscpAuditReport.setDisplayNames(BYTES_NAME_MAPPING,
                                                             new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                                                                                                      "Source Site"),
                                                             new ImmutablePair<InfoElementId, String>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                                                                                                      "Destination Site"),
                                                             new ImmutablePair<InfoElementId, String>(SnmpInfoElements.APPLICATION_NAME.getId(),
                                                                                                      "Application"));

        // The list is returned in this order, not in build order, so the plain DSCP report comes
        // last. Reordering these arguments changes the order of the returned list.
        return CollectionUtils.toImmutableList(dscpFilterReport, applicationDscpAuditReport,
            siteToSiteDscpFilterReport, siteToSiteApplicationDscpAuditReport, dscpServiceReport);
    }
}
