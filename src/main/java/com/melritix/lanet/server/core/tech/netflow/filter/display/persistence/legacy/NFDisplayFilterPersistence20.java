/*
 * Converts NetFlow display filter settings between dom4j XML trees and an
 * NFDisplayFilterRepositorySet that holds protocol/application definitions and display filters. On
 * read, parseUserDisplayFiltersFile1 loads NetFlowDisplayFilters.xml and checks that the root
 * carries fileFormatVersion 1.0. It can first write a backup copy, then parses the
 * protocolApplications section before the displayfilters section and adds each parsed item through
 * the add handlers. Many single-value parsers and the add handlers delegate to
 * NFDisplayFilterPersistence18, while the source/destination parsers are implemented here. On
 * write, saveDisplayFilters1 builds the same element and attribute layout from the editable items
 * only and saves it either on the calling thread or through a supplied executor.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads and writes NetFlow display filter settings in the legacy 1.0 file format.
 */
@Deprecated
public class NFDisplayFilterPersistence20 {
    /**
     * Shared by every parse step: unreadable UUIDs and DSCP values are logged at error level,
     * while unreadable optional fields (flow size type, TCP flags, ASN match type) are logged at
     * debug level and then left unset.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Delegates unchanged to the older persistence class, so ports entries in this format are read
     * with exactly the same rules as that format; parseProtocolApplicationDefinitionElement treats
     * a null return as "skip this entry".
     */
    public static L4ProtocolPortsEntry parseProtocolPortsEntry(String isEditableString, String protocolString,
            String portMatchingString, String sourcePortString, String destPortString) {
        return NFDisplayFilterPersistence18.parseProtocolPortsEntry(isEditableString, protocolString,
                portMatchingString, sourcePortString, destPortString);
    }

    /**
     * Builds the definition from the raw attribute strings and the already parsed entries by
     * delegating to NFDisplayFilterPersistence18, so validation of the editable flag, UUID and
     * name happens there rather than here.
     */
    private static ProtocolApplicationDefinition parseProtocolApplicationDefinition(String isEditableString,
            String uuidString, String name, List<ProtocolApplicationEntry> entryList) {
        return NFDisplayFilterPersistence18.parseProtocolApplicationDefinition(isEditableString, uuidString, name,
                entryList);
    }

    /**
     * Turns a comma-separated list of FilterOn names, as written by saveDisplayFilters1 (for
     * example "A,B" for a two-element set), back into a set by delegating to the older persistence
     * class; it is called for the filterOn, ipFilterOn and ipv6FilterOn attributes.
     */
    public static Set<FilterOn> parseFilterOnString(String filterOnString) {
        return NFDisplayFilterPersistence18.parseFilterOnString(filterOnString);
    }

    /**
     * Returns null unless the match type and both address strings are all present, which lets a
     * settings entry without IPv4 attributes carry no IPv4 filter instead of an empty one.
     */
    public static Ipv4AddressSourceDestinationFilter parseIpv4AddressFilterStrings(String ipSourceDestinationMatchTypeString,
            String ipv4AddressSourceString, String ipv4AddressDestString) {
        // The match type string is shared with the IPv6 parser (both read ipFilterMatchType), so
        // an entry that has IPv6 strings but no IPv4 strings still gets only an IPv6 filter
        // because the IPv4 source/destination check fails here.
        if ((ipSourceDestinationMatchTypeString != null) && (ipv4AddressSourceString != null)
                && (ipv4AddressDestString != null)) {
            // Uses getEnumFromString rather than valueOf, unlike the ASN branch in
            // parseDisplayFilterElement, so how an unknown name is handled depends on that method
            // and not on a catch here.
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);
            return Ipv4AddressSourceDestinationFilter.newInstance(matchType, ipv4AddressSourceString,
                    ipv4AddressDestString);
        }
        return null;
    }

    /**
     * Same all-three-present rule as the IPv4 parser; called with the same ipFilterMatchType
     * string but with the ipv6FilterSourceString and ipv6FilterDestinationString attributes.
     */
    public static Ipv6AddressSourceDestinationFilter parseIpv6AddressFilterStrings(String ipSourceDestinationMatchTypeString,
            String ipv6AddressSourceString, String ipv6AddressDestString) {
        if ((ipSourceDestinationMatchTypeString != null) && (ipv6AddressSourceString != null)
                && (ipv6AddressDestString != null)) {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);
            return Ipv6AddressSourceDestinationFilter.newInstance(matchType, ipv6AddressSourceString,
                    ipv6AddressDestString);
        }
        return null;
    }

    /**
     * Interface filters use device serial, interface name and direction rather than a match type,
     * and their parsing, including the handling of missing parts, is left entirely to
     * NFDisplayFilterPersistence18.
     */
    public static FlowInterfaceFilter parseInterfaceFilterStrings(String interfaceFilterDeviceString,
            String interfaceFilterInterfaceString, String interfaceFilterDirectionString) {
        return NFDisplayFilterPersistence18.parseInterfaceFilterStrings(interfaceFilterDeviceString,
                interfaceFilterInterfaceString, interfaceFilterDirectionString);
    }

    /**
     * Returns a MAC source/destination filter only when the match type, source and destination
     * strings are all non-null; if any is missing the entry is built with a null MAC filter.
     */
    public static MacAddressSourceDestinationFilter parseMacAddressFilterStrings(String macSourceDestinationMatchTypeString,
            String macAddressSourceString, String macAddressDestString) {
        if ((macSourceDestinationMatchTypeString != null) && (macAddressSourceString != null)
                && (macAddressDestString != null)) {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(macSourceDestinationMatchTypeString);
            return MacAddressSourceDestinationFilter.newInstance(matchType, macAddressSourceString,
                    macAddressDestString);
        }
        return null;
    }

    /**
     * Same three-string rule as the MAC and IP parsers, applied to the vlanFilter attributes; a
     * partially present set of VLAN attributes yields null rather than a partial filter.
     */
    public static VlanSourceDestinationFilter parseVlanFilterStrings(String vlanSourceDestinationMatchTypeString,
            String vlanSourceString, String vlanDestString) {
        if ((vlanSourceDestinationMatchTypeString != null) && (vlanSourceString != null) && (vlanDestString != null)) {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(vlanSourceDestinationMatchTypeString);
            return VlanSourceDestinationFilter.newInstance(matchType, vlanSourceString, vlanDestString);
        }
        return null;
    }

    /**
     * Same three-string rule, applied to the countryFilter attributes; the source and destination
     * strings are passed to the filter factory as read, without splitting or validation here.
     */
    public static CountrySourceDestinationFilter parseCountryFilterStrings(String countrySourceDestinationMatchTypeString,
            String countrySourceString, String countryDestString) {
        if ((countrySourceDestinationMatchTypeString != null) && (countrySourceString != null) && (countryDestString != null)) {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(countrySourceDestinationMatchTypeString);
            return CountrySourceDestinationFilter.newInstance(matchType, countrySourceString, countryDestString);
        }
        return null;
    }

    /**
     * Adds a parsed definition to the repository set under the given name by delegating to the
     * older persistence class, which decides how name or UUID clashes with existing definitions
     * are treated.
     */
    public static void handleProtocolApplicationDefinitionAdd(String definitionName,
            ProtocolApplicationDefinition definition, NFDisplayFilterRepositorySet repositorySet) {
        NFDisplayFilterPersistence18.handleProtocolApplicationDefinitionAdd(definitionName, definition, repositorySet);
    }

    /**
     * Adds a parsed display filter to the repository set under its name;
     * parseDisplayFilterDocument1 and parseDisplayFiltersFile1 both route every filter through
     * this so the same add rules apply on both passes.
     */
    public static void handleDisplayFilterAdd(String displayFilterName, NFDisplayFilter displayFilter,
            NFDisplayFilterRepositorySet repositorySet) {
        NFDisplayFilterPersistence18.handleDisplayFilterAdd(displayFilterName, displayFilter, repositorySet);
    }

    /**
     * Reads one protocol/application definition element: its editable, uuid and name attributes
     * plus the child entry elements, which become either ports entries or references to other
     * definitions, in document order.
     */
    private static ProtocolApplicationDefinition parseProtocolApplicationDefinitionElement(Element definitionElement) {
        // The definition-level editable string is also handed to every ports entry below, so
        // entries inherit the editable state of the definition that contains them.
        String isEditableString = definitionElement.attributeValue("editable");
        String uuidString = definitionElement.attributeValue("uuid");
        String nameString = definitionElement.attributeValue("name");
        // Only children named entry are visited; any other child element under a definition is
        // ignored.
        Iterator<?> entryIterator = definitionElement.elementIterator("entry");
        List<ProtocolApplicationEntry> entryList = new ArrayList<>();
        while (entryIterator.hasNext()) {
            Element entryElement = (Element) entryIterator.next();
            String typeString = entryElement.attributeValue("type");
            // An entry without a type attribute, or with a type other than ports or reference, is
            // skipped silently and does not stop the remaining entries from being read.
            if (typeString != null) {
                if (typeString.equals("ports")) {
                    String protocolString = entryElement.attributeValue("l4Protocol");
                    String portMatchingString = entryElement.attributeValue("portMatching");
                    String sourcePortString = entryElement.attributeValue("sourceString");
                    String destPortString = entryElement.attributeValue("destinationString");
                    // A null result from the ports parser means the attributes could not be turned
                    // into an entry, so it is left out and the definition is built from the
                    // remaining entries.
                    L4ProtocolPortsEntry entry = parseProtocolPortsEntry(isEditableString, protocolString,
                            portMatchingString, sourcePortString, destPortString);
                    if (entry != null) {
                        entryList.add(entry);
                    }
                } else if (typeString.equals("reference")) {
                    String referenceUuidString = entryElement.attributeValue("uuid");
                    UUID referenceUuid = null;
                    try {
                        // A reference stores only the UUID of another definition; it is not
                        // resolved here, so a reference to a definition that does not exist is
                        // still accepted.
                        referenceUuid = UUID.fromString(referenceUuidString);
                        ProtocolApplicationDefinitionReference reference = ProtocolApplicationDefinitionReference.newInstance(referenceUuid);
                        entryList.add(reference);
                    } catch (IllegalArgumentException iae) {
                        // Only a malformed UUID string is caught here; the reference is then
                        // dropped and parsing continues with the next entry.
                        LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
                    }
                }
            }
        }
        // The entry list may be empty when every entry was skipped; the definition is still built
        // and returned.
        return parseProtocolApplicationDefinition(isEditableString, uuidString, nameString, entryList);
    }

    /**
     * Builds one NFDisplayFilter from a filter element: settings entries become
     * NFDisplayFilterSettingsEntry objects with a fixed color mapping, reference entries become
     * NFDisplayFilterReference objects, and the filter gets the default color mapping list
     * labelled with its name.
     */
    private static NFDisplayFilter parseDisplayFilterElement(Element filterElement) {
        String name = filterElement.attributeValue("name");
        String uuidString = filterElement.attributeValue("uuid");
        UUID uuid = null;
        // A missing or empty uuid attribute leaves the UUID null without logging; only a
        // non-empty, malformed value is logged.
        if ((uuidString != null) && (!"".equals(uuidString))) {
            try {
                uuid = UUID.fromString(uuidString);
            } catch (IllegalArgumentException iae) {
                // After logging, the filter is still built with a null UUID rather than being
                // dropped.
                LOGGER.error("An error occurred while parsing \"" + uuidString + "\" as a UUID");
            }
        }
        String isEditableString = filterElement.attributeValue("editable");
        // Boolean.parseBoolean yields true only for "true" ignoring case, so a missing or
        // misspelled editable attribute makes the filter and all of its settings entries
        // non-editable.
        boolean isEditable = Boolean.parseBoolean(isEditableString);
        // Only child elements named entry are read, in document order, which keeps the entry order
        // that saveDisplayFilters1 wrote.
        Iterator<?> entryIterator = filterElement.elementIterator("entry");
        List<NFDisplayFilterEntry> entryList = new ArrayList<>();
        while (entryIterator.hasNext()) {
            Element entryElement = (Element) entryIterator.next();
            String typeString = entryElement.attributeValue("type");
            // Entries without a type, or with an unknown type, are skipped without logging.
            if (typeString != null) {
                if (typeString.equals("settings")) {
                    String entryActionString = entryElement.attributeValue("action");
                    // A settings entry is only built when both the action and the IP version match
                    // type resolve to non-null values; otherwise the entry is silently left out.
                    FilterEntryAction entryAction = FilterEntryAction.valueOf(entryActionString);
                    if (entryAction != null) {
                        String ipVersionMatchTypeString = entryElement.attributeValue("ipVersionMatchType");
                        // A missing ipVersionMatchType attribute drops the whole settings entry,
                        // even if every other attribute is present.
                        if (ipVersionMatchTypeString != null) {
                            IpVersionMatchType ipVersionMatchType = IpVersionMatchType.valueOf(
                                    ipVersionMatchTypeString);
                            if (ipVersionMatchType != null) {
                                String filterOnString = entryElement.attributeValue("filterOn");
                                // Three separate FilterOn sets are kept per entry, one general and
                                // one each for the IPv4 and IPv6 address filters, each read from
                                // its own comma-separated attribute.
                                Set<FilterOn> filterOnSet = parseFilterOnString(filterOnString);

                                String ipFilterOnString = entryElement.attributeValue("ipFilterOn");
                                Set<FilterOn> ipFilterOnSet = parseFilterOnString(ipFilterOnString);

                                String ipv6FilterOnString = entryElement.attributeValue("ipv6FilterOn");
                                Set<FilterOn> ipv6FilterOnSet = parseFilterOnString(ipv6FilterOnString);

                                String protocolApplicationFilterString = entryElement.attributeValue("protocolApplicationFilter");
                                // The protocol/application filter is stored only as a UUID
                                // pointing at a definition; an empty or missing attribute means no
                                // such filter, and a malformed one is logged and also treated as
                                // none.
                                UUID protocolApplicationUuid = null;
                                if ((protocolApplicationFilterString != null) && (
                                        !"".equals(protocolApplicationFilterString))) {
                                    try {
                                        protocolApplicationUuid = UUID.fromString(protocolApplicationFilterString);
                                    } catch (IllegalArgumentException iae) {
                                        LOGGER.error("An error occurred while parsing \"" + protocolApplicationFilterString + "\" as a UUID");
                                    }
                                }

                                // One match type attribute serves both the IPv4 and the IPv6
                                // address filter, so both parsers below receive the same match
                                // type string.
                                String ipSourceDestinationMatchTypeString = entryElement.attributeValue("ipFilterMatchType");

                                String ipv4AddressSourceString = entryElement.attributeValue("ipFilterSourceString");
                                String ipv4AddressDestString = entryElement.attributeValue("ipFilterDestinationString");
                                Ipv4AddressSourceDestinationFilter ipv4AddressSourceDestinationFilter = parseIpv4AddressFilterStrings(
                                        ipSourceDestinationMatchTypeString, ipv4AddressSourceString,
                                        ipv4AddressDestString);

                                String ipv6AddressSourceString = entryElement.attributeValue("ipv6FilterSourceString");
                                String ipv6AddressDestString = entryElement.attributeValue("ipv6FilterDestinationString");

                                Ipv6AddressSourceDestinationFilter ipv6AddressSourceDestinationFilter = parseIpv6AddressFilterStrings(
                                        ipSourceDestinationMatchTypeString, ipv6AddressSourceString,
                                        ipv6AddressDestString);

                                String dscpFilterString = entryElement.attributeValue("dscpFilter");
                                // The DSCP value is the only numeric field whose failure rejects
                                // the entry: a missing attribute (Integer.parseInt(null)) or text
                                // such as "ef" throws NumberFormatException.
                                int dscpValue = 0;
                                try {
                                    dscpValue = Integer.parseInt(dscpFilterString);
                                } catch (NumberFormatException nfe) {
                                    LOGGER.error("The DSCP filter setting (" + dscpFilterString + ") is invalid.");
                                    // continue moves to the next entry element, so this settings
                                    // entry is never added; none of the filters parsed above it
                                    // are kept.
                                    continue;
                                }

                                // A flow size filter object is always created, even when no flow
                                // size attributes exist, so every parsed settings entry carries a
                                // non-null flow size filter.
                                FlowSizeFilter flowSizeFilter = FlowSizeFilter.newInstance();

                                // The selected flow size type is read now but applied only after
                                // all three min/max pairs have been stored.
                                String flowSizeTypeString = entryElement.attributeValue("flowSizeType", null);

                                String flowSizeMinString = null;
                                String flowSizeMaxString = null;
                                FlowSizeFilter.FlowSizeFilterSettings flowSizeSettings = null;

                                // Each of the three size kinds (rate, byte count, packets) is
                                // stored as a min/max string pair; the variables are reused for
                                // each kind and reset to null before each one.
                                flowSizeMinString = entryElement.attributeValue("flowSizeRateFilterMin", null);
                                flowSizeMaxString = entryElement.attributeValue("flowSizeRateFilterMax", null);
                                flowSizeSettings = null;
                                // Both min and max must be present; a file with only
                                // flowSizeRateFilterMin, for example, leaves the rate settings
                                // null.
                                if ((flowSizeMinString != null) && (flowSizeMaxString != null)) {
                                    flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString,
                                            flowSizeMaxString);
                                }
                                // The setter is called even with null settings, so each kind is
                                // explicitly set, either to a min/max pair or to null.
                                flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.RATE, flowSizeSettings);

                                flowSizeMinString = entryElement.attributeValue("flowSizeBytesFilterMin");
                                flowSizeMaxString = entryElement.attributeValue("flowSizeBytesFilterMax");
                                flowSizeSettings = null;
                                if ((flowSizeMinString != null) && (flowSizeMaxString != null)) {
                                    flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString,
                                            flowSizeMaxString);
                                }
                                flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.BYTE_COUNT, flowSizeSettings);

                                flowSizeMinString = entryElement.attributeValue("flowSizePacketsFilterMin");
                                flowSizeMaxString = entryElement.attributeValue("flowSizePacketsFilterMax");
                                flowSizeSettings = null;
                                if ((flowSizeMinString != null) && (flowSizeMaxString != null)) {
                                    flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString,
                                            flowSizeMaxString);
                                }
                                flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.PACKETS, flowSizeSettings);

                                // If the type attribute is missing or names no FlowSizeType
                                // constant, the type stays as FlowSizeFilter.newInstance left it;
                                // the unknown name is only logged at debug level.
                                if (flowSizeTypeString != null) {
                                    FlowSizeFilter.FlowSizeType flowSizeType = null;
                                    try {
                                        flowSizeType = FlowSizeFilter.FlowSizeType.valueOf(flowSizeTypeString);
                                        flowSizeFilter.setFlowSizeType(flowSizeType);
                                    } catch (IllegalArgumentException iae) {
                                        LOGGER.debug("Unable to parse flow size filter type: {}", flowSizeTypeString);
                                    }
                                }

                                String interfaceFilterDeviceString = entryElement.attributeValue(
                                        "interfaceFilterDeviceSerial");
                                String interfaceFilterInterfaceString = entryElement.attributeValue(
                                        "interfaceFilterInterfaceName");
                                String interfaceFilterDirection = entryElement.attributeValue("interfaceFilterDirection");
                                // The device serial, interface name and direction are all passed
                                // through even when null; the delegated parser decides whether
                                // that yields a filter.
                                FlowInterfaceFilter interfaceFilter = parseInterfaceFilterStrings(
                                        interfaceFilterDeviceString, interfaceFilterInterfaceString,
                                        interfaceFilterDirection);

                                String tcpFlagsMatchTypeString = entryElement.attributeValue("tcpFlagsFilterMatchType",
                                        null);
                                String tcpFlagsFilterValueString = entryElement.attributeValue("tcpFlagsFilterValue",
                                        null);

                                TcpFlagsFilter tcpFlagsFilter = null;
                                // A TCP flags filter needs both the match type and the value; if
                                // either is missing, or either fails to parse, the entry is still
                                // built with a null TCP flags filter.
                                if ((tcpFlagsMatchTypeString != null) && (tcpFlagsFilterValueString != null)) {
                                    BooleanMatchType matchType = null;
                                    try {
                                        matchType = BooleanMatchType.valueOf(tcpFlagsMatchTypeString);

                                        try {
                                            // Short.parseShort accepts -32768 to 32767, so a value
                                            // of "18" gives 18, while "40000" or "0x12" throws
                                            // NumberFormatException and leaves the filter null.
                                            short tcpFlagsValue = Short.parseShort(tcpFlagsFilterValueString);
                                            tcpFlagsFilter = TcpFlagsFilter.newInstance(matchType, tcpFlagsValue);
                                        } catch (NumberFormatException nfe) {
                                            LOGGER.debug("Could not parse TCP flags filter value: {}",
                                                    tcpFlagsFilterValueString);
                                        }
                                    } catch (IllegalArgumentException iae) {
                                        LOGGER.debug("Could not parse TCP flags filter match type: {}",
                                                tcpFlagsMatchTypeString);
                                    }
                                }

                                String asnFilterMatchTypeString = entryElement.attributeValue("asnFilterMatchType",
                                        null);
                                String asnFilterSourceString = entryElement.attributeValue("asnFilterSourceString",
                                        null);
                                String asnFilterDestinationString = entryElement.attributeValue(
                                        "asnFilterDestinationString", null);
                                AsnSourceDestinationFilter asnSourceDestinationFilter = null;
                                // The ASN filter is built only when the match type and both source
                                // and destination strings are present.
                                if ((asnFilterMatchTypeString != null) && (asnFilterSourceString != null) && (
                                        asnFilterDestinationString != null)) {
                                    try {
                                        // Unlike the other source/destination filters, this branch
                                        // uses valueOf and catches IllegalArgumentException, so an
                                        // unknown match type name is logged at debug and the ASN
                                        // filter stays null.
                                        SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.valueOf(
                                                asnFilterMatchTypeString);
                                        asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance(
                                                sourceDestinationMatchType, asnFilterSourceString,
                                                asnFilterDestinationString);
                                    } catch (IllegalArgumentException iae) {
                                        LOGGER.debug("Could not parse ASN filter match type: {}",
                                                asnFilterMatchTypeString);
                                    }
                                }

                                String nextHopIpv4AddressFilterString = entryElement.attributeValue("nextHopFilterString",
                                        null);
                                Ipv4AddressFilter nextHopIpv4AddressFilter = null;
                                // The next-hop IPv4 and IPv6 filters, and the IPv6 flow label
                                // filter below, each come from a single string attribute and are
                                // created whenever that attribute exists, with no other validation
                                // in this method.
                                if (nextHopIpv4AddressFilterString != null) {
                                    nextHopIpv4AddressFilter = Ipv4AddressFilter.newInstance(
                                            nextHopIpv4AddressFilterString);
                                }

                                String nextHopIpv6AddressFilterString = entryElement.attributeValue(
                                        "nextHopIpv6FilterString", null);
                                Ipv6AddressFilter nextHopIpv6AddressFilter = null;
                                if (nextHopIpv6AddressFilterString != null) {
                                    nextHopIpv6AddressFilter = Ipv6AddressFilter.newInstance(
                                            nextHopIpv6AddressFilterString);
                                }

                                String ipv6FlowLabelFilterString = entryElement.attributeValue(
                                        "ipv6FlowLabelFilterString");
                                Ipv6FlowLabelFilter ipv6FlowLabelFilter = null;
                                // The flow label string is passed to the factory exactly as read
                                // from the attribute.
                                if (ipv6FlowLabelFilterString != null) {
                                    ipv6FlowLabelFilter = Ipv6FlowLabelFilter.newInstance(ipv6FlowLabelFilterString);
                                }

                                String macAddressMatchTypeString = entryElement.attributeValue(
                                        "macAddressFilterMatchType");
                                String macAddressSourceFilterString = entryElement.attributeValue(
                                        "macAddressFilterSourceString");
                                String macAddressDestFilterString = entryElement.attributeValue(
                                        "macAddressFilterDestinationString");

                                // MAC, VLAN and country filters share one shape: a match type plus
                                // source and destination strings, each null unless all three
                                // attributes are present.
                                MacAddressSourceDestinationFilter macAddressFilter = parseMacAddressFilterStrings(
                                        macAddressMatchTypeString, macAddressSourceFilterString,
                                        macAddressDestFilterString);

                                String vlanMatchTypeString = entryElement.attributeValue("vlanFilterMatchType");
                                String vlanSourceFilterString = entryElement.attributeValue("vlanFilterSourceString");
                                String vlanDestFilterString = entryElement.attributeValue("vlanFilterDestinationString");

                                // VLAN attributes are read under the vlanFilter prefix matching
                                // the names that saveDisplayFilters1 writes.
                                VlanSourceDestinationFilter vlanFilter = parseVlanFilterStrings(vlanMatchTypeString,
                                        vlanSourceFilterString, vlanDestFilterString);

                                String countrySourceDestinationMatchTypeString = entryElement.attributeValue(
                                        "countryFilterMatchType");
                                String countrySourceString = entryElement.attributeValue("countryFilterSourceString");
                                String countryDestString = entryElement.attributeValue("countryFilterDestinationString");

                                // Country attributes use the countryFilter prefix, again matching
                                // the writer.
                                CountrySourceDestinationFilter countryFilter = parseCountryFilterStrings(
                                        countrySourceDestinationMatchTypeString, countrySourceString,
                                        countryDestString);

                                // This format has no attribute for a device filter, so every entry
                                // read here gets a null device filter; the interface filter
                                // carries its own device serial.
                                DeviceSerial deviceFilter = null;

                                // The entry is created with a fixed color mapping, and the
                                // trailing ten arguments are passed as null because this format
                                // stores nothing for them; the argument order must match the
                                // factory's parameter order exactly, since many adjacent
                                // parameters share types.
                                NFDisplayFilterSettingsEntry settingsEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(
                                        isEditable, entryAction, ipVersionMatchType, filterOnSet, ipFilterOnSet,
                                        ipv6FilterOnSet, protocolApplicationUuid, ipv4AddressSourceDestinationFilter,
                                        ipv6AddressSourceDestinationFilter, dscpValue, flowSizeFilter, interfaceFilter,
                                        deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter,
                                        nextHopIpv4AddressFilter, nextHopIpv6AddressFilter, ipv6FlowLabelFilter,
                                        macAddressFilter, vlanFilter, countryFilter, null, null, null, null, null,
                                        null, null, null, null, null);

                                entryList.add(settingsEntry);
                            }
                        }
                    }
                } else if (typeString.equals("reference")) {
                    // Reference entries point to another display filter by UUID; a malformed UUID
                    // is logged and the reference is dropped while the other entries are kept.
                    String referenceUuidString = entryElement.attributeValue("uuid");
                    UUID referenceUuid = null;
                    try {
                        referenceUuid = UUID.fromString(referenceUuidString);
                        // The second argument is always zero for references read from this format;
                        // the file stores only the UUID.
                        NFDisplayFilterReference reference = NFDisplayFilterReference.newInstance(referenceUuid,
                                (byte) 0);
                        entryList.add(reference);
                    } catch (IllegalArgumentException iae) {
                        LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
                    }
                }
            }
        }

        // Each filter gets a fresh list of default color mapping definitions, and only the first
        // of them is relabelled with the filter name.
        List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
        colorMappingDefinitions.get(0).setLabel(name);

        // The filter is created with whatever entries survived parsing, possibly none, and a UUID
        // that may be null when the attribute was missing or malformed.
        return NFDisplayFilter.newInstance(name, uuid, entryList, colorMappingDefinitions, isEditable);
    }

    /**
     * Returns null when the document is null or its root is not marked fileFormatVersion 1.0;
     * otherwise it returns a new repository set filled from the protocolApplications section first
     * and then the displayfilters section, so definitions exist before filters that refer to them
     * are added.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFilterDocument1(File folder,
            Document filterSettingsFileDocument, boolean saveBackup) {
        NFDisplayFilterRepositorySet results = null;
        if (filterSettingsFileDocument != null) {
            Element root = filterSettingsFileDocument.getRootElement();
            // The version check is an exact string comparison, so a root marked "1.1" or "2.0"
            // makes this method return null and no sections are read.
            if ((root != null) && (root.attributeValue("fileFormatVersion").equals("1.0"))) {
                // The backup is written before any section is parsed and under a separate file
                // name, so the file being read is left unchanged by the backup step.
                if (saveBackup) {
                    NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters_2_0.xml", filterSettingsFileDocument);
                }
                // From here the result is non-null even if both sections are missing or carry
                // another version, in which case the returned set is empty.
                results = NFDisplayFilterRepositorySet.newInstance();
                Element protocolApplicationsElement = root.element("protocolApplications");
                if ((protocolApplicationsElement != null) && (protocolApplicationsElement.attributeValue(
                        "fileFormatVersion").equals("1.0"))) {
                    // Every child element of protocolApplications is treated as a definition,
                    // whatever its element name.
                    Iterator<?> definitionIterator = protocolApplicationsElement.elementIterator();
                    while (definitionIterator.hasNext()) {
                        Element definitionElement = (Element) definitionIterator.next();
                        ProtocolApplicationDefinition definition = parseProtocolApplicationDefinitionElement(
                                definitionElement);
                        // Definitions are added under their own parsed name, and the add handler
                        // decides how names that already exist are treated.
                        handleProtocolApplicationDefinitionAdd(definition.getName(), definition, results);
                    }
                }
                Element displayFiltersElement = root.element("displayfilters");
                // The displayfilters section carries its own version attribute, checked separately
                // from the root and from the protocolApplications section.
                if ((displayFiltersElement != null) && (displayFiltersElement.attributeValue(
                        "fileFormatVersion").equals("1.0"))) {
                    Iterator<?> filterIterator = displayFiltersElement.elementIterator();
                    while (filterIterator.hasNext()) {
                        Element filterElement = (Element) filterIterator.next();
                        NFDisplayFilter displayFilter = parseDisplayFilterElement(filterElement);
                        handleDisplayFilterAdd(displayFilter.getName(), displayFilter, results);
                    }
                }
            }
        }
        // Null means the document was absent or had the wrong root version; an empty set means the
        // version matched but no items were read.
        return results;
    }

    /**
     * Reads the named file from the folder, parses it, and copies every definition and then every
     * filter into a new repository set through the add handlers; it returns null when nothing
     * could be parsed.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFiltersFile1(File folder, String fileName,
            boolean saveBackup) {
        // A null folder or an empty file name is rejected by ValidationUtils before any file
        // access.
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkEmptyString(fileName);

        NFDisplayFilterRepositorySet results = null;

        // If readXmlFile returns null, the document parser receives null and returns null, so this
        // method returns null too.
        Document filterSettingsDocument = NetflowXml.readXmlFile(folder, fileName);
        NFDisplayFilterRepositorySet filtersSet = parseDisplayFilterDocument1(folder, filterSettingsDocument,
                saveBackup);
        // The copy runs only when parsing produced a set; each item passes through the add
        // handlers a second time, now against the new results set.
        if (filtersSet != null) {
            if (results == null) {
                results = NFDisplayFilterRepositorySet.newInstance();
            }
            // getEntryListCopy supplies the items to copy, and definitions are copied before
            // filters, the same order used while parsing.
            for (ProtocolApplicationDefinition entry : filtersSet.getDefinitionRepository().getEntryListCopy()) {
                handleProtocolApplicationDefinitionAdd(entry.getName(), entry, results);
            }
            for (NFDisplayFilter entry : filtersSet.getFilterRepository().getEntryListCopy()) {
                handleDisplayFilterAdd(entry.getName(), entry, results);
            }
        }
        return results;
    }

    /**
     * Public entry point for reading the user's NetFlowDisplayFilters.xml from the given folder;
     * when saveBackup is true, a copy of a 1.0 document is also written as
     * NetFlowDisplayFilters_2_0.xml in that folder.
     */
    public static NFDisplayFilterRepositorySet parseUserDisplayFiltersFile1(File folder, boolean saveBackup) {
        return parseDisplayFiltersFile1(folder, "NetFlowDisplayFilters.xml", saveBackup);
    }

    /**
     * Writes the editable definitions and filters of the repository set to
     * NetFlowDisplayFilters.xml in the same layout that the parse methods read, either directly or
     * as a task on the given executor.
     */
    public static void saveDisplayFilters1(File folder, NFDisplayFilterRepositorySet repositorySet,
            ExecutorService executor) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(repositorySet);

        // The whole XML tree is built in memory first; the file is written only after every
        // element has been added.
        Document filterSettingsDocument = DocumentHelper.createDocument();
        Element root = filterSettingsDocument.addElement("netflow");
        root.addAttribute("fileFormatVersion", "1.0");

        Element protocolApplicationsElement = root.addElement("protocolApplications");
        protocolApplicationsElement.addAttribute("fileFormatVersion", "1.0");
        // Entries are read from getEntryListCopy, and only definitions whose isEditable() returns
        // true are written.
        for (ProtocolApplicationDefinition definition : repositorySet.getDefinitionRepository().getEntryListCopy()) {
            // Because only editable definitions are written, the editable attribute written below
            // is always "true" for saved definitions.
            if (definition.isEditable()) {
                Element definitionElement = protocolApplicationsElement.addElement("definition");
                definitionElement.addAttribute("name", definition.getName());
                definitionElement.addAttribute("uuid", definition.getAlternateId().toString());
                definitionElement.addAttribute("editable", Boolean.toString(definition.isEditable()));
                // A definition with no entries still produces a definition element, just with no
                // entry children.
                if (definition.getEntryList().size() > 0) {
                    for (ProtocolApplicationEntry entry : definition.getEntryList()) {
                        Element entryElement = definitionElement.addElement("entry");
                        // Ports entries and definition references are the two entry kinds written;
                        // any other entry kind leaves an entry element without a type, which the
                        // reader skips.
                        if (entry instanceof L4ProtocolPortsEntry) {
                            L4ProtocolPortsEntry portsEntry = (L4ProtocolPortsEntry) entry;
                            entryElement.addAttribute("type", "ports");
                            // The protocol is written as a decimal string of getValue(), so a
                            // protocol with value 6 is written as l4Protocol="6".
                            entryElement.addAttribute("l4Protocol", Integer.toString(portsEntry.getProtocol().getValue()));

                            entryElement.addAttribute("portMatching", portsEntry.getMatchType().name());
                            entryElement.addAttribute("sourceString", portsEntry.getSourceValuesString());
                            entryElement.addAttribute("destinationString", portsEntry.getDestinationValuesString());
                        } else if (entry instanceof ProtocolApplicationDefinitionReference) {
                            ProtocolApplicationDefinitionReference reference = (ProtocolApplicationDefinitionReference) entry;
                            entryElement.addAttribute("type", "reference");
                            entryElement.addAttribute("uuid", reference.getUuid().toString());
                        }
                    }
                }
            }
        }

        // Filters are written in repository order, and only those whose isEditable() returns true.
        Element displayFiltersElement = root.addElement("displayfilters");
        displayFiltersElement.addAttribute("fileFormatVersion", "1.0");
        for (NFDisplayFilter displayFilter : repositorySet.getFilterRepository().getEntryListCopy()) {
            // Only editable filters are saved, so each filter element written here has
            // editable="true".
            if (displayFilter.isEditable()) {
                Element filterElement = displayFiltersElement.addElement("filter");
                filterElement.addAttribute("name", displayFilter.getName());
                filterElement.addAttribute("uuid", displayFilter.getAlternateId().toString());
                filterElement.addAttribute("editable", Boolean.toString(displayFilter.isEditable()));
                if (displayFilter.getFilterEntries().size() > 0) {
                    // Entry order in the file follows getFilterEntries(), and the reader restores
                    // the same order.
                    for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
                        // The entry element is added before its kind is checked, so an entry that
                        // is neither a settings entry nor a reference leaves an empty entry
                        // element that the reader ignores because it has no type.
                        Element filterEntry = filterElement.addElement("entry");
                        if (entry instanceof NFDisplayFilterSettingsEntry) {
                            filterEntry.addAttribute("type", "settings");
                            NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry) entry;
                            filterEntry.addAttribute("action", settingsEntry.getFilterEntryAction().name());
                            filterEntry.addAttribute("ipVersionMatchType",
                                    settingsEntry.getIpVersionMatchType().name());

                            // The set is joined with commas and no trailing separator, for example
                            // a set of A and B becomes "A,B"; an empty set writes an empty
                            // attribute value.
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

                            // A null protocol/application UUID writes no attribute, which the
                            // reader then treats as no protocol/application filter.
                            if (settingsEntry.getProtocolApplicationFilter() != null) {
                                filterEntry.addAttribute("protocolApplicationFilter",
                                        settingsEntry.getProtocolApplicationFilter().toString());
                            }

                            // IPv4 source and destination are written only when an IPv4 filter
                            // exists; its match type goes into the shared ipFilterMatchType
                            // attribute.
                            if (settingsEntry.getIpv4Filter() != null) {
                                filterEntry.addAttribute("ipFilterMatchType",
                                        settingsEntry.getIpv4Filter().getMatchType().name());

                                filterEntry.addAttribute("ipFilterSourceString",
                                        settingsEntry.getIpv4Filter().getSourceValuesString());
                                filterEntry.addAttribute("ipFilterDestinationString",
                                        settingsEntry.getIpv4Filter().getDestinationValuesString());
                            }

                            // The IPv6 filter writes its match type to the same ipFilterMatchType
                            // attribute as the IPv4 filter, since the file has a single match type
                            // slot for both address families.
                            if (settingsEntry.getIpv6Filter() != null) {
                                filterEntry.addAttribute("ipFilterMatchType",
                                        settingsEntry.getIpv6Filter().getMatchType().name());

                                filterEntry.addAttribute("ipv6FilterSourceString",
                                        settingsEntry.getIpv6Filter().getSourceValuesString());
                                filterEntry.addAttribute("ipv6FilterDestinationString",
                                        settingsEntry.getIpv6Filter().getDestinationValuesString());
                            }

                            // DSCP is always written as an integer string, so entries saved here
                            // always pass the reader's DSCP parse.
                            filterEntry.addAttribute("dscpFilter", Integer.toString(settingsEntry.getDscpValue()));

                            // When a flow size filter exists, its selected type is written, and
                            // each of the three kinds gets a min/max pair only if settings exist
                            // for it.
                            if (settingsEntry.getFlowSizeFilter() != null) {
                                filterEntry.addAttribute("flowSizeType",
                                        settingsEntry.getFlowSizeFilter().getFlowSizeType().name());

                                // The rate, byte count and packet kinds map to the flowSizeRate,
                                // flowSizeBytes and flowSizePackets attribute prefixes that the
                                // reader uses.
                                FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.RATE;
                                FlowSizeFilter.FlowSizeFilterSettings flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(
                                        flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizeRateFilterMin",
                                            flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizeRateFilterMax",
                                            flowSizeFilterSettings.getMaxSizeString());
                                }

                                flowSizeType = FlowSizeFilter.FlowSizeType.BYTE_COUNT;
                                flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(
                                        flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizeBytesFilterMin",
                                            flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizeBytesFilterMax",
                                            flowSizeFilterSettings.getMaxSizeString());
                                }

                                flowSizeType = FlowSizeFilter.FlowSizeType.PACKETS;
                                flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(
                                        flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizePacketsFilterMin",
                                            flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizePacketsFilterMax",
                                            flowSizeFilterSettings.getMaxSizeString());
                                }
                            }

                            // The interface filter is written as the device serial string,
                            // interface name and direction name.
                            if (settingsEntry.getInterfaceFilter() != null) {
                                filterEntry.addAttribute("interfaceFilterDeviceSerial",
                                        settingsEntry.getInterfaceFilter().getDeviceSerial().getSerialString());
                                filterEntry.addAttribute("interfaceFilterInterfaceName",
                                        settingsEntry.getInterfaceFilter().getInterfaceName());
                                filterEntry.addAttribute("interfaceFilterDirection",
                                        settingsEntry.getInterfaceFilter().getInterfaceFilterDirection().name());
                            }

                            // The TCP flags value is written with Short.toString, the same range
                            // the reader's Short.parseShort accepts.
                            if (settingsEntry.getTcpFlagsFilter() != null) {
                                filterEntry.addAttribute("tcpFlagsFilterMatchType",
                                        settingsEntry.getTcpFlagsFilter().getMatchType().name());
                                filterEntry.addAttribute("tcpFlagsFilterValue",
                                        Short.toString(settingsEntry.getTcpFlagsFilter().getTcpFlagsValue()));
                            }

                            if (settingsEntry.getAsnSourceDestinationFilter() != null) {
                                filterEntry.addAttribute("asnFilterMatchType",
                                        settingsEntry.getAsnSourceDestinationFilter().getMatchType().name());
                                filterEntry.addAttribute("asnFilterSourceString",
                                        settingsEntry.getAsnSourceDestinationFilter().getSourceValuesString());
                                filterEntry.addAttribute("asnFilterDestinationString",
                                        settingsEntry.getAsnSourceDestinationFilter().getDestinationValuesString());
                            }

                            // The single-string filters for next hops and the IPv6 flow label are
                            // written from getValuesString() when present.
                            if (settingsEntry.getNextHopIpv4Filter() != null) {
                                filterEntry.addAttribute("nextHopFilterString",
                                        settingsEntry.getNextHopIpv4Filter().getValuesString());
                            }

                            if (settingsEntry.getNextHopIpv6Filter() != null) {
                                filterEntry.addAttribute("nextHopIpv6FilterString",
                                        settingsEntry.getNextHopIpv6Filter().getValuesString());
                            }

                            if (settingsEntry.getIpv6FlowLabelFilter() != null) {
                                filterEntry.addAttribute("ipv6FlowLabelFilterString",
                                        settingsEntry.getIpv6FlowLabelFilter().getValuesString());
                            }

                            if (settingsEntry.getMacAddressFilter() != null) {
                                filterEntry.addAttribute("macAddressFilterMatchType",
                                        settingsEntry.getMacAddressFilter().getMatchType().name());
                                filterEntry.addAttribute("macAddressFilterSourceString",
                                        settingsEntry.getMacAddressFilter().getSourceValuesString());
                                filterEntry.addAttribute("macAddressFilterDestinationString",
                                        settingsEntry.getMacAddressFilter().getDestinationValuesString());
                            }

                            if (settingsEntry.getVlanFilter() != null) {
                                filterEntry.addAttribute("vlanFilterMatchType",
                                        settingsEntry.getVlanFilter().getMatchType().name());
                                filterEntry.addAttribute("vlanFilterSourceString",
                                        settingsEntry.getVlanFilter().getSourceValuesString());
                                filterEntry.addAttribute("vlanFilterDestinationString",
                                        settingsEntry.getVlanFilter().getDestinationValuesString());
                            }

                            if (settingsEntry.getCountryFilter() != null) {
                                filterEntry.addAttribute("countryFilterMatchType",
                                        settingsEntry.getCountryFilter().getMatchType().name());
                                filterEntry.addAttribute("countryFilterSourceString",
                                        settingsEntry.getCountryFilter().getSourceValuesString());
                                filterEntry.addAttribute("countryFilterDestinationString",
                                        settingsEntry.getCountryFilter().getDestinationValuesString());
                            }
                        } else if (entry instanceof NFDisplayFilterReference) {
                            // Reference entries are written with only type and uuid; the reader
                            // rebuilds them with a zero second argument.
                            filterEntry.addAttribute("type", "reference");
                            NFDisplayFilterReference reference = (NFDisplayFilterReference) entry;
                            filterEntry.addAttribute("uuid", reference.getUuid().toString());
                        }
                    }
                }
            }
        }

        Document finalDocument = filterSettingsDocument;
        // With an executor, the save is queued and this method returns at once, possibly before
        // the file exists; the returned Future is discarded, so a failure inside the task does not
        // reach the caller. Without one, the file is written on the calling thread before
        // returning.
        if (executor != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", finalDocument);
                }
            });
        } else {
            NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", finalDocument);
        }
    }
}
