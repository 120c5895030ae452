package com.melritix.lanet.commons.core.chart.utils;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Aligns chart series so that they can be drawn together (stacked, or in a table of time periods):
 * every aligned series has a point at each x value (time stamp) found in any of the series.
 * <ul>
 * <li>{@link #addMissingDataPoints(List)} fills the samples a series is missing: the sampling
 * interval is the smallest gap between two points of any series, and where a series skips one or
 * more intervals a point with y = 0 is put at each skipped interval. The lists are changed in place
 * and sorted by x.</li>
 * <li>{@link #interpolate(List, List)} gives a series at each x value of all the series: a point of
 * the series keeps its y, an x between two of its points gets the linearly interpolated y, and an x
 * before its first or after its last point gets y = 0 (no data).</li>
 * </ul>
 */
public final class Interpolator {

    private Interpolator() {
    }

    /**
     * Fills each list's missing samples with y = 0 points, in place; see the class comment. Lists
     * are sorted by x. With fewer than two distinct x values there is no interval and only sorting
     * takes place.
     */
    public static void addMissingDataPoints(List<List<DataPointDto<Number, Number>>> lists) {
        ValidationUtils.checkNull(lists);

        long interval = Long.MAX_VALUE;
        for (List<DataPointDto<Number, Number>> list : lists) {
            Collections.sort(list);
            for (int i = 1; i < list.size(); i++) {
                final long gap = list.get(i).getX().longValue() - list.get(i - 1).getX().longValue();
                if (gap > 0 && gap < interval) {
                    interval = gap;
                }
            }
        }
        if (interval == Long.MAX_VALUE) {
            return;
        }

        for (List<DataPointDto<Number, Number>> list : lists) {
            final List<DataPointDto<Number, Number>> filled = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                final DataPointDto<Number, Number> point = list.get(i);
                if (i > 0) {
                    final long previousX = list.get(i - 1).getX().longValue();
                    // A gap of one interval is a sample in place; each further whole interval is a
                    // skipped sample.
                    for (long x = previousX + interval; x + interval <= point.getX().longValue(); x += interval) {
                        filled.add(new DataPointDto<Number, Number>(x, 0));
                    }
                }
                filled.add(point);
            }
            if (filled.size() != list.size()) {
                list.clear();
                list.addAll(filled);
            }
        }
    }

    /**
     * Returns the series at each x value of all the lists, in ascending x; see the class comment.
     * The given series is not changed; the returned points are new and carry no label.
     */
    public static List<DataPointDto<Number, Number>> interpolate(List<DataPointDto<Number, Number>> series,
                                                                 List<List<DataPointDto<Number, Number>>> lists) {
        ValidationUtils.checkNull(series);
        ValidationUtils.checkNull(lists);

        // All x values, each once, in ascending order; the first Number seen for an x is kept.
        final TreeMap<Double, Number> allX = new TreeMap<>();
        for (List<DataPointDto<Number, Number>> list : lists) {
            for (DataPointDto<Number, Number> point : list) {
                allX.putIfAbsent(point.getX().doubleValue(), point.getX());
            }
        }
        for (DataPointDto<Number, Number> point : series) {
            allX.putIfAbsent(point.getX().doubleValue(), point.getX());
        }

        // The series' own points by x; for a repeated x the last point wins.
        final TreeMap<Double, Number> own = new TreeMap<>();
        for (DataPointDto<Number, Number> point : series) {
            own.put(point.getX().doubleValue(), point.getY());
        }

        final List<DataPointDto<Number, Number>> result = new ArrayList<>(allX.size());
        for (Map.Entry<Double, Number> entry : allX.entrySet()) {
            final double x = entry.getKey();
            final Number y;
            final Number ownY = own.get(x);
            if (ownY != null) {
                y = ownY;
            } else {
                final Map.Entry<Double, Number> before = own.lowerEntry(x);
                final Map.Entry<Double, Number> after = own.higherEntry(x);
                if (before == null || after == null) {
                    y = 0;
                } else {
                    final double fraction = (x - before.getKey()) / (after.getKey() - before.getKey());
                    y = before.getValue().doubleValue() + fraction * (after.getValue().doubleValue() - before.getValue().doubleValue());
                }
            }
            result.add(new DataPointDto<Number, Number>(entry.getValue(), y));
        }
        return result;
    }

    /**
     * Aligns the lists to each other: list i of the result is list i of the input with its missing
     * samples filled and interpolated at every x value of all the lists. The input lists are not
     * changed.
     */
    public static List<List<DataPointDto<Number, Number>>> getInterpolatedLists(List<List<DataPointDto<Number, Number>>> lists) {
        ValidationUtils.checkNull(lists);

        final List<List<DataPointDto<Number, Number>>> copies = new ArrayList<>(lists.size());
        for (List<DataPointDto<Number, Number>> list : lists) {
            copies.add(new ArrayList<>(list));
        }
        addMissingDataPoints(copies);

        final List<List<DataPointDto<Number, Number>>> result = new ArrayList<>(copies.size());
        for (List<DataPointDto<Number, Number>> copy : copies) {
            result.add(interpolate(copy, copies));
        }
        return result;
    }
}
