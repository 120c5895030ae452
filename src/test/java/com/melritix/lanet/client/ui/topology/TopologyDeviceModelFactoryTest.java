/*
 * Asks the factory for a topology device model when the device is known only from a historical
 * record, and checks that the model takes its serial and its management address from that record.
 * All other inputs are null or empty.
 */
package com.melritix.lanet.client.ui.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import org.junit.jupiter.api.Test;

class TopologyDeviceModelFactoryTest {

    @Test
    void aDeviceKnownOnlyFromHistoryIsBuiltFromItsHistoricalInfo() throws Exception {
        DeviceSerial serial = new DeviceSerial("R1");
        // The leading 0L and the "router1" name are not asserted; only the serial and the address
        // are checked.
        HistoricalDeviceInfo2 historicalInfo = new HistoricalDeviceInfo2(0L, serial, "router1", IpAddress.parse("10.0.0.1"));

        // The null arguments and the empty subnet override settings leave the historical info as
        // the only source of device data.
        TopologyDeviceModel model = TopologyDeviceModelFactory.getTopologyDeviceModel(null, historicalInfo,
                new DeviceSettings(), null, ImmutableSubnetOverrideSettings.emptyInstance(), true);

        assertEquals(serial, model.getDeviceSerial());
        // The expected address is a freshly parsed instance, so this relies on IpAddress comparing
        // by value rather than by identity.
        assertEquals(IpAddress.parse("10.0.0.1"), model.getIpAddress());
    }
}
