package com.melritix.lanet.commons.core.wan;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import java.util.List;
import java.util.Set;

/**
 * Queries over WAN and XCon interfaces by device, interface name, IPv4 address, site and service
 * provider. Most WAN methods have an XCon counterpart with the same documented contract.
 */
public interface WanService {

    /**
     * Receives WanInterfaceEvent instances, whose type tells WAN from XCon and added from removed.
     * WanServiceAsync registers listeners of this type, not its own nested one.
     */
    interface WanServiceListener {

        /**
         * Listen for WAN and XCon interfaces being added or removed.
         *
         * @param event Details about the change.
         */
        void wanInterfaceEvent(WanInterfaceEvent event);
    }

    /**
     * Maps each device to the names of its WAN interfaces. It is keyed by interface name, while
     * WanInterfaceResolver works by ifIndex.
     */
    ImmutableMap<DeviceSerial, ImmutableList<String>> getDeviceToWanInterfacesMap();

    /**
     * Get an ImmutableSet of {@link InterfaceEntityId} containing the deviceId and interfaceName of
     * the interfaces tagged as WAN Interface
     *
     * @return An {@link ImmutableSet} of {@link InterfaceEntityId} with the deviceId and ifNames of
     *         the interfaces tagged WAN
     */
    ImmutableSet<InterfaceEntityId> getWanInterfaceEntityIds();

    /**
     * Returns the {@link InterfaceEntityId} corresponding to the WAN interface which has the IPv4 as
     * primary address.
     *
     * @param wanInterfaceIp The {@link Ipv4Address} to lookup.
     * @return An {@link InterfaceEntityId} representing the interface.
     * @throws IllegalArgumentException when the {@code wanInterfaceIp} parameter is null or is not a wan
     *             interface ip
     */
    InterfaceEntityId getInterfaceEntityFromWanInterfaceIp(Ipv4Address wanInterfaceIp);

    /**
     * Convenience API to get a the IP Address for an interface-based key where the IP is the
     * primary IP configured on that interface.
     *
     * This method may return null if the IP is not yet known.
     *
     * @param interfaceEntityId The interface to inspect.
     * @return The IP address configured as primary on that interface, or null if it's not yet
     *         known.
     */
    Ipv4Address getWanInterfaceIpFromInterfaceEntity(InterfaceEntityId interfaceEntityId);

    /**
     * Name-based check. WanInterfaceResolver answers the same question by device and ifIndex.
     */
    boolean isWanInterface(DeviceSerial wanDeviceSerial, String ifName);

    /**
     * Get the name of the site associated with the WAN interface with <code>wanInterfaceIp</code> as
     * IP.
     *
     * @param wanInterfaceIp The WAN interface ip.
     * @return The name of the site associated with this WAN interface IP, or null if there is no such
     *         association.
     * @throws IllegalArgumentException when the {@code wanInterfaceIp} parameter is null or is not a
     *             wan interface ip
     */
    String getSiteNameFromWanInterfaceIpOrNull(Ipv4Address wanInterfaceIp);

    /**
     * The same as {@link WanService#getSiteNameFromWanInterfaceIpOrNull(Ipv4Address)}, but it returns
     * the default site name when there is no association.
     *
     * @param wanInterfaceIp The WAN interface ip.
     */
    String getSiteNameFromWanInterfaceIp(Ipv4Address wanInterfaceIp);

    /**
     * Returns the name of the site configured on a DeviceSerial.
     *
     * @param serialNumber The device.
     * @throws IllegalArgumentException when the {@code serialNumber} parameter is null
     */
    String getSiteNameForDevice(DeviceSerial serialNumber);

    /**
     * Returns all the service providers associated with wanInterface
     *
     * @param wanInterfaceIp The WAN ip address to search.
     * @return A list of service providers associated with this ip, or empty
     *         list if none
     * @throws IllegalArgumentException when the {@code wanInterfaceIp} parameter is null or is not a
     *             wan interface ip
     */
    List<String> getServiceProvidersFromWanInterfaceIp(Ipv4Address wanInterfaceIp);

    /**
     * Returns all the devices that have wan interfaces
     *
     * @return a immutable set with the {@link DeviceSerial} of all the devices with wan interfaces.
     */
    Set<DeviceSerial> getDevicesWithWan();

    /**
     * Get all WAN interfaces that have one of the given sites or service providers, or both. If {@code sites} or {@code serviceProviders} is empty or null, it will be ignored.
     * @param sites set of sites
     * @param serviceProviders set of service providers
     * @return immutable set of WAN Interfaces ips
     */
    Set<Ipv4Address> getWanInterfaceIps(Set<String> sites, Set<String> serviceProviders);

    /**
     * Get all WAN interfaces that have one of the given sites or service providers.
     * @param sites set of sites
     * @param serviceProviders set of service providers
     * @return immutable set of WAN Interfaces
     */
    Set<InterfaceEntityId> getWanInterfaces(Set<String> sites, Set<String> serviceProviders);

    /**
     * Get all WAN interfaces that have one of the given sites.
     *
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
     * XCon counterpart of getDeviceToWanInterfacesMap: maps each device to the names of its XCon
     * interfaces.
     */
    ImmutableMap<DeviceSerial, ImmutableList<String>> getDeviceToXConInterfacesMap();

    /**
     * Get an ImmutableSet of {@link InterfaceEntityId} containing the deviceId and interfaceName of
     * the interfaces tagged as XCon Interface
     *
     * @return An {@link ImmutableSet} of {@link InterfaceEntityId} with the deviceId and ifNames of
     *         the interfaces tagged XCon
     */
    ImmutableSet<InterfaceEntityId> getXConInterfaceEntityIds();

    /**
     * Returns the {@link InterfaceEntityId} corresponding to the XCon interface which has the IPv4 as primary address.
     *
     * @param xConInterfaceIp The {@link Ipv4Address} to lookup.
     * @return An {@link InterfaceEntityId} representing the interface.
     * @throws IllegalArgumentException when the {@code xConInterfaceIp} parameter is null or is not a xCon interface ip
     */
    InterfaceEntityId getInterfaceEntityFromXConInterfaceIp(Ipv4Address xConInterfaceIp);

    /**
     * Convenience API to get a the IP Address for an interface-based key where the IP is the primary IP configured on that interface.
     *
     * This method may return null if the IP is not yet known.
     *
     * @param interfaceEntityId The interface to inspect.
     * @return The IP address configured as primary on that interface, or null if it's not yet
     *         known.
     */
    Ipv4Address getXConInterfaceIpFromInterfaceEntity(InterfaceEntityId interfaceEntityId);

    /**
     * XCon counterpart of isWanInterface(DeviceSerial, String). The parameter is named
     * wanDeviceSerial, but it is the device being checked for an XCon interface.
     */
    boolean isXConInterface(DeviceSerial wanDeviceSerial, String ifName);

    /**
     * Get the name of the site associated with the XCon interface with <code>xConInterfaceIp</code> as IP.
     *
     * @param xConInterfaceIp The XCon interface ip.
     * @return The name of the site associated with this xCon interface IP, or null if there is no such association.
     * @throws IllegalArgumentException when the {@code xConInterfaceIp} parameter is null or is not a xCon interface ip
     */
    String getSiteNameFromXConInterfaceIpOrNull(Ipv4Address xConInterfaceIp);

    /**
     * The same as {@link WanService#getSiteNameFromXConInterfaceIpOrNull(Ipv4Address)}, but it returns the default site name when there is no association.
     *
     * @param xConInterfaceIp The XCon interface ip.
     */
    String getSiteNameFromXConInterfaceIp(Ipv4Address xConInterfaceIp);

    /**
     * Returns all the service providers associated with xConInterface
     *
     * @param xConInterfaceIp The XCon ip address to search.
     * @return A list of service providers associated with this ip, or empty list if none
     * @throws IllegalArgumentException when the {@code xConInterfaceIp} parameter is null or is not a xCon interface ip
     */
    List<String> getServiceProvidersFromXConInterfaceIp(Ipv4Address xConInterfaceIp);

    /**
     * Returns all the devices that have xCon interfaces
     *
     * @return a immutable set with the {@link DeviceSerial} of all the devices with xCon interfaces.
     */
    Set<DeviceSerial> getDevicesWithXCon();

    /**
     * XCon counterpart of getWanInterfaceIps. It returns the IPv4 addresses of XCon interfaces
     * that match the given sites or service providers.
     */
    Set<Ipv4Address> getXConInterfaceIps(Set<String> sites, Set<String> serviceProviders);

    /**
     * XCon counterpart of getWanInterfaces. It returns interface ids rather than IP addresses.
     */
    Set<InterfaceEntityId> getXConInterfaces(Set<String> sites, Set<String> serviceProviders);

    /**
     * Get all XConInterfaces that have one of the given sites.
     *
     * @param sites set of sites
     * @return immutable set of XConInterfaces ips
     */
    Set<Ipv4Address> getXConInterfaceIpsForSites(Set<String> sites);

    /**
     * Get all XConInterfaces that have one of the given service providers.
     * @param serviceProviders set of service providers
     * @return immutable set of XConInterfaces ips
     */
    Set<Ipv4Address> getXConInterfaceIpsForServiceProviders(Set<String> serviceProviders);

    /**
     * Get the total number of XCon Interfaces.
     */
    int getTotalXConInterfaceCount();

    /**
     * Stops the service. This interface declares no way to start it again.
     */
    void shutdown();
}
