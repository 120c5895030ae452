/*
 * Checks that a local timestamp in the repeated hour of a daylight-saving change carries that
 * instant's own UTC offset.
 */
package com.melritix.lanet.server.core.tech.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class SyslogMessageUtilsTest {

    @Test
    void localTimestampInRepeatedHourKeepsItsOwnOffset() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally to keep other tests from
        // seeing New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 2021-11-07T06:30:00Z is the second 01:30 of the fall-back night, in EST.
            assertEquals("2021-11-07T01:30:00-05:00", SyslogMessageUtils.makeLocalTimestamp(1636266600000L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
