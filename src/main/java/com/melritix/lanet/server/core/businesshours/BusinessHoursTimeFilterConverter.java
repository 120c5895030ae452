/*
 * Turns business-hours settings (allowed weekdays, a daily start and end time, and a zone) plus an
 * epoch-millisecond window into lists of (start, end) millisecond pairs, and wraps them in a
 * MultipleRangesTimeFilter. createFilter uses resolveTimeRange, which gives one pair per
 * business-hours slot. It splits the window into a partial first day, whole middle days from
 * createEpochMillisTimeRanges and a partial last day, and cuts each with intersectPairs and
 * getOverlappingEpochRange. createDailyFilter instead uses resolveDailyTimeRange, which keeps only
 * the dates that touch business hours; resolveDaysToRanges then merges consecutive dates into
 * whole-day spans. Either path can replace its pairs with the gaps between them through
 * invertRanges, which relies on the resolve methods adding pairs in chronological order;
 * invertTimeFilter does the same for an existing filter.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.server.core.tech.flow.filter.MultipleRangesTimeFilter;
import com.melritix.lanet.server.core.tech.flow.filter.RangeTimeFilter;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class BusinessHoursTimeFilterConverter {
    /**
     * Added as nanoseconds to the configured end time wherever a rule window is built, so the
     * window ends 1 ms after the configured end: 17:00 becomes 17:00:00.001, and the instant
     * 17:00:00.000 lies strictly before the window end. LocalTime.plusNanos wraps at midnight, so
     * an end of 23:59:59.999 becomes 00:00.
     */
    private static final long NANOSECOND_INCLUSIVITY = 1_000_000L;

    /**
     * Resolves the per-slot ranges for the window and keeps them, or with invertRange replaces
     * them by the gaps between them inside [startMillis, endMillis]. Throws
     * NoValidRangesFoundException when nothing usable is left: an empty list, or, without
     * inversion, a single zero-length pair such as (09:00, 09:00), which appears when the window
     * only touches the rule start. IllegalArgumentException from resolveTimeRange passes through
     * when endMillis <= startMillis.
     */
    public MultipleRangesTimeFilter createFilter(BusinessHoursResource.TimeSettings timeSettings,
                                                 long startMillis,
                                                 long endMillis,
                                                 boolean invertRange)
            throws NoValidRangesFoundException {
        List<Pair<Long, Long>> ranges = resolveTimeRange(timeSettings, startMillis, endMillis);

        if (invertRange) {
            ranges = invertRanges(startMillis, endMillis, ranges);
        } else {
            //Here, check the ranges to declare the zero ranges filter as invalid
            if (ranges.size() == 1) {
                Pair<Long, Long> range = ranges.get(0);
                if (range.getFirst().equals(range.getSecond())) {
                    //Throw exception in order to declare the filter as invalid immediately
                    throw new NoValidRangesFoundException();
                }
            }
        }

        //Returns the list of filters... which represents either what to include or what to exclude.
        if (ranges.isEmpty()) {
            // Reached from both branches: without inversion when no day overlaps business hours,
            // with inversion when the ranges cover the whole window and no gap is left.
            throw new NoValidRangesFoundException();
        }
        MultipleRangesTimeFilter filter = new MultipleRangesTimeFilter(ranges);
        return filter;
    }

    /**
     * Same checks and exceptions as createFilter, but the pairs come from resolveDailyTimeRange,
     * so each one spans a run of consecutive business dates clipped at the window and rule bounds
     * rather than a single slot; inverting therefore gives mostly the stretches of dates with no
     * business-hours overlap, not the off-hours of each day.
     */
    public MultipleRangesTimeFilter createDailyFilter(BusinessHoursResource.TimeSettings timeSettings,
                                                 long startMillis,
                                                 long endMillis,
                                                 boolean invertRange)
            throws NoValidRangesFoundException {

        List<Pair<Long, Long>> ranges = resolveDailyTimeRange(timeSettings, startMillis, endMillis);

        if (invertRange) {
            ranges = invertRanges(startMillis, endMillis, ranges);
        } else {
            //Here, check the ranges to declare the zero ranges filter as invalid
            if (ranges.size() == 1) {
                Pair<Long, Long> range = ranges.get(0);
                if (range.getFirst().equals(range.getSecond())) {
                    //Throw exception in order to declare the filter as invalid immediately
                    throw new NoValidRangesFoundException();
                }
            }
        }

        //Returns the list of filters... which represents either what to include or what to exclude.
        if (ranges.isEmpty()) {
            throw new NoValidRangesFoundException();
        }
        MultipleRangesTimeFilter filter = new MultipleRangesTimeFilter(ranges);
        return filter;
    }

    /**
     * Walks the ranges in list order, emitting the gap between the previous end (initially
     * startMillis) and each range start, then the tail from the last end to endMillis. With window
     * 0..100 and ranges (10,20),(50,60) the result is (0,10),(20,50),(60,100). A range starting
     * exactly at the previous end adds no gap, and an empty list gives the single pair
     * (startMillis, endMillis). The input is expected sorted by start and non-overlapping.
     */
    public List<Pair<Long, Long>> invertRanges(long startMillis,
                                               long endMillis,
                                               List<Pair<Long, Long>> ranges) {
        List<Pair<Long, Long>> invertedRanges = new ArrayList<>();
        long prevEndMillis = startMillis;
        for (Pair<Long, Long> range : ranges) {
            // Once a range has ended past the window, no later range can leave a gap inside it.
            if (prevEndMillis > endMillis) {
                break;
            }
            long rangeStart = range.getFirst();
            if (rangeStart != prevEndMillis) {
                Pair<Long, Long> invertedRange = new ImmutablePair<>(prevEndMillis, range.getFirst());
                invertedRanges.add(invertedRange);
            }
            prevEndMillis = range.getSecond();
        }
        // The trailing gap is added only when the last range ends before endMillis; nothing is
        // added when it ends at or after it.
        if (endMillis > prevEndMillis) {
            Pair<Long, Long> invertedRange = new ImmutablePair<>(prevEndMillis, endMillis);
            invertedRanges.add(invertedRange);
        }
        return invertedRanges;
    }

    /**
     * Inverts an existing filter over [startMillis, endMillis] by reading its ranges in TreeMap
     * key order and passing them to invertRanges. Unlike createFilter, an unusable result is
     * signalled by returning null instead of throwing: null when no gap remains or the only gap
     * has zero length.
     */
    public MultipleRangesTimeFilter invertTimeFilter(long startMillis,
                                                     long endMillis,
                                                     MultipleRangesTimeFilter filter) {
        TreeMap<Long, RangeTimeFilter> endTimeSortedRangeFilters = filter.getEndTimeSortedRangeFilters();
        if (endTimeSortedRangeFilters.isEmpty()) {
            //Invert range is equal to the whole period if the filter is empty (equivalent to AllTimeFilter)
            MultipleRangesTimeFilter allFilter = new MultipleRangesTimeFilter(Arrays.asList(new ImmutablePair<>(startMillis, endMillis)));
            return allFilter;
        }
        // The TreeMap iterates in ascending key order, which is the ordered input invertRanges
        // walks through.
        List<Pair<Long, Long>> ranges = endTimeSortedRangeFilters.values()
                .stream()
                .map(rangeTimeFilter -> new ImmutablePair<>(rangeTimeFilter.getStartMillis(), rangeTimeFilter.getEndMillis()))
                .collect(Collectors.toList());

        List<Pair<Long, Long>> invertRanges = invertRanges(startMillis, endMillis, ranges);
        if (invertRanges.isEmpty()) {
            return null;
        } else if (invertRanges.size() == 1) {
            Pair<Long, Long> range = invertRanges.get(0);
            if (range.getFirst().equals(range.getSecond())) {
                return null;
            }
        }

        MultipleRangesTimeFilter invertedFilter = new MultipleRangesTimeFilter(invertRanges);
        return invertedFilter;
    }

    /**
     * Make ranges.
     */
    public List<Pair<Long, Long>> resolveTimeRange(
            BusinessHoursResource.TimeSettings timeSettings,
            long startMillis,
            long endMillis) throws NoValidRangesFoundException {


        // end <= start
        if (endMillis <= startMillis) {
            // Rejects empty and reversed windows; equal start and end count as empty.
            throw new IllegalArgumentException(String.format("endMillis <= startMillis (%,d < %,d)", endMillis, startMillis));
        }

        // Produces one epoch-millisecond pair per business-hours slot overlapping the window, in
        // chronological order. Example with Mon-Fri 09:00-17:00 and a window from Mon 15:00 to Wed
        // 10:00: (Mon 15:00, Mon 17:00:00.001), (Tue 09:00, Tue 17:00:00.001), (Wed 09:00, Wed
        // 10:00).
        Set<SerializableDayOfWeek> days = timeSettings.getDays();

        Set<java.time.DayOfWeek> validDaysOfWeek = days.stream()
                .map(dayOfWeek -> dayOfWeek.getDay())
                .collect(Collectors.toSet());

        Instant startInstant = Instant.ofEpochMilli(startMillis);
        Instant endInstant = Instant.ofEpochMilli(endMillis);

        // Resolved at the window start instant and used for both boundary days;
        // createEpochMillisTimeRanges resolves its own zone for the middle days.
        ZoneId zoneId = timeSettings.getResolvedZoneId(startInstant);

        ZonedDateTime startZonedDateTime = ZonedDateTime.ofInstant(startInstant, zoneId);
        ZonedDateTime endZonedDateTime = ZonedDateTime.ofInstant(endInstant, zoneId);

        // 0.2, Pair of (start, end) to compute non overlapping filters
        Pair<LocalTime, LocalTime> rulesRange = new ImmutablePair<>(
                timeSettings.getStartTime(),
                timeSettings.getEndTime().plusNanos(NANOSECOND_INCLUSIVITY));

        LocalDate startDate = startZonedDateTime.toLocalDate();
        LocalDate endDate = endZonedDateTime.toLocalDate();

        List<Pair<Long, Long>> ranges = new ArrayList<>();

        // The dates compared are local dates in the resolved zone, so a window crossing local
        // midnight takes the multi-day branch even if it is only minutes long.
        if (startDate.equals(endDate)) {
            // 1, Case 1: On same date: Business hours between, Times Filter (from) exclude (to) exclude

            if (validDaysOfWeek.contains(startZonedDateTime.getDayOfWeek())) {
                // 1.1, Pair of (start, end) to compute non overlapping filters with non exclude hours
                Pair<LocalTime, LocalTime> singleDayRange = new ImmutablePair<>(
                        startZonedDateTime.toLocalTime(),
                        endZonedDateTime.toLocalTime());
                // 1.2, Compute non overlapping filters with non exclude hours
                LocalDate singleDate = startZonedDateTime.toLocalDate();
                // A window lying fully before the rule start or after the rule end gives null and
                // adds nothing; one that only touches a rule bound gives a zero-length pair, which
                // createFilter rejects when it is the only pair.
                Pair<Long, Long> overlappingEpochRange = getOverlappingEpochRange(singleDayRange, rulesRange, singleDate, zoneId);
                if (overlappingEpochRange != null) {
                    ranges.add(overlappingEpochRange);
                }
            }

        } else {
            // 2, Case 2: On different dates
            if (validDaysOfWeek.contains(startZonedDateTime.getDayOfWeek())) {
                // 2.1, Boundary START for first day of filter: SingleDayFilter Max Bound, Times Filter (from) exclude (to) nothing
                Pair<LocalTime, LocalTime> startRange = new ImmutablePair<>(
                        startZonedDateTime.toLocalTime(),
                        LocalTime.MAX);

                // 2.1.2, Compute non overlapping filters with non exclude hours

                Pair<Long, Long> startDayRange = getOverlappingEpochRange(startRange, rulesRange, startDate, zoneId);
                if (startDayRange != null) {
                    ranges.add(startDayRange);
                }
            }

            // Middle days exist only when the end date is at least two days after the start date:
            // Mon to Tue has none, Mon to Wed has Tue.
            if (!startDate.plusDays(1).equals(endDate)) {

                // 2.2, SingleDayFilter for days in between: <start+1...end-1>
                List<Pair<Long, Long>> timeRangesForDaysInBetween = createEpochMillisTimeRanges(timeSettings, startDate.plusDays(1), endDate.minusDays(1));
                ranges.addAll(timeRangesForDaysInBetween);
            }

            // When endMillis falls exactly on local midnight the last-day window is (00:00,
            // 00:00), which intersects to null unless the rule starts at 00:00, where it gives a
            // zero-length pair.
            if (validDaysOfWeek.contains(endZonedDateTime.getDayOfWeek())) {
                // 2.3, Boundary STOP for last day of filter: SingleDayFilter Min Bound, Times Filter (from) nothing (to) exclude
                Pair<LocalTime, LocalTime> endRange = new ImmutablePair<>(
                        LocalTime.MIN,
                        endZonedDateTime.toLocalTime());

                // 2.3.2, Compute non overlapping filters with non exclude hours
                Pair<Long, Long> endDayRange = getOverlappingEpochRange(endRange, rulesRange, endDate, zoneId);
                if (endDayRange != null) {
                    ranges.add(endDayRange);
                }
            }

        }

        return ranges;
    }

    /**
     * Runs the same per-day overlap tests as resolveTimeRange but records only the dates that
     * touch business hours, then lets resolveDaysToRanges turn each run of consecutive dates into
     * one span. The window is first narrowed to the first found date's rule start and the last
     * found date's rule end plus 1 ms. Example, Mon-Fri 09:00-17:00, window Fri 15:00 to Mon
     * 10:00: found dates Fri and Mon, giving (Fri 15:00, Sat 00:00) and (Mon 00:00, Mon 10:00).
     */
    public List<Pair<Long, Long>> resolveDailyTimeRange(
            BusinessHoursResource.TimeSettings timeSettings,
            long startMillis,
            long endMillis) throws NoValidRangesFoundException {


        // end <= start
        if (endMillis <= startMillis) {
            throw new IllegalArgumentException(String.format("endMillis <= startMillis (%,d < %,d)", endMillis, startMillis));
        }

        Set<SerializableDayOfWeek> days = timeSettings.getDays();

        Set<java.time.DayOfWeek> validDaysOfWeek = days.stream()
                .map(dayOfWeek -> dayOfWeek.getDay())
                .collect(Collectors.toSet());

        Instant startInstant = Instant.ofEpochMilli(startMillis);
        Instant endInstant = Instant.ofEpochMilli(endMillis);

        ZoneId zoneId = timeSettings.getResolvedZoneId(startInstant);

        ZonedDateTime startZonedDateTime = ZonedDateTime.ofInstant(startInstant, zoneId);
        ZonedDateTime endZonedDateTime = ZonedDateTime.ofInstant(endInstant, zoneId);

        // 0.2, Pair of (start, end) to compute non overlapping filters
        Pair<LocalTime, LocalTime> rulesRange = new ImmutablePair<>(
                timeSettings.getStartTime(),
                timeSettings.getEndTime().plusNanos(NANOSECOND_INCLUSIVITY));

        LocalDate startDate = startZonedDateTime.toLocalDate();
        LocalDate endDate = endZonedDateTime.toLocalDate();

        List<LocalDate> foundDays = new ArrayList<>();

        if (startDate.equals(endDate)) {
            // 1, Case 1: On same date: Business hours between, Times Filter (from) exclude (to) exclude

            if (validDaysOfWeek.contains(startZonedDateTime.getDayOfWeek())) {
                // 1.1, Pair of (start, end) to compute non overlapping filters with non exclude hours
                Pair<LocalTime, LocalTime> singleDayRange = new ImmutablePair<>(
                        startZonedDateTime.toLocalTime(),
                        endZonedDateTime.toLocalTime());
                // 1.2, Compute non overlapping filters with non exclude hours

                Pair<LocalTime, LocalTime> intersectionPair = intersectPairs(singleDayRange, rulesRange);

                // A zero-length intersection, where the window only touches a rule bound, still
                // counts the date as found.
                if (intersectionPair != null) {
                    foundDays.add(startZonedDateTime.toLocalDate());
                }
            }

        } else {
            // 2, Case 2: On different dates
            if (validDaysOfWeek.contains(startZonedDateTime.getDayOfWeek())) {
                // 2.1, Boundary START for first day of filter: SingleDayFilter Max Bound, Times Filter (from) exclude (to) nothing
                Pair<LocalTime, LocalTime> startRange = new ImmutablePair<>(
                        startZonedDateTime.toLocalTime(),
                        LocalTime.MAX);

                // 2.1.2, Compute non overlapping filters with non exclude hours

                Pair<LocalTime, LocalTime> startIntersectPair = intersectPairs(startRange, rulesRange);
                if (startIntersectPair != null) {
                    foundDays.add(startZonedDateTime.toLocalDate());
                }
            }

            if (!startDate.plusDays(1).equals(endDate)) {

                // 2.2, SingleDayFilter for days in between: <start+1...end-1>

                List<LocalDate> daysInBetween = createDailyEpochMillisTimeRanges(timeSettings, startDate.plusDays(1), endDate.minusDays(1));
                // Middle dates are taken whole on allowed weekdays without an overlap test, since
                // each such date contains its full rule window.
                foundDays.addAll(daysInBetween);
            }

            if (validDaysOfWeek.contains(endZonedDateTime.getDayOfWeek())) {
                // 2.3, Boundary STOP for last day of filter: SingleDayFilter Min Bound, Times Filter (from) nothing (to) exclude
                Pair<LocalTime, LocalTime> endRange = new ImmutablePair<>(
                        LocalTime.MIN,
                        endZonedDateTime.toLocalTime());

                // 2.3.2, Compute non overlapping filters with non exclude hours
                Pair<LocalTime, LocalTime> endIntersectPair = intersectPairs(endRange, rulesRange);
                if (endIntersectPair != null) {
                    foundDays.add(endZonedDateTime.toLocalDate());
                }
            }

        }

        if (foundDays.isEmpty()) {
            // No found date means no business hours in the window; the empty list makes
            // createDailyFilter throw unless it is inverting.
            return new ArrayList<>();
        }


        LocalTime ruleStartTime = timeSettings.getStartTime();
        LocalTime ruleEndTime = timeSettings.getEndTime().plusNanos(NANOSECOND_INCLUSIVITY);
        // foundDays is filled in ascending date order, so its first and last entries bound the
        // business hours in the window.
        ZonedDateTime bhStartDateTime = ZonedDateTime.of(foundDays.get(0), ruleStartTime, zoneId);
        ZonedDateTime bhEndDateTime = ZonedDateTime.of(foundDays.get(foundDays.size() - 1), ruleEndTime, zoneId);

        long bhStartMillis = bhStartDateTime.toInstant().toEpochMilli();
        long bhEndMillis = bhEndDateTime.toInstant().toEpochMilli();

        // The narrowed bounds trim only the first run's start and the last run's end; a window
        // from Mon 06:00 with rules from 09:00 now starts at Mon 09:00.
        startMillis = Math.max(startMillis, bhStartMillis);
        endMillis = Math.min(endMillis, bhEndMillis);

        List<Pair<Long, Long>> ranges = resolveDaysToRanges(foundDays, zoneId, startMillis, endMillis);



        return ranges;
    }

    /**
     * Groups ascending dates into runs of consecutive days and turns each run into (local midnight
     * of its first date, start of the day after its last date), clipped to [startMillis,
     * endMillis]. Dates Mon, Tue, Thu give (Mon 00:00, Wed 00:00) and (Thu 00:00, Fri 00:00)
     * before clipping. Unlike resolveTimeRange, equal bounds are accepted here.
     */
    public List<Pair<Long, Long>> resolveDaysToRanges(List<LocalDate> foundDays, ZoneId zoneId, long startMillis, long endMillis) {
        if (endMillis < startMillis) {
            throw new IllegalArgumentException(String.format("endMillis <= startMillis (%,d < %,d)", endMillis, startMillis));
        }

        if (foundDays.isEmpty()) {
            return new ArrayList<>();
        }

        List<Pair<Long, Long>> ranges = new ArrayList<>();


        LocalDate previousLocalDate = null;
        boolean currentlyInSequence = false;
        LocalDate firstLocalDateInSequence = null;

        for (LocalDate localDate : foundDays) {
            // The first date opens the first run.
            if (previousLocalDate == null) {
                previousLocalDate = localDate;
                firstLocalDateInSequence = localDate;
                currentlyInSequence = true;
            } else {
                //We compare the last used day with the current day to find if we are in sequence or not
                if (localDate.isEqual(previousLocalDate.plusDays(1))) {
                    //Is in sequence
                    if (currentlyInSequence) {
                        //continue in current range
                    } else {
                        //Start a new range
                        firstLocalDateInSequence = previousLocalDate;
                        currentlyInSequence = true;
                    }
                } else {
                    // A date that does not follow the previous one closes the run at
                    // previousLocalDate, and the current date becomes the first date of the next
                    // run.
                    if (currentlyInSequence) {
                        //finishing and saving current range
                        ZonedDateTime startDateTime = ZonedDateTime.of(
                                firstLocalDateInSequence,
                                LocalTime.MIN,
                                zoneId);
                        long startDatetimeMilli = startDateTime.toInstant().toEpochMilli();

                        ZonedDateTime endDateTime = ZonedDateTime.of(
                                previousLocalDate,
                                LocalTime.MAX,
                                zoneId);
                        // LocalTime.MAX converts to .999 of the last second in epoch millis, so
                        // adding 1 gives the first millisecond of the following day, making the
                        // end exclusive.
                        long endDateTimeMilli = endDateTime.toInstant().toEpochMilli() + 1;

                        ranges.add(new ImmutablePair<>(
                                Math.max(startMillis, startDatetimeMilli),
                                Math.min(endMillis, endDateTimeMilli)));
                        currentlyInSequence = false;
                        firstLocalDateInSequence = localDate;
                    } else {
                        //was not in sequence and is still not in sequence
                        firstLocalDateInSequence = localDate;

                    }
                }
                previousLocalDate = localDate;
                // The flag is set back to true after every date, so the closing step after the
                // loop emits the last open run.
                currentlyInSequence = true;
            }
        }

        //At the end of foreach, save found range
        if (currentlyInSequence) {
            //finishing and saving current range
            ZonedDateTime startDateTime = ZonedDateTime.of(
                    firstLocalDateInSequence,
                    LocalTime.MIN,
                    zoneId);
            long startDatetimeMilli = startDateTime.toInstant().toEpochMilli();

            ZonedDateTime endDateTime = ZonedDateTime.of(
                    previousLocalDate,
                    LocalTime.MAX,
                    zoneId);
            long endDateTimeMilli = endDateTime.toInstant().toEpochMilli() + 1;

            ranges.add(new ImmutablePair<>(
                    Math.max(startMillis, startDatetimeMilli),
                    Math.min(endMillis, endDateTimeMilli)));
        }



        return ranges;
    }

    /**
     * Intersects two local time windows and places the result on currentDate in zoneId, returning
     * epoch millis for both ends, or null when the windows do not overlap. ZonedDateTime.of moves
     * a local time inside a daylight-saving gap forward by the gap length and picks the earlier
     * offset in an overlap.
     */
    public Pair<Long, Long> getOverlappingEpochRange(Pair<LocalTime, LocalTime> range1,
                                                     Pair<LocalTime, LocalTime> range2,
                                                     LocalDate currentDate,
                                                     ZoneId zoneId) {
        Pair<LocalTime, LocalTime> overlappingRange = intersectPairs(range1, range2);
        if (overlappingRange == null) {
            return null;
        }

        ZonedDateTime filterStartZonedDateTime = ZonedDateTime.of(
                currentDate,
                overlappingRange.getFirst(),
                zoneId);

        ZonedDateTime filterEndZonedDateTime = ZonedDateTime.of(
                currentDate,
                overlappingRange.getSecond(),
                zoneId);

        return new ImmutablePair<>(filterStartZonedDateTime.toInstant().toEpochMilli(),
                filterEndZonedDateTime.toInstant().toEpochMilli());
    }

    /**
     * Returns (later start, earlier end) unless one window ends strictly before the other starts,
     * in which case it returns null. Touching windows count as overlapping: (08:00, 09:00) with
     * (09:00, 17:00) gives the zero-length pair (09:00, 09:00).
     */
    public Pair<LocalTime, LocalTime> intersectPairs(Pair<LocalTime, LocalTime> pair1,
                                                     Pair<LocalTime, LocalTime> pair2) {
        LocalTime x1 = pair1.getFirst();
        LocalTime x2 = pair1.getSecond();
        LocalTime y1 = pair2.getFirst();
        LocalTime y2 = pair2.getSecond();

        if (x2.isBefore(y1) || y2.isBefore(x1)) {
            return null;
        } else {
            LocalTime firstValue = x1.isAfter(y1) ? x1 : y1;
            LocalTime secondValue = x2.isBefore(y2) ? x2 : y2;

            return new ImmutablePair<>(firstValue, secondValue);
        }
    }

    /**
     * Builds one (rule start, rule end + 1 ms) pair for each allowed weekday in the inclusive date
     * span, in date order and without clipping to any window. The zone is resolved once at
     * getInstant(startDate) and used for every date in the span.
     */
    public List<Pair<Long, Long>> createEpochMillisTimeRanges(BusinessHoursResource.TimeSettings timeSettings,
                                                               LocalDate startDate,
                                                               LocalDate endDate) {

        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException(String.format("endDate < startDate (%s < %s)", endDate, startDate));
        }

        Set<SerializableDayOfWeek> days = timeSettings.getDays();

        Set<java.time.DayOfWeek> javaDays = days.stream()
                .map(dayOfWeek -> dayOfWeek.getDay())
                .collect(Collectors.toSet());

        LocalTime ruleStartTime = timeSettings.getStartTime();
        LocalTime ruleEndTime = timeSettings.getEndTime().plusNanos(NANOSECOND_INCLUSIVITY);

        ZoneId zoneId = timeSettings.getResolvedZoneId(getInstant(startDate));

        List<Pair<Long, Long>> timeRanges = new ArrayList<>();
        // Both ends are inclusive: startDate equal to endDate visits exactly one date.
        for(LocalDate currentDate = startDate; !currentDate.isAfter(endDate); currentDate = currentDate.plusDays(1)) {
            DayOfWeek dayOfWeek = currentDate.getDayOfWeek();

            if (!javaDays.contains(dayOfWeek)) {
                continue;
            }

            ZonedDateTime startZonedDateTime = ZonedDateTime.of(currentDate, ruleStartTime, zoneId);
            ZonedDateTime endZonedDateTime = ZonedDateTime.of(currentDate, ruleEndTime, zoneId);
            long startMillis = startZonedDateTime.toInstant().toEpochMilli();
            long endMillis = endZonedDateTime.toInstant().toEpochMilli();
            timeRanges.add(new ImmutablePair<>(
                    startMillis,
                    endMillis));
        }

        return timeRanges;
    }

    /**
     * Returns dates rather than millisecond ranges: every date in the inclusive span whose weekday
     * is in the settings, in ascending order.
     */
    public List<LocalDate> createDailyEpochMillisTimeRanges(BusinessHoursResource.TimeSettings timeSettings,
                                                                  LocalDate startDate,
                                                                  LocalDate endDate) {

        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException(String.format("endDate < startDate (%s < %s)", endDate, startDate));
        }

        Set<SerializableDayOfWeek> days = timeSettings.getDays();

        Set<java.time.DayOfWeek> javaDays = days.stream()
                .map(dayOfWeek -> dayOfWeek.getDay())
                .collect(Collectors.toSet());

        List<LocalDate> timeRanges = new ArrayList<>();
        for(LocalDate currentDate = startDate; !currentDate.isAfter(endDate); currentDate = currentDate.plusDays(1)) {
            DayOfWeek dayOfWeek = currentDate.getDayOfWeek();

            if (!javaDays.contains(dayOfWeek)) {
                continue;
            }
            timeRanges.add(currentDate);
        }

        return timeRanges;
    }

    private Instant getInstant(LocalDate currentDate) {
        // Epoch day times 86,400 seconds is UTC midnight of the date, so epoch day 1 gives 86,400
        // s; the date's start in the business-hours zone can differ by that zone's offset.
        Instant instant = Instant.ofEpochSecond(currentDate.toEpochDay() * 24 * 60 * 60);
        return instant;
    }



    /**
     * As an inner, non-static class it can only be created with an enclosing converter instance,
     * as the instance methods here do; callers catch it as
     * BusinessHoursTimeFilterConverter.NoValidRangesFoundException.
     */
    public class NoValidRangesFoundException extends Exception {
    }
}
