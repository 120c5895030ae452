/*
 * Logs in two monitor-only users and has one of them try to log out the other's session through
 * /clients/user/logout. The call must get 403, and the other session must still exist. The second
 * login's token is unused; it is called only to create a session, whose id is then found by
 * scanning the session infos by username.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientStatisticsControllerTest {

    private static RestApiFixture api;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
    }

    @Test
    void aUserWithoutUserManagementCannotLogOutAnotherUsersSession() throws Exception {
        api.addUser("carla", Role.MONITOR_ONLY, "Carla-pw1");
        api.addUser("colin", Role.MONITOR_ONLY, "Colin-pw1");
        String carla = api.token("carla", "Carla-pw1");
        api.token("colin", "Colin-pw1");
        // If no session for colin is listed, this stays null and the send below throws
        // NullPointerException.
        SessionId colinsSession = null;
        for (SessionInfo info : api.sessionManager.getSessionInfos()) {
            if ("colin".equals(info.getUsername())) {
                // If several sessions match, the last one listed is used.
                colinsSession = info.getSessionId();
            }
        }

        // The body is the raw session id string, not JSON.
        HttpResponse<String> loggedOut = api.send("POST", "/clients/user/logout", carla, colinsSession.getSessionIdString());

        assertEquals(403, loggedOut.statusCode(), loggedOut.body());
        // The session is looked up again to prove it was not ended despite the refusal.
        assertNotNull(api.sessionManager.getSessionInfo(colinsSession));
    }
}
