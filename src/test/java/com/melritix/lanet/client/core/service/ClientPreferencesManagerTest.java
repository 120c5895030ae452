/*
 * Checks that an interface-level long preference with nothing stored comes back as its long
 * default, 30000 for the polling interval. The manager is rooted at a test node in the user
 * preference tree, and the finally block removes that node after the check.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.client.core.service.ClientPreferencesManager.GeneralPreferenceKeys;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientPreferencesManagerTest {

    @Test
    void interfaceLongPreferenceFallsBackToTheLongDefault() throws Exception {
        // The finally block removes the node at the full path that matches this name, so the next
        // run starts with no stored values.
        ClientPreferencesManager preferences = new ClientPreferencesManager("clientPreferencesManagerTest");
        try {
            assertEquals(30000L, preferences.getInterfaceLongPreference(GeneralPreferenceKeys.POLLING_INTERVAL,
                    new DeviceSerial("Device"), "Gi0/0"));
        } finally {
            // The manager's nodes are in the user's own preferences; leave none of them behind.
            Preferences.userRoot().node("/com/lanvoto/liveaction/client/clientPreferencesManagerTest").removeNode();
        }
    }
}
