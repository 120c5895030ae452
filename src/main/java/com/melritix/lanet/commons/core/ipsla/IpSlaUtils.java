/*
 * Static helpers for IP SLA configuration text. One expands a comma-separated operation-id list
 * containing ranges into single ids. One picks the next free number above the smallest id in a
 * set. One classifies a schedule's start-time string as a start-time kind. Unparsable list entries
 * are logged as warnings and skipped, and the rest of the list is still returned.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams.START_TIME_AFTER;
import static com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams.START_TIME_AT_DATE;
import static com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams.START_TIME_AT_TIME;
import static com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams.START_TIME_NOW;
import static com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams.START_TIME_PENDING;

public class IpSlaUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static List<String> parseGroupOperationIds(String operationIdString) {

        List<String> ids = new ArrayList<>();

        // Example: "1, 3-5, x" gives ["1","3","4","5"], with a warning logged for "x".
        List<String> parts = Arrays.asList(operationIdString.split(","));

        for (String part : parts) {

            part = part.trim();

            if (part.contains("-")) {

                // Only the first two pieces are read, so "3-5-9" expands to 3..5. For "-2" the
                // first piece is empty and fails to parse. "5-" splits to one piece, and the index
                // error is caught below.
                String[] rangeParts = part.split("-");

                try {

                    int start = Integer.parseInt(rangeParts[0]);
                    int end = Integer.parseInt(rangeParts[1]);

                    // A reversed range such as "5-3" adds nothing and logs nothing.
                    if (start <= end) {
                        int value = start;
                        while (value <= end) {
                            ids.add(String.valueOf(value++));
                        }
                    }

                } catch (Exception e) {
                    LOGGER.warn("\"" + part + "\" does not parse into a valid range. This will not be added to "
                            + "the IP SLA group schedule");
                }

            } else {

                try {
                    Integer.parseInt(part);
                    // The trimmed text is added, not the parsed number, so "07" stays "07".
                    ids.add(part);
                } catch (NumberFormatException nfe) {
                    LOGGER.warn("\"" + part + "\" does not parse into an integer. This will not be added to "
                            + "the IP SLA group schedule");
                }

            }

        }

        return ids;

    }

    /**
     * Starts one above the smallest value and steps past every taken number. For example,
     * {"3","4","7"} gives "5" and an empty collection gives "1"; values below the minimum are
     * never chosen, so {"5"} gives "6". Any non-integer string throws IllegalArgumentException.
     */
    public static String getNextNumberInSequence(Collection<String> strings) {

        if (strings.isEmpty()) {
            return "1";
        } else {

            List<Integer> numbers = new ArrayList<>();

            for (String string : strings) {
                try {
                    numbers.add(Integer.valueOf(string));
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Strings must be integer values: " + string);
                }
            }
            // Sorting is only used so that index 0 holds the minimum.
            Collections.sort(numbers);
            int nextNumber = numbers.get(0) + 1;
            while (numbers.contains(nextNumber)) {
                ++nextNumber;
            }

            return String.valueOf(nextNumber);

        }

    }

    /**
     * The checks run in a fixed order: pending first, then now or an empty string, then after, and
     * finally date versus time, decided by whether the string contains a space.
     */
    public static IpSlaScheduleParams getStartTimeType(IpSlaSchedule scheduleEntity) {

        String startTimeString = scheduleEntity.getStartTime();

        // contains matches substrings, so a string holding both the pending and the now keywords
        // is classified as pending.
        if (startTimeString.contains(START_TIME_PENDING.getCliName())) {
            return START_TIME_PENDING;
        } else if (startTimeString.contains(START_TIME_NOW.getCliName()) || startTimeString.equals("")) {
            return START_TIME_NOW;
        } else if (startTimeString.contains(START_TIME_AFTER.getCliName())) {
            return START_TIME_AFTER;
        } else {
            // if a space is detected, then the test start time was set to a specific time & date and not just a specific time
            // Jan-21-2015 18:00
            if (startTimeString.contains(" ")) {
                return START_TIME_AT_DATE;
            } else {
                return START_TIME_AT_TIME;
            }
        }

    }
}
