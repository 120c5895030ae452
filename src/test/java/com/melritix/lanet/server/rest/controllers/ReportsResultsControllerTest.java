/*
 * Checks, through the licensed /v1 path and with the shared administrator token, that a results
 * search given only a one-day time range and no type answers 204 No Content rather than an error.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsResultsControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void aSearchWithoutTypeCoversAllTypes() throws Exception {
        HttpResponse<String> found = api.sendLicensed("GET", "/reports/results/search?startTime=2020-01-01T00:00:00Z&endTime=2020-01-02T00:00:00Z", admin, null);

        // The body is passed as the failure message, so an unexpected status shows what the server
        // answered.
        assertEquals(204, found.statusCode(), found.body());
    }
}
