package com.melritix.lanet.commons.core.wan;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.List;
import java.util.Set;

/**
 * WAN-only view with no XCon queries. It adds a device lookup by IpAddress and listener
 * registration. Unlike WanService, its site and provider methods document no
 * IllegalArgumentException.
 */
public interface WanServiceAsync {

    /**
     * Same shape as WanService.WanServiceListener but a separate type. addWanServiceListener and
     * removeWanServiceListener take the WanService type, so an implementation of this one cannot
     * be passed to them.
     */
    interface WanServiceListener {
        /**
         * Listen for WAN and XCon interfaces being added or removed.
         *
         * @param event Details about the change.
         */
        void wanInterfaceEvent(WanInterfaceEvent event);
    }

    ImmutableMap<DeviceSerial, ImmutableList<String>> getDeviceToWanInterfacesMap();

    /**
     * Takes the broader IpAddress type, while the other IP-based methods here take Ipv4Address.
     */
    DeviceSerial getDeviceSerialFromWanInterfaceIp(final IpAddress ipAddress);

    boolean isWanInterface(DeviceSerial wanDeviceSerial, String ifName);

    /**
     * Get the name of the site associated with the WAN interface with <code>wanInterfaceIp</code> as
     * IP.
     *
     * @param wanInterfaceIp The WAN interface ip.
     * @return The name of the site associated with this WAN interface IP, or null if there is no such
     *         association.
     */
    String getSiteNameFromWanInterfaceIp(Ipv4Address wanInterfaceIp);

    /**
     * Returns the name of the site configured on a DeviceSerial.
     *
     * @param serialNumber The device.
     */
    String getSiteNameForDevice(DeviceSerial serialNumber);

    /**
     * Returns all the service providers associated with wanInterface
     *
     * @param wanInterfaceIp The WAN ip address to search.
     * @return A list of service providers associated with this ip, or empty
     *         list if none
     */
    List<String> getServiceProvidersFromWanInterfaceIp(Ipv4Address wanInterfaceIp);

    /**
     * Returns all the devices that have wan interfaces
     *
     * @return a immutable set with the {@link DeviceSerial} of all the devices with wan interfaces.
     */
    Set<DeviceSerial> getDevicesWithWan();

    /**
     * Get all WAN interfaces that have one of the given sites or service providers, or both.
     * If {@code sites} or {@code serviceProviders} is empty or null, it will be ignored.
     * @param sites set of sites
     * @param serviceProviders set of service providers
     * @return immutable set of WAN Interfaces ips
     */
    Set<Ipv4Address> getWanInterfaceIps(Set<String> sites, Set<String> serviceProviders);

    /**
     * Get all WAN interfaces that have one of the given sites.
     * @param sites set of sites
     * @return immutable set of WAN Interfaces ips
     */
    Set<Ipv4Address> getWanInterfaceIpsForSites(Set<String> sites);

    /**
     * Get all WAN interfaces that have one of the given service providers.
     * @param serviceProviders set of service providers
     * @return immutable set of WAN Interfaces ips
     */
    Set<Ipv4Address> getWanInterfaceIpsForServiceProviders(Set<String> serviceProviders);

    /**
     * Get the total number of wan interfaces sites managed.
     */
    int getTotalWanInterfaceCount();

    /**
     * Listener registration is declared only on this interface; WanService has no add or remove
     * method for its listener type.
     */
    void addWanServiceListener(WanService.WanServiceListener listener);

    void removeWanServiceListener(WanService.WanServiceListener listener);

    void shutdown();
}
