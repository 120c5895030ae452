/*
 * Provides static helpers that convert between integer lists and text. parseStringToList reads
 * numbers separated by commas or whitespace, expanding "a-b" ranges through addNumbersToList.
 * listToString(list) collapses runs of consecutive values into ranges joined by ", ".
 * listToString(list, delimiter) joins each value with the given delimiter. main logs a sample list
 * through the range formatter.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EntityUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Because matcher.matches() is used, the whole token must be digits, one hyphen, then digits,
     * so tokens such as "-5", "1-2-3" or "1-x" do not match.
     */
    private static final String REGEX = "(\\d+-\\d+)";
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    private EntityUtils() {
    }

    /**
     * For "3-6" this adds 3, 4, 5, 6. For "6-3" the loop never runs and nothing is added, and a
     * token that does not match the pattern is silently ignored. A digit run too large for int
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static final void addNumbersToList(List<Integer> list, String value) {
        Matcher matcher = PATTERN.matcher(value);

        if (!matcher.matches()) {
            return;
        }

        int start = Integer.parseInt(value.substring(0, value.indexOf('-')));
        int end = Integer.parseInt(value.substring(value.indexOf('-') + 1));

        for (int index = start; index <= end; ++index) {
            list.add(index);
        }
    }

    public static final List<Integer> parseStringToList(String values) {
        if ((values == null) || values.isEmpty()) {
            return new ArrayList<>();
        } else {
            // Commas are turned into spaces before splitting on whitespace runs, so "1,2 5-7"
            // yields the tokens 1, 2 and 5-7 and the list [1, 2, 5, 6, 7].
            String[] tokens = values.replaceAll(",", " ").split("\\s+");
            List<Integer> newValues = new ArrayList<>();
            // A plain token that is not a number, such as "abc", makes Integer.parseInt throw
            // NumberFormatException, whereas a malformed range is dropped.
            for (String number : tokens) {
                if (number.isEmpty()) {
                    continue;
                } else if (number.contains("-")) {
                    addNumbersToList(newValues, number);
                } else {
                    // A leading space or comma gives an empty first token, which is skipped
                    // above rather than passed to Integer.parseInt.
                    newValues.add(Integer.parseInt(number));
                }
            }
            return newValues;
        }
    }

    /**
     * A run is detected by checking whether the value difference from the run start equals the
     * index difference, so only ascending steps of exactly 1 merge; duplicates and descending
     * values stay separate. The list in main, [1,2,3,4,6,8,9,10,12,14,16,18], gives "1-4, 6, 8-10,
     * 12, 14, 16, 18".
     */
    public static final String listToString(List<Integer> list) {
        if ((list == null) || list.isEmpty()) {
            return "";
        }
        String string = "";
        int start = 0;

        for (int end = 1; end <= list.size(); ++end) {
            int count = 0;
            // After this loop, end points one past the run; start then jumps there, and the for
            // loop's increment moves end to the next candidate.
            while (end < list.size() && (list.get(end) - list.get(start)) == (end - start)) {
                ++end;
                ++count;
            }

            if (count == 0) {
                string += list.get(start) + ", ";
            } else {
                string += list.get(start) + "-" + list.get(end - 1) + ", ";
            }

            start = end;
        }
        // Each entry is written with a trailing ", ", so cutting at the last comma removes only
        // the final separator.
        return string.substring(0, string.lastIndexOf(','));
    }

    public static final String listToString(List<Integer> list, String delimiter) {
        // The delimiter is validated before the empty-list shortcut, so the check applies even
        // when the result would be empty.
        ValidationUtils.checkNull(delimiter);
        if ((list == null) || list.isEmpty()) {
            return "";
        } else {
            // For example, [1, 2, 3] with " " gives "1 2 3"; no ranges are formed here.
            String string = list.get(0).toString();

            for (int index = 1; index < list.size(); ++index) {
                string += delimiter + list.get(index);
            }
            return string;
        }
    }

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();

        List<Integer> integers = new ArrayList<Integer>();
        integers.add(1);
        integers.add(2);
        integers.add(3);
        integers.add(4);
        integers.add(6);
        integers.add(8);
        integers.add(9);
        integers.add(10);
        integers.add(12);
        integers.add(14);
        integers.add(16);
        integers.add(18);

        LOGGER.info(EntityUtils.listToString(integers));
    }
}
