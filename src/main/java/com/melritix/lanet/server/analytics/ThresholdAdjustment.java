/*
 * Fits a threshold series of (epoch millis, value) pairs, read in ascending time order, to a
 * window. Points before startMillis are collapsed into one point at startMillis that carries the
 * value of the last sample before it. interpolate() fills gaps longer than a day with null-valued
 * daily placeholders. A point at endMillis repeating the last value is added when the end falls
 * within a day after the last sample. An empty series is returned as the same list.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ThresholdAdjustment {
  private static final long THRESHOLD_BIN_MILLIS = Duration.ofDays(1).toMillis();

  public static List<Pair<Long, Number>> adjustSeries(long startMillis, long endMillis,
                                                      List<Pair<Long, Number>> series) {
    ValidationUtils.checkNull(series);
    if (startMillis > endMillis) {
      throw new IllegalArgumentException("Start time should be less than end time");
    }

    if (series.isEmpty()) {
      return series;
    }

    List<Pair<Long, Number>> mutableSeries = new ArrayList<>();

    int seriesStartIndex;
    long firstPointTimeMillis = series.get(0).getFirst();
    if (firstPointTimeMillis < startMillis) {
      // Example: with samples at times 0, 10 and 20 and a start of 15, the index found is 1, so
      // the first point becomes (15, value at 10).
      int sampleIndex = findSampleIndex(series, startMillis);
      Pair<Long, Number> adjustedFirst = new ImmutablePair<>(startMillis, series.get(sampleIndex).getSecond());
      mutableSeries.add(adjustedFirst);
      seriesStartIndex = sampleIndex;
    } else {
      mutableSeries.add(series.get(0));
      seriesStartIndex = 0;
    }

    // Interpolation starts at the sample whose value was carried to startMillis, so placeholders
    // are measured from that sample.
    final List<Pair<Long, Number>> interpolated = interpolate(series.subList(seriesStartIndex, series.size()));
    if (!interpolated.isEmpty()) {
      // Index 0 of the interpolated list is already represented by the first entry added above.
      // When the series was moved to startMillis, points before it are dropped and a point at
      // startMillis takes the place of the first entry.
      for (Pair<Long, Number> point : interpolated.subList(1, interpolated.size())) {
        // When the series already began at or after startMillis, every point is kept. Otherwise
        // only points after startMillis are added; placeholders before it are dropped, and a point
        // exactly at startMillis replaces the synthetic first point.
        if (firstPointTimeMillis >= startMillis || point.getFirst() > startMillis) {
          mutableSeries.add(point);
        } else if (point.getFirst() == startMillis) {
          mutableSeries.set(0, point);
        }
      }
    }

    // Add one more bin if end time falls within a day of the last point.

    final Pair<Long, Number> lastSeries = series.get(series.size() - 1);
    final Pair<Long, Number> lastSaved = mutableSeries.get(mutableSeries.size() - 1);

    // Example: if the last sample is 18 hours before endMillis, (endMillis, last value) is added;
    // if it is two days before, nothing is added. Checking the last saved point avoids a duplicate
    // point at endMillis.
    if (lastSeries.getFirst() < endMillis && (endMillis-lastSeries.getFirst()) <= THRESHOLD_BIN_MILLIS
            && lastSaved.getFirst() != endMillis) {
      mutableSeries.add(new ImmutablePair<>(endMillis, lastSeries.getSecond()));
    }

    return mutableSeries;
  }

  /**
   * Inserts a null-valued point every day after a sample whenever the next sample is more than a
   * day later. For example, samples at day 0 and day 3 gain placeholders at days 1 and 2, while a
   * gap of 1.5 days gains one at day 1.
   */
  static List<Pair<Long, Number>> interpolate(List<Pair<Long, Number>> series) {
    ValidationUtils.checkNull(series);

    if (series.isEmpty()) {
      return series;
    }

    List<Pair<Long, Number>> mutableSeries = new ArrayList<>();

    mutableSeries.add(series.get(0));

    for (int i = 1; i < series.size(); i++) {
      long thresholdTimeMillis = series.get(i).getFirst();
      long previousThresholdTimeMillis = series.get(i - 1).getFirst();
      if (thresholdTimeMillis - previousThresholdTimeMillis > THRESHOLD_BIN_MILLIS) {
        for (long missingTimeMillis = previousThresholdTimeMillis + THRESHOLD_BIN_MILLIS;
             missingTimeMillis < thresholdTimeMillis;
             missingTimeMillis += THRESHOLD_BIN_MILLIS) {
          mutableSeries.add(ImmutablePair.makePair(missingTimeMillis, null));
        }
      }
      mutableSeries.add(series.get(i));
    }
    return mutableSeries;
  }

  private static int findSampleIndex(List<Pair<Long, Number>> series, long timeMillis) {
    ValidationUtils.checkNull(series);

    int currentIndex = 0;
    while (currentIndex < series.size() && series.get(currentIndex).getFirst() < timeMillis) {
      currentIndex++;
    }

    // Returns the index of the last sample before timeMillis. If no sample lies before it, this is
    // 0, and if every sample does, it is the last index.
    return currentIndex == 0 ? 0 : currentIndex - 1;
  }

}
