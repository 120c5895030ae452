package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerTransferImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerTransferImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexDstInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexExporterInterfaceDirectionKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexInterfacePairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexSrcDstBidirPairAsKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexSrcDstBidirPairSubnetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexSrcDstPairSubnetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexSubnetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.MultiKeyFlexDirectionInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.PathResolutionFlexSrcDstBidirPairAsKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.PathResolutionFlexSrcDstBidirPairSubnetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.PathResolutionFlexSrcDstPairSubnetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.PathResolutionFlexSubnetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexExporterSiteKeyMaker;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Every definition built here uses ReportGroup.NETWORK and FlowTechnologyType.NETFLOW.
 */
public class ReportConfigurationManager {

    // Builds the network report definitions.
    private static ImmutableList<ReportDefinition> createNetworkReports() {

        // The first boolean flag is false here and in the two "Source or Destination" reports, and
        // true in all the others. None of these three calls setAllowsSeparatedInboundOutbound.
        ReportDefinition interfaceBandwidthSummarySingleRun = new ReportDefinition(
                "Interface Bandwidth Summary", ReportGroup.NETWORK, ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY,
                FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, false, true);


        // Multiple charts goes with the two dataset definitions below, which differ only in the
        // key maker flag.
        interfaceBandwidthSummarySingleRun.setIsMultipleCharts(true);
        interfaceBandwidthSummarySingleRun.setDatasetDefinitions(
                new DatasetDefinition(new FlexExporterInterfaceDirectionKeyMaker(true)),
                new DatasetDefinition(new FlexExporterInterfaceDirectionKeyMaker(false))
        );
        // Only this report sets a top-N dataset count.
        interfaceBandwidthSummarySingleRun.setTopNDatasetCount(50);
        // All sixteen reports set this template, BYTES_AGGREGATION_ALGORITHM and
        // FlexIntervalDataType.FAST_BYTE together. Changing one of them without the others gives a
        // report a mix that no other report uses.
        interfaceBandwidthSummarySingleRun.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        interfaceBandwidthSummarySingleRun.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        interfaceBandwidthSummarySingleRun.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Every report here that turns data direction off defaults to INBOUND_AND_OUTBOUND: this
        // one, Bandwidth Summary and Exporter Site Bandwidth.
        interfaceBandwidthSummarySingleRun.setUseDataDirection(false);
        interfaceBandwidthSummarySingleRun.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.BANDWIDTH_UTILIZATION));
        interfaceBandwidthSummarySingleRun.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        interfaceBandwidthSummarySingleRun.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(),
                        SnmpInfoElements.DEVICE_SERIAL.getId(),
                        SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                        SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                        SnmpInfoElements.DIRECTION.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        interfaceBandwidthSummarySingleRun.setDisplayNames(BYTES_NAME_MAPPING);
        interfaceBandwidthSummarySingleRun.setAllWanDevices(true);

        ReportDefinition interfaceBandwidth = new ReportDefinition(
                "Interface Bandwidth", ReportGroup.NETWORK, ReportTypeDto.INTERFACE_BANDWIDTH,
                FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        interfaceBandwidth.setDatasetDefinitions(
                new DatasetDefinition(new MultiKeyFlexDirectionInterfaceKeyMaker())
        );
        interfaceBandwidth.setAllowsSeparatedInboundOutbound(true);
        interfaceBandwidth.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        interfaceBandwidth.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        interfaceBandwidth.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        interfaceBandwidth.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.BANDWIDTH_UTILIZATION));
        // The device-to-interface map is forced only on the three interface-keyed reports: this
        // one, Outbound Bandwidth Utilization and Traffic Volume Pair.
        interfaceBandwidth.setForceDeviceToInterfaceMap(true);
        interfaceBandwidth.setDefaultDataDirection(DataDirection.OUTBOUND);
        interfaceBandwidth.setAllWanDevices(true);
        // This report lists its display ids directly instead of adding
        // BYTES_DISPLAY_INFO_ELEMENT_IDS, so changes to that shared list do not reach it. The same
        // holds for Exporter Site Bandwidth.
        interfaceBandwidth.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(),
                SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId()
        );
        interfaceBandwidth.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition bandwidthSummary = new ReportDefinition(
                "Bandwidth Summary", ReportGroup.NETWORK, ReportTypeDto.BANDWIDTH_SUMMARY,
                FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        bandwidthSummary.setIsMultipleCharts(true);
        bandwidthSummary.setIsAggregateTotalFromAllKeys(true);
        // Each key maker gets its own empty map, so the inbound and outbound datasets never share
        // a map instance.
        bandwidthSummary.setDatasetDefinitions(
                new DatasetDefinition(new MultiKeyFlexDirectionInterfaceKeyMaker(DataDirection.INBOUND, new HashMap())),
                new DatasetDefinition(new MultiKeyFlexDirectionInterfaceKeyMaker(DataDirection.OUTBOUND, new HashMap()))
        );
        bandwidthSummary.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        bandwidthSummary.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        bandwidthSummary.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        bandwidthSummary.setUseDataDirection(false);
        bandwidthSummary.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.BANDWIDTH_UTILIZATION));
        bandwidthSummary.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        bandwidthSummary.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.DEVICE_SERIAL.getId(),
                        SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        bandwidthSummary.setDisplayNames(BYTES_NAME_MAPPING);
        // The names line up by position with the dataset definitions above, so "Inbound" goes with
        // the INBOUND key maker and "Outbound" with the OUTBOUND one. The third name has no
        // dataset definition of its own. This is the only report here that also turns on aggregate
        // totals from all keys.
        bandwidthSummary.setDataSetNames("Inbound", "Outbound", "Inbound and Outbound");
        bandwidthSummary.setAllWanDevices(true);

        // Interface Bandwidth Summary, Interface Bandwidth, Bandwidth Summary and Traffic Volume
        // Pair all name BANDWIDTH_UTILIZATION as their long-term source type. Changing this
        // report's type therefore breaks the link those four declare. This report sets no
        // long-term source of its own.
        ReportDefinition bandwidthUtilization = new ReportDefinition(
                "Outbound Bandwidth Utilization", ReportGroup.NETWORK, ReportTypeDto.BANDWIDTH_UTILIZATION,
                FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        bandwidthUtilization.setDatasetDefinitions(
                new DatasetDefinition(new FlexDstInterfaceKeyMaker())
        );
        bandwidthUtilization.setAllowsSeparatedInboundOutbound(true);
        // The preaggregation template puts EXPORTER_ID, INTERFACE_INDEX, OUTPUT_SNMP and DIRECTION
        // ahead of any report keys, and passes the DIRECTION id as a separate argument. Every
        // template-based path-resolution key maker in this method starts with those same four
        // fields. Only this report also passes makeStandardPreaggregationKeyDefinition(); Traffic
        // Volume Pair uses the same template without it.
        bandwidthUtilization.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1).
                        addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                        addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                        addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                        addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                        build(), SnmpInfoElements.DIRECTION.getId()), makeStandardPreaggregationKeyDefinition()
                )
        );
        bandwidthUtilization.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        bandwidthUtilization.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        bandwidthUtilization.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        bandwidthUtilization.setForceDeviceToInterfaceMap(true);
        bandwidthUtilization.setDefaultDataDirection(DataDirection.OUTBOUND);
        bandwidthUtilization.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(),
                        SnmpInfoElements.DEVICE_SERIAL.getId(),
                        SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                        SnmpInfoElements.OUTPUT_SNMP.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        bandwidthUtilization.setDisplayNames(BYTES_NAME_MAPPING);
        bandwidthUtilization.setAllWanDevices(true);


        // This report has its own sort list of BYTE and BIT_RATE instead of DEFAULT_SORT_BY_LIST,
        // and the default BIT_RATE is one of the two. It is also the only fast-lane report and the
        // only one not marked for all WAN devices.
        ReportDefinition exporterSiteBandwidthReport = new ReportDefinition(
                "Exporter Site Bandwidth", ReportGroup.NETWORK, ReportTypeDto.EXPORTER_SITE_BANDWIDTH,
                FlowTechnologyType.NETFLOW, Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE),
                TotalDataSortBy.BIT_RATE, true, true);

        exporterSiteBandwidthReport.setIsFastLane(true);
        exporterSiteBandwidthReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexExporterSiteKeyMaker())
        );
        exporterSiteBandwidthReport.setFlowTechnologyTypeOptions(FlowTechnologyType.NETFLOW);
        exporterSiteBandwidthReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        exporterSiteBandwidthReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        exporterSiteBandwidthReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        // Unlike the other reports, its long-term source is BASIC_SITE_TO_SITE_APPLICATION, and it
        // names NETFLOW explicitly.
        exporterSiteBandwidthReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW));
        exporterSiteBandwidthReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        exporterSiteBandwidthReport.setUseDataDirection(false);
        exporterSiteBandwidthReport.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId()
        );
        // Its own labels replace BYTES_NAME_MAPPING here. They cover only the two metric ids in
        // the display list above, so the site id gets no label from this call.
        exporterSiteBandwidthReport.setDisplayNames(
                new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate")
        );


        ReportDefinition trafficVolumePairReport = new ReportDefinition(
                "Traffic Volume Pair", ReportGroup.NETWORK, ReportTypeDto.TRAFFIC_VOLUME_PAIR, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        trafficVolumePairReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexInterfacePairKeyMaker())
        );
        trafficVolumePairReport.setAllowsSeparatedInboundOutbound(true);
        // This is the same template as the Outbound Bandwidth Utilization preaggregation, but
        // without the standard key definition argument.
        trafficVolumePairReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1).
                        addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                        addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                        addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                        addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                        build(), SnmpInfoElements.DIRECTION.getId()))
        );
        trafficVolumePairReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        trafficVolumePairReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        trafficVolumePairReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        trafficVolumePairReport.setForceDeviceToInterfaceMap(true);
        trafficVolumePairReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND_SEPARATED);
        trafficVolumePairReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.BANDWIDTH_UTILIZATION));
        trafficVolumePairReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.DEVICE_SERIAL.getId(),
                        SnmpInfoElements.INTERFACE_INDEX.getId(),
                        SnmpInfoElements.OUTPUT_SNMP.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        trafficVolumePairReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<>(SnmpInfoElements.DEVICE_SERIAL.getId(), "Device"),
                new ImmutablePair<>(SnmpInfoElements.INTERFACE_INDEX.getId(), "In IF"),
                new ImmutablePair<>(SnmpInfoElements.OUTPUT_SNMP.getId(), "Out IF"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Site")
        );
        trafficVolumePairReport.setAllWanDevices(true);

        ReportDefinition bidirSubnetPairReport = new ReportDefinition(
                "Bidirectional Network Pair", ReportGroup.NETWORK, ReportTypeDto.BIDIR_NETWORK_PAIR, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        bidirSubnetPairReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexSrcDstBidirPairSubnetKeyMaker())
        );
        bidirSubnetPairReport.setAllowsSeparatedInboundOutbound(true);
        bidirSubnetPairReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSrcDstBidirPairSubnetKeyMaker())
        );
        bidirSubnetPairReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        bidirSubnetPairReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        bidirSubnetPairReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        bidirSubnetPairReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        bidirSubnetPairReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                        SnmpInfoElements.SRC_MASK.getId(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.IPV4_DST_ADDR.getId(),
                        SnmpInfoElements.DST_MASK.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        // All five subnet reports hide the source and destination country ids.
        bidirSubnetPairReport.setHideInfoElementIds(
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()
        );
        // Numbered labels replace source and destination wording for the same element ids that
        // Network Pair shows.
        bidirSubnetPairReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<>(SnmpInfoElements.IPV4_SRC_ADDR.getId(), "IP Addr 1"),
                new ImmutablePair<>(SnmpInfoElements.IPV4_DST_ADDR.getId(), "IP Addr 2"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Site 1"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Site 2"),
                new ImmutablePair<>(SnmpInfoElements.SRC_MASK.getId(), "Prefix Len 1"),
                new ImmutablePair<>(SnmpInfoElements.DST_MASK.getId(), "Prefix Len 2"));
        bidirSubnetPairReport.setAllWanDevices(true);

        ReportDefinition srcOrDstSubnetReport = new ReportDefinition(
                "Source or Destination Network", ReportGroup.NETWORK, ReportTypeDto.SRC_OR_DST_NETWORK, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, false, true);

        // In every subnet report the dataset and preaggregation key makers take the same
        // arguments, here (true, true, true) and (false, false, true). Change them in pairs.
        srcOrDstSubnetReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexSubnetKeyMaker(true, true, true)),
                new DatasetDefinition(new FlexSubnetKeyMaker(false, false, true))
        );
        srcOrDstSubnetReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSubnetKeyMaker(true, true, true)),
                new PreaggregationDefinition(new PathResolutionFlexSubnetKeyMaker(false, false, true))
        );
        srcOrDstSubnetReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        srcOrDstSubnetReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        srcOrDstSubnetReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        srcOrDstSubnetReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // Only combined address, mask and site ids are displayed, so both datasets share one set
        // of columns.
        srcOrDstSubnetReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                        SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId(),
                        SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        srcOrDstSubnetReport.setHideInfoElementIds(
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()
        );
        srcOrDstSubnetReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DST_SUBNET.getId(), "Subnet"));
        srcOrDstSubnetReport.setAllWanDevices(true);

        ReportDefinition subnetPairReport = new ReportDefinition(
                "Network Pair", ReportGroup.NETWORK, ReportTypeDto.NETWORK_PAIR, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        subnetPairReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexSrcDstPairSubnetKeyMaker())
        );
        subnetPairReport.setAllowsSeparatedInboundOutbound(true);
        subnetPairReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSrcDstPairSubnetKeyMaker())
        );
        subnetPairReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        subnetPairReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        subnetPairReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        subnetPairReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        subnetPairReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(
                        SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                        SnmpInfoElements.SRC_MASK.getId(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.IPV4_DST_ADDR.getId(),
                        SnmpInfoElements.DST_MASK.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        subnetPairReport.setHideInfoElementIds(
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()
        );
        subnetPairReport.setDisplayNames(BYTES_NAME_MAPPING);
        subnetPairReport.setAllWanDevices(true);

        ReportDefinition srcSubnetReport = new ReportDefinition(
                "Source Network", ReportGroup.NETWORK, ReportTypeDto.SRC_NETWORK, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        srcSubnetReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexSubnetKeyMaker(false, false))
        );
        srcSubnetReport.setAllowsSeparatedInboundOutbound(true);
        srcSubnetReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSubnetKeyMaker(false, false))
        );
        srcSubnetReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        srcSubnetReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        srcSubnetReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Source reports default to INBOUND. Destination reports and the network and AS pair
        // reports default to OUTBOUND.
        srcSubnetReport.setDefaultDataDirection(DataDirection.INBOUND);
        srcSubnetReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                        SnmpInfoElements.SRC_MASK.getId(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        srcSubnetReport.setHideInfoElementIds(
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()
        );
        srcSubnetReport.setDisplayNames(BYTES_NAME_MAPPING);
        srcSubnetReport.setAllWanDevices(true);

        ReportDefinition dstSubnetReport = new ReportDefinition(
                "Destination Network", ReportGroup.NETWORK, ReportTypeDto.DST_NETWORK, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        dstSubnetReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexSubnetKeyMaker(true))
        );
        dstSubnetReport.setAllowsSeparatedInboundOutbound(true);
        dstSubnetReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSubnetKeyMaker(true))
        );
        dstSubnetReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        dstSubnetReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        dstSubnetReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        dstSubnetReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        dstSubnetReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.IPV4_DST_ADDR.getId(),
                        SnmpInfoElements.DST_MASK.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        dstSubnetReport.setHideInfoElementIds(
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()
        );
        dstSubnetReport.setDisplayNames(BYTES_NAME_MAPPING);
        dstSubnetReport.setAllWanDevices(true);

        ReportDefinition bidirAsPairReport = new ReportDefinition(
                "Bidirectional AS Pair", ReportGroup.NETWORK, ReportTypeDto.BIDIR_AS_PAIR,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        bidirAsPairReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexSrcDstBidirPairAsKeyMaker())
        );
        bidirAsPairReport.setAllowsSeparatedInboundOutbound(true);
        bidirAsPairReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexSrcDstBidirPairAsKeyMaker())
        );
        bidirAsPairReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        bidirAsPairReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        bidirAsPairReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        bidirAsPairReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        bidirAsPairReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.SRC_AS.getId(), SnmpInfoElements.DST_AS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        // Numbered AS labels, as in Bidirectional Network Pair.
        bidirAsPairReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<>(SnmpInfoElements.SRC_AS.getId(), "AS 1"),
                new ImmutablePair<>(SnmpInfoElements.DST_AS.getId(), "AS 2"));
        bidirAsPairReport.setAllWanDevices(true);

        ReportDefinition srcOrDstAsReport = new ReportDefinition(
                "Source or Destination AS", ReportGroup.NETWORK, ReportTypeDto.SRC_OR_DST_AS, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, false, true);

        // Each dataset pairs its own AS field with LIVEACTION_AS_COMBINED, and its second template
        // holds only that combined field. Source and destination rows therefore share one key
        // field, and the display list below shows only the combined id.
        srcOrDstAsReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.SRC_AS).
                                build(),
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_AS_COMBINED).
                                build(),
                        new ImmutablePair<>(SnmpInfoElements.SRC_AS.getId(), SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()),
                        false)
                ),
                new DatasetDefinition(new FlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.DST_AS).
                                build(),
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_AS_COMBINED).
                                build(),
                        new ImmutablePair<>(SnmpInfoElements.DST_AS.getId(), SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()),
                        false)
                ));

        // In each template pair only the last field differs: the AS field in the first template,
        // LIVEACTION_AS_COMBINED in the second. The ids pair repeats the mapping in the dataset
        // definitions above, so the two must be changed together.
        srcOrDstAsReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                                addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                                addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                                addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                                addFieldWithMaxLength(SnmpInfoElements.SRC_AS).
                                build(),
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                                addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                                addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                                addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                                addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_AS_COMBINED).
                                build(),
                        new ImmutablePair<>(SnmpInfoElements.SRC_AS.getId(), SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()),
                        false, false)
                ),
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                                addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                                addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                                addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                                addFieldWithMaxLength(SnmpInfoElements.DST_AS).
                                build(),
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                                addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                                addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                                addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                                addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_AS_COMBINED).
                                build(),
                        new ImmutablePair<>(SnmpInfoElements.DST_AS.getId(), SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()),
                        false, false)
                )
        );


        srcOrDstAsReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        srcOrDstAsReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        srcOrDstAsReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        srcOrDstAsReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        srcOrDstAsReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        srcOrDstAsReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId(), "AS"));
        srcOrDstAsReport.setAllWanDevices(true);

        ReportDefinition asPairReport = new ReportDefinition(
                "AS Pair", ReportGroup.NETWORK, ReportTypeDto.AS_PAIR, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, true, true);

        asPairReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.SRC_AS).
                                addFieldWithMaxLength(SnmpInfoElements.DST_AS).
                                build()))
        );
        asPairReport.setAllowsSeparatedInboundOutbound(true);
        // SRC_AS and DST_AS follow the four leading fields in the same order as in the dataset
        // template above.
        asPairReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                                addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                                addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                                addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                                addFieldWithMaxLength(SnmpInfoElements.SRC_AS).
                                addFieldWithMaxLength(SnmpInfoElements.DST_AS).
                                build(), SnmpInfoElements.DIRECTION.getId()))
        );

        asPairReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        asPairReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        asPairReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        asPairReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        asPairReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.SRC_AS.getId(), SnmpInfoElements.DST_AS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );

        asPairReport.setDisplayNames(BYTES_NAME_MAPPING);
        asPairReport.setAllWanDevices(true);

        ReportDefinition srcAsReport = new ReportDefinition(
                "Source AS", ReportGroup.NETWORK, ReportTypeDto.SRC_AS, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE, true, true);

        // A single key field uses FlexKeyMakerSingleImpl, while AS Pair, with two fields, uses
        // FlexKeyMakerFlexibleImpl. The preaggregation side uses the flexible path-resolution
        // maker in both cases, with the AS field after the four leading fields.
        srcAsReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerSingleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.SRC_AS).
                                build()))
        );

        srcAsReport.setAllowsSeparatedInboundOutbound(true);
        srcAsReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                                addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                                addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                                addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                                addFieldWithMaxLength(SnmpInfoElements.SRC_AS).
                                build(),
                        SnmpInfoElements.DIRECTION.getId()))
        );

        srcAsReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        srcAsReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        srcAsReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        srcAsReport.setDefaultDataDirection(DataDirection.INBOUND);
        srcAsReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.SRC_AS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        srcAsReport.setDisplayNames(BYTES_NAME_MAPPING);
        srcAsReport.setAllWanDevices(true);

        ReportDefinition dstAsReport = new ReportDefinition(
                "Destination AS", ReportGroup.NETWORK, ReportTypeDto.DST_AS, FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        dstAsReport.setDatasetDefinitions(
                new DatasetDefinition(new FlexKeyMakerSingleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.DST_AS).
                                build()))
        );

        dstAsReport.setAllowsSeparatedInboundOutbound(true);
        dstAsReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1).
                                addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).
                                addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).
                                addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).
                                addFieldWithMaxLength(SnmpInfoElements.DIRECTION).
                                addFieldWithMaxLength(SnmpInfoElements.DST_AS).
                                build(),
                        SnmpInfoElements.DIRECTION.getId()))
        );

        dstAsReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        dstAsReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        dstAsReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        dstAsReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        dstAsReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.DST_AS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS
        );
        dstAsReport.setDisplayNames(BYTES_NAME_MAPPING);
        dstAsReport.setAllWanDevices(true);

        // Only definitions named in this list are returned, so a definition built above but left
        // out here is dropped. The list order differs from the build order: the single-run summary
        // comes first, and Interface Bandwidth and Exporter Site Bandwidth come last. Sixteen
        // definitions in all.
        return CollectionUtils.toImmutableList(interfaceBandwidthSummarySingleRun,
                                               bandwidthSummary,
                                               trafficVolumePairReport,
                                               bandwidthUtilization,
                                               bidirSubnetPairReport,
                                               srcOrDstSubnetReport,
                                               subnetPairReport,
                                               srcSubnetReport,
                                               dstSubnetReport,
                                               bidirAsPairReport,
                                               srcOrDstAsReport,
                                               asPairReport,
                                               srcAsReport,
                                               dstAsReport,
                                               interfaceBandwidth, exporterSiteBandwidthReport);
    }

}
