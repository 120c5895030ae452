/*
 * Offers static helpers for Sankey report time ranges: a shared sub-time-range config built from
 * the default duration-to-bin-count map, a bounds check on a start and end index into a list of
 * sub-ranges, and a builder that numbers each sub-range by its list position and wraps them with
 * the overall range bounds.
 */
package com.melritix.lanet.server.rest.controllers.sankey;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.server.rest.reports.cachestore.ReportSubTimeRangesConfig;
import com.melritix.lanet.server.rest.responses.SubTimeRangeResponse;
import com.melritix.lanet.server.rest.responses.SubTimeRangesResponse;

import java.util.ArrayList;
import java.util.List;

public class SankeyUtils {

    public static final ReportSubTimeRangesConfig SANKEY_REPORT_SUB_TIME_RANGES_CONFIG =
            new ReportSubTimeRangesConfig(ReportSubTimeRangesConfig.DEFAULT_DURATION_TO_BIN_COUNT_MAP);

    /**
     * The list must not be empty. With 4 ranges, startIndex must be at least 0 and no greater than
     * endIndex, and endIndex at most 3.
     */
    public static boolean areValidIndices(List<TimeRange> subTimeRanges, int startIndex, int endIndex) {
        // An empty list is rejected by this check before any index comparison.
        ValidationUtils.checkEmptyCollection(subTimeRanges);

        return startIndex >= 0 && startIndex <= endIndex && endIndex <= (subTimeRanges.size() - 1);
    }

    public static SubTimeRangesResponse createSubTimeRangesResponse(List<TimeRange> subTimeRanges,
                                                                    Long timeRangeStart,
                                                                    Long timeRangeEnd) {
        ValidationUtils.checkNull(subTimeRanges);

        List<SubTimeRangeResponse> breakDowns = new ArrayList<>();

        // Each sub-range's index in the response equals its position in the list, which is the
        // index range that areValidIndices accepts.
        for (int subTimeRangeIndex = 0; subTimeRangeIndex < subTimeRanges.size(); subTimeRangeIndex++) {
            breakDowns.add(new SubTimeRangeResponse(subTimeRangeIndex,
                    subTimeRanges.get(subTimeRangeIndex).getStartMillis(),
                    subTimeRanges.get(subTimeRangeIndex).getEndMillis()));
        }

        // The overall start and end are passed through unchanged and may be null.
        return new SubTimeRangesResponse(timeRangeStart,
                timeRangeEnd,
                breakDowns);
    }

}
