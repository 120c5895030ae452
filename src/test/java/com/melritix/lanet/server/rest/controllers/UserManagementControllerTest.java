/*
 * Drives the user management endpoints over HTTP through the shared RestApiFixture. One test adds
 * a user with an admin token and finds it both in the listing and in the user manager. Another
 * checks that a monitor-only user gets 403 when adding a user and that nothing is stored. The last
 * creates an API key for a user, deletes that user, and checks that the key is then refused with
 * 401.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.lanet.commons.core.user.Role;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserManagementControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void anAddedUserIsListed() throws Exception {
        HttpResponse<String> added = api.send("PUT", "/userManagement/users/Nadia", admin,
                "{\"directory\":\"INTERNAL\",\"role\":\"MONITOR_ONLY\",\"activated\":true,\"sessionTimeoutInterval\":3600000,"
                        + "\"password\":\"Nadia-pw1\",\"displayName\":\"Nadia\"}");
        assertEquals(200, added.statusCode(), added.body());

        HttpResponse<String> listed = api.send("GET", "/userManagement/users", admin, null);

        assertEquals(200, listed.statusCode(), listed.body());
        boolean found = false;
        // findParents collects every object holding a userName field anywhere in the body, so the
        // check does not depend on how the list is wrapped.
        for (JsonNode user : api.json(listed.body()).findParents("userName")) {
            // The user was added under a capitalized path segment but is matched in lower case,
            // both here and in the role lookup below, so the test expects the stored name in lower
            // case.
            found |= "nadia".equals(user.get("userName").asText());
        }
        assertTrue(found, listed.body());
        assertEquals(Role.MONITOR_ONLY, api.userManager.getRole("nadia"));
    }

    @Test
    void aUserWithoutUserManagementCannotAddUsers() throws Exception {
        // The added user has the monitor-only role, and the body asks for an ADMIN account, so a
        // 403 is the only outcome that keeps the role check intact.
        api.addUser("molly", Role.MONITOR_ONLY, "Molly-pw1");

        HttpResponse<String> added = api.send("PUT", "/userManagement/users/intruder", api.token("molly", "Molly-pw1"),
                "{\"directory\":\"INTERNAL\",\"role\":\"ADMIN\",\"activated\":true,\"sessionTimeoutInterval\":3600000,"
                        + "\"password\":\"Intruder-pw1\",\"displayName\":\"Intruder\"}");

        assertEquals(403, added.statusCode());
        assertFalse(api.userManager.hasUser("intruder"));
    }

    @Test
    void aDeletedUsersApiKeyNoLongerAuthenticates() throws Exception {
        api.addUser("dora", Role.MONITOR_ONLY, "Dora-pw1");
        String token = api.token("dora", "Dora-pw1");
        assertEquals(200, api.send("POST", "/user/apiKey", token, null).statusCode());
        HttpResponse<String> read = api.send("GET", "/user/apiKey", token, null);
        // The new key may not be readable at once, so the read is retried while it returns 404.
        // The loop allows up to 100 retries 20 ms apart, about two seconds, before the body is
        // used anyway.
        for (int i = 0; i < 100 && read.statusCode() == 404; i++) {
            Thread.sleep(20);
            read = api.send("GET", "/user/apiKey", token, null);
        }
        String apiKey = api.json(read.body()).get("response").asText();

        assertEquals(200, api.send("DELETE", "/userManagement/users/dora", admin, null).statusCode());
        // syncListeners is called before the key is tried so that the 401 check does not race the
        // handling of the deletion.
        api.userManager.syncListeners();

        // The API key itself is sent in place of the login token.
        assertEquals(401, api.send("GET", "/user/apiKey", apiKey, null).statusCode());
    }
}
