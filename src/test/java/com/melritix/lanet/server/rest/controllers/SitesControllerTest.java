/*
 * Tests the sites endpoints over /api against the shared fixture: create and read back, a refused
 * duplicate name, an unknown id, creation limited to administrators, and a bulk add without
 * business hours. All tests share one sites manager, so each one uses site names no other test
 * uses.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.lanet.commons.core.user.Role;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SitesControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void aCreatedSiteIsReadBackById() throws Exception {
        HttpResponse<String> created = api.send("POST", "/sites", admin,
                "{\"siteName\":\"Harbor Office\",\"siteDescription\":\"two floors\"}");
        assertEquals(200, created.statusCode(), created.body());
        // The request carries no id, so the one assigned by the server is read from the create
        // response.
        String id = api.json(created.body()).get("id").asText();

        HttpResponse<String> read = api.send("GET", "/sites/" + id, admin, null);

        assertEquals(200, read.statusCode(), read.body());
        JsonNode site = api.json(read.body());
        assertEquals("Harbor Office", site.get("siteName").asText());
        assertEquals("two floors", site.get("siteDescription").asText());
        // path keeps a missing isDataCenter field from throwing, so its absence fails this
        // assertion with the given message.
        assertEquals("false", site.path("isDataCenter").asText(), "a site is not a data center unless it says so");
    }

    @Test
    void aSecondSiteWithTheSameNameIsRefused() throws Exception {
        String site = "{\"siteName\":\"Depot\"}";
        // The first create must succeed, so the later 400 can only come from the repeated name.
        assertEquals(200, api.send("POST", "/sites", admin, site).statusCode());

        HttpResponse<String> again = api.send("POST", "/sites", admin, site);

        assertEquals(400, again.statusCode());
        // Counting in the sites manager shows the refused call added no second site with that
        // name.
        assertEquals(1, api.sitesManager.getSites().stream().filter(s -> s.getSiteName().equals("Depot")).count());
    }

    @Test
    void anUnknownSiteIdIsABadRequest() throws Exception {
        assertEquals(400, api.send("GET", "/sites/no-such-site", admin, null).statusCode());
    }

    @Test
    void onlyAnAdministratorCreatesSites() throws Exception {
        // addUser waits until the user is activated with its own password, so the token call below
        // does not run into a first-login password change.
        api.addUser("monty", Role.MONITOR_ONLY, "Monty-pw1");

        // The token is valid, so the 403 comes from the role check and not from a failed login,
        // which would be a 401.
        HttpResponse<String> created = api.send("POST", "/sites", api.token("monty", "Monty-pw1"), "{\"siteName\":\"Monty Site\"}");

        assertEquals(403, created.statusCode());
        assertEquals(false, api.sitesManager.hasSiteByName("Monty Site"));
    }

    @Test
    void aBulkAddOfASiteWithoutBusinessHoursSucceeds() throws Exception {
        // The body is a JSON array of sites; this one has an empty tag list and no business hours
        // field.
        HttpResponse<String> added = api.send("POST", "/sites/bulkAddUpdate", admin, "[{\"siteName\":\"Bulk North\",\"tags\":[]}]");

        assertEquals(200, added.statusCode(), added.body());
        assertEquals(true, api.sitesManager.hasSiteByName("Bulk North"));
    }
}
