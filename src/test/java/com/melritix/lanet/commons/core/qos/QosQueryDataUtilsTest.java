/*
 * Merges a successful dashboard event with a failed one and checks that the failure is dropped.
 * The result carries no exception and keeps the successful event's query interval and time range.
 */
package com.melritix.lanet.commons.core.qos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class QosQueryDataUtilsTest {

    @Test
    void aFailedDashboardEventIsDroppedFromTheMerge() {
        Date start = new Date(1_000_000L);
        Date end = new Date(2_000_000L);
        QosSiteEvent site = new QosSiteEvent(QosQueryType.SITE, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        QosDashboardEvent succeeded = new QosDashboardEvent(QosQueryInterval.FIFTEEN_MINUTES, site, site, site, site, site, site, site, start, end);
        // An event built from only an exception stands for a query that failed.
        QosDashboardEvent failed = new QosDashboardEvent(new Exception("device unreachable"));

        // The null and the 10 only fill the remaining parameters; the checks look at the merged
        // event's exception, interval and dates.
        QosDashboardEvent merged = QosQueryDataUtils.aggragateAndTruncateQosDashboardEvents(Arrays.asList(succeeded, failed), null, 10);

        // A failed input must not turn the whole merge into a failure.
        assertNull(merged.getException());
        assertEquals(QosQueryInterval.FIFTEEN_MINUTES, merged.getQueryInterval());
        assertEquals(start, merged.getStartDate());
        assertEquals(end, merged.getEndDate());
    }
}
