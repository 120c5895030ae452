/*
 * Exercises the SNMP credential profile endpoints over HTTP through the shared RestApiFixture,
 * using an admin token fetched once before all tests. One test adds a profile and reads it back by
 * the id found in the add response. The others check that a v1 profile is refused with 400 and
 * leaves the stored count unchanged, and that GET and DELETE of an unknown id both give 404.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SnmpCredentialsStoreControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void anAddedCredentialProfileIsReadBackById() throws Exception {
        HttpResponse<String> added = api.send("POST", "/snmpCredentials/profiles", admin,
                "{\"profileName\":\"branch-ro\",\"port\":161,\"snmpVersion\":\"v2c\",\"settings\":{\"snmpCommunity\":\"branch-community\"}}");
        assertEquals(200, added.statusCode(), added.body());
        // findValue searches the whole response tree, so the id is found whether or not it sits at
        // the top level of the body.
        String id = api.json(added.body()).findValue("id").asText();

        HttpResponse<String> read = api.send("GET", "/snmpCredentials/profiles/" + id, admin, null);

        assertEquals(200, read.statusCode(), read.body());
        JsonNode profile = api.json(read.body());
        assertEquals("branch-ro", profile.findValue("profileName").asText());
        assertEquals(161, profile.findValue("port").asInt());
    }

    @Test
    void aProfileWithAnUnsupportedSnmpVersionIsRefused() throws Exception {
        // The count comes from the manager directly, not over HTTP, and only before and after
        // counts are compared, because other tests on the shared fixture may add profiles of their
        // own.
        int before = api.snmpCredentialsStoreManager.getAllProfiles().size();

        HttpResponse<String> added = api.send("POST", "/snmpCredentials/profiles", admin,
                "{\"profileName\":\"old\",\"port\":161,\"snmpVersion\":\"v1\",\"settings\":{\"snmpCommunity\":\"x\"}}");

        assertEquals(400, added.statusCode());
        assertEquals(before, api.snmpCredentialsStoreManager.getAllProfiles().size());
    }

    @Test
    void anUnknownProfileIsNotFound() throws Exception {
        // The id is a plain string that no add response returned, so the lookup must fail rather
        // than match a stored profile.
        assertEquals(404, api.send("GET", "/snmpCredentials/profiles/no-such-profile", admin, null).statusCode());
    }

    @Test
    void deletingAnUnknownProfileIsNotFound() throws Exception {
        assertEquals(404, api.send("DELETE", "/snmpCredentials/profiles/no-such-profile", admin, null).statusCode());
    }
}
