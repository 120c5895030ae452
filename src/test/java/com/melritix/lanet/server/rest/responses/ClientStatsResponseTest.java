/*
 * Covers how ClientStatsResponse is written to JSON by the server's default object mapper and how
 * it orders. session() builds admin entries that differ only in session id and last login time, so
 * each test varies just those. A login time of 0 must come out as a JSON null. Two entries with
 * equal login times but different session ids must compare as 0 in both directions.
 */
package com.melritix.lanet.server.rest.responses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.rest.ObjectMapperProvider;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ClientStatsResponseTest {

    private static ClientStatsResponse session(String sessionId, long lastLoginTime) {
        return new ClientStatsResponse("admin", Role.ADMIN, lastLoginTime, null, 1L, 1L, true, null, 1L, sessionId, null, "c", new HashMap<>());
    }

    @Test
    void aZeroLoginTimeIsWrittenAsNoLoginTime() {
        assertTrue(ObjectMapperProvider.createDefaultObjectMapper().valueToTree(session("s1", 0L)).get("lastLoginTime").isNull());
    }

    @Test
    void sessionsWithTheSameLoginTimeCompareEqualBothWays() {
        ClientStatsResponse first = session("s1", 1000L);
        ClientStatsResponse second = session("s2", 1000L);

        assertEquals(0, first.compareTo(second));
        assertEquals(0, second.compareTo(first));
    }
}
