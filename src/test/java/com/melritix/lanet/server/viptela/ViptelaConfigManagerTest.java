/*
 * Checks that clearConfiguration, on a manager built from a configuration and a new
 * InternetProxyManager, returns that configuration, identified by its hostname. It also checks
 * that getConfiguration is null afterwards.
 */
package com.melritix.lanet.server.viptela;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.server.core.proxy.InternetProxyManager;

import org.junit.jupiter.api.Test;

/**
 * A manager built around a given configuration has no store behind it.
 */
class ViptelaConfigManagerTest {

    @Test
    void clearingAManagerBuiltAroundAConfigurationReturnsThatConfiguration() {
        ViptelaConfigManager manager = new ViptelaConfigManager(
                new ViptelaConfiguration("vmanage.example", "admin", "secret".toCharArray()), new InternetProxyManager());

        ViptelaConfiguration cleared = manager.clearConfiguration();

        assertEquals("vmanage.example", cleared.getHostname());
        assertNull(manager.getConfiguration());
        manager.close();
    }
}
