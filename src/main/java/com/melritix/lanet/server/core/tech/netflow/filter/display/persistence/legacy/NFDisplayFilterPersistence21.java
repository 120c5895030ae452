/*
 * Reads and writes NetFlow display filter settings in the 1.1 XML layout using dom4j. The layout
 * is a netflow root holding a protocolApplications list of definitions and a displayfilters list
 * of filters, with each of the three elements tagged fileFormatVersion 1.1. Loading starts from a
 * file in a folder or from a bundled resource and goes through parseDisplayFilterDocument11. That
 * method turns each definition element and then each filter element into model objects and adds
 * them to a repository set, and the file-level method then copies that set into a fresh one.
 * Several small parsers simply forward to NFDisplayFilterPersistence18. saveDisplayFilters11
 * builds the same layout from a repository set, writes only editable items, and saves the result
 * on an executor or on the calling thread.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.BooleanMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6FlowLabelFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.MacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinitionReference;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.TcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Helper methods for parsing and persisting NetFlow display filters XML files
 * (file format version 1.1)
 */
@Deprecated
public class NFDisplayFilterPersistence21 {
    /**
     * Receives the warnings, errors and debug lines logged when a parse failure is caught; in
     * those cases the parsers drop the value or the entry and carry on with the rest of the
     * document.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds a color mapping from a label and an "r,g,b" string, the same form
     * saveDisplayFilters11 writes. The string must split on commas into exactly three parts, each
     * read with Integer.parseInt, so "255,0,128" gives Color(255,0,128). The color is left null in
     * three cases: a null or empty string, a wrong part count such as "255,0", or a part that
     * parseInt rejects, such as " 0" with a leading space; only the last case logs a warning. A
     * null label becomes the empty string.
     */
    public static ColorMappingDefinition parseColorMappingDefinition(
            String label,
            String colorString) {
        Color color = null;
        if (colorString != null && !colorString.isEmpty()) {
            String[] colorValues = colorString.split(",");
            if (colorValues.length == 3) {
                try {
                    color = new Color(Integer.parseInt(colorValues[0]), Integer.parseInt(colorValues[1]), Integer.parseInt(colorValues[2]));
                } catch (NumberFormatException nfe) {
                    LOGGER.warn("Unable to parse " + colorValues[0] + ", " + colorValues[1] + ", " + colorValues[2] + " into valid color RGB values");
                }
            }
        }
        // The mapping is always created with its editable flag set; parseDisplayFilterElement
        // rebuilds the last mapping of each filter with the flag cleared.
        return ColorMappingDefinition.newInstance(true, label == null ? "" : label, color);
    }

    /**
     * Ports entries in the 1.1 layout follow the NFDisplayFilterPersistence18 rules unchanged. The
     * strings come straight from the entry attributes, and the editable flag is taken from the
     * enclosing definition element.
     */
    public static L4ProtocolPortsEntry parseProtocolPortsEntry(
            final String isEditableString,
            final String protocolString,
            final String portMatchingString,
            final String sourcePortString,
            final String destPortString) {
        return NFDisplayFilterPersistence18.parseProtocolPortsEntry(isEditableString, protocolString, portMatchingString, sourcePortString, destPortString);
    }

    /**
     * Forwarded to NFDisplayFilterPersistence18. parseProtocolApplicationDefinitionElement calls
     * it only after its loop, so the definition is built from the complete list of entries that
     * parsed successfully.
     */
    private static ProtocolApplicationDefinition parseProtocolApplicationDefinition(
            final String isEditableString,
            final String uuidString,
            final String name,
            final List<ProtocolApplicationEntry> entryList) {
        return NFDisplayFilterPersistence18.parseProtocolApplicationDefinition(isEditableString, uuidString, name, entryList);
    }

    /**
     * Turns one of the filterOn, ipFilterOn or ipv6FilterOn attributes into a set by the
     * NFDisplayFilterPersistence18 rules. saveDisplayFilters11 writes these attributes as enum
     * names joined by commas.
     */
    public static Set<FilterOn> parseFilterOnString(final String filterOnString) {
        return NFDisplayFilterPersistence18.parseFilterOnString(filterOnString);
    }

    /**
     * Builds the IPv4 source/destination filter only when the match type and both address strings
     * are all present. If any of the three attributes is missing, the result is null and the
     * settings entry carries no IPv4 filter. The match type is read through getEnumFromString
     * rather than valueOf.
     */
    public static Ipv4AddressSourceDestinationFilter parseIpv4AddressFilterStrings(
            final String ipSourceDestinationMatchTypeString,
            final String ipv4AddressSourceString,
            final String ipv4AddressDestString) {
        if (ipSourceDestinationMatchTypeString == null || ipv4AddressSourceString == null || ipv4AddressDestString == null) {
            return null;
        } else {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);
            return Ipv4AddressSourceDestinationFilter.newInstance(matchType, ipv4AddressSourceString, ipv4AddressDestString);
        }
    }

    /**
     * Uses the same rule as the IPv4 parser: all three strings must be non-null, or the result is
     * null. The caller passes the ipFilterMatchType attribute here, the same one it gives the IPv4
     * parser, so both address filters of one entry get the same match type string.
     */
    public static Ipv6AddressSourceDestinationFilter parseIpv6AddressFilterStrings(
            final String ipSourceDestinationMatchTypeString,
            final String ipv6AddressSourceString,
            final String ipv6AddressDestString) {
        if (ipSourceDestinationMatchTypeString == null || ipv6AddressSourceString == null || ipv6AddressDestString == null) {
            return null;
        } else {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);
            return Ipv6AddressSourceDestinationFilter.newInstance(matchType, ipv6AddressSourceString, ipv6AddressDestString);
        }
    }

    /**
     * The interface filter strings are handed unchanged to NFDisplayFilterPersistence18, so the
     * device serial, interface name and direction follow the older parser's rules, including its
     * handling of missing attributes.
     */
    public static FlowInterfaceFilter parseInterfaceFilterStrings(
            String interfaceFilterDeviceString,
            String interfaceFilterInterfaceString,
            String interfaceFilterDirectionString) {
        return NFDisplayFilterPersistence18.parseInterfaceFilterStrings(interfaceFilterDeviceString, interfaceFilterInterfaceString, interfaceFilterDirectionString);
    }

    /**
     * Returns null unless the match type and both MAC strings are present. An entry without MAC
     * attributes therefore has a null MAC filter, and saveDisplayFilters11 writes no MAC
     * attributes for it.
     */
    public static MacAddressSourceDestinationFilter parseMacAddressFilterStrings(
            final String macSourceDestinationMatchTypeString,
            final String macAddressSourceString,
            final String macAddressDestString) {
        if (macSourceDestinationMatchTypeString == null || macAddressSourceString == null || macAddressDestString == null) {
            return null;
        } else {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(macSourceDestinationMatchTypeString);
            return MacAddressSourceDestinationFilter.newInstance(matchType, macAddressSourceString, macAddressDestString);
        }
    }

    /**
     * Returns null unless the match type and both VLAN strings are present, the same
     * all-or-nothing rule as the other source/destination parsers.
     */
    public static VlanSourceDestinationFilter parseVlanFilterStrings(
            final String vlanSourceDestinationMatchTypeString,
            final String vlanSourceString,
            final String vlanDestString) {
        if (vlanSourceDestinationMatchTypeString == null || vlanSourceString == null || vlanDestString == null) {
            return null;
        } else {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(vlanSourceDestinationMatchTypeString);
            return VlanSourceDestinationFilter.newInstance(matchType, vlanSourceString, vlanDestString);
        }
    }

    /**
     * Returns null unless the match type and both country strings are present; otherwise the match
     * type goes through getEnumFromString, as for the IPv4, IPv6, MAC and VLAN filters.
     */
    public static CountrySourceDestinationFilter parseCountryFilterStrings(
            final String countrySourceDestinationMatchTypeString,
            final String countrySourceString,
            final String countryDestString) {
        if (countrySourceDestinationMatchTypeString == null || countrySourceString == null || countryDestString == null) {
            return null;
        } else {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(countrySourceDestinationMatchTypeString);
            return CountrySourceDestinationFilter.newInstance(matchType, countrySourceString, countryDestString);
        }
    }

    /**
     * Adds a definition to the repository set under the given name by the
     * NFDisplayFilterPersistence18 logic. Both the initial parse and the later copy into a fresh
     * set add definitions through this method.
     */
    public static void handleProtocolApplicationDefinitionAdd(
            final String definitionName,
            final ProtocolApplicationDefinition definition,
            final NFDisplayFilterRepositorySet repositorySet) {
        NFDisplayFilterPersistence18.handleProtocolApplicationDefinitionAdd(definitionName, definition, repositorySet);
    }

    /**
     * Adds a display filter to the repository set under its name by the
     * NFDisplayFilterPersistence18 logic. It is used both while parsing and when the parsed set is
     * copied into a fresh one.
     */
    public static void handleDisplayFilterAdd(
            final String displayFilterName,
            final NFDisplayFilter displayFilter,
            final NFDisplayFilterRepositorySet repositorySet) {
        NFDisplayFilterPersistence18.handleDisplayFilterAdd(displayFilterName, displayFilter, repositorySet);
    }

    /**
     * Converts one definition element into a ProtocolApplicationDefinition. Each entry child is
     * handled by its type attribute: "ports" entries become L4ProtocolPortsEntry objects, and
     * "reference" entries become references to another definition by UUID. Entries with no type,
     * or with any other type, are skipped without a log line. The definition's own editable
     * attribute is reused for every ports entry.
     */
    private static ProtocolApplicationDefinition parseProtocolApplicationDefinitionElement(
            final Element definitionElement) {
        String isEditableString = definitionElement.attributeValue("editable");
        String uuidString = definitionElement.attributeValue("uuid");
        String nameString = definitionElement.attributeValue("name");

        // Only children named entry are visited; any other child element of the definition is
        // ignored.
        Iterator<?> entryIterator = definitionElement.elementIterator("entry");

        List<ProtocolApplicationEntry> entryList = new ArrayList<ProtocolApplicationEntry>();

        // Parse all entries
        while (entryIterator.hasNext()) {
            Element entryElement = (Element) entryIterator.next();
            String typeString = entryElement.attributeValue("type");

            if (typeString != null) {
                // TCP/UDP source/destination port match entry
                if (typeString.equals("ports")) {
                    String protocolString = entryElement.attributeValue("l4Protocol");
                    String portMatchingString = entryElement.attributeValue("portMatching");
                    String sourcePortString = entryElement.attributeValue("sourceString");
                    String destPortString = entryElement.attributeValue("destinationString");

                    L4ProtocolPortsEntry entry = parseProtocolPortsEntry(isEditableString, protocolString, portMatchingString, sourcePortString, destPortString);
                    // A ports entry that the delegated parser returns as null is left out of the
                    // list, and the remaining entries are still read.
                    if (entry != null) {
                        entryList.add(entry);
                    }
                } else {
                    // Reference entry
                    if (typeString.equals("reference")) {
                        String referenceUuidString = entryElement.attributeValue("uuid");

                        UUID referenceUuid = null;
                        // A reference whose uuid attribute is not a valid UUID string is logged
                        // and left out, and the rest of the definition's entries are still parsed.
                        try {
                            referenceUuid = UUID.fromString(referenceUuidString);
                            ProtocolApplicationDefinitionReference reference = ProtocolApplicationDefinitionReference.newInstance(referenceUuid);
                            entryList.add(reference);
                        } catch (IllegalArgumentException iae) {
                            LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
                        }
                    }
                }
            }
        }

        return parseProtocolApplicationDefinition(isEditableString, uuidString, nameString, entryList);
    }

    /**
     * Converts one filter element into an NFDisplayFilter. It first reads the entry children of
     * the entries element, which are either settings or references, then reads the
     * colorMappingDefinitions element, and finally assembles the filter from the name, UUID, both
     * lists and the editable flag. A settings entry that fails a required check, a missing
     * ipVersionMatchType or an unparsable dscpFilter, is skipped with continue. Optional
     * sub-filters that are missing or unparsable are left null, and the entry is kept.
     */
    private static NFDisplayFilter parseDisplayFilterElement(final Element filterElement) {
        String name = filterElement.attributeValue("name");
        String uuidString = filterElement.attributeValue("uuid");
        UUID uuid = null;
        // A missing or empty uuid attribute leaves the UUID null without logging. Only a present
        // but malformed value is logged, and the filter is still built, with a null UUID.
        if (uuidString != null && !"".equals(uuidString)) {
            try {
                uuid = UUID.fromString(uuidString);
            } catch (IllegalArgumentException iae) {
                LOGGER.error("An error occurred while parsing \"" + uuidString + "\" as a UUID");
            }
        }

        String isEditableString = filterElement.attributeValue("editable");
        // Boolean.parseBoolean yields true only for "true" in any letter case. A missing attribute
        // or any other text makes the filter non-editable, and also every settings entry in it,
        // because the same flag is passed to each entry.
        boolean isEditable = Boolean.parseBoolean(isEditableString);

        Element entriesElement = filterElement.element("entries");
        Iterator<?> entryIterator = entriesElement.elementIterator("entry");

        List<NFDisplayFilterEntry> entryList = new ArrayList<NFDisplayFilterEntry>();

        while (entryIterator.hasNext()) {
            Element entryElement = (Element) entryIterator.next();
            String typeString = entryElement.attributeValue("type");

            if (typeString != null) {
                // A settings entry stores one rule as many flat attributes, read here in a fixed
                // order. Each early exit through continue drops only this entry, and the filter's
                // other entries are kept.
                if (typeString.equals("settings")) {
                    String entryActionString = entryElement.attributeValue("action");
                    FilterEntryAction entryAction = FilterEntryAction.valueOf(entryActionString);
                    if (entryAction == null) {
                        continue;
                    }

                    String ipVersionMatchTypeString = entryElement.attributeValue("ipVersionMatchType");
                    // An entry without an ipVersionMatchType attribute is skipped silently, with
                    // no log line.
                    if (ipVersionMatchTypeString == null) {
                        continue;
                    }
                    IpVersionMatchType ipVersionMatchType = IpVersionMatchType.valueOf(ipVersionMatchTypeString);
                    if (ipVersionMatchType == null) {
                        LOGGER.warn("Encountered invalid IP version match type setting: " + ipVersionMatchTypeString);
                        continue;
                    }

                    String filterOnString = entryElement.attributeValue("filterOn");
                    // A missing filterOn attribute is passed on as null, and the delegated parser
                    // decides what set that produces.
                    Set<FilterOn> filterOnSet = parseFilterOnString(filterOnString);

                    String ipFilterOnString = entryElement.attributeValue("ipFilterOn");
                    Set<FilterOn> ipFilterOnSet = parseFilterOnString(ipFilterOnString);

                    String ipv6FilterOnString = entryElement.attributeValue("ipv6FilterOn");
                    Set<FilterOn> ipv6FilterOnSet = parseFilterOnString(ipv6FilterOnString);

                    String protocolApplicationFilterString = entryElement.attributeValue("protocolApplicationFilter");
                    // The protocol/application filter is stored as the UUID of a definition. An
                    // empty or absent value means no filter. A malformed value is logged and also
                    // treated as no filter, rather than dropping the entry.
                    UUID protocolApplicationUuid = null;
                    if (protocolApplicationFilterString != null && !"".equals(protocolApplicationFilterString)) {
                        try {
                            protocolApplicationUuid = UUID.fromString(protocolApplicationFilterString);
                        } catch (IllegalArgumentException iae) {
                            LOGGER.error("An error occurred while parsing \"" + protocolApplicationFilterString + "\" as a UUID");
                        }
                    }

                    String ipSourceDestinationMatchTypeString = entryElement.attributeValue("ipFilterMatchType");
                    String ipv4AddressSourceString = entryElement.attributeValue("ipFilterSourceString");
                    String ipv4AddressDestString = entryElement.attributeValue("ipFilterDestinationString");

                    Ipv4AddressSourceDestinationFilter ipv4AddressSourceDestinationFilter = parseIpv4AddressFilterStrings(ipSourceDestinationMatchTypeString, ipv4AddressSourceString, ipv4AddressDestString);

                    String ipv6AddressSourceString = entryElement.attributeValue("ipv6FilterSourceString");
                    String ipv6AddressDestString = entryElement.attributeValue("ipv6FilterDestinationString");

                    // The IPv6 address filter is built with the ipFilterMatchType attribute, which
                    // is also where saveDisplayFilters11 writes the IPv6 match type.
                    Ipv6AddressSourceDestinationFilter ipv6AddressSourceDestinationFilter = parseIpv6AddressFilterStrings(ipSourceDestinationMatchTypeString, ipv6AddressSourceString, ipv6AddressDestString);

                    String dscpFilterString = entryElement.attributeValue("dscpFilter");
                    int dscpValue = 0;
                    // dscpFilter is required. Integer.parseInt throws NumberFormatException both
                    // for a missing (null) value and for text such as "x", and either case logs an
                    // error and skips the whole entry. A value such as "46" is kept as is, with no
                    // range check here.
                    try {
                        dscpValue = Integer.parseInt(dscpFilterString);
                    } catch (NumberFormatException nfe) {
                        LOGGER.error("The DSCP filter setting (" + dscpFilterString + ") is invalid.");
                        continue;
                    }

                    // Flow size filter
                    FlowSizeFilter flowSizeFilter = FlowSizeFilter.newInstance();
                    // The selected flow size type is read first but applied only after all three
                    // settings are stored. An unknown type therefore leaves whatever type
                    // FlowSizeFilter.newInstance set, while the settings are still kept.
                    String flowSizeTypeString = entryElement.attributeValue("flowSizeType", null);

                    // Flow rate size filter
                    String flowSizeMinString = entryElement.attributeValue("flowSizeRateFilterMin", null);
                    String flowSizeMaxString = entryElement.attributeValue("flowSizeRateFilterMax", null);
                    FlowSizeFilter.FlowSizeFilterSettings flowSizeSettings = null;
                    // Each of the rate, byte count and packet count settings needs both a minimum
                    // and a maximum. If either bound is missing, null is stored for that type; for
                    // example, flowSizeBytesFilterMin="100" without a max gives no byte count
                    // settings.
                    if (flowSizeMinString != null && flowSizeMaxString != null) {
                        flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
                    }
                    flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.RATE, flowSizeSettings);

                    // Byte count size filter
                    flowSizeMinString = entryElement.attributeValue("flowSizeBytesFilterMin");
                    flowSizeMaxString = entryElement.attributeValue("flowSizeBytesFilterMax");
                    // The shared local is reset to null so the rate settings cannot carry over
                    // into the byte count type when its bounds are missing.
                    flowSizeSettings = null;
                    if (flowSizeMinString != null && flowSizeMaxString != null) {
                        flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
                    }
                    flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.BYTE_COUNT, flowSizeSettings);

                    // Packet count size filter
                    flowSizeMinString = entryElement.attributeValue("flowSizePacketsFilterMin");
                    flowSizeMaxString = entryElement.attributeValue("flowSizePacketsFilterMax");
                    // Reset again for the same reason before the packet count pass.
                    flowSizeSettings = null;
                    if (flowSizeMinString != null && flowSizeMaxString != null) {
                        flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
                    }
                    flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.PACKETS, flowSizeSettings);

                    if (flowSizeTypeString != null) {
                        FlowSizeFilter.FlowSizeType flowSizeType = null;
                        try {
                            // valueOf needs the exact enum constant name, which
                            // saveDisplayFilters11 writes with name(). A mismatch is logged only
                            // at debug level, and the type stays unchanged.
                            flowSizeType = FlowSizeFilter.FlowSizeType.valueOf(flowSizeTypeString);
                            flowSizeFilter.setFlowSizeType(flowSizeType);
                        } catch (IllegalArgumentException iae) {
                            LOGGER.debug("Unable to parse flow size filter type: {}", flowSizeTypeString);
                        }
                    }

                    // Interface filter
                    String interfaceFilterDeviceString = entryElement.attributeValue("interfaceFilterDeviceSerial");
                    String interfaceFilterInterfaceString = entryElement.attributeValue("interfaceFilterInterfaceName");
                    String interfaceFilterDirection = entryElement.attributeValue("interfaceFilterDirection");
                    // The three interface attributes are passed through even when missing, leaving
                    // null handling to the delegated parser.
                    FlowInterfaceFilter interfaceFilter = parseInterfaceFilterStrings(interfaceFilterDeviceString, interfaceFilterInterfaceString, interfaceFilterDirection);

                    // TCP flags filter
                    String tcpFlagsMatchTypeString = entryElement.attributeValue("tcpFlagsFilterMatchType", null);
                    String tcpFlagsFilterValueString = entryElement.attributeValue("tcpFlagsFilterValue", null);
                    TcpFlagsFilter tcpFlagsFilter = null;
                    // Both TCP flags attributes must be present. The nested try blocks keep the
                    // two failures apart. The inner catch takes the NumberFormatException from
                    // Short.parseShort, which would otherwise reach the outer handler because it
                    // is a subclass of IllegalArgumentException. The outer catch takes a match
                    // type that valueOf rejects. A value such as "18" becomes the short 18, and
                    // either failure leaves the entry with a null TCP flags filter.
                    if (tcpFlagsMatchTypeString != null && tcpFlagsFilterValueString != null) {
                        BooleanMatchType matchType = null;
                        try {
                            matchType = BooleanMatchType.valueOf(tcpFlagsMatchTypeString);
                            try {
                                short tcpFlagsValue = Short.parseShort(tcpFlagsFilterValueString);
                                tcpFlagsFilter = TcpFlagsFilter.newInstance(matchType, tcpFlagsValue);
                            } catch (NumberFormatException nfe) {
                                LOGGER.debug("Could not parse TCP flags filter value: {}", tcpFlagsFilterValueString);
                            }
                        } catch (IllegalArgumentException iae) {
                            LOGGER.debug("Could not parse TCP flags filter match type: {}", tcpFlagsMatchTypeString);

                        }
                    }

                    // ASN source-destination filter
                    String asnFilterMatchTypeString = entryElement.attributeValue("asnFilterMatchType", null);
                    String asnFilterSourceString = entryElement.attributeValue("asnFilterSourceString", null);
                    String asnFilterDestinationString = entryElement.attributeValue("asnFilterDestinationString", null);
                    AsnSourceDestinationFilter asnSourceDestinationFilter = null;
                    // All three ASN attributes must be present. Unlike the address filters, the
                    // match type is read with valueOf, so only an exact constant name is accepted;
                    // any other text leaves the ASN filter null after a debug log.
                    if (asnFilterMatchTypeString != null && asnFilterSourceString != null && asnFilterDestinationString != null) {
                        try {
                            SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.valueOf(asnFilterMatchTypeString);
                            asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance(sourceDestinationMatchType, asnFilterSourceString, asnFilterDestinationString);
                        } catch (IllegalArgumentException iae) {
                            LOGGER.debug("Could not parse ASN filter match type: {}", asnFilterMatchTypeString);
                        }
                    }

                    // Next hop IPv4 address filter
                    String nextHopIpv4AddressFilterString = entryElement.attributeValue("nextHopFilterString", null);
                    Ipv4AddressFilter nextHopIpv4AddressFilter = null;
                    // The next hop and flow label filters are single strings. A present attribute,
                    // even an empty one, is handed to newInstance, and only a missing one leaves
                    // the filter null.
                    if (nextHopIpv4AddressFilterString != null) {
                        nextHopIpv4AddressFilter = Ipv4AddressFilter.newInstance(nextHopIpv4AddressFilterString);
                    }

                    // Next hop IPv6 address filter
                    String nextHopIpv6AddressFilterString = entryElement.attributeValue("nextHopIpv6FilterString", null);
                    Ipv6AddressFilter nextHopIpv6AddressFilter = null;
                    if (nextHopIpv6AddressFilterString != null) {
                        nextHopIpv6AddressFilter = Ipv6AddressFilter.newInstance(nextHopIpv6AddressFilterString);
                    }

                    // IPv6 flow label filter
                    String ipv6FlowLabelFilterString = entryElement.attributeValue("ipv6FlowLabelFilterString");
                    Ipv6FlowLabelFilter ipv6FlowLabelFilter = null;
                    if (ipv6FlowLabelFilterString != null) {
                        ipv6FlowLabelFilter = Ipv6FlowLabelFilter.newInstance(ipv6FlowLabelFilterString);
                    }

                    // MAC address source-destination filter
                    String macAddressMatchTypeString = entryElement.attributeValue("macAddressFilterMatchType");
                    String macAddressSourceFilterString = entryElement.attributeValue("macAddressFilterSourceString");
                    String macAddressDestFilterString = entryElement.attributeValue("macAddressFilterDestinationString");
                    MacAddressSourceDestinationFilter macAddressFilter = parseMacAddressFilterStrings(macAddressMatchTypeString, macAddressSourceFilterString, macAddressDestFilterString);

                    // VLAN source-destination filter
                    String vlanMatchTypeString = entryElement.attributeValue("vlanFilterMatchType");
                    String vlanSourceFilterString = entryElement.attributeValue("vlanFilterSourceString");
                    String vlanDestFilterString = entryElement.attributeValue("vlanFilterDestinationString");
                    VlanSourceDestinationFilter vlanFilter = parseVlanFilterStrings(vlanMatchTypeString, vlanSourceFilterString, vlanDestFilterString);

                    // Country source-destination filter
                    String countryMatchTypeString = entryElement.attributeValue("countryFilterMatchType");
                    String countrySourceFilterString = entryElement.attributeValue("countryFilterSourceString");
                    String countryDestFilterString = entryElement.attributeValue("countryFilterDestinationString");
                    CountrySourceDestinationFilter countryFilter = parseCountryFilterStrings(countryMatchTypeString, countrySourceFilterString, countryDestFilterString);

                    // Color mapping ID
                    String colorMappingIdString = entryElement.attributeValue("colorMappingId");

                    // No attribute is read for a device filter, so every settings entry from this
                    // layout is built with a null device filter.
                    DeviceSerial deviceFilter = null;
                    // The colorMappingId attribute is parsed with Byte.parseByte outside any try
                    // block. A value outside -128..127, a non-number or a missing attribute throws
                    // NumberFormatException, which propagates out of the document parse. The ten
                    // trailing arguments have no attributes in this layout and are passed as null.
                    NFDisplayFilterSettingsEntry settingsEntry = NFDisplayFilterSettingsEntry.newInstance(isEditable, entryAction, ipVersionMatchType, Byte.parseByte(colorMappingIdString), filterOnSet,
                            ipFilterOnSet,
                            ipv6FilterOnSet,
                            protocolApplicationUuid,
                            ipv4AddressSourceDestinationFilter,
                            ipv6AddressSourceDestinationFilter,
                            dscpValue,
                            flowSizeFilter,
                            interfaceFilter,
                            deviceFilter,
                            tcpFlagsFilter,
                            asnSourceDestinationFilter,
                            nextHopIpv4AddressFilter,
                            nextHopIpv6AddressFilter,
                            ipv6FlowLabelFilter,
                            macAddressFilter,
                            vlanFilter,
                            countryFilter,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
                    entryList.add(settingsEntry);

                } else {
                    // A reference entry points to another display filter by UUID and carries its
                    // own color mapping id. Byte.parseByte throws NumberFormatException, a
                    // subclass of IllegalArgumentException. A bad colorMappingId is therefore
                    // caught by the same handler as a bad UUID, and the reference is dropped.
                    if (typeString.equals("reference")) {
                        String referenceUuidString = entryElement.attributeValue("uuid");
                        String colorMappingIdString = entryElement.attributeValue("colorMappingId");

                        UUID referenceUuid = null;
                        try {
                            referenceUuid = UUID.fromString(referenceUuidString);
                            NFDisplayFilterReference reference = NFDisplayFilterReference.newInstance(referenceUuid, Byte.parseByte(colorMappingIdString));
                            entryList.add(reference);
                        } catch (IllegalArgumentException iae) {
                            LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
                        }
                    }
                }
            }
        }

        // Color mappings are kept in document order; this order decides which mapping is the last
        // one and is rebuilt as non-editable below.
        Element colorMappingsElement = filterElement.element("colorMappingDefinitions");
        Iterator<?> colorMappingIterator = colorMappingsElement.elementIterator("colorMappingDefinition");

        // Parse all color mapping definitions
        List<ColorMappingDefinition> colorMappingList = new ArrayList<>();
        while (colorMappingIterator.hasNext()) {
            Element colorMappingElement = (Element) colorMappingIterator.next();

            String labelString = colorMappingElement.attributeValue("label");
            String colorString = colorMappingElement.attributeValue("colorRgb");

            ColorMappingDefinition colorMappingDefinition = parseColorMappingDefinition(labelString, colorString);

            if (colorMappingDefinition != null) {
                // The last mapping is rebuilt with its editable flag cleared, keeping its label
                // and color. With mappings A, B and C, only C becomes non-editable; a filter with
                // a single mapping has that one mapping made non-editable.
                if (!colorMappingIterator.hasNext()) {
                    colorMappingDefinition = ColorMappingDefinition.newInstance(false, colorMappingDefinition.getLabel(), colorMappingDefinition.getColor());
                }
                colorMappingList.add(colorMappingDefinition);
            }
        }

        // The filter's editable flag is the same value read from the editable attribute and
        // already given to each settings entry.
        return NFDisplayFilter.newInstance(name, uuid, entryList, colorMappingList, isEditable);
    }

    /**
     * Parses a whole 1.1 document into a new repository set. It returns null when the document is
     * null, has no root, or its root version is not "1.1". When saveBackup is set, the unchanged
     * document is written to NetFlowDisplayFilters_2_1.xml in the folder before the sections are
     * parsed. Definitions are added before display filters. Each section is read only if it is
     * present and is itself tagged version 1.1; a missing or mismatched section contributes
     * nothing to the set.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFilterDocument11(File folder, final Document filterSettingsFileDocument, boolean saveBackup) {
        NFDisplayFilterRepositorySet results = null;

        if (filterSettingsFileDocument != null) {
            Element root = filterSettingsFileDocument.getRootElement();
            if (root != null) {
                // Only the root's version decides whether anything is parsed, and the backup below
                // is written only for documents that pass this check.
                if (root.attributeValue("fileFormatVersion").equals("1.1")) {
                    if (saveBackup) {
                        NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters_2_1.xml", filterSettingsFileDocument);
                    }

                    results = NFDisplayFilterRepositorySet.newInstance();

                    Element protocolApplicationsElement = root.element("protocolApplications");
                    if (protocolApplicationsElement != null && protocolApplicationsElement.attributeValue("fileFormatVersion").equals("1.1")) {
                        // Every child of protocolApplications is treated as a definition, whatever
                        // its element name; saveDisplayFilters11 writes them as definition
                        // elements.
                        Iterator<?> definitionIterator = protocolApplicationsElement.elementIterator();
                        while (definitionIterator.hasNext()) {
                            Element definitionElement = (Element) definitionIterator.next();
                            ProtocolApplicationDefinition definition = parseProtocolApplicationDefinitionElement(definitionElement);
                            handleProtocolApplicationDefinitionAdd(definition.getName(), definition, results);
                        }
                    }

                    Element displayFiltersElement = root.element("displayfilters");
                    if (displayFiltersElement != null && displayFiltersElement.attributeValue("fileFormatVersion").equals("1.1")) {
                        // Every child of displayfilters is parsed as a filter, whatever its name;
                        // saveDisplayFilters11 writes them as filter elements.
                        Iterator<?> filterIterator = displayFiltersElement.elementIterator();
                        while (filterIterator.hasNext()) {
                            Element filterElement = (Element) filterIterator.next();
                            NFDisplayFilter displayFilter = parseDisplayFilterElement(filterElement);
                            handleDisplayFilterAdd(displayFilter.getName(), displayFilter, results);
                        }
                    }
                }
            }
        }

        return results;
    }

    /**
     * Performs the same parse as the folder overload but has no backup step. It serves the
     * defaults, which come from a resource rather than from a folder.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFilterDocument11(final Document filterSettingsFileDocument) {
        NFDisplayFilterRepositorySet results = null;

        if (filterSettingsFileDocument != null) {
            Element root = filterSettingsFileDocument.getRootElement();
            if (root != null) {
                if (root.attributeValue("fileFormatVersion").equals("1.1")) {
                    results = NFDisplayFilterRepositorySet.newInstance();

                    Element protocolApplicationsElement = root.element("protocolApplications");
                    if (protocolApplicationsElement != null && protocolApplicationsElement.attributeValue("fileFormatVersion").equals("1.1")) {
                        Iterator<?> definitionIterator = protocolApplicationsElement.elementIterator();
                        while (definitionIterator.hasNext()) {
                            Element definitionElement = (Element) definitionIterator.next();
                            ProtocolApplicationDefinition definition = parseProtocolApplicationDefinitionElement(definitionElement);
                            handleProtocolApplicationDefinitionAdd(definition.getName(), definition, results);
                        }
                    }

                    Element displayFiltersElement = root.element("displayfilters");
                    if (displayFiltersElement != null && displayFiltersElement.attributeValue("fileFormatVersion").equals("1.1")) {
                        Iterator<?> filterIterator = displayFiltersElement.elementIterator();
                        while (filterIterator.hasNext()) {
                            Element filterElement = (Element) filterIterator.next();
                            NFDisplayFilter displayFilter = parseDisplayFilterElement(filterElement);
                            handleDisplayFilterAdd(displayFilter.getName(), displayFilter, results);
                        }
                    }
                }
            }
        }

        return results;
    }

    /**
     * Parses an already loaded document and then copies the result into a second, newly created
     * set. It re-adds each definition and then each filter through the same add handlers used
     * while parsing. It returns null when the document is not in the 1.1 layout.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFiltersFile11(final Document filterSettingsDocument) {
        ValidationUtils.checkNull(filterSettingsDocument);

        NFDisplayFilterRepositorySet results = null;
        NFDisplayFilterRepositorySet filtersSet = parseDisplayFilterDocument11(filterSettingsDocument);

        if (filtersSet != null) {
            if (results == null) {
                results = NFDisplayFilterRepositorySet.newInstance();
            }

            // Definitions are copied before filters, the same order used while parsing the
            // document.
            for (ProtocolApplicationDefinition entry : filtersSet.getDefinitionRepository()
                    .getEntryListCopy()) {
                handleProtocolApplicationDefinitionAdd(entry.getName(), entry, results);
            }

            for (NFDisplayFilter entry : filtersSet.getFilterRepository()
                    .getEntryListCopy()) {
                handleDisplayFilterAdd(entry.getName(), entry, results);
            }
        }

        return results;
    }

    /**
     * Reads fileName from folder through NetflowXml and parses it like the document overload,
     * optionally saving the backup copy first. It returns null when the read yields no document or
     * the document is not in the 1.1 layout. Otherwise it returns a fresh set holding the parsed
     * definitions and filters.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFiltersFile11(
            final File folder,
            final String fileName,
            boolean saveBackup) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkEmptyString(fileName);

        NFDisplayFilterRepositorySet results = null;
        Document filterSettingsDocument = NetflowXml.readXmlFile(folder, fileName);
        NFDisplayFilterRepositorySet filtersSet = parseDisplayFilterDocument11(folder, filterSettingsDocument, saveBackup);

        if (filtersSet != null) {
            if (results == null) {
                results = NFDisplayFilterRepositorySet.newInstance();
            }

            for (ProtocolApplicationDefinition entry : filtersSet.getDefinitionRepository()
                    .getEntryListCopy()) {
                handleProtocolApplicationDefinitionAdd(entry.getName(), entry, results);
            }

            for (NFDisplayFilter entry : filtersSet.getFilterRepository()
                    .getEntryListCopy()) {
                handleDisplayFilterAdd(entry.getName(), entry, results);
            }
        }

        return results;
    }

    /**
     * Loads the default filters from the NetFlowDisplayFilterDefaults.xml resource; no backup is
     * written for these.
     */
    public static NFDisplayFilterRepositorySet parseDefaultDisplayFiltersFile11() {
        Document filterSettingsDocument = NetflowXml.readXmlResource("NetFlowDisplayFilterDefaults.xml");
        return parseDisplayFiltersFile11(filterSettingsDocument);
    }

    /**
     * Loads NetFlowDisplayFilters.xml from the given folder, the same file name
     * saveDisplayFilters11 writes, so a saved set can be read back here. With saveBackup set, a
     * 1.1 file is also copied to NetFlowDisplayFilters_2_1.xml.
     */
    public static NFDisplayFilterRepositorySet parseUserDisplayFiltersFile11(File folder, boolean saveBackup) {
        return parseDisplayFiltersFile11(folder, "NetFlowDisplayFilters.xml", saveBackup);
    }

    /**
     * Serializes the repository set into the 1.1 layout and writes it to NetFlowDisplayFilters.xml
     * in folder. Only definitions and filters whose isEditable is true are written. Every written
     * editable attribute is therefore "true", and non-editable items never appear in the saved
     * file. The document is built completely on the calling thread, and only the file write is
     * handed to the executor when one is given.
     */
    public static void saveDisplayFilters11(final File folder,
            final NFDisplayFilterRepositorySet repositorySet,
            final Executor executor) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(repositorySet);

        Document filterSettingsDocument = DocumentHelper.createDocument();
        Element root = filterSettingsDocument.addElement("netflow");
        // The root and both section elements get fileFormatVersion 1.1.
        // parseDisplayFilterDocument11 checks all three before reading a section, so leaving any
        // of them out would make that part of the file load as nothing.
        root.addAttribute("fileFormatVersion", "1.1");

        Element protocolApplicationsElement = root.addElement("protocolApplications");
        protocolApplicationsElement.addAttribute("fileFormatVersion", "1.1");

        for (ProtocolApplicationDefinition definition : repositorySet.getDefinitionRepository()
                .getEntryListCopy()) {
            if (definition.isEditable()) {
                Element definitionElement = protocolApplicationsElement.addElement("definition");
                definitionElement.addAttribute("name", definition.getName());
                definitionElement.addAttribute("uuid", definition.getAlternateId()
                        .toString());
                definitionElement.addAttribute("editable", Boolean.toString(definition.isEditable()));

                if (definition.getEntryList()
                        .size() > 0) {
                    for (ProtocolApplicationEntry entry : definition.getEntryList()) {
                        Element entryElement = definitionElement.addElement("entry");

                        // Only the two known entry classes get a type. Any other entry still
                        // produces an entry element, but without a type attribute, and the parser
                        // skips such elements on load.
                        if (entry instanceof L4ProtocolPortsEntry) {
                            L4ProtocolPortsEntry portsEntry = (L4ProtocolPortsEntry) entry;
                            entryElement.addAttribute("type", "ports");
                            // The protocol is stored as its numeric value and the match type as
                            // its enum name; these are the strings handed back to the ports parser
                            // through l4Protocol and portMatching.
                            entryElement.addAttribute("l4Protocol", Integer.toString(portsEntry.getProtocol().getValue()));
                            entryElement.addAttribute("portMatching", portsEntry.getMatchType().name());
                            entryElement.addAttribute("sourceString", portsEntry.getSourceValuesString());
                            entryElement.addAttribute("destinationString", portsEntry.getDestinationValuesString());

                        } else if (entry instanceof ProtocolApplicationDefinitionReference) {
                            ProtocolApplicationDefinitionReference reference = (ProtocolApplicationDefinitionReference) entry;
                            entryElement.addAttribute("type", "reference");
                            entryElement.addAttribute("uuid", reference.getUuid()
                                    .toString());
                        }
                    }
                }
            }
        }

        Element displayFiltersElement = root.addElement("displayfilters");
        displayFiltersElement.addAttribute("fileFormatVersion", "1.1");

        for (NFDisplayFilter displayFilter : repositorySet.getFilterRepository()
                .getEntryListCopy()) {
            if (displayFilter.isEditable()) {
                // Each filter gets an entries element and a colorMappingDefinitions element even
                // when they are empty, because parseDisplayFilterElement looks up both elements by
                // name when loading.
                Element filterElement = displayFiltersElement.addElement("filter");
                filterElement.addAttribute("name", displayFilter.getName());
                filterElement.addAttribute("uuid", displayFilter.getAlternateId()
                        .toString());
                filterElement.addAttribute("editable", Boolean.toString(displayFilter.isEditable()));

                Element filterEntriesElement = filterElement.addElement("entries");

                if (displayFilter.getFilterEntries()
                        .size() > 0) {
                    for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
                        Element filterEntry = filterEntriesElement.addElement("entry");
                        if (entry instanceof NFDisplayFilterSettingsEntry) {
                            filterEntry.addAttribute("type", "settings");

                            NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry) entry;
                            filterEntry.addAttribute("action", settingsEntry.getFilterEntryAction().name());
                            filterEntry.addAttribute("ipVersionMatchType", settingsEntry.getIpVersionMatchType().name());

                            // Each FilterOn set is written as enum names joined by commas, with no
                            // trailing comma. A set holding two constants A and B gives "A,B", and
                            // an empty set gives an empty attribute.
                            StringBuilder filterOnString = new StringBuilder();
                            for (FilterOn filterOn : settingsEntry.getFilterOnSet()) {
                                if (filterOnString.length() > 0) {
                                    filterOnString.append(",");
                                }
                                filterOnString.append(filterOn.name());
                            }
                            filterEntry.addAttribute("filterOn", filterOnString.toString());

                            StringBuilder ipFilterOnString = new StringBuilder();
                            for (FilterOn filterOn : settingsEntry.getIpFilterOnSet()) {
                                if (ipFilterOnString.length() > 0) {
                                    ipFilterOnString.append(",");
                                }
                                ipFilterOnString.append(filterOn.name());
                            }
                            filterEntry.addAttribute("ipFilterOn", ipFilterOnString.toString());

                            StringBuilder ipv6FilterOnString = new StringBuilder();
                            for (FilterOn filterOn : settingsEntry.getIpv6FilterOnSet()) {
                                if (ipv6FilterOnString.length() > 0) {
                                    ipv6FilterOnString.append(",");
                                }
                                ipv6FilterOnString.append(filterOn.name());
                            }
                            filterEntry.addAttribute("ipv6FilterOn", ipv6FilterOnString.toString());

                            // Optional sub-filters are written only when present. An absent
                            // attribute reads back as null, which the parser treats as no filter.
                            if (settingsEntry.getProtocolApplicationFilter() != null) {
                                filterEntry.addAttribute("protocolApplicationFilter", settingsEntry.getProtocolApplicationFilter()
                                        .toString());
                            }

                            // The IPv4 match type is written under ipFilterMatchType, the
                            // attribute the parser reads when it builds the address filters.
                            if (settingsEntry.getIpv4Filter() != null) {
                                filterEntry.addAttribute("ipFilterMatchType", settingsEntry.getIpv4Filter()
                                        .getMatchType()
                                        .name());
                                filterEntry.addAttribute("ipFilterSourceString", settingsEntry.getIpv4Filter()
                                        .getSourceValuesString());
                                filterEntry.addAttribute("ipFilterDestinationString", settingsEntry.getIpv4Filter()
                                        .getDestinationValuesString());
                            }

                            if (settingsEntry.getIpv6Filter() != null) {
                                filterEntry.addAttribute("ipFilterMatchType", settingsEntry.getIpv6Filter()
                                        .getMatchType()
                                        .name());
                                filterEntry.addAttribute("ipv6FilterSourceString", settingsEntry.getIpv6Filter()
                                        .getSourceValuesString());
                                filterEntry.addAttribute("ipv6FilterDestinationString", settingsEntry.getIpv6Filter()
                                        .getDestinationValuesString());
                            }

                            // dscpFilter is always written, because the parser skips any settings
                            // entry whose dscpFilter cannot be parsed as an integer.
                            filterEntry.addAttribute("dscpFilter", Integer.toString(settingsEntry.getDscpValue()));

                            if (settingsEntry.getFlowSizeFilter() != null) {
                                // flowSizeType is written as the enum name for valueOf on load.
                                // Each of the three settings is written as a min/max pair only
                                // when set, which matches the parser's rule that a type gets
                                // settings only when both bounds are present.
                                filterEntry.addAttribute("flowSizeType", settingsEntry.getFlowSizeFilter()
                                        .getFlowSizeType()
                                        .name());

                                FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.RATE;
                                FlowSizeFilter.FlowSizeFilterSettings flowSizeFilterSettings =
                                        settingsEntry.getFlowSizeFilter()
                                                .getFlowSizeSettings(flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizeRateFilterMin", flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizeRateFilterMax", flowSizeFilterSettings.getMaxSizeString());
                                }

                                flowSizeType = FlowSizeFilter.FlowSizeType.BYTE_COUNT;
                                flowSizeFilterSettings =
                                        settingsEntry.getFlowSizeFilter()
                                                .getFlowSizeSettings(flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizeBytesFilterMin", flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizeBytesFilterMax", flowSizeFilterSettings.getMaxSizeString());
                                }

                                flowSizeType = FlowSizeFilter.FlowSizeType.PACKETS;
                                flowSizeFilterSettings =
                                        settingsEntry.getFlowSizeFilter()
                                                .getFlowSizeSettings(flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizePacketsFilterMin", flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizePacketsFilterMax", flowSizeFilterSettings.getMaxSizeString());
                                }
                            }

                            if (settingsEntry.getInterfaceFilter() != null) {
                                // The device is written as its serial string and the direction as
                                // its enum name, the three values the interface parser receives on
                                // load.
                                filterEntry.addAttribute("interfaceFilterDeviceSerial", settingsEntry.getInterfaceFilter()
                                        .getDeviceSerial()
                                        .getSerialString());
                                filterEntry.addAttribute("interfaceFilterInterfaceName", settingsEntry.getInterfaceFilter()
                                        .getInterfaceName());
                                filterEntry.addAttribute("interfaceFilterDirection", settingsEntry.getInterfaceFilter()
                                        .getInterfaceFilterDirection()
                                        .name());
                            }

                            if (settingsEntry.getTcpFlagsFilter() != null) {
                                filterEntry.addAttribute("tcpFlagsFilterMatchType", settingsEntry.getTcpFlagsFilter()
                                        .getMatchType()
                                        .name());
                                // The flags are written as a decimal short, so 18 becomes "18",
                                // which Short.parseShort reads back.
                                filterEntry.addAttribute("tcpFlagsFilterValue", Short.toString(settingsEntry.getTcpFlagsFilter()
                                        .getTcpFlagsValue()));
                            }

                            if (settingsEntry.getAsnSourceDestinationFilter() != null) {
                                filterEntry.addAttribute("asnFilterMatchType", settingsEntry.getAsnSourceDestinationFilter()
                                        .getMatchType()
                                        .name());
                                filterEntry.addAttribute("asnFilterSourceString", settingsEntry.getAsnSourceDestinationFilter()
                                        .getSourceValuesString());
                                filterEntry.addAttribute("asnFilterDestinationString", settingsEntry.getAsnSourceDestinationFilter()
                                        .getDestinationValuesString());
                            }

                            // The single-value filters are stored as their values string, under
                            // the attribute names the parser looks up for next hop and flow label.
                            if (settingsEntry.getNextHopIpv4Filter() != null) {
                                filterEntry.addAttribute("nextHopFilterString", settingsEntry.getNextHopIpv4Filter().getValuesString());
                            }
                            if (settingsEntry.getNextHopIpv6Filter() != null) {
                                filterEntry.addAttribute("nextHopIpv6FilterString", settingsEntry.getNextHopIpv6Filter().getValuesString());
                            }
                            if (settingsEntry.getIpv6FlowLabelFilter() != null) {
                                filterEntry.addAttribute("ipv6FlowLabelFilterString", settingsEntry.getIpv6FlowLabelFilter().getValuesString());
                            }

                            if (settingsEntry.getMacAddressFilter() != null) {
                                filterEntry.addAttribute("macAddressFilterMatchType", settingsEntry.getMacAddressFilter()
                                        .getMatchType()
                                        .name());
                                filterEntry.addAttribute("macAddressFilterSourceString", settingsEntry.getMacAddressFilter()
                                        .getSourceValuesString());
                                filterEntry.addAttribute("macAddressFilterDestinationString", settingsEntry.getMacAddressFilter()
                                        .getDestinationValuesString());
                            }

                            if (settingsEntry.getVlanFilter() != null) {
                                filterEntry.addAttribute("vlanFilterMatchType", settingsEntry.getVlanFilter()
                                        .getMatchType()
                                        .name());
                                filterEntry.addAttribute("vlanFilterSourceString", settingsEntry.getVlanFilter()
                                        .getSourceValuesString());
                                filterEntry.addAttribute("vlanFilterDestinationString", settingsEntry.getVlanFilter()
                                        .getDestinationValuesString());
                            }

                            if (settingsEntry.getCountryFilter() != null) {
                                filterEntry.addAttribute("countryFilterMatchType", settingsEntry.getCountryFilter()
                                        .getMatchType()
                                        .name());
                                filterEntry.addAttribute("countryFilterSourceString", settingsEntry.getCountryFilter()
                                        .getSourceValuesString());
                                filterEntry.addAttribute("countryFilterDestinationString", settingsEntry.getCountryFilter()
                                        .getDestinationValuesString());
                            }

                            // colorMappingId is written in decimal through String.valueOf; the
                            // parser reads it back with Byte.parseByte for both settings and
                            // reference entries.
                            filterEntry.addAttribute("colorMappingId", String.valueOf(entry.getColorMappingId()));

                        } else if (entry instanceof NFDisplayFilterReference) {
                            // References store only the target UUID and the color mapping id, the
                            // two attributes that the reference branch of the parser reads.
                            filterEntry.addAttribute("type", "reference");

                            NFDisplayFilterReference reference = (NFDisplayFilterReference) entry;
                            filterEntry.addAttribute("uuid", reference.getUuid()
                                    .toString());
                            filterEntry.addAttribute("colorMappingId", String.valueOf(entry.getColorMappingId()));
                        }
                    }
                }

                // Write out the color mappings
                Element colorMappingsElement = filterElement.addElement("colorMappingDefinitions");

                // Each color is written as "r,g,b" in decimal, such as "0,128,255", the three-part
                // form that parseColorMappingDefinition splits. A null color is written as an
                // empty string, which loads back as a null color. A mapping's editable state is
                // not written; on load, every mapping except the last comes back editable.
                if (displayFilter.getColorMappingDefinitions().size() > 0) {
                    for (ColorMappingDefinition definition : displayFilter.getColorMappingDefinitions()) {
                        Element colorMappingDefinitionElement = colorMappingsElement.addElement("colorMappingDefinition");
                        colorMappingDefinitionElement.addAttribute("label", definition.getLabel());
                        String colorString;
                        if (definition.getColor() != null) {
                            colorString = definition.getColor().getRed() + "," + definition.getColor().getGreen() + "," + definition.getColor().getBlue();
                        } else {
                            colorString = "";
                        }
                        colorMappingDefinitionElement.addAttribute("colorRgb", colorString);
                    }
                }
            }
        }

        // The anonymous Runnable below captures this local to reach the finished document.
        final Document finalDocument = filterSettingsDocument;

        // Save the file on a separate thread
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", finalDocument);
                }
            });
        } else {
            // Use the current thread
            NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", finalDocument);
        }
    }
}
