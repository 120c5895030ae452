/*
 * Applies heuristics to one discovered interface at a time. populateSemanticTagging decides WAN
 * status: an address outside the private address set counts as WAN, while a private address is
 * judged by comparing the reported speed with a nominal speed for the name prefix. WAN interfaces
 * are marked selected and take a service provider from their description. populateSiteSemantic
 * finds a site from a Loopback address. aggregateSiteIpRanges adds non-WAN subnets to the caller's
 * set, so it needs the WAN tagging done first.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressStringParser;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AutoInterfaceDiscoverySemanticEngine implements SemanticEngine<ExtendedInterfaceDiscoveryModel> {

    private static String GE_INTERFACE_PREFIX= "GigabitEthernet";
    private static String FE_INTERFACE_PREFIX= "FastEthernet";
    private static String TUNNEL_INTERFACE_PREFIX= "Tunnel";
    private static String LOOPBACK_INTERFACE_PREFIX = "Loopback";


    /**
     * Nominal speed per interface name prefix, read by bestGuessWan. Loopback has no entry, so it
     * never takes part in the speed guess.
     */
    private static final Map<String, Long> STANDARD_SPEED = new HashMap<>();

    static {
        STANDARD_SPEED.put(GE_INTERFACE_PREFIX, 1000000000L);
        STANDARD_SPEED.put(FE_INTERFACE_PREFIX, 100000000L);
        STANDARD_SPEED.put(TUNNEL_INTERFACE_PREFIX, 100000L);
    }
    private final SitesManager sitesManager;

    public AutoInterfaceDiscoverySemanticEngine(SitesManager sitesManager) {
        ValidationUtils.checkNull(sitesManager);
        this.sitesManager = sitesManager;
    }

    /**
     * Mutates the given model in place and returns it. For a WAN interface whose description is "
     * ISP-A ", both provider and label become "ISP-A". A blank description sets only the default
     * provider and leaves the label alone, and a null description sets neither. Non-WAN interfaces
     * are returned untouched.
     */
    @Override
    public ExtendedInterfaceDiscoveryModel populateSemanticTagging(final ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel) {
        // populate WAN status and service provider
        Boolean isWan = getWanSemantics(interfaceDiscoveryModel);
        if (isWan) {
            interfaceDiscoveryModel.setWanType(WanType.STANDARD);
            interfaceDiscoveryModel.setSelected(true);
            String description = interfaceDiscoveryModel.getDescription();
            if (description != null) {
                String trimmed = description.trim();
                if (trimmed.isEmpty()) {
                    interfaceDiscoveryModel.setServiceProvider("Default Service Provider");
                } else {
                    interfaceDiscoveryModel.setServiceProvider(trimmed);
                    interfaceDiscoveryModel.setLabel(trimmed);
                }
            }
        }
        return interfaceDiscoveryModel;
    }

    /**
     * Only interfaces whose name starts with Loopback are considered. If the parsed address
     * matches a known site, the device gets that site and the interface is marked selected. Any
     * parse or lookup exception is swallowed, which leaves both models unchanged, and the device
     * model is returned in every case.
     */
    public ExtendedDeviceDiscoveryModel populateSiteSemantic(ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel, ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel) {
        String name = interfaceDiscoveryModel.getName();

        if (name.startsWith(LOOPBACK_INTERFACE_PREFIX)) {  // populating the SITE name for the ExtendedDeviceDiscoveryModel
            String ipAddressString = interfaceDiscoveryModel.getIpAddressString();
            IpAddressStringParser parser = new IpAddressStringParser();
            try {
                IpAddress ipAddress = parser.parse(ipAddressString);
                if (ipAddress != null) {
                    String siteName = AutoSemanticUtils.getMatchingSiteNameFromIpOrNull(ipAddress, sitesManager);
                    if (siteName != null) {
                        extendedDeviceDiscoveryModel.setSite(siteName);
                        interfaceDiscoveryModel.setSelected(true);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        return extendedDeviceDiscoveryModel;
    }

    /**
     * Only interfaces still tagged WanType.NONE contribute, so running this after
     * populateSemanticTagging keeps WAN links out of a site's ranges. The range is merged through
     * IpUtils.addNewRangeToRangeSet rather than added directly.
     */
    public void aggregateSiteIpRanges(final ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel, Set<IpAddressRange> siteIpRanges) {
        if (interfaceDiscoveryModel.getWanType() == WanType.NONE) {
            IpAddressRange interfaceSubnetRange = getInterfaceSubnetRange(interfaceDiscoveryModel);
            if (interfaceSubnetRange != null) {
                if (siteIpRanges == null) {
                    siteIpRanges = new HashSet<>();
                }
                IpUtils.addNewRangeToRangeSet(siteIpRanges, interfaceSubnetRange);
            }
        }
    }

    private IpAddressRange getInterfaceSubnetRange(final ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel) {

        IpAddress ipAddress = interfaceDiscoveryModel.getIpAddress();
        IpAddress subnetMask = interfaceDiscoveryModel.getSubnetMask();

        if (ipAddress != null && ipAddress instanceof Ipv4Address) {
            Ipv4Address ipv4Address = (Ipv4Address) ipAddress;
            if (subnetMask != null && subnetMask instanceof Ipv4Address) {
                Ipv4Address ipv4subnetMask = (Ipv4Address) subnetMask;
                ipv4Address = Ipv4Subnet.getSafeNetworkAddress(ipv4Address, ipv4subnetMask);
                Ipv4Subnet subnet = new Ipv4Subnet(ipv4Address, ipv4subnetMask);
                IpAddressRange newIpSubnetInstance = IpAddressRange.newIpSubnetInstance(subnet.getNetworkAddress(), (short) subnet.getSubnetMaskBitCount());
                return newIpSubnetInstance;
            } else {
                return IpAddressRange.newIpAddressInstance(ipv4Address);
            }
        }
        return null;
    }

    /*
        An interface with a public ip is WAN; for a private ip, guess from the interface speed.
     */
    private Boolean getWanSemantics(final ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel) {
        String ipAddressString = interfaceDiscoveryModel.getIpAddressString();

        IpAddressStringParser parser = new IpAddressStringParser();

        try {
            // An unparsable string makes the catch return false, and a null parse result falls
            // through to false, so the Boolean returned is never null.
            IpAddress ipAddress = parser.parse(ipAddressString);
            if(ipAddress != null) {
                if (!IpUtils.getPrivateIpAddressSet().contains(ipAddress)) {
                    return true;
                } else {
                    return bestGuessWan(interfaceDiscoveryModel);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Handles private addresses. A Gigabit or FastEthernet interface reporting less than its
     * nominal speed counts as WAN; for example, a GigabitEthernet port at 100000000 is below
     * 1000000000. A Tunnel counts as WAN when its speed differs from 100000 in either direction.
     * Other prefixes, or an invalid speed, give false.
     */
    private boolean bestGuessWan(ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel) {
        Long speed = interfaceDiscoveryModel.getSpeed();

        if (isValidSpeed(speed)) {
            String name = interfaceDiscoveryModel.getName();
            if (name.startsWith(GE_INTERFACE_PREFIX)) {
                if (speed < STANDARD_SPEED.get(GE_INTERFACE_PREFIX)) {
                    return true;
                }
            } else if (name.startsWith(FE_INTERFACE_PREFIX)) {
                if (speed < STANDARD_SPEED.get(FE_INTERFACE_PREFIX)) {
                    return true;
                }
            } else if (name.startsWith(TUNNEL_INTERFACE_PREFIX)) {
                // Comparing longValue avoids a reference comparison of two Long objects, which is
                // false for equal values outside the small boxed-value cache.
                if (speed.longValue() != STANDARD_SPEED.get(TUNNEL_INTERFACE_PREFIX).longValue()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts only 1 through 4294967294, so null, zero, negatives and the 32-bit all-ones value
     * itself all count as an unknown speed.
     */
    private boolean isValidSpeed(Long speed) {
        if (speed != null && speed > 0 && speed < 0xFFFFFFFFL) {  // unsigned 32bits max value
            return true;
        }
        return false;
    }
    
}
