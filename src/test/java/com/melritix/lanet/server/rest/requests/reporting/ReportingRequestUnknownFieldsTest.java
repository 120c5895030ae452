/*
 * Reads two reporting request types with a default Jackson mapper and checks that a declared value
 * still comes through. Each body carries one extra property, "id" on the threshold and
 * "clientVersion" on the queue job. A default ObjectMapper rejects properties a class does not
 * map, so these pass only if the classes accept them.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ReportingRequestUnknownFieldsTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void aThresholdWithAnUndeclaredFieldIsStillRead() throws Exception {
        WanCapacityPlanningThresholdRequest request = mapper.readValue(
                "{\"severity\":\"Critical\",\"value\":90,\"match\":\"any\",\"id\":7}", WanCapacityPlanningThresholdRequest.class);

        assertEquals(90, request.getValue());
    }

    @Test
    void aQueueJobWithAnUndeclaredFieldIsStillRead() throws Exception {
        QueueJobRequest request = mapper.readValue("{\"name\":\"weekly\",\"clientVersion\":\"2\"}", QueueJobRequest.class);

        assertEquals("weekly", request.getName());
    }
}
