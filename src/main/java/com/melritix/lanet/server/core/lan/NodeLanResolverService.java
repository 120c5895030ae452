package com.melritix.lanet.server.core.lan;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.FullDeviceInterfaceEntry;
import com.melritix.lanet.commons.core.lan.FullIpToMacMappingEntry;
import com.melritix.lanet.commons.core.lan.FullMacAddressForwardingEntry;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Set;

/**
 * Monitors the results from {@link NodeLanDetailedPollingManager}, and builds up indexes to all 3 tables (ARP, ipNetToMedia, and FDB).<br>
 * The main methods here return Sorted Sets of entries that contain a minimal amount of data.
 * These entries are not meant to be COMPLETE and that is the job of the Monitor Model to do it (since navTree will want to display hierarchy.)
 * <p/>
 * This service/component does not REQUIRE any knowledge of the ClientService, ConfigManager, or MonitorModel, it is self-contained based on data provided by the DetailedPollingManager.
 */
public interface NodeLanResolverService {

    /**
     * Return the Device/Interface that a MAC Address is attached to.
     * This Device/Interface by definition must be a router-type device.
     *
     * @param macAddress the MAC Address to lookup. Cannot be null.
     * @return the Entries sorted by Timestamp (newest first)
     */
    Set<FullDeviceInterfaceEntry> getDeviceInterfaceEntries(MacAddress macAddress);

    /**
     * Return the ARP mappings from MAC-Address to IpAddress.
     * Note that there can be more than one for the same Mac, happens when multiple devices have the same Mac.
     * Returned mappings are sorted with the most recent first.
     *
     * @param macAddress the MAC Address to lookup. Cannot be null.
     * @return the Entries sorted by Timestamp (newest first)
     */
    Set<FullIpToMacMappingEntry> getMacAddressMappings(MacAddress macAddress);

    /**
     * Return the ARP mappings from IpAddress to MAC Address.
     * Note that there can be more than one for the same IP, happens when multiple devices have the same IP (disconnected networks.)
     *
     * @param ipAddress the IP Address to lookup. Cannot be null.
     * @return the Entries sorted by Timestamp (newest first)
     */
    Set<FullIpToMacMappingEntry> getMacAddressMappings(IpAddress ipAddress);

    /**
     * Return the INVERSE ARP mappings from MAC-Address to IpAddress.
     * Note that there can be more than one for the same Mac, happens when multiple devices have the same Mac.
     * Returned mappings are sorted with the most recent first.
     *
     * @param macAddress the MAC Address to lookup. Cannot be null.
     * @return the Entries sorted by Timestamp (newest first)
     */
    Set<FullIpToMacMappingEntry> getIpAddressMappings(MacAddress macAddress);

    /**
     * Return the INVERSE ARP mappings to the IP Addresses to IpAddress.
     *
     * @param ipAddress the IP Address to lookup. Cannot be null.
     * @return the Entries sorted by Timestamp (newest first)
     */
    Set<FullIpToMacMappingEntry> getIpAddressMappings(IpAddress ipAddress);


    /**
     * Return the FDB entry for the specified MAC address.
     * Returned entries are sorted with the most recent first.
     *
     * @param macAddress the MAC Address to lookup. Cannot be null.
     * @return the Entries sorted by Timestamp (newest first)
     */
    Set<FullMacAddressForwardingEntry> getMacAddressForwardingEntries(MacAddress macAddress);

    /**
     * For a given interface, find all entries for it.
     *
     * @param interfaceIndexId on Device with EXISTING SNMP INDEX.
     * @return the Entries sorted by Timestamp (newest first)
     */
    Set<FullMacAddressForwardingEntry> getInterfaceIndexIdForwardingEntries(InterfaceIndexId interfaceIndexId);
}
