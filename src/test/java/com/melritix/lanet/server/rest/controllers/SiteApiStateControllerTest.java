/*
 * Sets the site API state through /api as an administrator, then checks the change twice: once
 * directly in the fixture's sites manager and once by reading it back over GET.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SiteApiStateControllerTest {

    private static RestApiFixture api;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
    }

    @Test
    void theSiteApiStateSetIsReadBack() throws Exception {
        String admin = api.adminToken();

        HttpResponse<String> set = api.send("PUT", "/siteApiState", admin, "{\"configuredByUser\":true}");

        assertEquals(200, set.statusCode(), set.body());
        assertEquals(true, api.sitesManager.getApiState().isConfiguredByUser());
        // path rather than get keeps a missing field from throwing, so the assertion reports the
        // mismatch itself.
        assertEquals("true", api.json(api.send("GET", "/siteApiState", admin, null).body()).path("configuredByUser").asText());
    }
}
