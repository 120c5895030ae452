package com.melritix.lanet.client.main;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * The client's per-service endpoints.
 */
class ClientRoutesTest {

    /**
     * The QoS report route consumes its endpoint, so a routing report sent to the same endpoint
     * would be stamped and sent as a QoS report call.
     */
    @Test
    void routingReportEndpointIsNotTheQosReportRoute() {
        assertNotEquals(ClientRoutes.QOS_REPORT_SERVICE_OUTIN_URL, ClientRoutes.ROUTING_REPORT_SERVICE_OUTIN_URL);
    }
}
