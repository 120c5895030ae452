/*
 * Turns an IP address into a display name by trying, in order, the common name from
 * IpAddressProperties, then the caller-supplied DNS name when the useDnsLookup preference is on,
 * and finally the formatted address unless the caller asked for null on no match. getIpName
 * returns only the name, getIpNameAndSource also reports which step supplied it, and
 * getMappingAddressSourceWrapper packs that pair into a MappingAddress. A separate check consults
 * the IP blacklist only when the useIpBlacklist preference is set.
 */
package com.melritix.lanet.client.core.netflow.util;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.client.core.netflow.MappingAddressSourceWrapper;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpNameUtils {
	private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only static methods are offered, so no instance is ever needed.
     */
    private IpNameUtils() {
    }

    // Where a resolved name comes from
    public enum IpMappingType {
        NONE,
        DNS,
        IP_MAPPING,
        VSOM
    }

    /**
     * Delegates unchanged to getIpName with the same arguments.
     */
    public static String getIpNameForFlow(IpAddress ipAddress, String dnsName, boolean useNullForNoMatch, IpAddressProperties ipAddressProperties, ClientPreferences clientPreferences) {
        return getIpName(ipAddress, dnsName, useNullForNoMatch, ipAddressProperties, clientPreferences);
    }

    /**
     * Throws IllegalArgumentException when ipAddress is null; clientPreferences and
     * ipAddressProperties are dereferenced without checks, so they must be non-null.
     */
    public static String getIpName(IpAddress ipAddress, String dnsName, boolean useNullForNoMatch, IpAddressProperties ipAddressProperties, ClientPreferences clientPreferences) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress is null");
        }

        boolean useIpMappings = clientPreferences.getGeneralBooleanPreference("useIpMapping");
        boolean dnsLookup = clientPreferences.getGeneralBooleanPreference("useDnsLookup");


        String name = null;

        // Name obtained from IpAddressProperties
        if (name == null) {
            name = ipAddressProperties.getCommonName(new MappingAddress(ipAddress));
        }

        // The DNS lookup name request
        if (dnsLookup && (name == null || name.length() == 0)) {
            name = dnsName;
        }

        // Empty and "?" count as no name; for example, with no common name and dnsName "?", the
        // result is null when useNullForNoMatch is true and ipAddress.format() otherwise.
        if (name == null || name.equals("") || name.equals("?"))
            name = null;

        if (name == null && !useNullForNoMatch) {
            name = ipAddress.format();
        }
        return name;
    }

    /**
     * The name is requested with useNullForNoMatch set, so null means nothing usable was found and
     * the raw IP is wrapped instead; the source is kept as returned, so it can read DNS even in
     * that fallback.
     */
    public static MappingAddressSourceWrapper getMappingAddressSourceWrapper(IpAddress ipAddress, String dnsName, IpAddressProperties ipAddressProperties, ClientPreferences clientPreferences) {
        Pair<String, IpMappingType> ipNameAndSource = getIpNameAndSource(ipAddress, dnsName, true, ipAddressProperties, clientPreferences);
        String name = ipNameAndSource.getFirst();
        IpMappingType source = ipNameAndSource.getSecond();
        MappingAddress mappingAddress;
        if (source != IpNameUtils.IpMappingType.NONE && name != null) {
            mappingAddress = new MappingAddress(name);
        } else {
            mappingAddress = new MappingAddress(ipAddress);
        }
        return new MappingAddressSourceWrapper(mappingAddress, source);
    }

    /**
     * Same steps as getIpName, but the returned source records the last step entered, not whether
     * that step produced a usable name.
     */
    public static Pair<String, IpMappingType> getIpNameAndSource(IpAddress ipAddress, String dnsName, boolean useNullForNoMatch, IpAddressProperties ipAddressProperties, ClientPreferences clientPreferences) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress is null");
        }

        boolean useIpMappings = clientPreferences.getGeneralBooleanPreference("useIpMapping");
        boolean dnsLookup = clientPreferences.getGeneralBooleanPreference("useDnsLookup");

        IpNameUtils.IpMappingType source = IpNameUtils.IpMappingType.NONE;

        String name = null;

        // Name obtained from IpAddressProperties
        if (name == null) {
            name = ipAddressProperties.getCommonName(new MappingAddress(ipAddress));
            // A common name of "" still marks IP_MAPPING; with DNS lookup off it is later cleared
            // to null while the source stays IP_MAPPING.
            if (name != null) {
                source = IpMappingType.IP_MAPPING;
            }
        }

        // The DNS lookup name request
        if (dnsLookup && (name == null || name.length() == 0)) {
            // Entering this step sets DNS even when dnsName is null or "?", so callers can receive
            // DNS paired with a null name.
            source = IpMappingType.DNS;
            name = dnsName;
        }

        if (name == null || name.equals("") || name.equals("?"))
            name = null;

        if (name == null && !useNullForNoMatch) {
            name = ipAddress.format();
        }
        return ImmutablePair.makePair(name, source);
    }

    // Format the given ip name as follows:
    // <ipName> (<ipAddressString>)
    public static String formatIpNameAndAddress(String ipName, String ipAddressString) {
        return ipName + " (" + ipAddressString + ")";
    }

    public static boolean isBlacklisted(IpAddress ipAddress, IpAddressProperties ipAddressProperties, ClientPreferences clientPreferences) {
        boolean useIpBlacklist = clientPreferences.getGeneralBooleanPreference("useIpBlacklist");
        // With the preference off the address is reported as not blacklisted without consulting
        // ipAddressProperties.
        if (useIpBlacklist) {
            return ipAddressProperties.isBlacklisted(ipAddress);
        }
        return false;
    }
}
