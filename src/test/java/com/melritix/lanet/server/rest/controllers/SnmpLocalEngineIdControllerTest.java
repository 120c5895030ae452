/*
 * Checks over HTTP, with an admin token from the shared RestApiFixture, that the server's SNMP
 * local engine id comes back as a non-empty hex string and that two consecutive reads return the
 * same value.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SnmpLocalEngineIdControllerTest {

    private static RestApiFixture api;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
    }

    @Test
    void theServersEngineIdIsTheSameOnEveryRead() throws Exception {
        String admin = api.adminToken();

        HttpResponse<String> first = api.send("GET", "/snmpLocalEngineId", admin, null);

        assertEquals(200, first.statusCode(), first.body());
        String engineId = api.json(first.body()).get("localEngineIdHexString").asText();
        assertFalse(engineId.isEmpty());
        // The second read is compared directly with the first, so an id that changed between the
        // two calls would fail here.
        assertEquals(engineId, api.json(api.send("GET", "/snmpLocalEngineId", admin, null).body()).get("localEngineIdHexString").asText());
    }
}
