/*
 * Builds a per-device time-series report for one configured OID over a time window. runReport
 * fetches poll records through the retrieval manager, and createRawSeries groups them by device.
 * Each device's records go through the processor chosen by the configuration's processing type:
 * raw values, deltas between consecutive records, or rates. The values are then converted and
 * summarised into an average and a peak. Series are sorted by descending average. Only the first
 * ten are passed to the Interpolator; the rest keep their summaries but lose their points. The
 * processor map is built once in the constructor, and the nested value types carry the result back
 * to the caller.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.functor.aggregate.PeakAggregate;
import com.melritix.commons.functor.aggregate.PeakAverageAggregator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomOidPollingReportManager
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final CustomOidPollingResultsRetrievalManager resultsRetrievalManager;
    /**
     * Built once in the constructor from method references bound to this instance; createRawSeries
     * falls back to noopProcessor for a processing type with no entry here.
     */
    private final Map<OidResultProcessingType, Function<List<OidPollResultRecord>, List<TimeSeriesDataPoint>>> processingTypeFunctions;

    /**
     * Cap on series that keep and interpolate their points; with 13 devices, 10 series are charted
     * and the other 3 carry only summaries.
     */
    private static final int MAX_SERIES_COUNT = 10;

    public CustomOidPollingReportManager(
          CustomOidPollingResultsRetrievalManager resultsRetrievalManager
    )
    {
        ValidationUtils.checkNull(resultsRetrievalManager);

        this.resultsRetrievalManager = resultsRetrievalManager;

        ImmutableMapBuilder<OidResultProcessingType, Function<List<OidPollResultRecord>, List<TimeSeriesDataPoint>>> builder = new ImmutableMapBuilder<>();

        builder.put(OidResultProcessingType.NONE, this::noopProcessor);
        builder.put(OidResultProcessingType.DELTA, this::processDeltaPoints);
        builder.put(OidResultProcessingType.RATE, this::processRatePoints);

        this.processingTypeFunctions = builder.freeze();
    }

    /**
     * Both the device set and the configuration must be non-null; the times are epoch
     * milliseconds, and which records fall inside the window is decided by the retrieval manager.
     */
    public ReportResult runReport(Set<DeviceSerial> deviceSerials,
                                    SingleOidConfiguration configuration,
                                    long startTimeMillis,
                                    long endTimeMillis
    )
    {
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(configuration);

        Instant startInstant = Instant.ofEpochMilli(startTimeMillis);
        Instant endInstant = Instant.ofEpochMilli(endTimeMillis);

        List<OidPollResultRecord> results = this.resultsRetrievalManager.getResults(deviceSerials, configuration.getValue(), startInstant, endInstant);
        List<TimeSeriesResult> timeSeriesResults = createRawSeries(configuration, results);

        // A null average is treated as 0, so a series without an average sorts as if it averaged
        // zero.
        Comparator<TimeSeriesResult> minAverageValueComparator = Comparator.comparing(timeSeriesResult ->
        {
            Number average = timeSeriesResult.getSummaryInformation().getAverage();

            if (average != null)
            {
                return average.doubleValue();
            }
            return 0d;
        });
        // List.sort is stable, so series with equal averages keep the order they had from
        // createRawSeries, which follows the grouping map's iteration order.
        Comparator<TimeSeriesResult> maxAverageValueComparator = minAverageValueComparator.reversed();

        // Sort so the series with the highest average values come first
        timeSeriesResults.sort(maxAverageValueComparator);

        // Only interpolate the series with the highest average values
        List<TimeSeriesResult> topChartableSeries;

        if (timeSeriesResults.size() > MAX_SERIES_COUNT)
        {
            // The sublist is copied so the chosen series are detached from the list that is
            // rebuilt below.
            topChartableSeries = new ArrayList<>(timeSeriesResults.subList(0, MAX_SERIES_COUNT));
            topChartableSeries = interpolate(topChartableSeries);

            List<TimeSeriesResult> trimmedSeries = new ArrayList<>();

            for (TimeSeriesResult timeSeriesResult : timeSeriesResults.subList(MAX_SERIES_COUNT, timeSeriesResults.size()))
            {
                // Series past the cap keep their key and summary, so callers still see their
                // average and peak, but their point list is replaced with an empty one.
                TimeSeriesResult trimmedSeriesResult = new TimeSeriesResult(timeSeriesResult.getKey(),
                                                                            new ArrayList<>(),
                                                                            timeSeriesResult.getSummaryInformation());
                trimmedSeries.add(trimmedSeriesResult);
            }

            timeSeriesResults = new ArrayList<>(MAX_SERIES_COUNT + timeSeriesResults.size());
            // The interpolated top series go first and the trimmed ones after, so the
            // descending-average order is kept.
            timeSeriesResults.addAll(topChartableSeries);
            timeSeriesResults.addAll(trimmedSeries);
        }
        else if (timeSeriesResults.size() > 1) // Nothing to interpolate against if size <= 1
        {
            // A single series, or none, is returned with its raw points uninterpolated.
            timeSeriesResults = interpolate(timeSeriesResults);
        }

        return new ReportResult(configuration, timeSeriesResults);
    }

    /**
     * Produces one series for each device that has at least one record; a requested device with no
     * records in the window yields no series at all.
     */
    private List<TimeSeriesResult> createRawSeries(SingleOidConfiguration configuration, List<OidPollResultRecord> results)
    {
        ValidationUtils.checkNull(results);
        ValidationUtils.checkNull(configuration);

        // The processor is chosen once per report, so every device in the report is processed the
        // same way.
        Function<List<OidPollResultRecord>, List<TimeSeriesDataPoint>> processor = this.processingTypeFunctions.getOrDefault(configuration.getProcessingType(), this::noopProcessor);
        // Each device's list keeps the records in the order the retrieval manager returned them,
        // and the delta and rate processors pair adjacent records in exactly that order.
        Map<DeviceSerial, List<OidPollResultRecord>> mappedRecords = results.stream()
                                                                            .collect(Collectors.groupingBy(OidPollResultRecord::getDeviceSerial));

        // The converter runs after processing, so deltas and rates are computed from the raw
        // polled values and only the results are converted.
        UnaryOperator<Number> converter = CustomOidPollResultProcessingUtils.createConverter(configuration);

        List<TimeSeriesResult> timeSeriesResults = new ArrayList<>();

        for (Map.Entry<DeviceSerial, List<OidPollResultRecord>> deviceSerialListEntry : mappedRecords.entrySet())
        {
            DeviceSerial deviceSerial = deviceSerialListEntry.getKey();
            List<OidPollResultRecord> records = deviceSerialListEntry.getValue();

            List<TimeSeriesDataPoint> timeSeriesDataPoints = processor.apply(records);
            // withNumber keeps each point's timestamp and swaps in the converted value.
            timeSeriesDataPoints = timeSeriesDataPoints.stream()
                                                       .map(timeSeriesDataPoint -> timeSeriesDataPoint.withNumber(converter.apply(timeSeriesDataPoint.getValue())))
                                                       .collect(Collectors.toList());

            // A fresh aggregator per device keeps one device's values out of another's average and
            // peak.
            PeakAverageAggregator<Double> peakAverageAggregator = new PeakAverageAggregator<>(Double.class);
            PeakAggregate<Double, Double> aggregate = peakAverageAggregator.createAggregate();

            for (TimeSeriesDataPoint timeSeriesDataPoint : timeSeriesDataPoints)
            {
                aggregate.addElement(timeSeriesDataPoint.getValue().doubleValue());
            }

            // The summary is taken from the converted points before any interpolation. A device
            // with only one record under DELTA or RATE has no points, so its aggregate receives no
            // elements.
            SummaryInformation summaryInformation = new SummaryInformation(aggregate.getAggregate(), aggregate.getPeak());
            TimeSeriesResult timeSeriesResult = new TimeSeriesResult(new ReportResultKey(deviceSerial, configuration), timeSeriesDataPoints, summaryInformation);

            timeSeriesResults.add(timeSeriesResult);
        }

        return timeSeriesResults;
    }

    /**
     * Converts each series to DTOs, with the time in milliseconds as x and the value as y, and has
     * the Interpolator align them. It then rebuilds each series with its original key and summary.
     * This relies on the Interpolator returning its lists in input order, since list i is matched
     * back to input series i.
     */
    private static List<TimeSeriesResult> interpolate(List<TimeSeriesResult> timeSeriesResults)
    {
        ValidationUtils.checkNull(timeSeriesResults);

        List<List<DataPointDto<Number, Number>>> dataToInterpolate = new ArrayList<>();

        for (TimeSeriesResult timeSeriesResult : timeSeriesResults)
        {
            List<TimeSeriesDataPoint> points = timeSeriesResult.getPoints();
            dataToInterpolate.add(points.stream().map(TimeSeriesDataPoint::toNumberDto).collect(Collectors.toList()));
        }

        List<List<DataPointDto<Number, Number>>> interpolatedLists = Interpolator.getInterpolatedLists(dataToInterpolate);
        List<TimeSeriesResult> interpolatedTimeSeriesResults = new ArrayList<>(timeSeriesResults.size());

        // The number of output series follows the Interpolator's output length, not the input
        // length.
        for (int dataIndex = 0; dataIndex < interpolatedLists.size(); dataIndex ++)
        {
            TimeSeriesResult timeSeriesResult = timeSeriesResults.get(dataIndex);
            List<DataPointDto<Number, Number>> dataPointDtos = interpolatedLists.get(dataIndex);
            // The DTO constructor truncates x with longValue, so a fractional interpolated time
            // loses its fraction.
            List<TimeSeriesDataPoint> interpolatedPoints = dataPointDtos.stream()
                                                                        .map(TimeSeriesDataPoint::new)
                                                                        .collect(Collectors.toList());

            TimeSeriesResult interpolatedTimeSeriesResult = new TimeSeriesResult(timeSeriesResult.getKey(), interpolatedPoints , timeSeriesResult.getSummaryInformation());
            interpolatedTimeSeriesResults.add(interpolatedTimeSeriesResult);
        }

        return interpolatedTimeSeriesResults;
    }

    /**
     * Makes one point per record, stamped with the record's instant and carrying the polled value
     * unchanged.
     */
    private List<TimeSeriesDataPoint> noopProcessor(List<OidPollResultRecord> pointValues)
    {
        List<TimeSeriesDataPoint> timeSeriesDataPoints = new ArrayList<>();

        for (OidPollResultRecord pointValue : pointValues)
        {
            timeSeriesDataPoints.add(new TimeSeriesDataPoint(pointValue.getInstant(), pointValue.getPolledValue()));
        }

        return timeSeriesDataPoints;
    }

    /**
     * For N records this yields at most N - 1 points, each stamped at the later record of its
     * pair.
     */
    private List<TimeSeriesDataPoint> processDeltaPoints(List<OidPollResultRecord> pointValues)
    {
        return groupAndProcessPoints(pointValues,
                                     pairedPointValues -> processPairedPointValues(pairedPointValues,
                                                                                   this::createDeltaTimeSeriesDataPoint));
    }

    /**
     * Same pairing as the delta path, but each pair is turned into a rate; pairs whose rate cannot
     * be computed are dropped.
     */
    private List<TimeSeriesDataPoint> processRatePoints(List<OidPollResultRecord> pointValues)
    {
        return groupAndProcessPoints(pointValues,
                                     pairedPointValues -> processPairedPointValues(pairedPointValues,
                                                                                   this::createRateTimeSeriesDataPoint));
    }

    private List<TimeSeriesDataPoint> groupAndProcessPoints(List<OidPollResultRecord> pointValues, Function<List<PairedPointValues>, List<TimeSeriesDataPoint>> groupedPointProcessor)
    {
        List<PairedPointValues> pairedPointValues = groupPointValues(pointValues);

        return groupedPointProcessor.apply(pairedPointValues);
    }

    /**
     * A null from the pair processor marks a failed pair; it is left out, so the series has a gap
     * there rather than a zero.
     */
    private List<TimeSeriesDataPoint> processPairedPointValues(List<PairedPointValues> pairedPointValues,
                                                               Function<PairedPointValues, TimeSeriesDataPoint> pairedPointValueProcessor)
    {
        List<TimeSeriesDataPoint> timeSeriesDataPoints = new ArrayList<>();

        for (PairedPointValues pairedPointValue : pairedPointValues)
        {
            TimeSeriesDataPoint dataPoint = pairedPointValueProcessor.apply(pairedPointValue);

            if (dataPoint != null)
            {
                timeSeriesDataPoints.add(dataPoint);
            }
        }

        return timeSeriesDataPoints;
    }

    private TimeSeriesDataPoint createDeltaTimeSeriesDataPoint(PairedPointValues pairedPointValue)
    {
        OidPollResultRecord firstPointValue = pairedPointValue.getFirstPointValue();
        OidPollResultRecord secondPointValue = pairedPointValue.getSecondPointValue();
        // A null delta is logged with both records and skipped, not raised as an error.
        Number delta = CustomOidPollResultProcessingUtils.processDelta(firstPointValue, secondPointValue);

        if (delta == null)
        {
            LOGGER.error("Unable to process delta value: " + pairedPointValue);
            return null;
        }

        // The delta is stamped at the second record's instant, the end of the interval it covers.
        return new TimeSeriesDataPoint(secondPointValue.getInstant(), delta);
    }

    private TimeSeriesDataPoint createRateTimeSeriesDataPoint(PairedPointValues pairedPointValue)
    {
        OidPollResultRecord firstPointValue = pairedPointValue.getFirstPointValue();
        OidPollResultRecord secondPointValue = pairedPointValue.getSecondPointValue();
        // A null rate gets the same handling as a null delta: it is logged and the pair is
        // skipped.
        Number rate = CustomOidPollResultProcessingUtils.processRate(firstPointValue, secondPointValue);

        if (rate == null)
        {
            LOGGER.error("Unable to process rate value: " + pairedPointValue);
            return null;
        }

        return new TimeSeriesDataPoint(secondPointValue.getInstant(), rate);
    }

    /**
     * Builds overlapping adjacent pairs: records [a, b, c] give (a, b) and (b, c). A null or empty
     * list, or a single record, gives no pairs.
     */
    private List<PairedPointValues> groupPointValues(List<OidPollResultRecord> pointValues)
    {
        if (pointValues == null || pointValues.isEmpty())
        {
            return Collections.emptyList();
        }

        ImmutableListBuilder<PairedPointValues> pairedPointValues = new ImmutableListBuilder<>();

        OidPollResultRecord previousPointValue = pointValues.get(0);

        for (int i = 1; i < pointValues.size(); i ++)
        {
            OidPollResultRecord currentPointValue = pointValues.get(i);
            pairedPointValues.add(new PairedPointValues(previousPointValue, currentPointValue));
            previousPointValue = currentPointValue;
        }

        return pairedPointValues.freeze();
    }

    /**
     * Holds two consecutive records of one device; the constructor rejects a null on either side,
     * and toString supplies the text of the error logs.
     */
    @Immutable
    private static final class PairedPointValues implements Serializable
    {
        private final OidPollResultRecord firstPointValue;
        private final OidPollResultRecord secondPointValue;

        public PairedPointValues(OidPollResultRecord firstPointValue, OidPollResultRecord secondPointValue)
        {
            ValidationUtils.checkNull(firstPointValue);
            ValidationUtils.checkNull(secondPointValue);

            this.firstPointValue = firstPointValue;
            this.secondPointValue = secondPointValue;
        }

        public OidPollResultRecord getFirstPointValue()
        {
            return firstPointValue;
        }

        public OidPollResultRecord getSecondPointValue()
        {
            return secondPointValue;
        }

        @Override public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PairedPointValues that = (PairedPointValues) o;
            return Objects.equals(firstPointValue, that.firstPointValue) &&
                         Objects.equals(secondPointValue, that.secondPointValue);
        }

        @Override public int hashCode()
        {
            return Objects.hash(firstPointValue, secondPointValue);
        }

        @Override public String toString()
        {
            return "PairedPointValues{" +
                         "firstPointValue=" + firstPointValue +
                         ", secondPointValue=" + secondPointValue +
                         '}';
        }
    }

    /**
     * The private constructor means only runReport creates instances; the getter hands back the
     * list it was given, not a copy.
     */
    @Immutable
    public static final class ReportResult implements Serializable
    {
        private final SingleOidConfiguration singleOidConfiguration;
        /**
         * Ordered by descending average, with up to ten interpolated series first and any trimmed,
         * point-less series after them.
         */
        private final List<TimeSeriesResult> timeSeriesResults;

        private ReportResult(SingleOidConfiguration singleOidConfiguration, List<TimeSeriesResult> timeSeriesResults)
        {
            this.singleOidConfiguration = singleOidConfiguration;
            this.timeSeriesResults = timeSeriesResults;
        }

        public SingleOidConfiguration getSingleOidConfiguration()
        {
            return singleOidConfiguration;
        }

        public List<TimeSeriesResult> getTimeSeriesResults()
        {
            return timeSeriesResults;
        }
    }

    /**
     * One device's series for the configuration. Points are empty for series trimmed past the cap;
     * equality compares the key, the points and the summary.
     */
    @Immutable
    public static final class TimeSeriesResult implements Serializable
    {
        private final ReportResultKey key;
        private final List<TimeSeriesDataPoint> points;
        private final SummaryInformation summaryInformation;

        public TimeSeriesResult(ReportResultKey key, List<TimeSeriesDataPoint> points, SummaryInformation summaryInformation)
        {
            this.key = key;
            this.points = points;
            this.summaryInformation = summaryInformation;
        }

        public ReportResultKey getKey()
        {
            return key;
        }

        public List<TimeSeriesDataPoint> getPoints()
        {
            return points;
        }

        public SummaryInformation getSummaryInformation()
        {
            return summaryInformation;
        }

        @Override public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeSeriesResult that = (TimeSeriesResult) o;
            return Objects.equals(key, that.key) &&
                         Objects.equals(points, that.points) &&
                         Objects.equals(summaryInformation, that.summaryInformation);
        }

        @Override public int hashCode()
        {
            return Objects.hash(key, points, summaryInformation);
        }
    }

    /**
     * A single sample, with its time in epoch milliseconds and its value as any Number. Equality
     * uses Number.equals, so Integer 1 and Double 1.0 at the same time are not equal.
     */
    @Immutable
    public static final class TimeSeriesDataPoint implements Serializable
    {
        private final long timeMillis;
        private final Number value;

        public TimeSeriesDataPoint(Instant instant, Number number)
        {
            this(instant.toEpochMilli(), number);
        }

        public TimeSeriesDataPoint(long timeMillis, Number number)
        {
            this.timeMillis = timeMillis;
            this.value = number;
        }

        public TimeSeriesDataPoint withNumber(Number value)
        {
            return new TimeSeriesDataPoint(this.timeMillis, value);
        }

        /**
         * Rebuilds a point from an interpolated DTO; x becomes the timestamp via longValue and y
         * is kept as it is.
         */
        public TimeSeriesDataPoint(DataPointDto<Number, Number> dto)
        {
            this(dto.getX().longValue(), dto.getY());
        }

        /**
         * Converts to the DTO form the Interpolator consumes, with the timestamp boxed as the x
         * value.
         */
        public DataPointDto<Number, Number> toNumberDto()
        {
            return new DataPointDto<>(this.timeMillis, this.value);
        }

        public long getTimeMillis()
        {
            return timeMillis;
        }

        public Number getValue()
        {
            return value;
        }

        @Override public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeSeriesDataPoint that = (TimeSeriesDataPoint) o;
            return timeMillis == that.timeMillis &&
                         Objects.equals(value, that.value);
        }

        @Override public int hashCode()
        {
            return Objects.hash(timeMillis, value);
        }
    }

    /**
     * Identifies a series by device and configuration; equality depends on both, including the
     * configuration's own equals.
     */
    @Immutable
    public static final class ReportResultKey implements Serializable
    {
        private final DeviceSerial deviceSerial;
        private final SingleOidConfiguration configuration;

        public ReportResultKey(DeviceSerial deviceSerial, SingleOidConfiguration configuration)
        {
            this.deviceSerial = deviceSerial;
            this.configuration = configuration;
        }

        public DeviceSerial getDeviceSerial()
        {
            return deviceSerial;
        }

        public SingleOidConfiguration getConfiguration()
        {
            return configuration;
        }

        @Override public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ReportResultKey that = (ReportResultKey) o;
            return Objects.equals(deviceSerial, that.deviceSerial) &&
                         Objects.equals(configuration, that.configuration);
        }

        @Override public int hashCode()
        {
            return Objects.hash(deviceSerial, configuration);
        }
    }

    /**
     * The average and peak of a device's converted values, computed before interpolation; an
     * average may be null, and the sort in runReport treats that as 0.
     */
    @Immutable
    public static final class SummaryInformation implements Serializable
    {
        private final Number average;
        private final Number peak;

        public SummaryInformation(Number average, Number peak)
        {
            this.average = average;
            this.peak = peak;
        }

        public Number getAverage()
        {
            return average;
        }

        public Number getPeak()
        {
            return peak;
        }

        @Override public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SummaryInformation that = (SummaryInformation) o;
            return Objects.equals(average, that.average) &&
                         Objects.equals(peak, that.peak);
        }

        @Override public int hashCode()
        {
            return Objects.hash(average, peak);
        }
    }
}
