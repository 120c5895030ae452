/*
 * Models one entry of a flow display filter: an action, an IP-version mode, an inherited colour
 * mapping id, a set of FilterOn flags marking which criteria are active, and one optional
 * criterion object per criterion kind. Every public factory funnels into the private all-fields
 * constructor, which validates the required values, rebuilds the three flag sets and runs each
 * criterion through its type's newInstance or copy before storing it. setIpVersionMatchType keeps
 * the flag sets in line with the mode by moving IP, next-hop and flow-label flags between
 * filterOnSet and two side sets. The static getEntryString turns an entry into readable text,
 * resolving names through a protocol repository and a device cache, while equals and hashCode
 * compare the stored fields.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mutable holder: every setter writes its field directly and the flag-set getters hand out the
 * live EnumSets, so callers that share an entry across threads must coordinate access themselves.
 * The colour mapping id and the isEditable contract come from the superclass, since this class
 * declares neither a colour field nor the original isEditable.
 */
@NotThreadSafe
public class NFDisplayFilterSettingsEntry extends NFDisplayFilterEntry implements Serializable {
    /**
     * Shared log sink used only by getEntryString, to report protocol/application entries or
     * devices that its lookups cannot find.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These defaults matter only for entries made by the no-argument constructor; the all-fields
     * constructor rejects a null action or mode and overwrites both, and setFilterEntryAction
     * screens its argument before storing it.
     */
    private FilterEntryAction filterEntryAction = FilterEntryAction.SHOW;
    /**
     * Starting in IPv4 means getIpFilter and getNextHopIpFilter return the IPv4 variants, and the
     * first setIpVersionMatchType call compares against IPv4.
     */
    private IpVersionMatchType ipVersionMatchType = IpVersionMatchType.IPv4;

    /**
     * Flags of the criteria currently in force. getEntryString renders a criterion only when its
     * flag is in this set and, for all but DSCP, its criterion object is non-null. The constructor
     * always replaces it with a fresh EnumSet built from the argument.
     */
    private Set<FilterOn> filterOnSet = EnumSet.noneOf(FilterOn.class);
    // If IP filters are selected, then set of filters have to be separated for these filters as it depends on IP version
    private Set<FilterOn> ipFilterOnSet = EnumSet.noneOf(FilterOn.class);
    /**
     * Holds FilterOn.IPV6_FLOW_LABEL while the mode is IPv4, keeping the flag out of filterOnSet
     * without losing it; setIpVersionMatchType moves it back into filterOnSet on any change to a
     * mode other than IPv4.
     */
    private Set<FilterOn> ipv6FilterOnSet = EnumSet.noneOf(FilterOn.class);

    // Only one attribute of 2 below is valid.
    private UUID protocolApplicationFilter = null;
    /**
     * The setters keep the two exclusive by nulling the other field, and the private constructor
     * throws IllegalArgumentException when both arrive non-null. The list is stored by reference,
     * not rebuilt, and is compared in equals but left out of hashCode.
     */
    private List<ProtocolApplicationEntry> protocolApplicationFilterEntryList;
    /**
     * Both address criteria are kept at once; getIpFilter picks one by ipVersionMatchType, so
     * switching the mode changes which one is rendered without discarding the other.
     */
    private Ipv4AddressSourceDestinationFilter ipv4Filter = null;
    private Ipv6AddressSourceDestinationFilter ipv6Filter = null;
    /**
     * Used as an index into Dscp.values() when rendering; a negative value renders as an empty
     * DSCP clause, and neither the setter nor the constructor checks the range.
     */
    private int dscpValue = 0;
    private FlowSizeFilter flowSizeFilter = null;
    /**
     * Carries a device serial, an interface name and a direction; getEntryString resolves the
     * serial to a device name through the supplied cache.
     */
    private FlowInterfaceFilter interfaceFilter = null;
    /**
     * A plain device serial kept apart from the interface criterion; getEntryString never renders
     * it, but equals and hashCode include it.
     */
    private DeviceSerial deviceFilter = null;
    private TcpFlagsFilter tcpFlagsFilter = null;
    private AsnSourceDestinationFilter asnSourceDestinationFilter = null;
    private Ipv4AddressFilter nextHopIpv4Filter = null;
    private Ipv6AddressFilter nextHopIpv6Filter = null;
    /**
     * Kept in every mode; its FilterOn flag is the one setIpVersionMatchType parks in
     * ipv6FilterOnSet while the mode is IPv4.
     */
    private Ipv6FlowLabelFilter ipv6FlowLabelFilter = null;
    private MacAddressSourceDestinationFilter macAddressSourceDestinationFilter = null;
    private VlanSourceDestinationFilter vlanSourceDestinationFilter = null;
    private CountrySourceDestinationFilter countrySourceDestinationFilter = null;
    private NbarApplicationFilter nbarApplicationFilter = null;
    private SsrcFilter ssrcFilter = null;
    /**
     * The seven threshold criteria share one type and are told apart only by the field holding
     * them and the FilterOn flag enabling them; getEntryString renders each without a label of its
     * own.
     */
    private NFLongThresholdFilter packetLossCountFilter = null;
    private NFLongThresholdFilter lossEventCountFilter = null;
    private NFLongThresholdFilter jitterMeanFilter = null;
    private NFLongThresholdFilter jitterMaxFilter = null;
    private NFLongThresholdFilter jitterMinFilter = null;
    private NFLongThresholdFilter rttFilter = null;
    private NFLongThresholdFilter meanMediaBitRateFilter = null;

    /**
     * Stored through copy() by the constructor but as given by setDataRecordFilter; getEntryString
     * never renders it, yet it takes part in equals and hashCode.
     */
    private DataRecordFilter dataRecordFilter = null;

    /**
     * Null after every constructor; only setFilters fills it, and the copying factories pass the
     * source's list to setFilters, so source and copy share one list object. equals compares it,
     * hashCode does not.
     */
    private List<Filter> filters = null;

    /**
     * Final, so editability is fixed at construction: the no-argument constructor sets true, the
     * all-fields constructor takes the caller's flag, and newEditableInstance is how a read-only
     * entry yields an editable one.
     */
    private final boolean editable;

    /**
     * Builds an editable entry with every field at its declared default: SHOW, IPv4, empty flag
     * sets, DSCP 0 and no criteria.
     */
    private NFDisplayFilterSettingsEntry() {
        editable = true;
    }

    /**
     * Single path through which every factory except the blank one builds an entry. It rejects a
     * null action, mode or flag set and a UUID given together with an entry list, then builds
     * fresh flag sets and fresh criterion objects before the bulk assignment, so the caller's sets
     * are never stored directly.
     */
    private NFDisplayFilterSettingsEntry(boolean isEditable, FilterEntryAction filterEntryAction,
            IpVersionMatchType ipVersionMatchType, byte colorMappingId, Set<FilterOn> filterOnSet,
            Set<FilterOn> ipFilterOnSet, Set<FilterOn> ipv6FilterOnSet,
            UUID protocolApplicationFilter, List<ProtocolApplicationEntry> protocolApplicationFilterEntryList,
            Ipv4AddressSourceDestinationFilter ipv4Filter, Ipv6AddressSourceDestinationFilter ipv6Filter, int dscpValue,
            FlowSizeFilter flowSizeFilter, FlowInterfaceFilter interfaceFilter, DeviceSerial deviceFilter, TcpFlagsFilter tcpFlagsFilter,
            AsnSourceDestinationFilter asnSourceDestinationFilter, Ipv4AddressFilter nextHopIpv4Filter,
            Ipv6AddressFilter nextHopIpv6Filter, Ipv6FlowLabelFilter ipv6FlowLabelFilter,
            MacAddressSourceDestinationFilter macAddressSourceDestinationFilter,
            VlanSourceDestinationFilter vlanSourceDestinationFilter, CountrySourceDestinationFilter countryFilter,
            NbarApplicationFilter nbarApplicationFilter, SsrcFilter ssrcFilter, NFLongThresholdFilter packetLossCountFilter,
            NFLongThresholdFilter lossEventCountFilter, NFLongThresholdFilter jitterMeanFilter, NFLongThresholdFilter jitterMaxFilter,
            NFLongThresholdFilter jitterMinFilter, NFLongThresholdFilter rttFilter, NFLongThresholdFilter meanMediaBitRateFilter,
            DataRecordFilter dataRecordFilter) {
        // Only these three values and the UUID/list pairing are checked; every criterion may be
        // null, which means that criterion is absent.
        if (filterEntryAction == null) {
            throw new IllegalArgumentException("filterEntryAction is null");
        }
        if (ipVersionMatchType == null) {
            throw new IllegalArgumentException("ipVersionMatchType is null");
        }
        if (filterOnSet == null) {
            throw new IllegalArgumentException("filterOnSet is null");
        }
        // newFixedColorMappingInstance and newInstance pass null for the list and
        // newCustomProtocolInstance passes null for the UUID, so only the copying factories
        // forward both fields, and the setters keep at most one of them non-null.
        if (protocolApplicationFilter != null && protocolApplicationFilterEntryList != null) {
            throw new IllegalArgumentException(
                    "Both protocolApplicationFilter and protocolApplicationFilterEntryList cannot be non-null");
        }

        this.ipVersionMatchType = ipVersionMatchType;
        // The colour mapping id goes through the inherited setter, because this class declares no
        // field for it.
        this.setColorMappingId(colorMappingId);

        Set<FilterOn> filterOnSetCopy;

        // EnumSet.copyOf on a plain Collection throws IllegalArgumentException when the collection
        // is empty, so an empty argument is handled with noneOf instead.
        if (filterOnSet != null && !filterOnSet.isEmpty()) {
            filterOnSetCopy = EnumSet.copyOf(filterOnSet);
        } else {
            filterOnSetCopy = EnumSet.noneOf(FilterOn.class);
        }

        // Unlike filterOnSet, the two side sets may be passed as null and then start empty; addAll
        // into a new EnumSet also avoids the empty-collection case of copyOf.
        Set<FilterOn> ipFilterOnSetCopy = EnumSet.noneOf(FilterOn.class);
        if (ipFilterOnSet != null) {
            ipFilterOnSetCopy.addAll(ipFilterOnSet);
        }

        Set<FilterOn> ipv6FilterOnSetCopy = EnumSet.noneOf(FilterOn.class);
        if (ipv6FilterOnSet != null) {
            ipv6FilterOnSetCopy.addAll(ipv6FilterOnSet);
        }

        // Each criterion below follows the same pattern: null stays null, otherwise the field
        // receives the result of that type's newInstance(arg) instead of arg itself being
        // assigned.
        Ipv4AddressSourceDestinationFilter ipv4FilterCopy = null;
        if (ipv4Filter != null) {
            ipv4FilterCopy = Ipv4AddressSourceDestinationFilter.newInstance(ipv4Filter);
        }

        Ipv6AddressSourceDestinationFilter ipv6FilterCopy = null;
        if (ipv6Filter != null) {
            ipv6FilterCopy = Ipv6AddressSourceDestinationFilter.newInstance(ipv6Filter);
        }

        FlowSizeFilter flowSizeFilterCopy = null;
        if (flowSizeFilter != null) {
            flowSizeFilterCopy = FlowSizeFilter.newInstance(flowSizeFilter);
        }

        FlowInterfaceFilter flowInterfaceFilterCopy = null;
        if (interfaceFilter != null) {
            flowInterfaceFilterCopy = FlowInterfaceFilter.newInstance(interfaceFilter);
        }

        TcpFlagsFilter tcpFlagsFilterCopy = null;
        if (tcpFlagsFilter != null) {
            tcpFlagsFilterCopy = TcpFlagsFilter.newInstance(tcpFlagsFilter);
        }

        AsnSourceDestinationFilter asnSourceDestinationFilterCopy = null;
        if (asnSourceDestinationFilter != null) {
            asnSourceDestinationFilterCopy = AsnSourceDestinationFilter.newInstance(asnSourceDestinationFilter);
        }

        Ipv4AddressFilter nextHopIpv4FilterCopy = null;
        if (nextHopIpv4Filter != null) {
            nextHopIpv4FilterCopy = Ipv4AddressFilter.newInstance(nextHopIpv4Filter);
        }

        Ipv6AddressFilter nextHopIpv6FilterCopy = null;
        if (nextHopIpv6Filter != null) {
            nextHopIpv6FilterCopy = Ipv6AddressFilter.newInstance(nextHopIpv6Filter);
        }

        Ipv6FlowLabelFilter ipv6FlowLabelFilterCopy = null;
        if (ipv6FlowLabelFilter != null) {
            ipv6FlowLabelFilterCopy = Ipv6FlowLabelFilter.newInstance(ipv6FlowLabelFilter);
        }

        MacAddressSourceDestinationFilter macAddressSourceDestinationFilterCopy = null;
        if (macAddressSourceDestinationFilter != null) {
            macAddressSourceDestinationFilterCopy = MacAddressSourceDestinationFilter
                    .newInstance(macAddressSourceDestinationFilter);
        }

        VlanSourceDestinationFilter vlanSourceDestinationFilterCopy = null;
        if (vlanSourceDestinationFilter != null) {
            vlanSourceDestinationFilterCopy = VlanSourceDestinationFilter.newInstance(vlanSourceDestinationFilter);
        }

        CountrySourceDestinationFilter countrySourceDestinationFilterCopy = null;
        if (countryFilter != null) {
            countrySourceDestinationFilterCopy = CountrySourceDestinationFilter.newInstance(countryFilter);
        }

        NbarApplicationFilter nbarApplicationFilterCopy = null;
        if (nbarApplicationFilter != null) {
            nbarApplicationFilterCopy = NbarApplicationFilter.newInstance(nbarApplicationFilter);
        }

        SsrcFilter ssrcFilterCopy = null;
        if (ssrcFilter != null) {
            ssrcFilterCopy = SsrcFilter.newInstance(ssrcFilter);
        }

        // All seven threshold criteria go through the same NFLongThresholdFilter.newInstance
        // factory, one null test each.
        NFLongThresholdFilter packetLossCountFilterCopy = null;
        if (packetLossCountFilter != null) {
            packetLossCountFilterCopy = NFLongThresholdFilter.newInstance(packetLossCountFilter);
        }

        NFLongThresholdFilter lossEventCountFilterCopy = null;
        if  (lossEventCountFilter != null) {
            lossEventCountFilterCopy = NFLongThresholdFilter.newInstance(lossEventCountFilter);
        }

        NFLongThresholdFilter jitterMeanFilterCopy = null;
        if (jitterMeanFilter != null) {
            jitterMeanFilterCopy = NFLongThresholdFilter.newInstance(jitterMeanFilter);
        }

        NFLongThresholdFilter jitterMaxFilterCopy = null;
        if  (jitterMaxFilter != null) {
            jitterMaxFilterCopy = NFLongThresholdFilter.newInstance(jitterMaxFilter);
        }

        NFLongThresholdFilter jitterMinFilterCopy = null;
        if  (jitterMinFilter != null) {
            jitterMinFilterCopy = NFLongThresholdFilter.newInstance(jitterMinFilter);
        }

        NFLongThresholdFilter rttFilterCopy = null;
        if  (rttFilter != null) {
            rttFilterCopy = NFLongThresholdFilter.newInstance(rttFilter);
        }

        NFLongThresholdFilter meanMediaBitRateFilterCopy = null;
        if  (meanMediaBitRateFilter != null) {
            meanMediaBitRateFilterCopy = NFLongThresholdFilter.newInstance(meanMediaBitRateFilter);
        }

        // DataRecordFilter is rebuilt through its own instance copy() method instead of a static
        // factory.
        DataRecordFilter dataRecordFilterCopy = null;
        if (dataRecordFilter != null) {
            dataRecordFilterCopy = dataRecordFilter.copy();
        }

        // Initialize
        this.editable = isEditable;
        // Fields are assigned only after every rebuild above has returned, so an exception from
        // any newInstance or copy call leaves no half-filled criteria behind in a reachable
        // object.
        this.filterEntryAction = filterEntryAction;
        this.filterOnSet = filterOnSetCopy;
        this.ipFilterOnSet = ipFilterOnSetCopy;
        this.ipv6FilterOnSet = ipv6FilterOnSetCopy;
        // The UUID, the protocol entry list and the device serial are assigned as passed; only the
        // flag sets and the criterion objects went through the rebuilding above.
        this.protocolApplicationFilter = protocolApplicationFilter;
        this.protocolApplicationFilterEntryList = protocolApplicationFilterEntryList;
        this.ipv4Filter = ipv4FilterCopy;
        this.ipv6Filter = ipv6FilterCopy;
        this.dscpValue = dscpValue;
        this.flowSizeFilter = flowSizeFilterCopy;
        this.interfaceFilter = flowInterfaceFilterCopy;
        this.deviceFilter = deviceFilter;
        this.tcpFlagsFilter = tcpFlagsFilterCopy;
        this.asnSourceDestinationFilter = asnSourceDestinationFilterCopy;
        this.nextHopIpv4Filter = nextHopIpv4FilterCopy;
        this.nextHopIpv6Filter = nextHopIpv6FilterCopy;
        this.ipv6FlowLabelFilter = ipv6FlowLabelFilterCopy;
        this.macAddressSourceDestinationFilter = macAddressSourceDestinationFilterCopy;
        this.vlanSourceDestinationFilter = vlanSourceDestinationFilterCopy;
        this.countrySourceDestinationFilter = countrySourceDestinationFilterCopy;
        this.nbarApplicationFilter = nbarApplicationFilterCopy;
        this.ssrcFilter = ssrcFilterCopy;
        this.packetLossCountFilter = packetLossCountFilterCopy;
        this.lossEventCountFilter = lossEventCountFilterCopy;
        this.jitterMeanFilter = jitterMeanFilterCopy;
        this.jitterMaxFilter = jitterMaxFilterCopy;
        this.jitterMinFilter = jitterMinFilterCopy;
        this.rttFilter = rttFilterCopy;
        this.meanMediaBitRateFilter = meanMediaBitRateFilterCopy;
        this.dataRecordFilter = dataRecordFilterCopy;
    }

    /**
     * Blank editable entry; see the no-argument constructor for its defaults.
     */
    public static NFDisplayFilterSettingsEntry newInstance() {
        return new NFDisplayFilterSettingsEntry();
    }

    /**
     * Same as the full newInstance except that the colour mapping id is forced to 0 and the
     * protocol/application criterion can only be a UUID, never an entry list.
     */
    public static NFDisplayFilterSettingsEntry newFixedColorMappingInstance(
            boolean isEditable,
            FilterEntryAction filterEntryAction, IpVersionMatchType ipVersionMatchType,
            Set<FilterOn> filterOnSet, Set<FilterOn> ipFilterOnSet, Set<FilterOn> ipv6FilterOnSet,
            UUID protocolApplicationFilter,
            Ipv4AddressSourceDestinationFilter ipv4Filter, Ipv6AddressSourceDestinationFilter ipv6Filter, int dscpValue,
            FlowSizeFilter flowSizeFilter, FlowInterfaceFilter interfaceFilter, DeviceSerial deviceFilter, TcpFlagsFilter tcpFlagsFilter,
            AsnSourceDestinationFilter asnSourceDestinationFilter, Ipv4AddressFilter nextHopIpv4Filter,
            Ipv6AddressFilter nextHopIpv6Filter, Ipv6FlowLabelFilter ipv6FlowLabelFilter,
            MacAddressSourceDestinationFilter macAddressSourceDestinationFilter,
            VlanSourceDestinationFilter vlanSourceDestinationFilter, CountrySourceDestinationFilter countryFilter,
            NbarApplicationFilter nbarApplication, SsrcFilter ssrcFilter, NFLongThresholdFilter packetLossCountFilter,
            NFLongThresholdFilter lossEventCountFilter, NFLongThresholdFilter jitterMeanFilter,
            NFLongThresholdFilter jitterMaxFilter, NFLongThresholdFilter jitterMinFilter,
            NFLongThresholdFilter rttFilter, NFLongThresholdFilter meanMediaBitRateFilter,
            DataRecordFilter dataRecordFilter) {
        return new NFDisplayFilterSettingsEntry(isEditable, filterEntryAction, ipVersionMatchType, (byte) 0,
                filterOnSet, ipFilterOnSet, ipv6FilterOnSet, protocolApplicationFilter,null,
                ipv4Filter, ipv6Filter, dscpValue,
                flowSizeFilter, interfaceFilter, deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter,
                nextHopIpv4Filter, nextHopIpv6Filter, ipv6FlowLabelFilter,
                macAddressSourceDestinationFilter, vlanSourceDestinationFilter, countryFilter, nbarApplication, ssrcFilter,
                packetLossCountFilter, lossEventCountFilter, jitterMeanFilter, jitterMaxFilter, jitterMinFilter, rttFilter, meanMediaBitRateFilter,
                dataRecordFilter);
    }

    /**
     * Full factory taking a colour mapping id and a protocol/application UUID; the entry list is
     * always null here, so list-based protocol criteria go through newCustomProtocolInstance
     * instead.
     */
    public static NFDisplayFilterSettingsEntry newInstance(boolean isEditable,
            FilterEntryAction filterEntryAction, IpVersionMatchType ipVersionMatchType, byte colorMappingId,
            Set<FilterOn> filterOnSet, Set<FilterOn> ipFilterOnSet, Set<FilterOn> ipv6FilterOnSet,
            UUID protocolApplicationFilter,
            Ipv4AddressSourceDestinationFilter ipv4Filter, Ipv6AddressSourceDestinationFilter ipv6Filter, int dscpValue,
            FlowSizeFilter flowSizeFilter, FlowInterfaceFilter interfaceFilter, DeviceSerial deviceFilter, TcpFlagsFilter tcpFlagsFilter,
            AsnSourceDestinationFilter asnSourceDestinationFilter, Ipv4AddressFilter nextHopIpv4Filter,
            Ipv6AddressFilter nextHopIpv6Filter, Ipv6FlowLabelFilter ipv6FlowLabelFilter,
            MacAddressSourceDestinationFilter macAddressSourceDestinationFilter,
            VlanSourceDestinationFilter vlanSourceDestinationFilter, CountrySourceDestinationFilter countryFilter,
            NbarApplicationFilter nbarApplicationFilter, SsrcFilter ssrcFilter,
            NFLongThresholdFilter packetLossCountFilter, NFLongThresholdFilter lossEventCountFilter,
            NFLongThresholdFilter jitterMeanFilter, NFLongThresholdFilter jitterMaxFilter,
            NFLongThresholdFilter jitterMinFilter, NFLongThresholdFilter rttFilter,
            NFLongThresholdFilter meanMediaBitRateFilter, DataRecordFilter dataRecordFilter) {
        return new NFDisplayFilterSettingsEntry(isEditable, filterEntryAction, ipVersionMatchType, colorMappingId,
                filterOnSet, ipFilterOnSet, ipv6FilterOnSet, protocolApplicationFilter, null,
                ipv4Filter, ipv6Filter, dscpValue,
                flowSizeFilter, interfaceFilter, deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter,
                nextHopIpv4Filter, nextHopIpv6Filter, ipv6FlowLabelFilter,
                macAddressSourceDestinationFilter, vlanSourceDestinationFilter, countryFilter, nbarApplicationFilter, ssrcFilter,
                packetLossCountFilter, lossEventCountFilter, jitterMeanFilter, jitterMaxFilter, jitterMinFilter, rttFilter, meanMediaBitRateFilter,
                dataRecordFilter);
    }

    /**
     * Counterpart of newInstance for a list of protocol/application entries: the UUID is passed as
     * null, so the constructor's exclusivity check cannot fail here.
     */
    public static NFDisplayFilterSettingsEntry newCustomProtocolInstance(boolean isEditable, FilterEntryAction filterEntryAction,
            IpVersionMatchType ipVersionMatchType, byte colorMappingId, Set<FilterOn> filterOnSet,
            Set<FilterOn> ipFilterOnSet, Set<FilterOn> ipv6FilterOnSet,
            List<ProtocolApplicationEntry> protocolApplicationFilterEntryList,
            Ipv4AddressSourceDestinationFilter ipv4Filter, Ipv6AddressSourceDestinationFilter ipv6Filter,
            int dscpValue, FlowSizeFilter flowSizeFilter, FlowInterfaceFilter interfaceFilter,
            DeviceSerial deviceFilter, TcpFlagsFilter tcpFlagsFilter,
            AsnSourceDestinationFilter asnSourceDestinationFilter, Ipv4AddressFilter nextHopIpv4Filter,
            Ipv6AddressFilter nextHopIpv6Filter, Ipv6FlowLabelFilter ipv6FlowLabelFilter,
            MacAddressSourceDestinationFilter macAddressSourceDestinationFilter,
            VlanSourceDestinationFilter vlanSourceDestinationFilter, CountrySourceDestinationFilter countryFilter,
            NbarApplicationFilter nbarApplicationFilter, SsrcFilter ssrcFilter,
            NFLongThresholdFilter packetLossCountFilter, NFLongThresholdFilter lossEventCountFilter,
            NFLongThresholdFilter jitterMeanFilter,
            NFLongThresholdFilter jitterMaxFilter, NFLongThresholdFilter jitterMinFilter,
            NFLongThresholdFilter rttFilter, NFLongThresholdFilter meanMediaBitRateFilter,
            DataRecordFilter dataRecordFilter) {
        return new NFDisplayFilterSettingsEntry(isEditable, filterEntryAction, ipVersionMatchType,
                colorMappingId, filterOnSet, ipFilterOnSet, ipv6FilterOnSet, null,
                protocolApplicationFilterEntryList, ipv4Filter, ipv6Filter, dscpValue, flowSizeFilter,
                interfaceFilter, deviceFilter, tcpFlagsFilter, asnSourceDestinationFilter, nextHopIpv4Filter,
                nextHopIpv6Filter, ipv6FlowLabelFilter, macAddressSourceDestinationFilter,
                vlanSourceDestinationFilter, countryFilter, nbarApplicationFilter, ssrcFilter, packetLossCountFilter, lossEventCountFilter,
                jitterMeanFilter, jitterMaxFilter, jitterMinFilter, rttFilter, meanMediaBitRateFilter, dataRecordFilter);
    }

    /**
     * Copy factory that keeps the source's editable flag. Every field goes through the private
     * constructor, so flag sets and criteria are rebuilt, while the protocol entry list, the
     * device serial and the filters list are shared with the source.
     */
    public static NFDisplayFilterSettingsEntry newInstance(NFDisplayFilterSettingsEntry displayFilterEntry) {
        NFDisplayFilterSettingsEntry entry =  new NFDisplayFilterSettingsEntry(
                displayFilterEntry.isEditable(), displayFilterEntry.getFilterEntryAction(),
                displayFilterEntry.getIpVersionMatchType(), displayFilterEntry.getColorMappingId(),
                displayFilterEntry.getFilterOnSet(), displayFilterEntry.getIpFilterOnSet(),
                displayFilterEntry.getIpv6FilterOnSet(),
                displayFilterEntry.getProtocolApplicationFilter(),
                displayFilterEntry.getProtocolApplicationFilterEntryList(), displayFilterEntry.getIpv4Filter(),
                displayFilterEntry.getIpv6Filter(), displayFilterEntry.getDscpValue(),
                displayFilterEntry.getFlowSizeFilter(), displayFilterEntry.getInterfaceFilter(),
                displayFilterEntry.getDeviceFilter(), displayFilterEntry.getTcpFlagsFilter(),
                displayFilterEntry.getAsnSourceDestinationFilter(),
                displayFilterEntry.getNextHopIpv4Filter(), displayFilterEntry.getNextHopIpv6Filter(),
                displayFilterEntry.getIpv6FlowLabelFilter(), displayFilterEntry.getMacAddressFilter(),
                displayFilterEntry.getVlanFilter(), displayFilterEntry.getCountryFilter(),
                displayFilterEntry.getNbarApplicationFilter(), displayFilterEntry.getSsrcFilter(),
                displayFilterEntry.getPacketLossCountFilter(), displayFilterEntry.getLossEventCountFilter(),
                displayFilterEntry.getJitterMeanFilter(), displayFilterEntry.getJitterMaxFilter(), displayFilterEntry.getJitterMinFilter(),
                displayFilterEntry.getRoundTripTimeFilter(), displayFilterEntry.getMeanMediaBitRateFilter(),
                displayFilterEntry.getDataRecordFilter());
        // filters is not a constructor parameter, so it is attached afterwards; without this line
        // the copy would hold a null filters list and would not equal a source whose list is set.
        entry.setFilters(displayFilterEntry.getFilters());
        return entry;
    }

   /**
    * Takes as input an entry, possibly non-editable, and creates an editable entry by copying
    * its fields into the new entry
    */
   public static NFDisplayFilterSettingsEntry newEditableInstance(NFDisplayFilterSettingsEntry displayFilterEntry) {
       // Body matches newInstance(NFDisplayFilterSettingsEntry) except that the first argument is
       // true, so the result differs from its source only in editability and, when the source is
       // read-only, compares unequal to it.
       NFDisplayFilterSettingsEntry nfDisplayFilterSettingsEntry =  new NFDisplayFilterSettingsEntry(
               true, displayFilterEntry.getFilterEntryAction(),
               displayFilterEntry.getIpVersionMatchType(), displayFilterEntry.getColorMappingId(),
               displayFilterEntry.getFilterOnSet(), displayFilterEntry.getIpFilterOnSet(),
               displayFilterEntry.getIpv6FilterOnSet(),
               displayFilterEntry.getProtocolApplicationFilter(),
               displayFilterEntry.getProtocolApplicationFilterEntryList(), displayFilterEntry.getIpv4Filter(),
               displayFilterEntry.getIpv6Filter(), displayFilterEntry.getDscpValue(),
               displayFilterEntry.getFlowSizeFilter(), displayFilterEntry.getInterfaceFilter(),
               displayFilterEntry.getDeviceFilter(), displayFilterEntry.getTcpFlagsFilter(),
               displayFilterEntry.getAsnSourceDestinationFilter(),
               displayFilterEntry.getNextHopIpv4Filter(), displayFilterEntry.getNextHopIpv6Filter(),
               displayFilterEntry.getIpv6FlowLabelFilter(), displayFilterEntry.getMacAddressFilter(),
               displayFilterEntry.getVlanFilter(), displayFilterEntry.getCountryFilter(),
               displayFilterEntry.getNbarApplicationFilter(), displayFilterEntry.getSsrcFilter(),
               displayFilterEntry.getPacketLossCountFilter(), displayFilterEntry.getLossEventCountFilter(),
               displayFilterEntry.getJitterMeanFilter(), displayFilterEntry.getJitterMaxFilter(), displayFilterEntry.getJitterMinFilter(),
               displayFilterEntry.getRoundTripTimeFilter(), displayFilterEntry.getMeanMediaBitRateFilter(),
               displayFilterEntry.getDataRecordFilter());
       // Shares the source's filters list, exactly as the plain copy factory does.
       nfDisplayFilterSettingsEntry.setFilters(displayFilterEntry.getFilters());
       return nfDisplayFilterSettingsEntry;
   }

    public DataRecordFilter getDataRecordFilter() {
        return dataRecordFilter;
    }

    /**
     * Stores the argument as given, unlike the constructor, which stores dataRecordFilter.copy().
     */
    public void setDataRecordFilter(DataRecordFilter dataRecordFilter) {
        this.dataRecordFilter = dataRecordFilter;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Stores the list reference as given; nothing in this class copies it.
     */
    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public int getDscpValue() {
        return dscpValue;
    }

    /**
     * No range check here; getEntryString indexes Dscp.values() with this value whenever
     * FilterOn.DSCP is in filterOnSet.
     */
    public void setDscpValue(int dscpValue) {
        this.dscpValue = dscpValue;
    }

    public FilterEntryAction getFilterEntryAction() {
        return filterEntryAction;
    }

    /**
     * The action is passed to ValidationUtils.checkNull before assignment; getEntryString and
     * equals call methods on this field without a null test of their own.
     */
    public void setFilterEntryAction(FilterEntryAction filterEntryAction) {
        ValidationUtils.checkNull(filterEntryAction);
        this.filterEntryAction = filterEntryAction;
    }

    public IpVersionMatchType getIpVersionMatchType() {
        return ipVersionMatchType;
    }

    /**
     * Changes the mode and moves flags so filterOnSet lists only criteria that apply in the new
     * mode. From IPv4 with {IP, DSCP} to IPv4_AND_IPv6: IP moves into ipFilterOnSet, leaving
     * {DSCP}, and the IPv6 side set is merged back. Then to IPv6: ipFilterOnSet is merged back,
     * giving {IP, DSCP}, with both side sets empty. Then to IPv4 with IPV6_FLOW_LABEL set: that
     * flag is parked in ipv6FilterOnSet.
     */
    public void setIpVersionMatchType(IpVersionMatchType ipVersionMatchType) {
        ValidationUtils.checkNull(ipVersionMatchType);
        // Setting the current mode again moves no flags at all.
        if (!this.ipVersionMatchType.equals(ipVersionMatchType)) {
            // In the combined mode getIpFilter and getNextHopIpFilter return null, and only these
            // two flags are parked in ipFilterOnSet.
            if (ipVersionMatchType.equals(IpVersionMatchType.IPv4_AND_IPv6)) {
                if (this.getFilterOnSet().contains(FilterOn.IP)) {
                    this.getIpFilterOnSet().add(FilterOn.IP);
                    this.getFilterOnSet().remove(FilterOn.IP);
                }
                if (this.getFilterOnSet().contains(FilterOn.NEXT_HOP_IP)) {
                    this.getIpFilterOnSet().add(FilterOn.NEXT_HOP_IP);
                    this.getFilterOnSet().remove(FilterOn.NEXT_HOP_IP);
                }
            } else {
                // Any mode other than the combined one restores the parked IP flags; an EnumSet
                // holds each flag once, so a flag present in both sets simply stays.
                this.getFilterOnSet().addAll(this.getIpFilterOnSet());
                this.getIpFilterOnSet().clear();
            }
            // Only IPv4 parks the flow-label flag; IPv6 and the combined mode restore it from
            // ipv6FilterOnSet.
            if (ipVersionMatchType.equals(IpVersionMatchType.IPv4)) {
                if (this.getFilterOnSet().contains(FilterOn.IPV6_FLOW_LABEL)) {
                    this.getIpv6FilterOnSet().add(FilterOn.IPV6_FLOW_LABEL);
                    this.getFilterOnSet().remove(FilterOn.IPV6_FLOW_LABEL);
                }
            } else {
                this.getFilterOnSet().addAll(this.getIpv6FilterOnSet());
                this.getIpv6FilterOnSet().clear();
            }
        }

        // Assigned last, after the flag moves that compared against the old mode.
        this.ipVersionMatchType = ipVersionMatchType;
    }

    /**
     * Returns the live set, not a copy, so adding or removing flags through it changes this entry
     * directly; setIpVersionMatchType relies on exactly that.
     */
    public Set<FilterOn> getFilterOnSet() {
        return filterOnSet;
    }

    /**
     * Also the live set; flags held here are invisible to getEntryString, which reads only
     * filterOnSet.
     */
    public Set<FilterOn> getIpFilterOnSet() {
        return ipFilterOnSet;
    }

    public Set<FilterOn> getIpv6FilterOnSet() {
        return ipv6FilterOnSet;
    }

    public FlowSizeFilter getFlowSizeFilter() {
        return flowSizeFilter;
    }

    public void setFlowSizeFilter(FlowSizeFilter flowSizeFilter) {
        this.flowSizeFilter = flowSizeFilter;
    }

    public FlowInterfaceFilter getInterfaceFilter() {
        return interfaceFilter;
    }

    public void setInterfaceFilter(FlowInterfaceFilter interfaceFilter) {
        this.interfaceFilter = interfaceFilter;
    }

    public DeviceSerial getDeviceFilter() {
        return deviceFilter;
    }

    /**
     * Stores the serial as given; getEntryString never shows it.
     */
    public void setDeviceFilter(DeviceSerial deviceSerial) {
        this.deviceFilter = deviceSerial;
    }

    /**
     * Chooses the address criterion for the current mode; for IPv4_AND_IPv6 or any other value it
     * returns null, which makes getEntryString skip the IP clause even when FilterOn.IP is set.
     */
    public SourceDestinationMatchingFilter<IpAddressRange> getIpFilter() {
        switch (ipVersionMatchType) {
            case IPv4: return ipv4Filter;
            case IPv6: return ipv6Filter;
            default: return null;
        }
    }

    public Ipv4AddressSourceDestinationFilter getIpv4Filter() {
        return ipv4Filter;
    }

    public Ipv6AddressSourceDestinationFilter getIpv6Filter() {
        return ipv6Filter;
    }

    public void setIpv4Filter(Ipv4AddressSourceDestinationFilter ipv4Filter) {
        this.ipv4Filter = ipv4Filter;
    }

    public void setIpv6Filter(Ipv6AddressSourceDestinationFilter ipv6Filter) {
        this.ipv6Filter = ipv6Filter;
    }

    public UUID getProtocolApplicationFilter() {
        return protocolApplicationFilter;
    }

    /**
     * Setting the UUID always discards the entry list, keeping at most one protocol/application
     * form; passing null clears both.
     */
    public void setProtocolApplicationFilter(UUID protocolApplicationFilter) {
        this.protocolApplicationFilter = protocolApplicationFilter;
        protocolApplicationFilterEntryList = null;
    }

    public List<ProtocolApplicationEntry> getProtocolApplicationFilterEntryList() {
        return protocolApplicationFilterEntryList;
    }

    /**
     * Mirror of setProtocolApplicationFilter: the list replaces the UUID and is stored by
     * reference.
     */
    public void setProtocolApplicationFilterEntryList(List<ProtocolApplicationEntry> protocolApplicationFilterEntryList) {
        this.protocolApplicationFilterEntryList = protocolApplicationFilterEntryList;
        protocolApplicationFilter = null;
    }

    public TcpFlagsFilter getTcpFlagsFilter() {
        return tcpFlagsFilter;
    }

    public void setTcpFlagsFilter(TcpFlagsFilter tcpFlagsFilter) {
        this.tcpFlagsFilter = tcpFlagsFilter;
    }

    public AsnSourceDestinationFilter getAsnSourceDestinationFilter() {
        return asnSourceDestinationFilter;
    }

    public void setAsnSourceDestinationFilter(AsnSourceDestinationFilter asnSourceDestinationFilter) {
        this.asnSourceDestinationFilter = asnSourceDestinationFilter;
    }

    /**
     * Same mode-based choice as getIpFilter, applied to the next-hop criteria; null in the
     * combined mode.
     */
    public ValuesFilter<IpAddressRange> getNextHopIpFilter() {
        switch (ipVersionMatchType) {
            case IPv4: return nextHopIpv4Filter;
            case IPv6: return nextHopIpv6Filter;
            default: return null;
        }
    }

    public Ipv4AddressFilter getNextHopIpv4Filter() {
        return nextHopIpv4Filter;
    }

    public Ipv6AddressFilter getNextHopIpv6Filter() {
        return nextHopIpv6Filter;
    }

    public void setNextHopIpv4Filter(Ipv4AddressFilter nextHopIpv4Filter) {
        this.nextHopIpv4Filter = nextHopIpv4Filter;
    }

    public void setNextHopIpv6Filter(Ipv6AddressFilter nextHopIpv6Filter) {
        this.nextHopIpv6Filter = nextHopIpv6Filter;
    }

    public Ipv6FlowLabelFilter getIpv6FlowLabelFilter() {
        return ipv6FlowLabelFilter;
    }

    public void setIpv6FlowLabelFilter(Ipv6FlowLabelFilter ipv6FlowLabelFilter) {
        this.ipv6FlowLabelFilter = ipv6FlowLabelFilter;
    }

    public MacAddressSourceDestinationFilter getMacAddressFilter() {
        return macAddressSourceDestinationFilter;
    }

    public void setMacAddressFilter(MacAddressSourceDestinationFilter macAddressSourceDestinationFilter) {
        this.macAddressSourceDestinationFilter = macAddressSourceDestinationFilter;
    }

    public VlanSourceDestinationFilter getVlanFilter() {
        return vlanSourceDestinationFilter;
    }

    public void setVlanFilter(VlanSourceDestinationFilter vlanSourceDestinationFilter) {
        this.vlanSourceDestinationFilter = vlanSourceDestinationFilter;
    }

    public CountrySourceDestinationFilter getCountryFilter() {
        return countrySourceDestinationFilter;
    }

    public void setCountryFilter(CountrySourceDestinationFilter countrySourceDestinationFilter) {
        this.countrySourceDestinationFilter = countrySourceDestinationFilter;
    }

    public NbarApplicationFilter getNbarApplicationFilter() {
        return nbarApplicationFilter;
    }

    public void setNbarApplicationFilter(NbarApplicationFilter nbarApplicationFilter) {
        this.nbarApplicationFilter = nbarApplicationFilter;
    }

    public SsrcFilter getSsrcFilter() {
        return ssrcFilter;
    }

    public void setSsrcFilter(SsrcFilter ssrcFilter) {
        this.ssrcFilter = ssrcFilter;
    }

    public NFLongThresholdFilter getPacketLossCountFilter() {
        return packetLossCountFilter;
    }

    public void setPacketLossCountFilter(NFLongThresholdFilter packetLossCountFilter) {
        this.packetLossCountFilter = packetLossCountFilter;
    }

    public NFLongThresholdFilter getLossEventCountFilter() {
        return lossEventCountFilter;
    }

    public void setLossEventCountFilter(NFLongThresholdFilter lossEventCountFilter) {
        this.lossEventCountFilter = lossEventCountFilter;
    }

    public NFLongThresholdFilter getJitterMeanFilter() {
        return jitterMeanFilter;
    }

    public void setJitterMeanFilter(NFLongThresholdFilter jitterFilter) {
        this.jitterMeanFilter = jitterFilter;
    }

    public NFLongThresholdFilter getJitterMaxFilter() {
        return jitterMaxFilter;
    }

    public void setJitterMaxFilter(NFLongThresholdFilter jitterMaxFilter) {
        this.jitterMaxFilter = jitterMaxFilter;
    }

    public NFLongThresholdFilter getJitterMinFilter() {
        return jitterMinFilter;
    }

    public void setJitterMinFilter(NFLongThresholdFilter jitterMinFilter) {
        this.jitterMinFilter = jitterMinFilter;
    }

    public NFLongThresholdFilter getRoundTripTimeFilter() {
        return rttFilter;
    }

    /**
     * Writes the field read by getRoundTripTimeFilter; the getter and setter use different name
     * forms.
     */
    public void setRttFilter(NFLongThresholdFilter rttFilter) {
        this.rttFilter = rttFilter;
    }

    public NFLongThresholdFilter getMeanMediaBitRateFilter() {
        return meanMediaBitRateFilter;
    }

    public void setMeanMediaBitRateFilter(NFLongThresholdFilter meanMediaBitRateFilter) {
        this.meanMediaBitRateFilter = meanMediaBitRateFilter;
    }

    /**
     * Builds display text: optional colour label in brackets, the action, an IP-version label when
     * needed, then one parenthesised clause per active criterion in a fixed order, joined by AND.
     * The entry and both lookup services are required. Example for an IPv4 entry with flags {IP,
     * DSCP} and no colour: the action name, then " (" with the IPv4 address text and ")", then "
     * AND (DSCP=" with the DSCP name and ")".
     */
    public static String getEntryString(NFDisplayFilterSettingsEntry entry, ColorMappingDefinition colorMappingDefinition,
            ProtocolApplicationRepository protocolApplicationRepository, DeviceInterfaceResolverCache deviceInterfaceResolverCache) {
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }
        if (protocolApplicationRepository == null) {
            throw new IllegalArgumentException("protocolApplicationRepository is null");
        }
        if (deviceInterfaceResolverCache == null) {
            throw new IllegalArgumentException("deviceInterfaceResolverCache is null");
        }

        StringBuilder result = new StringBuilder();
        // A null colour mapping just omits the bracketed label; it is the only argument allowed to
        // be null.
        if (colorMappingDefinition != null) {
            result.append("[").append(colorMappingDefinition.getLabel()).append("] ");
        }
        result.append(entry.getFilterEntryAction().getDisplayName());

        // A single-version mode shows its label only when the IP flag is absent, since the IP
        // clause otherwise carries a v4 or v6 suffix; the combined mode always shows its label.
        if (entry.getIpVersionMatchType().equals(IpVersionMatchType.IPv4_AND_IPv6)) {
            result.append(" ").append(IpVersionMatchType.IPv4_AND_IPv6.getDisplayName());
        } else if (entry.getIpVersionMatchType().equals(IpVersionMatchType.IPv4)
                && !entry.getFilterOnSet().contains(FilterOn.IP)) {
            result.append(" ").append(IpVersionMatchType.IPv4.getDisplayName());
        } else if (entry.getIpVersionMatchType().equals(IpVersionMatchType.IPv6)
                && !entry.getFilterOnSet().contains(FilterOn.IP)) {
            result.append(" ").append(IpVersionMatchType.IPv6.getDisplayName());
        }

        // Turns true once any clause is written, so each later clause opens with " AND (" instead
        // of " ("; a flow-size clause after a DSCP clause therefore reads " AND (...)".
        boolean previousFilterAttribute = false;
        // Protocol/application filter
        if (entry.getFilterOnSet().contains(FilterOn.PROTOCOL_APPLICATION)
                && (entry.getProtocolApplicationFilter() != null
                        || entry.getProtocolApplicationFilterEntryList() != null)) {
            previousFilterAttribute = true;
            // EntryDoesNotExistException from either branch is caught below, so a missing
            // protocol/application entry never aborts the whole string.
            try {
                if (entry.getProtocolApplicationFilter() != null) {
                    // The chained appends run left to right, so " (Prot/App=" is already in the
                    // buffer when getEntryName runs; if that lookup throws, the catch adds only
                    // ")", giving " (Prot/App=)".
                    result.append(" (Prot/App=")
                            .append(protocolApplicationRepository.getEntryName(entry.getProtocolApplicationFilter()))
                            .append(")");
                } else {
                    // Only L4ProtocolPortsEntry items are rendered, each as its own "
                    // (Prot/App=...)" group with no AND between them; other entry types are
                    // skipped, and previousFilterAttribute stays true even when nothing was
                    // written.
                    for (ProtocolApplicationEntry protEntry : entry.getProtocolApplicationFilterEntryList()) {
                        if (protEntry instanceof L4ProtocolPortsEntry) {
                            L4ProtocolPortsEntry l4ProtEntry = (L4ProtocolPortsEntry) protEntry;
                            result.append(" (Prot/App=")
                                    .append(NFDisplayFilterParsers.getEntryString(l4ProtEntry)).append(")");
                        }
                    }
                }
            } catch (EntryDoesNotExistException ednee) {
                // Logs the UUID field and closes the parenthesis opened before the failed lookup.
                LOGGER.error("Cannot find " + entry.getProtocolApplicationFilter());
                result.append(")");
            }
        }

        // Source/destination IP filter
        if (entry.getFilterOnSet().contains(FilterOn.IP) && entry.getIpFilter() != null) {
            // The same opener choice is repeated for every clause that follows.
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            String filterLabel;
            // In IPv6 mode the label is FilterOn.IP's display name plus "v6". The unsuffixed
            // default applies to other modes, but getIpFilter returns null for the combined mode,
            // so the clause is already skipped there.
            switch (entry.getIpVersionMatchType()) {
                case IPv4:
                    filterLabel = FilterOn.IP.getDisplayName() + "v4";
                    break;
                case IPv6:
                    filterLabel = FilterOn.IP.getDisplayName() + "v6";
                    break;
                default:
                    filterLabel = FilterOn.IP.getDisplayName();
                    break;
            }
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getIpFilter())).append(")");
            previousFilterAttribute = true;
        }

        // Dscp
        if (entry.getFilterOnSet().contains(FilterOn.DSCP)) { // Initialized in the model entry
            // DSCP is rendered whenever its flag is set; there is no criterion object to test,
            // only the int field.
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            result.append("DSCP=");
            // A negative value leaves the clause as "DSCP=" with no name.
            if (entry.getDscpValue() >= 0) {
                result.append(Dscp.values().get(entry.getDscpValue()).getDisplayName());
            }
            result.append(")");
            previousFilterAttribute = true;
        }

        // Flow interface filter
        if (entry.getFilterOnSet().contains(FilterOn.INTERFACE) && entry.getInterfaceFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            // If interface == Null0, filter is pointing to the Output interface
            if (entry.getInterfaceFilter().getInterfaceName().equals("Null0")) {
                result.append(NFFlowInterface.OUTPUT.getDisplayName());
            } else {
                // Maps the stored direction onto flow-interface names; a direction outside these
                // three cases adds nothing before " Interface".
                switch (entry.getInterfaceFilter().getInterfaceFilterDirection()) {
                    case INPUT:
                        result.append(NFFlowInterface.INPUT.getDisplayName());
                        break;
                    case OUTPUT:
                        result.append(NFFlowInterface.OUTPUT.getDisplayName());
                        break;
                    case INPUT_OR_OUTPUT:
                        result.append(NFFlowInterface.INPUT.getDisplayName()).append(" OR ")
                                .append(NFFlowInterface.OUTPUT.getDisplayName());
                        break;
                }
            }

            result.append(" Interface");
            result.append("=");
            // The serial is resolved through the cache; when the device is unknown a warning is
            // logged and nothing follows "=", not even the interface name.
            try {
                NFFilteringDeviceInfo deviceInfo = deviceInterfaceResolverCache.getEntry(entry.getInterfaceFilter().getDeviceSerial());
                result.append(deviceInfo.getName()).append(" | ").append(entry.getInterfaceFilter().getInterfaceName());
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("Cannot get information for device " + entry.getInterfaceFilter().getDeviceSerial());
            }

            // The interface criterion yields two groups, the interface and then the flow
            // direction: INPUT renders as "(<input> Interface=<device> | <name>) AND (<ingress>
            // Flows)", and INPUT_OR_OUTPUT lists both directions joined by AND. For Null0 the
            // first group always names the output side while this second group still follows the
            // stored direction.
            result.append(") AND (");
            switch (entry.getInterfaceFilter().getInterfaceFilterDirection()) {
                case INPUT:
                    result.append(NFDataDirection.INGRESS.getDisplayName());
                    break;
                case OUTPUT:
                    result.append(NFDataDirection.EGRESS.getDisplayName());
                    break;
                case INPUT_OR_OUTPUT:
                    result.append(NFDataDirection.INGRESS.getDisplayName()).append(" AND ")
                            .append(NFDataDirection.EGRESS.getDisplayName());
                    break;
            }
            result.append(" Flows)");
            previousFilterAttribute = true;
        }

        // Flow size filter
        if (entry.getFilterOnSet().contains(FilterOn.FLOW_SIZE) && entry.getFlowSizeFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            // Flow-size text comes from FlowSizeFilter's own static formatter rather than from
            // NFDisplayFilterParsers.
            result.append(FlowSizeFilter.getEntryString(entry.getFlowSizeFilter())).append(")");
            previousFilterAttribute = true;
        }

        // TCP flags filter
        if (entry.getFilterOnSet().contains(FilterOn.TCP_FLAGS) && entry.getTcpFlagsFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            // TCP flags are formatted without a label argument; the parser supplies the whole
            // clause text.
            result.append(NFDisplayFilterParsers.getEntryString(entry.getTcpFlagsFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // ASN source/destination filter
        if (entry.getFilterOnSet().contains(FilterOn.ASN) && entry.getAsnSourceDestinationFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            // ASN and the later source/destination and value criteria pass their FilterOn display
            // name as the label.
            result.append(NFDisplayFilterParsers.getEntryString(
                    FilterOn.ASN.getDisplayName(), entry.getAsnSourceDestinationFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Next hop IP filter
        if (entry.getFilterOnSet().contains(FilterOn.NEXT_HOP_IP) && entry.getNextHopIpFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            // Labels follow the same v4/v6 rule as the IP clause, and getNextHopIpFilter returns
            // null in the combined mode, so the clause is then left out.
            String filterLabel;
            switch (entry.getIpVersionMatchType()) {
                case IPv4:
                    filterLabel = FilterOn.NEXT_HOP_IP.getDisplayName() + "v4";
                    break;
                case IPv6:
                    filterLabel = FilterOn.NEXT_HOP_IP.getDisplayName() + "v6";
                    break;
                default:
                    filterLabel = FilterOn.NEXT_HOP_IP.getDisplayName();
                    break;
            }
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getNextHopIpFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Ipv6 flow label filter
        if (entry.getFilterOnSet().contains(FilterOn.IPV6_FLOW_LABEL) && entry.getIpv6FlowLabelFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            String filterLabel = FilterOn.IPV6_FLOW_LABEL.getDisplayName();
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getIpv6FlowLabelFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // MAC address filter
        if (entry.getFilterOnSet().contains(FilterOn.MAC_ADDRESS) && entry.getMacAddressFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            String filterLabel = FilterOn.MAC_ADDRESS.getDisplayName();
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getMacAddressFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Vlan id filter
        if (entry.getFilterOnSet().contains(FilterOn.VLAN_ID) && entry.getVlanFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            String filterLabel = FilterOn.VLAN_ID.getDisplayName();
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getVlanFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Country filter
        if (entry.getFilterOnSet().contains(FilterOn.COUNTRY) && entry.getCountryFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            String filterLabel = FilterOn.COUNTRY.getDisplayName();
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getCountryFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // NBAR, like the clauses around it, passes its FilterOn display name as the label to the
        // shared parser formatter.
        if (entry.getFilterOnSet().contains(FilterOn.NBAR_APPLICATION) && entry.getNbarApplicationFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            String filterLabel = FilterOn.NBAR_APPLICATION.getDisplayName();
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getNbarApplicationFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // SSRC
        if (entry.getFilterOnSet().contains(FilterOn.SSRC) && entry.getSsrcFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }
            String filterLabel = FilterOn.SSRC.getDisplayName();
            result.append(NFDisplayFilterParsers.getEntryString(filterLabel, entry.getSsrcFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Packet Loss Count
        if (entry.getFilterOnSet().contains(FilterOn.PACKET_LOSS_COUNT) && entry.getPacketLossCountFilter() != null) {
            // Threshold criteria are formatted without a label; the parser's text stands alone
            // inside the parentheses, and the same holds for the five threshold clauses after this
            // one.
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            result.append(NFDisplayFilterParsers.getEntryString(entry.getPacketLossCountFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Loss Event Count
        if (entry.getFilterOnSet().contains(FilterOn.LOSS_EVENT_COUNT) && entry.getLossEventCountFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            result.append(NFDisplayFilterParsers.getEntryString(entry.getLossEventCountFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Jitter Mean
        if (entry.getFilterOnSet().contains(FilterOn.JITTER_MEAN) && entry.getJitterMeanFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            result.append(NFDisplayFilterParsers.getEntryString(entry.getJitterMeanFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Jitter Max
        if (entry.getFilterOnSet().contains(FilterOn.JITTER_MAX) && entry.getJitterMaxFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            result.append(NFDisplayFilterParsers.getEntryString(entry.getJitterMaxFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Jitter Min
        if (entry.getFilterOnSet().contains(FilterOn.JITTER_MIN) && entry.getJitterMinFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            result.append(NFDisplayFilterParsers.getEntryString(entry.getJitterMinFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Round Trip Time
        if (entry.getFilterOnSet().contains(FilterOn.ROUND_TRIP_TIME) && entry.getRoundTripTimeFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            result.append(NFDisplayFilterParsers.getEntryString(entry.getRoundTripTimeFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // Mean Media Bit Rate
        if (entry.getFilterOnSet().contains(FilterOn.MEAN_MEDIA_BIT_RATE) && entry.getMeanMediaBitRateFilter() != null) {
            if (previousFilterAttribute) {
                result.append(" AND (");
            } else {
                result.append(" (");
            }

            result.append(NFDisplayFilterParsers.getEntryString(entry.getMeanMediaBitRateFilter()));
            result.append(")");
            previousFilterAttribute = true;
        }

        // With no active criteria the result is just the optional colour label, the action name
        // and, where chosen above, the version label.
        return result.toString();
    }

    /**
     * Returns the final flag fixed at construction.
     */
    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so an instance of any subclass never equals an instance
        // of this class. The cast makes the call resolve to the typed overload below rather than
        // back to this method.
        if (obj != null && this.getClass().equals(obj.getClass())) {
            return this.equals((NFDisplayFilterSettingsEntry) obj);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds each field as 97 * hash + fieldHash starting from 7, with int overflow wrapping;
        // the first step gives 97 * 7 + actionHash = 679 + actionHash. It uses only fields that
        // equals also compares, leaving out the protocol entry list and the filters list, so
        // entries differing only there get the same hash.
        int hash = 7;
        hash = 97 * hash + (this.filterEntryAction != null ? this.filterEntryAction.hashCode() : 0);
        hash = 97 * hash + this.getColorMappingId();
        hash = 97 * hash + (this.filterOnSet != null ? this.filterOnSet.hashCode() : 0);
        hash = 97 * hash + (this.ipFilterOnSet != null ? this.ipFilterOnSet.hashCode() : 0);
        hash = 97 * hash + (this.ipv6FilterOnSet != null ? this.ipv6FilterOnSet.hashCode() : 0);
        hash = 97 * hash + (this.ipVersionMatchType != null ? this.ipVersionMatchType.hashCode() : 0);
        hash = 97 * hash + (this.protocolApplicationFilter != null ? this.protocolApplicationFilter.hashCode() : 0);
        hash = 97 * hash + (this.ipv4Filter != null ? this.ipv4Filter.hashCode() : 0);
        hash = 97 * hash + (this.ipv6Filter != null ? this.ipv6Filter.hashCode() : 0);
        hash = 97 * hash + this.dscpValue;
        hash = 97 * hash + (this.flowSizeFilter != null ? this.flowSizeFilter.hashCode() : 0);
        hash = 97 * hash + (this.interfaceFilter != null ? this.interfaceFilter.hashCode() : 0);
        hash = 97 * hash + (this.deviceFilter != null ? this.deviceFilter.hashCode() : 0);
        hash = 97 * hash + (this.tcpFlagsFilter != null ? this.tcpFlagsFilter.hashCode() : 0);
        hash = 97 * hash + (this.asnSourceDestinationFilter != null
                ? this.asnSourceDestinationFilter.hashCode() : 0);
        hash = 97 * hash + (this.nextHopIpv4Filter != null ? this.nextHopIpv4Filter.hashCode() : 0);
        hash = 97 * hash + (this.nextHopIpv6Filter != null ? this.nextHopIpv6Filter.hashCode() : 0);
        hash = 97 * hash + (this.ipv6FlowLabelFilter != null ? this.ipv6FlowLabelFilter.hashCode() : 0);
        hash = 97 * hash + (this.macAddressSourceDestinationFilter != null
                ? this.macAddressSourceDestinationFilter.hashCode() : 0);
        hash = 97 * hash + (this.vlanSourceDestinationFilter != null
                ? this.vlanSourceDestinationFilter.hashCode() : 0);
        hash = 97 * hash + (this.countrySourceDestinationFilter != null
                ? this.countrySourceDestinationFilter.hashCode() : 0);
        hash = 97 * hash + (this.nbarApplicationFilter != null ? this.nbarApplicationFilter.hashCode() : 0);
        hash = 97 * hash + (this.ssrcFilter != null ? this.ssrcFilter.hashCode() : 0);
        hash = 97 * hash + (this.packetLossCountFilter != null ? this.packetLossCountFilter.hashCode() : 0);
        hash = 97 * hash + (this.lossEventCountFilter != null ? this.lossEventCountFilter.hashCode() : 0);
        hash = 97 * hash + (this.jitterMeanFilter != null ? this.jitterMeanFilter.hashCode() : 0);
        hash = 97 * hash + (this.jitterMaxFilter != null ? this.jitterMaxFilter.hashCode() : 0);
        hash = 97 * hash + (this.jitterMinFilter != null ? this.jitterMinFilter.hashCode() : 0);
        hash = 97 * hash + (this.rttFilter != null ? this.rttFilter.hashCode() : 0);
        hash = 97 * hash + (this.meanMediaBitRateFilter != null ? this.meanMediaBitRateFilter.hashCode() : 0);
        // Editability is hashed too, so an editable copy of a read-only entry usually hashes
        // differently from it.
        hash = 97 * hash + (this.editable ? 1 : 0);
        hash = 97 * hash + (this.dataRecordFilter == null ? 0 : this.dataRecordFilter.hashCode());
        return hash;
    }

    /**
     * Typed comparison behind equals(Object): returns false at the first differing field, in the
     * order below, and true only when every field, editability included, matches.
     */
    public boolean equals(NFDisplayFilterSettingsEntry entry) {
        if (entry != null) {
            // Filter entry action
            if (!this.filterEntryAction.equals(entry.getFilterEntryAction())) {
                return false;
            }
            // IP version matching type
            if (!this.ipVersionMatchType.equals(entry.getIpVersionMatchType())) {
                return false;
            }
            // Color mapping ID
            if (this.getColorMappingId() != entry.getColorMappingId()) {
                return false;
            }
            // FilterOn set
            if (this.filterOnSet.size() != entry.getFilterOnSet().size()) {
                return false;
            }
            // Equal sizes plus one-way containment amount to set equality; the two side sets get
            // the same check, so entries whose flags are parked in different sets compare unequal.
            for (FilterOn filterOn : this.filterOnSet) {
                if (!entry.getFilterOnSet().contains(filterOn)) {
                    return false;
                }
            }
            if (this.ipFilterOnSet.size() != entry.getIpFilterOnSet().size()) {
                return false;
            }
            for (FilterOn filterOn : this.ipFilterOnSet) {
                if (!entry.getIpFilterOnSet().contains(filterOn)) {
                    return false;
                }
            }
            if (this.ipv6FilterOnSet.size() != entry.getIpv6FilterOnSet().size()) {
                return false;
            }
            for (FilterOn filterOn : this.ipv6FilterOnSet) {
                if (!entry.getIpv6FilterOnSet().contains(filterOn)) {
                    return false;
                }
            }
            // Protocol/application
            if ((protocolApplicationFilter == null && entry.getProtocolApplicationFilter() != null)
                    || (protocolApplicationFilter != null && entry.getProtocolApplicationFilter() == null)
                    || (entry.getProtocolApplicationFilter() != null
                            && !protocolApplicationFilter.equals(entry.getProtocolApplicationFilter()))) {
                // Null-safe UUID comparison: both null passes, exactly one null fails, otherwise
                // UUID.equals decides.
                return false;
            }
            // Objects.equals falls through to List.equals, so the same entries in a different
            // order compare unequal.
            if (!Objects.equals(protocolApplicationFilterEntryList, entry.getProtocolApplicationFilterEntryList())) {
                return false;
            }
            // Ipv4 Filter
            if ((ipv4Filter == null && entry.getIpv4Filter() != null)
                    || (ipv4Filter != null && entry.getIpv4Filter() == null)
                    || (ipv4Filter != null && !ipv4Filter.equals(entry.getIpv4Filter()))) {
                return false;
            }
            // Ipv6 Filter
            if ((ipv6Filter == null && entry.getIpv6Filter() != null)
                    || (ipv6Filter != null && entry.getIpv6Filter() == null)
                    || (ipv6Filter != null && !ipv6Filter.equals(entry.getIpv6Filter()))) {
                return false;
            }
            // Flow size filter
            if ((flowSizeFilter == null && entry.getFlowSizeFilter() != null)
                    || (flowSizeFilter != null && entry.getFlowSizeFilter() == null)
                    || (flowSizeFilter != null && !flowSizeFilter.equals(entry.getFlowSizeFilter()))) {
                return false;
            }
            // Flow interface filter
            if ((interfaceFilter == null && entry.getInterfaceFilter() != null)
                    || (interfaceFilter != null && entry.getInterfaceFilter() == null)
                    || (interfaceFilter != null && !interfaceFilter.equals(entry.getInterfaceFilter()))) {
                return false;
            }
            // DeviceSerial filter
            if (!Objects.equals(deviceFilter, entry.getDeviceFilter())) {
                return false;
            }
            // TCP flags filter
            if ((tcpFlagsFilter == null && entry.getTcpFlagsFilter() != null)
                    || (tcpFlagsFilter != null && entry.getTcpFlagsFilter() == null)
                    || (tcpFlagsFilter != null && !tcpFlagsFilter.equals(entry.getTcpFlagsFilter()))) {
                return false;
            }
            // ASN source/destination filter
            if ((asnSourceDestinationFilter == null && entry.getAsnSourceDestinationFilter() != null)
                    || (asnSourceDestinationFilter != null && entry.getAsnSourceDestinationFilter() == null)
                    || (asnSourceDestinationFilter != null
                            && !asnSourceDestinationFilter.equals(entry.getAsnSourceDestinationFilter()))) {
                return false;
            }
            // Next hop IPv4 filter
            if ((nextHopIpv4Filter == null && entry.getNextHopIpv4Filter() != null)
                    || (nextHopIpv4Filter != null && entry.getNextHopIpv4Filter() == null)
                    || (nextHopIpv4Filter != null && !nextHopIpv4Filter.equals(entry.getNextHopIpv4Filter()))) {
                return false;
            }
            // Next hop IPv6 filter
            if ((nextHopIpv6Filter == null && entry.getNextHopIpv6Filter() != null)
                    || (nextHopIpv6Filter != null && entry.getNextHopIpv6Filter() == null)
                    || (nextHopIpv6Filter != null && !nextHopIpv6Filter.equals(entry.getNextHopIpv6Filter()))) {
                return false;
            }
            // IPv6 flow label filtr
            if ((ipv6FlowLabelFilter == null && entry.getIpv6FlowLabelFilter() != null)
                    || (ipv6FlowLabelFilter != null && entry.getIpv6FlowLabelFilter() == null)
                    || (ipv6FlowLabelFilter != null && !ipv6FlowLabelFilter.equals(entry.getIpv6FlowLabelFilter()))) {
                return false;
            }
            // MAC address filter
            if ((macAddressSourceDestinationFilter == null && entry.getMacAddressFilter() != null)
                    || (macAddressSourceDestinationFilter != null && entry.getMacAddressFilter() == null)
                    || (macAddressSourceDestinationFilter != null
                            && !macAddressSourceDestinationFilter.equals(entry.getMacAddressFilter()))) {
                return false;
            }
            // VLAN ID filter
            if ((vlanSourceDestinationFilter == null && entry.getVlanFilter() != null)
                    || (vlanSourceDestinationFilter != null && entry.getVlanFilter() == null)
                    || (vlanSourceDestinationFilter != null
                            && !vlanSourceDestinationFilter.equals(entry.getVlanFilter()))) {
                return false;
            }
            // Country filter
            if ((countrySourceDestinationFilter == null && entry.getCountryFilter() != null)
                    || (countrySourceDestinationFilter != null && entry.getCountryFilter() == null)
                    || (countrySourceDestinationFilter != null
                            && !countrySourceDestinationFilter.equals(entry.getCountryFilter()))) {
                return false;
            }
            // NBAR application filter
            if (!Objects.equals(nbarApplicationFilter, entry.getNbarApplicationFilter())) {
                return false;
            }
            // SSRC filter
            if (!Objects.equals(ssrcFilter, entry.getSsrcFilter())) {
                return false;
            }
            // Packet Loss Count filter
            if (!Objects.equals(packetLossCountFilter, entry.getPacketLossCountFilter())) {
                return false;
            }
            // Loss Event filter
            if (!Objects.equals(lossEventCountFilter, entry.getLossEventCountFilter())) {
                return false;
            }
            // Jitter Mean filter
            if (!Objects.equals(jitterMeanFilter, entry.getJitterMeanFilter())) {
                return false;
            }
            // Jitter Max filter
            if (!Objects.equals(jitterMaxFilter, entry.getJitterMaxFilter())) {
                return false;
            }
            // Jitter Min filter
            if (!Objects.equals(jitterMinFilter, entry.getJitterMinFilter())) {
                return false;
            }
            // RTT filter
            if (!Objects.equals(rttFilter, entry.getRoundTripTimeFilter())) {
                return false;
            }
            // Mean Media Bit Rate filter
            if (!Objects.equals(meanMediaBitRateFilter, entry.getMeanMediaBitRateFilter())) {
                return false;
            }
            //dataRecordFilter
            if (!Objects.equals(dataRecordFilter, entry.getDataRecordFilter())) {
                return false;
            }
            // No constructor sets filters, so a copy equals its source only because the copying
            // factories call setFilters.
            if (!Objects.equals(filters, entry.getFilters())) {
                return false;
            }
            // dscpCodepoint
            if(this.dscpValue != entry.getDscpValue()) {
               return false;
            }

            // Editable
            return (this.editable == entry.isEditable());
        }

        // A null argument is never equal.
        return false;
    }
}
