/*
 * Tests OAuth logins through the fixture, each with its own new user. A password grant returns a
 * bearer token that authenticates an API call, and a wrong password gives 400 with invalid_grant.
 * A locked account gives 400 mentioning the lock, and a call through sendLicensed gives 403 with
 * "Invalid license". A token that was never issued gives 401 with a non-empty body.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.user.Role;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OAuthAuthorizationFlowControllerTest {

    private static RestApiFixture api;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
    }

    @Test
    void passwordGrantGivesATokenThatAuthenticatesApiCalls() throws Exception {
        api.addUser("olivia", Role.ADMIN, "Olivia-pw1");

        HttpResponse<String> login = api.login("olivia", "Olivia-pw1");

        assertEquals(200, login.statusCode(), login.body());
        JsonNode body = api.json(login.body());
        // The token type is compared in lower case, exactly as returned.
        assertEquals("bearer", body.get("token_type").asText());
        // The issued access token is used directly as the bearer token for an ordinary endpoint.
        HttpResponse<String> call = api.send("GET", "/system/javaVersion", body.get("access_token").asText(), null);
        assertEquals(200, call.statusCode(), call.body());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        api.addUser("walter", Role.ADMIN, "Walter-pw1");

        HttpResponse<String> login = api.login("walter", "not-his-password");

        assertEquals(400, login.statusCode());
        assertEquals("invalid_grant", api.json(login.body()).get("error").asText());
    }

    @Test
    void lockedAccountIsRefusedWithTheLockedOutReason() throws Exception {
        api.addUser("lena", Role.ADMIN, "Lena-pw1");
        // The account is locked after creation, so the correct password below is refused only for
        // the lock.
        api.loginManager.setUserLockedOut("lena", true, null, new UserActivitySource("test", "lock"));

        HttpResponse<String> login = api.login("lena", "Lena-pw1");

        assertEquals(400, login.statusCode());
        assertTrue(login.body().contains("locked"), login.body());
    }

    @Test
    void whileUnlicensedTheServersApiRefusesAnAuthenticatedCall() throws Exception {
        api.addUser("uma", Role.ADMIN, "Uma-pw1");

        // The same endpoint that returns 200 through send in the first test is sent here through
        // sendLicensed.
        HttpResponse<String> call = api.sendLicensed("GET", "/system/javaVersion", api.token("uma", "Uma-pw1"), null);

        assertEquals(403, call.statusCode());
        assertTrue(call.body().contains("Invalid license"), call.body());
    }

    @Test
    void apiCallWithoutAValidTokenIsUnauthorized() throws Exception {
        // A token string that no login ever produced.
        HttpResponse<String> call = api.send("GET", "/system/javaVersion", "no-such-token", null);

        assertEquals(401, call.statusCode());
        assertFalse(call.body().isEmpty());
    }
}
