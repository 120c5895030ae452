/*
 * Checks that load on a manager constructed with an explicit configuration keeps that
 * configuration's hostname.
 */
package com.melritix.lanet.server.apicem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.server.core.proxy.InternetProxyManager;

import org.junit.jupiter.api.Test;

/**
 * A manager built around a given configuration has no store behind it.
 */
class ApicEmConfigManagerTest {

    @Test
    void loadingAManagerBuiltAroundAConfigurationKeepsThatConfiguration() {
        ApicEmConfigManager manager = new ApicEmConfigManager(
                new ApicEmConfiguration("dnac.example", "admin", "secret".toCharArray()), new InternetProxyManager());

        // load runs with no store behind the manager. Afterwards getConfiguration must still
        // report dnac.example.
        manager.load();

        assertEquals("dnac.example", manager.getConfiguration().getHostname());
        manager.close();
    }
}
