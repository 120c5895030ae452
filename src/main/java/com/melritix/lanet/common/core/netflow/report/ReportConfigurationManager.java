package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyFieldDefinition;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.report.AvcReportingUtils;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDatasetMaxRateAggregator;
import java.util.HashSet;
import java.util.Map;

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

}
