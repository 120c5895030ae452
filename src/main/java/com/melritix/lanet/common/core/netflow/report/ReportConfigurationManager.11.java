package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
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
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexVpnKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexVxxKeyMaker;
import java.util.Arrays;

public class ReportConfigurationManager {

    /**
     * Builds the WAN report group, which is NetFlow only. It reads class-level constants such as
     * DEFAULT_SORT_BY_LIST, FAST_BYTES_AGGREGATION_TEMPLATE, BYTES_AGGREGATION_ALGORITHM and
     * BYTES_DISPLAY_INFO_ELEMENT_IDS. Static initialization runs in textual order, so calling this
     * from a static initializer placed before those fields would see them as null.
     */
    private static ImmutableList<ReportDefinition> createWanReports() {
        ReportDefinition wanAppGroupBandwidth = new ReportDefinition("App Group (DSCP) Bandwidth", ReportGroup.WAN, ReportTypeDto.APP_GROUP_BW, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        wanAppGroupBandwidth.setFlowTechnologyTypeOptions(
            FlowTechnologyType.NETFLOW
        );
        wanAppGroupBandwidth.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanAppGroupBandwidth.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        wanAppGroupBandwidth.setDatasetDefinitions(new DatasetDefinition(
            new FlexDscpAppGroupKeyMaker()
        ));
        // Only this report allows separated inbound and outbound data.
        wanAppGroupBandwidth.setAllowsSeparatedInboundOutbound(true);
        wanAppGroupBandwidth.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanAppGroupBandwidth.setUseDataDirection(true);
        // The outbound default matches the OUT_BYTES and OUT_PKTS elements that are aggregated and
        // displayed.
        wanAppGroupBandwidth.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanAppGroupBandwidth.setShowTotals(true);
        wanAppGroupBandwidth.setGetAllDeviceToInterfaceMap(true);
        wanAppGroupBandwidth.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));
        // Reads the key makers from the dataset definition set above, so this must stay after
        // setDatasetDefinitions. Index 0 needs that definition to yield at least one key maker;
        // with none, this throws ArrayIndexOutOfBoundsException while the reports are built.
        wanAppGroupBandwidth.setLongTermPostProcessingKeyMaker(wanAppGroupBandwidth.getFlexKeyMakers()[0]);
        // TWO_KEY is set on every byte and capacity report, including single-key ones such as
        // this.
        wanAppGroupBandwidth.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanAppGroupBandwidth.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId()
        );

        // Display names are keyed by element id. Bit rate and packet rate are displayed but have
        // no entry here.
        wanAppGroupBandwidth.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)")
        );

        // All nine byte and capacity reports cover all WAN devices; the VPN and VRF reports do not
        // set this.
        wanAppGroupBandwidth.setAllWanDevices(true);

        ReportDefinition wanDscpBySpDev = new ReportDefinition("App Group (DSCP) Bandwidth by Service Provider", ReportGroup.WAN, ReportTypeDto.APP_GROUP_BY_SP, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        wanDscpBySpDev.setFlowTechnologyTypeOptions(
            FlowTechnologyType.NETFLOW
        );
        wanDscpBySpDev.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanDscpBySpDev.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        // The pair order sets the key order, and the display columns below follow it: app group
        // element first, service provider element second. Throughout this method, the service
        // provider key maker takes false when it is the second key of a pair and true when it is
        // first or alone.
        wanDscpBySpDev.setDatasetDefinitions(new DatasetDefinition(
            new FlexKeyMakerPairImpl(
                new FlexDscpAppGroupKeyMaker(),
                new FlexServiceProviderKeyMaker(false)
            )
        ));
        wanDscpBySpDev.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanDscpBySpDev.setUseDataDirection(true);
        wanDscpBySpDev.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanDscpBySpDev.setShowTotals(true);
        wanDscpBySpDev.setGetAllDeviceToInterfaceMap(true);
        wanDscpBySpDev.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));
        wanDscpBySpDev.setLongTermPostProcessingKeyMaker(wanDscpBySpDev.getFlexKeyMakers()[0]);
        wanDscpBySpDev.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanDscpBySpDev.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId()
        );

        wanDscpBySpDev.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)")
        );
        wanDscpBySpDev.setAllWanDevices(true);

        ReportDefinition wanDscpBySiteDev = new ReportDefinition("App Group (DSCP) Bandwidth by Site", ReportGroup.WAN, ReportTypeDto.APP_GROUP_BY_SITE, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        wanDscpBySiteDev.setFlowTechnologyTypeOptions(
            FlowTechnologyType.NETFLOW
        );
        wanDscpBySiteDev.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanDscpBySiteDev.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        // FlexPfrv3SrcSiteKeyMaker takes (true, true) everywhere in this method, whether alone or
        // in either position of a pair.
        wanDscpBySiteDev.setDatasetDefinitions(new DatasetDefinition(
            new FlexKeyMakerPairImpl(
                new FlexDscpAppGroupKeyMaker(),
                new FlexPfrv3SrcSiteKeyMaker(true, true)
            )
        ));
        wanDscpBySiteDev.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanDscpBySiteDev.setGetAllDeviceToInterfaceMap(true);
        wanDscpBySiteDev.setUseDataDirection(true);
        wanDscpBySiteDev.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanDscpBySiteDev.setShowTotals(true);
        wanDscpBySiteDev.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));
        wanDscpBySiteDev.setLongTermPostProcessingKeyMaker(wanDscpBySiteDev.getFlexKeyMakers()[0]);
        wanDscpBySiteDev.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanDscpBySiteDev.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId()
        );

        wanDscpBySiteDev.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets")
        );
        wanDscpBySiteDev.setAllWanDevices(true);

        // When records merge, flows, bytes and packets add up, but capacity keeps the largest
        // value. For example, two records each with capacity 100 and 40 bytes merge to capacity
        // 100 and 80 bytes, not capacity 200. This is local to the method and shared by the three
        // capacity reports below.
        FlexAggregationAlgorithmDefinition BYTES_AND_CAPACITY_AGGREGATION_ALGORITHM =
            FlexAggregationAlgorithmDefinition.builder().addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_CAPACITY.getId(), FlexAggregationAlgorithms.MAX)
                .build();
        // Lists the same four elements that the algorithm above aggregates, so keep the two in
        // step when adding or removing a field.
        Template BYTES_AND_CAPACITY_AGGREGATION_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
            .addFieldWithMaxLength(SnmpInfoElements.OUT_PKTS)
            .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_CAPACITY)
            .build();
        // The capacity reports swap DEFAULT_SORT_BY_LIST for this list, which adds
        // CAPACITY_UTILIZATION so it can serve as the default sort. Keep the default among the
        // listed keys.
        ReportDefinition wanSiteUtilization = new ReportDefinition("Site Capacity Utilization", ReportGroup.WAN, ReportTypeDto.SITE_UTILIZATION, FlowTechnologyType.NETFLOW,
            Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE, TotalDataSortBy.PACKET, TotalDataSortBy.PACKET_RATE, TotalDataSortBy.FLOW,TotalDataSortBy.CAPACITY_UTILIZATION),
            TotalDataSortBy.CAPACITY_UTILIZATION, true, true);
        wanSiteUtilization.setFlowTechnologyTypeOptions(
            FlowTechnologyType.NETFLOW
        );
        wanSiteUtilization.setAggregatedTemplate(BYTES_AND_CAPACITY_AGGREGATION_TEMPLATE);
        wanSiteUtilization.setAggregationDefinition(BYTES_AND_CAPACITY_AGGREGATION_ALGORITHM);
        wanSiteUtilization.setDatasetDefinitions(new DatasetDefinition(
            new FlexPfrv3SrcSiteKeyMaker(true, true)
        ));
        wanSiteUtilization.setGetAllDeviceToInterfaceMap(true);
        wanSiteUtilization.setUseDataDirection(true);
        wanSiteUtilization.setDefaultDataDirection(DataDirection.OUTBOUND);
        // From here on the WAN reports turn totals off; only the three app group bandwidth reports
        // above show them.
        wanSiteUtilization.setShowTotals(false);
        wanSiteUtilization.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));

        wanSiteUtilization.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanSiteUtilization.setLongTermPostProcessingKeyMaker(wanSiteUtilization.getFlexKeyMakers()[0]);
        // Capacity utilization is displayed, but it is not among the fields that the template
        // stores or the algorithm aggregates.
        wanSiteUtilization.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(),
            SnmpInfoElements.LIVEACTION_CAPACITY.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        wanSiteUtilization.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(), "Site Capacity Utilized"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_CAPACITY.getId(), "Site Total Capacity")
        );
        wanSiteUtilization.setAllWanDevices(true);

        ReportDefinition wanDscpBySite = new ReportDefinition("Site Capacity Utilization by App Group (DSCP)", ReportGroup.WAN, ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP, FlowTechnologyType.NETFLOW,
            Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE, TotalDataSortBy.PACKET, TotalDataSortBy.PACKET_RATE, TotalDataSortBy.FLOW,TotalDataSortBy.CAPACITY_UTILIZATION),
            TotalDataSortBy.CAPACITY_UTILIZATION, true, true);
        wanDscpBySite.setFlowTechnologyTypeOptions(
            FlowTechnologyType.NETFLOW
        );
        wanDscpBySite.setAggregatedTemplate(BYTES_AND_CAPACITY_AGGREGATION_TEMPLATE);
        wanDscpBySite.setAggregationDefinition(BYTES_AND_CAPACITY_AGGREGATION_ALGORITHM);
        // Site comes first and app group second, the reverse of the pair in wanDscpBySiteDev. The
        // two reports use the same elements but differ in key order.
        wanDscpBySite.setDatasetDefinitions(new DatasetDefinition(
            new FlexKeyMakerPairImpl(
                new FlexPfrv3SrcSiteKeyMaker(true, true),
                new FlexDscpAppGroupKeyMaker()
            )
        ));
        wanDscpBySite.setGetAllDeviceToInterfaceMap(true);
        wanDscpBySite.setUseDataDirection(true);
        wanDscpBySite.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanDscpBySite.setShowTotals(false);
        wanDscpBySite.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));

        wanDscpBySite.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanDscpBySite.setLongTermPostProcessingKeyMaker(wanDscpBySite.getFlexKeyMakers()[0]);
        wanDscpBySite.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(),
            SnmpInfoElements.LIVEACTION_CAPACITY.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        wanDscpBySite.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(), "Site Capacity Utilized"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_CAPACITY.getId(), "Site Total Capacity"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)")
        );
        wanDscpBySite.setAllWanDevices(true);

        ReportDefinition spUtilization = new ReportDefinition("Service Provider Bandwidth", ReportGroup.WAN, ReportTypeDto.SP_UTILIZATION, FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        spUtilization.setFlowTechnologyTypeOptions(
            FlowTechnologyType.NETFLOW
        );
        spUtilization.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        spUtilization.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        spUtilization.setDatasetDefinitions(new DatasetDefinition(
            new FlexServiceProviderKeyMaker(true)
        ));
        spUtilization.setGetAllDeviceToInterfaceMap(true);
        spUtilization.setUseDataDirection(true);
        spUtilization.setDefaultDataDirection(DataDirection.OUTBOUND);
        spUtilization.setShowTotals(false);
        spUtilization.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));

        spUtilization.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        spUtilization.setLongTermPostProcessingKeyMaker(spUtilization.getFlexKeyMakers()[0]);
        spUtilization.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        spUtilization.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets")
        );
        spUtilization.setAllWanDevices(true);

        ReportDefinition wanSiteBySpReport = new ReportDefinition("Site Capacity Utilization by Service Provider", ReportGroup.WAN, ReportTypeDto.SITE_UTILIZATION_BY_SP, FlowTechnologyType.NETFLOW,
            Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE, TotalDataSortBy.PACKET, TotalDataSortBy.PACKET_RATE, TotalDataSortBy.FLOW,TotalDataSortBy.CAPACITY_UTILIZATION),
            TotalDataSortBy.CAPACITY_UTILIZATION, true, true);
        wanSiteBySpReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        wanSiteBySpReport.setAggregatedTemplate(BYTES_AND_CAPACITY_AGGREGATION_TEMPLATE);
        wanSiteBySpReport.setAggregationDefinition(BYTES_AND_CAPACITY_AGGREGATION_ALGORITHM);
        wanSiteBySpReport.setDatasetDefinitions(new DatasetDefinition(
            new FlexKeyMakerPairImpl(
                new FlexPfrv3SrcSiteKeyMaker(true, true),
                new FlexServiceProviderKeyMaker(false)
            )
        ));
        wanSiteBySpReport.setGetAllDeviceToInterfaceMap(true);
        wanSiteBySpReport.setUseDataDirection(true);
        wanSiteBySpReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanSiteBySpReport.setShowTotals(false);
        wanSiteBySpReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));

        wanSiteBySpReport.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanSiteBySpReport.setLongTermPostProcessingKeyMaker(wanSiteBySpReport.getFlexKeyMakers()[0]);
        wanSiteBySpReport.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(),
            SnmpInfoElements.LIVEACTION_CAPACITY.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        wanSiteBySpReport.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(), "Site Capacity Utilized"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_CAPACITY.getId(), "Site Total Capacity")
        );
        wanSiteBySpReport.setAllWanDevices(true);

        ReportDefinition wanSpByDscp = new ReportDefinition("Service Provider Bandwidth by App Group (DSCP)", ReportGroup.WAN, ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP, FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        wanSpByDscp.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        wanSpByDscp.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanSpByDscp.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        wanSpByDscp.setDatasetDefinitions(new DatasetDefinition(
            new FlexKeyMakerPairImpl(
                new FlexServiceProviderKeyMaker(true),
                new FlexDscpAppGroupKeyMaker()
            )
        ));
        wanSpByDscp.setGetAllDeviceToInterfaceMap(true);
        wanSpByDscp.setUseDataDirection(true);
        wanSpByDscp.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanSpByDscp.setShowTotals(false);
        wanSpByDscp.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));

        wanSpByDscp.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanSpByDscp.setLongTermPostProcessingKeyMaker(wanSpByDscp.getFlexKeyMakers()[0]);
        wanSpByDscp.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        wanSpByDscp.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(), "App Group (DSCP)")
        );
        wanSpByDscp.setAllWanDevices(true);


        ReportDefinition wanSpBySite = new ReportDefinition("Service Provider Bandwidth by Site", ReportGroup.WAN, ReportTypeDto.SP_UTILIZATION_BY_SITE, FlowTechnologyType.NETFLOW,
            DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        wanSpBySite.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        wanSpBySite.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanSpBySite.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        wanSpBySite.setDatasetDefinitions(new DatasetDefinition(
            new FlexKeyMakerPairImpl(
                new FlexServiceProviderKeyMaker(true),
                new FlexPfrv3SrcSiteKeyMaker(true, true)
            )
        ));
        wanSpBySite.setGetAllDeviceToInterfaceMap(true);
        wanSpBySite.setUseDataDirection(true);
        wanSpBySite.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanSpBySite.setShowTotals(false);
        wanSpBySite.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.APPLICATION_DSCP_AUDIT));

        wanSpBySite.setRestKeyProcessing(RestKeyProcessing.TWO_KEY);
        wanSpBySite.setLongTermPostProcessingKeyMaker(wanSpBySite.getFlexKeyMakers()[0]);
        wanSpBySite.setDisplayInfoElementIds(
            SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
            SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
            SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
            SnmpInfoElements.OUT_BYTES.getId(),
            SnmpInfoElements.OUT_PKTS.getId(),
            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        wanSpBySite.setDisplayNames(
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), "Service Provider"),
            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site"),
            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Flows"),
            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Bytes"),
            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Packets")
        );
        wanSpBySite.setAllWanDevices(true);

        // The VPN and VRF reports set no data-direction use, rest-key processing, all-WAN-devices
        // flag or long-term post-processing key maker, so those keep whatever ReportDefinition
        // holds. They also draw long-term data from BASIC_SITE_TO_SITE_APPLICATION rather than
        // APPLICATION_DSCP_AUDIT.
        ReportDefinition wanVpn = new ReportDefinition("VPN", ReportGroup.WAN, ReportTypeDto.VPN_ID, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        wanVpn.setDatasetDefinitions(new DatasetDefinition(
            new FlexVpnKeyMaker()
        ));
        wanVpn.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanVpn.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);

        // Only the VPN and VRF reports set FAST_BYTE interval data.
        wanVpn.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        wanVpn.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION));
        wanVpn.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanVpn.setFlowTechnologyTypeOptions( 
            FlowTechnologyType.NETFLOW
        );

        // The VPN id column comes first, followed by the shared byte columns. The single-element
        // list closes before BYTES_DISPLAY_INFO_ELEMENT_IDS, which is passed as a separate
        // argument.
        wanVpn.setDisplayInfoElementIdsConcatenated(Arrays.asList(
            SnmpInfoElements.VIPTELA_VPN_ID.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS);

        ReportDefinition wanVxx = new ReportDefinition("VRF", ReportGroup.WAN, ReportTypeDto.VXX_ID, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        wanVxx.setDatasetDefinitions(new DatasetDefinition(
            new FlexVxxKeyMaker()
        ));
        wanVxx.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        wanVxx.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);

        wanVxx.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        wanVxx.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION));
        wanVxx.setDefaultDataDirection(DataDirection.OUTBOUND);
        wanVxx.setFlowTechnologyTypeOptions( 
            FlowTechnologyType.NETFLOW
        );
        wanVxx.setDisplayInfoElementIdsConcatenated(Arrays.asList(
            SnmpInfoElements.LIVEACTION_VXX_ID.getId()),
            BYTES_DISPLAY_INFO_ELEMENT_IDS);

        // This is the order callers receive, and it differs from construction order: the by-site
        // app group report comes before the by-service-provider one.
        return CollectionUtils.toImmutableList(
            wanAppGroupBandwidth,
            wanDscpBySiteDev,
            wanDscpBySpDev,
            wanSiteUtilization,
            wanDscpBySite,
            wanSiteBySpReport,
            spUtilization,
            wanSpByDscp,
            wanSpBySite,
            wanVpn,
            wanVxx
        );
    }

}
