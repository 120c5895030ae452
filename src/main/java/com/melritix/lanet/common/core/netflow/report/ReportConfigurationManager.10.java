package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.validator.NselDeniedEventsFlowValidator;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.firewall.FlexDeniedEventsKeyMaker;
import java.util.Arrays;

/**
 * Builds the fixed report definitions. Each call to the NSEL builder creates new instances.
 */
public class ReportConfigurationManager {

    /**
     * Shared by both NSEL reports: when rows merge, their TOTAL_FLOWS_EXP values are summed. This
     * is the only field the aggregated templates below carry.
     */
    private static final FlexAggregationAlgorithmDefinition FLOWS_AGGREGATION_ALGORITHM = FlexAggregationAlgorithmDefinition.builder()
            .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM).build();

    /**
     * NSEL reports
     */
    private static ImmutableList<ReportDefinition> createNselReports() {

        // Denied Events Report
        final ReportDefinition deniedEventsReport = new ReportDefinition("Network Security Denied Events", ReportGroup.NSEL,
                ReportTypeDto.FLOW_DENIED_EVENTS, FlowTechnologyType.NSEL,
                Arrays.asList(TotalDataSortBy.FLOW), TotalDataSortBy.FLOW, true, true);
        deniedEventsReport.setAggregationDefinition(FLOWS_AGGREGATION_ALGORITHM);
        deniedEventsReport.setDatasetDefinitions(new DatasetDefinition(new FlexDeniedEventsKeyMaker()));
        deniedEventsReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build());
        deniedEventsReport.setDefaultDataDirection(DataDirection.INBOUND);
        // Columns are listed in display order: source address, site and port, then the destination
        // ones, with the count last.
        deniedEventsReport.setDisplayInfoElementIds(
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.L4_SRC_PORT.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.L4_DST_PORT.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );

        deniedEventsReport.setReportFlowValidator(new NselDeniedEventsFlowValidator());
        // This display name and the chart axis label use the same text, so the count column and
        // the chart read alike.
        deniedEventsReport.setDisplayNames(new ImmutablePair<InfoElementId, String>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Denied Events Count"));
        deniedEventsReport.setChartYAxisLabel("Denied Events Count");

        // Acl pair Report
        final ReportDefinition nselAclPair = new ReportDefinition("ACL Pair", ReportGroup.NSEL, ReportTypeDto.ACL_PAIR,
                FlowTechnologyType.NSEL, Arrays.asList(TotalDataSortBy.FLOW), TotalDataSortBy.FLOW, true, true);
        // The dataset key is just the ingress and egress ACL ids, so each row is one ACL pair.
        nselAclPair.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addField(SnmpInfoElements.INGRESS_ACL_ID.getId(), Integer.valueOf(12))
                .addField(SnmpInfoElements.EGRESS_ACL_ID.getId(), Integer.valueOf(12))
                .build())));
        // The preaggregation key adds EXPORTER_ID to the two ACL ids, so preaggregated rows stay
        // separate per exporter, while the dataset key above uses the ACL pair alone. Both
        // templates give the ACL id fields a length of 12.
        nselAclPair.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addField(SnmpInfoElements.INGRESS_ACL_ID.getId(), Integer.valueOf(12))
                .addField(SnmpInfoElements.EGRESS_ACL_ID.getId(), Integer.valueOf(12))
                .build())));
        nselAclPair.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build());

        nselAclPair.setDefaultDataDirection(DataDirection.INBOUND);
        nselAclPair.setAggregationDefinition(FLOWS_AGGREGATION_ALGORITHM);
        nselAclPair.setDisplayInfoElementIds(
                SnmpInfoElements.INGRESS_ACL_ID.getId(),
                SnmpInfoElements.EGRESS_ACL_ID.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
        // Only the ACL Pair report turns on all WAN devices. The denied events report leaves it
        // unset.
        nselAclPair.setAllWanDevices(true);

        // The array order sets the list order, with the denied events report first and ACL Pair
        // second.
        return CollectionUtils.toImmutableList(new ReportDefinition[]{deniedEventsReport, nselAclPair});
    }
}
