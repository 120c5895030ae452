/*
 * Checks that a favorite report added by the admin appears in the admin's list but not in the list
 * of a new admin user. It also checks that a favorite id which is not a UUID gives 400.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.user.Role;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportFavoriteControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void aFavoriteReportIsListedForItsUserOnly() throws Exception {
        HttpResponse<String> created = api.send("POST", "/reports/favorites", admin, "{\"reportId\":\"top-talkers\",\"reportCategory\":\"FLOW\"}");
        assertEquals(200, created.statusCode(), created.body());
        // The new user is added after the favorite exists and has the same ADMIN role, so any
        // difference between the lists comes from the user, not the role.
        api.addUser("fern", Role.ADMIN, "Fern-pw1");

        String mine = api.send("GET", "/reports/favorites", admin, null).body();
        String hers = api.send("GET", "/reports/favorites", api.token("fern", "Fern-pw1"), null).body();

        assertTrue(mine.contains("top-talkers"), mine);
        // Searches the whole response body for the report id, so it must not appear anywhere in
        // her list.
        assertFalse(hers.contains("top-talkers"), hers);
    }

    @Test
    void aMalformedFavoriteIdIsABadRequest() throws Exception {
        // The id is not a UUID and gives 400, not 404.
        assertEquals(400, api.send("GET", "/reports/favorites/not-a-uuid", admin, null).statusCode());
    }
}
