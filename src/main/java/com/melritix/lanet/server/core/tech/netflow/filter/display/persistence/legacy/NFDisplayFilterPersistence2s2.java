/*
 * Reads and writes NetFlow display filters and protocol application definitions as dom4j XML
 * documents in the layout tagged with fileFormatVersion 0.3. Loading runs from
 * parseUserDisplayFiltersFile03 through parseDisplayFiltersFile03 to parseDisplayFilterDocument03.
 * That method checks the version, optionally writes a backup, and parses each definition element
 * and then each filter element. Every parsed item enters an NFDisplayFilterRepositorySet through
 * the add handlers, which, like several small parsers, delegate to NFDisplayFilterPersistence18.
 * saveDisplayFilters03 builds the same element and attribute layout from the editable entries of a
 * repository set and writes it to the same file name, either directly or on a supplied executor.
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
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter.FlowSizeFilterSettings;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter.FlowSizeType;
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
 * All members are static and the only state is the logger, so methods need no instance and no call
 * order. The parse path and the save path share nothing except the element and attribute names,
 * which each side must keep in step with the other.
 */
@Deprecated
public class NFDisplayFilterPersistence2s2 {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Passes straight through to NFDisplayFilterPersistence18, so ports entries in this layout are
     * parsed exactly as that class parses them; the other one-line delegates below work the same
     * way.
     */
    public static L4ProtocolPortsEntry parseProtocolPortsEntry(String isEditableString, String protocolString, String portMatchingString, String sourcePortString, String destPortString) {
        return NFDisplayFilterPersistence18.parseProtocolPortsEntry(isEditableString, protocolString, portMatchingString, sourcePortString, destPortString);
    }
    
    private static ProtocolApplicationDefinition parseProtocolApplicationDefinition(String isEditableString, String uuidString, String name, List<ProtocolApplicationEntry> entryList) {
        return NFDisplayFilterPersistence18.parseProtocolApplicationDefinition(isEditableString, uuidString, name, entryList);
    }
    
    /**
     * parseDisplayFilterElement removes members from the set this returns, so the delegate's set
     * must allow removal.
     */
    public static Set<FilterOn> parseFilterOnString(String filterOnString) {
        return NFDisplayFilterPersistence18.parseFilterOnString(filterOnString);
    }
    
    /**
     * Unlike its neighbours, this parser has its own logic. It returns null unless all three
     * strings are present, and it reads the match type with getEnumFromString rather than valueOf.
     * For example, a source string paired with a null destination string yields null, and the
     * settings entry then carries no IPv4 address filter.
     */
    public static Ipv4AddressSourceDestinationFilter parseIpv4AddressFilterStrings(String ipSourceDestinationMatchTypeString, String ipv4AddressSourceString, String ipv4AddressDestString) {
        Ipv4AddressSourceDestinationFilter results = null;
        if (ipSourceDestinationMatchTypeString != null && ipv4AddressSourceString != null && ipv4AddressDestString != null) {
            SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);
            results = Ipv4AddressSourceDestinationFilter.newInstance(matchType, ipv4AddressSourceString, ipv4AddressDestString);
        }
        return results;
    }
    
    public static FlowInterfaceFilter parseInterfaceFilterStrings(String interfaceFilterDeviceString, String interfaceFilterInterfaceString, String interfaceFilterDirectionString) {
        return NFDisplayFilterPersistence18.parseInterfaceFilterStrings(interfaceFilterDeviceString, interfaceFilterInterfaceString, interfaceFilterDirectionString);
    }
    
    /**
     * Both parseDisplayFilterDocument03 and parseDisplayFiltersFile03 route every definition
     * through here rather than adding to the repositories directly.
     */
    public static void handleProtocolApplicationDefinitionAdd(String definitionName, ProtocolApplicationDefinition definition, NFDisplayFilterRepositorySet repositorySet) {
        NFDisplayFilterPersistence18.handleProtocolApplicationDefinitionAdd(definitionName, definition, repositorySet);
    }
    
    /**
     * Every parsed or copied display filter reaches the repository set through this handler, keyed
     * by its name.
     */
    public static void handleDisplayFilterAdd(String displayFilterName, NFDisplayFilter displayFilter, NFDisplayFilterRepositorySet repositorySet) {
        NFDisplayFilterPersistence18.handleDisplayFilterAdd(displayFilterName, displayFilter, repositorySet);
    }
    
    /**
     * Builds one protocol application definition from a definition element and its entry children.
     * The element's editable attribute is reused for every ports entry as well as for the
     * definition itself. Entries with no type, or with a type other than ports or reference, are
     * skipped silently, so unknown entry kinds are dropped rather than failing the whole
     * definition.
     */
    private static ProtocolApplicationDefinition parseProtocolApplicationDefinitionElement(Element definitionElement) {
        ProtocolApplicationDefinition results = null;
        String isEditableString =  definitionElement.attributeValue("editable");
        String uuidString = definitionElement.attributeValue("uuid");
        String nameString = definitionElement.attributeValue("name");
        Iterator<?> entryIterator = definitionElement.elementIterator("entry");
        List<ProtocolApplicationEntry> entryList = new ArrayList<>();
        while (entryIterator.hasNext()) {
            Element entryElement = (Element)entryIterator.next();
            String typeString = entryElement.attributeValue("type");
            if (typeString != null) {
                if (typeString.equals("ports")) {
                    String protocolString = entryElement.attributeValue("l4Protocol");
                    String portMatchingString = entryElement.attributeValue("portMatching");
                    String sourcePortString = entryElement.attributeValue("sourceString");
                    String destPortString = entryElement.attributeValue("destinationString");
                    L4ProtocolPortsEntry entry = parseProtocolPortsEntry(isEditableString, protocolString, portMatchingString, sourcePortString, destPortString);
                    // A null result from the ports parser means the attributes did not form a
                    // valid entry. That entry is left out, and the remaining entries are still
                    // read.
                    if (entry != null) {
                        entryList.add(entry);
                    }
                } else if (typeString.equals("reference")) {
                    String referenceUuidString = entryElement.attributeValue("uuid");
                    UUID referenceUuid = null;
                    // The reference is created and added inside the try, so a malformed UUID such
                    // as "abc" logs an error and loses only that one entry.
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
        // The entry list is handed over even when it is empty, so a definition whose entries were
        // all skipped still reaches the delegate.
        results = parseProtocolApplicationDefinition(isEditableString, uuidString, nameString, entryList);
        return results;
    }
    
    /**
     * Converts one filter element into an NFDisplayFilter. Settings entries are rebuilt with IPv4
     * as the IP version, and every filter this layout does not store is left null. Reference
     * entries get colour 0. The filter receives the default colour mappings, with the first one
     * labelled by the filter's name.
     */
    private static NFDisplayFilter parseDisplayFilterElement(Element filterElement) {
        NFDisplayFilter results = null;
        String name = filterElement.attributeValue("name");
        String uuidString = filterElement.attributeValue("uuid");
        UUID uuid = null;
        // A missing or empty uuid attribute leaves the UUID null without logging. Only a non-empty
        // malformed value is logged, and in both cases the filter is still built with a null UUID.
        if (uuidString != null && !("".equals(uuidString))) {
            try {
                uuid = UUID.fromString(uuidString);
            } catch (IllegalArgumentException iae) {
                LOGGER.error("An error occurred while parsing \"" + uuidString + "\" as a UUID");
            }
        }
        
        String isEditableString = filterElement.attributeValue("editable");
        // Boolean.parseBoolean gives true only for "true" in any letter case. A missing attribute,
        // or any other text such as "yes", makes the filter and all its settings entries
        // non-editable.
        boolean isEditable = Boolean.parseBoolean(isEditableString);
        
        Iterator<?> entryIterator = filterElement.elementIterator("entry");
        List<NFDisplayFilterEntry> entryList = new ArrayList<>();
        while (entryIterator.hasNext()) {
            Element entryElement = (Element)entryIterator.next();
            String typeString = entryElement.attributeValue("type");
            if (typeString != null) {
                if (typeString.equals("settings")) {
                    String entryActionString = entryElement.attributeValue("action");
                    // The action attribute must hold the exact name of a FilterEntryAction
                    // constant, which is what saveDisplayFilters03 writes from
                    // getFilterEntryAction().name().
                    FilterEntryAction entryAction = FilterEntryAction.valueOf(entryActionString);
                    if (entryAction != null) {
                        //TODO: handle values from file format 0.3 to 1.0
                        IpVersionMatchType ipVersionMatchType = IpVersionMatchType.IPv4;
                        String filterOnString = entryElement.attributeValue("filterOn");
                        Set<FilterOn> filterOnSet = parseFilterOnString(filterOnString); 
                        
                        // The flow label, MAC address and VLAN criteria are removed to match the
                        // null filters passed for them below, so the entry lists no criterion it
                        // holds no filter for.
                        filterOnSet.remove(FilterOn.IPV6_FLOW_LABEL);
                        filterOnSet.remove(FilterOn.MAC_ADDRESS);
                        filterOnSet.remove(FilterOn.VLAN_ID);
                        
                        // Both per-version criteria sets are passed as null, which leaves
                        // filterOnSet as the only criteria set taken from the file.
                        Set<FilterOn> ipFilterOnSet = null;
                        Set<FilterOn> ipv6FilterOnSet = null;
                        
                        //Application filter
                        String protocolApplicationFilterString = entryElement.attributeValue("protocolApplicationFilter");
                        UUID protocolApplicationUuid = null;
                        // As with the filter UUID, an absent or empty value means no protocol
                        // application filter. A malformed value is logged and also leaves it null,
                        // so the entry is kept without that filter.
                        if (protocolApplicationFilterString != null && !("".equals(protocolApplicationFilterString))) {
                            try {
                                protocolApplicationUuid = UUID.fromString(protocolApplicationFilterString);
                            } catch (IllegalArgumentException iae) {
                                LOGGER.error("An error occurred while parsing \"" + protocolApplicationFilterString + "\" as a UUID");
                            }
                        }
    
                        //IPv4 filter
                        String ipSouceDestinationMatchTypeString = entryElement.attributeValue("ipFilterMatchType");
                        String ipv4AddressSourceString = entryElement.attributeValue("ipFilterSourceString");
                        String ipv4AddressDestString = entryElement.attributeValue("ipFilterDestinationString");
                        // Yields null unless the match type and both address strings are all
                        // present.
                        Ipv4AddressSourceDestinationFilter ipv4AddressSourceDestinationFilter = parseIpv4AddressFilterStrings(ipSouceDestinationMatchTypeString, ipv4AddressSourceString, ipv4AddressDestString);
                        
                        //IPv6 filter
                        Ipv6AddressSourceDestinationFilter ipv6AddressSourceDestinationFilter = null; //// TODO: figure out what to do with IPv6 values file format v 0.3 to 1.0
                        
                        //DSCP filter
                        String dscpFilterString = entryElement.attributeValue("dscpFilter");
                        // A missing or non-numeric dscpFilter makes Integer.parseInt throw, and
                        // the continue then drops this whole settings entry, not just the DSCP
                        // value. For example, "46" gives 46 while "ef" discards the entry. The
                        // flow size, interface and other filters below are never parsed for a
                        // dropped entry.
                        int dscpValue = 0;
                        try {
                            dscpValue = Integer.parseInt(dscpFilterString);
                        } catch (NumberFormatException nfe) {
                            LOGGER.error("The DSCP filter setting (" + dscpFilterString + ") is invalid.");
                            continue;
                        }
                        
                        //Flow size filter
                        FlowSizeFilter flowSizeFilter = FlowSizeFilter.newInstance();
                        // The flowSizeType attribute is read here but applied only after all three
                        // settings have been stored.
                        String flowSizeTypeString = entryElement.attributeValue("flowSizeType", null);
                        String flowSizeMinString = entryElement.attributeValue("flowSizeRateFilterMin", null);
                        String flowSizeMaxString = entryElement.attributeValue("flowSizeRateFilterMax", null);
                        FlowSizeFilterSettings flowSizeSettings = null;
                        if (flowSizeMinString != null && flowSizeMaxString != null) {
                            flowSizeSettings = FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
                        }
                        flowSizeFilter.setFlowSizeSettings(FlowSizeType.RATE, flowSizeSettings);
                        
                        flowSizeMinString = entryElement.attributeValue("flowSizeBytesFilterMin");
                        flowSizeMaxString = entryElement.attributeValue("flowSizeBytesFilterMax");
                        flowSizeSettings = null;
                        if (flowSizeMinString != null && flowSizeMaxString != null) {
                            flowSizeSettings = FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
                        }
                        flowSizeFilter.setFlowSizeSettings(FlowSizeType.BYTE_COUNT, flowSizeSettings);
                        
                        flowSizeMinString = entryElement.attributeValue("flowSizePacketsFilterMin");
                        flowSizeMaxString = entryElement.attributeValue("flowSizePacketsFilterMax");
                        flowSizeSettings = null;
                        if (flowSizeMinString != null && flowSizeMaxString != null) {
                            flowSizeSettings = FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
                        }
                        flowSizeFilter.setFlowSizeSettings(FlowSizeType.PACKETS, flowSizeSettings);
                        
                        // An absent or unknown type name leaves whatever type
                        // FlowSizeFilter.newInstance set. A bad name is only logged at debug level
                        // and does not drop the entry.
                        if (flowSizeTypeString != null) {
                            FlowSizeType flowSizeType = null;
                            try {
                                flowSizeType = FlowSizeType.valueOf(flowSizeTypeString);
                                flowSizeFilter.setFlowSizeType(flowSizeType);
                            } catch (IllegalArgumentException iae) {
                                LOGGER.debug("Unable to parse flow size filter type: {}", flowSizeTypeString);
                            }
                        }
                        
                        //Interface filter
                        String interfaceFilterDeviceString = entryElement.attributeValue("interfaceFilterDeviceSerial");
                        String interfaceFilterInterfaceString = entryElement.attributeValue("interfaceFilterInterfaceName");
                        String interfaceFilterDirection = entryElement.attributeValue("interfaceFilterDirection");
                        // Device serial, interface name and direction are passed as raw strings to
                        // the delegate, which decides whether they form a filter.
                        FlowInterfaceFilter interfaceFilter = parseInterfaceFilterStrings(interfaceFilterDeviceString, interfaceFilterInterfaceString, interfaceFilterDirection);
                        
                        //TCP flags filter
                        String tcpFlagsMatchTypeString = entryElement.attributeValue("tcpFlagsFilterMatchType", null);
                        String tcpFlagsFilterValueString = entryElement.attributeValue("tcpFlagsFilterValue", null);
                        TcpFlagsFilter tcpFlagsFilter = null;
                        // A TCP flags filter is built only when both attributes are present and
                        // both parse. The nested try separates the two failures: an unknown match
                        // type name skips the value parse entirely. A value outside the short
                        // range, such as "70000", or non-numeric text leaves the filter null,
                        // while "18" parses to 18.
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
                        
                        //ASN filter
                        String asnFilterMatchTypeString = entryElement.attributeValue("asnFilterMatchType", null);
                        String asnFilterSourceString = entryElement.attributeValue("asnFilterSourceString", null);
                        String asnFilterDestinationString = entryElement.attributeValue("asnFilterDestinationString", null);
                        AsnSourceDestinationFilter asnSourceDestinationFilter = null;
                        // All three ASN attributes must be present. The match type is read with
                        // valueOf, so it must be the exact constant name that saveDisplayFilters03
                        // writes. A bad name leaves the ASN filter null without dropping the
                        // entry.
                        if (asnFilterMatchTypeString != null && asnFilterSourceString != null && asnFilterDestinationString != null ) {
                            try {
                                SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.valueOf(asnFilterMatchTypeString);
                                asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance(sourceDestinationMatchType, asnFilterSourceString, asnFilterDestinationString);
                            } catch (IllegalArgumentException iae) {
                                LOGGER.debug("Could not parse ASN filter match type: {}",asnFilterMatchTypeString);
                            }
                        }
                        
                        //Next hop filter
                        String nextHopIpv4AddressFilterString = entryElement.attributeValue("nextHopFilterString", null);
                        Ipv4AddressFilter nextHopIpv4AddressFilter = null;
                        // Any nextHopFilterString that is present becomes an IPv4 next-hop filter;
                        // neither the reader nor the writer here handles an IPv6 next-hop
                        // attribute.
                        if (nextHopIpv4AddressFilterString != null) {
                            nextHopIpv4AddressFilter = Ipv4AddressFilter.newInstance(nextHopIpv4AddressFilterString);
                        }
                        
                        // These filters have no attributes in this layout, so they are all left
                        // null.
                        Ipv6AddressFilter nextHopIpv6AddressFilter = null;
                        Ipv6FlowLabelFilter ipv6FlowLabelFilter = null;
                        MacAddressSourceDestinationFilter macAddressFilter = null;
                        VlanSourceDestinationFilter vlanFilter = null;
                        CountrySourceDestinationFilter countryFilter = null;
    
                        // No device filter is read; null is passed for it along with the trailing
                        // null arguments.
                        DeviceSerial deviceFilter = null;
                        // newFixedColorMappingInstance takes its values by position, so the
                        // arguments must stay aligned with its parameter list. Every trailing
                        // argument is null because this layout stores nothing for them.
                        NFDisplayFilterSettingsEntry settingsEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(isEditable, entryAction, ipVersionMatchType, filterOnSet, ipFilterOnSet, ipv6FilterOnSet, protocolApplicationUuid, ipv4AddressSourceDestinationFilter, ipv6AddressSourceDestinationFilter, dscpValue, flowSizeFilter, interfaceFilter, deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter, nextHopIpv4AddressFilter, nextHopIpv6AddressFilter, ipv6FlowLabelFilter, macAddressFilter, vlanFilter, countryFilter,null,null,null,null, null, null, null, null,null,null);
                        entryList.add(settingsEntry);
                    }
                } else if (typeString.equals("reference")) {
                    // A reference entry points at another display filter by UUID. A malformed UUID
                    // is logged, and only that entry is skipped.
                    String referenceUuidString = entryElement.attributeValue("uuid");
                    UUID referenceUuid = null;
                    try {
                        referenceUuid = UUID.fromString(referenceUuidString);
                        // Every reference read from this layout gets colour byte 0, because
                        // saveDisplayFilters03 writes no colour for references.
                        NFDisplayFilterReference reference = NFDisplayFilterReference.newInstance(referenceUuid, (byte)0); // TODO: handle color when upgrading from 0.3 to 1.0
                        entryList.add(reference);
                    } catch (IllegalArgumentException iae) {
                        LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
                    }
                }
            }
        }
    
        // Colour mappings are not stored in this layout, so each filter starts from the default
        // settings. The first mapping takes the filter's name as its label; for example, a filter
        // named "Web" gets a first mapping labelled "Web".
        List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
        colorMappingDefinitions.get(0).setLabel(name);
        
        // The UUID may be null here when the attribute was absent, empty or malformed.
        results = NFDisplayFilter.newInstance(name, uuid, entryList, colorMappingDefinitions, isEditable);
        return results;
    }
    
    /**
     * Returns null when the document is null, has no root, or its root does not carry version 0.3;
     * otherwise it returns a set that may be empty. Each section must also carry fileFormatVersion
     * 0.3, or that section is skipped. Definitions are loaded before filters, each through the
     * shared add handlers.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFilterDocument03(File folder, Document filterSettingsFileDocument, boolean saveBackup) {
        NFDisplayFilterRepositorySet results = null;
        if (filterSettingsFileDocument != null) {
            Element root = filterSettingsFileDocument.getRootElement();
            if (root != null && root.attributeValue("fileFormatVersion").equals("0.3")) {
                // The backup goes to NetFlowDisplayFilters03.xml in the same folder before any
                // parsing starts.
                if (saveBackup) {
                    NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters03.xml", filterSettingsFileDocument);
                }

                results = NFDisplayFilterRepositorySet.newInstance();
                Element protocolApplicationsElement = root.element("protocolApplications");
                if (protocolApplicationsElement != null && protocolApplicationsElement.attributeValue("fileFormatVersion").equals("0.3")) {
                    // Every child element is treated as a definition, whatever its tag name.
                    Iterator<?> definitionIterator = protocolApplicationsElement.elementIterator();
                    while (definitionIterator.hasNext()) {
                        Element definitionElement = (Element)definitionIterator.next();
                        ProtocolApplicationDefinition definition = parseProtocolApplicationDefinitionElement(definitionElement);
                        handleProtocolApplicationDefinitionAdd(definition.getName(), definition, results);
                    }
                }
                
                Element displayFiltersElement = root.element("displayfilters");
                if (displayFiltersElement != null && displayFiltersElement.attributeValue("fileFormatVersion").equals("0.3")) {
                    // Every child element is treated as a filter, whatever its tag name.
                    Iterator<?> filterIterator = displayFiltersElement.elementIterator();
                    while(filterIterator.hasNext()) {
                        Element filterElement = (Element)filterIterator.next();
                        NFDisplayFilter displayFilter = parseDisplayFilterElement(filterElement);
                        handleDisplayFilterAdd(displayFilter.getName(), displayFilter, results);
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Checks that the folder is non-null and the file name non-empty, reads the XML, and parses it
     * as version 0.3. A null parse result, for example when the root carries another version, is
     * returned as null. Otherwise every definition and then every filter is re-added through the
     * add handlers into a fresh set, taken from copies of the entry lists.
     */
    private static NFDisplayFilterRepositorySet parseDisplayFiltersFile03(File folder, String fileName, boolean saveBackup) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkEmptyString(fileName);
        NFDisplayFilterRepositorySet results = null;
        Document filterSettingsDocument = NetflowXml.readXmlFile(folder, fileName);
        
        NFDisplayFilterRepositorySet filtersSet = parseDisplayFilterDocument03(folder, filterSettingsDocument, saveBackup);
        if (filtersSet != null) {
            if (results == null) {
                results = NFDisplayFilterRepositorySet.newInstance();
            }
            // Definitions are copied before filters, in the same order that
            // parseDisplayFilterDocument03 loads them.
            for (ProtocolApplicationDefinition entry : filtersSet.getDefinitionRepository().getEntryListCopy()) {
                handleProtocolApplicationDefinitionAdd(entry.getName(), entry, results);
            }
            for (NFDisplayFilter entry : filtersSet.getFilterRepository().getEntryListCopy()) {
                handleDisplayFilterAdd(entry.getName(), entry, results);
            }
        }
        
        return results;
    }
    
    public static NFDisplayFilterRepositorySet parseUserDisplayFiltersFile03(File folder, boolean saveBackup) {
        // saveDisplayFilters03 writes to this same file name, so the two methods read and write
        // one file in this layout.
        return parseDisplayFiltersFile03(folder, "NetFlowDisplayFilters.xml", saveBackup);
    }
    
    /**
     * Writes the repository set as a version 0.3 document, using the element and attribute names
     * that the parse methods above read. Only editable definitions and filters are written, so
     * non-editable ones are absent when the file is read back. For settings entries, only the
     * action, criteria set, protocol application, IPv4, DSCP, flow size, interface, TCP flags, ASN
     * and IPv4 next-hop values are stored.
     */
    public static void saveDisplayFilters03(File folder, NFDisplayFilterRepositorySet repositorySet, ExecutorService executor) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(repositorySet);
        Document filterSettingsDocument = DocumentHelper.createDocument();
        Element root = filterSettingsDocument.addElement("netflow");
        root.addAttribute("fileFormatVersion", "0.3");
        
        //Saving protocol applications
        Element protocolApplicationsElement = root.addElement("protocolApplications");
        // Each section repeats the root's version attribute, which parseDisplayFilterDocument03
        // checks separately before reading that section.
        protocolApplicationsElement.addAttribute("fileFormatVersion", "0.3");
        for (ProtocolApplicationDefinition definition : repositorySet.getDefinitionRepository().getEntryListCopy()) {
            // Only editable definitions pass this check, so the editable attribute written below
            // is always true.
            if (definition.isEditable()) {
                Element definitionElement = protocolApplicationsElement.addElement("definition");
                definitionElement.addAttribute("name", definition.getName());
                definitionElement.addAttribute("uuid", definition.getAlternateId().toString());
                definitionElement.addAttribute("editable", Boolean.toString(definition.isEditable()));
                // An empty entry list leaves a definition element with no entry children, which
                // the parser reads back as an empty list.
                if (definition.getEntryList().size() > 0) {
                    for (ProtocolApplicationEntry entry : definition.getEntryList()) {
                        // The entry element is added before its kind is checked, so an entry that
                        // is neither kind is written with no type attribute, and the parser skips
                        // it.
                        Element entryElement = definitionElement.addElement("entry");
                        if (entry instanceof L4ProtocolPortsEntry) {
                            L4ProtocolPortsEntry portsEntry = (L4ProtocolPortsEntry)entry;
                            entryElement.addAttribute("type", "ports");
                            // The protocol is stored by its numeric value and the match type by
                            // its constant name.
                            entryElement.addAttribute("l4Protocol", Integer.toString(portsEntry.getProtocol().getValue()));
                            entryElement.addAttribute("portMatching", portsEntry.getMatchType().name());
                            entryElement.addAttribute("sourceString", portsEntry.getSourceValuesString());
                            entryElement.addAttribute("destinationString", portsEntry.getDestinationValuesString());
                        } else if (entry instanceof ProtocolApplicationDefinitionReference) {
                            ProtocolApplicationDefinitionReference reference = (ProtocolApplicationDefinitionReference)entry;
                            entryElement.addAttribute("type", "reference");
                            entryElement.addAttribute("uuid", reference.getUuid().toString());
                        }
                    }
                }
            }
        }
        
        //Saving display filters
        Element displayFiltersElement = root.addElement("displayfilters");
        displayFiltersElement.addAttribute("fileFormatVersion", "0.3");
        for (NFDisplayFilter displayFilter : repositorySet.getFilterRepository().getEntryListCopy()) {
            // As with definitions, only editable filters are kept, so the editable attribute
            // written here is always true.
            if (displayFilter.isEditable()) {
                Element filterElement = displayFiltersElement.addElement("filter");
                filterElement.addAttribute("name", displayFilter.getName());
                filterElement.addAttribute("uuid", displayFilter.getAlternateId().toString());
                filterElement.addAttribute("editable", Boolean.toString(displayFilter.isEditable()));
                if (displayFilter.getFilterEntries().size() > 0) {
                    for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
                        Element filterEntry = filterElement.addElement("entry");
                        if (entry instanceof NFDisplayFilterSettingsEntry) {
                            filterEntry.addAttribute("type", "settings");
                            NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry)entry;
                            filterEntry.addAttribute("action", settingsEntry.getFilterEntryAction().name());
                            
                            //Handle filterOn Set
                            StringBuilder filterOnString = new StringBuilder();
                            for (FilterOn filterOn : settingsEntry.getFilterOnSet()) {
                                if (filterOnString.length() > 0) {
                                    filterOnString.append(",");
                                }
                                filterOnString.append(filterOn.name());
                            }
                            filterEntry.addAttribute("filterOn", filterOnString.toString());
                            
                            // Optional filters are written only when present; a missing attribute
                            // makes the parser leave that filter null.
                            if (settingsEntry.getProtocolApplicationFilter() != null) {
                                filterEntry.addAttribute("protocolApplicationFilter", settingsEntry.getProtocolApplicationFilter().toString());
                            }
                            
                            if (settingsEntry.getIpv4Filter() != null) {
                                filterEntry.addAttribute("ipFilterMatchType", settingsEntry.getIpv4Filter().getMatchType().name());
                                filterEntry.addAttribute("ipFilterSourceString", settingsEntry.getIpv4Filter().getSourceValuesString());
                                filterEntry.addAttribute("ipFilterDestinationString",  settingsEntry.getIpv4Filter().getDestinationValuesString());
                            }
                            
                            // DSCP is always written, so entries saved here are never dropped by
                            // the parser's DSCP check.
                            filterEntry.addAttribute("dscpFilter", Integer.toString(settingsEntry.getDscpValue()));
                            if (settingsEntry.getFlowSizeFilter() != null) {
                                // The selected size type is written by name so valueOf can read it
                                // back. Each kind's min and max are written only when that kind
                                // has settings, which matches the parser's both-or-nothing rule.
                                filterEntry.addAttribute("flowSizeType", settingsEntry.getFlowSizeFilter().getFlowSizeType().name());
                                
                                FlowSizeType flowSizeType = FlowSizeType.RATE;
                                FlowSizeFilterSettings flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizeRateFilterMin", flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizeRateFilterMax", flowSizeFilterSettings.getMaxSizeString());
                                }
                                
                                flowSizeType = FlowSizeType.BYTE_COUNT;
                                flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizeBytesFilterMin", flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizeBytesFilterMax", flowSizeFilterSettings.getMaxSizeString());
                                }
                                
                                flowSizeType = FlowSizeType.PACKETS;
                                flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(flowSizeType);
                                if (flowSizeFilterSettings != null) {
                                    filterEntry.addAttribute("flowSizePacketsFilterMin", flowSizeFilterSettings.getMinSizeString());
                                    filterEntry.addAttribute("flowSizePacketsFilterMax", flowSizeFilterSettings.getMaxSizeString());
                                }
                            }
                            
                            if (settingsEntry.getInterfaceFilter() != null) {
                                // The device serial is stored as its serial string and the
                                // direction as its constant name; these are the raw strings the
                                // interface parser receives.
                                filterEntry.addAttribute("interfaceFilterDeviceSerial", settingsEntry.getInterfaceFilter().getDeviceSerial().getSerialString());
                                filterEntry.addAttribute("interfaceFilterInterfaceName", settingsEntry.getInterfaceFilter().getInterfaceName());
                                filterEntry.addAttribute("interfaceFilterDirection", settingsEntry.getInterfaceFilter().getInterfaceFilterDirection().name());
                            }
                            
                            if (settingsEntry.getTcpFlagsFilter() != null) {
                                filterEntry.addAttribute("tcpFlagsFilterMatchType", settingsEntry.getTcpFlagsFilter().getMatchType().name());
                                // Short.toString produces text that Short.parseShort reads back to
                                // the same value.
                                filterEntry.addAttribute("tcpFlagsFilterValue", Short.toString(settingsEntry.getTcpFlagsFilter().getTcpFlagsValue()));
                            }
                            
                            if (settingsEntry.getAsnSourceDestinationFilter() != null) {
                                filterEntry.addAttribute("asnFilterMatchType", settingsEntry.getAsnSourceDestinationFilter().getMatchType().name());
                                filterEntry.addAttribute("asnFilterSourceString", settingsEntry.getAsnSourceDestinationFilter().getSourceValuesString()); 
                                filterEntry.addAttribute("asnFilterDestinationString", settingsEntry.getAsnSourceDestinationFilter().getDestinationValuesString());
                            }
                            
                            if (settingsEntry.getNextHopIpv4Filter() != null) {
                               // Only the IPv4 next-hop filter is stored.
                               filterEntry.addAttribute("nextHopFilterString", settingsEntry.getNextHopIpv4Filter().getValuesString());
                            }
                        } else if (entry instanceof NFDisplayFilterReference) {
                            // References are stored by UUID only; no colour is written, which is
                            // why the parser assigns colour 0.
                            filterEntry.addAttribute("type", "reference");
                            NFDisplayFilterReference reference = (NFDisplayFilterReference)entry;
                            filterEntry.addAttribute("uuid", reference.getUuid().toString());
                        }
                    }
                }
            }
        }

        //Saving the file
        final Document finalDocument = filterSettingsDocument;
        // With an executor, the write runs on another thread and this method returns before it
        // ends. The returned Future is discarded, so the caller cannot wait for the write or see
        // whether it failed. Without an executor, the write finishes before the method returns.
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
