package com.melritix.lanet.client.core.service;

import com.melritix.lanet.client.core.service.ClientPreferencesManager.GeneralPreferenceKeys;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientPreferencesManagerTest {

    @Test
    void interfaceLongPreferenceFallsBackToTheLongDefault() {
        ClientPreferencesManager preferences = new ClientPreferencesManager("clientPreferencesManagerTest");

        assertEquals(30000L, preferences.getInterfaceLongPreference(GeneralPreferenceKeys.POLLING_INTERVAL,
                new DeviceSerial("Device"), "Gi0/0"));
    }
}
