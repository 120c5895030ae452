/*
 * Tests the WAN capacity planning endpoints over HTTP through the shared RestApiFixture. The
 * custom-threshold flag is set and read back. A config list lacking a default entry, and a reset
 * by a monitor-only user, must each be refused, with the stored configs still equal to a snapshot
 * taken before the request.
 */
package com.melritix.lanet.server.rest.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdConfig;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WanCapacityPlanningControllerTest {

    private static RestApiFixture api;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        api = RestApiFixture.get();
        admin = api.adminToken();
    }

    @Test
    void theUseCustomThresholdsFlagSetIsReadBack() throws Exception {
        assertEquals(200, api.send("POST", "/wanCapacity/useCustomThresholds", admin, "{\"useCustomThreshold\":true}").statusCode());

        HttpResponse<String> read = api.send("GET", "/wanCapacity/useCustomThresholds", admin, null);

        assertEquals(200, read.statusCode(), read.body());
        assertEquals(true, api.json(read.body()).findValue("useCustomThreshold").asBoolean());
    }

    @Test
    void thresholdConfigsWithoutADefaultAreRefused() throws Exception {
        // The snapshot is compared with equals after the request, so the check relies on the
        // returned list's element-by-element equality.
        List<WanCapacityPlanningCustomThresholdConfig> before = api.wanThresholdManager.getWanCapacityPlanningCustomThresholdConfigs();

        // The single config has a flex search filter, rank 0 and no thresholds; without a default
        // entry the whole list is expected to be rejected with 400.
        HttpResponse<String> saved = api.send("POST", "/wanCapacity/configs", admin,
                "{\"configs\":[{\"displayName\":\"branches\",\"flexSearch\":\"site:branch\",\"thresholds\":[],\"rank\":0}]}");

        assertEquals(400, saved.statusCode());
        assertEquals(before, api.wanThresholdManager.getWanCapacityPlanningCustomThresholdConfigs());
    }

    @Test
    void aUserWithoutReportManagementCannotResetTheThresholdConfigs() throws Exception {
        api.addUser("wanda", Role.MONITOR_ONLY, "Wanda-pw1");
        List<WanCapacityPlanningCustomThresholdConfig> before = api.wanThresholdManager.getWanCapacityPlanningCustomThresholdConfigs();

        // The token comes from logging in as the monitor-only user just added, so a 403 shows that
        // the permission check, not authentication, stopped the reset.
        HttpResponse<String> reset = api.send("DELETE", "/wanCapacity/configs", api.token("wanda", "Wanda-pw1"), null);

        assertEquals(403, reset.statusCode());
        assertEquals(before, api.wanThresholdManager.getWanCapacityPlanningCustomThresholdConfigs());
    }
}
