/*
 * Builds the config manager over an in-memory property store, a test license service and a simple
 * node manager, and shares that one store with the SNMP credentials manager. One test checks that
 * a device add is refused and leaves no serial behind. The other checks that close still returns
 * within ten seconds after an empty bulk SNMP settings change.
 */
package com.melritix.lanet.server.core.configmanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.node.SimpleNodeManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SdfConfigManagerImplTest {

    @Test
    void noDeviceIsAddedWithoutALicense() throws Exception {
        InMemoryPropNodeStore configStore = new InMemoryPropNodeStore();
        SimpleNodeManager nodeManager = new SimpleNodeManager();
        // the license service in its unlicensed state
        SdfConfigManagerImpl configManager = new SdfConfigManagerImpl(configStore, LicenseUtils.getTestLicensePropertiesService(), nodeManager,
                new SnmpCredentialsStoreManagerImpl(configStore));
        DeviceSerial serial = new DeviceSerial("FTX1111A0B1");

        // The device goes on the local node of the same node manager the config manager holds.
        boolean added = configManager.addDevice(nodeManager.getLocalNodeId(), new DeviceInfo().setSerial(serial).setSystemName("edge-1"), new DeviceSettings(), null, null);

        assertFalse(added);
        // Checks that the refused add left no trace, since even the serial is not recorded.
        assertFalse(configManager.hasDeviceSerial(serial));
        configManager.close();
    }

    /** A bulk SNMP change with nothing in it leaves the manager free to close. */
    @Test
    void closeReturnsAfterAnEmptyBulkSnmpChange() throws Exception {
        InMemoryPropNodeStore configStore = new InMemoryPropNodeStore();
        SdfConfigManagerImpl configManager = new SdfConfigManagerImpl(configStore, LicenseUtils.getTestLicensePropertiesService(), new SimpleNodeManager(),
                new SnmpCredentialsStoreManagerImpl(configStore));

        configManager.setSnmpConnectionSettingsSpecBulk(Collections.emptyMap());

        // assertTimeoutPreemptively runs close on another thread and fails at ten seconds, so a
        // close that blocks on the empty bulk change fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), configManager::close);
    }
}
