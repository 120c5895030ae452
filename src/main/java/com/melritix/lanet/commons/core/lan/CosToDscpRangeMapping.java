/*
 * Maps one CoS value to a growing list of DSCP values and keeps a compact text form current by
 * rebuilding it after every addDscpValue call.
 */
package com.melritix.lanet.commons.core.lan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CosToDscpRangeMapping implements CosToDscpMapping {

    private final int cosValue;
    private final List<Integer> dscpValues = new ArrayList<>();
    private String dscpStringValue = "";

    public CosToDscpRangeMapping(int cosValue) {
        this.cosValue = cosValue;
    }

    @Override
    public int getCosValue() {
        return cosValue;
    }

    @Override
    public List<Integer> getDscpValues() {
        // Returns the internal list itself. A caller's changes alter it without updating
        // dscpStringValue, and getDscpRanges sorts it in place.
        return dscpValues;
    }

    /**
     * Values are appended without a duplicate check. The whole text is recomputed on each add,
     * which also sorts the list.
     */
    public void addDscpValue(int dscpValue) {
        dscpValues.add(dscpValue);
        if (dscpValues.size() == 1) {
            dscpStringValue = String.valueOf(dscpValues.get(0));
        } else {
            dscpStringValue = getDscpRanges(dscpValues);
        }
    }

    /**
     * Sorts the given list in place, then writes each run of consecutive values as "first-last",
     * with ", " between runs. For example, [10, 8, 9, 12] sorts to [8, 9, 10, 12]; the run 8-10
     * closes when 12 breaks it, and 12 is appended alone, giving "8-10, 12". An empty list yields
     * an empty string.
     */
    public static String getDscpRanges(List<Integer> dscpValues) {

        Collections.sort(dscpValues);

        if (dscpValues.size() == 1) {
            return String.valueOf(dscpValues.get(0));
        }

        StringBuilder dscpValueStringBuilder = new StringBuilder();
        Integer firstValue = null;
        for (int i = 0; i < dscpValues.size(); i++) {
            Integer sortedDscpValue = dscpValues.get(i);
            if (firstValue == null) {
                firstValue = sortedDscpValue; // start new range
            } else {
                Integer previousValue = dscpValues.get(i - 1);
                if (previousValue + 1 == sortedDscpValue) {
                    // no break in range
                    if (i == dscpValues.size() - 1) {
                        // end of list, end of range
                        dscpValueStringBuilder.append(firstValue + "-" + sortedDscpValue);
                    }
                } else {
                    // break in range
                    if (firstValue == previousValue) {
                        // single value, no range
                        dscpValueStringBuilder.append(firstValue);
                    } else {
                        // end range
                        dscpValueStringBuilder.append(firstValue + "-" + previousValue);
                    }
                    // If the breaking value is last, no later iteration would close its run, so it
                    // is written alone here.
                    if (i == dscpValues.size() - 1) {
                        // last value with no range
                        dscpValueStringBuilder.append(", ").append(sortedDscpValue);
                    } else {
                        dscpValueStringBuilder.append(", ");
                    }
                    firstValue = sortedDscpValue;
                }
            }
        }
        return dscpValueStringBuilder.toString();
    }

    @Override
    public String getDscpStringValue() {
        return dscpStringValue;
    }

    @Override
    public String toString() {
        return "CosToDscpMapping [cosValue=" + cosValue + ", dscpValue=" + dscpValues + "]";
    }
}
