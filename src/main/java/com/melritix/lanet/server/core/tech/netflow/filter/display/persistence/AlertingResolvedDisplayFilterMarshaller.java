/*
 * Turns a resolved display filter into a DOM element for alert persistence, entirely through
 * static methods. marshal creates a fresh document per call, adds the filter root and its entries
 * container, and calls marshalEntry for each settings entry in the filter's own order.
 * marshalEntry writes each non-null sub-filter as attributes on the entry element, passes
 * thresholds and time ranges to small helpers, and nests the protocol and port settings in a child
 * element. Free-text values go through nullToEmpty, and enum values are written by their constant
 * names, so renaming a constant changes the stored form.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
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
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFDataDirectionFilter;

import static com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.AlertingResolvedDisplayFilterConstants.*;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals a {@link ResolvedNFDisplayFilter} into the XML {@link Element} that
 * {@link AlertingResolvedDisplayFilterUnmarshaller} reads back: a {@code filter} element with
 * {@code name} and {@code uuid} attributes, an {@code entries} child, and one {@code entry}
 * (type "settings") per settings entry whose attributes and {@code protocolAppDefinition} child
 * carry the sub-filters.
 * <p>
 * The colour mappings are not written (alerts use the filter for matching only), and neither are
 * data record or generic filters, which the unmarshaller has no form for.
 */
public class AlertingResolvedDisplayFilterMarshaller {

    /**
     * Used only to warn about data record or generic filter settings that are left out.
     */
    private static final Logger LOGGER = Logger.getLogger(AlertingResolvedDisplayFilterMarshaller.class);

    /**
     * The class offers only static methods, so no instances are made.
     */
    private AlertingResolvedDisplayFilterMarshaller() {
    }

    /**
     * @param filter the filter to marshal; JAXB passes null for an identifier without a filter
     * @return a new {@code filter} element, owned by a new document, or null when filter is null
     * @throws ParserConfigurationException if no DOM document can be created
     */
    public static Element marshal(ResolvedNFDisplayFilter filter) throws ParserConfigurationException {
        // A null filter yields null rather than an empty element, so callers have to handle a null
        // result.
        if (filter == null) {
            return null;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Each call builds its own document, so elements returned by separate calls never share an
        // owner document.
        Document document = factory.newDocumentBuilder().newDocument();

        Element filterElement = document.createElement("filter");
        // The filter element becomes the document's root before any children are added to it.
        document.appendChild(filterElement);
        filterElement.setAttribute("name", filter.getName());
        filterElement.setAttribute("uuid", filter.getUuid().toString());

        // Always written, even without entries: the unmarshaller reads the first "entries" element
        // unconditionally.
        Element entriesElement = document.createElement("entries");
        filterElement.appendChild(entriesElement);

        // Entries are written in the order getFilterEntries returns them.
        for (ResolvedNetflowDisplayFilterSettingsEntry entry : filter.getFilterEntries()) {
            entriesElement.appendChild(marshalEntry(document, filter, entry));
        }

        return filterElement;
    }

    private static Element marshalEntry(Document document, ResolvedNFDisplayFilter filter, ResolvedNetflowDisplayFilterSettingsEntry entry) {
        // The type attribute tells this settings entry apart from the ports entries nested inside
        // protocolAppDefinition, which use the same element name.
        Element entryElement = document.createElement("entry");
        entryElement.setAttribute("type", "settings");
        entryElement.setAttribute("action", entry.getFilterEntryAction().name());
        entryElement.setAttribute("ipVersionMatchType", entry.getIpVersionMatchType().name());

        Set<FilterOn> filterOnSet = entry.getFilterOnSet();
        // filterOn still lists every flag in the set, including the data record and generic flags
        // whose settings are dropped.
        entryElement.setAttribute("filterOn", joinFilterOn(filterOnSet));

        // Logged once for each entry that has either flag; the entry itself is still written, only
        // without those settings.
        if (filterOnSet.contains(FilterOn.DATA_RECORD) || filterOnSet.contains(FilterOn.FILTER)) {
            LOGGER.warn("Display filter \"" + filter.getName() + "\" has data record or generic filter settings; they are not persisted");
        }

        // DSCP is the only value guarded by the filterOn set; every other sub-filter below is
        // written whenever its getter returns non-null.
        if (filterOnSet.contains(FilterOn.DSCP)) {
            entryElement.setAttribute("dscpFilter", Integer.toString(entry.getDscpValue()));
        }

        ResolvedFlowDeviceFilter deviceFilter = entry.getDeviceFilter();
        if (deviceFilter != null) {
            // Only the device serial is stored, as its serial string.
            entryElement.setAttribute(ATTRIBUTE_DEVICE_FILTER, deviceFilter.getDeviceSerial().getSerialString());
        }

        UUID protocolAppUuid = entry.getProtocolApplicationFilterUuid();
        List<ResolvedL4ProtocolPortsEntry> protocolAppEntries = entry.getProtocolApplicationFilterSettings();
        // The child element is written when there is a uuid or at least one ports entry. An empty
        // or null list with no uuid writes nothing, and a uuid with an empty list writes an
        // element that carries only the uuid.
        if (protocolAppUuid != null || (protocolAppEntries != null && !protocolAppEntries.isEmpty())) {
            Element protocolAppElement = document.createElement(ATTRIBUTE_PROTOCOL_APP_DEFINITION);
            if (protocolAppUuid != null) {
                protocolAppElement.setAttribute("uuid", protocolAppUuid.toString());
            }
            if (protocolAppEntries != null) {
                for (ResolvedL4ProtocolPortsEntry portsEntry : protocolAppEntries) {
                    // Each ports entry becomes one child element, kept in list order.
                    Element portsElement = document.createElement("entry");
                    portsElement.setAttribute("type", "ports");
                    // The protocol is written as its number, which is what the unmarshaller parses.
                    portsElement.setAttribute("l4Protocol", Integer.toString(portsEntry.getProtocol().getValue()));
                    portsElement.setAttribute("portMatching", portsEntry.getMatchType().name());
                    // Empty source or destination strings stand in for null values here and in the
                    // attributes below.
                    portsElement.setAttribute("sourceString", nullToEmpty(portsEntry.getSourceValuesString()));
                    portsElement.setAttribute("destinationString", nullToEmpty(portsEntry.getDestinationValuesString()));
                    protocolAppElement.appendChild(portsElement);
                }
            }
            entryElement.appendChild(protocolAppElement);
        }

        ResolvedIpAddressSourceDestinationFilter ipFilter = entry.getIpFilter();
        if (ipFilter != null) {
            entryElement.setAttribute("ipFilterMatchType", ipFilter.getMatchType().name());
            entryElement.setAttribute("ipFilterSourceString", nullToEmpty(ipFilter.getSourceValuesString()));
            entryElement.setAttribute("ipFilterDestinationString", nullToEmpty(ipFilter.getDestinationValuesString()));
            // The address filter carries its own IP version, whereas the next hop version further
            // down has to be derived from its values.
            entryElement.setAttribute(ATTRIBUTE_IP_FILTER_IP_VERSION, ipFilter.getIpVersion().name());
        }

        ResolvedFlowSizeFilter flowSizeFilter = entry.getFlowSizeFilter();
        if (flowSizeFilter != null) {
            entryElement.setAttribute("flowSizeType", flowSizeFilter.getFlowSizeType().name());
            // Sizes are written with Double.toString, so a minimum of 1500 appears as "1500.0".
            entryElement.setAttribute(ATTRIBUTE_FLOW_SIZE_FILTER_MIN, Double.toString(flowSizeFilter.getMinSize()));
            entryElement.setAttribute(ATTRIBUTE_FLOW_SIZE_FILTER_MAX, Double.toString(flowSizeFilter.getMaxSize()));
        }

        ResolvedFlowInterfaceFilter interfaceFilter = entry.getInterfaceFilter();
        if (interfaceFilter != null) {
            // The interface filter stores the serial, the device and interface names, the
            // direction, and the interface index as a decimal integer.
            entryElement.setAttribute("interfaceFilterDeviceSerial", interfaceFilter.getDeviceSerial().getSerialString());
            entryElement.setAttribute(ATTRIBUTE_INTERFACE_FILTER_DEVICE_NAME, nullToEmpty(interfaceFilter.getDeviceName()));
            entryElement.setAttribute("interfaceFilterInterfaceName", nullToEmpty(interfaceFilter.getInterfaceName()));
            entryElement.setAttribute("interfaceFilterDirection", interfaceFilter.getInterfaceFilterDirection().name());
            entryElement.setAttribute(ATTRIBUTE_INTERFACE_FILTER_INDEX, Integer.toString(interfaceFilter.getInterfaceIndex()));
        }

        ResolvedTcpFlagsFilter tcpFlagsFilter = entry.getTcpFlagsFilter();
        if (tcpFlagsFilter != null) {
            entryElement.setAttribute("tcpFlagsFilterMatchType", tcpFlagsFilter.getMatchType().name());
            // The flag bits are written as a single decimal number rather than as a list of flags.
            entryElement.setAttribute("tcpFlagsFilterValue", Short.toString(tcpFlagsFilter.getTcpFlagsValue()));
        }

        ResolvedAsnSourceDestinationFilter asnFilter = entry.getAsnSourceDestinationFilter();
        if (asnFilter != null) {
            entryElement.setAttribute("asnFilterMatchType", asnFilter.getMatchType().name());
            entryElement.setAttribute("asnFilterSourceString", nullToEmpty(asnFilter.getSourceValuesString()));
            entryElement.setAttribute("asnFilterDestinationString", nullToEmpty(asnFilter.getDestinationValuesString()));
        }

        ResolvedNextHopIpFilter nextHopFilter = entry.getNextHopIpFilter();
        if (nextHopFilter != null) {
            entryElement.setAttribute("nextHopFilterString", nullToEmpty(nextHopFilter.getValuesString()));
            // The version is written next to the values string, using nextHopIpVersion because the
            // filter keeps none of its own.
            entryElement.setAttribute(ATTRIBUTE_NEXT_HOP_FILTER_IP_VERSION, nextHopIpVersion(nextHopFilter).name());
        }

        ResolvedIpv6FlowLabelFilter flowLabelFilter = entry.getIpv6FlowLabelFilter();
        if (flowLabelFilter != null) {
            entryElement.setAttribute("ipv6FlowLabelFilterString", nullToEmpty(flowLabelFilter.getValuesString()));
        }

        ResolvedMacAddressSourceDestinationFilter macFilter = entry.getMacAddressFilter();
        if (macFilter != null) {
            entryElement.setAttribute("macAddressFilterMatchType", macFilter.getMatchType().name());
            entryElement.setAttribute("macAddressFilterSourceString", nullToEmpty(macFilter.getSourceValuesString()));
            entryElement.setAttribute("macAddressFilterDestinationString", nullToEmpty(macFilter.getDestinationValuesString()));
        }

        ResolvedVlanSourceDestinationFilter vlanFilter = entry.getVlanFilter();
        if (vlanFilter != null) {
            entryElement.setAttribute("vlanFilterMatchType", vlanFilter.getMatchType().name());
            entryElement.setAttribute("vlanFilterSourceString", nullToEmpty(vlanFilter.getSourceValuesString()));
            entryElement.setAttribute("vlanFilterDestinationString", nullToEmpty(vlanFilter.getDestinationValuesString()));
        }

        ResolvedCountryNameFilter countryFilter = entry.getCountryFilter();
        if (countryFilter != null) {
            entryElement.setAttribute("countryFilterMatchType", countryFilter.getMatchType().name());
            entryElement.setAttribute("countryFilterSourceString", nullToEmpty(countryFilter.getSourceValuesString()));
            entryElement.setAttribute("countryFilterDestinationString", nullToEmpty(countryFilter.getDestinationValuesString()));
        }

        ResolvedNbarApplicationFilter nbarFilter = entry.getNbarApplicationFilter();
        if (nbarFilter != null) {
            entryElement.setAttribute(ATTRIBUTE_NBAR_APPLICATION_FILTER_STRING, nullToEmpty(nbarFilter.getValuesString()));
        }

        ResolvedSsrcFilter ssrcFilter = entry.getSsrcFilter();
        if (ssrcFilter != null) {
            entryElement.setAttribute(ATTRIBUTE_SSRC_FILTER_STRING, nullToEmpty(ssrcFilter.getValuesString()));
        }

        // Each threshold filter writes either both of its attributes or none; see setThreshold.
        setThreshold(entryElement, entry.getPacketLossCountFilter(), ATTRIBUTE_PACKET_LOSS_COUNT_THRESHOLD, ATTRIBUTE_PACKET_LOSS_COUNT_MATCH_TYPE);
        setThreshold(entryElement, entry.getLossEventCountFilter(), ATTRIBUTE_LOSS_EVENT_COUNT_THRESHOLD, ATTRIBUTE_LOSS_EVENT_COUNT_MATCH_TYPE);
        setThreshold(entryElement, entry.getJitterMeanFilter(), ATTRIBUTE_JITTER_MEAN_THRESHOLD, ATTRIBUTE_JITTER_MEAN_MATCH_TYPE);
        setThreshold(entryElement, entry.getJitterMaxFilter(), ATTRIBUTE_JITTER_MAX_THRESHOLD, ATTRIBUTE_JITTER_MAX_MATCH_TYPE);
        setThreshold(entryElement, entry.getJitterMinFilter(), ATTRIBUTE_JITTER_MIN_THRESHOLD, ATTRIBUTE_JITTER_MIN_MATCH_TYPE);
        setThreshold(entryElement, entry.getRoundTripTimeFilter(), ATTRIBUTE_ROUND_TRIP_TIME_THRESHOLD, ATTRIBUTE_ROUND_TRIP_TIME_MATCH_TYPE);
        setThreshold(entryElement, entry.getMeanMediaBitRateFilter(), ATTRIBUTE_MEAN_MEDIA_BIT_RATE_THRESHOLD, ATTRIBUTE_MEAN_MEDIA_BIT_RATE_MATCH_TYPE);

        ResolvedNFSwitchedTimeFilter switchedTimeFilter = entry.getSwitchedTimeFilter();
        if (switchedTimeFilter != null) {
            // The matching mode is written even when both ranges are null, in which case no start
            // or end attributes follow it.
            entryElement.setAttribute(ATTRIBUTE_SWITCHED_TIME_MATCHING, switchedTimeFilter.getSwitchedTimeMatching().name());
            setRange(entryElement, switchedTimeFilter.getFirstSwitchedTimeRange(), ATTRIBUTE_FIRST_SWITCHED_TIME_START, ATTRIBUTE_FIRST_SWITCHED_TIME_END);
            setRange(entryElement, switchedTimeFilter.getLastSwitchedTimeRange(), ATTRIBUTE_LAST_SWITCHED_TIME_START, ATTRIBUTE_LAST_SWITCHED_TIME_END);
        }

        ResolvedNFDataDirectionFilter dataDirectionFilter = entry.getDataDirectionFilter();
        if (dataDirectionFilter != null) {
            entryElement.setAttribute(ATTRIBUTE_DATA_DIRECTION_MATCH_TYPE, dataDirectionFilter.getMatchType().name());
        }

        return entryElement;
    }

    /**
     * Comma separated, the form {@code NFDisplayFilterPersistence.parseFilterOnString} reads.
     */
    private static String joinFilterOn(Set<FilterOn> filterOnSet) {
        // Joins the names in the set's own iteration order: a set that iterates DSCP then
        // DATA_RECORD gives "DSCP,DATA_RECORD", and an empty set gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (FilterOn filterOn : filterOnSet) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(filterOn.name());
        }
        return sb.toString();
    }

    private static void setThreshold(Element entryElement, ResolvedNFThresholdFilter<Long> filter, String thresholdAttribute, String matchTypeAttribute) {
        // A null filter leaves both attributes out, so the entry carries no partial threshold.
        if (filter == null) {
            return;
        }
        // The threshold is written as a decimal long, for example "250", next to the enum name of
        // its relational match type.
        entryElement.setAttribute(thresholdAttribute, Long.toString(filter.getThresholdValue()));
        entryElement.setAttribute(matchTypeAttribute, filter.getRelationalMatchType().name());
    }

    /**
     * A single value is written as a start only; the unmarshaller turns a missing end back into a
     * single-value range.
     */
    private static void setRange(Element entryElement, LongRange range, String startAttribute, String endAttribute) {
        // A null range writes neither the start nor the end attribute.
        if (range == null) {
            return;
        }
        // For a range 100..200 this writes start "100" and end "200"; for the single value 100 it
        // writes start "100" and no end attribute.
        if (range.isRange()) {
            entryElement.setAttribute(startAttribute, Long.toString(range.getStart()));
            entryElement.setAttribute(endAttribute, Long.toString(range.getEnd()));
        } else {
            entryElement.setAttribute(startAttribute, Long.toString(range.getValue()));
        }
    }

    /**
     * The filter keeps no version of its own: like {@code ResolvedNextHopIpFilter.newInstance},
     * the first range decides, and an empty filter counts as IPv4.
     */
    private static IpAddress.IpAddressVersion nextHopIpVersion(ResolvedNextHopIpFilter filter) {
        // Only the first range is inspected: [IPv6 range, IPv4 range] gives IPV6, while [IPv4
        // range, IPv6 range] gives IPV4, and so does a null list.
        List<IpAddressRange> values = filter.getValuesList();
        if (values != null && !values.isEmpty() && values.get(0).getIpVersion() == IpAddress.IpAddressVersion.IPV6) {
            return IpAddress.IpAddressVersion.IPV6;
        }
        return IpAddress.IpAddressVersion.IPV4;
    }

    private static String nullToEmpty(String s) {
        // Keeps null out of setAttribute, so absent strings are stored as empty attributes.
        return s != null ? s : "";
    }
}
