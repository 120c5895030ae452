/*
 * Uses the shared REST fixture with an admin token. It saves a password policy and reads it back,
 * and it posts a password restriction with a minimum length of 0, expecting 400. The policy GET is
 * sent with no token, and its fields are read from the body.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationOptionsControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void aSavedPasswordPolicyIsReadBack() throws Exception {
        HttpResponse<String> saved = api.send("POST", "/authenticationOptions/passwordPolicy", admin,
                "{\"passwordLifetime\":90,\"passwordChangeRestrictionPeriod\":2,\"maxStoredPreviousPasswords\":4}");
        // The response body is the failure message, so a refused save shows the server's reason.
        assertEquals(200, saved.statusCode(), saved.body());

        JsonNode policy = api.json(api.send("GET", "/authenticationOptions/passwordPolicy", null, null).body());

        assertEquals(90, policy.get("passwordLifetime").asLong());
        assertEquals(2, policy.get("passwordChangeRestrictionPeriod").asLong());
        assertEquals(4, policy.get("maxStoredPreviousPasswords").asInt());
    }

    @Test
    void aZeroMinimumPasswordLengthIsRefused() throws Exception {
        HttpResponse<String> saved = api.send("POST", "/authenticationOptions/passwordRestriction", admin,
                "{\"minimumRequiredLength\":0,\"requiredUpperCase\":0,\"requiredLowerCase\":0,\"requiredNumeric\":0,\"requiredNonAlphaNumeric\":0}");

        // Every count in the body is 0, including the minimum length.
        assertEquals(400, saved.statusCode());
    }
}
