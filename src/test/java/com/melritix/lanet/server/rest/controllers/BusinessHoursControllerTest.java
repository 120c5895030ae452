/*
 * Uses the shared REST fixture as admin to test business hours, which are tied to a site by name.
 * The tests check reading hours back by their id, refusing hours for a site never created, and
 * moving hours to another site. After a move, looking up the old site through the
 * BusinessHoursManager throws.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BusinessHoursControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    /**
     * Returns JSON for Monday and Friday, 08:00 to 17:30 UTC, without DST. The site name is
     * spliced in unescaped, so it must not contain quotes or backslashes.
     */
    private static String hours(String site) {
        return "{\"site\":\"" + site + "\",\"timeSettings\":{\"days\":[\"monday\",\"friday\"],\"startTime\":\"08:00\",\"endTime\":\"17:30\","
                + "\"timeZone\":{\"displayName\":\"UTC\",\"rawValue\":\"UTC\"},\"enableDst\":false}}";
    }

    @Test
    void businessHoursOfASiteAreReadBackById() throws Exception {
        // The site is created first; the second test shows that hours for a site that was never
        // created are refused.
        assertEquals(200, api.send("POST", "/sites", admin, "{\"siteName\":\"Mill Street\"}").statusCode());
        HttpResponse<String> created = api.send("POST", "/businesshours", admin, hours("Mill Street"));
        assertEquals(200, created.statusCode(), created.body());

        // The id is taken as text from the creation response and appended to the path.
        JsonNode read = api.json(api.send("GET", "/businesshours/" + api.json(created.body()).get("id").asText(), admin, null).body());

        assertEquals("Mill Street", read.get("site").asText());
        assertEquals("08:00", read.get("timeSettings").get("startTime").asText());
        assertEquals("17:30", read.get("timeSettings").get("endTime").asText());
        // Two entries, matching the Monday and Friday sent by hours.
        assertEquals(2, read.get("timeSettings").get("days").size());
    }

    @Test
    void businessHoursForAnUndefinedSiteAreRefused() throws Exception {
        HttpResponse<String> created = api.send("POST", "/businesshours", admin, hours("Nowhere Site"));

        assertEquals(400, created.statusCode());
        // Checks the manager directly, so a 400 that still stored the hours would fail.
        assertEquals(0, api.businessHoursManager.getAllResources().stream().filter(r -> "Nowhere Site".equals(r.getSite())).count());
    }

    @Test
    void businessHoursMovedToAnotherSiteLeaveTheOldSite() throws Exception {
        assertEquals(200, api.send("POST", "/sites", admin, "{\"siteName\":\"Quay Road\"}").statusCode());
        assertEquals(200, api.send("POST", "/sites", admin, "{\"siteName\":\"Dock Lane\"}").statusCode());
        String id = api.json(api.send("POST", "/businesshours", admin, hours("Quay Road")).body()).get("id").asText();

        HttpResponse<String> moved = api.send("PUT", "/businesshours/" + id, admin, hours("Dock Lane"));
        assertEquals(200, moved.statusCode(), moved.body());

        // The lookup throws once the old site has no hours, which shows the PUT moved the resource
        // rather than copying it.
        assertThrows(BusinessHoursManager.BusinessHoursInvalidOperationException.class,
                () -> api.businessHoursManager.getResourceBySiteName("Quay Road"));
    }
}
