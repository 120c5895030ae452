/*
 * Tests IpToMacAddressCache with mappings added per device. It covers one entry shared by two
 * devices, time-based expiry refreshed by a later add, and the IP and MAC lookups staying
 * consistent after expiry, removal and re-adding.
 */
package com.melritix.lanet.commons.core.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.MibMappingType;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IpToMacAddressCacheTest {

    private static final DeviceSerial A = new DeviceSerial("A");
    private static final DeviceSerial B = new DeviceSerial("B");

    /**
     * Every entry names interface 1 of device A even when added under B, so entries differ only in
     * IP and MAC.
     */
    private static IpToMacMappingEntry entry(String ip, long mac) throws Exception {
        return new IpToMacMappingEntry(IpAddress.parse(ip), new MacAddress(mac), new InterfaceIndexId(A, 1), MibMappingType.OTHER);
    }

    @Test
    void sharedEntrySurvivesRemovalOfOneDevice() throws Exception {
        IpToMacAddressCache cache = new IpToMacAddressCache();
        IpToMacMappingEntry e = entry("10.0.0.1", 1);
        cache.addDeviceMappings(A, Collections.singleton(e));
        cache.addDeviceMappings(B, Collections.singleton(e));
        // The same entry was added for A and for B. Removing A must leave it findable by IP, and
        // the lookup empties only once B is removed too.
        cache.removeDevice(A);
        assertEquals(Collections.singleton(e), cache.getIpAddressMappings(e.getIpAddress()));
        cache.removeDevice(B);
        assertEquals(Collections.emptySet(), cache.getIpAddressMappings(e.getIpAddress()));
    }

    @Test
    void refreshedEntryIsNotExpiredAtItsOldTime() throws Exception {
        IpToMacAddressCache cache = new IpToMacAddressCache();
        IpToMacMappingEntry e = entry("10.0.0.1", 1);
        cache.addDeviceMappings(A, Collections.singleton(e));
        // The sleeps place afterFirst after the first add and before the second, provided the
        // clock advances across each 5 ms pause. Expiring at that cutoff must keep the entry,
        // because B's add renewed its time past the cutoff.
        Thread.sleep(5);
        long afterFirst = System.currentTimeMillis();
        Thread.sleep(5);
        cache.addDeviceMappings(B, Collections.singleton(e));
        cache.expireMappings(afterFirst);
        assertEquals(Collections.singleton(e), cache.getMacAddressMappings(e.getMacAddress()));
    }

    @Test
    void expiredIpRemovedAndReaddedIsFoundByMac() throws Exception {
        IpToMacAddressCache cache = new IpToMacAddressCache();
        IpToMacMappingEntry e1 = entry("10.0.0.1", 1);
        IpToMacMappingEntry e2 = entry("10.0.0.1", 2);
        cache.addDeviceMappings(A, Arrays.asList(e1, e2));
        // Long.MAX_VALUE as the cutoff expires every mapping before the device is removed and e1
        // alone is added back.
        cache.expireMappings(Long.MAX_VALUE);
        cache.removeDevice(A);
        cache.addDeviceMappings(A, Collections.singleton(e1));
        // getIpAddressMappings is called here with e1's MAC address. It must return e1 alone, with
        // no leftover of e2, which shared e1's IP.
        Set<IpToMacMappingEntry> found = cache.getIpAddressMappings(e1.getMacAddress());
        assertEquals(Collections.singleton(e1), found);
    }
}
