package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.common.core.netflow.report.validator.FlexibleReportFlowValidator;
import com.melritix.lanet.common.core.netflow.report.validator.PfrOOPEventValidator;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.report.RestKeyProcessing;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPfrWithTimestampFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexNoKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3DscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairServiceProviderIngressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SpIngressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexNoKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3IngressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3IngressSpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SitePairDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SitePairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SrcSiteSpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpAppGroupKeyMaker;
import java.util.Arrays;

/**
 * This class holds the PFR report catalogue built by createPfrReports. Every definition uses
 * ReportGroup.PFR and FlowTechnologyType.PFR. Every template here is built with the same builder
 * arguments, FlowVersion.IPFIX and 1.
 */
public class ReportConfigurationManager {

    /**
     * This sums TOTAL_FLOWS_EXP across merged rows; rows holding 2 and 5 give 7. It is shared only
     * by the out-of-policy report in this method.
     */
    private static final FlexAggregationAlgorithmDefinition FLOWS_AGGREGATION_ALGORITHM =
        FlexAggregationAlgorithmDefinition
            .builder()
            .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
            .build();

    /**
     * This builds all 22 PFR report definitions: ten alert reports, eight performance reports, the
     * mitigation dashboard, two mitigation analyses and the out-of-policy report. Each call
     * creates new ReportDefinition objects, mutates them through setters, and returns them in an
     * immutable list. The shared constants and validators referenced here are used by several
     * reports at once.
     */
    private static ImmutableList<ReportDefinition> createPfrReports() {

        // outOfPolicyEventRpt
        ReportDefinition outOfPolicyEventRpt = new ReportDefinition("Out of Policy Events", ReportGroup.PFR,
            ReportTypeDto.PFR_OUT_OF_POLICY_EVENTS, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.FLOW), TotalDataSortBy.FLOW, true, true);

        // The out-of-policy report sorts only by FLOW, and its aggregated value is the
        // TOTAL_FLOWS_EXP sum defined at class level.
        outOfPolicyEventRpt.setAggregationDefinition(FLOWS_AGGREGATION_ALGORITHM);
        // PFR_REASON_ID and APPLICATION_ID get explicit lengths of 4 and 6 rather than their
        // maximum length. The preaggregation template below repeats these three fields with the
        // same lengths and order, after a leading EXPORTER_ID; change both templates together.
        outOfPolicyEventRpt.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_BR_ADDR)
                        .addField(SnmpInfoElements.PFR_REASON_ID.getId(), Integer.valueOf(4))
                        .addField(SnmpInfoElements.APPLICATION_ID.getId(), Integer.valueOf(6))
                        .build())));

        // This is the dataset key with EXPORTER_ID prepended. Preaggregation therefore keeps
        // per-exporter rows that the dataset key maker later merges across exporters.
        outOfPolicyEventRpt.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_BR_ADDR)
                        .addField(SnmpInfoElements.PFR_REASON_ID.getId(), Integer.valueOf(4))
                        .addField(SnmpInfoElements.APPLICATION_ID.getId(), Integer.valueOf(6))
                        .build())));

        // The only aggregated value is TOTAL_FLOWS_EXP, the field that FLOWS_AGGREGATION_ALGORITHM
        // sums.
        outOfPolicyEventRpt.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build()
        );
        // Every alert, mitigation and out-of-policy report pairs setUseDataDirection(false) with
        // an INBOUND_AND_OUTBOUND default. The performance reports use true with OUTBOUND.
        outOfPolicyEventRpt.setUseDataDirection(false);
        outOfPolicyEventRpt.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        outOfPolicyEventRpt.setForceDeviceToInterfaceMap(true);
        // This sets the column order of the table. DST_MASK and TOTAL_FLOWS_EXP from this list are
        // relabelled by setDisplayNames below.
        outOfPolicyEventRpt.setDisplayInfoElementIds(
            SnmpInfoElements.IPV4_BR_ADDR.getId(),
            SnmpInfoElements.IPV4_DST_ADDR.getId(),
            SnmpInfoElements.DST_MASK.getId(),
            SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
            SnmpInfoElements.PFR_REASON_ID.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.APPLICATION_ID.getId()
        );
        // The TOTAL_FLOWS_EXP label matches the report name and the chart axis label set below;
        // keep the three strings alike.
        outOfPolicyEventRpt.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Out of Policy Events"),
            new ImmutablePair<>(SnmpInfoElements.DST_MASK.getId(), "TC: Dst Prefix Len"));
        // This report has its own validator class, unlike the FlexibleReportFlowValidator builders
        // used elsewhere in this method.
        outOfPolicyEventRpt.setReportFlowValidator(new PfrOOPEventValidator());
        outOfPolicyEventRpt.setChartYAxisLabel("Out of Policy Events");

        // pfrMitigationHandlingDashReport
        FlexAggregationAlgorithmDefinition pfrMitigationHandlingCountDef =
            FlexAggregationAlgorithmDefinition
                .builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .build();

        // The only sort is PIVOT, because rows come from the pivot set further down rather than
        // from a key.
        ReportDefinition pfrMitigationHandlingDashReport = new ReportDefinition("Corrected vs. Uncorrected", ReportGroup.PFR,
            ReportTypeDto.PFR_MITIGATIONHANDLING_ALL, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PIVOT), TotalDataSortBy.PIVOT, true, true);

        // Each of the three mitigation counters is summed separately. This definition is local to
        // this report.
        pfrMitigationHandlingDashReport.setAggregationDefinition(pfrMitigationHandlingCountDef);

        // With no key, every record in the window collapses into one result, which the pivot then
        // splits into rows. The preaggregation stage below uses the matching path-resolution
        // keyless maker.
        pfrMitigationHandlingDashReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexNoKeyMaker()));
        // Unlike the alert-all report, no KeyDefinition is given here, so preaggregation carries
        // no exporter key either.
        pfrMitigationHandlingDashReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexNoKeyMaker()));
        // The three counters here are the ones summed by pfrMitigationHandlingCountDef and pivoted
        // below.
        pfrMitigationHandlingDashReport.setAggregatedTemplate(
            new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT)
                .build()
        );

        // PFRV3_MITIGATION is shared with the corrected and uncorrected analysis reports. The
        // alert reports use PFRV3_TCA and the performance reports use PFRV3_INGRESS.
        pfrMitigationHandlingDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_MITIGATION);

        pfrMitigationHandlingDashReport.setUseDataDirection(false);
        pfrMitigationHandlingDashReport.setForceDeviceToInterfaceMap(true);
        pfrMitigationHandlingDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // Totals stay off in every report whose sort is PIVOT or PFR_CHANGE_TIMESTAMP, and in
        // every performance report.
        pfrMitigationHandlingDashReport.setShowTotals(false);
        // These are exactly the two fields of the pivot template, so each pivot row shows a
        // description and a count.
        pfrMitigationHandlingDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(),
            SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId()
        );
        // This turns the single keyless result into one row per counter. Each of the three ids
        // listed becomes a row: LIVEACTION_VALUE_DESCRIPTION names the counter and
        // LIVEACTION_VALUE_INTEGER carries its summed value. With window sums of 7, 2 and 0, the
        // report shows three rows holding 7, 2 and 0. A counter added to this list should also be
        // summed by pfrMitigationHandlingCountDef and carried in the aggregated template, as the
        // three present ones are.
        pfrMitigationHandlingDashReport.setNoKeyPivotParameters(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VALUE_INTEGER)
                .build(),
            SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(),
            Arrays.asList(
                SnmpInfoElements.LIVEACTION_PFRV3_CORRECTED_EVENT_COUNT.getId(),
                SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_BW_EVENT_COUNT.getId(),
                SnmpInfoElements.LIVEACTION_PFRV3_UNCORRECTED_PERF_EVENT_COUNT.getId()
            ),
            SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId()
        );

        // These labels apply to the pivot columns, not to the counter ids that the pivot turns
        // into rows.
        pfrMitigationHandlingDashReport.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(), "Mitigation Result"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId(), "Count"));
        // Records must carry SOURCE_SITE_ID and IPV4_BR_ADDR and must not carry ONE_WAY_DELAY. The
        // performance site-pair validator below requires ONE_WAY_DELAY instead, so the two split
        // records on that one field. The string passed to createBuilder is the validator's name
        // and differs for each validator built here.
        pfrMitigationHandlingDashReport.setReportFlowValidator(FlexibleReportFlowValidator
                .createBuilder("pfrV3RouteChangeOrImmitigatableTemplateFlowValidator")
                .addRequiredAndMustNotHaveFields(Arrays.asList(SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.IPV4_BR_ADDR.getId()),
                        Arrays.asList(SnmpInfoElements.ONE_WAY_DELAY.getId()))
                .build()
        );

        // pfrCorrectedReport
        ReportDefinition pfrCorrectedReport = new ReportDefinition("Corrected Analysis",
            ReportGroup.PFR,
            ReportTypeDto.PFR_CORRECTED_ANALYSIS,
            FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_CHANGE_TIMESTAMP),
            TotalDataSortBy.PFR_CHANGE_TIMESTAMP, true,
            true
        );

        // This sums TOTAL_FLOWS_EXP only. The same instance is also handed to the uncorrected
        // analysis report below, so an edit here changes both reports.
        FlexAggregationAlgorithmDefinition correctedAnalysisAlgorithmDefinition =
            FlexAggregationAlgorithmDefinition
                .builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .build();

        pfrCorrectedReport.setAggregationDefinition(correctedAnalysisAlgorithmDefinition);

        // LIVEACTION_TIMESERIES_INTERVALTIME leads the key, so identical events in different
        // intervals stay separate rows. That fits the PFR_CHANGE_TIMESTAMP sort. Only
        // TOTAL_FLOWS_EXP is summed; every other field here is part of the key, so records
        // differing in any of them, such as PFR_PATH_LABEL, never merge. Neither analysis report
        // sets preaggregation definitions.
        pfrCorrectedReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerPfrWithTimestampFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME)
                            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                            .addFieldWithMaxLength(SnmpInfoElements.SOURCE_SITE_ID)
                            .addFieldWithMaxLength(SnmpInfoElements.DESTINATION_SITE_ID)
                            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_DESCRIPTION)
                            .addFieldWithMaxLength(SnmpInfoElements.IPV4_BR_ADDR)
                            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_ID)
                            .addFieldWithMaxLength(SnmpInfoElements.TIME_ABS_MONITOR_START) // log time
                            .addFieldWithMaxLength(SnmpInfoElements.FW_DST_VRF) // log vrf
                            .addFieldWithMaxLength(SnmpInfoElements.PFR_PATH_LABEL) // log what the policy changed to
                            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_PREFIX) // log ipv4 dst prefix
                            .addFieldWithMaxLength(SnmpInfoElements.DST_MASK) // log ipv4 dst prefix length
                            .build()
                )));
        // Although the key carries many fields, the summed value is only TOTAL_FLOWS_EXP.
        pfrCorrectedReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build()
        );
        // This uses the same interval data type as the mitigation dashboard.
        pfrCorrectedReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_MITIGATION);
        pfrCorrectedReport.setUseDataDirection(false);
        pfrCorrectedReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrCorrectedReport.setForceDeviceToInterfaceMap(true);
        pfrCorrectedReport.setShowTotals(false);
        // This mirrors the key template order with TOTAL_FLOWS_EXP appended. A field added to the
        // key needs a matching entry here to be shown.
        pfrCorrectedReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId(),
            SnmpInfoElements.EXPORTER_ID.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
            SnmpInfoElements.SOURCE_SITE_ID.getId(),
            SnmpInfoElements.DESTINATION_SITE_ID.getId(),
            SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
            SnmpInfoElements.IPV4_BR_ADDR.getId(),
            SnmpInfoElements.OUTPUT_SNMP.getId(),
            SnmpInfoElements.APPLICATION_ID.getId(), // template application id
            SnmpInfoElements.TIME_ABS_MONITOR_START.getId(), // log Time
            SnmpInfoElements.FW_DST_VRF.getId(), // log vrf
            SnmpInfoElements.PFR_PATH_LABEL.getId(), // log what the policy changed to
            SnmpInfoElements.IPV4_DST_PREFIX.getId(), // log dest prefix
            SnmpInfoElements.DST_MASK.getId(), // log dest address prefix len
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        // IPV4_DST_PREFIX is required here on top of the mitigation dashboard's fields, since it
        // is part of this report's key. Records carrying ONE_WAY_DELAY are rejected.
        pfrCorrectedReport.setReportFlowValidator(FlexibleReportFlowValidator
                .createBuilder("pfrV3RouteChangeTemplateFlowValidator")
                .addRequiredAndMustNotHaveFields(Arrays.asList(SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.IPV4_BR_ADDR.getId(), SnmpInfoElements.IPV4_DST_PREFIX.getId()),
                        Arrays.asList(SnmpInfoElements.ONE_WAY_DELAY.getId()))
                .build()
        );

        // pfrImmitigatableReport
        ReportDefinition pfrImmitigatableReport = new ReportDefinition("Uncorrected Analysis",
            ReportGroup.PFR,
            ReportTypeDto.PFR_UNCORRECTED_ANALYSIS,
            FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_CHANGE_TIMESTAMP),
            TotalDataSortBy.PFR_CHANGE_TIMESTAMP, true,
            true
        );

        // This reuses the corrected-analysis aggregation instance, so both analysis reports sum
        // TOTAL_FLOWS_EXP the same way.
        pfrImmitigatableReport.setAggregationDefinition(correctedAnalysisAlgorithmDefinition);
        // This key drops APPLICATION_ID, PFR_PATH_LABEL, IPV4_DST_PREFIX and DST_MASK from the
        // corrected-analysis key and adds REASON_BW_COUNT and REASON_PERFORMANCE_COUNT. The two
        // reason counts are key fields, not summed values. Two records alike except for
        // REASON_BW_COUNT values of 1 and 3 form two rows, not one row with 4.
        pfrImmitigatableReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerPfrWithTimestampFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME)
                                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                                .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                                .addFieldWithMaxLength(SnmpInfoElements.SOURCE_SITE_ID)
                                .addFieldWithMaxLength(SnmpInfoElements.DESTINATION_SITE_ID)
                                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_DESCRIPTION)
                                .addFieldWithMaxLength(SnmpInfoElements.IPV4_BR_ADDR)
                                .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                                .addFieldWithMaxLength(SnmpInfoElements.TIME_ABS_MONITOR_START) // log time
                                .addFieldWithMaxLength(SnmpInfoElements.FW_DST_VRF) // log vrf
                                .addFieldWithMaxLength(SnmpInfoElements.REASON_BW_COUNT)
                                .addFieldWithMaxLength(SnmpInfoElements.REASON_PERFORMANCE_COUNT)
                                .build()
                )));
        // The summed value is TOTAL_FLOWS_EXP, the same as for corrected analysis.
        pfrImmitigatableReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build()
        );
        pfrImmitigatableReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_MITIGATION);
        pfrImmitigatableReport.setUseDataDirection(false);
        pfrImmitigatableReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrImmitigatableReport.setForceDeviceToInterfaceMap(true);
        pfrImmitigatableReport.setShowTotals(false);
        // This mirrors the uncorrected key template order with TOTAL_FLOWS_EXP appended.
        pfrImmitigatableReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId(),
            SnmpInfoElements.EXPORTER_ID.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
            SnmpInfoElements.SOURCE_SITE_ID.getId(),
            SnmpInfoElements.DESTINATION_SITE_ID.getId(),
            SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
            SnmpInfoElements.IPV4_BR_ADDR.getId(),
            SnmpInfoElements.OUTPUT_SNMP.getId(),
            SnmpInfoElements.TIME_ABS_MONITOR_START.getId(), // log Time
            SnmpInfoElements.FW_DST_VRF.getId(), // log vrf
            SnmpInfoElements.REASON_BW_COUNT.getId(),
            SnmpInfoElements.REASON_PERFORMANCE_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        // REASON_BW_COUNT and REASON_PERFORMANCE_COUNT are required because they are part of this
        // report's key. ONE_WAY_DELAY is excluded, as it is in the other mitigation validators.
        pfrImmitigatableReport.setReportFlowValidator(FlexibleReportFlowValidator
                .createBuilder("pfrV3ImmitigatableTemplateFlowValidator")
                .addRequiredAndMustNotHaveFields(Arrays.asList(SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.IPV4_BR_ADDR.getId(),
                        SnmpInfoElements.REASON_BW_COUNT.getId(), SnmpInfoElements.REASON_PERFORMANCE_COUNT.getId()),
                        Arrays.asList(SnmpInfoElements.ONE_WAY_DELAY.getId()))
                .build()
        );

        // pfrTcaAllDashReport
        ReportDefinition pfrTcaAllDashReport = new ReportDefinition("Alerts All", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_ALL, FlowTechnologyType.PFR, Arrays.asList(TotalDataSortBy.PIVOT),
            TotalDataSortBy.PIVOT, true, true
        );

        // PFR_TCA_AGGREGATION_ALGORITHM is shared by all ten alert reports in this method, so a
        // change affects every one of them.
        pfrTcaAllDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // There is no dataset key: alert totals collapse into one result before the pivot below.
        pfrTcaAllDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexNoKeyMaker()));
        // Even without a dataset key, preaggregation is keyed by EXPORTER_ID, read from the record
        // as bytes. EXPORTER_ID is the first key field of every KeyDefinition in this method.
        pfrTcaAllDashReport.setPreaggregationDefinitions(
            new PreaggregationDefinition(new PathResolutionFlexNoKeyMaker(),
                new KeyDefinition(
                    new KeyFieldDefinition(
                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                        SnmpInfoElements.EXPORTER_ID)
                )));
        // The ten alert reports share this layout: TOTAL_FLOWS_EXP first, then the four alert
        // counters. The counters match the PFR_TCA_* sort options offered by the breakdown
        // reports.
        pfrTcaAllDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaAllDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaAllDashReport.setUseDataDirection(false);
        pfrTcaAllDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaAllDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaAllDashReport.setShowTotals(false);
        // Every alert and performance report uses ONE_KEY; the mitigation, analysis and
        // out-of-policy reports leave it unset.
        pfrTcaAllDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaAllDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(),
            SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId()
        );
        // This pivots the four alert counters into four rows labelled by
        // LIVEACTION_VALUE_DESCRIPTION, with LIVEACTION_VALUE_INTEGER as the value.
        // TOTAL_FLOWS_EXP is in the aggregated template but not in this list, so no row is
        // produced for it. The pivot template, the display ids and the display names all use the
        // same two ids; keep the three calls in step.
        pfrTcaAllDashReport.setNoKeyPivotParameters(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VALUE_INTEGER)
                .build(),
            SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(),
            Arrays.asList(
                SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
                SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
                SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
                SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId()
            ),
            SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId()
        );
        // These labels apply to the two pivot columns.
        pfrTcaAllDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(), "Alert Type"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId(), "Count"));
        // All ten alert reports share PFR_V3_TCA_FLOW_VALIDATOR.
        pfrTcaAllDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaBySitePairDashReport
        ReportDefinition pfrTcaBySitePairDashReport = new ReportDefinition("Alerts by Site Pair", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_SITE_PAIR, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        // The alert breakdowns sort by TOTAL_ALERTS by default, which the display names tie to
        // TOTAL_FLOWS_EXP.
        pfrTcaBySitePairDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // The same site-pair key maker also keys the site-pair performance report.
        pfrTcaBySitePairDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SitePairKeyMaker()));
        // Each KeyFieldDefinition pairs an extractor with the info element that receives its
        // value. Site-pair keys read the source and destination names through the
        // *_SITE_NAME_OR_INTERNET_UNKNOWN extractors.
        pfrTcaBySitePairDashReport.setPreaggregationDefinitions(
            new PreaggregationDefinition(new PathResolutionFlexPfrv3SitePairKeyMaker(),
                new KeyDefinition(
                    new KeyFieldDefinition(
                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                        SnmpInfoElements.EXPORTER_ID),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN,
                        SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.DEST_SITE_NAME_OR_INTERNET_UNKNOWN,
                        SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
                )));
        pfrTcaBySitePairDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaBySitePairDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        // The four site-pair and service-provider alert reports set this flag; the alert-all, site
        // and DSCP ones leave it unset.
        pfrTcaBySitePairDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrTcaBySitePairDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaBySitePairDashReport.setUseDataDirection(false);
        pfrTcaBySitePairDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaBySitePairDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        // Breakdown alert reports show totals, since their rows are counts that can be added
        // across keys.
        pfrTcaBySitePairDashReport.setShowTotals(true);
        // The key columns come first, then the four counters, with TOTAL_FLOWS_EXP last as the
        // total-alerts column.
        pfrTcaBySitePairDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        // TOTAL_FLOWS_EXP is shown as "Total Alerts" in every alert breakdown.
        pfrTcaBySitePairDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.SOURCE_SITE_ID.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.DESTINATION_SITE_ID.getId(), "Dst Site"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaBySitePairDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaBySitePairAndSpPfrReport
        ReportDefinition pfrTcaBySitePairAndSpPfrReport = new ReportDefinition("Alerts by Site Pair and Service Provider", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaBySitePairAndSpPfrReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // The alert service-provider key maker is FlexPfrv3SitePairServiceProviderKeyMaker. The
        // performance site-pair and service-provider report uses the Ingress variant instead.
        pfrTcaBySitePairAndSpPfrReport.setDatasetDefinitions(new DatasetDefinition(new
                FlexPfrv3SitePairServiceProviderKeyMaker(false)));
        // This is the site-pair key plus PFRV3_SERVICE_PROVIDER written into
        // LIVEACTION_PFRV3_SP_SEMANTIC.
        pfrTcaBySitePairAndSpPfrReport.setPreaggregationDefinitions(
            new PreaggregationDefinition(new PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker(),
                new KeyDefinition(
                    new KeyFieldDefinition(
                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                        SnmpInfoElements.EXPORTER_ID),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN,
                        SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.DEST_SITE_NAME_OR_INTERNET_UNKNOWN,
                        SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.PFRV3_SERVICE_PROVIDER,
                        SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
                )));

        pfrTcaBySitePairAndSpPfrReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaBySitePairAndSpPfrReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaBySitePairAndSpPfrReport.setGetAllDeviceToInterfaceMap(true);
        pfrTcaBySitePairAndSpPfrReport.setForceDeviceToInterfaceMap(true);
        pfrTcaBySitePairAndSpPfrReport.setUseDataDirection(false);
        pfrTcaBySitePairAndSpPfrReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaBySitePairAndSpPfrReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaBySitePairAndSpPfrReport.setShowTotals(true);
        pfrTcaBySitePairAndSpPfrReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        // The service-provider column is labelled the same way in every report here.
        pfrTcaBySitePairAndSpPfrReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.SOURCE_SITE_ID.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.DESTINATION_SITE_ID.getId(), "Dst Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaBySitePairAndSpPfrReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaByDscpDashReport
        ReportDefinition pfrTcaByDscpDashReport = new ReportDefinition("Alerts by App Group (DSCP)", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_APP_GROUP, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaByDscpDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // The dataset groups by DSCP application group.
        pfrTcaByDscpDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3DscpAppGroupKeyMaker()));

        // Preaggregation keys on the raw DSCP_IPV6_TRAFFIC_CLASS, while the other DSCP alert
        // reports map it to LIVEACTION_DSCP_APPLICATION_GROUP at this stage. The key template and
        // the KeyDefinition list the same two fields in the same order.
        pfrTcaByDscpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                        .build()),
                new KeyDefinition(
                        new KeyFieldDefinition(
                                (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                                SnmpInfoElements.EXPORTER_ID),
                        new KeyFieldDefinition(
                                (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.DSCP_IPV6_TRAFFIC_CLASS,
                                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                )));

        pfrTcaByDscpDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaByDscpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaByDscpDashReport.setUseDataDirection(false);
        pfrTcaByDscpDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaByDscpDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaByDscpDashReport.setShowTotals(true);
        // This takes the first entry of getFlexKeyMakers(). Each report in this method registers a
        // single DatasetDefinition, so index 0 is its only key maker. Keep this call below
        // setDatasetDefinitions. Among the alert reports, only this one sets a long-term
        // post-processing key maker; every performance report sets one too.
        pfrTcaByDscpDashReport.setLongTermPostProcessingKeyMaker(pfrTcaByDscpDashReport.getFlexKeyMakers()[0]);
        pfrTcaByDscpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaByDscpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        // Both a DSCP label and an app-group label are given. Only the app group is among the
        // display ids.
        pfrTcaByDscpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaByDscpDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaByDscpAndSpDashReport
        ReportDefinition pfrTcaByDscpAndSpDashReport = new ReportDefinition("Alerts by App Group (DSCP) and Service Provider", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaByDscpAndSpDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);
        // This pairs two key makers, so a row is keyed by app group and service provider together.
        pfrTcaByDscpAndSpDashReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexKeyMakerPairImpl(
                                new FlexPfrv3DscpAppGroupKeyMaker(),
                                new FlexServiceProviderKeyMaker(false)
                        )
                )
        );
        // The app group is resolved from DSCP at preaggregation through the
        // *_AS_APP_GROUP_NAME_OR_UNKNOWN extractor.
        pfrTcaByDscpAndSpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker(),
                new KeyDefinition(
                    new KeyFieldDefinition(
                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                        SnmpInfoElements.EXPORTER_ID),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.DSCP_IPV6_TRAFFIC_CLASS_AS_APP_GROUP_NAME_OR_UNKNOWN,
                        SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.PFRV3_SERVICE_PROVIDER,
                        SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
                )));

        pfrTcaByDscpAndSpDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaByDscpAndSpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaByDscpAndSpDashReport.setUseDataDirection(false);
        pfrTcaByDscpAndSpDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaByDscpAndSpDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaByDscpAndSpDashReport.setShowTotals(true);
        pfrTcaByDscpAndSpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaByDscpAndSpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        pfrTcaByDscpAndSpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaByDscpAndSpDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaByServiceProviderDashReport
        ReportDefinition pfrTcaByServiceProviderDashReport = new ReportDefinition("Alerts by Service Provider", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaByServiceProviderDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // This service-provider key maker is also the second half of the pair keys in the DSCP and
        // site combinations.
        pfrTcaByServiceProviderDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexServiceProviderKeyMaker(false)));

        // The key is exporter plus service provider only.
        pfrTcaByServiceProviderDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexPfrv3SpKeyMaker(),
                new KeyDefinition(
                    new KeyFieldDefinition(
                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                        SnmpInfoElements.EXPORTER_ID),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.PFRV3_SERVICE_PROVIDER,
                        SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
                )));

        pfrTcaByServiceProviderDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaByServiceProviderDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrTcaByServiceProviderDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);
        pfrTcaByServiceProviderDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaByServiceProviderDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaByServiceProviderDashReport.setUseDataDirection(false);
        pfrTcaByServiceProviderDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaByServiceProviderDashReport.setShowTotals(true);
        pfrTcaByServiceProviderDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        pfrTcaByServiceProviderDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaByServiceProviderDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaBySiteDashReport
        ReportDefinition pfrTcaBySiteDashReport = new ReportDefinition("Alerts by Site", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_SITE, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaBySiteDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // The same source-site key maker, with the same two false arguments, appears in every
        // site-based report here.
        pfrTcaBySiteDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SrcSiteKeyMaker(false, false)));

        // The source site for site-only alert reports comes from
        // EXPORTER_ID_FROM_RECORD_AS_SITE_NAME, not from the SOURCE_SITE_NAME extractor used in
        // the site-pair reports.
        pfrTcaBySiteDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3SrcSiteKeyMaker(),
                new KeyDefinition(
                        new KeyFieldDefinition(
                                (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                                SnmpInfoElements.EXPORTER_ID),
                        new KeyFieldDefinition(
                                DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_SITE_NAME,
                                SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
                )));
        pfrTcaBySiteDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaBySiteDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaBySiteDashReport.setUseDataDirection(false);
        pfrTcaBySiteDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaBySiteDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaBySiteDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaBySiteDashReport.setShowTotals(true);
        pfrTcaBySiteDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        pfrTcaBySiteDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaBySiteDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaBySiteAndSpDashReport
        ReportDefinition pfrTcaBySiteAndSpDashReport = new ReportDefinition("Alerts by Site and Service Provider", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaBySiteAndSpDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // The pair key is source site plus service provider.
        pfrTcaBySiteAndSpDashReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexKeyMakerPairImpl(
                                new FlexPfrv3SrcSiteKeyMaker(false, false),
                                new FlexServiceProviderKeyMaker(false)
                        )
                )
        );

        // Site and service provider are resolved from the exporter and PFRV3_SERVICE_PROVIDER.
        pfrTcaBySiteAndSpDashReport.setPreaggregationDefinitions(
            new PreaggregationDefinition(new PathResolutionFlexPfrv3SrcSiteSpKeyMaker(),
                new KeyDefinition(
                    new KeyFieldDefinition(
                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                        SnmpInfoElements.EXPORTER_ID),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_SITE_NAME,
                        SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.PFRV3_SERVICE_PROVIDER,
                        SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
                )));

        pfrTcaBySiteAndSpDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaBySiteAndSpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaBySiteAndSpDashReport.setUseDataDirection(false);
        pfrTcaBySiteAndSpDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaBySiteAndSpDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaBySiteAndSpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaBySiteAndSpDashReport.setShowTotals(true);
        pfrTcaBySiteAndSpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        pfrTcaBySiteAndSpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaBySiteAndSpDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrTcaBySiteAndDscpDashReport
        ReportDefinition pfrTcaBySiteAndDscpDashReport = new ReportDefinition("Alerts by Site and App Group (DSCP)", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_SITE_AND_APP_GROUP, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaBySiteAndDscpDashReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        // The pair key is source site plus DSCP app group.
        pfrTcaBySiteAndDscpDashReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexKeyMakerPairImpl(
                                new FlexPfrv3SrcSiteKeyMaker(false, false),
                                new FlexPfrv3DscpAppGroupKeyMaker()
                        )
                )
        );

        // Like the site-only alert report, the site name is taken from the exporter here.
        pfrTcaBySiteAndDscpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker(),
                new KeyDefinition(
                    new KeyFieldDefinition(
                        (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                        SnmpInfoElements.EXPORTER_ID),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_SITE_NAME,
                        SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC),
                    new KeyFieldDefinition(
                        DataRecordFieldExtractorDefinitions.DSCP_IPV6_TRAFFIC_CLASS_AS_APP_GROUP_NAME_OR_UNKNOWN,
                        SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
                )));

        pfrTcaBySiteAndDscpDashReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaBySiteAndDscpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaBySiteAndDscpDashReport.setUseDataDirection(false);
        pfrTcaBySiteAndDscpDashReport.setForceDeviceToInterfaceMap(true);
        pfrTcaBySiteAndDscpDashReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaBySiteAndDscpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaBySiteAndDscpDashReport.setShowTotals(true);
        pfrTcaBySiteAndDscpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        pfrTcaBySiteAndDscpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaBySiteAndDscpDashReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // pfrBySiteDashReport
        ReportDefinition pfrBySiteDashReport = new ReportDefinition("Performance by Site", ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_SITE, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_LOSS_PEAK,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_DELAY_PEAK, TotalDataSortBy.PFR_JITTER_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true
        );

        // All eight performance reports share PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM and
        // PFR_PERFORMANCE_AGGREGATION_TEMPLATE.
        pfrBySiteDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        pfrBySiteDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SrcSiteKeyMaker(false, false)));

        // There is no KeyDefinition here, unlike the alert reports. Site, app group and
        // service-provider performance reports all preaggregate through
        // PathResolutionFlexPfrv3IngressKeyMaker.
        pfrBySiteDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressKeyMaker()));
        pfrBySiteDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        // PFRV3_INGRESS marks every performance report.
        pfrBySiteDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrBySiteDashReport.setGetAllDeviceToInterfaceMap(true);
        // Performance reports honour data direction and default to OUTBOUND.
        pfrBySiteDashReport.setUseDataDirection(true);
        pfrBySiteDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Totals stay off because rows hold averages and peaks.
        pfrBySiteDashReport.setShowTotals(false);
        // Long-term data for this report is read from the PFR_PERFORMANCE_ALL report type rather
        // than its own type. The post-processing key maker set two lines down then regroups those
        // rows by this report's key. All eight performance reports name the same source.
        pfrBySiteDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        // Index 0 is the single key maker from the DatasetDefinition set above, so this line must
        // stay after setDatasetDefinitions. Here that key maker is the source-site one.
        pfrBySiteDashReport.setLongTermPostProcessingKeyMaker(pfrBySiteDashReport.getFlexKeyMakers()[0]);
        pfrBySiteDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        // Averages and peaks are listed per metric, delay first. The sort list above puts loss
        // first.
        pfrBySiteDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        // The source site is labelled "Site Name" in the site reports and "Src Site" in the
        // site-pair reports.
        pfrBySiteDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site Name"));

        // This report does not call setForceDeviceToInterfaceMap; only the three site-pair
        // performance reports set it.
        pfrBySiteDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        // pfrBySiteAndSpDashReport
        ReportDefinition pfrBySiteAndSpDashReport = new ReportDefinition("Performance by Site and Service Provider", ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_LOSS_PEAK,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_DELAY_PEAK, TotalDataSortBy.PFR_JITTER_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true
        );

        pfrBySiteAndSpDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        // The pair key is source site plus the ingress service-provider key maker.
        pfrBySiteAndSpDashReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexKeyMakerPairImpl(
                                new FlexPfrv3SrcSiteKeyMaker(false, false),
                                new FlexPfrv3SpIngressKeyMaker()
                        )
                )
        );

        // The site-pair and service-provider performance report reuses this same preaggregation
        // key maker.
        pfrBySiteAndSpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressSpKeyMaker()));
        pfrBySiteAndSpDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrBySiteAndSpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrBySiteAndSpDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrBySiteAndSpDashReport.setUseDataDirection(true);
        pfrBySiteAndSpDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrBySiteAndSpDashReport.setShowTotals(false);
        pfrBySiteAndSpDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        // Index 0 is the pair key maker built in the DatasetDefinition above.
        pfrBySiteAndSpDashReport.setLongTermPostProcessingKeyMaker(pfrBySiteAndSpDashReport.getFlexKeyMakers()[0]);
        pfrBySiteAndSpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrBySiteAndSpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        pfrBySiteAndSpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site Name"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"));

        pfrBySiteAndSpDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        // pfrBySitePairDashReport
        ReportFlowValidator pfrV3SitePairFlowValidator = FlexibleReportFlowValidator
                .createBuilder("pfrV3SitePairFlowValidator")
                .addRequiredFields(
                        SnmpInfoElements.SOURCE_SITE_ID.getId(),
                        SnmpInfoElements.DESTINATION_SITE_ID.getId(),
                        SnmpInfoElements.ONE_WAY_DELAY.getId(),
                        SnmpInfoElements.IN_BYTES.getId())
                .build();

        // pfrV3SitePairFlowValidator, built just above, requires SOURCE_SITE_ID,
        // DESTINATION_SITE_ID, ONE_WAY_DELAY and IN_BYTES. It is shared by the three site-pair
        // performance reports, so changing it changes all three. The other performance reports use
        // PFR_V3_INGRESS_FLOW_VALIDATOR. The default sort PFR_PKT_LOSS_AVG is in the sort list, as
        // every default sort in this method is.
        ReportDefinition pfrBySitePairDashReport = new ReportDefinition("Performance by Site Pair",
            ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR,
            FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_DELAY_AVG,
                TotalDataSortBy.PFR_DELAY_PEAK,
                TotalDataSortBy.PFR_JITTER_AVG,
                TotalDataSortBy.PFR_JITTER_PEAK,
                TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK,
                TotalDataSortBy.PFR_LOSS_AVG,
                TotalDataSortBy.PFR_LOSS_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG,
            true,
            true
        );

        pfrBySitePairDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        // This is the same site-pair key maker as the site-pair alert report.
        pfrBySitePairDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SitePairKeyMaker()));

        pfrBySitePairDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3SitePairKeyMaker()));
        pfrBySitePairDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrBySitePairDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrBySitePairDashReport.setGetAllDeviceToInterfaceMap(true);
        // The three site-pair performance reports set this flag; the other five performance
        // reports do not.
        pfrBySitePairDashReport.setForceDeviceToInterfaceMap(true);
        pfrBySitePairDashReport.setUseDataDirection(true);
        pfrBySitePairDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrBySitePairDashReport.setShowTotals(false);
        pfrBySitePairDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        pfrBySitePairDashReport.setLongTermPostProcessingKeyMaker(pfrBySitePairDashReport.getFlexKeyMakers()[0]);
        pfrBySitePairDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrBySitePairDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        pfrBySitePairDashReport.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(), "Dst Site"));

        // This validator is shared with the two other site-pair performance reports.
        pfrBySitePairDashReport.setReportFlowValidator(pfrV3SitePairFlowValidator);

        // pfrBySitePairAndDscpDashReport
        ReportDefinition pfrBySitePairAndDscpDashReport = new ReportDefinition("Performance by Site Pair and App Group (DSCP)", ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR_AND_APP_GROUP, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_DELAY_PEAK,
                TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_JITTER_PEAK, TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_LOSS_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true
        );

        pfrBySitePairAndDscpDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        // The site-pair, DSCP and app-group key is also used by the matching alert report.
        pfrBySitePairAndDscpDashReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexPfrv3SitePairDscpAppGroupKeyMaker()));

        // The site-pair alert report with DSCP uses this same preaggregation key maker, with an
        // added KeyDefinition.
        pfrBySitePairAndDscpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3SitePairDscpKeyMaker()));
        pfrBySitePairAndDscpDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrBySitePairAndDscpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrBySitePairAndDscpDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrBySitePairAndDscpDashReport.setForceDeviceToInterfaceMap(true);
        pfrBySitePairAndDscpDashReport.setUseDataDirection(true);
        pfrBySitePairAndDscpDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrBySitePairAndDscpDashReport.setShowTotals(false);
        pfrBySitePairAndDscpDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        pfrBySitePairAndDscpDashReport.setLongTermPostProcessingKeyMaker(pfrBySitePairAndDscpDashReport.getFlexKeyMakers()[0]);
        pfrBySitePairAndDscpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrBySitePairAndDscpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        pfrBySitePairAndDscpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(), "Dst Site"),
            new ImmutablePair<>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"));
        pfrBySitePairAndDscpDashReport.setReportFlowValidator(pfrV3SitePairFlowValidator);

        // pfrBySitePairAndSpDashReport
        ReportDefinition pfrBySitePairAndSpDashReport = new ReportDefinition("Performance by Site Pair and Service Provider", ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR_AND_SERVICE_PROVIDER, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_DELAY_PEAK,
                TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_JITTER_PEAK, TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_LOSS_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true
        );

        pfrBySitePairAndSpDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        // A single key maker covers site pair and service provider here, where other combinations
        // use FlexKeyMakerPairImpl.
        pfrBySitePairAndSpDashReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexPfrv3SitePairServiceProviderIngressKeyMaker(false)));

        // This uses the same ingress service-provider preaggregation as the site and
        // service-provider report.
        pfrBySitePairAndSpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressSpKeyMaker()));
        pfrBySitePairAndSpDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrBySitePairAndSpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrBySitePairAndSpDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrBySitePairAndSpDashReport.setForceDeviceToInterfaceMap(true);
        pfrBySitePairAndSpDashReport.setUseDataDirection(true);
        pfrBySitePairAndSpDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrBySitePairAndSpDashReport.setShowTotals(false);
        pfrBySitePairAndSpDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        pfrBySitePairAndSpDashReport.setLongTermPostProcessingKeyMaker(pfrBySitePairAndSpDashReport.getFlexKeyMakers()[0]);
        pfrBySitePairAndSpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrBySitePairAndSpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        pfrBySitePairAndSpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(), "Dst Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"));
        pfrBySitePairAndSpDashReport.setReportFlowValidator(pfrV3SitePairFlowValidator);

        // pfrBySiteAndDscpDashReport
        ReportDefinition pfrBySiteAndDscpDashReport = new ReportDefinition("Performance by Site and App Group (DSCP)", ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_SITE_AND_APP_GROUP, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_LOSS_PEAK,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_DELAY_PEAK, TotalDataSortBy.PFR_JITTER_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true
        );

        pfrBySiteAndDscpDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        pfrBySiteAndDscpDashReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexKeyMakerPairImpl(
                                new FlexPfrv3SrcSiteKeyMaker(false, false),
                                new FlexPfrv3DscpAppGroupKeyMaker()
                        )
                )
        );

        // Preaggregation is the plain ingress key maker even though the dataset pairs site with
        // app group.
        pfrBySiteAndDscpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressKeyMaker()));
        pfrBySiteAndDscpDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrBySiteAndDscpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrBySiteAndDscpDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrBySiteAndDscpDashReport.setUseDataDirection(true);
        pfrBySiteAndDscpDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrBySiteAndDscpDashReport.setShowTotals(false);
        pfrBySiteAndDscpDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        pfrBySiteAndDscpDashReport.setLongTermPostProcessingKeyMaker(pfrBySiteAndDscpDashReport.getFlexKeyMakers()[0]);
        pfrBySiteAndDscpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrBySiteAndDscpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        pfrBySiteAndDscpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site Name"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"));

        pfrBySiteAndDscpDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        // pfrByAppGroupDashReport
        ReportDefinition pfrByAppGroupDashReport = new ReportDefinition("Performance by App Group (DSCP)", ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_APP_GROUP, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_LOSS_PEAK,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_DELAY_PEAK, TotalDataSortBy.PFR_JITTER_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true
        );

        pfrByAppGroupDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        // This is the QoS app-group key maker, not the PFR DSCP key maker used by the alert
        // reports.
        pfrByAppGroupDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexDscpAppGroupKeyMaker()));

        pfrByAppGroupDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressKeyMaker()));
        pfrByAppGroupDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrByAppGroupDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrByAppGroupDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrByAppGroupDashReport.setUseDataDirection(true);
        pfrByAppGroupDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrByAppGroupDashReport.setShowTotals(false);
        pfrByAppGroupDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        pfrByAppGroupDashReport.setLongTermPostProcessingKeyMaker(pfrByAppGroupDashReport.getFlexKeyMakers()[0]);
        pfrByAppGroupDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrByAppGroupDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        pfrByAppGroupDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"));

        pfrByAppGroupDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        // pfrBySpDashReport
        ReportDefinition pfrBySpDashReport = new ReportDefinition("Performance by Service Provider", ReportGroup.PFR,
            ReportTypeDto.PFR_PERFORMANCE_BY_SP, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.PFR_LOSS_AVG, TotalDataSortBy.PFR_PKT_LOSS_AVG,
                TotalDataSortBy.PFR_DELAY_AVG, TotalDataSortBy.PFR_JITTER_AVG, TotalDataSortBy.PFR_LOSS_PEAK,
                TotalDataSortBy.PFR_PKT_LOSS_PEAK, TotalDataSortBy.PFR_DELAY_PEAK, TotalDataSortBy.PFR_JITTER_PEAK),
            TotalDataSortBy.PFR_PKT_LOSS_AVG, true, true
        );

        pfrBySpDashReport.setAggregationDefinition(PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM);

        // The ingress service-provider key maker is also used in the site and service-provider
        // pair.
        pfrBySpDashReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SpIngressKeyMaker()));

        pfrBySpDashReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexPfrv3IngressKeyMaker()));
        pfrBySpDashReport.setAggregatedTemplate(PFR_PERFORMANCE_AGGREGATION_TEMPLATE);
        pfrBySpDashReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_INGRESS);
        pfrBySpDashReport.setGetAllDeviceToInterfaceMap(true);
        pfrBySpDashReport.setUseDataDirection(true);
        pfrBySpDashReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        pfrBySpDashReport.setShowTotals(false);
        pfrBySpDashReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.PFR_PERFORMANCE_ALL, FlowTechnologyType.PFR));
        pfrBySpDashReport.setLongTermPostProcessingKeyMaker(pfrBySpDashReport.getFlexKeyMakers()[0]);
        pfrBySpDashReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrBySpDashReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId()
        );
        pfrBySpDashReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"));

        pfrBySpDashReport.setReportFlowValidator(PFR_V3_INGRESS_FLOW_VALIDATOR);

        // pfrTcaBySitePairAppGroupDscpReport
        ReportDefinition pfrTcaBySitePairAppGroupDscpReport = new ReportDefinition("Alerts by Site Pair and App Group (DSCP)", ReportGroup.PFR,
            ReportTypeDto.PFR_TCA_BY_SITE_PAIR_APP_GROUP, FlowTechnologyType.PFR,
            Arrays.asList(TotalDataSortBy.TOTAL_ALERTS,
                TotalDataSortBy.PFR_TCA_BYTES_LOSS_COUNT, TotalDataSortBy.PFR_TCA_DELAY_COUNT,
                TotalDataSortBy.PFR_TCA_JITTER_COUNT, TotalDataSortBy.PFR_TCA_UNREACH_COUNT),
            TotalDataSortBy.TOTAL_ALERTS, true, true
        );

        pfrTcaBySitePairAppGroupDscpReport.setAggregationDefinition(PFR_TCA_AGGREGATION_ALGORITHM);

        pfrTcaBySitePairAppGroupDscpReport.setDatasetDefinitions(
                new DatasetDefinition(
                        new FlexPfrv3SitePairDscpAppGroupKeyMaker()));
        // The KeyDefinition is the site-pair key plus the DSCP app group.
        pfrTcaBySitePairAppGroupDscpReport.setPreaggregationDefinitions(
            new PreaggregationDefinition(new PathResolutionFlexPfrv3SitePairDscpKeyMaker(),
                new KeyDefinition(
                        new KeyFieldDefinition(
                               (FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES,
                               SnmpInfoElements.EXPORTER_ID),
                       new KeyFieldDefinition(
                               DataRecordFieldExtractorDefinitions.SOURCE_SITE_NAME_OR_INTERNET_UNKNOWN,
                               SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC),
                       new KeyFieldDefinition(
                               DataRecordFieldExtractorDefinitions.DEST_SITE_NAME_OR_INTERNET_UNKNOWN,
                               SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC),
                       new KeyFieldDefinition(
                               DataRecordFieldExtractorDefinitions.DSCP_IPV6_TRAFFIC_CLASS_AS_APP_GROUP_NAME_OR_UNKNOWN,
                               SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
                )));

        pfrTcaBySitePairAppGroupDscpReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build()
        );

        pfrTcaBySitePairAppGroupDscpReport.setFlexIntervalDataType(FlexIntervalDataType.PFRV3_TCA);

        pfrTcaBySitePairAppGroupDscpReport.setGetAllDeviceToInterfaceMap(true);
        pfrTcaBySitePairAppGroupDscpReport.setForceDeviceToInterfaceMap(true);
        pfrTcaBySitePairAppGroupDscpReport.setUseDataDirection(false);
        pfrTcaBySitePairAppGroupDscpReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        pfrTcaBySitePairAppGroupDscpReport.setRestKeyProcessing(RestKeyProcessing.ONE_KEY);
        pfrTcaBySitePairAppGroupDscpReport.setShowTotals(true);
        pfrTcaBySitePairAppGroupDscpReport.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        // As in the site-pair alert report, labels are keyed on SOURCE_SITE_ID and
        // DESTINATION_SITE_ID.
        pfrTcaBySitePairAppGroupDscpReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.SOURCE_SITE_ID.getId(), "Src Site"),
            new ImmutablePair<>(SnmpInfoElements.DESTINATION_SITE_ID.getId(), "Dst Site"),
            new ImmutablePair<>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Alerts"));
        pfrTcaBySitePairAppGroupDscpReport.setReportFlowValidator(PFR_V3_TCA_FLOW_VALIDATOR);

        // Callers receive the 22 definitions in this order, which differs from the order they are
        // built in above. Each appears exactly once.
        return CollectionUtils.toImmutableList(
                pfrTcaAllDashReport,
                pfrTcaBySiteDashReport,
                pfrTcaByDscpDashReport,
                pfrTcaByServiceProviderDashReport,
                pfrTcaBySitePairDashReport,
                pfrBySiteDashReport,
                pfrBySiteAndSpDashReport,
                pfrBySitePairDashReport,
                pfrByAppGroupDashReport,
                pfrBySpDashReport,
                pfrMitigationHandlingDashReport,
                pfrCorrectedReport,
                pfrImmitigatableReport,
                outOfPolicyEventRpt,
                pfrTcaBySitePairAppGroupDscpReport,
                pfrBySiteAndDscpDashReport,
                pfrTcaBySiteAndSpDashReport,
                pfrTcaBySiteAndDscpDashReport,
                pfrTcaByDscpAndSpDashReport,
                pfrTcaBySitePairAndSpPfrReport,
                pfrBySitePairAndDscpDashReport,
                pfrBySitePairAndSpDashReport
        );
    }
}
