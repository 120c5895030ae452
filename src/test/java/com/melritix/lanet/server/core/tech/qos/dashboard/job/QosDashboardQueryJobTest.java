/*
 * Merges a successful home dashboard event with one that carries only an exception. The merged
 * event must have no exception and keep the successful event's interval and start and end dates.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.commons.core.qos.HomeDashboardEvent;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosSiteEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class QosDashboardQueryJobTest {

    @Test
    void aFailedHomeDashboardEventIsDroppedFromTheMerge() {
        Date start = new Date(1_000_000L);
        Date end = new Date(2_000_000L);
        // One empty site event is reused for all five section slots of the successful event.
        QosSiteEvent site = new QosSiteEvent(QosQueryType.SITE, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        HomeDashboardEvent succeeded = new HomeDashboardEvent(QosQueryInterval.FIFTEEN_MINUTES, site, site, site, site, site, start, end);
        // This event is built from an exception alone, so it has no interval or dates to offer the
        // merge.
        HomeDashboardEvent failed = new HomeDashboardEvent(new Exception("device unreachable"));

        // Passes null as the second argument and 10 as the limit. The failed event must be left
        // out instead of passing its exception on to the merged result.
        HomeDashboardEvent merged = QosDashboardQueryJob.aggragateAndTruncateHomeDashboardEvents(Arrays.asList(succeeded, failed), null, 10);

        assertNull(merged.getException());
        assertEquals(QosQueryInterval.FIFTEEN_MINUTES, merged.getQueryInterval());
        assertEquals(start, merged.getStartDate());
        assertEquals(end, merged.getEndDate());
    }
}
