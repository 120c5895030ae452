/*
 * Checks the three Interpolator entry points on small series, compared as "x=y" strings through
 * the xy helper.
 */
package com.melritix.lanet.commons.core.chart.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class InterpolatorTest {

    private static DataPointDto<Number, Number> point(long x, double y) {
        return new DataPointDto<Number, Number>(x, y);
    }

    /**
     * Turns points into strings such as "10=5.0", so whole series compare with a single
     * assertEquals.
     */
    private static List<String> xy(List<DataPointDto<Number, Number>> points) {
        List<String> result = new ArrayList<>();
        for (DataPointDto<Number, Number> point : points) {
            result.add(point.getX().longValue() + "=" + point.getY().doubleValue());
        }
        return result;
    }

    @Test
    void skippedSamplesAreFilledWithZero() {
        // The lists are ArrayList copies because addMissingDataPoints changes them in place, which
        // a fixed-size Arrays.asList list would not allow.
        List<DataPointDto<Number, Number>> a = new ArrayList<>(Arrays.asList(point(0, 5), point(10, 5), point(40, 5)));
        List<DataPointDto<Number, Number>> b = new ArrayList<>(Arrays.asList(point(20, 1)));

        Interpolator.addMissingDataPoints(Arrays.asList(a, b));

        // No series has x=30, yet a gains it with y 0: a's gap from 10 to 40 is filled at the
        // 10-step spacing of its own points. b, which has a single point, stays as it is.
        assertEquals(Arrays.asList("0=5.0", "10=5.0", "20=0.0", "30=0.0", "40=5.0"), xy(a));
        assertEquals(Arrays.asList("20=1.0"), xy(b));
    }

    @Test
    void seriesGetsAPointAtEveryTimeOfAllSeries() {
        List<DataPointDto<Number, Number>> a = Arrays.asList(point(0, 0), point(20, 10));
        List<DataPointDto<Number, Number>> b = Arrays.asList(point(10, 3), point(30, 3));

        // Between its points a series is interpolated; outside them it has no data (0).
        assertEquals(Arrays.asList("0=0.0", "10=5.0", "20=10.0", "30=0.0"), xy(Interpolator.interpolate(a, Arrays.asList(a, b))));
        assertEquals(Arrays.asList("0=0.0", "10=3.0", "20=3.0", "30=3.0"), xy(Interpolator.interpolate(b, Arrays.asList(a, b))));
    }

    @Test
    void interpolatedListsAreAlignedAndInInputOrder() {
        // a is deliberately out of x order.
        List<DataPointDto<Number, Number>> a = Arrays.asList(point(20, 2), point(0, 1));
        List<DataPointDto<Number, Number>> b = Arrays.asList(point(10, 7));

        List<List<DataPointDto<Number, Number>>> aligned = Interpolator.getInterpolatedLists(Arrays.asList(a, b));

        // The aligned list is sorted by x, and x=10 falls midway between a's 1 and 2, giving 1.5.
        assertEquals(Arrays.asList("0=1.0", "10=1.5", "20=2.0"), xy(aligned.get(0)));
        assertEquals(Arrays.asList("0=0.0", "10=7.0", "20=0.0"), xy(aligned.get(1)));
        // The input list keeps its original order, so getInterpolatedLists works on copies.
        assertEquals(Arrays.asList("20=2.0", "0=1.0"), xy(a));
    }
}
