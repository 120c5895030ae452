package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.common.core.netflow.report.validator.FlexibleReportFlowValidator;
import com.melritix.lanet.common.core.netflow.report.validator.JitterReportFlowValidator;
import com.melritix.lanet.common.core.netflow.report.validator.NselDeniedEventsFlowValidator;
import com.melritix.lanet.common.core.netflow.report.validator.PfrOOPEventValidator;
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
import com.melritix.lanet.commons.core.report.MedianetReportingUtils;
import com.melritix.lanet.commons.core.tech.flow.data.Template.Builder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexAvcApplicationClientServerIpPortKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDatasetMaxRateAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDialNumberKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPfrWithTimestampFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerTransferImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexSrcAndDstIpAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexSrcDstIpAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlowPathAnalysisAvcKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionApMacApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerTransferImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexSrcAndDstIpAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexSrcDstAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionSsidApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionSsidKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationFieldsConfiguration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.TopKAndOtherAggregationSetting;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.FlexExporterIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexCountryAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexCountryAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.FlexHttpHostKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.FlexLiveActionServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.PathResolutionFlexHttpHostKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.firewall.FlexDeniedEventsKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexDirectionInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexDstInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexExporterInterfaceDirectionKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexFilterMatchKeyMaker;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexMulticastTrafficKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteAddressPairApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteAddressPairDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteToSiteDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSsidDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexVpnKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexVxxKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexWirelessClientApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexMulticastAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexSiteAddressPairApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexSsidDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexMulticastTrafficKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApMacApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationProjectionKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringFlowDurationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringWithGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexDeviceInterfaceApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexDeviceInterfaceDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexExporterSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexIPsPortsApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexPortProtocolKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteAddressPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationDscpServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundVpnKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsidApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsidKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationPortAddressDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlowPathAnalysisBasicKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlowPathAnalysisMedianetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathAnalysisSdaKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexIPsPortsApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexNineTupleStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexPortProtocolKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexRawFlowApplicationForPathKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexRawFlowApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlowPathAnalysisMedianetKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SdAccessFirstPassKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.vzflow.FlexAnyConnectHardwareMappingKeyMakerImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms.SUM;
import static com.melritix.lanet.commons.core.report.AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION;
import static com.melritix.lanet.commons.core.report.AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;
import static java.util.Arrays.asList;

/**
 * Static report presets built once at class load: sort options, display columns, IPFIX aggregation
 * templates, per-field aggregation rules, column labels and pre-aggregation key fields.
 */
public class ReportConfigurationManager
{
  private static final int TOP_10 = 10;
  private static final boolean ISANDPROCESSING_FALSE = false;
  private static final boolean ISANDPROCESSING_TRUE = true;
  private static final boolean USEAGGREGATIONTYPES_TRUE = true;

    // defines groups
  private static final String NONE_GROUP_NAME = "NONE";

    // Bytes, bit rate, packet, packet rate, flow.
  private static final ImmutableList<TotalDataSortBy> DEFAULT_SORT_BY_LIST =
      CollectionUtils.toImmutableList(
          TotalDataSortBy.BYTE,
          TotalDataSortBy.BIT_RATE,
          TotalDataSortBy.PACKET,
          TotalDataSortBy.PACKET_RATE,
          TotalDataSortBy.FLOW);

  /**
   * The ids are copied into a HashSet, so duplicates in the source collection collapse and its
   * order has no bearing on the options returned. This is computed once when the class loads.
   */
  private static final ImmutableList<TotalDataSortBy> AVC_SORT_BY_LIST = AvcReportingUtils.getSortByOptions(new HashSet<>(AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS));

    // site src vs site dst
    // total flows, bytes and packets, average and peak rates
  private static final ImmutableList<InfoElementId> DEFAULT_ADDRESS_DISPLAY_FIELDS =
      CollectionUtils.toImmutableList(
          SnmpInfoElements.IPV4_SRC_ADDR.getId(),
          SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
          SnmpInfoElements.IPV4_DST_ADDR.getId(),
          SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
          SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
          SnmpInfoElements.OUT_BYTES.getId(),
          SnmpInfoElements.OUT_PKTS.getId(),
          SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
          SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
          SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
          SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());

  /**
   * This is the same eleven entries as DEFAULT_ADDRESS_DISPLAY_FIELDS, position for position. Only
   * the source and destination address ids differ: they use the combined IP ids instead of the
   * IPv4 ones.
   */
  private static final ImmutableList<InfoElementId> DEFAULT_ADDRESS_DISPLAY_FIELDS_IP_COMBINED =
      CollectionUtils.toImmutableList(
          SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
          SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
          SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
          SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
          SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
          SnmpInfoElements.OUT_BYTES.getId(),
          SnmpInfoElements.OUT_PKTS.getId(),
          SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
          SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
          SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
          SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());

  /**
   * This holds the three counters summed by BYTES_AGGREGATION_ALGORITHM plus the two peak rates.
   * The average bit and packet rates are not fields of this template.
   */
  private static final Template FAST_BYTES_AGGREGATION_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
      .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
      .addFieldWithMaxLength(SnmpInfoElements.OUT_PKTS)
      .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE).build();

  /**
   * This field set matches PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM one for one (19 fields each).
   * Keep the two in step when adding or removing a PfR metric.
   */
  private static final Template PFR_PERFORMANCE_AGGREGATION_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
      .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
      .addFieldWithMaxLength(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE)
      .addFieldWithMaxLength(SnmpInfoElements.FRACTION_LOST)
      .addFieldWithMaxLength(SnmpInfoElements.ONE_WAY_DELAY)
      .addFieldWithMaxLength(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT).build();


  /**
   * Only the flow, byte and packet counters get a per-field SUM. The rate fields have no per-field
   * method here and are left to the dataset aggregator.
   */
  private static final FlexAggregationAlgorithmDefinition BYTES_AGGREGATION_ALGORITHM =
      FlexAggregationAlgorithmDefinition.builder()
          .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
          .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
          .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM)
          .addDatasetAggregator(new FlexDatasetMaxRateAggregator())
          .build();

  /**
   * The flow count is the only field given an aggregation method here. TOTAL_FLOWS_EXP is summed
   * in every algorithm in this class.
   */
  private static final FlexAggregationAlgorithmDefinition FLOWS_AGGREGATION_ALGORITHM =
      FlexAggregationAlgorithmDefinition.builder()
          .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
          .build();

  /**
   * The dissemination value is summed in the same way as the flow count, with no max or average
   * applied.
   */
  private static final FlexAggregationAlgorithmDefinition DISSEMINATION_AGGREGATION_ALGORITHM =
      FlexAggregationAlgorithmDefinition.builder()
          .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
          .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_DISSEMINATION.getId(), FlexAggregationAlgorithms.SUM)
          .build();

  /**
   * These are all plain sums of event counters. They are separate ids from the loss, delay and
   * jitter metrics summed in PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM.
   */
  private static final FlexAggregationAlgorithmDefinition PFR_TCA_AGGREGATION_ALGORITHM =
            FlexAggregationAlgorithmDefinition.builder()
              .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
              .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_BYTES_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
              .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_COUNT.getId(), FlexAggregationAlgorithms.SUM)
              .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_COUNT.getId(), FlexAggregationAlgorithms.SUM)
              .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId(), FlexAggregationAlgorithms.SUM)
              .build();

  /**
   * Metric values and their record counts are both summed, so an average over a merged group has
   * to come from the two sums. For example, delays of 20 and 40 with counts of 1 and 1 give 60 / 2
   * = 30. The peak fields take MAX, because a summed peak would exceed every input peak.
   */
  private static final FlexAggregationAlgorithmDefinition PFR_TCA_SLA_AVERAGE_AGGREGATION_ALGORITHM =
            FlexAggregationAlgorithmDefinition.builder()
                    .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.ONE_WAY_DELAY.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.FRACTION_LOST.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_PEAK.getId(), FlexAggregationAlgorithms.MAX)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_PEAK.getId(), FlexAggregationAlgorithms.MAX)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_PEAK.getId(), FlexAggregationAlgorithms.MAX)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_PEAK.getId(), FlexAggregationAlgorithms.MAX)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_ERROR_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_WARNING_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_ERROR_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_WARNING_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_ERROR_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_WARNING_RECORD_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                    .build();

  /**
   * These are the same seven measures, in the same order, as the last seven entries of both
   * address display lists.
   */
  private static final ImmutableList<InfoElementId> BYTES_DISPLAY_INFO_ELEMENT_IDS =
      CollectionUtils.toImmutableList(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                                            SnmpInfoElements.OUT_BYTES.getId(),
                                            SnmpInfoElements.OUT_PKTS.getId(),
                                            SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                                            SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                                            SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
                                            SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());

  /**
   * Every id in BYTES_DISPLAY_INFO_ELEMENT_IDS has a label here. Only the source site is mapped,
   * to "Site"; LIVEACTION_DESTINATION_SITE has no entry in this map.
   */
  private static final ImmutableMap<InfoElementId, String> BYTES_NAME_MAPPING = CollectionUtils.toImmutableMap(
                                            new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes"),
                                            new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets"),
                                            new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"),
                                            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"),
                                            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate"),
                                            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), "Peak Bit Rate"),
                                            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), "Peak Packet Rate"),
                                            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Site"),
                                            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), "Service Provider"));

  /**
   * Labels for the NVZFLOW ids. The "L4 Total Bytes" entry is the only key outside the NVZFLOW
   * set. The map is declared as a plain Map but built by toImmutableMap.
   */
  private static final Map<InfoElementId, String> ANYCONNECT_NAME_MAPPING = CollectionUtils.toImmutableMap(
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_UDID.getId(), "UDID"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_OS_NAME.getId(), "OS"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_OS_VERSION.getId(), "OS Version"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_SYSTEM_MANUFACTURER.getId(), "System Manufacturer"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_SYSTEM_TYPE.getId(), "System Type"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_LOGGED_IN_USER.getId(), "User"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_PROCESS_ACCOUNT.getId(), "Process Acct"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_PARENT_PROCESS_ACCOUNT.getId(), "Parent Process Acct"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_PROCESS_NAME.getId(), "Application"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_PROCESS_HASH.getId(), "Application Hash"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_PARENT_PROCESS_NAME.getId(), "Parent Application"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_PARENT_PROCESS_HASH.getId(), "Parent Application Hash"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_DNS_SUFFIX.getId(), "DNS Suffix"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_DESTINATION_HOSTNAME.getId(), "Dst Hostname"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_L4_BYTE_COUNT_IN.getId(), "L4 In Bytes"),
                                            new ImmutablePair<>(SnmpInfoElements.NVZFLOW_L4_BYTE_COUNT_OUT.getId(), "L4 Out Bytes"),
                                            new ImmutablePair<>(SnmpInfoElements.LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId(), "L4 Total Bytes"));

  /**
   * The raw casts let extractors with different value types share one KeyFieldDefinition<?> list.
   * Records that differ in exporter, input or output interface index, or direction end up under
   * different keys.
   */
  private static final ImmutableList<KeyFieldDefinition<?>> PREAGGREGATION_STANDARD_KEY_FIELD_DEFINITIONS = CollectionUtils.toImmutableList(
            new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES, SnmpInfoElements.EXPORTER_ID),
            new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX, SnmpInfoElements.INTERFACE_INDEX),
            new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX, SnmpInfoElements.OUTPUT_SNMP),
            new KeyFieldDefinition((FieldExtractorDefinition) DataRecordFieldExtractorDefinitions.FLOW_DIRECTION_UNSIGNED_OR_INVALID, SnmpInfoElements.DIRECTION));

    /**
     * Required field ids a PFRv3 TCA flow is checked for.
     */
    private static final ReportFlowValidator PFR_V3_TCA_FLOW_VALIDATOR = FlexibleReportFlowValidator.createBuilder("pfrV3TcaTemplateFlowValidator")
            .addRequiredFields(SnmpInfoElements.VENDOR4.getId(), SnmpInfoElements.IPV4_BR_ADDR.getId(), SnmpInfoElements.TIME_ABS_MONITOR_START.getId())
            .build();

    private static final ReportFlowValidator PFR_V3_INGRESS_FLOW_VALIDATOR = FlexibleReportFlowValidator.createBuilder("pfrV3IngressTemplateFlowValidator")
            .addRequiredFields(SnmpInfoElements.SOURCE_SITE_ID.getId(), SnmpInfoElements.ONE_WAY_DELAY.getId(), SnmpInfoElements.IN_BYTES.getId())
            .build();

    private static final FlexKeyMakerTransferImpl SRC_IP_FLEX_KEY_MAKER = new FlexKeyMakerTransferImpl(
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR).build(),
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED).build(),
            new ImmutablePair<>(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId()),
            false
    );

    /**
     * Same shape as the source maker: both map their address field onto the one combined field id.
     */
    private static final FlexKeyMakerTransferImpl DST_IP_FLEX_KEY_MAKER = new FlexKeyMakerTransferImpl(
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR).build(),
            new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED).build(),
            new ImmutablePair<>(SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId()),
            false
    );

    /**
     * Built per instance from the static factory, so every manager holds its own copy of the map.
     */
    private final ImmutableMap<String, List<ReportDefinition>> groupReportsMap = createGroupReportsMap();

    private static ImmutableMap<String, List<ReportDefinition>> createGroupReportsMap() {
        ImmutableMapBuilder<String, List<ReportDefinition>> groupReportsMap = new ImmutableMapBuilder<>();

        // Built once and kept in a local because the DEV group at the end reuses this same list
        // instead of creating it again.
        ImmutableList<ReportDefinition> applicationsReports = createApplicationsReports();
        // Kept in a local for the same reason: DEV receives these PFR reports too.
        ImmutableList<ReportDefinition> pfrReports = createPfrReports();

        // Keys are the enum constant names, so lookups must use ReportGroup.name() strings, not
        // the enum itself.
        groupReportsMap.put(ReportGroup.APPLICATIONS.name(), applicationsReports);
        groupReportsMap.put(ReportGroup.PFR.name(), pfrReports);
        groupReportsMap.put(ReportGroup.ADDRESS.name(), createAddressReports());
        groupReportsMap.put(ReportGroup.QOS.name(), createQosReports());
        groupReportsMap.put(ReportGroup.NETWORK.name(), createNetworkReports());
        groupReportsMap.put(ReportGroup.MEDIANET.name(), createMedianetReports());
        groupReportsMap.put(ReportGroup.AVC.name(), createAvcReports());
        groupReportsMap.put(ReportGroup.NSEL.name(), createNselReports());
        groupReportsMap.put(ReportGroup.WAN.name(), createWanReports());
        groupReportsMap.put(ReportGroup.WIRELESS.name(), createWirelessReports());
        groupReportsMap.put(ReportGroup.ANYCONNECT.name(), createAnyConnectReports());
        groupReportsMap.put(ReportGroup.LIVEAGENT.name(), createLiveAgentReports());
        groupReportsMap.put(ReportGroup.MISC.name(), createMiscReports());
        groupReportsMap.put(ReportGroup.NETWORK_USERS.name(), createNetworkUsersReports());
        groupReportsMap.put(ReportGroup.ANALYSIS.name(), createAnalysisReports());
        // DEV's list draws on the application and PFR lists made above, so those must be created
        // before this line.
        groupReportsMap.put(ReportGroup.DEV.name(), createDevReports(applicationsReports, pfrReports));

        // Not a ReportGroup constant: reports with no group are stored under the literal key
        // "NONE".
        groupReportsMap.put("NONE", createNoGroupReports());

        return groupReportsMap.freeze();
    }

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
            new TopKAndOtherAggregationSetting<>(ReportTypeDto.TOP_K_COMBINED_APPLICATION, APPLICATION_NAME, TOP_10, TotalDataSortBy.BYTE, "Other");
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
            ReportTypeDto.TOP_K_DSCP, DSCP_IPV6_TRAFFIC_CLASS, TOP_10, TotalDataSortBy.BYTE, OtherAggregationFieldsConfiguration.OTHER_DSCP_VALUE);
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
            ReportTypeDto.SOURCE_SITE_TRAFFIC, LIVEACTION_EXPORTER_SITE, TOP_10, TotalDataSortBy.BYTE, "Other");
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
        // Jitter mean takes its maximum, as in the service provider report. Min, max and MOS keep
        // their extremes, and loss counts add up. All eight fields of the shared template are
        // covered. The max-rate dataset aggregator is added only here.
        medianetAuditReport.setAggregationDefinition(FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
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

    /**
     * Builds the fixed set of AVC report definitions. Every report shares the AVC report group,
     * the AVC flow technology, the shared sort list, and a default sort on maximum network delay.
     * Each one then gets its own dataset key maker and display columns. The two trailing
     * constructor flags are true for all of them.
     */
    private static ImmutableList<ReportDefinition> createAvcReports() {
        ReportDefinition topAppPerByUsersReport = new ReportDefinition("Application Performance By User", ReportGroup.AVC,
                ReportTypeDto.TOP_APPS_BY_USERS_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        topAppPerByUsersReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        topAppPerByUsersReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        topAppPerByUsersReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // The dataset is keyed by the source-IP key maker extended with the application name. This
        // matches the user-plus-application pairing in the display columns below.
        topAppPerByUsersReport.setDatasetDefinitions(new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        topAppPerByUsersReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        topAppPerByUsersReport.setUseDataDirection(false);
        topAppPerByUsersReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        // The first list gives the report-specific key columns, joined in the order listed. The
        // second list adds the common columns shared by all AVC reports.
        topAppPerByUsersReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        topAppPerByUsersReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));
        ReportDefinition topSitePerfReport = new ReportDefinition("Application Performance By Site", ReportGroup.AVC,
                ReportTypeDto.TOP_SITES_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        topSitePerfReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        topSitePerfReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        topSitePerfReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // Both flags passed to the source-site key maker are false.
        topSitePerfReport.setDatasetDefinitions(new DatasetDefinition(new FlexPfrv3SrcSiteKeyMaker(false, false)));
        topSitePerfReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        topSitePerfReport.setUseDataDirection(false);
        topSitePerfReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        topSitePerfReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        topSitePerfReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(), "Site"));
        ReportDefinition avcPerfByDeviceReport = new ReportDefinition("Application Performance By Device", ReportGroup.AVC,
                ReportTypeDto.TOP_DEVICES_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        avcPerfByDeviceReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        avcPerfByDeviceReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcPerfByDeviceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        avcPerfByDeviceReport.setDatasetDefinitions(new DatasetDefinition(new FlexExporterIdKeyMaker()));
        avcPerfByDeviceReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        avcPerfByDeviceReport.setUseDataDirection(false);
        avcPerfByDeviceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        // The device report concatenates the site with the device serial, and it sets no
        // display-name overrides.
        avcPerfByDeviceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(),
                        SnmpInfoElements.DEVICE_SERIAL.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        ReportDefinition serviceProviderPerfReport = new ReportDefinition("Application Performance By Service Provider", ReportGroup.AVC,
                ReportTypeDto.SERVICE_PROVIDER_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        serviceProviderPerfReport.setDatasetDefinitions(new DatasetDefinition(new FlexLiveActionServiceProviderKeyMaker()));
        // The full device-to-interface map is requested only here and in the site-to-site report.
        // These are also the only two that restrict their flow technology options to AVC.
        serviceProviderPerfReport.setGetAllDeviceToInterfaceMap(true);
        serviceProviderPerfReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        serviceProviderPerfReport.setFlowTechnologyTypeOptions(FlowTechnologyType.AVC);
        serviceProviderPerfReport.setChartAggregationTypes(ChartType.AGGREGATION);
        serviceProviderPerfReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        serviceProviderPerfReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        serviceProviderPerfReport.setUseDataDirection(false);
        serviceProviderPerfReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        serviceProviderPerfReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        serviceProviderPerfReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), "Service Provider"));
        ReportDefinition avcPerfByInterfaceReport = new ReportDefinition("Application Performance By Interface", ReportGroup.AVC,
                ReportTypeDto.PERF_BY_INTERFACE,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        avcPerfByInterfaceReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        avcPerfByInterfaceReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        avcPerfByInterfaceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // The interface key maker is given true, and the interface is displayed after the device
        // serial so that interfaces from different devices stay distinct.
        avcPerfByInterfaceReport.setDatasetDefinitions(new DatasetDefinition(new FlexDirectionInterfaceKeyMaker(true)));
        avcPerfByInterfaceReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        avcPerfByInterfaceReport.setUseDataDirection(false);
        avcPerfByInterfaceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        avcPerfByInterfaceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                        SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        ReportDefinition applicationPerformanceReport = new ReportDefinition("Application Performance Over Time", ReportGroup.AVC,
                ReportTypeDto.APP_PERF,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        // Totals are turned off for the time-series report only. Every other report here charts a
        // single aggregation.
        applicationPerformanceReport.setShowTotals(false);
        applicationPerformanceReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        applicationPerformanceReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        // Only the over-time report is marked as a system query.
        applicationPerformanceReport.setSystemQuery(true);
        applicationPerformanceReport.setDatasetDefinitions(new DatasetDefinition(new FlexAvcApplicationClientServerIpPortKeyMaker()));
        applicationPerformanceReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        // Time-series rows are keyed by application, client, server and port, so the dataset count
        // is raised to 1000 rather than left at the default top-N.
        applicationPerformanceReport.setTopNDatasetCount(1000);
        applicationPerformanceReport.setUseDataDirection(false);
        applicationPerformanceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC reports do not use data direction.
        applicationPerformanceReport.setChartAggregationTypes(ChartType.TIME_SERIES);
        applicationPerformanceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                        SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId(),
                        SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        SnmpInfoElements.SERVER_TRANSPORT_PORT.getId()
                ),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        // The port-derived application element is hidden, so only the application name column
        // identifies the application in this report.
        applicationPerformanceReport.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId());
        // The source and destination site columns are relabelled as client and server sites. This
        // matches the client and server addresses shown beside them.
        applicationPerformanceReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Client Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Server Site"));
        // Only this report and the top-applications report set the all-WAN-devices flag.
        applicationPerformanceReport.setAllWanDevices(true);
        ReportDefinition combinedApplicationAvc = new ReportDefinition("Top Applications Performance", ReportGroup.AVC,
                ReportTypeDto.AVC_NBAR_APPLICATION,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        combinedApplicationAvc.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        combinedApplicationAvc.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        combinedApplicationAvc.setChartAggregationTypes(ChartType.AGGREGATION);
        combinedApplicationAvc.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationStringKeyMaker()));
        // Only this report sets a preaggregation step. It uses the path-resolution variant of the
        // application-string key maker, while the dataset itself uses the plain one, so the two
        // key makers must stay compatible.
        combinedApplicationAvc.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationStringKeyMaker()));
        combinedApplicationAvc.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        combinedApplicationAvc.setUseDataDirection(false);
        combinedApplicationAvc.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC report do not use data direction.
        combinedApplicationAvc.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.APPLICATION_NAME.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        combinedApplicationAvc.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));
        combinedApplicationAvc.setAllWanDevices(true);
        ReportDefinition siteToSiteApplicationPerformanceIssuesReport = new ReportDefinition("Site to Site Application Response Time", ReportGroup.AVC,
                ReportTypeDto.AVC_SITE_TO_SITE_PERFORMANCE_ISSUES,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        siteToSiteApplicationPerformanceIssuesReport.setDatasetDefinitions(new DatasetDefinition(new FlexSitePairApplicationServiceProviderKeyMaker()));
        // Long-term data for this report is drawn from the AVC_SITE_TO_SITE_ISSUES report type
        // under AVC rather than from this report's own type.
        siteToSiteApplicationPerformanceIssuesReport.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(ReportTypeDto.AVC_SITE_TO_SITE_ISSUES, FlowTechnologyType.AVC));
        siteToSiteApplicationPerformanceIssuesReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        siteToSiteApplicationPerformanceIssuesReport.setChartAggregationTypes(ChartType.AGGREGATION);
        siteToSiteApplicationPerformanceIssuesReport.setGetAllDeviceToInterfaceMap(true);
        siteToSiteApplicationPerformanceIssuesReport.setFlowTechnologyTypeOptions(FlowTechnologyType.AVC);
        siteToSiteApplicationPerformanceIssuesReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        siteToSiteApplicationPerformanceIssuesReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        // This report sets its interval data type twice, first to AVC and then here. This call is
        // the later of the two, so reordering them changes which value is set last.
        siteToSiteApplicationPerformanceIssuesReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_DIRECTIONAL_BYTE_COMBINED);
        // This is the only report here that does not call setUseDataDirection(false), and the only
        // one whose default direction is OUTBOUND rather than INBOUND_AND_OUTBOUND. Treat it as a
        // deliberate exception when aligning it with the others.
        siteToSiteApplicationPerformanceIssuesReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        siteToSiteApplicationPerformanceIssuesReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                        SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                        SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        // Beyond the key columns, this report also relabels three metric columns: average network
        // delay, average application delay and retransmissions.
        siteToSiteApplicationPerformanceIssuesReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), "Source Site"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), "Destination Site"),
                new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), "Network Delay Avg"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), "Application Delay Avg"),
                new ImmutablePair<>(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), "Retransmissions"));
        ReportDefinition applicationPerfAuditReport = new ReportDefinition("Application Performance Audit", ReportGroup.AVC,
                ReportTypeDto.APP_PREF_AUDIT,
                FlowTechnologyType.AVC,
                AVC_SORT_BY_LIST,
                TotalDataSortBy.AVC_NETWORK_DELAY_MAX,
                true,
                true);
        // Rows are keyed per site, application and DSCP, so the same application appears once for
        // each DSCP value seen at a site.
        applicationPerfAuditReport.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationDscpAuditKeyMaker()));
        applicationPerfAuditReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        applicationPerfAuditReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        // Unlike the other reports, the default direction here is set before data direction is
        // disabled.
        applicationPerfAuditReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND); // Overridden logic... At the moment AVC report do not use data direction.
        applicationPerfAuditReport.setUseDataDirection(false);
        applicationPerfAuditReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        applicationPerfAuditReport.setChartAggregationTypes(ChartType.AGGREGATION);
        applicationPerfAuditReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                AvcReportingUtils.COMMON_WITH_LIVEWIRE_DISPLAY_INFO_ELEMENT_IDS);
        applicationPerfAuditReport.setDisplayNames(new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        // Reports are returned in this order, which differs from the order they are built in. Any
        // caller iterating the list sees this sequence.
        return CollectionUtils.toImmutableList(
                combinedApplicationAvc,
                applicationPerformanceReport,
                siteToSiteApplicationPerformanceIssuesReport,
                applicationPerfAuditReport,
                topAppPerByUsersReport,
                avcPerfByDeviceReport,
                avcPerfByInterfaceReport,
                serviceProviderPerfReport,
                topSitePerfReport
        );
    }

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



    /**
     * Builds the eight wireless report definitions. Six are byte-rate reports that share the
     * fast-bytes template, bytes aggregation, FAST_BYTE interval type and inbound default
     * direction, and differ only in their key makers and key columns. The two "Unique Clients"
     * reports follow a separate pattern described below.
     */
    private static ImmutableList<ReportDefinition> createWirelessReports() {
        ReportDefinition ssidReport = new ReportDefinition("Wireless SSID", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        ssidReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidKeyMaker()));
        ssidReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionSsidKeyMaker()));
        ssidReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ssidReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        ssidReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ssidReport.setDefaultDataDirection(DataDirection.INBOUND);
        // Display columns are the key element ids followed by the shared byte columns, so here the
        // SSID column comes first.
        ssidReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_SSID.getId()), BYTES_DISPLAY_INFO_ELEMENT_IDS);
        ssidReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition ssidDscpReport = new ReportDefinition("Wireless SSID DSCP", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID_DSCP, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        ssidDscpReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidDscpKeyMaker()));
        ssidDscpReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexSsidDscpKeyMaker()));
        ssidDscpReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ssidDscpReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        ssidDscpReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ssidDscpReport.setDefaultDataDirection(DataDirection.INBOUND);
        // The key columns come in the same order as the list, so SSID precedes DSCP.
        ssidDscpReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_SSID.getId(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                                                            BYTES_DISPLAY_INFO_ELEMENT_IDS);
        ssidDscpReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition ssidAppReport = new ReportDefinition("Wireless SSID Application", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID_APP, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        ssidAppReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidApplicationIdKeyMaker()));
        ssidAppReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionSsidApplicationIdKeyMaker()));
        ssidAppReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ssidAppReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        ssidAppReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ssidAppReport.setDefaultDataDirection(DataDirection.INBOUND);
        ssidAppReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_SSID.getId(), SnmpInfoElements.APPLICATION_NAME.getId()),
                                          BYTES_DISPLAY_INFO_ELEMENT_IDS);
        ssidAppReport.setDisplayNames(BYTES_NAME_MAPPING);

        // Unique-client reports can be sorted only by dissemination or flow count, defaulting to
        // dissemination. These match the two fields of the aggregated template set below, so the
        // shared byte-rate sort list is not used here.
        ReportDefinition ssidClientReport = new ReportDefinition("Wireless SSID Unique Clients", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID_CLIENT, FlowTechnologyType.WIRELESS, Arrays.asList(TotalDataSortBy.DISSEMINATION, TotalDataSortBy.FLOW), TotalDataSortBy.DISSEMINATION, true, true);
        // This uses the same SSID key maker as the SSID byte report. No preaggregation definition
        // and no flex interval data type are set for this report.
        ssidClientReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidKeyMaker()));
        // Aggregates dissemination and total flows instead of bytes. The access point
        // unique-client report builds an identical template on its own, so change both together.
        ssidClientReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DISSEMINATION)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build());
        ssidClientReport.setAggregationDefinition(DISSEMINATION_AGGREGATION_ALGORITHM);
        ssidClientReport.setDefaultDataDirection(DataDirection.INBOUND);
        // Totals are turned off for both unique-client reports and for no byte-rate report.
        ssidClientReport.setShowTotals(false);
        // Display ids are listed in full rather than concatenated with the byte columns: key, then
        // flows, then dissemination. This is not the field order of the aggregated template.
        ssidClientReport.setDisplayInfoElementIds(SnmpInfoElements.WIRELESS_SSID.getId(),
                                                  SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.LIVEACTION_DISSEMINATION.getId());

        ReportDefinition clientMacReport = new ReportDefinition("Wireless Client", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_CLIENT, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // The dataset key is the client MAC alone.
        clientMacReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS)
                .build())));
        // The preaggregation key puts exporter id and direction ahead of the client MAC, while the
        // dataset key holds only the MAC. Keep the MAC in both templates when changing either.
        clientMacReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS)
                .build())));
        clientMacReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        clientMacReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        clientMacReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        clientMacReport.setDefaultDataDirection(DataDirection.INBOUND);
        // The username column is shown even though it is not a field of either key template.
        clientMacReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId(),
                                                                                SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId()),
                                                                  BYTES_DISPLAY_INFO_ELEMENT_IDS);
        clientMacReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition accessPointReport = new ReportDefinition("Wireless Access Point", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_ACCESS_POINT, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        accessPointReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
                .build())));
        // Uses the same exporter, direction, MAC layout as the client report, keyed on the access
        // point MAC.
        accessPointReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
                .build())));
        accessPointReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        accessPointReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        accessPointReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        accessPointReport.setDefaultDataDirection(DataDirection.INBOUND);
        // A single key column, so the access point MAC is followed directly by the byte columns.
        accessPointReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId()),
                                                                 BYTES_DISPLAY_INFO_ELEMENT_IDS);
        accessPointReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition accessPointAppReport = new ReportDefinition("Wireless Access Point Application", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_ACCESS_POINT_APP, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        accessPointAppReport.setDatasetDefinitions(new DatasetDefinition(new FlexApMacApplicationIdKeyMaker()));
        accessPointAppReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionApMacApplicationIdKeyMaker()));
        accessPointAppReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        accessPointAppReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        accessPointAppReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        accessPointAppReport.setDefaultDataDirection(DataDirection.INBOUND);
        // The access point MAC comes first, then the application name, then the byte columns.
        accessPointAppReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId(), SnmpInfoElements.APPLICATION_NAME.getId()),
                                                                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        accessPointAppReport.setDisplayNames(BYTES_NAME_MAPPING);

        // Mirrors the SSID unique-client report: same sort options, template, aggregation and
        // hidden totals, keyed on the access point MAC instead of the SSID.
        ReportDefinition accessPointClientReport = new ReportDefinition("Wireless Access Point Unique Clients", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_ACCESS_POINT_CLIENT,
                FlowTechnologyType.WIRELESS, Arrays.asList(TotalDataSortBy.DISSEMINATION, TotalDataSortBy.FLOW), TotalDataSortBy.DISSEMINATION, true, true);
        accessPointClientReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
                .build())));
        accessPointClientReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DISSEMINATION)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build());
        accessPointClientReport.setAggregationDefinition(DISSEMINATION_AGGREGATION_ALGORITHM);
        accessPointClientReport.setDefaultDataDirection(DataDirection.INBOUND);
        accessPointClientReport.setShowTotals(false);
        accessPointClientReport.setDisplayInfoElementIds(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.LIVEACTION_DISSEMINATION.getId());

        // The returned list keeps this order: the four SSID reports, the client report, then the
        // three access point reports.
        return CollectionUtils.toImmutableList(ssidReport, ssidDscpReport, ssidAppReport, ssidClientReport, clientMacReport, accessPointReport, accessPointAppReport, accessPointClientReport);
    }

   /**
    * Builds the five AnyConnect report definitions. All five share one aggregated template and one
    * aggregation definition, so a change to either affects every report.
    */
   private static ImmutableList<ReportDefinition> createAnyConnectReports()
   {
      // A single template instance is reused by every report below. It holds the inbound and
      // outbound L4 byte counts plus the flow total.
      Template anyConnectL4BytesTemplate = new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_L4_BYTE_COUNT_IN)
            .addFieldWithMaxLength(NVZFLOW_L4_BYTE_COUNT_OUT).addFieldWithMaxLength(TOTAL_FLOWS_EXP).build();
      // Each field of the shared template is summed. A field added to the template needs a
      // matching aggregation method here, and the reverse is also true.
      FlexAggregationAlgorithmDefinition anyConnectL4BytesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
            .addOrUpdateAggregationMethod(NVZFLOW_L4_BYTE_COUNT_IN.getId(), SUM)
            .addOrUpdateAggregationMethod(NVZFLOW_L4_BYTE_COUNT_OUT.getId(), SUM).addOrUpdateAggregationMethod(TOTAL_FLOWS_EXP.getId(), SUM).build();

      // Anyconnect report #1: User report
      ReportDefinition anyConnectUserReport = new ReportDefinition("AnyConnect Users", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_USER, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      // This report keys on twelve fields through the hardware-mapping key maker, as does the
      // device report. The single and flexible key makers are used elsewhere.
      anyConnectUserReport.setDatasetDefinitions(new DatasetDefinition(new FlexAnyConnectHardwareMappingKeyMakerImpl(new Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(NVZFLOW_UDID).addFieldWithMaxLength(NVZFLOW_LOGGED_IN_USER).addFieldWithMaxLength(NVZFLOW_PROCESS_ACCOUNT)
            .addFieldWithMaxLength(NVZFLOW_PARENT_PROCESS_ACCOUNT).addFieldWithMaxLength(NVZFLOW_PROCESS_NAME)
            .addFieldWithMaxLength(NVZFLOW_PARENT_PROCESS_NAME).addFieldWithMaxLength(NVZFLOW_DNS_SUFFIX)
            .addFieldWithMaxLength(NVZFLOW_DESTINATION_HOSTNAME).addFieldWithMaxLength(NVZFLOW_OS_NAME).addFieldWithMaxLength(NVZFLOW_OS_VERSION)
            .addFieldWithMaxLength(NVZFLOW_SYSTEM_MANUFACTURER).addFieldWithMaxLength(NVZFLOW_SYSTEM_TYPE).build())));
      anyConnectUserReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectUserReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectUserReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      // The order of these ids is the display order. The total column is listed for display but is
      // not a field of the shared template.
      anyConnectUserReport.setDisplayInfoElementIds(NVZFLOW_UDID.getId(), NVZFLOW_LOGGED_IN_USER.getId(), NVZFLOW_OS_NAME.getId(),
            NVZFLOW_OS_VERSION.getId(), NVZFLOW_SYSTEM_MANUFACTURER.getId(), NVZFLOW_SYSTEM_TYPE.getId(), NVZFLOW_PROCESS_ACCOUNT.getId(),
            NVZFLOW_PARENT_PROCESS_ACCOUNT.getId(), NVZFLOW_PROCESS_NAME.getId(), NVZFLOW_PARENT_PROCESS_NAME.getId(), NVZFLOW_DNS_SUFFIX.getId(),
            NVZFLOW_DESTINATION_HOSTNAME.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(), NVZFLOW_L4_BYTE_COUNT_OUT.getId(),
            LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      // Turned off even though the default direction is inbound and outbound. The in and out byte
      // counts already come as separate fields.
      anyConnectUserReport.setUseDataDirection(false);
      anyConnectUserReport.setHasPathResolution(false);
      // Only this report adds a pair beyond the shared name mapping, giving the process name
      // column its own label.
      anyConnectUserReport.setDisplayNames(ANYCONNECT_NAME_MAPPING,
            new ImmutablePair<InfoElementId,String>(NVZFLOW_PROCESS_NAME.getId(), "Process Name"));

      // Anyconnect report #2: User Summary report
      ReportDefinition anyConnectUserSummaryReport = new ReportDefinition("AnyConnect User Summary", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_USER_SUMMARY, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      // Keyed on the logged-in user alone, so each user gets one summary row. The single-field key
      // maker is used here and in the applications report, where each key has one field.
      anyConnectUserSummaryReport
            .setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_LOGGED_IN_USER).build())));
      anyConnectUserSummaryReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectUserSummaryReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectUserSummaryReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectUserSummaryReport.setDisplayInfoElementIds(NVZFLOW_LOGGED_IN_USER.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(),
            NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectUserSummaryReport.setUseDataDirection(false);
      anyConnectUserSummaryReport.setHasPathResolution(false);
      anyConnectUserSummaryReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Anyconnect report #3: Applications report
      ReportDefinition anyConnectApplicationReport = new ReportDefinition("AnyConnect Applications", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_APPLICATIONS, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      anyConnectApplicationReport
            .setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_PROCESS_NAME).build())));
      anyConnectApplicationReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectApplicationReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectApplicationReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectApplicationReport.setDisplayInfoElementIds(NVZFLOW_PROCESS_NAME.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(),
            NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectApplicationReport.setUseDataDirection(false);
      anyConnectApplicationReport.setHasPathResolution(false);
      anyConnectApplicationReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Anyconnect Report #4: User Device report
      ReportDefinition anyConnectUserDeviceReport = new ReportDefinition("AnyConnect User Devices", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_USER_DEVICES, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      anyConnectUserDeviceReport.setDatasetDefinitions(new DatasetDefinition(new FlexAnyConnectHardwareMappingKeyMakerImpl(
            new Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(NVZFLOW_UDID).addFieldWithMaxLength(NVZFLOW_LOGGED_IN_USER)
                  .addFieldWithMaxLength(NVZFLOW_OS_NAME).addFieldWithMaxLength(NVZFLOW_OS_VERSION)
                  .addFieldWithMaxLength(NVZFLOW_SYSTEM_MANUFACTURER).addFieldWithMaxLength(NVZFLOW_SYSTEM_TYPE).build())));
      anyConnectUserDeviceReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectUserDeviceReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectUserDeviceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectUserDeviceReport.setDisplayInfoElementIds(NVZFLOW_LOGGED_IN_USER.getId(), NVZFLOW_UDID.getId(), NVZFLOW_OS_NAME.getId(),
            NVZFLOW_OS_VERSION.getId(), NVZFLOW_SYSTEM_MANUFACTURER.getId(), NVZFLOW_SYSTEM_TYPE.getId(), NVZFLOW_L4_BYTE_COUNT_IN.getId(),
            NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectUserDeviceReport.setUseDataDirection(false);
      anyConnectUserDeviceReport.setHasPathResolution(false);
      anyConnectUserDeviceReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Anyconnect report #5: Application Versions report
      ReportDefinition anyConnectApplicationVersionsReport = new ReportDefinition("AnyConnect Application Versions", ReportGroup.ANYCONNECT,
            ReportTypeDto.ANYCONNECT_APPLICATION_VERSIONS, FlowTechnologyType.UNKNOWN, Arrays.asList(TotalDataSortBy.ANYCONNECT_L4BYTESIN, TotalDataSortBy.ANYCONNECT_L4BYTESOUT),
            TotalDataSortBy.ANYCONNECT_L4BYTESOUT, true, true);
      // The key here has two fields, process name and process hash, so it uses the flexible key
      // maker rather than the single one. The same process name with two different hashes gives
      // two rows.
      anyConnectApplicationVersionsReport
            .setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerFlexibleImpl(new Builder(FlowVersion.IPFIX, 1)
                  .addFieldWithMaxLength(NVZFLOW_PROCESS_NAME).addFieldWithMaxLength(NVZFLOW_PROCESS_HASH).build())));
      anyConnectApplicationVersionsReport.setAggregatedTemplate(anyConnectL4BytesTemplate);
      anyConnectApplicationVersionsReport.setAggregationDefinition(anyConnectL4BytesAggregationDefinition);
      anyConnectApplicationVersionsReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
      anyConnectApplicationVersionsReport.setDisplayInfoElementIds(NVZFLOW_PROCESS_NAME.getId(), NVZFLOW_PROCESS_HASH.getId(),
            NVZFLOW_L4_BYTE_COUNT_IN.getId(), NVZFLOW_L4_BYTE_COUNT_OUT.getId(), LIVEACTION_ANYCONNECT_L4_BYTES_TOTAL.getId());
      anyConnectApplicationVersionsReport.setUseDataDirection(false);
      anyConnectApplicationVersionsReport.setHasPathResolution(false);
      anyConnectApplicationVersionsReport.setDisplayNames(ANYCONNECT_NAME_MAPPING);

      // Callers get the reports in this list order. Devices (#4) comes before applications (#3),
      // so the numbering in the comments above does not match the order returned.
      return CollectionUtils.<ReportDefinition>toImmutableList(anyConnectUserReport, anyConnectUserSummaryReport, anyConnectUserDeviceReport,
            anyConnectApplicationReport, anyConnectApplicationVersionsReport);
   }


    /**
     * Builds the seven LiveAgent reports. All seven share group LIVEAGENT, technology NETFLOW, the
     * default sort list with bit rate as the total sort, fast-byte intervals, the shared byte
     * aggregation template and algorithm, and outbound as the default direction. Every call
     * constructs new ReportDefinition objects, so callers never share the mutable report
     * instances.
     */
    private static ImmutableList<ReportDefinition> createLiveAgentReports() {
        // The first four reports differ only in report type and single key field, and each takes
        // its title from the report type's display name. The last three pass a fixed title string
        // instead.
        ReportDefinition liveagentUserAccountIdReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_USER_ACCOUNT_ID.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_USER_ACCOUNT_ID, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentUserAccountIdReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_ACCOUNT_ID)
                .build())));
        // The preaggregation key is exporter, interface index, output SNMP and direction, followed
        // by this report's own key field. That last field matches the dataset key above, so change
        // both together, along with the display id list below. The id passed after the template is
        // the DIRECTION field's id, and DIRECTION is also one of the fields added here.
        liveagentUserAccountIdReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_ACCOUNT_ID)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentUserAccountIdReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentUserAccountIdReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentUserAccountIdReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentUserAccountIdReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentUserAccountIdReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_ACCOUNT_ID.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentUserAccountIdReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition liveagentProcessCommandReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_PROCESS_COMMAND.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_PROCESS_COMMAND, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentProcessCommandReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_COMMAND_NAME)
                .build())));
        liveagentProcessCommandReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_COMMAND_NAME)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentProcessCommandReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentProcessCommandReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentProcessCommandReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentProcessCommandReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentProcessCommandReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_COMMAND_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentProcessCommandReport.setDisplayNames(BYTES_NAME_MAPPING);
        
        ReportDefinition liveagentHostnameReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_HOSTNAME.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_HOSTNAME, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentHostnameReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_HOST_NAME)
                .build())));
        liveagentHostnameReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_HOST_NAME)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentHostnameReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentHostnameReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentHostnameReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentHostnameReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentHostnameReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_HOST_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentHostnameReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition liveagentOsPlatformReport =
                new ReportDefinition(ReportTypeDto.LIVEAGENT_OS_PLATFORM.getDisplayName(),
                        ReportGroup.LIVEAGENT, ReportTypeDto.LIVEAGENT_OS_PLATFORM, FlowTechnologyType.NETFLOW, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                        true, true);
        liveagentOsPlatformReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_PLATFORM)
                .build())));
        liveagentOsPlatformReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.ZIFTEN_PLATFORM)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        liveagentOsPlatformReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        liveagentOsPlatformReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        liveagentOsPlatformReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        liveagentOsPlatformReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        liveagentOsPlatformReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.ZIFTEN_PLATFORM.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        liveagentOsPlatformReport.setDisplayNames(BYTES_NAME_MAPPING);
        
        final ReportDefinition topConversationsByLiveAgentUserReport = new ReportDefinition(
                "Top Conversations By LiveAgent User",
                ReportGroup.LIVEAGENT,
                ReportTypeDto.TOP_CONVERSATIONS_BY_LIVEAGENT_USER,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true
        );
        // This key has three fields, so it uses the flexible key maker rather than the single one
        // used by the first four reports. Each distinct combination of user name, source IPv4
        // address and destination IPv4 address is a separate key.
        topConversationsByLiveAgentUserReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerFlexibleImpl(
                new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                        .build()))
        );
        // The four single-field reports above never call this. All three user-keyed reports set it
        // to true.
        topConversationsByLiveAgentUserReport.setAllowsSeparatedInboundOutbound(true);
        topConversationsByLiveAgentUserReport.setPreaggregationDefinitions(new PreaggregationDefinition(
                new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                        .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                        .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                        .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                        .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                        .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                        .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                        .build(), SnmpInfoElements.DIRECTION.getId())
        ));
        topConversationsByLiveAgentUserReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topConversationsByLiveAgentUserReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        topConversationsByLiveAgentUserReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topConversationsByLiveAgentUserReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Only USER_NAME is listed as the concatenated display id. The two addresses in the key
        // are shown through DEFAULT_ADDRESS_DISPLAY_FIELDS rather than the byte display fields the
        // other six reports use.
        topConversationsByLiveAgentUserReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.USER_NAME.getId()),
                DEFAULT_ADDRESS_DISPLAY_FIELDS);
        topConversationsByLiveAgentUserReport.setDisplayNames(BYTES_NAME_MAPPING);


        final ReportDefinition topApplicationByLiveAgentUser = new ReportDefinition(
                "Top Applications By LiveAgent User",
                ReportGroup.LIVEAGENT,
                ReportTypeDto.TOP_APPLICATION_BY_LIVEAGENT_USER,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true
        );
        // The key pairs the user-name template with the application key maker. APPLICATION_NAME is
        // not added to the template here. It appears only in the display id list and display names
        // below, next to USER_NAME.
        topApplicationByLiveAgentUser.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerPairImpl(
                new FlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                                .build()),
                new FlexApplicationStringKeyMaker()))
        );
        topApplicationByLiveAgentUser.setAllowsSeparatedInboundOutbound(true);
        // This report sets no preaggregation definition. Its long-term data is drawn from the
        // BASIC_SITE_TO_SITE_APPLICATION report on NETFLOW instead, and the DSCP report below uses
        // the same source.
        topApplicationByLiveAgentUser.setLongTermSourceDataReportTypes(new ReportLongTermSourceData(
                ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW));
        topApplicationByLiveAgentUser.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topApplicationByLiveAgentUser.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        topApplicationByLiveAgentUser.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topApplicationByLiveAgentUser.setDefaultDataDirection(DataDirection.OUTBOUND);
        // The ids run user name then application name, the same order as the two halves of the
        // pair key above.
        topApplicationByLiveAgentUser.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.USER_NAME.getId(),
                        SnmpInfoElements.APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // Besides the shared byte column names, the application name id is labelled "Application".
        topApplicationByLiveAgentUser.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        final ReportDefinition topDscpByLiveAgentUserReport = new ReportDefinition(
                "Top DSCP By LiveAgent User",
                ReportGroup.LIVEAGENT,
                ReportTypeDto.TOP_DSCP_BY_LIVEAGENT_USER,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                true,
                true
        );
        // This uses the same pairing as the application report, with the DSCP key maker in place
        // of the application one. DSCP_IPV6_TRAFFIC_CLASS is not a field of the template here
        // either.
        topDscpByLiveAgentUserReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerPairImpl(
                new FlexKeyMakerFlexibleImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(SnmpInfoElements.USER_NAME)
                                .build()),
                new FlexSiteToSiteDscpKeyMaker()))
        );
        topDscpByLiveAgentUserReport.setAllowsSeparatedInboundOutbound(true);
        topDscpByLiveAgentUserReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        topDscpByLiveAgentUserReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        // Like the application report, this one has no preaggregation definition, so its long-term
        // data comes from the BASIC_SITE_TO_SITE_APPLICATION report on NETFLOW.
        topDscpByLiveAgentUserReport.setLongTermSourceDataReportTypes( new ReportLongTermSourceData(
                ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, FlowTechnologyType.NETFLOW));
        topDscpByLiveAgentUserReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        topDscpByLiveAgentUserReport.setDefaultDataDirection(DataDirection.OUTBOUND);
        topDscpByLiveAgentUserReport.setDisplayInfoElementIdsConcatenated(
                Arrays.asList(SnmpInfoElements.USER_NAME.getId(),
                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // Besides the shared byte column names, the DSCP id is labelled "DSCP".
        topDscpByLiveAgentUserReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP"));

        // The list holds the reports in the order they are built here.
        return CollectionUtils.toImmutableList(
                liveagentUserAccountIdReport,
                liveagentProcessCommandReport,
                liveagentHostnameReport,
                liveagentOsPlatformReport,
                topConversationsByLiveAgentUserReport,
                topApplicationByLiveAgentUser,
                topDscpByLiveAgentUserReport
        );
    }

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


    /**
     * Builds the eleven reports of ReportGroup.NETWORK_USERS. Each call creates new
     * ReportDefinition objects. Within a call, some dataset and preaggregation lists and the
     * medianet template and algorithm are shared between reports.
     */
    private static ImmutableList<ReportDefinition> createNetworkUsersReports() {
        // Shared by the four reports keyed on the address alone: bandwidth and endpoint profile,
        // summary and detail. A change here changes all four. Reports that add the application
        // name build their own withApplicationName() datasets instead of using this list.
        final List<DatasetDefinition> srcOrDstIpDatasetDefinitions = toImmutableList(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER));

        // Key maker for the source side. The input and output templates hold the same first four
        // fields in the same order and differ only in the last: IPV4_SRC_ADDR going in,
        // LIVEACTION_IPV4_ADDR_COMBINED coming out. The pair names exactly that swap, input field
        // id first and output field id second. Changing either template's last field means
        // changing the pair with it.
        final PathResolutionFlexKeyMakerTransferImpl srcIpPathResolutionFlexKeyMakers =
                new PathResolutionFlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)   // Input flex template
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(IPV4_SRC_ADDR)
                                .build(),
                        new Template.Builder(FlowVersion.IPFIX, 1)   // Output flex template
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(LIVEACTION_IPV4_ADDR_COMBINED)
                                .build(),
                        new ImmutablePair<>(IPV4_SRC_ADDR.getId(), LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                        false,
                        false);

        // Mirror of the source key maker, for IPV4_DST_ADDR. Its output template is identical to
        // the source one, so both directions end with the same output fields.
        final PathResolutionFlexKeyMakerTransferImpl dstIpPathResolutionFlexKeyMakers =
                new PathResolutionFlexKeyMakerTransferImpl(
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(IPV4_DST_ADDR)
                                .build(),
                        new Template.Builder(FlowVersion.IPFIX, 1)
                                .addFieldWithMaxLength(EXPORTER_ID)
                                .addFieldWithMaxLength(INTERFACE_INDEX)
                                .addFieldWithMaxLength(OUTPUT_SNMP)
                                .addFieldWithMaxLength(DIRECTION)
                                .addFieldWithMaxLength(LIVEACTION_IPV4_ADDR_COMBINED)
                                .build(),
                        new ImmutablePair<>(IPV4_DST_ADDR.getId(), LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                        false,
                        false);

        // Destination first, then source, the same order as srcOrDstIpDatasetDefinitions. Every
        // report here that sets both datasets and preaggregations keeps the two lists in this
        // matching order.
        final List<PreaggregationDefinition> srcOrDstIpPathResolutionPreaggregationDefinitions =
                toImmutableList(
                        new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers),
                        new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers));

        // Every NETFLOW report in this method passes DEFAULT_SORT_BY_LIST with BIT_RATE as the
        // default sort and the same two flags. Each one also uses the FAST_BYTES template, the
        // BYTES algorithm and the FAST_BYTE interval type together.
        ReportDefinition networkUsersBandwidthReport = new ReportDefinition(
                "Network Users Bandwidth Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersBandwidthReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersBandwidthReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersBandwidthReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersBandwidthReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersBandwidthReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersBandwidthReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersBandwidthReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // The first list holds this report's own columns, and BYTES_DISPLAY_INFO_ELEMENT_IDS
        // supplies the shared byte columns after them. All NETFLOW reports in this method pass
        // that second list unchanged.
        networkUsersBandwidthReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // BYTES_NAME_MAPPING supplies the labels for the shared byte columns, and the pair adds a
        // label for the user name column.
        networkUsersBandwidthReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        final ReportDefinition networkUsersApplicationsSummaryReport = new ReportDefinition(
                "Network Users Applications Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_APPLICATIONS_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        // The application-name variant is used in both stages. These datasets and the
        // preaggregations below both call withApplicationName() on the matching dst and src key
        // makers. Every report here that sets both lists uses the same variant in each.
        networkUsersApplicationsSummaryReport.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        networkUsersApplicationsSummaryReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        networkUsersApplicationsSummaryReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersApplicationsSummaryReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersApplicationsSummaryReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersApplicationsSummaryReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersApplicationsSummaryReport.setChartAggregationTypes(ChartType.AGGREGATION);
        networkUsersApplicationsSummaryReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId(), APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersApplicationsSummaryReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        ReportDefinition networkUsersDeviceReport = new ReportDefinition(
                "Network Users Endpoint Profile Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersDeviceReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersDeviceReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersDeviceReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersDeviceReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersDeviceReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersDeviceReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersDeviceReport.setChartAggregationTypes(ChartType.AGGREGATION);
        networkUsersDeviceReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_ENDPOINT_PROFILE.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersDeviceReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_ENDPOINT_PROFILE.getId(), "Endpoint Profile"));

        ReportDefinition networkUsersApplicationsDetailReport = new ReportDefinition(
                "Network Users Applications Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersApplicationsDetailReport.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        networkUsersApplicationsDetailReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        networkUsersApplicationsDetailReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersApplicationsDetailReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersApplicationsDetailReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersApplicationsDetailReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // The NETFLOW detail reports put session id, user name, and session start and end time
        // ahead of the other columns. Unlike the summary reports, they set no chart aggregation
        // type.
        networkUsersApplicationsDetailReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                APPLICATION_NAME.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        // All five detail reports hide LIVEACTION_SITE_COMBINED, and none of the summary reports
        // do.
        networkUsersApplicationsDetailReport.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());
        networkUsersApplicationsDetailReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        ReportDefinition networkUsersBandwidthDetailReport = new ReportDefinition(
                "Network Users Bandwidth Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersBandwidthDetailReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersBandwidthDetailReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersBandwidthDetailReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersBandwidthDetailReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersBandwidthDetailReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersBandwidthDetailReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersBandwidthDetailReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersBandwidthDetailReport.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());
        networkUsersBandwidthDetailReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_IPV4_ADDR_COMBINED.getId(), "IP Addr"));

        ReportDefinition networkUsersDeviceDetailReport = new ReportDefinition(
                "Network Users Endpoint Profile Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersDeviceDetailReport.setDatasetDefinitions(srcOrDstIpDatasetDefinitions);
        networkUsersDeviceDetailReport.setPreaggregationDefinitions(srcOrDstIpPathResolutionPreaggregationDefinitions);
        networkUsersDeviceDetailReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersDeviceDetailReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersDeviceDetailReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersDeviceDetailReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersDeviceDetailReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_ENDPOINT_PROFILE.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersDeviceDetailReport.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());
        networkUsersDeviceDetailReport.setDisplayNames(BYTES_NAME_MAPPING, new ImmutablePair<InfoElementId, String>(LIVEACTION_IPV4_ADDR_COMBINED.getId(), "IP Addr"));

        final ReportDefinition networkUsersSummaryReport = new ReportDefinition(
                "Network Users Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USERS_SUMMARY,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE,
                false, true);
        networkUsersSummaryReport.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        networkUsersSummaryReport.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        networkUsersSummaryReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        networkUsersSummaryReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        networkUsersSummaryReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        networkUsersSummaryReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        networkUsersSummaryReport.setChartAggregationTypes(ChartType.AGGREGATION);
        // Each per-user row adds application and session counts alongside the byte columns.
        networkUsersSummaryReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_APPLICATION_COUNT.getId(),
                LIVEACTION_SESSION_COUNT.getId()),
                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        networkUsersSummaryReport.setDisplayNames(BYTES_NAME_MAPPING,
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        // In both sort lists the default sort passed to the constructor is the first entry:
        // AVC_SERVER_DELAY for the AVC reports and PACKET_LOST for the medianet ones. Each list is
        // shared by a summary report and its detail report.
        final List<TotalDataSortBy> appsIssuesAvcSortList = Arrays.asList(TotalDataSortBy.AVC_SERVER_DELAY, TotalDataSortBy.AVC_CLIENT_DELAY);
        final List<TotalDataSortBy> appIssuesMedianetSortList = Arrays.asList(TotalDataSortBy.PACKET_LOST, TotalDataSortBy.JITTER_MAX, TotalDataSortBy.MEDIANET_LIVEACTION_MOS);
        // This aggregated template is shared by the medianet summary and detail reports, so a
        // change here reaches both. Its fields must stay matched one for one with
        // medianetIssuesAggregationDefinition below.
        Template medianetIssuesTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(LOSS_EVENT_COUNT)
                .addFieldWithMaxLength(INTERARRIVAL_JITTER_MAX)
                .addFieldWithMaxLength(INTERARRIVAL_JITTER_MEAN)
                .addFieldWithMaxLength(INTERARRIVAL_JITTER_MIN)
                .addFieldWithMaxLength(TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(PACKET_LOSS_COUNT)
                .addFieldWithMaxLength(FRACTION_LOST)
                .addFieldWithMaxLength(TRANS_PKTS_LOST_RATE)
                .addFieldWithMaxLength(LIVEACTION_MOS_LONG)
                .addFieldWithMaxLength(MOS_COUNT)
                .build();
        // Each of the ten fields in medianetIssuesTemplate gets exactly one method here, so keep
        // the template and this definition in step. The choices keep the worst value rather than
        // an average. Two flows with jitter means 3 and 7 give 7, not 5. MOS values 4.1 and 3.2
        // give 3.2, since a lower MOS is the worse score. Counts such as PACKET_LOSS_COUNT add up,
        // so 10 and 5 lost packets give 15.
        FlexAggregationAlgorithmDefinition medianetIssuesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MAX.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MEAN.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(INTERARRIVAL_JITTER_MIN.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(LOSS_EVENT_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(PACKET_LOSS_COUNT.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(FRACTION_LOST.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(TRANS_PKTS_LOST_RATE.getId(), FlexAggregationAlgorithms.MAX)
                .addOrUpdateAggregationMethod(LIVEACTION_MOS_LONG.getId(), FlexAggregationAlgorithms.MIN)
                .addOrUpdateAggregationMethod(MOS_COUNT.getId(), FlexAggregationAlgorithms.MAX)
                .build();
        // The AVC reports use the shared AVC template and AVC algorithm definition and set no
        // preaggregation. The medianet reports, by contrast, reuse the path-resolution key makers.
        final ReportDefinition netuserAppAvcIssues = new ReportDefinition(
                "Network Users Applications HTTP/TCP Issues Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY,
                FlowTechnologyType.AVC,
                appsIssuesAvcSortList,
                TotalDataSortBy.AVC_SERVER_DELAY,
                false,
                true);
        netuserAppAvcIssues.setAggregationDefinition(AVC_AGGREGATION_ALGORITHM_DEFINITION);
        netuserAppAvcIssues.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        netuserAppAvcIssues.setChartAggregationTypes(ChartType.AGGREGATION);
        netuserAppAvcIssues.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppAvcIssues.setAggregatedTemplate(AVC_REPORT_AGGREGATION_TEMPLATE);
        netuserAppAvcIssues.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        // setDisplayInfoElementIds takes the full column list with no shared byte list appended,
        // so IN_BYTES and OUT_BYTES are listed here directly.
        netuserAppAvcIssues.setDisplayInfoElementIds(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                ART_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                ART_SERVER_RESPONSE_TIME_MAX.getId(),
                LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(),
                ART_CLIENT_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(),
                ART_SERVER_NETWORK_TIME_MAX.getId(),
                ART_COUNT_RESPONSES.getId(),
                ART_TOTAL_TRANSACTION_TIME_SUM.getId(),
                ART_COUNT_RETRANSMISSIONS.getId(),
                ART_COUNT_NEW_CONNECTIONS.getId(),
                IN_BYTES.getId(),
                OUT_BYTES.getId());
        netuserAppAvcIssues.setDisplayNames(
                new ImmutablePair<InfoElementId, String>(IN_BYTES.getId(), "Total ART"),
                new ImmutablePair<InfoElementId, String>(OUT_BYTES.getId(), "Total Volume"),
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));

        final ReportDefinition netuserAppMedianetIssues = new ReportDefinition(
                "Network Users Applications Audio/Video Issues Summary",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY,
                FlowTechnologyType.MEDIANET,
                appIssuesMedianetSortList,
                TotalDataSortBy.PACKET_LOST,
                false,
                true);
        netuserAppMedianetIssues.setChartAggregationTypes(ChartType.AGGREGATION);
        netuserAppMedianetIssues.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppMedianetIssues.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        netuserAppMedianetIssues.setAggregatedTemplate(medianetIssuesTemplate);
        netuserAppMedianetIssues.setAggregationDefinition(medianetIssuesAggregationDefinition);
        netuserAppMedianetIssues.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        netuserAppMedianetIssues.setDisplayInfoElementIds(
                LIVEACTION_USER_NAME_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                INTERARRIVAL_JITTER_MIN.getId(),
                INTERARRIVAL_JITTER_MEAN.getId(),
                INTERARRIVAL_JITTER_MAX.getId(),
                PACKET_LOSS_COUNT.getId(),
                FRACTION_LOST.getId(),
                TRANS_PKTS_LOST_RATE.getId(),
                LIVEACTION_MOS.getId()
        );
        // Both medianet reports attach a JitterReportFlowValidator, each with its own instance. No
        // other report here sets a validator.
        netuserAppMedianetIssues.setReportFlowValidator(new JitterReportFlowValidator());
        // The medianet reports pass no BYTES_NAME_MAPPING, and their display lists hold no byte
        // columns.
        netuserAppMedianetIssues.setDisplayNames(new ImmutablePair<InfoElementId, String>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));
        // Only the two medianet reports call setShowTotals, and both pass false.
        netuserAppMedianetIssues.setShowTotals(false);

        final ReportDefinition netuserAppAvcIssuesDetail = new ReportDefinition(
                "Network Users Applications HTTP/TCP Issues Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL,
                FlowTechnologyType.AVC,
                appsIssuesAvcSortList,
                TotalDataSortBy.AVC_SERVER_DELAY,
                false,
                true);
        netuserAppAvcIssuesDetail.setAggregationDefinition(AVC_AGGREGATION_ALGORITHM_DEFINITION);
        netuserAppAvcIssuesDetail.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        // The AVC and medianet detail reports add TIME_SERIES alongside AGGREGATION, while their
        // summaries use AGGREGATION alone.
        netuserAppAvcIssuesDetail.setChartAggregationTypes(ChartType.AGGREGATION, ChartType.TIME_SERIES);
        netuserAppAvcIssuesDetail.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppAvcIssuesDetail.setAggregatedTemplate(AVC_REPORT_AGGREGATION_TEMPLATE);
        netuserAppAvcIssuesDetail.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        netuserAppAvcIssuesDetail.setDisplayInfoElementIds(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                LIVEACTION_ART_NETWORK_TIME_AVG.getId(),
                ART_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(),
                ART_SERVER_RESPONSE_TIME_MAX.getId(),
                LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(),
                ART_CLIENT_NETWORK_TIME_MAX.getId(),
                LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(),
                ART_SERVER_NETWORK_TIME_MAX.getId(),
                ART_COUNT_RETRANSMISSIONS.getId(),
                ART_COUNT_RESPONSES.getId(),
                ART_TOTAL_TRANSACTION_TIME_SUM.getId(),
                ART_COUNT_NEW_CONNECTIONS.getId(),
                IN_BYTES.getId(),
                OUT_BYTES.getId());
        netuserAppAvcIssuesDetail.setDisplayNames(
                new ImmutablePair<InfoElementId, String>(IN_BYTES.getId(), "Total ART"),
                new ImmutablePair<InfoElementId, String>(OUT_BYTES.getId(), "Total Volume"),
                new ImmutablePair<InfoElementId, String>(APPLICATION_NAME.getId(), "Application"),
                new ImmutablePair<InfoElementId, String>(LIVEACTION_USER_NAME_COMBINED.getId(), "User Name"));
        netuserAppAvcIssuesDetail.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());

        final ReportDefinition netuserAppMedianetIssuesDetail = new ReportDefinition(
                "Network Users Applications Audio/Video Issues Detail",
                ReportGroup.NETWORK_USERS,
                ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL,
                FlowTechnologyType.MEDIANET,
                appIssuesMedianetSortList,
                TotalDataSortBy.PACKET_LOST,
                false,
                true);
        netuserAppMedianetIssuesDetail.setDatasetDefinitions(
                new DatasetDefinition(DST_IP_FLEX_KEY_MAKER.withApplicationName()),
                new DatasetDefinition(SRC_IP_FLEX_KEY_MAKER.withApplicationName()));
        netuserAppMedianetIssuesDetail.setChartAggregationTypes(ChartType.AGGREGATION, ChartType.TIME_SERIES);
        netuserAppMedianetIssuesDetail.setPreaggregationDefinitions(
                new PreaggregationDefinition(dstIpPathResolutionFlexKeyMakers.withApplicationName()),
                new PreaggregationDefinition(srcIpPathResolutionFlexKeyMakers.withApplicationName()));
        netuserAppMedianetIssuesDetail.setAggregatedTemplate(medianetIssuesTemplate);
        netuserAppMedianetIssuesDetail.setAggregationDefinition(medianetIssuesAggregationDefinition);
        netuserAppMedianetIssuesDetail.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        netuserAppMedianetIssuesDetail.setDisplayInfoElementIds(
                LIVEACTION_SESSION_ID.getId(),
                LIVEACTION_USER_NAME_COMBINED.getId(),
                LIVEACTION_SESSION_START_TIME.getId(),
                LIVEACTION_SESSION_END_TIME.getId(),
                LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                APPLICATION_NAME.getId(),
                LOSS_EVENT_COUNT.getId(),
                INTERARRIVAL_JITTER_MAX.getId(),
                INTERARRIVAL_JITTER_MEAN.getId(),
                INTERARRIVAL_JITTER_MIN.getId(),
                TOTAL_FLOWS_EXP.getId(),
                PACKET_LOSS_COUNT.getId(),
                FRACTION_LOST.getId(),
                TRANS_PKTS_LOST_RATE.getId(),
                LIVEACTION_MOS.getId());
        netuserAppMedianetIssuesDetail.setReportFlowValidator(new JitterReportFlowValidator());
        netuserAppMedianetIssuesDetail.setDisplayNames(new ImmutablePair<InfoElementId, String>(TOTAL_FLOWS_EXP.getId(), "Total Flows"));
        netuserAppMedianetIssuesDetail.setShowTotals(false);
        netuserAppMedianetIssuesDetail.setHideInfoElementIds(LIVEACTION_SITE_COMBINED.getId());

        // The returned order differs from the order of construction. The endpoint profile summary
        // comes before the applications summary, and the bandwidth detail comes before the
        // applications detail. A report built above but left out of this list is never returned.
        return toImmutableList(
                networkUsersBandwidthReport,
                networkUsersDeviceReport,
                networkUsersApplicationsSummaryReport,
                networkUsersBandwidthDetailReport,
                networkUsersApplicationsDetailReport,
                networkUsersDeviceDetailReport,
                networkUsersSummaryReport,
                netuserAppAvcIssues,
                netuserAppMedianetIssues,
                netuserAppAvcIssuesDetail,
                netuserAppMedianetIssuesDetail
        );
    }

    private static ImmutableList<ReportDefinition> createAnalysisReports() {
        ReportDefinition topAnalysisReport = new ReportDefinition(
                "Top Analysis",
                ReportGroup.ANALYSIS,
                ReportTypeDto.TOP_ANALYSIS,
                FlowTechnologyType.NETFLOW,
                new ArrayList<>(), null, false, false);
        // Top Analysis is defined with an empty sort list, no default sort, and no dataset or
        // aggregation settings.
        topAnalysisReport.setSystemQuery(false);

        // This single instance is shared by ipsPorts and nineTuple, so any change to it affects
        // both reports. Flow, byte and packet counts are summed. The rate fields have no SUM
        // method here and are left to the dataset aggregator.
        FlexAggregationAlgorithmDefinition bytesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM)
                .addDatasetAggregator(new FlexDatasetMaxRateAggregator())
                .build();

        // This map is shared by both analysis reports. Each setDisplayNames call below adds
        // APPLICATION_NAME as "Application" on top of these entries.
        ImmutableMap<InfoElementId, String> bytesNameMapping = CollectionUtils.toImmutableMap(
                new ImmutablePair<>(SnmpInfoElements.INTERFACE_INDEX.getId(), "Interface"),
                new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes"),
                new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets"),
                new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), "Peak Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), "Peak Packet Rate")
        );

        ReportDefinition ipsPorts = new ReportDefinition(
                "IPs and Ports",
                ReportGroup.ANALYSIS,
                ReportTypeDto.IPS_AND_PORTS,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // The dataset key maker does not do path resolution, while the preaggregation step below
        // uses the path-resolution variant.
        ipsPorts.setDatasetDefinitions(new DatasetDefinition(new FlexIPsPortsApplicationStringKeyMaker()));
        ipsPorts.setAllowsSeparatedInboundOutbound(true);
        ipsPorts.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexIPsPortsApplicationStringKeyMaker()));
        ipsPorts.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ipsPorts.setAggregationDefinition(bytesAggregationDefinition);
        ipsPorts.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ipsPorts.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Only ipsPorts sets this flag.
        ipsPorts.setAllWanDevices(true);

        ipsPorts.setDisplayInfoElementIds(
                SnmpInfoElements.LIVEACTION_SOURCE_USER.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_USER.getId(),
                SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.L4_SRC_PORT.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.L4_DST_PORT.getId(),
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId()
        );
        ipsPorts.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(),
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        ipsPorts.setDisplayNames(bytesNameMapping, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        ReportDefinition nineTuple = new ReportDefinition(
                "All Unique Flows",
                ReportGroup.ANALYSIS,
                ReportTypeDto.NINE_TUPLE,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // Unlike ipsPorts, this report uses the path-resolution key maker for both the dataset and
        // the preaggregation.
        nineTuple.setDatasetDefinitions(new DatasetDefinition(new PathResolutionFlexNineTupleStringKeyMaker()));
        // Both analysis reports allow separate inbound and outbound results. fiveTupleReport never
        // sets this flag.
        nineTuple.setAllowsSeparatedInboundOutbound(true);
        nineTuple.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexNineTupleStringKeyMaker()));
        nineTuple.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        nineTuple.setAggregationDefinition(bytesAggregationDefinition);
        nineTuple.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        nineTuple.setDefaultDataDirection(DataDirection.OUTBOUND);

        // The peak rates are not displayed, even though the name mapping gives them labels.
        nineTuple.setDisplayInfoElementIds(
                SnmpInfoElements.EXPORTER_ID.getId(),
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.L4_SRC_PORT.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.L4_DST_PORT.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.INTERFACE_INDEX.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId(),
                SnmpInfoElements.DIRECTION.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()
        );
        // Besides the fields hidden by ipsPorts, APPLICATION_ID is also hidden here.
        nineTuple.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(),
                SnmpInfoElements.APPLICATION_ID.getId(),
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        nineTuple.setDisplayNames(bytesNameMapping, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        // Order matters only for lookups by type, where the first match wins.
        return CollectionUtils.toImmutableList(Arrays.asList(topAnalysisReport, ipsPorts, nineTuple));
    }

    private static ImmutableList<ReportDefinition> createNoGroupReports() {

        ImmutableMap<InfoElementId, String> bytesNameMapping = CollectionUtils.toImmutableMap(
                new ImmutablePair<>(SnmpInfoElements.INTERFACE_INDEX.getId(), "Interface"),
                new ImmutablePair<>(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes"),
                new ImmutablePair<>(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets"),
                new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), "Peak Bit Rate"),
                new ImmutablePair<>(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), "Peak Packet Rate")
        );


        // A null group marks this as a report without a group.
        ReportDefinition fiveTupleReport = new ReportDefinition(
                "IPs and Application",
                null,
                ReportTypeDto.FIVE_TUPLE,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);

        fiveTupleReport.setDatasetDefinitions(new DatasetDefinition(new FlexIPsPortsApplicationStringKeyMaker(true)));
        fiveTupleReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexIPsPortsApplicationStringKeyMaker(true)));
        // This report has its own IPFIX template instead of FAST_BYTES_AGGREGATION_TEMPLATE. It
        // holds bytes, packets, flows and the two peak rates, but not the average rates.
        fiveTupleReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_PKTS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build());
        // The aggregation is built fresh with the same methods as the analysis reports, so this
        // report does not share their instance.
        fiveTupleReport.setAggregationDefinition(FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM)
                .addDatasetAggregator(new FlexDatasetMaxRateAggregator())
                .build());
        fiveTupleReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        fiveTupleReport.setDefaultDataDirection(DataDirection.OUTBOUND);

        new ArrayList<>();
        fiveTupleReport.setDisplayInfoElementIds(
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId()
        );
        fiveTupleReport.setHideInfoElementIds(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(),
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        fiveTupleReport.setDisplayNames(bytesNameMapping, new ImmutablePair<>(SnmpInfoElements.APPLICATION_NAME.getId(), "Application"));

        return CollectionUtils.toImmutableList(
                fiveTupleReport
        );
    }

    public List<ReportDefinition> getReportsWithNoGroup() {
        // Reports without a group are looked up under the literal key "NONE". If the map holds no
        // such key, the result is an empty list.
        return getReports("NONE");
    }

    /**
     * A new flattened list is built on each call, ordered by the map's iteration order.
     */
    public List<ReportDefinition> getAllReportsForTesting() {
        return groupReportsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Returns the defined reports which belong to the specified report group.
     *
     * @param reportGroup must not be null
     * @return a copy of the reports of that group, empty if the group has none
     */
    public List<ReportDefinition> getReports(ReportGroup reportGroup) {
        ValidationUtils.checkNull(reportGroup);
        // Groups are keyed by the enum constant's name(), so renaming a ReportGroup constant
        // changes which map entry it reads.
        return getReports(reportGroup.name());
    }

    private List<ReportDefinition> getReports(String groupName) {
        ValidationUtils.checkNull(groupName);
        List<ReportDefinition> reportsInGroup = groupReportsMap.get(groupName);
        if (reportsInGroup == null) {
            return Collections.emptyList();
        }
        // A copy is returned so callers can change their list without altering the shared
        // definitions map. The empty case above returns Collections.emptyList(), which rejects add
        // and remove, so callers must not assume the result is always modifiable.
        return new ArrayList<>(reportsInGroup);
    }

    /**
     * Returns the definition of the specified report type within the specified group.
     * Returns null if the definition was not found; the caller decides whether a null should throw or not.
     *
     * @param reportGroup must not be null
     * @param reportType must not be null
     * @return the report definition. Null if none found
     */
    public ReportDefinition getReport(ReportGroup reportGroup, ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportGroup);
        ValidationUtils.checkNull(reportType);

        List<ReportDefinition> reports = getReports(reportGroup);
        // Returns null instead of throwing when the group lacks the type. If a group holds the
        // same type twice, the first in list order is returned.
        return getReportOrNull(reports, reportType);
    }

    private static ReportDefinition getReportOrNull(List<ReportDefinition> reportDefinitions, ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportDefinitions);
        ValidationUtils.checkNull(reportType);

        return reportDefinitions.stream()
                .filter(report -> report.getReportType() == reportType)
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike getReportOrNull, an absent type makes get() throw NoSuchElementException.
     */
    private static ReportDefinition getReportOrThrow(List<ReportDefinition> reportDefinitions, ReportTypeDto reportType) throws NoSuchElementException {
        ValidationUtils.checkNull(reportDefinitions);
        ValidationUtils.checkNull(reportType);

        return reportDefinitions.stream()
                .filter(report -> report.getReportType() == reportType)
                .findFirst().get();
    }

    /**
     * Every group is searched, and the first definition whose type matches wins. If several groups
     * define the same type, the result depends on the map's iteration order. Returns null when no
     * group defines the type.
     */
    public ReportDefinition getReportDefinition(ReportTypeDto reportType) {
        // TV and all app variant are considered as the same report
        if (reportType == ReportTypeDto.TRAFFIC_VOLUME) {
            // TRAFFIC_VOLUME has no definition of its own and is served by the TRAFFIC_VOLUME_PAIR
            // definition.
            reportType = ReportTypeDto.TRAFFIC_VOLUME_PAIR;
        } else if (reportType == ReportTypeDto.APPLICATION
                || reportType == ReportTypeDto.SRC_APPLICATION
                || reportType == ReportTypeDto.NBAR_APPLICATION
                || reportType == ReportTypeDto.DST_APPLICATION
                || reportType == ReportTypeDto.SRC_OR_DST_APPLICATION) {
            // All of the application variants resolve to the single COMBINED_APPLICATION
            // definition, so changing that definition changes every one of them.
            reportType = ReportTypeDto.COMBINED_APPLICATION;
        }
        for (List<ReportDefinition> reportDefList : groupReportsMap.values()) {
            for (ReportDefinition reportDefinition : reportDefList) {
                if (reportDefinition.getReportType() == reportType) {
                    return reportDefinition;
                }
            }
        }
        return null;
    }

    /**
     * Indicates whether the specified group should be hidden or not given a specific installed license.
     *
     * @param reportGroup must not be null
     * @param licensePropertiesService might be null, in which case true will always be returned for report groups requiring specific licenses
     * @return true if the group should be hidden, false otherwise
     */
    public static boolean shouldHideReportGroup(ReportGroup reportGroup, LicensePropertiesService licensePropertiesService) {
        // Only DEV can ever be hidden, and every other group returns false. A null service hides
        // DEV instead of failing.
        return reportGroup.equals(ReportGroup.DEV) && (licensePropertiesService == null || !licensePropertiesService.getLicenseFeatures().isDeveloperEdition());
    }

    /**
     * The varargs form is wrapped as a list, so it is subject to the same ordering and sizing as
     * the list form.
     */
    private static KeyDefinition makeStandardPreaggregationKeyDefinition(KeyFieldDefinition<?>... keyFieldDefinitions) {
        return makeStandardPreaggregationKeyDefinition(Arrays.asList(keyFieldDefinitions));
    }

    /**
     * The standard preaggregation fields always come first and the given fields are appended after
     * them, so the key's field order is fixed. The builder is sized to the exact total. A null
     * list is rejected.
     */
    private static KeyDefinition makeStandardPreaggregationKeyDefinition(List<KeyFieldDefinition<?>> keyFieldDefinitions) {
        ValidationUtils.checkNull(keyFieldDefinitions);
        ImmutableListBuilder<KeyFieldDefinition<?>> fields = new ImmutableListBuilder<>(PREAGGREGATION_STANDARD_KEY_FIELD_DEFINITIONS.size() + keyFieldDefinitions.size());
        fields.addAll(PREAGGREGATION_STANDARD_KEY_FIELD_DEFINITIONS);
        fields.addAll(keyFieldDefinitions);
        return new KeyDefinition(fields.freeze());
    }

}
