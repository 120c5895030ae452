package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.BooleanMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedAsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedCountryNameFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowDeviceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedIpAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedIpv6FlowLabelFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedL4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedMacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNFThresholdFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNbarApplicationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNextHopIpFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedSsrcFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedTcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedVlanSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFDataDirectionFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides unmarshal functionality to unmarshal a
 * {@link ResolvedNFDisplayFilter} instance from an XML {@link Element} describing a resolved display filter.
 */
public class AlertingResolvedDisplayFilterUnmarshaller {

    /**
     * Sub-filter parse failures are logged at debug level and leave that sub-filter null. A bad
     * filter uuid, protocol-app uuid, protocol-app port entry or DSCP value is logged at error
     * level.
     */
    private static final Logger LOGGER = Logger.getLogger(AlertingResolvedDisplayFilterUnmarshaller.class);


    /**
     * Unmarshal method for retrieving a {@link ResolvedNFDisplayFilter} from a XML document
     *
     * @param filterElement the XML node for a filter
     * @return the filter, null if it can't be unmarshalled
     */
    public static ResolvedNFDisplayFilter unmarshal(Element filterElement) {
        String name = filterElement.getAttribute("name");
        // Null is returned only for a missing or malformed uuid. A settings entry with a bad
        // action or IP version throws instead of yielding null.
        UUID uuid = parseUuid(filterElement);
        if ((name == null) || (uuid == null)) {
            return null;
        }

        // Entries keep document order. A filter with no settings entries is still returned, with
        // an empty list.
        List<ResolvedNetflowDisplayFilterSettingsEntry> resolvedEntryList = new ArrayList<ResolvedNetflowDisplayFilterSettingsEntry>();

        //GET FILTER ENTRIES FOR THE FILTER DEFINITION
        NodeList filterEntriesNodeList = filterElement.getElementsByTagName("entries");
        // getElementsByTagName searches all descendants in document order, and only the first
        // "entries" element is read; any later one is ignored. This step expects an "entries"
        // element to be present.
        NodeList filterEntries = filterEntriesNodeList.item(0).getChildNodes();

        // getChildNodes also returns whitespace text and comment nodes. These have no attributes,
        // so getAttribute returns null for them and the type check below skips them.
        for (int i = 0; i < filterEntries.getLength(); i++) {

            //PARSE ALL FILTER ATTRIBUTES FOR THE FILTER ENTRY
            Node xmlEntry = filterEntries.item(i);

            String typeAttribute = getAttribute(xmlEntry, "type");
            // Only child nodes with type "settings" become filter entries; any other type is
            // skipped without a log. Since getAttribute trims, " settings " also matches.
            if ((typeAttribute != null) && "settings".equals(typeAttribute)) {

                //FILTER RULE
                String entryActionAttribute = getAttribute(xmlEntry, "action");
                // A missing or unknown action is not caught here. Enum.valueOf throws
                // NullPointerException for a missing attribute and IllegalArgumentException for an
                // unknown name, and the exception leaves unmarshal, so one bad settings entry
                // fails the whole filter. The optional sub-filters below instead fall back to
                // null.
                FilterEntryAction filterEntryAction = FilterEntryAction.valueOf(entryActionAttribute);

                //IP VERSION FILTER
                String ipVersionMatchTypeString = getAttribute(xmlEntry, "ipVersionMatchType");
                // Same rule as the action: the IP version match type is mandatory for a settings
                // entry, and a missing or unknown value escapes unmarshal.
                IpVersionMatchType ipVersionMatchType = IpVersionMatchType.valueOf(ipVersionMatchTypeString);

                //BUILD THE FILTER SETTING ENTRY
                ResolvedNetflowDisplayFilterSettingsEntry.Builder entryBuilder = new ResolvedNetflowDisplayFilterSettingsEntry.Builder(
                    filterEntryAction,
                    ipVersionMatchType).addDeviceFilter(parseDeviceFilter(xmlEntry))
                    .addProtocolApplicationFilter(parseProtocolAppUuid(xmlEntry), parseProtocolAppEntries(xmlEntry))
                    .addIpAddressFilter(parseIpAddressSourceDestinationFilter(xmlEntry))
                    .addFlowSizeFilter(parseFlowSizeFilter(xmlEntry))
                    .addInterfaceFilter(parseInterfaceFilter(xmlEntry))
                    .addTcpFlagsFilter(parseTcpFlagsFilter(xmlEntry))
                    .addAsnFilter(parseAsnSourceDestinationFilter(xmlEntry))
                    .addNextHopIpFilter(parseNextHopIpFilter(xmlEntry))
                    .addIpv6FlowLabelFilter(parseIpv6FlowLabelFilter(xmlEntry))
                    .addMacAddressFilter(parseMacAddressSourceDestinationFilter(xmlEntry))
                    .addVlanFilter(parseVlanSourceDestinationFilter(xmlEntry))
                    .addCountryFilter(parseCountryNameFilter(xmlEntry))
                    .addNbarApplicationFilter(parseNbarApplicationFilter(xmlEntry))
                    .addSsrcFilter(parseSsrcFilter(xmlEntry))
                    .addPacketLossCountFilter(parsePacketLossCountFilter(xmlEntry))
                    .addLossEventCountFilter(parseLossEventCountFilter(xmlEntry))
                    .addJitterMeanFilter(parseJitterMeanFilter(xmlEntry))
                    .addJitterMaxFilter(parseJitterMaxFilter(xmlEntry))
                    .addJitterMinFilter(parseJitterMinFilter(xmlEntry))
                    .addRoundTripTimeFilter(parseRoundTripTimeFilter(xmlEntry))
                    .addMeanMediaBitRateFilter(parseMeanMediaBitRateFilter(xmlEntry))
                    .addSwitchedTimeFilter(parseSwitchedTimeFilter(xmlEntry))
                    .addDataDirectionFilter(parseDataDirectionFIlter(xmlEntry));

                //PARSE FILTER ON TO AVOID ADDING EMPTY FILTERS
                String filterOnString = getAttribute(xmlEntry, "filterOn");
                // filterOn is read here only to gate the DSCP filter; it does not gate any of the
                // sub-filters added above.
                Set<FilterOn> filterOnSet = NFDisplayFilterPersistence.parseFilterOnString(filterOnString);

                //Add DSCP filter,  if needed
                if (filterOnSet.contains(FilterOn.DSCP)) {
                    // parseDscpValue returns 0 both for a missing and for an invalid value, so
                    // only the filterOn set shows whether DSCP is really filtered. Without this
                    // check every entry would get a DSCP value of 0. The other sub-filters are
                    // passed regardless, because each parser returns null when its attributes are
                    // absent.
                    entryBuilder.addDscpFilter(parseDscpValue(xmlEntry));
                }

                //BUILD THE FILTER SETTINGS ENTRY TO BE ADDED TO THE LIST OF DISPLAY FILTER ENTRIES
                ResolvedNetflowDisplayFilterSettingsEntry entry = entryBuilder.build();

                //ADD THE RESOLVED DISPLAY FILTER ENTRY TO LIST OF FILTER ENTRIES FOR THE DEFINITION
                resolvedEntryList.add(entry);
            }
        }
        //RETURN THE RESOLVED FILTER WITH FILTER ENTRY SETTINGS
        return ResolvedNFDisplayFilter.newNoColorMappingInstance(name, uuid, resolvedEntryList);
    }

    /**
     * Returns the attribute value trimmed, or null when the node has no attributes (any
     * non-element node) or lacks this attribute. A whitespace-only value comes back as an empty
     * string, not null, so callers treat it as present and must reject it in their own parsing.
     */
    private static String getAttribute(Node node, String attributeName) {

        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            return null;
        }

        Node attribute = node.getAttributes().getNamedItem(attributeName);
        if (attribute == null) {
            return null;
        }

        String attributeValue = attribute.getNodeValue();
        // Trimming lets padded values such as " 12 " parse as numbers and enum names.
        return attributeValue == null ? null : attributeValue.trim();
    }


    /**
     * The uuid is read with Element.getAttribute, which returns an empty string for a missing
     * attribute; hence the empty check below. This value is not trimmed, so surrounding spaces
     * make UUID.fromString fail and the whole filter comes back null.
     */
    private static UUID parseUuid(Element filterElement) {
        //GET THE FILTER UUID
        String uuidString = filterElement.getAttribute("uuid");
        if ((uuidString == null) || "".equals(uuidString)) {
            return null;
        } else {
            try {
                return UUID.fromString(uuidString);
            } catch (IllegalArgumentException iae) {
                LOGGER.error("An error occurred while parsing \"" + uuidString + "\" as a UUID");
                return null;
            }
        }
    }



    ////////////////////////////////////////////////////////////////////////////
    //  Filter Entry Unmarshalling Utility Methods 
    ////////////////////////////////////////////////////////////////////////////

    private static ResolvedFlowDeviceFilter parseDeviceFilter(Node xmlEntry) {
        String deviceFilterAttribute = getAttribute(xmlEntry, "deviceFilter");
        if (deviceFilterAttribute == null) {
            return null;
        }

        // Any present value, including an empty one, becomes a device serial. Nothing here is
        // caught.
        return ResolvedFlowDeviceFilter.newInstance(new DeviceSerial(deviceFilterAttribute));
    }


    /**
     * Looks only at direct children of the entry. The first protocolAppDefinition without a uuid
     * attribute ends the search with null. One with a malformed uuid is logged and the scan goes
     * on, so a later protocolAppDefinition can still supply the UUID.
     */
    private static UUID parseProtocolAppUuid(Node xmlEntry) {
        //GET ALL THE CHILDREN NODES FOR THE FILTER ENTRY
        NodeList filterChildNodes = xmlEntry.getChildNodes();

        //SEARCH FOR THE CHILD NODE CONTAINING PROTOCOL APP UUID
        for (int i = 0; i < filterChildNodes.getLength(); i++) {

            //GET THE CHILD NODE        
            Node filterChildNode = filterChildNodes.item(i);

            //IF THIS IS THE TAG WITH THE PROTOCOL APP UUID, PARSE OUT THE UUID AND RETURN IT
            if ("protocolAppDefinition".equals(filterChildNode.getNodeName())) {
                String protocolApplicationUuidString = getAttribute(filterChildNode,
                    "uuid");
                try {
                    return protocolApplicationUuidString != null ? UUID.fromString(protocolApplicationUuidString) : null;
                } catch (IllegalArgumentException iae) {
                    LOGGER.error("An error occurred while parsing \"" + protocolApplicationUuidString + "\" as a UUID");
                }
            }
        }
        return null;
    }


    /** Search for the list of L4 protocol ports in the filter entry XML, parse it out, and return it as a list of
     * {@link ResolvedL4ProtocolPortsEntry} instance.  Only the port entries defined in the protocolApp definition are
     * parsed here.  The UUID for the protocolApp is obtained in another method and only the port entries are needed to
     * complete the protocolApp filter entry.
     *
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return a list of the port entries of a protocolApp definition, empty list if none are found
     */
    private static List<ResolvedL4ProtocolPortsEntry> parseProtocolAppEntries(Node xmlEntry) {
        //LIST OF RESOLVED PORTS TO RETURN
        List<ResolvedL4ProtocolPortsEntry> protocolPortsEntries = new ArrayList<ResolvedL4ProtocolPortsEntry>();

        //GET ALL THE CHILDREN NODES FOR THE FILTER ENTRY
        NodeList filterChildNodes = xmlEntry.getChildNodes();

        //SEARCH FOR THE PROTOCOL APP NODE AND PARSE THE FILTER ENTRY DATA IT CONTAINS
        for (int i = 0; i < filterChildNodes.getLength(); i++) {

            //IF THIS IS THE PROTOCOL APP DEFINITION NODE, PARSE OUT THE LIST OF PORTS IT CONTAINS AND USE IT
            // TO BUILD THE LIST OF RESOLVED PORT ENTRIES
            Node filterChildNode = filterChildNodes.item(i);

            // Unlike the UUID lookup, port entries are collected from every protocolAppDefinition
            // child, so several such nodes add up into one list.
            if ("protocolAppDefinition".equals(filterChildNode.getNodeName())) {

                //GET ALL THE CHILD NODES FOR THE PROTOCOL APP TAG AND ADD ANY FOUND PORT ENTRIES TO THE RESULT LIST
                NodeList protocolAppEntries = filterChildNode.getChildNodes();
                // Only direct children of protocolAppDefinition are read; nested elements are not
                // searched.
                for (int j = 0; j < protocolAppEntries.getLength(); j++) {

                    //GET THE CHILD NODE        
                    Node protAppNode = protocolAppEntries.item(j);
                    String typeString = getAttribute(protAppNode, "type");
                    // Text nodes between port elements have no attributes and are skipped here
                    // without a log.
                    if (typeString != null) {

                        if (typeString.equals("ports")) {
                            //PARSE THE PORT VALUES FROM THE PROTOCOL APP FILTER
                            String protocolString = getAttribute(protAppNode,
                                "l4Protocol");
                            String sourcePortString = getAttribute(protAppNode,
                                "sourceString");
                            String destPortString = getAttribute(protAppNode,
                                "destinationString");
                            String portMatchingString = getAttribute(protAppNode,
                                "portMatching");

                            // A port entry missing any of these four attributes is dropped
                            // silently, and the rest of the list is still built.
                            if ((protocolString != null) && (sourcePortString != null) && (destPortString != null) &&
                                (portMatchingString != null)) {
                                try {
                                    // parseInt's NumberFormatException is an
                                    // IllegalArgumentException, so a non-numeric protocol such as
                                    // "tcp" lands in the same catch as an unknown match type and
                                    // drops just this port entry. The protocol must be a decimal
                                    // number, for example "6".
                                    int protocolIndex = Integer.parseInt(protocolString);

                                    IpProtocol ipProtocol = IpProtocol.valueOf(protocolIndex);
                                    // Enum.valueOf needs the exact, case-sensitive constant name,
                                    // as does every valueOf on an enum in this class.
                                    SourceDestinationMatchType portMatching = SourceDestinationMatchType
                                        .valueOf(portMatchingString);

                                    // The source and destination port strings are passed on
                                    // unparsed.
                                    ResolvedL4ProtocolPortsEntry entry = ResolvedL4ProtocolPortsEntry.newInstance(ipProtocol,
                                        portMatching, sourcePortString, destPortString
                                    );

                                    protocolPortsEntries.add(entry);
                                } catch (IllegalArgumentException e) {
                                    LOGGER.error("Resolved display filter contains protocol app entry that is not valid");
                                }
                            }
                        } else {
                            // Any type other than "ports" is ignored and logged at debug level
                            // only.
                            LOGGER.debug("Resolved display filter contains protocol app entry that is not valid");
                        }
                    }
                }
            }
        }
        // Empty when the entry has no protocolAppDefinition or no usable port entries; never null.
        return protocolPortsEntries;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedIpAddressSourceDestinationFilter} if the XML node parsed contains IP address
     * data or null if not.
     */
    private static ResolvedIpAddressSourceDestinationFilter parseIpAddressSourceDestinationFilter(Node xmlEntry) {

        //GET THE IP ADDRESS FILTER DATA 
        String ipSrcDestMatchTypeString = getAttribute(xmlEntry, "ipFilterMatchType");
        String ipSrcDestSourceString = getAttribute(xmlEntry, "ipFilterSourceString");
        String ipSrcDestDestinationString = getAttribute(xmlEntry, "ipFilterDestinationString");
        String ipSrcDestVersionString = getAttribute(xmlEntry, "ipFilterIpVersion");

        //RETURN THE IP ADDRESS FILTER IF THE DATA WAS PRESENT IN THE XML NODE
        if ((ipSrcDestMatchTypeString != null) && (ipSrcDestSourceString != null) &&
            (ipSrcDestDestinationString != null) && (ipSrcDestVersionString != null)) {
            // All four attributes must be present. An unknown match type or IP version name drops
            // only the IP address filter, returning null instead of failing the entry. The address
            // strings are passed on unparsed.
            try {
                SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType
                    .valueOf(ipSrcDestMatchTypeString);
                IpAddress.IpAddressVersion ipVersion = IpAddress.IpAddressVersion.valueOf(ipSrcDestVersionString);
                return ResolvedIpAddressSourceDestinationFilter.newInstance(sourceDestinationMatchType, ipVersion,
                    ipSrcDestSourceString, ipSrcDestDestinationString
                );
            } catch (IllegalArgumentException iae) {
                LOGGER.debug("Could not parse IpAddressSourceDestinationFilter");
                return null;
            }
        }
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     *
     * @return the DSCP value parsed from the filter entry node or zero if the DSCP value in the XML is missing or
     * invalid
     */
    private static int parseDscpValue(Node xmlEntry) {
        //GET THE DSCP AS A STRING
        String dscpFilterString = getAttribute(xmlEntry, "dscpFilter");

        //INITIALIZE THE DSCP VALUE TO ZERO (DEFAULT/NONE)
        int dscpValue = 0;

        //RETURN THE DSCP VALUE AS AN INT
        try {
            // Any int is accepted: "46" gives 46, while "4.6" or "x" logs an error and gives 0.
            if (dscpFilterString != null) {
                dscpValue = Integer.parseInt(dscpFilterString);
            }
        } catch (NumberFormatException nfe) {
            LOGGER.error("The DSCP filter setting (" + dscpFilterString + ") is invalid.");
        }

        return dscpValue;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedFlowSizeFilter} if the XML node parsed contains flow size data or null if not.
     *         The following conditions must be met for this method to return a {@link ResolvedFlowSizeFilter} instance:
     *         <ul>
     *             <li>flowSizeType attribute must be present and must be one of the FlowSizeFilter type enum value names</li>
     *             <li>flowSizeFilterMin attribute must be present and be parsable to a Double value</li>
     *             <li>flowSizeFilterMax attribute must be present and be parsable to a Double value</li>
     *         </ul>
     */
    private static ResolvedFlowSizeFilter parseFlowSizeFilter(Node xmlEntry) {
        //GET THE ATTRIBUTE VALUES OF FLOW SIZE FILTER
        String flowSizeTypeString = getAttribute(xmlEntry, "flowSizeType");
        String flowSizeMinString = getAttribute(xmlEntry, "flowSizeFilterMin");
        String flowSizeMaxString = getAttribute(xmlEntry, "flowSizeFilterMax");

        //RETURN THE RESOLVED FLOW SIZE FILTER BASED ON THE VALUES PROVIDED
        if ((flowSizeTypeString != null) && (flowSizeMinString != null) && (flowSizeMaxString != null)) {
            // NumberFormatException from parseDouble and the failure of valueOf share this catch,
            // so any bad part drops the whole flow size filter. parseDouble also accepts forms
            // such as "1e3" (1000.0), "NaN" and "Infinity".
            try {
                Double flowSizeMin = Double.parseDouble(flowSizeMinString);
                Double flowSizeMax = Double.parseDouble(flowSizeMaxString);
                FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.valueOf(flowSizeTypeString);
                return ResolvedFlowSizeFilter.newInstance(flowSizeType, flowSizeMin, flowSizeMax);
            } catch (IllegalArgumentException iae) {
                LOGGER.debug("Unable to parse flow size filter type, min, or  max");
                return null;
            }
        }

        //FLOW SIZE FILTER DATA IS NOT PROPERLY PRESENT IN THE XML NODE, RETURN NULL
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedFlowInterfaceFilter} if the XML node parsed contains interface filter data or
     * null if not.
     */
    private static ResolvedFlowInterfaceFilter parseInterfaceFilter(Node xmlEntry) {
        //GET THE ATTRIBUTE VALUES REQUIRED FROM THE XML ENTRY
        String interfaceFilterDeviceString = getAttribute(xmlEntry, "interfaceFilterDeviceSerial");
        String interfaceFilterDeviceName = getAttribute(xmlEntry, "interfaceFilterDeviceName");
        String interfaceFilterInterfaceName = getAttribute(xmlEntry, "interfaceFilterInterfaceName");
        String interfaceFilterDirectionString = getAttribute(xmlEntry, "interfaceFilterDirection");
        String interfaceFilterIndexString = getAttribute(xmlEntry, "interfaceFilterIndex");

        //IF ALL THE DATA PARSED FROM THE XML NODE IS FOUND, PARSE THE ATTRIBUTES TO THEIR TYPE FORMATS
        if ((interfaceFilterDeviceString != null) && (interfaceFilterDeviceName != null) &&
            (interfaceFilterInterfaceName != null) && (interfaceFilterDirectionString != null) &&
            (interfaceFilterIndexString != null)) {
            // All five attributes are required. A non-numeric index or an unknown direction drops
            // only the interface filter; the device and interface names are taken as given.
            try {
                //PARSE THE ATTRIBUTES TO THE ACTUAL VALUES REQUIRED CREATE A RESOLVED INTERFACE FILTER
                DeviceSerial interfaceFilterDeviceSerial = new DeviceSerial(interfaceFilterDeviceString);
                NFFlowInterface interfaceFilterDirection = NFFlowInterface.valueOf(interfaceFilterDirectionString);
                // The index must be a decimal int: "3" gives 3, while "eth0" drops the filter.
                int interfaceFilterIndex = Integer.parseInt(interfaceFilterIndexString);

                //CREATE A FILTER FROM THE ATTRIBUTES VALUES 
                return ResolvedFlowInterfaceFilter.newInstance(
                    interfaceFilterDeviceSerial, interfaceFilterDeviceName,
                    interfaceFilterInterfaceName, interfaceFilterIndex, interfaceFilterDirection
                );
            } catch (IllegalArgumentException iae) {
                LOGGER.debug("Unable to parse interface filter.");
                return null;
            }
        }

        //INTERFACE FILTER DATA IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedTcpFlagsFilter} if the XML node parsed contains TCP flags data or null if not.
     */
    private static ResolvedTcpFlagsFilter parseTcpFlagsFilter(Node xmlEntry) {
        ResolvedTcpFlagsFilter tcpFlagsFilter = null;

        //RETRIEVE TCP FLAGS FILTER DATA FROM THE XML ENTRY NODE
        String tcpFlagsMatchTypeString = getAttribute(xmlEntry, "tcpFlagsFilterMatchType");
        String tcpFlagsFilterValueString = getAttribute(xmlEntry, "tcpFlagsFilterValue");

        //IF TCP FLAGS FILTER DATA EXISTS, CREATE A RESOLVED TCP FLAGS FILTER
        if ((tcpFlagsMatchTypeString != null) && (tcpFlagsFilterValueString != null)) {
            try {
                //CONVERT THE STRING VALUES TO THE CORRECT TYPES
                BooleanMatchType matchType = BooleanMatchType.valueOf(tcpFlagsMatchTypeString);
                // The nested try lets the log tell a bad value apart from a bad match type; either
                // way the method returns null.
                try {
                    // The value must be a decimal number within the short range, -32768 to 32767.
                    // "18" parses to 18, while "0x12" or "40000" is rejected.
                    short tcpFlagsValue = Short.parseShort(tcpFlagsFilterValueString);
                    //CREATE THE TCP FLAGS FILTER FROM THE DATA
                    tcpFlagsFilter = ResolvedTcpFlagsFilter.newInstance(
                        matchType, tcpFlagsValue
                    );
                } catch (NumberFormatException nfe) {
                    LOGGER.debug("Could not parse TCP flags filter value: " + tcpFlagsFilterValueString);
                }
            } catch (IllegalArgumentException iae) {
                LOGGER.debug("Could not parse TCP flags filter match type: " + tcpFlagsMatchTypeString);
            }
        }

        return tcpFlagsFilter;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedAsnSourceDestinationFilter} if the XML node parsed contains Autonomous System
     * Number data or null if not.
     */
    private static ResolvedAsnSourceDestinationFilter parseAsnSourceDestinationFilter(Node xmlEntry) {
        //GET THE ASN FILTER DATA FROM THE XML NODE
        String asnFilterMatchTypeString = getAttribute(xmlEntry, "asnFilterMatchType");
        String asnFilterSourceString = getAttribute(xmlEntry, "asnFilterSourceString");
        String asnFilterDestinationString = getAttribute(xmlEntry, "asnFilterDestinationString");

        //IF THIS IS AN ASN FILTER ENTRY, CREATE AND RETURN A RESOLVED FILTER FOR IT
        if ((asnFilterMatchTypeString != null) && (asnFilterSourceString != null) &&
            (asnFilterDestinationString != null)) {
            // Needs all three attributes. Only the match type is parsed here; the source and
            // destination strings are passed on as they are.
            try {
                //BUILD THE ASN SOURCE OR DESTINATION FILTER
                SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType
                    .valueOf(asnFilterMatchTypeString);
                return ResolvedAsnSourceDestinationFilter.newInstance(
                    sourceDestinationMatchType, asnFilterSourceString, asnFilterDestinationString
                );
            } catch (IllegalArgumentException iae) {
                LOGGER.debug("Could not parse ASN filter match type: " + asnFilterMatchTypeString);
                return null;
            }
        }

        //NO VALID ASN FILTER DATA PRESENT IN THE XML ENTRY NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return a resolved next hop IP address filter
     */
    private static ResolvedNextHopIpFilter parseNextHopIpFilter(Node xmlEntry) {

        //GET THE NEXT HOP IP FILTER DATA FROM THE XML NODE
        String nextHopValuesString = getAttribute(xmlEntry, "nextHopFilterString");
        String nextHopIpVersionString = getAttribute(xmlEntry, "nextHopFilterIpVersion");

        //IF THE DATA HAS NOT BEEN LOADED, THE NEXT HOP IP FILTER CANNOT BE CREATED
        if ((nextHopValuesString == null) || (nextHopIpVersionString == null)) {
            // Both attributes are required; without a version the next-hop string is ignored, and
            // without the string the version is ignored.
            return null;
        }

        //CREATE A RESOLVED NEXT HOP IP ADDRESS FILTER
        try {
            IpAddress.IpAddressVersion ipVersion = IpAddress.IpAddressVersion.valueOf(nextHopIpVersionString);
            return ResolvedNextHopIpFilter.newInstance(ipVersion, nextHopValuesString);
        } catch (IllegalArgumentException iae) {
            LOGGER.debug("Could not parse next hop IP filter");
            return null;
        }
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedIpv6FlowLabelFilter} if the XML node parsed contains IPv6 flow label filter
     * data or null if not.
     */
    private static ResolvedIpv6FlowLabelFilter parseIpv6FlowLabelFilter(Node xmlEntry) {
        //GET THE FLOW LABEL LIST AS A STRING FROM THE XML NODE
        String ipv6FlowLabelFilterString = getAttribute(xmlEntry, "ipv6FlowLabelFilterString");

        //IF THE DATA HAS BEEN LOADED, CREATE THE RESOLVED IPV6 FLOW LABEL FILTER AND RETURN IT
        return ipv6FlowLabelFilterString != null ? ResolvedIpv6FlowLabelFilter.newInstance(ipv6FlowLabelFilterString)
            : null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedMacAddressSourceDestinationFilter} if the XML node parsed contains MAC address
     * filter data or null if not.
     */
    private static ResolvedMacAddressSourceDestinationFilter parseMacAddressSourceDestinationFilter(Node xmlEntry) {
        //GET THE MAC ADDRESS FILTER DATA FROM THE XML NODE
        String macAddressSourceFilterString = getAttribute(xmlEntry, "macAddressFilterSourceString");
        String macAddressMatchTypeString = getAttribute(xmlEntry, "macAddressFilterMatchType");
        String macAddressDestFilterString = getAttribute(xmlEntry, "macAddressFilterDestinationString");

        //IF THERE IS DATA TO CREATE THE MAC ADDRESS FILTER, CREATE THE RESOLVED MAC ADDRESS FILTER
        if ((macAddressSourceFilterString != null) && (macAddressDestFilterString != null) &&
            (macAddressMatchTypeString != null)) {
            // Needs all three attributes. An unknown match type drops only the MAC filter; the
            // address strings pass through unparsed.
            try {
                SourceDestinationMatchType matchType = SourceDestinationMatchType.valueOf(macAddressMatchTypeString);
                return ResolvedMacAddressSourceDestinationFilter.newInstance(
                    matchType, macAddressSourceFilterString, macAddressDestFilterString
                );
            } catch (IllegalArgumentException iae) {
                LOGGER.debug("Could not parse macAddressMatchType for string: " + macAddressMatchTypeString);
                return null;
            }
        }

        //DATA IS NOT PRESENT IN THE XML NODE TO CREATE THE FILTER FOR MAC ADDRESSES
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedVlanSourceDestinationFilter} if the XML node parsed contains VLAN filter data
     * or null if not.
     */
    private static ResolvedVlanSourceDestinationFilter parseVlanSourceDestinationFilter(Node xmlEntry) {
        //GET THE VLAN FILTER DATA FROM THE XML NODE
        String vlanSourceFilterString = getAttribute(xmlEntry, "vlanFilterSourceString");
        String vlanDestFilterString = getAttribute(xmlEntry, "vlanFilterDestinationString");
        String vlanMatchTypeString = getAttribute(xmlEntry, "vlanFilterMatchType");

        //IF THERE IS DATA TO CREATE A VLAN SOURCE/DESTINATION FILTER, CREATE AND RETURN THE FILTER FROM THE DATA
        if ((vlanSourceFilterString != null) && (vlanDestFilterString != null) && (vlanMatchTypeString != null)) {
            // Needs all three attributes. An unknown match type drops only the VLAN filter; the
            // source and destination strings pass through unparsed.
            try {
                SourceDestinationMatchType vlanMatchType = SourceDestinationMatchType.valueOf(vlanMatchTypeString);
                return ResolvedVlanSourceDestinationFilter.newInstance(
                    vlanMatchType, vlanSourceFilterString, vlanDestFilterString
                );
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse vlanMatchType for string: " + vlanMatchTypeString);
                return null;
            }
        }

        //VLAN FILTER DATA IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedCountryNameFilter} if the XML node parsed contains country filter data or
     * null if not.
     */
    private static ResolvedCountryNameFilter parseCountryNameFilter(Node xmlEntry) {
        //GET THE COUNTRY NAME FILTER DATA FROM THE XML NODE
        String countrySourceFilterString = getAttribute(xmlEntry, "countryFilterSourceString");
        String countryDestFilterString = getAttribute(xmlEntry, "countryFilterDestinationString");
        String countryMatchTypeString = getAttribute(xmlEntry, "countryFilterMatchType");

        //IF THERE IS DATA TO CREATE A COUNTRY SOURCE/DESTINATION FILTER, CREATE IT AND RETURN IT
        if ((countrySourceFilterString != null) && (countryDestFilterString != null) &&
            (countryMatchTypeString != null)) {
            // Needs all three attributes. An unknown match type drops only the country filter; the
            // country strings pass through unparsed.
            try {
                SourceDestinationMatchType countryMatchType = SourceDestinationMatchType.valueOf(countryMatchTypeString);
                return ResolvedCountryNameFilter.newInstance(
                    countryMatchType, countrySourceFilterString, countryDestFilterString
                );
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse countryMatchType for string: " + countryMatchTypeString);
                return null;
            }
        }

        //COULD NOT CREATE A COUNTRY FILTER BECAUSE THERE IS NO COUNTRY FILTER ENTRY IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNbarApplicationFilter} if the XML node parsed contains NBAR name data or
     * null if not.
     */
    private static ResolvedNbarApplicationFilter parseNbarApplicationFilter(Node xmlEntry) {
        //GET THE NBAR FILTER STRING FROM THE XML NODE
        String nbarApplicationFilterString = getAttribute(xmlEntry, "nbarApplicationFilterString");

        //IF THERE EXISTS VALID DATA IN THE STRING, CREATE AND RETURN A RESOLVED NBAR FILTER
        if (nbarApplicationFilterString != null) {
            // Any present value yields a filter, even an empty string left after trimming. Nothing
            // here is caught, so an exception from newInstance leaves unmarshal.
            return ResolvedNbarApplicationFilter.newInstance(nbarApplicationFilterString);
        }

        //RETURN NULL IF THE STRING IS NULL
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedSsrcFilter} if the XML
     * node parsed contains SSRC filter data or null if not.
     */
    private static ResolvedSsrcFilter parseSsrcFilter(Node xmlEntry) {
        //GET THE SSRC FILTER STRING FROM THE XML NODE
        String ssrcFilterString = getAttribute(xmlEntry, "ssrcFilterString");

        //IF THERE IS SSRC FILTER DATA IN THE XML NODE, CREATE A RESOLVED SSRC FILTER AND RETURN IT; OTHERWISE RETURN NULL
        return ssrcFilterString != null ? ResolvedSsrcFilter.newInstance(ssrcFilterString) : null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFThresholdFilter<Long>} if the XML node parsed contains packet loss count
     * filter data or null if not.
     */
    private static ResolvedNFThresholdFilter<Long> parsePacketLossCountFilter(Node xmlEntry) {
        //GET THE PACKET LOSS COUNT FILTER DATA FROM THE XML NODE
        String packetLossCountThresholdString = getAttribute(xmlEntry, "packetLossCountThreshold");
        String packetLossCountMatchTypeString = getAttribute(xmlEntry, "packetLossCountMatchType");

        //IF THE REQUIRED DATA IS PRESENT IN THE XML NODE, CREATE AND RETURN A NEW INSTANCE OF THE FILTER
        if ((packetLossCountMatchTypeString != null) && (packetLossCountThresholdString != null)) {
            // This pattern is shared by all six threshold parsers in this class. Both attributes
            // are required, and Long.valueOf takes only whole decimal numbers, so "250" parses but
            // "2.5" or "250ms" drops that filter with a debug log. Each threshold fails on its
            // own, without affecting the entry or the other thresholds.
            try {
                RelationalMatchType packetLossCountMatchType = RelationalMatchType.valueOf(packetLossCountMatchTypeString);
                Long packetLossCountThreshold = Long.valueOf(packetLossCountThresholdString);
                return new ResolvedNFThresholdFilter<Long>(packetLossCountMatchType, packetLossCountThreshold);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse packetLossCountFilter");
                return null;
            }
        }

        //RETURN NULL IF THE XML NODE DOES NOT HAVE THE DATA NEEDED TO CREATE A PACKET LOSS COUNT FILTER
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFThresholdFilter<Long>} if the XML node parsed contains packet loss event count
     * filter data or null if not.
     */
    private static ResolvedNFThresholdFilter<Long> parseLossEventCountFilter(Node xmlEntry) {
        //GET THE PACKET LOSS EVENT COUNT FILTER DATA FROM THE XML NODE
        String lossEventCountThresholdString = getAttribute(xmlEntry, "lossEventCountThreshold");
        String lossEventCountMatchTypeString = getAttribute(xmlEntry, "lossEventCountMatchType");

        //IF THE NECESSARY DATA IS PRESENT, CREATE AND RETURN A RESOLVED PACKET LOSS EVENT COUNT FILTER
        if ((lossEventCountMatchTypeString != null) && (lossEventCountThresholdString != null)) {
            try {
                RelationalMatchType lossEventCountMatchType = RelationalMatchType.valueOf(lossEventCountMatchTypeString);
                Long lossEventCountThreshold = Long.valueOf(lossEventCountThresholdString);
                return new ResolvedNFThresholdFilter<Long>(lossEventCountMatchType, lossEventCountThreshold);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse lossEventCountFilter");
                return null;
            }
        }

        //NOT ALL DATA REQUIRED TO CREATE A PACKET LOSS EVENT COUNT FILTER IS PRESENT, RETURN NULL
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFThresholdFilter<Long>} if the XML node parsed contains jitter mean filter data
     * or null if not.
     */
    private static ResolvedNFThresholdFilter<Long> parseJitterMeanFilter(Node xmlEntry) {
        //GET THE JITTER MEAN FILTER DATA FROM THE XML NODE
        String jitterMeanThresholdString = getAttribute(xmlEntry, "jitterMeanThreshold");
        String jitterMeanMatchTypeString = getAttribute(xmlEntry, "jitterMeanMatchType");

        //IF THE JITTER MEAN FILTER DATA EXISTS, CREATE AND RETURN IT FROM THE DATA FROM THE XML NODE
        if ((jitterMeanMatchTypeString != null) && (jitterMeanThresholdString != null)) {
            try {
                RelationalMatchType jitterMeanMatchType = RelationalMatchType.valueOf(jitterMeanMatchTypeString);
                Long jitterMeanThreshold = Long.valueOf(jitterMeanThresholdString);
                return new ResolvedNFThresholdFilter<Long>(jitterMeanMatchType, jitterMeanThreshold);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse jitterMeanFilter");
                return null;
            }
        }

        //REQUIRED JITTER MEAN DATA IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFThresholdFilter} if the XML node parsed contains jitter maximum filter data
     * or null if not.
     */
    private static ResolvedNFThresholdFilter<Long> parseJitterMaxFilter(Node xmlEntry) {
        //GET THE JITTER MAX FLOW FILTER DATA FROM THE XML NODE
        String jitterMaxThresholdString = getAttribute(xmlEntry, "jitterMaxThreshold");
        String jitterMaxMatchTypeString = getAttribute(xmlEntry, "jitterMaxMatchType");

        //IF ALL DATA EXISTS IN THE XML NODE, CREATE AND RETURN A RESOLVED JITTER MAX FLOW FILTER
        if ((jitterMaxMatchTypeString != null) && (jitterMaxThresholdString != null)) {
            try {
                RelationalMatchType jitterMaxMatchType = RelationalMatchType.valueOf(jitterMaxMatchTypeString);
                Long jitterMaxThreshold = Long.valueOf(jitterMaxThresholdString);
                return new ResolvedNFThresholdFilter<Long>(jitterMaxMatchType, jitterMaxThreshold);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse jitterMaxFilter");
                return null;
            }
        }

        //DATA TO BUILD A RESOLVED JITTER MAX FILTER IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFThresholdFilter} if the XML node parsed contains jitter minimum filter data
     * or null if not.
     */
    private static ResolvedNFThresholdFilter<Long> parseJitterMinFilter(Node xmlEntry) {
        //GET THE JITTER MIN FLOW FILTER DATA FROM THE XML NODE
        String jitterMinThresholdString = getAttribute(xmlEntry, "jitterMinThreshold");
        String jitterMinMatchTypeString = getAttribute(xmlEntry, "jitterMinMatchType");

        //IF ALL DATA EXISTS IN THE XML NODE, CREATE AND RETURN A RESOLVED JITTER MIN FLOW FILTER
        if ((jitterMinMatchTypeString != null) && (jitterMinThresholdString != null)) {
            try {
                RelationalMatchType jitterMinMatchType = RelationalMatchType.valueOf(jitterMinMatchTypeString);
                Long jitterMinThreshold = Long.valueOf(jitterMinThresholdString);
                return new ResolvedNFThresholdFilter<Long>(jitterMinMatchType, jitterMinThreshold);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse jitterMinFilter");
                return null;
            }
        }

        //DATA TO BUILD A RESOLVED JITTER MIN FILTER IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFThresholdFilter} if the XML node parsed contains round trip time flow filter data
     * or null if not.
     */
    private static ResolvedNFThresholdFilter<Long> parseRoundTripTimeFilter(Node xmlEntry) {
        //GET THE ROUND TRIP TIME FLOW FILTER DATA FROM THE XML NODE
        String roundTripTimeThresholdString = getAttribute(xmlEntry, "roundTripTimeThreshold");
        String roundTripTimeMatchTypeString = getAttribute(xmlEntry, "roundTripTimeMatchType");

        //IF ALL THE DATA REQUIRED EXISTS IN THE XML NODE, CREATE A RESOLVED ROUND TRIP TIME FLOW FILTER AND RETURN IT
        if ((roundTripTimeMatchTypeString != null) && (roundTripTimeThresholdString != null)) {
            try {
                RelationalMatchType roundTripTimeMatchType = RelationalMatchType.valueOf(roundTripTimeMatchTypeString);
                Long roundTripTimeThreshold = Long.valueOf(roundTripTimeThresholdString);
                return new ResolvedNFThresholdFilter<Long>(roundTripTimeMatchType, roundTripTimeThreshold);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse roundTripTimeFilter");
                return null;
            }
        }

        //DATA TO CREATE A RESOLVED ROUND TRIP TIME FLOW FILTER IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFThresholdFilter} if the XML node parsed contains mean media bit rate
     * filter data or null if not.
     */
    private static ResolvedNFThresholdFilter<Long> parseMeanMediaBitRateFilter(Node xmlEntry) {
        //GET THE MEAN MEDIA BIT RATE FLOW FILTER DATA FROM THE XML NODE
        String meanMediaBitRateThresholdString = getAttribute(xmlEntry, "meanMediaBitRateThreshold");
        String meanMediaBitRateMatchTypeString = getAttribute(xmlEntry, "meanMediaBitRateMatchType");

        //IF ALL THE DATA REQUIRED EXISTS IN THE XML NODE, CREATE A RESOLVED MEAN MEDIA BIT RATE FLOW FILTER AND RETURN IT
        if ((meanMediaBitRateMatchTypeString != null) && (meanMediaBitRateThresholdString != null)) {
            try {
                RelationalMatchType meanMediaBitRateMatchType = RelationalMatchType.valueOf(meanMediaBitRateMatchTypeString);
                Long meanMediaBitRateThreshold = Long.valueOf(meanMediaBitRateThresholdString);
                return new ResolvedNFThresholdFilter<Long>(meanMediaBitRateMatchType, meanMediaBitRateThreshold);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse meanMediaBitRateFilter");
                return null;
            }
        }

        //DATA TO CREATE A RESOLVED MEAN MEDIA BIT RATE FLOW FILTER IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFSwitchedTimeFilter} if the XML
     * node parsed contains switched time filter data or null if not.
     */
    private static ResolvedNFSwitchedTimeFilter parseSwitchedTimeFilter(Node xmlEntry) {
        //GET THE SWITCHED TIME FLOW FILTER DATA FROM THE XML NODE
        String switchedTimeMatchingString = getAttribute(xmlEntry, "switchedTimeMatching");
        // An end value given without its start is ignored, since only the start values are checked
        // below.
        String firstSwitchedTimeStart = getAttribute(xmlEntry, "firstSwitchedTimeStart");
        String firstSwitchedTimeEnd = getAttribute(xmlEntry, "firstSwitchedTimeEnd");
        String lastSwitchedTimeStart = getAttribute(xmlEntry, "lastSwitchedTimeStart");
        String lastSwitchedTimeEnd = getAttribute(xmlEntry, "lastSwitchedTimeEnd");

        //IF THE MATCHING AND START VALUES FOR THE SWITCHED TIME FLOW FILTER ARE PRESENT, CREATE THE RANGES FROM THE DATA
        if ((switchedTimeMatchingString != null) && (firstSwitchedTimeStart != null) &&
            (lastSwitchedTimeStart != null)) {
            // The matching name and both start values are required; each end value is optional.
            // For example, firstSwitchedTimeStart="100" with firstSwitchedTimeEnd="200" builds
            // LongRange(100, 200), and without the end it builds LongRange(100). A non-numeric
            // start or end, or an unknown matching name, drops the whole switched-time filter.
            try {
                //CREATE THE SWITCHED TIME MATCHING ENUM
                ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching matching = ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching
                    .valueOf(switchedTimeMatchingString);

                //CREATE THE FIRST SWITCHED TIME RANGE          
                LongRange firstSwitchedTime = firstSwitchedTimeEnd == null ? new LongRange(
                    Long.valueOf(firstSwitchedTimeStart).longValue()
                ) : new LongRange(
                    Long.valueOf(firstSwitchedTimeStart).longValue(), Long.valueOf(firstSwitchedTimeEnd).longValue()
                );
                //CREATE THE LAST SWITCHED TIME RANGE
                LongRange lastSwitchedTime = lastSwitchedTimeEnd == null ? new LongRange(
                    Long.valueOf(lastSwitchedTimeStart).longValue()
                ) : new LongRange(
                    Long.valueOf(lastSwitchedTimeStart).longValue(), Long.valueOf(lastSwitchedTimeEnd).longValue()
                );

                //BUILD AND RETURN A RESOLVED SWITCHED TIME FILTER
                return ResolvedNFSwitchedTimeFilter.newInstance(matching, firstSwitchedTime, lastSwitchedTime);

            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse switchedTimeFilter");
                return null;
            }
        }

        //DATA REQUIRED TO CREATE A RESOLVED SWITCHED TIME FILTER IS NOT PRESENT IN THE XML NODE
        return null;
    }


    /**
     * @param xmlEntry the XML node for the filter entry tag being parsed
     * @return an instance of {@link ResolvedNFDataDirectionFilter} if the XML node parsed contains data direction filter
     * data or null if not.
     */
    private static ResolvedNFDataDirectionFilter parseDataDirectionFIlter(Node xmlEntry) {
        //RETRIEVE THE DATA DIRECTION FLOW FILTER DATA
        String dataDirectionMatchTypeString = getAttribute(xmlEntry, "dataDirectionMatchType");

        //CREATE A RESOLVED DATA DIRECTION FLOW FILTER, IF POSSIBLE
        if (dataDirectionMatchTypeString != null) {
            // A single attribute decides this filter; an unknown name drops it with a debug log.
            try {
                NFDataDirectionMatchType matchType = NFDataDirectionMatchType.valueOf(dataDirectionMatchTypeString);
                return new ResolvedNFDataDirectionFilter(matchType);
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Could not parse dataDirectionFilter");
                return null;
            }
        }

        //REQUIRED DATA TO CREATE A RESOLVED DATA DIRECTION FLOW FILTER IS NOT PRESENT IN THE XML NODE
        return null;
    }
}
