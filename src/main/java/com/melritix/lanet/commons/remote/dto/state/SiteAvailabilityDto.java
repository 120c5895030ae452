/*
 * Builds a per-site availability report over a time window from series of data points, and can
 * merge another report into this one. The constructor copies each site's series into a
 * SiteAvailabilityMapEntry and computes its availability with
 * calculateAvailabilityPercentageFromSeries. merge edits this object's entries in place, splicing
 * the other report's points into each shared site's series, then recomputes the average. startTime
 * and endTime are fixed at construction, and merge uses this object's endTime, not the other
 * report's.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SiteAvailabilityDto implements Serializable {

    private final long startTime;
    private final long endTime;
    /**
     * A HashMap built in the constructor and returned by the getter as is; merge adds entries to
     * it and changes existing ones.
     */
    private final Map<String, SiteAvailabilityMapEntry> siteToAvailabilityMap;

    public SiteAvailabilityDto(final long startTime, final long endTime, final Map<String, List<DataPointDto<Number, Number>>> siteToAvailabilitySeriesMap){
        ValidationUtils.checkNull(siteToAvailabilitySeriesMap);
        this.startTime = startTime;
        this.endTime = endTime;
        final Map<String, SiteAvailabilityMapEntry> siteToAvailabilityMap = new HashMap<>();
        for (final Map.Entry<String, List<DataPointDto<Number, Number>>> entry : siteToAvailabilitySeriesMap.entrySet()) {
            final String siteName = entry.getKey();
            final List<DataPointDto<Number, Number>> siteSeries = entry.getValue();
            // The average is computed from the caller's list before the entry copies it, so the
            // average and the stored series describe the same points.
            final double availabilityAvg = calculateAvailabilityPercentageFromSeries(siteSeries);
            siteToAvailabilityMap.put(siteName, new SiteAvailabilityMapEntry(siteName, siteSeries, availabilityAvg));
        }
        this.siteToAvailabilityMap = siteToAvailabilityMap;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Map<String, SiteAvailabilityMapEntry> getSiteToAvailabilityMap() {
        return siteToAvailabilityMap;
    }

    /**
     * Sites found only in other are added as other's own entry objects, shared between both
     * reports. Later merges into this report therefore also change that entry as other sees it.
     */
    public void merge(final SiteAvailabilityDto other){
        ValidationUtils.checkNull(other);
        for (final Map.Entry<String, SiteAvailabilityMapEntry> otherEntry : other.siteToAvailabilityMap.entrySet()) {
            final SiteAvailabilityMapEntry existingEntry = siteToAvailabilityMap.get(otherEntry.getKey());
            if (existingEntry != null) {
                final List<DataPointDto<Number, Number>> existingSeries = existingEntry.series;
                final List<DataPointDto<Number, Number>> otherSeries = otherEntry.getValue().getSeries();

                // With two or more points on each side, the first and last points are treated as
                // window edges. The existing last point and the other series' first and last
                // points are dropped, and the first point with the higher y is kept. A new final
                // point at this report's endTime then repeats the y of the last point after
                // sorting. For example, 3 existing points and 4 other points give 2 after removal,
                // 4 after adding the other's 2 inner points, and 5 with the end point.
                if (existingSeries.size() >= 2 && otherSeries.size() >= 2) {
                    final DataPointDto<Number, Number> existingFirst = existingSeries.get(0);
                    final DataPointDto<Number, Number> otherFirst = otherSeries.get(0);

                    // The old end point is removed before merging so it does not sit among the
                    // spliced points; a replacement is appended after sorting.
                    existingSeries.remove(existingSeries.size() - 1); //take off latest point right away
                    if (otherFirst.getY().doubleValue() > existingFirst.getY().doubleValue()) { //only replace if lower than other
                        existingSeries.remove(0); //take off first one
                        existingSeries.add(0, otherFirst); //add the other site's oldest point
                    }

                    for (int i = 1; i < otherSeries.size() - 1; i++) { //don't include first or last
                        existingSeries.add(otherSeries.get(i));
                    }
                    Collections.sort(existingSeries); //put back in numerical order
                    // The end point is appended after the sort, so it stays last regardless of how
                    // DataPointDto orders.
                    existingSeries.add(new DataPointDto<>(endTime, existingSeries.get(existingSeries.size() - 1).getY())); //add the last point for the end time
                } else {
                    // When either side has fewer than two points, the whole other series is
                    // appended with no trimming and then sorted, and no end point is added.
                    existingSeries.addAll(otherSeries);
                    Collections.sort(existingSeries); //put back in numerical order
                }
                // Recomputed from the merged series. The entry's list is the ArrayList made by its
                // own constructor, which is why it can be edited in place.
                existingEntry.availabilityAverage = calculateAvailabilityPercentageFromSeries(existingSeries);
            } else {
                siteToAvailabilityMap.put(otherEntry.getKey(), otherEntry.getValue());
            }
        }
    }

    /**
     * Calculates the availability percentage from a given series
     *
     * @param series The series to calculate from
     * @return The availability percentage as a fraction
     */
    static double calculateAvailabilityPercentageFromSeries(final List<DataPointDto<Number, Number>> series){
        ValidationUtils.checkNull(series);

        // An empty series gives 0, and a single point gives its y divided by 100, so a y of 100
        // yields 1.0.
        if (series.isEmpty()) {
            return 0d;
        } else if (series.size() == 1) {
            final DataPointDto<Number, Number> point = series.get(0);
            //return whatever the point said
            return point.getY().doubleValue() / 100d;
        } else {
            // Each interval between neighbouring points is classified by the y of its earlier
            // point. Exactly 0 adds to down time, exactly 100 adds to up time, and any other y is
            // left out of both sums. The last point's y is never read in this branch.
            long upTimeSum = 0L;
            long downTimeSum = 0L;
            for (int i = 1; i < series.size(); i++) {
                final DataPointDto<Number, Number> thisPoint = series.get(i);
                final DataPointDto<Number, Number> previousPoint = series.get(i - 1);
                final float lastPointY = previousPoint.getY().floatValue();
                final long timeDelta = thisPoint.getX().longValue() - previousPoint.getX().longValue();
                if (lastPointY == 0f) { //indicates down time
                    downTimeSum += timeDelta;
                } else if (lastPointY == 100f) { //indicates up time
                    upTimeSum += timeDelta;
                }
            }
            // For points (0,100), (30,0) and (40,100), up time is 30 and down time is 10, giving
            // 30 / 40 = 0.75. If no interval starts at exactly 0 or 100, both sums are 0 and the
            // division yields NaN.
            return (double) upTimeSum / (double) (upTimeSum + downTimeSum);
        }
    }

    /**
     * Per-site record of a series and its availability. availabilityAverage is not final because
     * merge rewrites it after changing the series.
     */
    public static final class SiteAvailabilityMapEntry implements Serializable {
        private final String siteName;
        private final List<DataPointDto<Number, Number>> series;
        private double availabilityAverage;

        private SiteAvailabilityMapEntry(final String siteName, final List<DataPointDto<Number, Number>> series, final double availabilityAverage) {
            ValidationUtils.checkAllNull(new Object[]{siteName, series});
            this.siteName = siteName;
            // The series is copied into a new ArrayList, so merge's in-place edits never reach the
            // list the constructor was given.
            this.series = new ArrayList<>(series);
            this.availabilityAverage = availabilityAverage;
        }

        public String getSiteName() {
            return siteName;
        }

        public List<DataPointDto<Number, Number>> getSeries() {
            return series;
        }

        public double getAvailabilityAverage() {
            return availabilityAverage;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final SiteAvailabilityMapEntry that = (SiteAvailabilityMapEntry) o;

            // Equality and the hash use all three fields, including the mutable average and
            // series, so both change when merge edits the entry.
            return (Double.compare(that.availabilityAverage, availabilityAverage) == 0)
                    && Objects.equals(siteName, that.siteName)
                    && Objects.equals(series, that.series);
        }

        @Override
        public int hashCode() {
            return Objects.hash(siteName, series, availabilityAverage);
        }
    }
}
