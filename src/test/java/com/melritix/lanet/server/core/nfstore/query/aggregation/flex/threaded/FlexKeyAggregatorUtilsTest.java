/*
 * Checks that makeTimeIntervals cuts its only interval at the end time when the range is shorter
 * than the interval width.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class FlexKeyAggregatorUtilsTest {

    @Test
    void rangeShorterThanTheWidthEndsAtEndTime() {
        // A range of 0 to 30,000 with width 60,000 gives one interval, 0 to 30,000, not 0 to
        // 60,000.
        assertEquals(Collections.singletonList(new TimeInterval(0L, 30000L)),
                FlexKeyAggregatorUtils.makeTimeIntervals(0L, 30000L, 60000L));
    }
}
