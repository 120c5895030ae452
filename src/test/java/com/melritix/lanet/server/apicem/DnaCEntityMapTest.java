/*
 * Checks that building the serial-to-id map from a DNA Center device list keeps a device with a
 * serial number and management address, and drops one that has only an id.
 */
package com.melritix.lanet.server.apicem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * DNA Center can list a device that has neither a serial number nor a management address.
 */
class DnaCEntityMapTest {

    @Test
    void aDeviceWithoutSerialOrAddressIsLeftOutOfTheMap() {
        DnacNetworkDevice router = new DnacNetworkDevice();
        router.setId("router-id");
        router.setSerialNumber("FTX1234A0BC");
        router.setManagementIpAddress("192.0.2.1");
        // Only the id is set; the serial number and management address are never set.
        DnacNetworkDevice unmanaged = new DnacNetworkDevice();
        unmanaged.setId("unmanaged-id");
        DnaCEntityMap entityMap = new DnaCEntityMap();

        entityMap.setDeviceSerialToDnaCIdMap(Arrays.asList(router, unmanaged));

        assertEquals(1, entityMap.getDeviceSerialToDnaCIdMap().size());
        // The map is keyed by DeviceSerial, so lookup uses a new DeviceSerial with equal text and
        // returns the device object itself.
        assertEquals("router-id", entityMap.getDeviceSerialToDnaCIdMap().get(new DeviceSerial("FTX1234A0BC")).getId());
    }
}
