/*
 * Turns stored flow records into chart points, bar values and label text for the NetFlow reporting
 * panels. The public process methods walk either a collection of entries or a time-keyed set of
 * entries. For each entry they either add a point, stamped with a millisecond time, to a
 * JFreeChart TimeSeries, or append a number to a bar list that the caller owns. Apart from the
 * record-count mode used when no sort type is given, every value comes from getValueFor, a large
 * switch on TotalDataSortBy that picks the field, how it is read and how it is scaled.
 * getRawValueFor mirrors that switch without the display scaling, and getFormattedValueText and
 * isLineChart decide how the panel shows the numbers. All state is static and final and is shared
 * by every call.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketsDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PercentageDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCapacityUtilization;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultByteValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIngressBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetFractionLost;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPacketRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3DelayAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3JitterAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3LossAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3PktLossAvg;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;

/**
 * Utilities for the NetFlow reporting chart panels.
 */
@SuppressWarnings({"HardcodedFileSeparator", "deprecation"})
public class NetFlowChartPanelUtil {

  private final static Logger LOGGER = LogManager.getLogger();
  // Formatters built once when the class loads and used only by getFormattedValueText, which
  // always formats with Locale.getDefault(). The constructor arguments are passed as they stand.
  private final static DisplayFormatter BYTES_FORMATTER = new BytesDisplayFormatter(1);
  private final static DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1);
  private final static DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);
  private final static DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);
  // This "ms" formatter serves more than jitter: getFormattedValueText also uses it for the AVC
  // network delay types and for the PfR delay and jitter averages and peaks.
  private final static DisplayFormatter JITTER_FORMATTER = new UnitDisplayFormatter("ms");
  private final static DisplayFormatter LOSS_EVENT_COUNT_FORMATTER = new NumberDisplayFormatter();
  // Shared by capacity utilization, the PfR loss average and peak, and the three PfR error-count
  // types in getFormattedValueText.
  private final static DisplayFormatter PERCENTAGE_DISPLAY_FORMATTER = new PercentageDisplayFormatter(0);
  // Extractors for the AVC response-time and connection measures and for MOS. Each is derived from
  // DataRecordExtractors through orElseValue with a zero of its own type. Both value getters
  // return extract(...) unchanged, so the Double, Long or Float declared here is the exact Number
  // type the caller receives for that sort type.
  private static final Extractor<DataRecord, Double> AVC_NETWORK_DELAY_EXTRACTOR = DataRecordExtractors.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.orElseValue(0.);
  private static final Extractor<DataRecord, Long> AVC_NETWORK_DELAY_MAX_EXTRACTOR = DataRecordExtractors.AVC_ART_NETWORK_TIME_MAX.orElseValue(0L);
  private static final Extractor<DataRecord, Double> AVC_SERVER_DELAY_EXTRACTOR = DataRecordExtractors.AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.orElseValue(0.);
  private static final Extractor<DataRecord, Long> AVC_SERVER_DELAY_MAX_EXTRACTOR = DataRecordExtractors.AVC_ART_SERVER_NETWORK_TIME_MAX.orElseValue(0L);
  private static final Extractor<DataRecord, Double> AVC_CLIENT_DELAY_EXTRACTOR = DataRecordExtractors.AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.orElseValue(0.);
  private static final Extractor<DataRecord, Long> AVC_CLIENT_DELAY_MAX_EXTRACTOR = DataRecordExtractors.AVC_ART_CLIENT_NETWORK_TIME_MAX.orElseValue(0L);
  private static final Extractor<DataRecord, Double> AVC_APPLICATION_DELAY_EXTRACTOR = DataRecordExtractors.AVC_ART_AVG_APP_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.orElseValue(0.);
  // The application-delay maximum comes from the server response time maximum extractor, while the
  // application-delay average uses the app-delay extractor on the line above.
  private static final Extractor<DataRecord, Long> AVC_APPLICATION_DELAY_MAX_EXTRACTOR = DataRecordExtractors.AVC_ART_SERVER_RESPONSE_TIME_MAX.orElseValue(0L);
  private static final Extractor<DataRecord, Long> AVC_LIVEACTION_CONNECTION_LOST_EXTRACTOR = DataRecordExtractors.AVC_LIVEACTION_CONNECTION_LOST.orElseValue(0L);
  private static final Extractor<DataRecord, Long> AVC_LIVEACTION_CONNECTION_REFUSED_EXTRACTOR = DataRecordExtractors.AVC_LIVEACTION_CONNECTION_REFUSED.orElseValue(0L);
  private static final Extractor<DataRecord, Long> AVC_LIVEACTION_ZERO_WINDOW_EXTRACTOR = DataRecordExtractors.AVC_LIVEACTION_ZERO_WINDOW.orElseValue(0L);
  private static final Extractor<DataRecord, Long> AVC_LIVEACTION_LOW_WINDOW_EXTRACTOR = DataRecordExtractors.AVC_LIVEACTION_LOW_WINDOW.orElseValue(0L);
  // MOS is the only Float-typed extractor, so MEDIANET_LIVEACTION_MOS yields a Float where the
  // other extractor branches yield Double or Long.
  private static final Extractor<DataRecord, Float> MEDIANET_LIVEACTION_MOS_EXTRACTOR = DataRecordExtractors.LIVEWIRE_MOS.orElseValue(0.f);
  // The IN_BYTES element resolved for NetFlow v9. The IN_BYTE branches use it whenever the
  // record's template reports any flow version other than IPFIX.
  private static final InfoElement<UnsignedLong> IN_BYTES_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);

  /**
   * Process the flex datasets to update the time series for a standard chart.
   *
   * @param totalDataSortBy the {@link TotalDataSortBy} data type
   * @param timeSeries      the time series chart
   */
  public static void processTimeSeriesDatasets(final TotalDataSortBy totalDataSortBy,
                                               final Collection<FlexDataEntry> results,
                                               final TimeSeries timeSeries) {
    // The results and the series must be non-null, but totalDataSortBy may be null; the private
    // overload treats null as a request to plot record counts.
    ValidationUtils.checkNull(results);
    ValidationUtils.checkNull(timeSeries);

    // Each entry becomes exactly one point, keyed by its own getTime() value, and entries are
    // added in the collection's iteration order.
    for (final FlexDataEntry netFlowEntry : results) {
      final long time = netFlowEntry.getTime();
      processTimeSeriesDatasets(totalDataSortBy, timeSeries, time, netFlowEntry);
    }
  }

  /**
   * Process the flex data totals datasets to update the time series for a feed chart.
   *
   * @param dataType         the {@link TotalDataSortBy} data type
   * @param timeSeries       the time series chart
   */
  public static void processTimeSeriesTotalDatasets(final TotalDataSortBy dataType,
                                                    final Set<Map.Entry<Long, FlexDataEntry>> flexDatasetTotalsEntrySet,
                                                    final TimeSeries timeSeries) {
    // Here the point time comes from the map key, not from the entry, so the caller controls the
    // time bucket. The set itself is not null-checked before iteration.
    for (final Map.Entry<Long, FlexDataEntry> entry : flexDatasetTotalsEntrySet) {
      final long time = entry.getKey();
      // The private overload takes a FlexDataEntry, so the NetFlowEntry built here is passed to it
      // directly.
      final NetFlowEntry netFlowEntry = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(entry.getValue());

      // The description is overwritten on each pass, so after the loop it holds the id of the last
      // entry iterated; an empty set leaves the existing description untouched.
      timeSeries.setDescription(netFlowEntry.getId().toString());
      processTimeSeriesDatasets(dataType, timeSeries, time, netFlowEntry);
    }
  }

  /**
   * Process the flex datasets to update the time series.
   *
   * @param timeSeries the time series chart
   * @param time       the timeseries time key
   */
  private static void processTimeSeriesDatasets(final TotalDataSortBy totalDataSortBy,
                                                final TimeSeries timeSeries,
                                                final long time,
                                                final FlexDataEntry flexDataEntry) {
    // Both arguments are required; totalDataSortBy is the only one allowed to be null.
    ValidationUtils.checkNull(timeSeries);
    ValidationUtils.checkNull(flexDataEntry);

    // JFreeChart's FixedMillisecond treats the long as milliseconds since the epoch, and each
    // distinct value is its own period.
    final FixedMillisecond millisecond = new FixedMillisecond(time);

    // A non-null sort type plots the display-scaled value from getValueFor. A null sort type falls
    // through to plotting the record count stored in the data record.
    if (totalDataSortBy != null) {
      final Number value = getValueFor(totalDataSortBy, flexDataEntry);

      // JFreeChart's TimeSeries.add rejects a period that is already in the series, so two entries
      // with the same time in one call sequence make this throw instead of summing.
      timeSeries.add(millisecond, value);
    }
    else {
      // Stays null when the field is absent or the read fails, which leads to a zero point below.
      UnsignedInteger readFieldOrNull = null;

      try {
        readFieldOrNull = flexDataEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_RECORD_COUNT);
      } catch (InvalidDataException e) {
        // A read failure is logged with an empty message and the stack trace; processing then
        // continues and the point is still added with value 0.
        LOGGER.error("", e);
      }

      // Default plotted when no count was read; for example, a missing count plots 0 at that time
      // rather than leaving a gap in the series.
      Number value = 0;

      if (readFieldOrNull != null) {
        // The unsigned count is widened to a long, so a stored count of 42 is plotted as the Long
        // 42.
        value = readFieldOrNull.longValue();
      }

      timeSeries.add(millisecond, value);
    }
  }

  /**
   * Process the flex datasets to update the aggregation series.
   *
   * @param sortBy         the {@link TotalDataSortBy} data type
   */
  public static void processAggregationDatasets(final TotalDataSortBy sortBy,
                                                final Collection<FlexDataEntry> entries,
                                                final List<Number> barChartNumbers
  ) {

    // Unlike the time-series path, a sort type is mandatory here because every bar value comes
    // from getValueFor.
    ValidationUtils.checkNull(sortBy);
    ValidationUtils.checkNull(entries);
    ValidationUtils.checkNull(barChartNumbers);

    // Appends one number per entry, in iteration order, after whatever the list already holds. The
    // list must accept add, and its index lines up with the entry order.
    for (final FlexDataEntry entry : entries) {
      // Uses the display-scaled getter, so bit rates arrive multiplied by 1000 and PfR jitter
      // divided by 1000, the same as on the time-series path.
      final Number value = getValueFor(sortBy, entry);
      barChartNumbers.add(value);
    }
  }
  
  // Reads one measure from a flex entry using the same branch structure as getValueFor, but
  // without its display scaling. Bit rates and AVC performance rate are not multiplied by 1000,
  // PfR jitter is not divided by 1000, PfR loss peaks are not divided by 100, and packet loss is
  // read as a raw integer divided by 100. The runtime Number type depends on the branch. Sort
  // types with no branch throw IllegalArgumentException.
  public static Number getRawValueFor(final TotalDataSortBy totalDataSortBy, final FlexDataEntry flexDataEntry) {
    ValidationUtils.checkNull(totalDataSortBy);
    ValidationUtils.checkNull(flexDataEntry);

    // Resolved from the enum's own info element id; the capacity and PfR average branches replace
    // it with a fixed element before reading.
    InfoElement<?> sortByInfoElement = SnmpInfoElements.getInfoElement(totalDataSortBy.getInfoElementId());
    DataRecord dr = flexDataEntry.getDataRecord();
    // Only the IN_BYTE branch consults the flow version, to choose between the IPFIX and v9 byte
    // elements.
    FlowVersion flowVersion = dr.getTemplate().getFlowVersion();
    // The NetFlowEntry view supplies the typed field accessors used by most branches, while the
    // PfR peak, packet-lost and timestamp branches read the raw DataRecord instead.
    NetFlowEntry entry = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry);
    // Returned unchanged by branches that skip assignment, for example the peak and timestamp
    // reads when the field is null or a read exception is caught.
    Number lastValue = 0;

    switch (totalDataSortBy) {
      case IN_BYTE:
        try {
          // An IPFIX template is read with the generic IN_BYTES element and any other version with
          // IN_BYTES_V9; either way the result is an UnsignedLong.
          UnsignedLong inByteValue = dr.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_BYTES : IN_BYTES_V9);

          if (inByteValue != null) {
            lastValue = inByteValue;
          }
          else {
            // Missing bytes are reported as an UnsignedLong zero rather than the Integer 0
            // default, so IN_BYTE always returns the same runtime type.
            lastValue = new UnsignedLong(0L);
          }
        } catch (InvalidDataException e) {
          LOGGER.error("", e);
          lastValue = new UnsignedLong(0L);
        }
        break;
      case IN_BIT_RATE:
        // The field is given the whole entry before getObjectValue, which it needs to derive a
        // rate. This method returns that rate unscaled, whereas getValueFor multiplies it by
        // 1000.0.
        final FFIngressBitRate inbitRate = (FFIngressBitRate) entry.getFieldValue(sortByInfoElement, new FFIngressBitRate(new byte[] {0}));
        inbitRate.setFlexDataEntry(entry);
        lastValue = inbitRate.getObjectValue();
        break;
      case BYTE:
        // Byte and packet counts come from the entry's dedicated accessors, not from the sort
        // type's info element.
        final FFDefaultLongValue outBytes = entry.getOutBytes();
        lastValue = outBytes.getObjectValue();
        break;
      case BIT_RATE:
        final FFBitRate bitRate = (FFBitRate) entry.getFieldValue(sortByInfoElement, new FFBitRate(new byte[] {0}));
        bitRate.setFlexDataEntry(entry);
        lastValue = bitRate.getObjectValue();
        break;
      case PACKET:
        final FFDefaultLongValue packetCount = entry.getPackets();
        lastValue = packetCount.getObjectValue();
        break;
      case PACKET_RATE:
        // Packet rate is computed the same way as bit rate but is not scaled in either getter.
        final FFPacketRate packetRate = (FFPacketRate) entry.getFieldValue(sortByInfoElement, new FFPacketRate(new byte[] {0}));
        packetRate.setFlexDataEntry(entry);
        lastValue = packetRate.getObjectValue();
        break;
      case IN_JITTER_MEAN:
        // A field that is null or flagged invalid yields 0, so an invalid measurement plots as
        // zero rather than being dropped.
        final FFMedianetInterarrivalJitter inJitterValue = (FFMedianetInterarrivalJitter) entry.getFieldValue(sortByInfoElement, new FFMedianetInterarrivalJitter(new byte[] {0}));
        if (inJitterValue != null && !inJitterValue.isInvalid()) {
          lastValue = inJitterValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case JITTER_MEAN:
        // Unlike IN_JITTER_MEAN, the mean, max and min jitter come from the entry's own
        // interarrival accessors rather than a lookup by info element.
        final FFMedianetInterarrivalJitter jitterValue = entry.getInterarrivalJitterMean();
        if (jitterValue != null && !jitterValue.isInvalid()) {
          lastValue = jitterValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case JITTER_MAX:
        final FFMedianetInterarrivalJitter jitterMax = entry.getInterarrivalJitterMax();
        if (jitterMax != null && !jitterMax.isInvalid()) {
          lastValue = jitterMax.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case JITTER_MIN:
        final FFMedianetInterarrivalJitter jitterMin = entry.getInterarrivalJitterMin();
        if (jitterMin != null && !jitterMin.isInvalid()) {
          lastValue = jitterMin.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case LOSS_EVENT_COUNT:
        // Loss events and round-trip time use the same null-or-invalid rule as jitter, returning 0
        // in both cases.
        final FFMedianetLongValue lossEventCount = entry.getLossEventCount();
        if (lossEventCount != null && !lossEventCount.isInvalid()) {
          lastValue = lossEventCount.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case ROUND_TRIP_TIME:
        final FFMedianetLongValue roundTripTime = entry.getRoundTripTime();
        if (roundTripTime != null && !roundTripTime.isInvalid()) {
          lastValue = roundTripTime.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case CAPACITY_UTILIZATION:
        // Capacity always reads LIVEACTION_CAPACITY, whatever id the enum carries, and attaches
        // the entry before the value is computed.
        sortByInfoElement = SnmpInfoElements.LIVEACTION_CAPACITY;
        FFCapacityUtilization capUtilization = (FFCapacityUtilization) entry.getFieldValue(sortByInfoElement, new FFCapacityUtilization(new byte[] {0}));
        if (capUtilization != null) {
          capUtilization.setFlexDataEntry(entry);
          lastValue = capUtilization.getObjectValue();
        }
        else{
          lastValue  = 0;
        }
        break;

      // Read values of byte fields
      case GIGAMON_RTP_LOST:
      case NSIPFIX_CONNECTION_CHAIN_HOP_COUNT:
      case NSIPFIX_ICA_SESSION_RECONNECTS:
        // The field value is narrowed with byteValue(), so these types return a Byte, and a
        // missing field gives a Byte zero.
        FFDefaultByteValue defaultByteValue = (FFDefaultByteValue) entry.getFieldValue(sortByInfoElement, new FFDefaultByteValue(new byte[]{0}));
        lastValue = defaultByteValue != null ? defaultByteValue.getObjectValue().byteValue() : (byte) 0;
        break;

      // Read values of short fields
      case NPROBE_FRAGMENTS:
      case NSIPFIX_ICA_CLIENTSIDE_PACKETS_RETRANSMIT:
      case NSIPFIX_ICA_CLIENTSIDE_RTO_COUNT:
      case NSIPFIX_ICA_CLIENTSIDE_WINDOWSIZE:
      case NSIPFIX_ICA_SERVERSIDE_PACKETS_RETRANSMIT:
      case NSIPFIX_ICA_SERVERSIDE_RTO_COUNT:
      case NSIPFIX_ICA_SERVERSIDE_WINDOWSIZE:
      case NSIPFIX_ICA_SESSION_ACR_COUNT:
      case NSIPFIX_ICA_SESSION_RECONNECT_COUNT:
        FFDefaultShortValue defaultShortValue = (FFDefaultShortValue) entry.getFieldValue(sortByInfoElement, new FFDefaultShortValue(new byte[]{0}));
        // Narrowed with shortValue(), so these types return a Short; a missing field gives a Short
        // zero.
        lastValue = defaultShortValue != null ? defaultShortValue.getObjectValue().shortValue() : (short) 0;
        break;

      // Read values of integer fields
      case BFD_ROUND_TRIP_DELAY_PEAK:
      case PIVOT:
      case FW_HALFOPEN_CNT:
      case FW_BLACKOUT_SECS:
      case FW_HALFOPEN_HIGH:
      case FW_HALFOPEN_RATE:
      case FW_MAX_SESSIONS:
      case FW_SUMMARY_PKT_CNT:
      case GIGAMON_BASE_JITTER:
      case GIGAMON_HTTP_RTT:
      case GIGAMON_LOSS_COUNT:
      case GIGAMON_MGCP_JITTER:
      case GIGAMON_MGCP_LATENCY:
      case GIGAMON_MGCP_OCTETS_SENT:
      case GIGAMON_MGCP_PACKETS_LOST:
      case GIGAMON_MGCP_PACKETS_SENT:
      case GIGAMON_TCP_RETRANSMISSION_BYTES:
      case GIGAMON_TCP_RTT:
      case GIGAMON_TCP_RTT_APP:
      case NPROBE_APPL_LATENCY_SEC:
      case NPROBE_APPL_LATENCY_USEC:
      case NPROBE_CLIENT_NW_DELAY_SEC:
      case NPROBE_CLIENT_NW_DELAY_USEC:
      case NPROBE_SERVER_NW_DELAY_SEC:
      case NPROBE_SERVER_NW_DELAY_USEC:
      case NSIPFIX_APPLICATION_STARTUP_DURATION:
      case NSIPFIX_CLIENT_RTT:
      case NSIPFIX_ICA_CHANNEL_ID1_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID2_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID3_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID4_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID5_BYTES:
      case NSIPFIX_ICA_CLIENTSIDE_DELAY:
      case NSIPFIX_ICA_CLIENTSIDE_JITTER:
      case NSIPFIX_ICA_CLIENTSIDE_RTT:
      case NSIPFIX_ICA_CLIENTSIDE_RX_BYTES:
      case NSIPFIX_ICA_CLIENTSIDE_SRTT:
      case NSIPFIX_ICA_CLIENTSIDE_TX_BYTES:
      case NSIPFIX_ICA_HOST_DELAY:
      case NSIPFIX_ICA_L7_CLIENT_LATENCY:
      case NSIPFIX_ICA_L7_SERVER_LATENCY:
      case NSIPFIX_ICA_RTT:
      case NSIPFIX_ICA_SERVERSIDE_DELAY:
      case NSIPFIX_ICA_SERVERSIDE_JITTER:
      case NSIPFIX_ICA_SERVERSIDE_RTT:
      case NSIPFIX_ICA_SERVERSIDE_SRTT:
      // In this method NSIPFIX_ROUND_TRIP_TIME is read as an integer field; getValueFor reads the
      // same type as a long field.
      case NSIPFIX_ROUND_TRIP_TIME:
      case VELOCLOUD_JITTER_RX_MS:
      case VELOCLOUD_JITTER_TX_MS:
      case VELOCLOUD_AVG_LATENCY_RX_MS:
      case VELOCLOUD_AVG_LATENCY_TX_MS:
        // The cast assumes the stored field for each of these types is an FFDefaultIntegerValue; a
        // null lookup falls back to 0.
        FFDefaultIntegerValue defaultIntegerValue = (FFDefaultIntegerValue) entry.getFieldValue(sortByInfoElement, new FFDefaultIntegerValue(new byte[]{0}));
        if (defaultIntegerValue != null) {
          lastValue = defaultIntegerValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;

      // Read values of long fields
      case AVC_NEW_CONNECTIONS:
      case AVC_RETRANS:
      case AVC_TOTAL_VOLUME:
      case AVC_TOTAL_ART:
      case ART_CLIENT_BYTES:
      case ART_SERVER_BYTES:
      case REVERSE_OCTET_DELTA_COUNT:
      case REVERSE_PACKET_DELTA_COUNT:
      case NSIPFIX_CURRENT_LICENSE_CONSUMED:
      case NSIPFIX_HTTP_REQUEST_FORWARDED_FB:
      case NSIPFIX_HTTP_REQUEST_FORWARDED_LB:
      case NSIPFIX_HTTP_REQUEST_RECEIVED_FB:
      case NSIPFIX_HTTP_REQUEST_RECEIVED_LB:
      case NSIPFIX_HTTP_RESPONSE_FORWARDED_FB:
      case NSIPFIX_HTTP_RESPONSE_FORWARDED_LB:
      case NSIPFIX_HTTP_RESPONSE_RECEIVED_FB:
      case NSIPFIX_HTTP_RESPONSE_RECEIVED_LB:
      case NSIPFIX_ICA_APPLICATION_TERMINATION_TIME:
      case NSIPFIX_ICA_SESSION_SETUP_TIME:
      case NSIPFIX_MAX_LICENSE_COUNT:
      case NSIPFIX_SERVER_TTFB:
      case NSIPFIX_SERVER_TTLB:
      case TOTAL_ALERTS:
      case FLOW:
      case IN_PACKETS:
      case PFR_TCA_BYTES_LOSS_COUNT:
      case PFR_TCA_DELAY_COUNT:
      case PFR_TCA_JITTER_COUNT:
      case PFR_TCA_UNREACH_COUNT:
      case MIN_PKT_LENGTH:
      case MAX_PKT_LENGTH:
      case ANYCONNECT_L4BYTESIN:
      case ANYCONNECT_L4BYTESOUT:
      case IXIA_REVERSE_OCTET_DELTA_COUNT:
      case IXIA_REVERSE_PACKET_DELTA_COUNT:
      case DISSEMINATION:
      case PFR_UNREACHABILITY:
      case VELOCLOUD_REPLICATED_PACKETS_RX_DELTA_COUNT:
      case VELOCLOUD_REPLICATED_PACKETS_TX_DELTA_COUNT:
      case VELOCLOUD_RETRANSMITTED_PACKETS_TX_DELTA_COUNT:
      case VELOCLOUD_PACKETS_LOST_RX_DELTA_COUNT:
      case VELOCLOUD_PACKETS_LOST_TX_DELTA_COUNT:
      case VELOCLOUD_RX_LOSS_PCT:
      case VELOCLOUD_TX_LOSS_PCT:
        // All types in this group share one long-field read keyed by the sort type's own element,
        // with 0 when the lookup returns null.
        FFDefaultLongValue defaultLongValue = (FFDefaultLongValue) entry.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[]{0}));
        if (defaultLongValue != null) {
          lastValue = defaultLongValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;

      // Read values of long field
      case PFR_CHANGE_TIMESTAMP:
        // This branch reads the TOTAL_FLOWS_EXP element instead of the element named by the sort
        // type's id.
        FFDefaultLongValue hardCordFlowValue = (FFDefaultLongValue) entry.getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, new FFDefaultLongValue(new byte[] {0}));
        if (hardCordFlowValue != null) {
          lastValue = hardCordFlowValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;

        // Read values with the data record extractors
      case AVC_NETWORK_DELAY:
        // Extractor branches pass the record straight through, so the value and its type are
        // whatever the matching static extractor yields, including its zero fallback.
        lastValue = AVC_NETWORK_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_NETWORK_DELAY_MAX:
        lastValue = AVC_NETWORK_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_SERVER_DELAY:
        lastValue = AVC_SERVER_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_SERVER_DELAY_MAX:
        lastValue = AVC_SERVER_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_CLIENT_DELAY:
        lastValue = AVC_CLIENT_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_CLIENT_DELAY_MAX:
        lastValue = AVC_CLIENT_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_APP_DELAY:
        lastValue = AVC_APPLICATION_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_APP_DELAY_MAX:
        lastValue = AVC_APPLICATION_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_CONNECTION_LOST:
        lastValue = AVC_LIVEACTION_CONNECTION_LOST_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_CONNECTION_REFUSED:
        lastValue = AVC_LIVEACTION_CONNECTION_REFUSED_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_ZERO_WINDOW:
        lastValue = AVC_LIVEACTION_ZERO_WINDOW_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_LOW_WINDOW:
        lastValue = AVC_LIVEACTION_LOW_WINDOW_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case MEDIANET_LIVEACTION_MOS:
        lastValue = MEDIANET_LIVEACTION_MOS_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case PFR_DELAY_AVG:
        // PfR averages each replace the lookup element with a fixed one (one-way delay here) and
        // attach the entry before asking for the value, as the rate fields do.
        sortByInfoElement = SnmpInfoElements.ONE_WAY_DELAY;
        FFPfrv3DelayAvg delayAvg = (FFPfrv3DelayAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3DelayAvg(new byte[] {0}));
        if (delayAvg != null) {
          delayAvg.setFlexDataEntry(entry);
          lastValue = delayAvg.getObjectValue();
        }
        else
          lastValue = 0;
        break;
      case PFR_LOSS_AVG:
        // Byte-loss average is read from TRNS_CNT_BYTES_LOST_RATE.
        sortByInfoElement = SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE;
        FFPfrv3LossAvg lossAvg = (FFPfrv3LossAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3LossAvg(new byte[]{0}));
        if (lossAvg != null) {
          lossAvg.setFlexDataEntry(entry);
          lastValue = lossAvg.getObjectValue();
        }
        else
          lastValue = 0;
        break;
      case PFR_PKT_LOSS_AVG:
        // Packet-loss average is read from FRACTION_LOST.
        sortByInfoElement = SnmpInfoElements.FRACTION_LOST;
        FFPfrv3PktLossAvg lossPktAvg = (FFPfrv3PktLossAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3PktLossAvg(new byte[] {0}));
        if (lossPktAvg != null) {
          lossPktAvg.setFlexDataEntry(entry);
          lastValue = lossPktAvg.getObjectValue();
        }
        else
          lastValue = 0;
        break;
      case PFR_JITTER_AVG:
        // Jitter average is read from RTP_INTER_ARRIVAL_JITTER_MEAN.
        sortByInfoElement = SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN;
        FFPfrv3JitterAvg jitterAvg = (FFPfrv3JitterAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3JitterAvg(new byte[] {0}));
        if (jitterAvg != null) {
          jitterAvg.setFlexDataEntry(entry);
          // Kept as an integer in the field's own unit; getValueFor divides the same number by
          // 1000, so 2500 stays 2500 here but becomes 2.5 there.
          Integer microseconds = jitterAvg.getObjectValue().intValue();
          lastValue = microseconds;
        }
        else
          lastValue = 0;
        break;
      case PFR_JITTER_PEAK:
        UnsignedInteger field;
        try {
          // Peaks are read directly from the DataRecord with the sort type's element. A null field
          // leaves the Integer 0 default, and a read failure is logged without the exception.
          field = (UnsignedInteger) dr.readFieldValueOrNull(sortByInfoElement);
          if (field != null) {
            Integer microseconds = field.intValue();
            lastValue = microseconds;
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
          lastValue = 0;
        }
        break;
      case IN_PACKET_LOST:
      case PACKET_LOST:
        try {
          field = (UnsignedInteger) dr.readFieldValueOrNull(sortByInfoElement);
          if (field != null) {
            // The raw integer is divided by 100.0, so a stored 250 returns the Double 2.5.
            // getValueFor instead reads these types through FFMedianetFractionLost.
            lastValue = field.intValue() / 100.0;
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
        }
        break;
      case PFR_LOSS_PEAK:
      case PFR_PKT_LOSS_PEAK:
        try {
          field = (UnsignedInteger) dr.readFieldValueOrNull(sortByInfoElement);
          if (field != null) {
            // Loss peaks are returned as the plain integer here, while getValueFor divides them by
            // 100.0.
            lastValue = field.intValue();
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
        }
        break;
      case PFR_DELAY_PEAK:
        try {
          field = (UnsignedInteger) dr.readFieldValueOrNull(sortByInfoElement);
          if (field != null) {
            // Delay peak is the one PfR peak handled identically in both getters: a plain integer
            // with no scaling.
            lastValue = field.intValue();
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
        }
        break;
      case AVC_PERFORMANCE_RATE:
        FFDefaultLongValue avcPerfRate = (FFDefaultLongValue) entry.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[] {0}));
        if (avcPerfRate != null) {
          // The long value is widened to a Double with no factor applied, whereas getValueFor
          // multiplies it by 1000.
          lastValue = (double) avcPerfRate.getObjectValue();
        } else {
          lastValue = 0;
        }
        break;
      case TIMESTAMP_INTERVAL:
      case TIMESTAMP:
        UnsignedLong ufield;
        try {
          // Timestamps are unsigned longs returned as a primitive long value; a null field or a
          // read failure leaves 0.
          ufield = (UnsignedLong) dr.readFieldValueOrNull(sortByInfoElement);
          if (ufield != null) {
            lastValue = ufield.longValue();
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
        }
        break;
      default:
        // Any sort type without a branch lands here, for example PFR_LOSS_ERROR_COUNT, which
        // getFormattedValueText can still format.
        throw new IllegalArgumentException("Invalid data type: " + totalDataSortBy);
    }
    
    return lastValue;
  }

  // Returns the display-scaled value that both process methods chart. Each branch matches
  // getRawValueFor except where it scales or reads differently: bit rates times 1000.0, PfR jitter
  // over 1000, PfR loss peaks over 100, packet loss through FFMedianetFractionLost, AVC
  // performance rate times 1000, and NSIPFIX_ROUND_TRIP_TIME read as a long. Despite the
  // @Deprecated mark, the class's own process methods still call it.
  @Deprecated
  public static Number getValueFor(final TotalDataSortBy totalDataSortBy, final FlexDataEntry flexDataEntry) {
    ValidationUtils.checkNull(totalDataSortBy);
    ValidationUtils.checkNull(flexDataEntry);

    // Returned as is by the read paths that find nothing, such as a null peak or timestamp field,
    // or a caught read exception in the loss and delay peak branches.
    Number lastValue = 0;
    InfoElement<?> sortByInfoElement = SnmpInfoElements.getInfoElement(totalDataSortBy.getInfoElementId());
    DataRecord dr = flexDataEntry.getDataRecord();
    FlowVersion flowVersion = dr.getTemplate().getFlowVersion();
    NetFlowEntry entry = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry);

    switch (totalDataSortBy) {
      case IN_BYTE:
        try {
          // Same version-dependent element choice as in getRawValueFor, again always yielding an
          // UnsignedLong.
          UnsignedLong inByteValue = dr.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IN_BYTES : IN_BYTES_V9);

          if (inByteValue != null) {
            lastValue = inByteValue;
          }
          else {
            lastValue = new UnsignedLong(0L);
          }
        } catch (InvalidDataException e) {
          LOGGER.error("", e);
          lastValue = new UnsignedLong(0L);
        }
        break;
      case IN_BIT_RATE:
        final FFIngressBitRate inbitRate = (FFIngressBitRate) entry.getFieldValue(sortByInfoElement, new FFIngressBitRate(new byte[] {0}));
        inbitRate.setFlexDataEntry(entry);
        // Scaled for display: a field value of 12.5 becomes the Double 12500.0.
        lastValue = inbitRate.getObjectValue() * 1000.0;
        break;
      case BYTE:
        final FFDefaultLongValue outBytes = entry.getOutBytes();
        lastValue = outBytes.getObjectValue();
        break;
      case BIT_RATE:
        final FFBitRate bitRate = (FFBitRate) entry.getFieldValue(sortByInfoElement, new FFBitRate(new byte[] {0}));
        bitRate.setFlexDataEntry(entry);
        // The same factor applies to the plain bit rate, so both bit-rate types plot on one scale.
        lastValue = bitRate.getObjectValue() * 1000.0;
        break;
      case PACKET:
        final FFDefaultLongValue packetCount = entry.getPackets();
        lastValue = packetCount.getObjectValue();
        break;
      case PACKET_RATE:
        final FFPacketRate packetRate = (FFPacketRate) entry.getFieldValue(sortByInfoElement, new FFPacketRate(new byte[] {0}));
        packetRate.setFlexDataEntry(entry);
        // Packet rate is not scaled, unlike the two bit-rate types above.
        lastValue = packetRate.getObjectValue();
        break;
      case IN_JITTER_MEAN:
        final FFMedianetInterarrivalJitter inJitterValue = (FFMedianetInterarrivalJitter) entry.getFieldValue(sortByInfoElement, new FFMedianetInterarrivalJitter(new byte[] {0}));
        // Null or invalid jitter yields 0 here as in the raw getter.
        if (inJitterValue != null && !inJitterValue.isInvalid()) {
          lastValue = inJitterValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case JITTER_MEAN:
        final FFMedianetInterarrivalJitter jitterValue = entry.getInterarrivalJitterMean();
        if (jitterValue != null && !jitterValue.isInvalid()) {
          lastValue = jitterValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case JITTER_MAX:
        final FFMedianetInterarrivalJitter jitterMax = entry.getInterarrivalJitterMax();
        if (jitterMax != null && !jitterMax.isInvalid()) {
          lastValue = jitterMax.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case JITTER_MIN:
        final FFMedianetInterarrivalJitter jitterMin = entry.getInterarrivalJitterMin();
        if (jitterMin != null && !jitterMin.isInvalid()) {
          lastValue = jitterMin.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case LOSS_EVENT_COUNT:
        final FFMedianetLongValue lossEventCount = entry.getLossEventCount();
        if (lossEventCount != null && !lossEventCount.isInvalid()) {
          lastValue = lossEventCount.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case ROUND_TRIP_TIME:
        final FFMedianetLongValue roundTripTime = entry.getRoundTripTime();
        if (roundTripTime != null && !roundTripTime.isInvalid()) {
          lastValue = roundTripTime.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;
      case CAPACITY_UTILIZATION:
        // Capacity always reads LIVEACTION_CAPACITY and attaches the entry before the value is
        // derived.
        sortByInfoElement = SnmpInfoElements.LIVEACTION_CAPACITY;
        FFCapacityUtilization capUtilization = (FFCapacityUtilization) entry.getFieldValue(sortByInfoElement, new FFCapacityUtilization(new byte[] {0}));
        if (capUtilization != null) {
          capUtilization.setFlexDataEntry(entry);
          lastValue = capUtilization.getObjectValue();
        }
        else{
          lastValue  = 0;
        }
        break;

      // Read values of byte fields
      case GIGAMON_RTP_LOST:
      case NSIPFIX_CONNECTION_CHAIN_HOP_COUNT:
      case NSIPFIX_ICA_SESSION_RECONNECTS:
        // Byte fields are narrowed with byteValue(), giving a Byte result or a Byte zero.
        FFDefaultByteValue defaultByteValue = (FFDefaultByteValue) entry.getFieldValue(sortByInfoElement, new FFDefaultByteValue(new byte[]{0}));
        lastValue = defaultByteValue != null ? defaultByteValue.getObjectValue().byteValue() : (byte) 0;
        break;

      // Read values of short fields
      case NPROBE_FRAGMENTS:
      case NSIPFIX_ICA_CLIENTSIDE_PACKETS_RETRANSMIT:
      case NSIPFIX_ICA_CLIENTSIDE_RTO_COUNT:
      case NSIPFIX_ICA_CLIENTSIDE_WINDOWSIZE:
      case NSIPFIX_ICA_SERVERSIDE_PACKETS_RETRANSMIT:
      case NSIPFIX_ICA_SERVERSIDE_RTO_COUNT:
      case NSIPFIX_ICA_SERVERSIDE_WINDOWSIZE:
      case NSIPFIX_ICA_SESSION_ACR_COUNT:
      case NSIPFIX_ICA_SESSION_RECONNECT_COUNT:
        // Short fields are narrowed with shortValue(), giving a Short result or a Short zero.
        FFDefaultShortValue defaultShortValue = (FFDefaultShortValue) entry.getFieldValue(sortByInfoElement, new FFDefaultShortValue(new byte[]{0}));
        lastValue = defaultShortValue != null ? defaultShortValue.getObjectValue().shortValue() : (short) 0;
        break;

      // Read values of integer fields
      case BFD_ROUND_TRIP_DELAY_PEAK:
      case PIVOT:
      case FW_HALFOPEN_CNT:
      case FW_BLACKOUT_SECS:
      case FW_HALFOPEN_HIGH:
      case FW_HALFOPEN_RATE:
      case FW_MAX_SESSIONS:
      case FW_SUMMARY_PKT_CNT:
      case GIGAMON_BASE_JITTER:
      case GIGAMON_HTTP_RTT:
      case GIGAMON_LOSS_COUNT:
      case GIGAMON_MGCP_JITTER:
      case GIGAMON_MGCP_LATENCY:
      case GIGAMON_MGCP_OCTETS_SENT:
      case GIGAMON_MGCP_PACKETS_LOST:
      case GIGAMON_MGCP_PACKETS_SENT:
      case GIGAMON_TCP_RETRANSMISSION_BYTES:
      case GIGAMON_TCP_RTT:
      case GIGAMON_TCP_RTT_APP:
      case NPROBE_APPL_LATENCY_SEC:
      case NPROBE_APPL_LATENCY_USEC:
      case NPROBE_CLIENT_NW_DELAY_SEC:
      case NPROBE_CLIENT_NW_DELAY_USEC:
      case NPROBE_SERVER_NW_DELAY_SEC:
      case NPROBE_SERVER_NW_DELAY_USEC:
      case NSIPFIX_APPLICATION_STARTUP_DURATION:
      case NSIPFIX_CLIENT_RTT:
      case NSIPFIX_ICA_CHANNEL_ID1_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID2_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID3_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID4_BYTES:
      case NSIPFIX_ICA_CHANNEL_ID5_BYTES:
      case NSIPFIX_ICA_CLIENTSIDE_DELAY:
      case NSIPFIX_ICA_CLIENTSIDE_JITTER:
      case NSIPFIX_ICA_CLIENTSIDE_RTT:
      case NSIPFIX_ICA_CLIENTSIDE_RX_BYTES:
      case NSIPFIX_ICA_CLIENTSIDE_SRTT:
      case NSIPFIX_ICA_CLIENTSIDE_TX_BYTES:
      case NSIPFIX_ICA_HOST_DELAY:
      case NSIPFIX_ICA_L7_CLIENT_LATENCY:
      case NSIPFIX_ICA_L7_SERVER_LATENCY:
      case NSIPFIX_ICA_RTT:
      case NSIPFIX_ICA_SERVERSIDE_DELAY:
      case NSIPFIX_ICA_SERVERSIDE_JITTER:
      case NSIPFIX_ICA_SERVERSIDE_RTT:
      case NSIPFIX_ICA_SERVERSIDE_SRTT:
      case VELOCLOUD_JITTER_RX_MS:
      case VELOCLOUD_JITTER_TX_MS:
      case VELOCLOUD_AVG_LATENCY_RX_MS:
      case VELOCLOUD_AVG_LATENCY_TX_MS:
        // The integer group here omits NSIPFIX_ROUND_TRIP_TIME, which this method handles in the
        // long group below.
        FFDefaultIntegerValue defaultIntegerValue = (FFDefaultIntegerValue) entry.getFieldValue(sortByInfoElement, new FFDefaultIntegerValue(new byte[]{0}));
        if (defaultIntegerValue != null) {
          lastValue = defaultIntegerValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;

      // Read values of long fields
      case NSIPFIX_ROUND_TRIP_TIME:
      case AVC_NEW_CONNECTIONS:
      case AVC_RETRANS:
      case AVC_TOTAL_VOLUME:
      case AVC_TOTAL_ART:
      case ART_CLIENT_BYTES:
      case ART_SERVER_BYTES:
      case REVERSE_OCTET_DELTA_COUNT:
      case REVERSE_PACKET_DELTA_COUNT:
      case NSIPFIX_CURRENT_LICENSE_CONSUMED:
      case NSIPFIX_HTTP_REQUEST_FORWARDED_FB:
      case NSIPFIX_HTTP_REQUEST_FORWARDED_LB:
      case NSIPFIX_HTTP_REQUEST_RECEIVED_FB:
      case NSIPFIX_HTTP_REQUEST_RECEIVED_LB:
      case NSIPFIX_HTTP_RESPONSE_FORWARDED_FB:
      case NSIPFIX_HTTP_RESPONSE_FORWARDED_LB:
      case NSIPFIX_HTTP_RESPONSE_RECEIVED_FB:
      case NSIPFIX_HTTP_RESPONSE_RECEIVED_LB:
      case NSIPFIX_ICA_APPLICATION_TERMINATION_TIME:
      case NSIPFIX_ICA_SESSION_SETUP_TIME:
      case NSIPFIX_MAX_LICENSE_COUNT:
      case NSIPFIX_SERVER_TTFB:
      case NSIPFIX_SERVER_TTLB:
      case TOTAL_ALERTS:
      case FLOW:
      case IN_PACKETS:
      case PFR_TCA_BYTES_LOSS_COUNT:
      case PFR_TCA_DELAY_COUNT:
      case PFR_TCA_JITTER_COUNT:
      case PFR_TCA_UNREACH_COUNT:
      case MIN_PKT_LENGTH:
      case MAX_PKT_LENGTH:
      case ANYCONNECT_L4BYTESIN:
      case ANYCONNECT_L4BYTESOUT:
      case IXIA_REVERSE_OCTET_DELTA_COUNT:
      case IXIA_REVERSE_PACKET_DELTA_COUNT:
      case DISSEMINATION:
      case PFR_UNREACHABILITY:
      case VELOCLOUD_REPLICATED_PACKETS_RX_DELTA_COUNT:
      case VELOCLOUD_REPLICATED_PACKETS_TX_DELTA_COUNT:
      case VELOCLOUD_RETRANSMITTED_PACKETS_TX_DELTA_COUNT:
      case VELOCLOUD_PACKETS_LOST_RX_DELTA_COUNT:
      case VELOCLOUD_PACKETS_LOST_TX_DELTA_COUNT:
      case VELOCLOUD_RX_LOSS_PCT:
      case VELOCLOUD_TX_LOSS_PCT:
        // Same long-field read as the raw getter; this group also includes
        // NSIPFIX_ROUND_TRIP_TIME.
        FFDefaultLongValue defaultLongValue = (FFDefaultLongValue) entry.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[]{0}));
        if (defaultLongValue != null) {
          lastValue = defaultLongValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;

      case PFR_CHANGE_TIMESTAMP:
        // As in the raw getter, this branch reads TOTAL_FLOWS_EXP rather than the element named by
        // the sort type's id.
        FFDefaultLongValue hardCordFlowValue = (FFDefaultLongValue) entry.getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, new FFDefaultLongValue(new byte[] {0}));
        if (hardCordFlowValue != null) {
          lastValue = hardCordFlowValue.getObjectValue();
        }
        else {
          lastValue = 0;
        }
        break;

        // Read values with the data record extractors
      case AVC_NETWORK_DELAY:
        // Extractor results are returned unchanged, so these values are identical in both getters.
        lastValue = AVC_NETWORK_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_NETWORK_DELAY_MAX:
        lastValue = AVC_NETWORK_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_SERVER_DELAY:
        lastValue = AVC_SERVER_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_SERVER_DELAY_MAX:
        lastValue = AVC_SERVER_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_CLIENT_DELAY:
        lastValue = AVC_CLIENT_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_CLIENT_DELAY_MAX:
        lastValue = AVC_CLIENT_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_APP_DELAY:
        lastValue = AVC_APPLICATION_DELAY_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_APP_DELAY_MAX:
        lastValue = AVC_APPLICATION_DELAY_MAX_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_CONNECTION_LOST:
        lastValue = AVC_LIVEACTION_CONNECTION_LOST_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_CONNECTION_REFUSED:
        lastValue = AVC_LIVEACTION_CONNECTION_REFUSED_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_ZERO_WINDOW:
        lastValue = AVC_LIVEACTION_ZERO_WINDOW_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case AVC_LIVEACTION_LOW_WINDOW:
        lastValue = AVC_LIVEACTION_LOW_WINDOW_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case MEDIANET_LIVEACTION_MOS:
        lastValue = MEDIANET_LIVEACTION_MOS_EXTRACTOR.extract(entry.getDataRecord());
        break;
      case PFR_DELAY_AVG:
        // PfR delay, loss and packet-loss averages match the raw getter exactly; only the jitter
        // average below is rescaled.
        sortByInfoElement = SnmpInfoElements.ONE_WAY_DELAY;
        FFPfrv3DelayAvg delayAvg = (FFPfrv3DelayAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3DelayAvg(new byte[] {0}));
        if (delayAvg != null) {
          delayAvg.setFlexDataEntry(entry);
          lastValue = delayAvg.getObjectValue();
        }
        else
          lastValue = 0;
        break;
      case PFR_LOSS_AVG:
        sortByInfoElement = SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE;
        FFPfrv3LossAvg lossAvg = (FFPfrv3LossAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3LossAvg(new byte[]{0}));
        if (lossAvg != null) {
          lossAvg.setFlexDataEntry(entry);
          lastValue = lossAvg.getObjectValue();
        }
        else
          lastValue = 0;
        break;
      case PFR_PKT_LOSS_AVG:
        sortByInfoElement = SnmpInfoElements.FRACTION_LOST;
        FFPfrv3PktLossAvg lossPktAvg = (FFPfrv3PktLossAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3PktLossAvg(new byte[] {0}));
        if (lossPktAvg != null) {
          lossPktAvg.setFlexDataEntry(entry);
          lastValue = lossPktAvg.getObjectValue();
        }
        else
          lastValue = 0;
        break;
      case PFR_JITTER_AVG:
        sortByInfoElement = SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN;
        FFPfrv3JitterAvg jitterAvg = (FFPfrv3JitterAvg) entry.getFieldValue(sortByInfoElement, new FFPfrv3JitterAvg(new byte[] {0}));
        if (jitterAvg != null) {
          jitterAvg.setFlexDataEntry(entry);
          Integer microseconds = jitterAvg.getObjectValue().intValue();
          // The integer is divided as a float: 2500 becomes 2.5f, so this branch returns a Float.
          lastValue = microseconds.floatValue() / 1000;
        }
        else
          lastValue = 0;
        break;
      case PFR_JITTER_PEAK:
        UnsignedInteger field;
        try {
          field = (UnsignedInteger) dr.readFieldValueOrNull(sortByInfoElement);
          if (field != null) {
            Integer microseconds = field.intValue();
            // Same division for the peak: a stored 4000 returns 4.0f. A null field leaves the
            // Integer 0 default.
            lastValue = microseconds.floatValue() / 1000;
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
          lastValue = 0;
        }
        break;
      case IN_PACKET_LOST:
      case PACKET_LOST:
        // Packet loss is read as a fraction-lost field instead of the raw integer the other getter
        // divides by 100; a null or invalid field gives 0.
        FFMedianetFractionLost fractionLost = (FFMedianetFractionLost) entry.getFieldValue(sortByInfoElement, new FFMedianetFractionLost(new byte[] {0}));
        if (fractionLost != null && !fractionLost.isInvalid())
          lastValue = fractionLost.getObjectValue();
        else
          lastValue = 0;
        break;
      case PFR_LOSS_PEAK:
      case PFR_PKT_LOSS_PEAK:
        UnsignedInteger fieldPktAndByteLoss;
        try {
          fieldPktAndByteLoss = (UnsignedInteger) dr.readFieldValueOrNull(sortByInfoElement);
          if (fieldPktAndByteLoss != null) {
            // Loss peaks are divided by 100.0 here, so a stored 375 returns the Double 3.75.
            lastValue = fieldPktAndByteLoss.intValue() / 100.0;
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
        }
        break;
      case PFR_DELAY_PEAK:
        UnsignedInteger fieldDelayPeak;
        try {
          fieldDelayPeak = (UnsignedInteger) dr.readFieldValueOrNull(sortByInfoElement);
          if (fieldDelayPeak != null) {
            // Delay peak is not scaled, so it has the same value in both getters.
            lastValue = fieldDelayPeak.intValue();
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
        }
        break;
      case AVC_PERFORMANCE_RATE:
        FFDefaultLongValue avcPerfRate = (FFDefaultLongValue) entry.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[] {0}));
        if (avcPerfRate != null) {
          // Scaled for display: a stored 3 becomes 3000.0, the same factor the bit rates use, and
          // getFormattedValueText formats it with the bit-rate formatter.
          lastValue = avcPerfRate.getObjectValue().longValue() * 1000.;
        } else {
          lastValue = 0;
        }
        break;
      case TIMESTAMP_INTERVAL:
      case TIMESTAMP:
        UnsignedLong ufield;
        try {
          ufield = (UnsignedLong) dr.readFieldValueOrNull(sortByInfoElement);
          if (ufield != null) {
            // Timestamps are unscaled and match the raw getter.
            lastValue = ufield.longValue();
          }
        } catch (InvalidDataException e) {
          LOGGER.error("Cannot read field");
        }
        break;
      default:
        // Sort types without a branch throw rather than returning a default.
        throw new IllegalArgumentException("Invalid data type: " + totalDataSortBy);
    }

    return lastValue;
  }

  /**
   * Gets the formatted string for the given value based on the data type.
   *
   * @param value the value to format
   * @param dataType the data type
   *
   * @return the formatted string
   */
  public static String getFormattedValueText(final Number value, final TotalDataSortBy dataType) {

    // A null value gives a null label instead of a formatted zero.
    if (value == null) {
      return null;
    }

    // Switching on a null dataType throws NullPointerException, so the type must be non-null
    // whenever the value is not null.
    switch (dataType) {
      case IN_BYTE:
      case BYTE:
        // Inbound and outbound bytes share the byte formatter; the AVC volume types below reuse
        // it.
        return BYTES_FORMATTER.getDisplayString(value, Locale.getDefault());
      case IN_BIT_RATE:
      case BIT_RATE:
        // Receives the getValueFor bit rates, which are already multiplied by 1000.
        return BIT_RATE_FORMATTER.getDisplayString(value, Locale.getDefault());
      case PACKET:
        return PACKETS_FORMATTER.getDisplayString(value, Locale.getDefault());
      case PACKET_RATE:
        return PACKET_RATE_FORMATTER.getDisplayString(value, Locale.getDefault());
      // Only these three jitter types get the "ms" label; IN_JITTER_MEAN has no case and falls to
      // the plain toString default.
      case JITTER_MEAN:
      case JITTER_MAX:
      case JITTER_MIN:
        return JITTER_FORMATTER.getDisplayString(value, Locale.getDefault());
      case LOSS_EVENT_COUNT:
        return LOSS_EVENT_COUNT_FORMATTER.getDisplayString(value, Locale.getDefault());
      case CAPACITY_UTILIZATION:
        return PERCENTAGE_DISPLAY_FORMATTER.getDisplayString(value, Locale.getDefault());
      case AVC_NETWORK_DELAY:
      case AVC_NETWORK_DELAY_MAX:
        return JITTER_FORMATTER.getDisplayString(value, Locale.getDefault());
      case PIVOT:
      case PFR_TCA_UNREACH_COUNT:
        // Truncates to an int with no formatter, so 7.9 becomes "7" and 7.0 becomes "7".
        return "" + value.intValue();
      case AVC_TOTAL_VOLUME:
      case AVC_TOTAL_ART:
        return BYTES_FORMATTER.getDisplayString(value, Locale.getDefault());
      case PFR_DELAY_AVG:
      case PFR_DELAY_PEAK:
        return JITTER_FORMATTER.getDisplayString(value, Locale.getDefault());
      case PFR_LOSS_AVG:
      case PFR_LOSS_PEAK:
        return PERCENTAGE_DISPLAY_FORMATTER.getDisplayString(value, Locale.getDefault());
      // PfR jitter arrives from getValueFor already divided by 1000, so 2500 in the record shows
      // as 2.5 with the "ms" unit.
      case PFR_JITTER_AVG:
      case PFR_JITTER_PEAK:
        return JITTER_FORMATTER.getDisplayString(value, Locale.getDefault());
      case AVC_PERFORMANCE_RATE:
        return BIT_RATE_FORMATTER.getDisplayString(value, Locale.getDefault());
      // These three types are formatted as percentages, although neither value getter has a branch
      // for them.
      case PFR_LOSS_ERROR_COUNT:
      case PFR_DELAY_ERROR_COUNT:
      case PFR_JITTER_ERROR_COUNT:
        return PERCENTAGE_DISPLAY_FORMATTER.getDisplayString(value, Locale.getDefault());
      default:
        // Any other type, for example ROUND_TRIP_TIME or FLOW, is shown with the Number's
        // toString, so the label follows the runtime type that getValueFor returned.
        return value.toString();
    }

  }

  /**
   * Whether or not this report is displayed as a line chart.
   *
   * @param reportDefinition the report definition
   * @param sortBy            the data type
   * @return true if is a line chart, false otherwise
   */
  public static boolean isLineChart(final ReportDefinition reportDefinition,
                                    final TotalDataSortBy sortBy) {

    // Only the report definition is required; a null sortBy is allowed and matches none of the
    // jitter or round-trip checks.
    ValidationUtils.checkNull(reportDefinition);

    // The interface in/out bandwidth summary report always draws lines. Any other report draws
    // lines only when sorted by mean, max or min jitter or by round-trip time, and every other
    // sort type gives false.
    return ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY.equals(reportDefinition.getReportType()) ||
      TotalDataSortBy.JITTER_MEAN.equals(sortBy) ||
      TotalDataSortBy.JITTER_MAX.equals(sortBy) ||
      TotalDataSortBy.JITTER_MIN.equals(sortBy) ||
      TotalDataSortBy.ROUND_TRIP_TIME.equals(sortBy);
  }
}
