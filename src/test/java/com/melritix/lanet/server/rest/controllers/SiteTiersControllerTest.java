/*
 * Covers tier categorization selection over /api. Choosing a categorization that is not yet
 * selected makes it the sites manager's selected one, and naming an unknown id gives 400 and
 * leaves the selection as it was.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SiteTiersControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void aSelectedCategorizationIsTheOneListedAsSelected() throws Exception {
        JsonNode categorizations = api.json(api.send("GET", "/tier/categorizations", admin, null).body());
        String other = null;
        // findParents collects every object in the response that holds a selected field, at any
        // depth; the loop keeps the last unselected one it meets.
        for (JsonNode categorization : categorizations.findParents("selected")) {
            if (!categorization.get("selected").asBoolean()) {
                other = categorization.get("id").asText();
            }
        }
        // The test needs at least one unselected categorization, and this assertion prints the
        // whole response if none exists.
        assertTrue(other != null, categorizations.toString());

        // The PUT carries no body; the id in the path alone names the categorization to select.
        HttpResponse<String> selected = api.send("PUT", "/tier/categorizations/" + other, admin, null);

        assertEquals(200, selected.statusCode(), selected.body());
        assertEquals(other, api.sitesManager.getTiersManager().getSelectedCategorization().getId());
    }

    @Test
    void anUnknownCategorizationIsABadRequest() throws Exception {
        // Read first because the fixture is shared and earlier tests may have changed the
        // selection; the test only proves that a refused request leaves it unchanged.
        String before = api.sitesManager.getTiersManager().getSelectedCategorization().getId();

        assertEquals(400, api.send("PUT", "/tier/categorizations/no-such-categorization", admin, null).statusCode());
        assertEquals(before, api.sitesManager.getTiersManager().getSelectedCategorization().getId());
    }
}
