/*
 * The first test builds its own HttpRequest, rather than using the fixture's send, so it can set
 * Accept to text/csv for the CSV export. It expects 403 both as the HTTP status and as the
 * statusCode field of the JSON body. The second test checks that committing an import with a
 * non-numeric id gives 404.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class DevicesImportExportControllerTest {

    /** The licence's refusal of a text/csv endpoint still reaches the caller as its JSON error. */
    @Test
    void whileUnlicensedTheCsvExportIsForbidden() throws Exception {
        RestApiFixture api = RestApiFixture.get();
        // The /v1 prefix is written into the URI here, and the admin token goes in as a bearer
        // header.
        HttpRequest request = HttpRequest.newBuilder(URI.create(api.baseUri + "/v1/devices/export/csv"))
                .header("Accept", "text/csv")
                .header("Authorization", "Bearer " + api.adminToken())
                .GET().build();

        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

        assertEquals(403, response.statusCode(), response.body());
        // The body is parsed as JSON even though text/csv was requested.
        assertEquals(403, api.json(response.body()).get("statusCode").asInt(), response.body());
    }

    @Test
    void committingAnImportWhoseIdIsNotANumberIsNotFound() throws Exception {
        RestApiFixture api = RestApiFixture.get();

        HttpResponse<String> response = api.send("POST", "/devices/import/csv/not-a-number", api.adminToken(), null);

        assertEquals(404, response.statusCode(), response.body());
    }
}
