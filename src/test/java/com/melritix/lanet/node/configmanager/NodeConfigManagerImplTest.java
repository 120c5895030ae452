/*
 * Checks NodeConfigManagerImpl instances, each built with a random NodeId and a
 * DummyPropNodeStore. Closing one manager must leave a second one usable. A profile-based SNMP
 * spec must resolve to null. Each test closes the managers it opens in finally.
 */
package com.melritix.lanet.node.configmanager;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.client.core.dummy.DummyPropNodeStore;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.node.NodeId;

import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

class NodeConfigManagerImplTest {

    @Test
    void closingOneManagerLeavesAnotherWorking() throws Exception {
        // The batching loggers only take items while the config log is enabled.
        Configurator.setLevel("configLog", Level.INFO);
        NodeConfigManagerImpl closed = new NodeConfigManagerImpl(new NodeId(UUID.randomUUID()), new DummyPropNodeStore());
        NodeConfigManagerImpl open = new NodeConfigManagerImpl(new NodeId(UUID.randomUUID()), new DummyPropNodeStore());
        try {
            // The first test has no assert: it passes when removeDevice2 on the open manager
            // returns normally after the other manager has been closed.
            closed.close();
            open.removeDevice2(new DeviceSerial("FTX1234"));
        } finally {
            open.close();
        }
    }

    @Test
    void profileSpecWithoutCredentialsStoreResolvesToNull() throws Exception {
        NodeConfigManagerImpl manager = new NodeConfigManagerImpl(new NodeId(UUID.randomUUID()), new DummyPropNodeStore());
        try {
            // With a DummyPropNodeStore there is no credentials store to resolve "profile-1" from,
            // so the effective settings are null.
            assertNull(manager.getEffectiveSnmpConnectionSettings(new ProfileSnmpConnectionSettingsSpec("profile-1")));
        } finally {
            manager.close();
        }
    }
}
