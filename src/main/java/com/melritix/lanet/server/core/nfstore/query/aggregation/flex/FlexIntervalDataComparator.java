package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Comparator;

/**
 * Utility class to compare <code>FlexIntervalData</code> instances
 */
public final class FlexIntervalDataComparator {

    private FlexIntervalDataComparator() {
    }

    /**
     * Create new comparator to compare two <code>FlexIntervalData</code> on the specified
     * <code>comparableInfoElementId</code>
     *
     * @param comparableInfoElementId the info element id to be the comparable one
     * @return the newly created comparator
     */
    public static Comparator<FlexIntervalData> comparing(InfoElementId comparableInfoElementId) {
        // The id is checked once, before the extractor and comparator are built.
        ValidationUtils.checkNull(comparableInfoElementId);
        Extractor<FlexIntervalData, Double> extractor = FlexIntervalDataExtractors.extractDoubleForSorting
                (comparableInfoElementId);
        // Nulls sort first. Two nulls are equal, and a null is lower than any value.
        return (intervalData1, intervalData2) -> {
            Double value1 = extractor.extract(intervalData1);
            Double value2 = extractor.extract(intervalData2);
            if (value1 == null) {
                return value2 != null ? -1 : 0;
            } else if (value2 == null) {
                return 1;
            } else {
                // Double.compare puts NaN above every number and -0.0 below 0.0, so the ordering
                // stays total.
                return Double.compare(value1, value2);
            }
        };
    }

    /**
     * Create new comparator to compare two <code>FlexIntervalData</code> on the specified
     * <code>comparableInfoElementId</code> but where the nulls will be put last
     *
     * @param comparableInfoElementId the info element id to be the comparable one
     * @return the newly created comparator
     */
    public static Comparator<FlexIntervalData> comparingNullsLast(InfoElementId comparableInfoElementId) {
        // This is the same as comparing, except a null sorts after every non-null value; non-null
        // ordering is unchanged.
        ValidationUtils.checkNull(comparableInfoElementId);
        Extractor<FlexIntervalData, Double> extractor = FlexIntervalDataExtractors.extractDoubleForSorting
                (comparableInfoElementId);
        return (intervalData1, intervalData2) -> {
            Double value1 = extractor.extract(intervalData1);
            Double value2 = extractor.extract(intervalData2);
            if (value1 == null) {
                return value2 != null ? 1 : 0;
            } else if (value2 == null) {
                return -1;
            } else {
                return Double.compare(value1, value2);
            }
        };
    }
}
