/*
 * Sets the device-name preference through PUT and checks that both the config manager and the GET
 * report the new value. It also checks that a device serial that was never added gives 404.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DevicesControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void devicePreferencesSetAreReadBack() throws Exception {
        // Sending the opposite of the current value makes the PUT change the setting, whatever an
        // earlier test left.
        boolean flipped = !api.configManager.isUseDeviceNames();

        // The boolean is concatenated as a JSON literal, true or false.
        HttpResponse<String> set = api.send("PUT", "/devices/preferences", admin, "{\"useDeviceName\":" + flipped + "}");

        assertEquals(200, set.statusCode(), set.body());
        assertEquals(flipped, api.configManager.isUseDeviceNames());
        assertEquals(flipped, api.json(api.send("GET", "/devices/preferences", admin, null).body()).get("useDeviceName").asBoolean());
    }

    @Test
    void anUnknownDeviceIsNotFound() throws Exception {
        HttpResponse<String> read = api.send("GET", "/devices/NO-SUCH-SERIAL", admin, null);

        assertEquals(404, read.statusCode(), read.body());
    }
}
