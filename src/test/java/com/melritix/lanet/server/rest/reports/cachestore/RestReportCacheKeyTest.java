package com.melritix.lanet.server.rest.reports.cachestore;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class RestReportCacheKeyTest {

    @Test
    void unconstrainedDevicesDoNotShareAKeyWithAnEmptyResolution() {
        // null: an all-view user with no device constraint. Empty: a user whose view holds none of
        // the devices. The two must not be served each other's cached report.
        RestReportCacheKey.SingleReportKey allViewKey = new RestReportCacheKey.SingleReportKey(ReportCategory.QOS, "report", Collections.emptyMap(), null);
        RestReportCacheKey.SingleReportKey emptyKey = new RestReportCacheKey.SingleReportKey(ReportCategory.QOS, "report", Collections.emptyMap(), Collections.emptySet());

        assertNotEquals(allViewKey, emptyKey);
    }
}
