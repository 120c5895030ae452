/*
 * Generates eight weeks of synthetic one-minute time series data and writes each week to its own
 * CSV file. main walks forward week by week from a fixed local midnight. WeekGenerator splits each
 * week into seven 24-hour spans, and each DayGenerator splits its span into five segments. Each
 * segment is filled by a Generator that emits one Point per minute. The noisy generators wrap a
 * plain constant or linear generator in AugmentedGenerator, which rewrites each value through a
 * ValueAugmenter. All generators and their Random sources are built once and reused for every
 * week.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.io.CsvWriter;
import com.melritix.commons.monitor.Timer;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeSeriesDataGeneratorMain {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Spacing between consecutive points, 60000 ms; every generator steps by it, so a 24-hour span
     * yields 1440 points.
     */
    private static final long POINT_INTERVAL = Duration.ofMinutes(1).toMillis();

    public static void main(String[] args) throws Exception {
        final LocalDate localDate = LocalDate.of(2019, 9, 29);
        final LocalTime localTime = LocalTime.MIN;
        final ZoneId zoneId = ZoneId.systemDefault();
        // Midnight is taken in the system default zone, so the epoch millis depend on the
        // machine's time zone. Later weeks and days advance by fixed millisecond spans rather than
        // calendar days, so after a daylight-saving change they no longer start at local midnight.
        final ZonedDateTime startZonedDateTime = ZonedDateTime.of(localDate, localTime, zoneId);
        final long startEpochMillis = startZonedDateTime.toInstant().toEpochMilli();

        final long weekMillis = Duration.ofDays(7).toMillis();
        long currentEpochMillis = startEpochMillis;

        final WeekGenerator weekGenerator = new WeekGenerator();

        // timer runs from before generation until after writing, while creationTimer covers only
        // generation, so the final "Wrote" duration includes creation time.
        final Timer timer = new Timer();
        final Timer creationTimer = new Timer();
        long totalPoints = 0;

        int csvIndex = 0;
        // Eight weeks of 10080 points each (7 x 1440) give 80640 points in total, written to
        // ssh0.csv through ssh7.csv.
        for (int weekIndex = 0; weekIndex < 8; ++weekIndex) {
            LOGGER.info("Starting generation for {}", currentEpochMillis);

            timer.start();
            creationTimer.start();
            List<Point> points = weekGenerator.generate(currentEpochMillis);
            creationTimer.stop();
            LOGGER.info("Generated points for {}", currentEpochMillis);

            // The output directory is fixed and must already exist, or FileOutputStream throws; an
            // existing file with the same name is truncated.
            File csvFile = new File("C:\\Users\\jdoe\\Documents\\fake_data", "ssh" + csvIndex++ + ".csv");
            LOGGER.info("Started writing {}", csvFile);
            // OutputStreamWriter is given no charset, so it uses the platform default encoding.
            try (FileOutputStream fos = new FileOutputStream(csvFile);
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 OutputStreamWriter osw = new OutputStreamWriter(bos)) {
                CsvWriter csvWriter = new CsvWriter(osw);

                // Each row has three fields: the constant series name "ssh", epoch milliseconds
                // and the integer value, in the time order the generators produced.
                for (Point point : points) {
                    csvWriter.writeField("ssh");
                    csvWriter.writeField(String.valueOf(point.getTimeMillis()));
                    csvWriter.writeField(String.valueOf(point.getValue()));
                    csvWriter.endRecord();
                }

                csvWriter.close();
            }

            timer.stop();
            LOGGER.info("Finished writing {} with {} points", csvFile, points.size());
            totalPoints += points.size();

            currentEpochMillis += weekMillis;
        }

        LOGGER.info("Created {} points in {}", totalPoints, Duration.ofNanos(creationTimer.getTotalTimeNanos()));
        LOGGER.info("Wrote {} points in {}", totalPoints, Duration.ofNanos(timer.getTotalTimeNanos()));
    }

    /**
     * Each DayGenerator has base 200 and its own plateau: Tuesday to Thursday peak at 1000, Monday
     * at 900, Friday at 800 and Sunday at 250, while Saturday stays flat at 200.
     */
    public static class WeekGenerator {

        private final DayGenerator sundayGenerator = new DayGenerator(200, 250);
        private final DayGenerator mondayGenerator = new DayGenerator(200, 900);
        private final DayGenerator tuesdayGenerator = new DayGenerator(200, 1000);
        private final DayGenerator wednesdayGenerator = new DayGenerator(200, 1000);
        private final DayGenerator thursdayGenerator = new DayGenerator(200, 1000);
        private final DayGenerator fridayGenerator = new DayGenerator(200, 800);
        private final DayGenerator saturdayGenerator = new DayGenerator(200, 200);

        /**
         * List position decides which profile covers which 24-hour offset from the start time,
         * with index 0 covering the first day. The names match the days only if the start falls on
         * a Sunday.
         */
        private final List<DayGenerator> dayGenerators = Arrays.asList(sundayGenerator, mondayGenerator, tuesdayGenerator, wednesdayGenerator, thursdayGenerator, fridayGenerator, saturdayGenerator);

        public List<Point> generate(long startTimeMillis) {
            long dayDurationMillis = Duration.ofDays(1).toMillis();

            List<Point> points = new ArrayList<>();

            long dayStartTimeMillis = startTimeMillis;
            // Days are appended in order, so the returned list stays sorted by time.
            for (DayGenerator dayGenerator : dayGenerators) {
                points.addAll(dayGenerator.generate(dayStartTimeMillis));
                dayStartTimeMillis += dayDurationMillis;
            }

            return points;
        }
    }

    /**
     * Shapes one day as base, ramp up, plateau, ramp down, then base again; both base segments use
     * the same baseGenerator.
     */
    public static class DayGenerator {


        private final Generator baseGenerator;

        private final Generator risingGenerator;

        private final Generator plateauGenerator;

        private final Generator fallingGenerator;

        public DayGenerator(long baseValue, long plateauValue) {
            // With base 200 the noise margin is 20, so base values land in 181..219.
            this.baseGenerator = new NoisyConstantGenerator(baseValue, (long) (baseValue * 0.1));
            // Plateau noise is sized from plateauValue, matching the 10% noise of the ramps: with
            // plateau 1000 the margin is 100.
            this.plateauGenerator = new NoisyConstantGenerator(plateauValue, (long) (plateauValue * 0.1));
            // With plateau 250 the rise step is 50/60 = 0 after integer division, so Sunday's ramp
            // stays at 200 before noise.
            this.risingGenerator = new NoisyLinearGenerator(baseValue, plateauValue, 0.1);
            this.fallingGenerator = new NoisyLinearGenerator(plateauValue, baseValue, 0.1);
        }

        public List<Point> generate(long startTimeMillis) {
            List<Point> points = new ArrayList<>();

            // Segments are contiguous half-open ranges, so no timestamp is emitted twice at a
            // boundary.
            List<Triple<Long, Long, Generator>> composedGenerators = segmentTimesAndGenerators(startTimeMillis);
            for (Triple<Long, Long, Generator> composedGenerator : composedGenerators) {
                List<Point> generatedPoints = composedGenerator.getThird().generate(composedGenerator.getFirst(), composedGenerator.getSecond());
                points.addAll(generatedPoints);
            }

            return points;
        }

        // Day shape: base until 09:00, rise for 1h, plateau until 18:00, fall for 2h, then base again.
        private List<Triple<Long, Long, Generator>> segmentTimesAndGenerators(long startTimeMillis) {
            List<Triple<Long, Long, Generator>> composedGenerators = new ArrayList<>();

            // Segment point counts are 540 base, 60 rising, 480 plateau, 120 falling and 240 base,
            // 1440 in total.
            long risingStart = startTimeMillis + Duration.ofHours(9).toMillis();
            long risingEnd = risingStart + Duration.ofHours(1).toMillis();
            long fallingStart = startTimeMillis + Duration.ofHours(18).toMillis();
            long fallingEnd = fallingStart + Duration.ofHours(2).toMillis();
            long endOfDay = startTimeMillis + Duration.ofHours(24).toMillis();

            composedGenerators.add(new ImmutableTriple<>(startTimeMillis, risingStart, baseGenerator));
            composedGenerators.add(new ImmutableTriple<>(risingStart, risingEnd, risingGenerator));
            composedGenerators.add(new ImmutableTriple<>(risingEnd, fallingStart, plateauGenerator));
            composedGenerators.add(new ImmutableTriple<>(fallingStart, fallingEnd, fallingGenerator));
            composedGenerators.add(new ImmutableTriple<>(fallingEnd, endOfDay, baseGenerator));

            return composedGenerators;
        }
    }

    /**
     * Emits a constant value with a random offset strictly inside plus or minus maxAddedValue.
     */
    public static class NoisyConstantGenerator implements Generator {

        private final AugmentedGenerator generator;

        public NoisyConstantGenerator(long value, long maxAddedValue) {
            this.generator = new AugmentedGenerator(new ConstantValueGenerator(value), new RandomAddedValueAugmenter(maxAddedValue));
        }

        @Override
        public List<Point> generate(long startTimeMillis, long endTimeMillis) {
            return generator.generate(startTimeMillis, endTimeMillis);
        }
    }

    /**
     * Emits a linear ramp in which each point is shifted by random noise sized as a fraction of
     * that point's own value.
     */
    public static class NoisyLinearGenerator implements Generator {

        private final AugmentedGenerator generator;

        public NoisyLinearGenerator(long startValue, long endValue, double noise) {
            this.generator = new AugmentedGenerator(new LinearGenerator(startValue, endValue), new PercentageBasedAugmenter(noise));
        }

        @Override
        public List<Point> generate(long startTimeMillis, long endTimeMillis) {
            return generator.generate(startTimeMillis, endTimeMillis);

        }
    }

    public interface Generator {
        /**
         * Implementations here emit one point per POINT_INTERVAL over the half-open range from
         * start to end, in time order.
         */
        List<Point> generate(long startTimeMillis, long endTimeMillis);
    }

    @FunctionalInterface
    interface ValueAugmenter {
        long augment(long value);
    }

    private static class RandomAddedValueAugmenter implements ValueAugmenter {

        private final Random random = new Random();

        private final long maxAddedValue;

        private RandomAddedValueAugmenter(long maxAddedValue) {
            this.maxAddedValue = maxAddedValue;
        }

        @Override
        public long augment(long value) {
            // The remainder keeps the sign of nextInt, so the added amount lies between
            // -(maxAddedValue-1) and maxAddedValue-1.
            return value + random.nextInt() % maxAddedValue;
        }
    }

    private static class PercentageBasedAugmenter implements ValueAugmenter {

        private final Random random = new Random();

        private final double percentage;

        private PercentageBasedAugmenter(double percentage) {
            this.percentage = percentage;
        }

        @Override
        public long augment(long value) {
            // The margin scales with the input: value 967 with 0.1 gives margin 96, so the result
            // lies in 872..1062.
            long noiseMargin = (long) (value * percentage);
            return value + random.nextInt() % noiseMargin;
        }
    }


    /**
     * Delegates to the wrapped generator, then replaces each point with a new Point that keeps the
     * timestamp and carries the augmented value, so time order is kept.
     */
    public static class AugmentedGenerator implements Generator {

        private final Generator generator;
        private final ValueAugmenter valueAugmenter;

        public AugmentedGenerator(Generator generator, ValueAugmenter valueAugmenter) {
            ValidationUtils.checkNull(generator);
            ValidationUtils.checkNull(valueAugmenter);

            this.generator = generator;
            this.valueAugmenter = valueAugmenter;
        }

        @Override
        public List<Point> generate(long startTimeMillis, long endTimeMillis) {
            return generator.generate(startTimeMillis, endTimeMillis).stream()
                    .map(this::augment)
                    .collect(Collectors.toList());
        }

        private Point augment(Point point) {
            // Null points pass through unchanged instead of reaching the augmenter.
            if (point == null) {
                return null;
            }

            long augmentedValue = valueAugmenter.augment(point.getValue());
            return new Point(point.getTimeMillis(), augmentedValue);
        }
    }

    public static class ConstantValueGenerator implements Generator {

        private final long value;

        public ConstantValueGenerator(long value) {
            this.value = value;
        }

        @Override
        public List<Point> generate(long startTimeMillis, long endTimeMillis) {
            final long periodMillis = POINT_INTERVAL;
            List<Point> generatedPoints = new ArrayList<>();

            for (long currentTimeMillis = startTimeMillis; currentTimeMillis < endTimeMillis; currentTimeMillis += periodMillis) {
                generatedPoints.add(new Point(currentTimeMillis, generateNextValue()));
            }
            return generatedPoints;
        }

        private long generateNextValue() {
            return value;
        }
    }

    public static class LinearGenerator implements Generator {

        private final long startValue;

        private final long endValue;

        public LinearGenerator(long startValue, long endValue) {
            this.startValue = startValue;
            this.endValue = endValue;
        }

        @Override
        public List<Point> generate(long startTimeMillis, long endTimeMillis) {
            final long periodMillis = POINT_INTERVAL;
            List<Point> generatedPoints = new ArrayList<>();

            long durationMillis = endTimeMillis - startTimeMillis;
            // The step spreads the level difference over the segment's point count. Over 1 hour
            // from 200 to 1000 there are 60 points and a delta of 800/60 = 13, giving 200, 213 up
            // to 967. Over 2 hours from 1000 to 200 there are 120 points and a delta of -6,
            // truncated toward zero, giving 1000 down to 286.
            long points = durationMillis / periodMillis;
            long valueDelta = (endValue - startValue) / points;
            // A new NextValueGenerator is made on each call, so each call restarts at startValue
            // and every day gets the same ramp before noise.
            NextValueGenerator nextValueGenerator = new NextValueGenerator(valueDelta);

            for (long currentTimeMillis = startTimeMillis; currentTimeMillis < endTimeMillis; currentTimeMillis += periodMillis) {
                generatedPoints.add(new Point(currentTimeMillis, nextValueGenerator.generateNextValue()));
            }
            return generatedPoints;
        }

        /**
         * Being non-static, this class can read the enclosing startValue; it holds the running
         * value for a single generate call.
         */
        private class NextValueGenerator {

            final long deltaValue;
            long nextValue;

            private NextValueGenerator(long deltaValue) {
                this.deltaValue = deltaValue;
                this.nextValue = startValue;
            }

            long generateNextValue() {
                long currentValue = nextValue;
                nextValue += deltaValue;
                return currentValue;
            }
        }
    }

    /**
     * An immutable pair of epoch milliseconds and an integer value.
     */
    public static class Point {

        private final long timeMillis;

        private final long value;

        public Point(long timeMillis, long value) {
            this.timeMillis = timeMillis;
            this.value = value;
        }

        public long getTimeMillis() {
            return timeMillis;
        }

        public long getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Yields "time,value"; main builds its CSV rows through CsvWriter rather than this
            // method.
            return timeMillis + "," + value;
        }
    }
}
