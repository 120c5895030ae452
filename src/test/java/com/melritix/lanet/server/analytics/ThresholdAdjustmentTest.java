/*
 * Checks that adjustSeries, given a start of 1.5 days and an end of 3 days, keeps no point earlier
 * than the start.
 */
package com.melritix.lanet.server.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ThresholdAdjustmentTest {

    private static final long DAY = Duration.ofDays(1).toMillis();

    @Test
    void gapPointsBeforeTheStartAreDropped() {
        // Two points, at time 0 with value 5 and at day 3 with value 7, leave a gap over days 1
        // and 2.
        List<Pair<Long, Number>> series = Arrays.asList(new ImmutablePair<>(0L, 5), new ImmutablePair<>(3 * DAY, 7));

        List<Pair<Long, Number>> adjusted = ThresholdAdjustment.adjustSeries(DAY + DAY / 2, 3 * DAY, series);

        // Expected times are 1.5, 2 and 3 days. The input point at 0 is gone, and the day 2 point,
        // absent from the input, appears.
        assertEquals(Arrays.asList(DAY + DAY / 2, 2 * DAY, 3 * DAY),
                adjusted.stream().map(Pair::getFirst).collect(Collectors.toList()));
    }
}
