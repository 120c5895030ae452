/*
 * Produces synthetic report data. After an optional delay that cancel() or an interrupt can cut
 * short, execute builds a time-series recordset and a table recordset from a random generator
 * seeded with the start time, and parseResults turns them into aggregation resources.
 * obtainOptions reads chart mode, delays and row count from the query parameters, and both execute
 * and parseResults call it. At most the first ten rows become series, with one point per minute in
 * time-series mode, and are written ordered by descending average; the remaining rows appear only
 * in the table. DatasetValueGenerator narrows its value range after every row, so later rows get
 * smaller values.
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The result pairs the time-series recordset (first) with the table recordset (second); execute
 * returns null instead of a pair when cancelled.
 */
public class TestDataReport extends AbstractTypedRestReport<Pair<Recordset, Recordset>> {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String FIELD_KEY = "Key";
    private static final String FIELD_TIME = "Time";
    private static final String FIELD_VALUE = "Value";
    private static final String FIELD_AVERAGE_VALUE = "AverageValue";
    private static final String FIELD_PREFIX_COLUMN = "Col";
    /**
     * Set by cancel() and by an interrupt, and polled once a second by the delay loop in execute;
     * volatile makes a write from another thread visible to that loop.
     */
    private volatile boolean cancelled = false;

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // The three test parameters feed obtainOptions: execution delay, row count and
        // cancellation delay.
        return CollectionUtils.toImmutableSet(
            QueryParameterType.START_DATE,
            QueryParameterType.END_DATE,
            QueryParameterType.EXECUTION_TYPE,

            QueryParameterType.TEST_EXECUTION_DELAY_PARAMETER,
            QueryParameterType.TEST_ROW_COUNT_PARAMETER,
            QueryParameterType.TEST_CANCELLATION_DELAY_PARAMETER
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return Collections.<ParameterValidator>singletonList(new TimeRangeValidator());
    }

    @Override
    protected Pair<Recordset, Recordset> execute() {
        // If the end is not after the start, the point loop never runs and every series has no
        // points and an average of 0.
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);

        Options options = obtainOptions();

        int totalSecondsDelay = options.getExecutionDelaySeconds();
        int cancellationDelaySeconds = options.getCancellationDelaySeconds();
        // Sleeps in one-second steps so a cancel is noticed within about a second; a delay of 3
        // checks the flag three times before any data is built. An interrupt is treated as a
        // cancel.
        while (totalSecondsDelay > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                cancelled = true;
            }
            if (cancelled) {
                // After a cancel the method stays blocked for cancellationDelaySeconds more. An
                // interrupt during that sleep is swallowed and null is still returned, which
                // parseResults turns into an empty list.
                if (cancellationDelaySeconds > 0) {
                    try {
                        Thread.sleep(cancellationDelaySeconds * 1000);
                    } catch (InterruptedException e1) {
                        //Ignore
                    }
                }
                return null;
            } else {
                totalSecondsDelay--;
            }
        }


        // Field order Key, Time, Value matters because setFieldValues below passes the values in
        // that order.
        Recordset timeSeriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        timeSeriesRecordset.addField(new FieldDef(FIELD_KEY, "string"));
        timeSeriesRecordset.addField(new FieldDef(FIELD_TIME, "long"));
        timeSeriesRecordset.addField(new FieldDef(FIELD_VALUE, "double"));

        Recordset tableRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        tableRecordset.addField(new FieldDef(FIELD_KEY, "string"));
        tableRecordset.addField(new FieldDef(FIELD_AVERAGE_VALUE, "double"));
        // Always five extra columns, named Col1 to Col5.
        long columnCount = options.getExtraColumnsCount();
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            tableRecordset.addField(new FieldDef(FIELD_PREFIX_COLUMN + (columnIndex + 1), "string"));
        }

        // With a row count of 4, rows Key0 to Key3 are all series; with 25, Key0 to Key9 are
        // series and Key10 to Key24 are table-only.
        final int seriesCount = Math.min(10, options.getRowCount());

        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        long timeInterval = Duration.ofMinutes(1).toMillis();

        int maxRowCount = options.getRowCount();
        // Seeding with startTime makes the values repeat for the same start date; the range starts
        // at the row count and drops by one per row.
        DatasetValueGenerator datasetValueGenerator =
            new DatasetValueGenerator(startTime, maxRowCount);

        RecordWriter timeSeriesWriter = timeSeriesRecordset.createAppender();
        RecordWriter tableWriter = tableRecordset.createAppender();

        List<SingleSeries> allSeries = new ArrayList<SingleSeries>(seriesCount);
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            String seriesKey = createKey(seriesIndex);
            // In time-series mode this drawn value is replaced by the mean of the series points.
            double average = datasetValueGenerator.generateAverage();

            if (options.isTimeSeries()) {
                double totalValue = 0d;
                int values = 0;
                List<TimeSeriesPoint> points = new ArrayList<TimeSeriesPoint>();
                // One point per minute from start up to but not including end: a five-minute range
                // gives five points, all drawn at the same range because decrement runs only once
                // per row.
                for (long seriesCurrentTime = startTime; seriesCurrentTime < endTime; seriesCurrentTime += timeInterval) {
                    final double value = datasetValueGenerator.generatePoint();
                    points.add(new TimeSeriesPoint(seriesCurrentTime, value));
                    totalValue += value;
                    values++;
                }
                // A series with no points gets average 0 rather than a division by zero.
                average = values != 0 ? totalValue / values : 0d;
                allSeries.add(new SingleSeries(seriesKey,
                    points, average));
            }

            // Series rows go into the table in generation order, not in the sorted order used for
            // the time-series recordset.
            tableWriter.setFieldValue(FIELD_KEY, seriesKey);
            tableWriter.setFieldValue(FIELD_AVERAGE_VALUE, average);
            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                // Cell text joins the digits with no separator: column index 1 on series 3 gives
                // "Extra13".
                tableWriter.setFieldValue(FIELD_PREFIX_COLUMN + (columnIndex + 1), "Extra" + columnIndex + seriesIndex);
            }
            tableWriter.commit();

            // Runs once per row, lowering the range the next row's values are drawn from.
            datasetValueGenerator.decrement();
        }

        // Write the series ordered by descending average
        allSeries.sort(Comparator.reverseOrder());

        DebuggingTimer timer = new DebuggingTimer();
        timer.start();
        // The sort used Comparator.reverseOrder over SingleSeries.compareTo, so the series with
        // the highest average is written first. In aggregation mode the list is empty and this
        // recordset keeps its fields but gets no rows.
        for (SingleSeries singleSeries : allSeries) {
            List<TimeSeriesPoint> points = singleSeries.getPoints();
            for (TimeSeriesPoint point : points) {
                // Values are given in field order Key, Time, Value.
                timeSeriesWriter.setFieldValues(singleSeries.getKey(),
                    point.getEpochMillis(), point.getValue());
                timeSeriesWriter.commit();
            }
        }
        timer.stop();
        LOGGER.info("Time to write time series: {}", timer.getFormattedTime());

        long rowCount = options.getRowCount();

        timer.reset();
        timer.start();
        // Key numbering continues after the series, so keys stay unique across the table; these
        // rows have no time-series points.
        for (long rowIndex = seriesCount; rowIndex < rowCount; rowIndex++) {
            double average = datasetValueGenerator.generateAverage();

            tableWriter.setFieldValue(FIELD_KEY, createKey(rowIndex));
            tableWriter.setFieldValue(FIELD_AVERAGE_VALUE, average);
            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                // Column index 2 on row 13 gives "Extra213".
                tableWriter.setFieldValue(FIELD_PREFIX_COLUMN + (columnIndex + 1), "Extra" + columnIndex + rowIndex);
            }
            tableWriter.commit();

            // With row count N the last row is drawn at range 1 and leaves it at 0, so no row
            // reaches the generator's zero-range exception.
            datasetValueGenerator.decrement();
        }
        timer.stop();
        LOGGER.info("Time to write time summary: {}", timer.getFormattedTime());

        // Both recordsets are returned even in aggregation mode; parseResults decides whether the
        // first one is used.
        return new ImmutablePair<Recordset, Recordset>(timeSeriesRecordset, tableRecordset);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Pair<Recordset, Recordset> results) {
        // A cancelled execute returned null, which is reported as an empty result list.
        if (results == null) {
            return new ArrayList<AggregationResultsResource>();
        }
        // The mode is read again from the parameter values, not from the recordsets. In
        // aggregation mode the empty time-series recordset is passed as null.
        Options options = obtainOptions();
        // The parser is told which fields hold time, value and series key, charts the table by
        // AverageValue, and shows both numeric fields in bps.
        RestReportRecordsetParser restReportRecordsetParser = new RestReportRecordsetParser.Builder(FIELD_TIME, FIELD_VALUE, FIELD_KEY)
            .tableChartByField(FIELD_AVERAGE_VALUE)
            .addFieldDisplaySchema(FIELD_VALUE, "bps")
            .addFieldDisplaySchema(FIELD_AVERAGE_VALUE, "bps")
            .build();

        DebuggingTimer timer = new DebuggingTimer();
        timer.start();
        try {
            if (options.isTimeSeries()) {
                return restReportRecordsetParser.parse(results.getFirst(), results.getSecond());
            } else {
                return restReportRecordsetParser.parse(null, results.getSecond());
            }
        } finally {
            // The parse time is logged even when parse throws.
            timer.stop();
            LOGGER.info("Time parsing result: {}", timer.getFormattedTime());
        }
    }

    @Override
    protected void cancel() {
        // Only sets the flag. execute notices it at its next one-second check, and the flag has no
        // effect once the delay loop has ended.
        cancelled = true;
    }

    /**
     * Takes Number so int series indexes and long row indexes share one format: 3 gives "Key3".
     */
    private static String createKey(Number seriesIndex) {
        ValidationUtils.checkNull(seriesIndex);
        return "Key" + seriesIndex;
    }

    /**
     * Missing or negative delays become 0, while the row count is passed on as given.
     */
    private Options obtainOptions() {
        ChartType chartType = getValue(QueryParameterType.EXECUTION_TYPE);
        Integer delaySeconds = getValue(QueryParameterType.TEST_EXECUTION_DELAY_PARAMETER);
        Integer rowCount = getValue(QueryParameterType.TEST_ROW_COUNT_PARAMETER);
        Integer cancelDelaySeconds = getValue(QueryParameterType.TEST_CANCELLATION_DELAY_PARAMETER);

        // Only TIME_SERIES turns on time-series mode; AGGREGATION or a missing value yields table
        // data only.
        boolean isTimeSeries = ChartType.TIME_SERIES.equals(chartType);
        int executionDelaySeconds = delaySeconds != null && delaySeconds >= 0 ? delaySeconds : 0;
        int cancellationDelaySeconds = cancelDelaySeconds != null && cancelDelaySeconds >= 0 ? cancelDelaySeconds : 0;

        return new Options(isTimeSeries, executionDelaySeconds, rowCount, cancellationDelaySeconds);
    }

    /**
     * Holds the parsed test parameters for one obtainOptions call; the extra column count is fixed
     * rather than read from a parameter.
     */
    private static class Options {
        private final int rowCount;
        private final long extraColumnsCount = 5;
        private final boolean isTimeSeries;
        private final int executionDelaySeconds;
        private final int cancellationDelaySeconds;

        public Options(boolean isTimeSeries, int executionDelaySeconds, int rowCount, int cancellationDelaySeconds) {
            this.rowCount = rowCount;
            this.isTimeSeries = isTimeSeries;
            this.executionDelaySeconds = executionDelaySeconds;
            this.cancellationDelaySeconds = cancellationDelaySeconds;
        }

        public int getRowCount() {
            return rowCount;
        }

        public long getExtraColumnsCount() {
            return extraColumnsCount;
        }

        public boolean isTimeSeries() {
            return isTimeSeries;
        }

        public int getExecutionDelaySeconds() {
            return executionDelaySeconds;
        }

        public int getCancellationDelaySeconds() {
            return cancellationDelaySeconds;
        }
    }

    /**
     * Natural order is ascending average, so reverseOrder in execute puts the largest average
     * first. The key plays no part, so equal averages compare as equal.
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
        public int compareTo(SingleSeries o) {
            return Double.compare(average, o.average);
        }
    }

    /**
     * Orders points by timestamp.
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
        public int compareTo(TimeSeriesPoint o) {
            return Long.compare(epochMillis, o.epochMillis);
        }
    }

    /**
     * Produces values that fall as rows advance. For each of the first ten rows the value lies
     * between 1.3^(10-d)·r and 1.3^(9-d)·(r+1), where d is the number of decrements made and r is
     * the current range; after that it is r plus a fraction below 1.
     */
    private static class DatasetValueGenerator {
        private final Random random;
        /**
         * Starts at the row count and drops by one per row; generatePoint refuses 0 and decrement
         * refuses anything below 0.
         */
        private int currentRange;
        /**
         * Chooses between the scaled formula (before ten decrements) and the plain one.
         */
        private int decrementedCount = 0;

        private DatasetValueGenerator(long seed, int totalRangeCount) {
            random = new Random(seed);
            currentRange = totalRangeCount;
        }

        public double generatePoint() {
            if (currentRange == 0) {
                throw new IllegalArgumentException("Cannot generate a random number, no more ranges available");
            }

            // With range 3 and no decrements, the current floor is 1.3^10·3 ≈ 41.36 and the
            // previous floor is 1.3^9·4 ≈ 42.42, so the value falls between 41.36 and 42.42. With
            // range 100 the previous floor (1071.05) is below the current one (1378.58), so the
            // offset is negative and the value still lies between the two.
            if (decrementedCount < 10) {
                double previousFloorValue = Math.pow(1.3d, 10 - decrementedCount - 1) * (currentRange + 1);
                double currentFloorValue = Math.pow(1.3d, 10 - decrementedCount) * (currentRange);
                double offsetValue = (previousFloorValue - currentFloorValue) * random.nextDouble();
                return currentFloorValue + offsetValue;
            } else {
                // After ten decrements, range 7 gives a value from 7 up to just below 8.
                return currentRange + random.nextDouble();
            }
        }

        public double generateAverage() {
            // Draws from the same range as generatePoint and advances the same random sequence.
            return generatePoint();
        }

        /**
         * Both counters change before the check, so a decrement that throws still leaves the range
         * at -1.
         */
        public void decrement() {
            currentRange--;
            decrementedCount++;
            if (currentRange < 0) {
                throw new IllegalArgumentException("Decremented below supported value");
            }
        }
    }
}
