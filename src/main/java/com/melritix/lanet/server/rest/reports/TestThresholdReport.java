/*
 * Generates a synthetic time-series report for one series keyed "ssh". It produces one value per
 * minute from the start date up to the end date, places three anomalous minutes at random with
 * much higher values, and pairs each minute with a threshold value. It also writes a one-row table
 * holding the series average. execute fills two recordsets and two point lists and packs them into
 * a Result. parseResults turns the recordsets into resources with RestReportRecordsetParser and
 * attaches the threshold and anomaly lists to each resource as supplemental series. Every Random
 * is seeded with 0, so a given date range always yields the same output.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestThresholdReport extends AbstractTypedRestReport<TestThresholdReport.Result> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These names are shared by both recordsets and by the parser built in parseResults, which
     * finds the time, value, key and average columns by them, so a rename must be made in every
     * place at once.
     */
    private static final String FIELD_KEY           = "Key";
    private static final String FIELD_TIME          = "Time";
    private static final String FIELD_VALUE         = "Value";
    private static final String FIELD_AVERAGE_VALUE = "AverageValue";

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only TIME_SERIES is offered, and TestingReportFactory.getReportResource takes the first
        // entry of this list as the default chart type.
        return Collections.singletonList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // START_DATE and END_DATE are read at the start of execute, while EXECUTION_TYPE is not
        // read anywhere in this class.
        return CollectionUtils.toImmutableSet(
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.EXECUTION_TYPE);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return Collections.<ParameterValidator>singletonList(
                new TimeRangeValidator());
    }

    @Override
    protected Result execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);

        // Time-series table with one row per generated minute, holding the series key, the time in
        // epoch milliseconds and the value.
        Recordset timeSeriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        timeSeriesRecordset.addField(new FieldDef(FIELD_KEY, "string"));
        timeSeriesRecordset.addField(new FieldDef(FIELD_TIME, "long"));
        timeSeriesRecordset.addField(new FieldDef(FIELD_VALUE, "double"));

        // Summary table with one row per series, holding the key and the mean of its values.
        Recordset tableRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        tableRecordset.addField(new FieldDef(FIELD_KEY, "string"));
        tableRecordset.addField(new FieldDef(FIELD_AVERAGE_VALUE, "double"));

        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        // Step between points is one minute, which is 60000 ms.
        long timeInterval = Duration.ofMinutes(1).toMillis();
        int anomalyCount = 3;

        // Each generator returns uniform values in [min, max): data 10 to 20, anomalies 60 to 70,
        // thresholds 25 to 26 on normal minutes and 40 to 45 on anomalous ones. As a result,
        // normal values always stay below their threshold and anomalies always exceed theirs.
        ValueGenerator baseValueGenerator = new ValueGenerator(0, 10, 20);
        ValueGenerator anomalousValueGenerator = new ValueGenerator(0, 60, 70);
        ValueGenerator lowThresholdValueGenerator = new ValueGenerator(0, 25, 26);
        ValueGenerator highThresholdValueGenerator = new ValueGenerator(0, 40, 45);

        // Figure out how many points we will have and determine where the anomalies will be
        long pointCount = (endTime - startTime) / timeInterval;

        // At least three whole minutes are needed, otherwise the loop below could never collect
        // three distinct times. This check also keeps the bound passed to nextInt above zero.
        if (anomalyCount > pointCount) {
            throw new IllegalArgumentException("More anomalies (" + anomalyCount + ") than points ("
                    + pointCount + ")!");
        }

        // Pick the anomalies. We use a hash set to eliminate duplicates.
        Set<Long> anomalousTimes = new HashSet<>(anomalyCount);
        // The seed is fixed, so the same range always puts the anomalies at the same minutes.
        Random anomalyRandom = new Random(0);

        // Draws repeat until three distinct times exist, because a repeated index adds nothing to
        // the set.
        while (anomalousTimes.size() < anomalyCount) {
            int randomIndex = anomalyRandom.nextInt((int) pointCount);
            // Times are aligned to the same minute grid the loop walks, so contains matches
            // exactly; for example, index 5 gives startTime + 300000. The int index is widened to
            // long before the multiplication.
            long randomTime = startTime + (randomIndex * timeInterval);
            anomalousTimes.add(randomTime);
        }

        // Write the two tables.
        RecordWriter timeSeriesWriter = timeSeriesRecordset.createAppender();
        RecordWriter tableWriter = tableRecordset.createAppender();

        // Gather Suppemental Series
        String seriesKey = "ssh";
        // Anomalous points reuse the same objects stored in dataPoints, while thresholdPoints gets
        // one entry per minute.
        List<TimeSeriesPoint> dataPoints = new ArrayList<>();
        List<TimeSeriesPoint> anomalousPoints = new ArrayList<>();
        List<TimeSeriesPoint> thresholdPoints = new ArrayList<>();

        // Track the total for the average.
        double totalValue = 0;
        int values = 0;

        // Visits startTime, then startTime + 60000, and so on, stopping before endTime.
        for (long seriesCurrentTime = startTime;
             seriesCurrentTime < endTime;
             seriesCurrentTime += timeInterval) {

            boolean isAnomaly = anomalousTimes.contains(seriesCurrentTime);

            // Each generator advances only when it is chosen, so base values come from one
            // continuous sequence wherever the anomalies fall.
            double value = isAnomaly
                    ? anomalousValueGenerator.nextValue()
                    : baseValueGenerator.nextValue();

            TimeSeriesPoint timeSeriesPoint = new TimeSeriesPoint(seriesCurrentTime, value);
            dataPoints.add(timeSeriesPoint);
            totalValue += value;
            values++;

            // The threshold is chosen by the same flag, so the high band appears exactly where the
            // value is anomalous.
            double thresholdValue = isAnomaly
                    ? highThresholdValueGenerator.nextValue()
                    : lowThresholdValueGenerator.nextValue();

            TimeSeriesPoint thresholdPoint = new TimeSeriesPoint(seriesCurrentTime, thresholdValue);
            thresholdPoints.add(thresholdPoint);

            if (isAnomaly) {
                anomalousPoints.add(timeSeriesPoint);
            }
        }

        // Takes the mean over every point, anomalies included, and falls back to zero if the loop
        // produced no points.
        double average = (values != 0) ? totalValue / values : 0;
        SingleSeries realDataSeries = new SingleSeries(seriesKey, dataPoints, average);

        // Writes the single summary row; the same average is also kept in realDataSeries.
        tableWriter.setFieldValue(FIELD_KEY, seriesKey);
        tableWriter.setFieldValue(FIELD_AVERAGE_VALUE, average);
        tableWriter.commit();

        // The timer measures only the loop that writes the time-series rows.
        DebuggingTimer timer = new DebuggingTimer();

        timer.start();

        // Write the real data
        for (TimeSeriesPoint point : realDataSeries.getPoints()) {
            // Values are given in the order the fields were added: key, time, value.
            timeSeriesWriter.setFieldValues(new Object[]{
                    realDataSeries.getKey(),
                    point.getEpochMillis(),
                    point.getValue()
            });
            timeSeriesWriter.commit();
        }

        timer.stop();
        LOGGER.info("Time to write time series: {}", timer.getFormattedTime());

        timer.reset();

        LOGGER.info("Time to write time summary: {}", timer.getFormattedTime());

        // The threshold and anomaly lists skip the recordsets and reach parseResults through the
        // Result.
        return new Result(timeSeriesRecordset, tableRecordset, thresholdPoints, anomalousPoints);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Result results) {
        // A null result yields an empty list, and no parse is attempted.
        if (results == null) {
            return new ArrayList<>();
        }

        // Time, value and key name the time-series columns, and the table chart uses the average
        // column. Both value and average are shown with the "bytes" display schema.
        RestReportRecordsetParser restReportRecordsetParser = new RestReportRecordsetParser.Builder(FIELD_TIME, FIELD_VALUE, FIELD_KEY)
                .tableChartByField(FIELD_AVERAGE_VALUE)
                .addFieldDisplaySchema(FIELD_VALUE, "bytes")
                .addFieldDisplaySchema(FIELD_AVERAGE_VALUE, "bytes")
                .build();

        DebuggingTimer timer = new DebuggingTimer();
        timer.start();

        // The finally block logs the parse time even when parsing throws.
        try {
            List<AggregationResultsResource> resources = restReportRecordsetParser.parse(results.timeSeries,
                    results.table);

            // One list is built and the same instance is set on every resource, so all resources
            // share the threshold and anomaly series.
            List<AggregationResultsResource.SupplementalSeries> supplementalSeries =
                    Arrays.asList(
                            toSupplementalSeries("Threshold", AggregationResultsResource.SupplementalSeriesType.THRESHOLD,
                                    results.threshold),
                            toSupplementalSeries("Anomalies", AggregationResultsResource.SupplementalSeriesType.ANOMALIES,
                                    results.anomalies));

            for (AggregationResultsResource resource : resources) {
                resource.setAdditionalSeries(supplementalSeries);
            }

            return resources;
        } finally {
            timer.stop();
            LOGGER.info("Time parsing result: {}", timer.getFormattedTime());
        }
    }

    /**
     * Passes each argument to checkNull, then converts the points to (epoch millis, value) pairs
     * in list order.
     */
    private static AggregationResultsResource.SupplementalSeries toSupplementalSeries(String label, AggregationResultsResource.SupplementalSeriesType type, List<TimeSeriesPoint> points) {
        ValidationUtils.checkNull(label);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(points);

        List<Pair<Long, Number>> series = new ArrayList<>();

        for (TimeSeriesPoint point : points) {
            series.add(new ImmutablePair<>(point.getEpochMillis(), point.getValue()));
        }

        return new AggregationResultsResource.SupplementalSeries(label, type, series);
    }

    /**
     * execute runs to completion without any cancellation check, so this method has nothing to
     * stop.
     */
    @Override
    protected void cancel() {
    }

    /**
     * Carries execute's output to parseResults. The constructor is private, so only this report
     * creates instances, and parseResults reads the fields directly.
     */
    public static class Result {
        private final Recordset timeSeries;
        private final Recordset table;
        private final List<TimeSeriesPoint> threshold;
        private final List<TimeSeriesPoint> anomalies;

        private Result(Recordset timeSeries,
                       Recordset table,
                       List<TimeSeriesPoint> threshold,
                       List<TimeSeriesPoint> anomalies) {
            ValidationUtils.checkNull(timeSeries);
            ValidationUtils.checkNull(table);
            ValidationUtils.checkNull(threshold);
            ValidationUtils.checkNull(anomalies);

            this.timeSeries = timeSeries;
            this.table = table;
            this.threshold = threshold;
            this.anomalies = anomalies;
        }
    }

    /**
     * Holds one keyed series together with its precomputed average, and instances order by average
     * in ascending order.
     */
    private static class SingleSeries implements Comparable<SingleSeries> {
        private final String key;
        private final List<TimeSeriesPoint> points;
        private final double average;

        public SingleSeries(String key, List<TimeSeriesPoint> points, double average) {
            ValidationUtils.checkNull(key);
            ValidationUtils.checkNull(points);

            this.key = key;
            this.points = points;
            this.average = average;
        }

        public String getKey() {
            return key;
        }

        public List<TimeSeriesPoint> getPoints() {
            return points;
        }

        public double getAverage() {
            return average;
        }

        @Override
        public int compareTo(SingleSeries otherSeries) {
            return Double.compare(average, otherSeries.average);
        }
    }

    /**
     * Holds a single sample, and instances order by timestamp.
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
            return Long.compare(epochMillis, otherPoint.epochMillis);
        }
    }

    /**
     * Seeded source of uniform doubles between minValue and maxValue.
     */
    private static class ValueGenerator {
        private final Random random;
        private final long minValue;
        private final long maxValue;

        private ValueGenerator(long seed, long minValue, long maxValue) {
            // Equal bounds are allowed and make every value equal to minValue.
            if (minValue > maxValue) {
                throw new IllegalArgumentException("minValue cannot be larger than maxValue");
            }

            this.random = new Random(seed);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public double nextValue() {
            // nextDouble lies in [0, 1), so the result lies in [minValue, maxValue); for bounds 10
            // and 20, a draw of 0.5 gives 15.
            return minValue + (random.nextDouble() * (maxValue - minValue));
        }
    }
}
