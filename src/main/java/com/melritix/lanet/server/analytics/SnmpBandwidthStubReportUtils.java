/*
 * Builds a synthetic bandwidth anomaly report. The anonymous FutureReportResult checks the filters
 * up front but calls generate() only when get() runs, and it runs it again on every call.
 * generate() makes one sample per minute from startMillis up to endMillis, marks three minutes as
 * anomalies, draws a threshold for each minute, and returns four recordsets: time series, a
 * one-row summary table, thresholds and anomalies. Every Random is seeded with 0, so the same
 * inputs always give the same report; only the id differs.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.DeviceAndInterfacesFilter;
import com.melritix.lanet.commons.analytics.DirectionFilter;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.analytics.ReportResultRecordset;
import com.melritix.lanet.commons.analytics.ReportResultRecordsetType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class SnmpBandwidthStubReportUtils {
  /**
   * The report is not cached: each get() builds all recordsets again, and the result has no link
   * to the id given out by getId().
   */
  public static FutureReportResult runSnmpBandwidthAnomalies(
      long startMillis,
      long endMillis,
      EntityFilter entityFilter,
      DirectionFilter directionFilter) {
    ValidationUtils.checkNull(entityFilter);
    ValidationUtils.checkNull(directionFilter);

    return new FutureReportResult() {
      @Override
      public UUID getId() {
        // A new random UUID on every call, so two calls on the same result return different ids.
        return UUID.randomUUID();
      }

      @Override
      public ReportResult get() throws CancellationException, NoSuchObjectException, ExecutionException {
        // Only the first filter and its first interface index are used. An empty filter or index
        // collection throws.
        final DeviceAndInterfacesFilter filter =
            entityFilter.getFilters().iterator().next();
        // Start and end pass through unchanged; generate() rejects a null serial or direction.
        return generate(startMillis, endMillis, filter.getSerial(),
            filter.getInterfaceIndexes().iterator().next(),
            directionFilter.getDirection());
      }
    };
  }

  /**
   * Needs at least as many whole minutes between the two times as there are anomalies, otherwise
   * it throws IllegalArgumentException; an end before the start gives a negative count and fails
   * the same check.
   */
  private static ReportResult generate(
      long startTime,
      long endTime,
      DeviceSerial deviceSerial,
      int interfaceIndex,
      DirectionFilter.FlowDirection direction) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(direction);

    // Create recordset to hold samples
    final Recordset timeSeriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
    timeSeriesRecordset.addField(new FieldDef("device_serial_string", "string"));
    timeSeriesRecordset.addField(new FieldDef("interface_index", "int"));
    timeSeriesRecordset.addField(new FieldDef("time", "long"));
    timeSeriesRecordset.addField(new FieldDef("bit_rate", "double"));

    // Create recordset to hold table data
    final Recordset tableRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
    tableRecordset.addField(new FieldDef("device_serial_string", "string"));
    tableRecordset.addField(new FieldDef("interface_index", "int"));
    tableRecordset.addField(new FieldDef("anomaly_count", "int"));
    tableRecordset.addField(new FieldDef("average_bit_rate", "double"));
    tableRecordset.addField(new FieldDef("peak_bit_rate", "double"));

    // Determine config values
    final long timeInterval = Duration.ofMinutes(1).toMillis();
    final int anomalyCount = 3;
    // The ranges keep the two cases apart: normal values (10 to 20) stay below their thresholds
    // (25 to 26), and anomalous values (60 to 70) stay above theirs (40 to 45). All four
    // generators use seed 0, so each repeats the same sequence of fractions scaled to its own
    // range.
    final ValueGenerator baseValueGenerator = new ValueGenerator(0, 10, 20);
    final ValueGenerator anomalousValueGenerator = new ValueGenerator(0, 60, 70);
    final ValueGenerator lowThresholdValueGenerator = new ValueGenerator(0, 25, 26);
    final ValueGenerator highThresholdValueGenerator = new ValueGenerator(0, 40, 45);

    // Determine times of anomalies
    final long pointCount = (endTime - startTime) / timeInterval;
    // Without at least three candidate minutes, the loop below could never collect three distinct
    // times, and a count of 0 would make nextInt throw.
    if (anomalyCount > pointCount) {
      throw new IllegalArgumentException(
              "More anomalies (" + anomalyCount + ") than points (" + pointCount + ")!");
    }
    final Set<Long> anomalousTimes = new HashSet<>(anomalyCount);
    final Random anomalyRandom = new Random(0);
    // The set discards repeated draws, so the loop keeps drawing until it has three distinct
    // minutes; the check above guarantees that enough exist.
    while (anomalousTimes.size() < anomalyCount) {
      int randomIndex = anomalyRandom.nextInt((int) pointCount);
      // Anomaly times are startTime plus whole minutes, the same values the series loop steps
      // through, which is what lets the exact contains() lookup below match.
      long randomTime = startTime + (randomIndex * timeInterval);
      anomalousTimes.add(randomTime);
    }

    // Create point for each minute
    // Store value and threshold
    final RecordWriter timeSeriesWriter = timeSeriesRecordset.createAppender();
    final RecordWriter tableWriter = tableRecordset.createAppender();
    final String deviceSerialString = deviceSerial.getSerialString();
    final List<TimeSeriesPoint> dataPoints = new ArrayList<>();
    final List<TimeSeriesPoint> anomalousPoints = new ArrayList<>();
    final List<TimeSeriesPoint> thresholdPoints = new ArrayList<>();
    double totalValue = 0;
    // Starting at 0 is sound because every generated value is at least 10; the loop always runs at
    // least three times here.
    double peakValue = 0;
    int values = 0;
    for (long seriesCurrentTime = startTime; seriesCurrentTime < endTime; seriesCurrentTime += timeInterval) {
      // Create point with random value
      final boolean isAnomaly = anomalousTimes.contains(seriesCurrentTime);
      // The base and anomalous generators advance independently; only the one picked for this
      // minute consumes a random draw.
      double value = isAnomaly ? anomalousValueGenerator.nextValue() : baseValueGenerator.nextValue();
      final TimeSeriesPoint timeSeriesPoint = new TimeSeriesPoint(seriesCurrentTime, value);
      dataPoints.add(timeSeriesPoint);

      // Keep track of values to calculate total average and peak values
      totalValue += value;
      peakValue = Math.max(peakValue, value);
      values += 1;

      // Create threshold point
      double thresholdValue = isAnomaly
              ? highThresholdValueGenerator.nextValue() : lowThresholdValueGenerator.nextValue();
      final TimeSeriesPoint thresholdPoint = new TimeSeriesPoint(seriesCurrentTime, thresholdValue);
      thresholdPoints.add(thresholdPoint);

      // If anomalous, also add to anomalous points
      if (isAnomaly) {
        anomalousPoints.add(timeSeriesPoint);
      }
    }

    // Calculate average value
    double average = values != 0 ? (totalValue / (double) values) : 0;

    // Create data series
    final SingleSeries realDataSeries = new SingleSeries(deviceSerialString, interfaceIndex, getDirection(direction), dataPoints, average);

    // Create table entry
    tableWriter.setFieldValue("device_serial_string", deviceSerialString);
    tableWriter.setFieldValue("interface_index", interfaceIndex);
    // Always 3 here, since the loop above only ends when the set holds anomalyCount times.
    tableWriter.setFieldValue("anomaly_count", anomalousTimes.size());
    tableWriter.setFieldValue("average_bit_rate", average);
    tableWriter.setFieldValue("peak_bit_rate", peakValue);
    tableWriter.commit();

    // Add entry to time series recordset
    DebuggingTimer timer = new DebuggingTimer();
    timer.start();
    final List<TimeSeriesPoint> points = realDataSeries.getPoints();
    for (TimeSeriesPoint point : points) {
      // The values are positional and must follow the field order declared at the top: serial,
      // interface index, time, bit rate.
      timeSeriesWriter.setFieldValues(
              realDataSeries.getDeviceSerial(),
              realDataSeries.getInterfaceIndex(),
              point.getEpochMillis(),
              point.getValue()
      );
      timeSeriesWriter.commit();
    }

    // Add thresholds and anomalies recordset
    final Recordset thresholdsRecordset = SnmpBandwidthStubReportUtils.toRecordset(thresholdPoints);
    final Recordset anomaliesRecordset = SnmpBandwidthStubReportUtils.toRecordset(anomalousPoints);

    // Ids run 1 to 4 in the order time series, table, thresholds, anomalies.
    int id = 1;
    return ReportResult.newResult(Arrays.asList(
            new ReportResultRecordset(id++, ReportResultRecordsetType.TIME_SERIES, timeSeriesRecordset),
            new ReportResultRecordset(id++, ReportResultRecordsetType.TABLE, tableRecordset),
            new ReportResultRecordset(id++, ReportResultRecordsetType.THRESHOLDS, thresholdsRecordset),
            new ReportResultRecordset(id, ReportResultRecordsetType.ANOMALIES, anomaliesRecordset)
    ));
  }

  /**
   * Produces uniform doubles in the range from minValue up to, but not including, maxValue, from a
   * seeded Random.
   */
  private static class ValueGenerator {
    private final Random random;
    private final long minValue;
    private final long maxValue;

    private ValueGenerator(long seed, long minValue, long maxValue) {
      // Equal bounds are allowed; nextValue() then always returns minValue.
      if (minValue > maxValue) {
        throw new IllegalArgumentException("minValue cannot be larger than maxValue");
      }

      this.random = new Random(seed);
      this.minValue = minValue;
      this.maxValue = maxValue;
    }

    public double nextValue() {
      // nextDouble() lies in [0, 1), so with bounds 10 and 20 a draw of 0.25 gives 10 + 0.25 * 10
      // = 12.5.
      return minValue + (random.nextDouble() * (maxValue - minValue));
    }
  }

  /**
   * An empty list gives a recordset with both fields and no rows. Rows follow list order.
   */
  private static Recordset toRecordset(
          List<TimeSeriesPoint> points) {
    ValidationUtils.checkNull(points);

    final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
    recordset.addField(new FieldDef("time", "long"));
    recordset.addField(new FieldDef("bit_rate", "double"));
    final RecordWriter appender = recordset.createAppender();

    for (TimeSeriesPoint point : points) {
      appender.setFieldValues(
              point.getEpochMillis(),
              point.getValue()
      );
      appender.commit();
    }

    return recordset;
  }

  private static byte getDirection(
          DirectionFilter.FlowDirection direction) {
    ValidationUtils.checkNull(direction);

    // INBOUND maps to 0 and OUTBOUND to 1; any other constant throws.
    switch (direction) {
      case INBOUND:
        return 0;
      case OUTBOUND:
        return 1;
      default:
        throw new IllegalArgumentException("Unsupported direction: " + direction);
    }
  }

  /**
   * compareTo orders series by average, ascending.
   */
  private static class SingleSeries implements Comparable<SingleSeries> {
    private final String deviceSerial;
    private final int interfaceIndex;
    private final byte direction;
    private final List<TimeSeriesPoint> points;
    private final double average;

    public SingleSeries(
            String deviceSerial,
            int interfaceIndex,
            byte direction,
            List<TimeSeriesPoint> points,
            double average) {
      ValidationUtils.checkNull(deviceSerial);
      ValidationUtils.checkNull(points);
      this.deviceSerial = deviceSerial;
      this.interfaceIndex = interfaceIndex;
      this.direction = direction;
      this.points = points;
      this.average = average;
    }

    public String getDeviceSerial() {
      return deviceSerial;
    }

    public int getInterfaceIndex() {
      return interfaceIndex;
    }

    public byte getDirection() {
      return direction;
    }

    public List<TimeSeriesPoint> getPoints() {
      return points;
    }

    public double getAverage() {
      return average;
    }

    @Override
    public int compareTo(SingleSeries otherSeries) {
      return Double.compare(this.average, otherSeries.average);
    }
  }

  /**
   * compareTo orders points by timestamp only, ignoring the value.
   */
  private static class TimeSeriesPoint implements Comparable<TimeSeriesPoint> {
    private final long epochMillis;
    private final double value;

    public TimeSeriesPoint(long epochMillis, double value) {
      this.epochMillis = epochMillis;
      this.value = value;
    }

    public long getEpochMillis() {
      return epochMillis;
    }

    public double getValue() {
      return value;
    }

    @Override
    public int compareTo(TimeSeriesPoint otherPoint) {
      return Long.compare(this.epochMillis, otherPoint.epochMillis);
    }
  }
}
