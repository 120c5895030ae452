/*
 * Builds editable NetFlow display filters from a single observed flow or from a set of IP address
 * ranges, and looks filters up by name in a repository. The five-tuple path reads source and
 * destination addresses, protocol and ports from a FlowDescriptor, and keeps only the attributes
 * allowed by an include or exclude set. It then turns them into one SHOW entry with IP and
 * protocol/port criteria. The IP-range path groups ranges by IP version into at most two SHOW
 * entries that match either source or destination. Every created filter gets a fresh random UUID
 * and is marked editable.
 */
package com.melritix.lanet.common.core.netflow.filter.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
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
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFLongThresholdFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NbarApplicationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SsrcFilter;
import com.melritix.lanet.netflow.filters.display.components.model.TcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Static helper class; it holds no per-call state, and the only shared data is the immutable
 * attribute set below.
 */
public class DisplayFilterUtils
{
    /**
     * The info element ids that make up a flow's identity: IPv4 and IPv6 source and destination
     * addresses, protocol, and source and destination ports. That is seven ids, because both
     * address families are listed. It is the default include set for non-conversation reports and
     * is exposed through getFiveTupleAttributes.
     */
    private static final Set<InfoElementId> FIVE_TUPLE_ATTRIBUTES;
    
    static {
        // A LinkedHashSet keeps insertion order, so iteration follows the order of the add calls
        // below. The anonymous subclass fills the set in its instance initializer.
        final LinkedHashSet<InfoElementId> fiveTupleAttributes = new LinkedHashSet<InfoElementId>() {
            {
                this.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
                this.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
                this.add(SnmpInfoElements.IPV6_SRC_ADDR.getId());
                this.add(SnmpInfoElements.IPV6_DST_ADDR.getId());
                this.add(SnmpInfoElements.PROTOCOL.getId());
                this.add(SnmpInfoElements.L4_SRC_PORT.getId());
                this.add(SnmpInfoElements.L4_DST_PORT.getId());
            }
        };
        // Only an unmodifiable view is published, so callers of getFiveTupleAttributes cannot
        // change the shared set used by every filter built here.
        FIVE_TUPLE_ATTRIBUTES = Collections.unmodifiableSet(fiveTupleAttributes);
    }
    
    /**
     * Private so that the class is used only through its static methods.
     */
    private DisplayFilterUtils() {
    }
    
    /**
     * Exclude mode with an empty set means includeAttribute is true for every attribute, so every
     * five-tuple value present in the descriptor ends up in the filter.
     */
    public static NFDisplayFilter createFiveTupleEditableFilter(final String filterName, final FlowDescriptor flowDescriptor) {
        return createFiveTupleEditableFilter(filterName, flowDescriptor, true, (Set<InfoElementId>)Collections.EMPTY_SET);
    }
    
    /**
     * Chooses which flow attributes feed the filter from the report type, then delegates in
     * include mode. A top-conversations report uses only the ids its flex key makers need. For
     * example, key makers needing only the two IPv4 addresses yield an IP-only filter with no
     * protocol or port entry. Every other report type uses the full five-tuple set.
     */
    public static NFDisplayFilter createFiveTupleEditableFilter(final String filterName, final FlowDescriptor flowDescriptor, final ReportDefinition reportDefinition) {
        ValidationUtils.checkNull(reportDefinition);
        final boolean excludeAttributes = false;
        final Set<InfoElementId> reportInfoElementKeys;
        // Include mode is used, so only ids in reportInfoElementKeys are copied from the
        // descriptor into the filter.
        if (reportDefinition.getReportType() == ReportTypeDto.TOP_CONVERSATIONS) {
            // A HashSet merges the required ids of all key makers, so an id needed by several of
            // them is counted once.
            reportInfoElementKeys = new HashSet<InfoElementId>();
            final FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
            for (final FlexKeyMaker flexKeyMaker : flexKeyMakers) {
                final Set<InfoElementId> infoElementKeys = flexKeyMaker.getRequiredIds();
                reportInfoElementKeys.addAll(infoElementKeys);
            }
        }
        else {
            // The shared unmodifiable set is passed on and only read by includeAttribute, never
            // changed.
            reportInfoElementKeys = DisplayFilterUtils.FIVE_TUPLE_ATTRIBUTES;
        }
        return createFiveTupleEditableFilter(filterName, flowDescriptor, excludeAttributes, reportInfoElementKeys);
    }
    
    /**
     * Returns the same unmodifiable instance on every call; any attempt to change it goes against
     * the unmodifiable view.
     */
    public static Set<InfoElementId> getFiveTupleAttributes() {
        return DisplayFilterUtils.FIVE_TUPLE_ATTRIBUTES;
    }
    
    /**
     * Decides whether one attribute may be copied into the filter. In exclude mode the set lists
     * attributes to skip; in include mode it lists the only attributes to keep. For example,
     * L4_SRC_PORT with excludeAttributes true and a set holding only that id returns false, and
     * with excludeAttributes false it returns true.
     */
    private static boolean includeAttribute(final InfoElementId attribute, final boolean excludeAttributes, final Set<InfoElementId> attributes) {
        if (excludeAttributes) {
            return !attributes.contains(attribute);
        }
        return attributes.contains(attribute);
    }
    
    /**
     * Core builder behind both other overloads. It reads each allowed attribute the descriptor
     * has, derives the IP version and source/destination match types from which values are
     * present, and wraps them in one editable SHOW entry. Attributes that are missing or filtered
     * out simply leave their criterion unset rather than failing.
     */
    public static NFDisplayFilter createFiveTupleEditableFilter(final String filterName, final FlowDescriptor flowDescriptor, final boolean excludeAttributes, final Set<InfoElementId> attributes) {
        ValidationUtils.checkNull(filterName);
        ValidationUtils.checkNull(flowDescriptor);
        // The IPv6 lookup runs after the IPv4 one, so if a descriptor carries both families the
        // IPv6 address overwrites the IPv4 one.
        IpAddress sourceIp = null;
        InfoElementId infoElementId = SnmpInfoElements.IPV4_SRC_ADDR.getId();
        if (includeAttribute(infoElementId, excludeAttributes, attributes) && flowDescriptor.hasValue(infoElementId)) {
            sourceIp = (IpAddress)flowDescriptor.getValue(infoElementId);
        }
        infoElementId = SnmpInfoElements.IPV6_SRC_ADDR.getId();
        if (includeAttribute(infoElementId, excludeAttributes, attributes) && flowDescriptor.hasValue(infoElementId)) {
            sourceIp = (IpAddress)flowDescriptor.getValue(infoElementId);
        }
        IpAddress destIp = null;
        infoElementId = SnmpInfoElements.IPV4_DST_ADDR.getId();
        if (includeAttribute(infoElementId, excludeAttributes, attributes) && flowDescriptor.hasValue(infoElementId)) {
            destIp = (IpAddress)flowDescriptor.getValue(infoElementId);
        }
        infoElementId = SnmpInfoElements.IPV6_DST_ADDR.getId();
        if (includeAttribute(infoElementId, excludeAttributes, attributes) && flowDescriptor.hasValue(infoElementId)) {
            destIp = (IpAddress)flowDescriptor.getValue(infoElementId);
        }
        // The IP version comes from the source address when there is one, otherwise from the
        // destination. With no address at all it stays null, and the entry then matches both IPv4
        // and IPv6 traffic.
        IpAddress.IpAddressVersion ipAddressVersion = null;
        if (sourceIp != null) {
            ipAddressVersion = sourceIp.getVersion();
        }
        else if (destIp != null) {
            ipAddressVersion = destIp.getVersion();
        }
        IpVersionMatchType ipVersionMatchType;
        if (ipAddressVersion == null) {
            ipVersionMatchType = IpVersionMatchType.IPv4_AND_IPv6;
        }
        else if (ipAddressVersion == IpAddress.IpAddressVersion.IPV4) {
            ipVersionMatchType = IpVersionMatchType.IPv4;
        }
        else {
            ipVersionMatchType = IpVersionMatchType.IPv6;
        }
        infoElementId = SnmpInfoElements.PROTOCOL.getId();
        // The protocol is read as an Integer and mapped to IpProtocol. If the attribute is
        // excluded or absent, no protocol criterion is built at all.
        final Integer protocolIndex = (Integer)(includeAttribute(infoElementId, excludeAttributes, attributes) && flowDescriptor.hasValue(infoElementId) ? flowDescriptor.getValue(infoElementId) : null);
        final IpProtocol ipProtocol = (protocolIndex != null) ? IpProtocol.valueOf(protocolIndex) : null;
        infoElementId = SnmpInfoElements.L4_SRC_PORT.getId();
        // Ports are read independently of the protocol, but they are used only when a protocol was
        // found. Without a protocol the ports are dropped even if present.
        final Integer sourcePort = (Integer)(includeAttribute(infoElementId, excludeAttributes, attributes) && flowDescriptor.hasValue(infoElementId) ? flowDescriptor.getValue(infoElementId) : null);
        infoElementId = SnmpInfoElements.L4_DST_PORT.getId();
        final Integer destPort = (Integer)(includeAttribute(infoElementId, excludeAttributes, attributes) && flowDescriptor.hasValue(infoElementId) ? flowDescriptor.getValue(infoElementId) : null);
        final List<NFDisplayFilterEntry> filterEntries = new ArrayList<NFDisplayFilterEntry>();
        final boolean isEditable = true;
        final FilterEntryAction filterEntryAction = FilterEntryAction.SHOW;
        // Collects which criteria groups the entry uses: IP is added only when an address exists,
        // and PROTOCOL_APPLICATION only when a protocol exists.
        final Set<FilterOn> filterOnSet = new HashSet<FilterOn>();
        Ipv4AddressSourceDestinationFilter ipv4Filter = null;
        Ipv6AddressSourceDestinationFilter ipv6Filter = null;
        // Exactly one of the IPv4 or IPv6 address filters is built, chosen by ipAddressVersion,
        // which is non-null here because at least one address exists. The other filter stays null.
        if (sourceIp != null || destIp != null) {
            filterOnSet.add(FilterOn.IP);
            SourceDestinationMatchType ipSourceDestinationMatchType;
            // Strings start empty so the side that is not matched is passed as an empty string
            // instead of null.
            String sourceIpString = "";
            String destIpString = "";
            // The match type follows which addresses are present: both give
            // SOURCE_AND_DESTINATION, only the destination gives DESTINATION, and the final else
            // covers source-only. Addresses are formatted with compressed zeros, as the address
            // filters take text.
            if (sourceIp != null && destIp != null) {
                ipSourceDestinationMatchType = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
                sourceIpString = sourceIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
                destIpString = destIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
            }
            else if (sourceIp == null && destIp != null) {
                ipSourceDestinationMatchType = SourceDestinationMatchType.DESTINATION;
                destIpString = destIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
            }
            else {
                ipSourceDestinationMatchType = SourceDestinationMatchType.SOURCE;
                sourceIpString = sourceIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
            }
            if (ipAddressVersion == IpAddress.IpAddressVersion.IPV4) {
                ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(ipSourceDestinationMatchType, sourceIpString, destIpString);
            }
            else {
                ipv6Filter = Ipv6AddressSourceDestinationFilter.newInstance(ipSourceDestinationMatchType, sourceIpString, destIpString);
            }
        }
        List<ProtocolApplicationEntry> protocolApplicationFilterEntryList = new ArrayList<ProtocolApplicationEntry>();
        if (ipProtocol != null) {
            filterOnSet.add(FilterOn.PROTOCOL_APPLICATION);
            SourceDestinationMatchType portSourceDestinationMatchType;
            String sourcePortString = "";
            String destPortString = "";
            // Port matching follows the same pattern as addresses, plus ANY when neither port is
            // known. For example, source port 51000 and destination 443 give
            // SOURCE_AND_DESTINATION with the strings "51000" and "443". Only the destination port
            // 53 gives DESTINATION with an empty source string.
            if (sourcePort == null && destPort == null) {
                portSourceDestinationMatchType = SourceDestinationMatchType.ANY;
            }
            else if (sourcePort != null && destPort != null) {
                portSourceDestinationMatchType = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
                sourcePortString = sourcePort.toString();
                destPortString = destPort.toString();
            }
            else if (sourcePort == null && destPort != null) {
                portSourceDestinationMatchType = SourceDestinationMatchType.DESTINATION;
                destPortString = destPort.toString();
            }
            else {
                portSourceDestinationMatchType = SourceDestinationMatchType.SOURCE;
                sourcePortString = sourcePort.toString();
            }
            // A single protocol/ports entry is built per filter, marked editable like the filter
            // itself.
            final L4ProtocolPortsEntry protocolApplicationEntry = L4ProtocolPortsEntry.newInstance(isEditable, ipProtocol, portSourceDestinationMatchType, sourcePortString, destPortString);
            protocolApplicationFilterEntryList.add(protocolApplicationEntry);
        }
        else {
            // With no protocol the list is the shared empty list and PROTOCOL_APPLICATION is not
            // in filterOnSet.
            protocolApplicationFilterEntryList = Collections.EMPTY_LIST;
        }
        // All remaining criteria stay at zero, empty or null, so only the IP and protocol/port
        // criteria built above are set on the entry.
        final byte colorMappingId = 0;
        Set<FilterOn> ipFilterOnSet = EnumSet.noneOf(FilterOn.class);
        // Both sub-criteria sets refer to the same empty EnumSet instance.
        Set<FilterOn> ipv6FilterOnSet = ipFilterOnSet;
        final int dscpFilter = 0;
        FlowSizeFilter flowSizeFilter = null;
        FlowInterfaceFilter interfaceFilter = null;
        DeviceSerial deviceFilter = null;
        TcpFlagsFilter tcpFlagsFilter = null;
        AsnSourceDestinationFilter asnSourceDestinationFilter = null;
        Ipv4AddressFilter nextHopIpv4Filter = null;
        Ipv6AddressFilter nextHopIpv6Filter = null;
        Ipv6FlowLabelFilter ipv6FlowLabelFilter = null;
        MacAddressSourceDestinationFilter macAddressSourceDestinationFilter = null;
        VlanSourceDestinationFilter vlanSourceDestinationFilter = null;
        CountrySourceDestinationFilter countryFilter = null;
        NbarApplicationFilter nbarApplicationFilter = null;
        SsrcFilter ssrcFilter = null;
        NFLongThresholdFilter packetLossCountFilter = null;
        NFLongThresholdFilter lossEventCountFilter = null;
        NFLongThresholdFilter jitterMeanFilter = null;
        NFLongThresholdFilter jitterMaxFilter = null;
        NFLongThresholdFilter jitterMinFilter = null;
        NFLongThresholdFilter rttFilter = null;
        NFLongThresholdFilter meanMediaBitRateFilter = null;
        DataRecordFilter netFlowEntryFilter = null;
        NFDisplayFilterSettingsEntry filterEntry;
        // The argument order must match newCustomProtocolInstance exactly; many parameters share a
        // type, so swapping two of them would still compile.
        filterEntry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(isEditable, filterEntryAction, ipVersionMatchType, colorMappingId, filterOnSet, ipFilterOnSet, ipv6FilterOnSet, protocolApplicationFilterEntryList, ipv4Filter, ipv6Filter, dscpFilter, flowSizeFilter, interfaceFilter, deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter, nextHopIpv4Filter, nextHopIpv6Filter, ipv6FlowLabelFilter, macAddressSourceDestinationFilter, vlanSourceDestinationFilter, countryFilter, nbarApplicationFilter, ssrcFilter, packetLossCountFilter, lossEventCountFilter, jitterMeanFilter, jitterMaxFilter, jitterMinFilter, rttFilter, meanMediaBitRateFilter, netFlowEntryFilter);
        filterEntries.add(filterEntry);
        // No colour mapping definitions are attached to the created filter.
        final List<ColorMappingDefinition> colorMappingDefinitions = null;
        // A new random UUID is generated on each call, so two filters built from the same flow
        // still have different ids.
        return NFDisplayFilter.newInstance(filterName, UUID.randomUUID(), filterEntries, colorMappingDefinitions, isEditable);
    }
    
    /**
     * Builds a filter that shows flows whose source or destination falls in any of the given
     * ranges. An empty collection yields a filter with no entries. Otherwise the ranges are split
     * by IP version, and each version that occurs gets its own entry.
     */
    public static NFDisplayFilter createIpAddressEditableFilter(final String filterName, final Collection<IpAddressRange> ipRanges) {
        ValidationUtils.checkNull(filterName);
        ValidationUtils.checkNull(ipRanges);
        final boolean isEditable = true;
        final List<ColorMappingDefinition> colorMappingDefinitions = null;
        final List<NFDisplayFilterEntry> filterEntries = new ArrayList<NFDisplayFilterEntry>();
        if (!ipRanges.isEmpty()) {
            final FilterEntryAction filterEntryAction = FilterEntryAction.SHOW;
            final Set<FilterOn> filterOnSet = new HashSet<FilterOn>();
            Ipv4AddressSourceDestinationFilter ipv4Filter = null;
            Ipv6AddressSourceDestinationFilter ipv6Filter = null;
            // Ranges of one version are joined with single spaces into one source string. The
            // destination strings stay empty because the entries use SOURCE_OR_DESTINATION
            // matching on the source text.
            StringBuilder sourceIpv4String = new StringBuilder();
            String destIpv4String = "";
            StringBuilder sourceIpv6String = new StringBuilder();
            String destIpv6String = "";
            for (final IpAddressRange ipRange : ipRanges) {
                final IpAddress.IpAddressVersion ipVersion = ipRange.getIpVersion();
                // Any range whose version is not IPV4 is placed in the IPv6 group and formatted
                // with compressed zeros.
                if (ipVersion == IpAddress.IpAddressVersion.IPV4) {
                    if (sourceIpv4String.length() > 0) {
                        sourceIpv4String.append(" ");
                    }
                    sourceIpv4String.append(ipRange.format());
                }
                else {
                    if (sourceIpv6String.length() > 0) {
                        sourceIpv6String.append(" ");
                    }
                    sourceIpv6String.append(ipRange.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
                }
            }
            // These entries carry no protocol criteria and keep every other criterion at zero,
            // empty or null.
            final List<ProtocolApplicationEntry> protocolApplicationFilterEntryList = Collections.EMPTY_LIST;
            final byte colorMappingId = 0;
            Set<FilterOn> ipFilterOnSet = EnumSet.noneOf(FilterOn.class);
            Set<FilterOn> ipv6FilterOnSet = ipFilterOnSet;
            final int dscpFilter = 0;
            FlowSizeFilter flowSizeFilter = null;
            FlowInterfaceFilter interfaceFilter = null;
            DeviceSerial deviceFilter = null;
            TcpFlagsFilter tcpFlagsFilter = null;
            AsnSourceDestinationFilter asnSourceDestinationFilter = null;
            Ipv4AddressFilter nextHopIpv4Filter = null;
            Ipv6AddressFilter nextHopIpv6Filter = null;
            Ipv6FlowLabelFilter ipv6FlowLabelFilter = null;
            MacAddressSourceDestinationFilter macAddressSourceDestinationFilter = null;
            VlanSourceDestinationFilter vlanSourceDestinationFilter = null;
            CountrySourceDestinationFilter countryFilter = null;
            NbarApplicationFilter nbarApplicationFilter = null;
            SsrcFilter ssrcFilter = null;
            NFLongThresholdFilter packetLossCountFilter = null;
            NFLongThresholdFilter lossEventCountFilter = null;
            NFLongThresholdFilter jitterMeanFilter = null;
            NFLongThresholdFilter jitterMaxFilter = null;
            NFLongThresholdFilter jitterMinFilter = null;
            NFLongThresholdFilter rttFilter = null;
            NFLongThresholdFilter meanMediaBitRateFilter = null;
            DataRecordFilter netFlowEntryFilter = null;
            // For example, two IPv4 ranges and one IPv6 range give two entries: an IPv4 entry
            // whose source string holds both IPv4 ranges separated by a space, and an IPv6 entry
            // holding the single IPv6 range.
            if (sourceIpv4String.length() > 0 || sourceIpv6String.length() > 0) {
                // The same filterOnSet instance, holding only IP, is passed to both the IPv4 and
                // the IPv6 entry.
                filterOnSet.add(FilterOn.IP);
                final SourceDestinationMatchType ipSourceDestinationMatchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
                if (sourceIpv4String.length() > 0) {
                    // Each entry is restricted to one IP version, so IPv4 ranges never match IPv6
                    // flows and the reverse.
                    final IpVersionMatchType ipVersionMatchType = IpVersionMatchType.IPv4;
                    ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(ipSourceDestinationMatchType, sourceIpv4String.toString(), destIpv4String);
                    final NFDisplayFilterSettingsEntry filterEntry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(isEditable, filterEntryAction, ipVersionMatchType, colorMappingId, filterOnSet, ipFilterOnSet, ipv6FilterOnSet, protocolApplicationFilterEntryList, ipv4Filter, ipv6Filter, dscpFilter, flowSizeFilter, interfaceFilter, deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter, nextHopIpv4Filter, nextHopIpv6Filter, ipv6FlowLabelFilter, macAddressSourceDestinationFilter, vlanSourceDestinationFilter, countryFilter, nbarApplicationFilter, ssrcFilter, packetLossCountFilter, lossEventCountFilter, jitterMeanFilter, jitterMaxFilter, jitterMinFilter, rttFilter, meanMediaBitRateFilter, netFlowEntryFilter);
                    filterEntries.add(filterEntry);
                }
                if (sourceIpv6String.length() > 0) {
                    final IpVersionMatchType ipVersionMatchType = IpVersionMatchType.IPv6;
                    ipv6Filter = Ipv6AddressSourceDestinationFilter.newInstance(ipSourceDestinationMatchType, sourceIpv6String.toString(), destIpv6String);
                    final NFDisplayFilterSettingsEntry filterEntry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(isEditable, filterEntryAction, ipVersionMatchType, colorMappingId, filterOnSet, ipFilterOnSet, ipv6FilterOnSet, protocolApplicationFilterEntryList, ipv4Filter, ipv6Filter, dscpFilter, flowSizeFilter, interfaceFilter, deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter, nextHopIpv4Filter, nextHopIpv6Filter, ipv6FlowLabelFilter, macAddressSourceDestinationFilter, vlanSourceDestinationFilter, countryFilter, nbarApplicationFilter, ssrcFilter, packetLossCountFilter, lossEventCountFilter, jitterMeanFilter, jitterMaxFilter, jitterMinFilter, rttFilter, meanMediaBitRateFilter, netFlowEntryFilter);
                    filterEntries.add(filterEntry);
                }
            }
        }
        // The result is editable and has a random UUID and no colour mappings, as in the
        // five-tuple builder.
        return NFDisplayFilter.newInstance(filterName, UUID.randomUUID(), filterEntries, colorMappingDefinitions, isEditable);
    }
    
    /**
     * Convenience overload: wraps one range in a singleton collection and reuses the collection
     * builder, giving at most one entry.
     */
    public static NFDisplayFilter createIpAddressEditableFilter(final String filterName, final IpAddressRange ipRange) {
        ValidationUtils.checkNull(filterName);
        ValidationUtils.checkNull(ipRange);
        return createIpAddressEditableFilter(filterName, Collections.singleton(ipRange));
    }
    
    /**
     * Convenience overload: turns one address into a range with
     * IpAddressRange.newIpAddressInstance before delegating, so the result has one entry of that
     * address's version.
     */
    public static NFDisplayFilter createIpAddressEditableFilter(final String filterName, final IpAddress ipAddress) {
        ValidationUtils.checkNull(filterName);
        ValidationUtils.checkNull(ipAddress);
        return createIpAddressEditableFilter(filterName, Collections.singleton(IpAddressRange.newIpAddressInstance(ipAddress)));
    }
    
    /**
     * Looks a filter up by name and turns EntryDoesNotExistException into a null return, so
     * callers test for null instead of catching. Only the repository is checked with
     * ValidationUtils.checkNull; the name goes to getEntry unchanged. Exceptions other than
     * EntryDoesNotExistException still reach the caller.
     */
    public static NFDisplayFilter getDisplayFilterOrNull(final NFDisplayFilterRepository repository, final String filterName) {
        ValidationUtils.checkNull(repository);
        try {
            return repository.getEntry(filterName);
        }
        catch (final EntryDoesNotExistException e) {
            return null;
        }
    }
}
