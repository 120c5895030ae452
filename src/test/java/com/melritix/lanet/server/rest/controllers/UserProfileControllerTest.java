/*
 * Checks over HTTP that a freshly added admin user can generate an API key and then read back a
 * non-empty key. The user's own login token comes from the shared RestApiFixture.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.commons.core.user.Role;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserProfileControllerTest {

    private static RestApiFixture api;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
    }

    @Test
    void aGeneratedApiKeyIsReadBack() throws Exception {
        api.addUser("kiran", Role.ADMIN, "Kiran-pw1");
        String token = api.token("kiran", "Kiran-pw1");

        HttpResponse<String> generated = api.send("POST", "/user/apiKey", token, null);
        assertEquals(200, generated.statusCode(), generated.body());

        // the current-user cache hears of the new key through the token manager's event dispatcher
        HttpResponse<String> read = api.send("GET", "/user/apiKey", token, null);
        // Up to 100 retries 20 ms apart bound the wait to about two seconds; if the key is still
        // missing after that, the status assertion below fails with the last body.
        for (int i = 0; i < 100 && read.statusCode() == 404; i++) {
            Thread.sleep(20);
            read = api.send("GET", "/user/apiKey", token, null);
        }
        assertEquals(200, read.statusCode(), read.body());
        assertFalse(api.json(read.body()).get("response").asText().isEmpty(), read.body());
    }
}
