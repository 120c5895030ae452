/*
 * Converts custom applications between their XML element form and the entity, in both directions.
 * On import, each element gets a UUID, parsed from its id or random. An element listing any URL
 * becomes a URL definition; otherwise it becomes a classic one with a port map, IPv4 ranges and
 * NBAR IDs. Port or address strings that fail to parse are logged and dropped, and the collection
 * import skips elements that throw IllegalArgumentException. Export mirrors this, writing ranges
 * through format() and protocols by display name.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomApplicationResourceConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    // --------------------------------------------------------------------
    // Imports
    // --------------------------------------------------------------------

    public static List<CustomApplication> convert(Collection<CustomApplicationXmlElement> customApplicationXmlElements) {
        ValidationUtils.checkNull(customApplicationXmlElements);

        final List<CustomApplication> customApplications = new ArrayList<>();
        // The per-element catch keeps one bad element from aborting the import; the result holds
        // only the successes, in input order.
        for (CustomApplicationXmlElement customApplicationXmlElement : customApplicationXmlElements) {
            try {
                customApplications.add(convert(customApplicationXmlElement));
            } catch (IllegalArgumentException iae) {
                LOGGER.info("Could not create custom application, skipping custom application: " + customApplicationXmlElement.toString(), iae);
            }
        }

        return customApplications;
    }

    // --------------------------------------------------------------------
    // Conversion to Entity
    // --------------------------------------------------------------------

    public static CustomApplication convert(CustomApplicationXmlElement customApplicationXmlElement) throws IllegalArgumentException {
        ValidationUtils.checkNull(customApplicationXmlElement);

        final String id = customApplicationXmlElement.getId();
        final String name = customApplicationXmlElement.getName();

        UUID uuid;
        // A blank or whitespace-only id, or a malformed one, gets a fresh random UUID, so
        // importing the same file twice yields different ids for those elements.
        if (id == null || id.trim().isEmpty()) {
            uuid = UUID.randomUUID();
        } else {
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Failed to generate ID from string " + id + ". Creating a new random UUID for " + name);
                uuid = UUID.randomUUID();
            }
        }
        final String description = customApplicationXmlElement.getDescription();

        Set<String> urls = customApplicationXmlElement.getUrls();
        // URLs take precedence: any port map, ranges or NBAR IDs on the same element are ignored.
        // An empty URL set falls through to the classic conversion.
        if (urls != null && !urls.isEmpty()) {
            return new CustomApplication(uuid, name, description, urls);
        }


        PortMap portMap = null;
        if (customApplicationXmlElement.getPortMap() != null) {
            Set<StandardIpProtocol> l4Protocols = null;
            if (customApplicationXmlElement.getPortMap().getL4Protocols() != null) {
                // Unrecognised protocol names are filtered out, so a list of only unknown names
                // yields an empty set rather than null, and a port map is still built.
                l4Protocols = customApplicationXmlElement.getPortMap().getL4Protocols().stream().map(protocol -> StandardIpProtocol.getEnumOrNullForDisplayName(protocol, true)).filter(Objects::nonNull).collect(Collectors.toSet());
            }

            List<String> portRangeStrings = customApplicationXmlElement.getPortMap().getPortRanges();
            List<PortRange> portRanges = new ArrayList<>();
            if (portRangeStrings != null) {
                portRangeStrings.forEach((String portRangeString) -> {
                    try {
                        portRanges.add(PortRange.parse(portRangeString));
                    } catch (ParseException e) {
                        LOGGER.info("Failed to parse PortRange: " + portRangeString + " while loading Custom Application with name: " + name + " skipping PortRange...");
                    }
                });
            }

            // Without a protocol list on the element, the parsed port ranges are discarded and
            // portMap stays null.
            if (l4Protocols != null) {
                portMap = new PortMap(l4Protocols, portRanges);
            }
        }

        final List<String> ipRangeStrings = customApplicationXmlElement.getIpRanges();
        List<IpAddressRange> ipAddressRanges = new ArrayList<>();
        if (ipRangeStrings != null) {
            ipRangeStrings.forEach((String ipRangeString) -> {
                try {
                    ipAddressRanges.add(IpAddressRange.parseIpv4AddressRange(ipRangeString));
                } catch (ParseException e) {
                    LOGGER.info("Failed to parse IpAddressRange: " + ipRangeString + " while loading Custom Application with name: " + name + " skipping IpAddressRange...");
                }
            });
        }

        // An empty range list, whether none were given or none parsed, is stored as null.
        return new CustomApplication(uuid, name, description, (ipAddressRanges.isEmpty()) ? null : ipAddressRanges, portMap, customApplicationXmlElement.getNbarIds());
    }

    // --------------------------------------------------------------------
    // Exports
    // --------------------------------------------------------------------

    public static List<CustomApplicationXmlElement> convert(List<CustomApplication> customApplications) {
        ValidationUtils.checkNull(customApplications);

        List<CustomApplicationXmlElement> customApplicationXmlElements = new ArrayList<>();
        // Unlike import, export has no per-element catch, so one failing application aborts the
        // whole list.
        customApplications.forEach((CustomApplication customApplication) -> customApplicationXmlElements.add(convert(customApplication)));

        return customApplicationXmlElements;
    }

    // --------------------------------------------------------------------
    // Conversion from Entity
    // --------------------------------------------------------------------

    public static CustomApplicationXmlElement convert(CustomApplication customApplication) {
        ValidationUtils.checkNull(customApplication);

        String id = customApplication.getId().toString();
        String name = customApplication.getName();
        String description = customApplication.getDescription();

        if (customApplication.isUrlDefinition()) {
            return new CustomApplicationXmlElement(id, name, description, customApplication.getUrlDefinition().getUrls());
        }

        CustomApplicationClassicDefinition classicDefinition = customApplication.getClassicDefinition();
        // This list is never null, so a classic definition without ranges exports an empty list,
        // and importing that again gives null through the empty check used on import.
        List<String> ipAddressRangeStrings = new ArrayList<>();

        PortMap portMap = classicDefinition.getPortMap();
        PortMapXmlElement portMapXmlElement = null;
        if (portMap != null) {
            List<PortRange> portRanges = portMap.getPortRanges();
            List<String> portRangeStrings = new ArrayList<>();
            // Ranges are formatted in their stored list order.
            portRanges.forEach((PortRange portRange) -> portRangeStrings.add(portRange.format()));

            // protocols are stored by their display names
            Set<String> l4Protocols = portMap.getL4Protocols().stream().map(StandardIpProtocol::getDisplayName).collect(Collectors.toSet());

            portMapXmlElement = new PortMapXmlElement(l4Protocols, portRangeStrings);
        }

        List<IpAddressRange> ipAddressRanges = classicDefinition.getIpAddressRanges();
        if (ipAddressRanges != null) {
            ipAddressRanges.forEach((IpAddressRange ipAddresses) -> ipAddressRangeStrings.add(ipAddresses.format()));
        }

        // The NBAR ID set is passed through as held by the definition, possibly null.
        return new CustomApplicationXmlElement(id, name, description, portMapXmlElement, ipAddressRangeStrings, classicDefinition.getNbarIds());
    }

}
