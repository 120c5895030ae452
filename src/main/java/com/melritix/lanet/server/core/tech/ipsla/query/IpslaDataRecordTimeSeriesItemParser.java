package com.melritix.lanet.server.core.tech.ipsla.query;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Helper class to format IPSLA counters data points to graph time series.
 */
public class IpslaDataRecordTimeSeriesItemParser {

  /**
   * Extract Poll start and stop time data from DataRecord and provide them as Map.
   *
   * @param dr              a data record object with all fields(key, value) filled
   * @param pollTimeStartStopMap a poll time start stop items
   * @throws NoSuchFieldException if one of mibs  are missing
   * @throws InvalidDataException if data are not valid(values or mibs)
   */
  public static void processPollStartAndStop(DataRecord dr, Map<Long, Boolean> pollTimeStartStopMap)
      throws InvalidDataException, NoSuchFieldException {

    ValidationUtils.checkNull(dr);
    ValidationUtils.checkNull(pollTimeStartStopMap);

    Integer isPollingInt = dr.readFieldValue(SnmpInfoElements.POLL_IPSLA_STAT_START);
    // Only the value 1 marks a poll start; every other value is taken as a stop. A null value
    // would throw NullPointerException on unboxing.
    boolean isPolling = isPollingInt == 1;
    // Stops are shifted 1 ms later, so a stop cannot overwrite a start at the same millisecond.
    // Two starts, or two stops, at one time still replace each other.
    long time = isPolling ? dr.getTimeMillis() : dr.getTimeMillis() + 1;
    pollTimeStartStopMap.put(time, isPolling);
  }

  /**
   * Parse a data application time series and add items to time series items.
   * @param dr             a data record object with all fields(key, value) filled
   * @param timeSeriesItem a time series item to update
   * @throws NoSuchFieldException if one of mibs  are missing
   * @throws InvalidDataException if data are not valid(values or mibs)
   */
  public static void parseDataAppTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem)
      throws InvalidDataException, NoSuchFieldException {

    ValidationUtils.checkNull(dr);
    ValidationUtils.checkNull(timeSeriesItem);

    // The completion time is required, so a missing field throws NoSuchFieldException instead of
    // skipping the record.
    Integer rtt = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME).getUnsignedValue();
    Date date = new Date(dr.getTimeMillis());

    Collection<IpslaTimeSeriesPoint> latencyItems = timeSeriesItem.getLatencySDTimeSeries();
    latencyItems.add(new IpslaTimeSeriesPoint(date, rtt.intValue()));
    // The collection is written back, so the point is kept even if the getter hands out a copy.
    timeSeriesItem.setLatencySDTimeSeries(latencyItems);
  }

  /**
   * Parse a video time series and add items to time series items.
   * @param dr             a data record object with all fields(key, value) filled
   * @param timeSeriesItem a time series item to update
   * @throws NoSuchFieldException if one of mibs  are missing
   * @throws InvalidDataException if data are not valid(values or mibs)
   */
  public static void parseVideoTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem)
      throws InvalidDataException, NoSuchFieldException {

    ValidationUtils.checkNull(dr);
    ValidationUtils.checkNull(timeSeriesItem);

    // The video latency field is optional and a record without it adds nothing. Once it is
    // present, the jitter and loss fields are required and throw NoSuchFieldException if missing.
    UnsignedInteger latencyField = dr.readFieldValueOrNull(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD);
    if (latencyField != null) {

      Integer latencySd = latencyField.getUnsignedValue();
      Integer jitterSd = dr.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT).getUnsignedValue();
      Integer lossSd = dr.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD).getUnsignedValue();
      Date date = new Date(dr.getTimeMillis());

      Collection<IpslaTimeSeriesPoint> latencyItems = timeSeriesItem.getLatencySDTimeSeries();
      Collection<IpslaTimeSeriesPoint> jitterItems = timeSeriesItem.getJitterSDTimeSeries();
      Collection<IpslaTimeSeriesPoint> lossItems = timeSeriesItem.getLossSDTimeSeries();

      latencyItems.add(new IpslaTimeSeriesPoint(date, latencySd.intValue()));
      jitterItems.add(new IpslaTimeSeriesPoint(date, jitterSd.intValue()));
      lossItems.add(new IpslaTimeSeriesPoint(date, lossSd.intValue()));

      timeSeriesItem.setLatencySDTimeSeries(latencyItems);
      timeSeriesItem.setJitterSDTimeSeries(jitterItems);
      timeSeriesItem.setLossSDTimeSeries(lossItems);
    }
  }

  /**
   * Parse a Voice time series and add items to time series items.
   * @param dr             a data record object with all fields(key, value) filled
   * @param timeSeriesItem a time series item to update
   * @throws NoSuchFieldException if one of mibs  are missing
   * @throws InvalidDataException if data are not valid(values or mibs)
   */
  public static void parseVoiceTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem)
      throws InvalidDataException, NoSuchFieldException {
    ValidationUtils.checkNull(dr);
    ValidationUtils.checkNull(timeSeriesItem);

    // The one-way latency sum is optional and a record without it adds nothing. Once it is
    // present, all the other voice fields are required.
    UnsignedInteger latencyField = dr.readFieldValueOrNull(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_SD);
    if (latencyField != null) {
      Integer numRtt = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_NUM_OW).getUnsignedValue();

      Integer latencySumSd = latencyField.getUnsignedValue();
      Integer latencySumDs = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_DS).getUnsignedValue();

      Integer jitterSd = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_SD).getUnsignedValue();
      Integer jitterDs = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_DS).getUnsignedValue();

      Integer lossSd = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD).getUnsignedValue();
      Integer lossDs = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_DS).getUnsignedValue();

      // MOS is read as a plain Integer, not UnsignedInteger. A value of 435 becomes 4.35 below.
      Integer mos = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS);

      Date date = new Date(dr.getTimeMillis());

      Collection<IpslaTimeSeriesPoint> latencySdItems = timeSeriesItem.getLatencySDTimeSeries();
      Collection<IpslaTimeSeriesPoint> latencyDsItems = timeSeriesItem.getLatencyDSTimeSeries();
      Collection<IpslaTimeSeriesPoint> jitterSdItems = timeSeriesItem.getJitterSDTimeSeries();
      Collection<IpslaTimeSeriesPoint> jitterDsItems = timeSeriesItem.getJitterDSTimeSeries();
      Collection<IpslaTimeSeriesPoint> lossSdItems = timeSeriesItem.getLossSDTimeSeries();
      Collection<IpslaTimeSeriesPoint> lossDsItems = timeSeriesItem.getLossDSTimeSeries();
      Collection<IpslaTimeSeriesPoint> mosItems = timeSeriesItem.getMosTimeSeries();

      // The one-way sums are averaged over the sample count, with a float cast so the division
      // does not truncate: 7 / 2 gives 3.5, not 3. With zero samples, a point carrying only the
      // date is added. This avoids dividing by zero and keeps the latency series the same length
      // as the others.
      if (numRtt > 0) {
        latencySdItems.add(new IpslaTimeSeriesPoint(date, (float) latencySumSd / numRtt));
        latencyDsItems.add(new IpslaTimeSeriesPoint(date, (float) latencySumDs / numRtt));
      } else {
        latencySdItems.add(new IpslaTimeSeriesPoint(date));
        latencyDsItems.add(new IpslaTimeSeriesPoint(date));
      }

      // Jitter and loss are already per-record values and are stored as read, not averaged.
      jitterSdItems.add(new IpslaTimeSeriesPoint(date, jitterSd.floatValue()));
      jitterDsItems.add(new IpslaTimeSeriesPoint(date, jitterDs.floatValue()));
      lossSdItems.add(new IpslaTimeSeriesPoint(date, lossSd.floatValue()));
      lossDsItems.add(new IpslaTimeSeriesPoint(date, lossDs.floatValue()));

      // MOS is reported in hundredths
      mosItems.add(new IpslaTimeSeriesPoint(date, (float) mos / 100.0F));

      timeSeriesItem.setLatencySDTimeSeries(latencySdItems);
      timeSeriesItem.setLatencyDSTimeSeries(latencyDsItems);
      timeSeriesItem.setJitterSDTimeSeries(jitterSdItems);
      timeSeriesItem.setJitterDSTimeSeries(jitterDsItems);
      timeSeriesItem.setLossSDTimeSeries(lossSdItems);
      timeSeriesItem.setLossDSTimeSeries(lossDsItems);
      timeSeriesItem.setMosTimeSeries(mosItems);
    }
  }
}
