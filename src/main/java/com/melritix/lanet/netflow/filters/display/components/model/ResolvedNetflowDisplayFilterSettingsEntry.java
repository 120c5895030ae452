/*
 * Holds one read-only, checked entry of a NetFlow display filter. It has an action, an IP version
 * match type, an optional color mapping and any number of criteria, each switched on by a FilterOn
 * member of filterOnSet. Callers fill a Builder, whose add methods store a criterion and record
 * its flag, and build() hands everything to the private constructor. The constructor copies the
 * flag set, rejects flag combinations the IP version forbids, demands settings for every flag
 * present and clears the fields of criteria whose flag is absent. equalsAsFilter compares only the
 * enabled criteria, equalsColorMapping compares only the color mapping, and equals requires both
 * to match.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFDataDirectionFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Instances come only from Builder.build(), since the constructor is private. filterOnSet decides
 * which criterion fields are meaningful. For each flag in it the matching field is non-null, and
 * for each absent flag the field is null. dscpValue is the one criterion value kept whatever the
 * flags say. For example, a Builder with only addVlanFilter(v) yields filterOnSet {VLAN_ID},
 * vlanFilter v, and null in every other criterion field.
 */
@Immutable
public class ResolvedNetflowDisplayFilterSettingsEntry implements Serializable {

    /**
     * Never null: both the Builder constructor and this class's constructor reject null.
     * equalsAsFilter therefore calls equals on it without a null guard.
     */
    private final FilterEntryAction filterEntryAction;
    // Color mapping
    private final ResolvedColorMappingDefinition colorMappingDefinition;
    // General filter definition
    private final IpVersionMatchType ipVersionMatchType;
    /**
     * An unmodifiable copy of an EnumSet made in the constructor. It selects which criterion
     * fields below are set and which switch cases equalsAsFilter runs.
     */
    private final Set<FilterOn> filterOnSet;
    // Filter on device
    private final ResolvedFlowDeviceFilter deviceFilter;
    // Filter on protocol/application
    private final UUID protocolApplicationFilterUuid;
    /**
     * Set only together with protocolApplicationFilterUuid when PROTOCOL_APPLICATION is in
     * filterOnSet; otherwise both are null. The list passes through ImmutableListBuilder.freeze()
     * before it is stored.
     */
    private final List<ResolvedL4ProtocolPortsEntry> protocolApplicationFilterSettings;
    // Filter on IP address
    private final ResolvedIpAddressSourceDestinationFilter ipAddressSourceDestinationFilter;
    // Filter on DSCP
    private final int dscpValue;
    // Filter on flow size filter
    private final ResolvedFlowSizeFilter flowSizeFilter;
    // Filter on interfaces
    private final ResolvedFlowInterfaceFilter interfaceFilter;
    // Filter on TCP flags
    private final ResolvedTcpFlagsFilter tcpFlagsFilter;
    // ASN filter
    private final ResolvedAsnSourceDestinationFilter asnSourceDestinationFilter;
    // Next hop IP
    private final ResolvedNextHopIpFilter nextHopIpFilter;
    // Ipv6 flow label filter
    private final ResolvedIpv6FlowLabelFilter ipv6FlowLabelFilter;
    // Filter on MAC address
    private final ResolvedMacAddressSourceDestinationFilter macAddressFilter;
    // VLAN
    private final ResolvedVlanSourceDestinationFilter vlanFilter;
    // Country
    private final ResolvedCountryNameFilter countryFilter;
    // NBAR application
    private final ResolvedNbarApplicationFilter nbarApplicationFilter;
    // SSRC
    private final ResolvedSsrcFilter ssrcFilter;
    /**
     * Each of the seven threshold fields from here through meanMediaBitRateFilter is non-null only
     * when its own flag is present, from PACKET_LOSS_COUNT through MEAN_MEDIA_BIT_RATE.
     */
    private final ResolvedNFThresholdFilter<Long> packetLossCountFilter;
    private final ResolvedNFThresholdFilter<Long> lossEventCountFilter;
    private final ResolvedNFThresholdFilter<Long> jitterMeanFilter;
    private final ResolvedNFThresholdFilter<Long> jitterMaxFilter;
    private final ResolvedNFThresholdFilter<Long> jitterMinFilter;
    private final ResolvedNFThresholdFilter<Long> roundTripTimeFilter;
    private final ResolvedNFThresholdFilter<Long> meanMediaBitRateFilter;
    // Switched Time
    private final ResolvedNFSwitchedTimeFilter switchedTimeFilter;
    /**
     * Non-null only when DATA_DIRECTION is enabled.
     */
    private final ResolvedNFDataDirectionFilter dataDirectionFilter;
    /**
     * Non-null only when DATA_RECORD is enabled. equalsAsFilter compares it through
     * DataRecordFilter's static two-argument equals rather than Objects.equals.
     */
    private final DataRecordFilter dataRecordFilter;
    /**
     * Holds the result of CollectionUtils.toImmutableList when FILTER is enabled, else null. It is
     * assigned only in the constructor.
     */
    private List<Filter> filters;

    /**
     * Collects an entry's settings through chained add methods, each returning this. For most add
     * methods a null argument is ignored, leaving any earlier value and flag in place. A second
     * non-null call replaces the first value. No method removes a flag once it has been added.
     */
    public static class Builder {

        // General filter definition
        private final FilterEntryAction filterEntryAction;
        /**
         * Fixed at construction. With IPv4_AND_IPv6, build() rejects the IP and NEXT_HOP_IP flags;
         * with IPv4, it rejects IPV6_FLOW_LABEL.
         */
        private final IpVersionMatchType ipVersionMatchType;
        /**
         * Starts empty and gains one flag per accepted add call. build() passes this same set, and
         * the entry's constructor copies it, so add calls made after a build() do not change
         * entries already built.
         */
        private final Set<FilterOn> filterOnSet = EnumSet.noneOf(FilterOn.class);
        // Color mapping
        private ResolvedColorMappingDefinition colorMappingDefinition;
        // Filter on protocol/application
        private UUID protocolApplicationFilterUuid;
        /**
         * Holds an unmodifiable view of an ArrayList the builder copied itself, so later edits to
         * the caller's list do not reach it.
         */
        private List<ResolvedL4ProtocolPortsEntry> protocolApplicationFilterSettings;
        // Filter on IP address
        private ResolvedIpAddressSourceDestinationFilter ipAddressSourceDestinationFilter;
        // Filter on DSCP
        private int dscpValue = 0;
        // Filter on flow size filter
        private ResolvedFlowSizeFilter flowSizeFilter;
        // Filter on interfaces
        private ResolvedFlowInterfaceFilter interfaceFilter;
        // Filter on device
        private ResolvedFlowDeviceFilter deviceFilter;
        // Filter on TCP flags
        private ResolvedTcpFlagsFilter tcpFlagsFilter;
        // ASN filter
        private ResolvedAsnSourceDestinationFilter asnSourceDestinationFilter;
        // Next hop IP
        private ResolvedNextHopIpFilter nextHopIpFilter;
        // Ipv6 flow label filter
        private ResolvedIpv6FlowLabelFilter ipv6FlowLabelFilter;
        // Filter on MAC address
        private ResolvedMacAddressSourceDestinationFilter macAddressFilter;
        // VLAN
        private ResolvedVlanSourceDestinationFilter vlanFilter;
        // Country
        private ResolvedCountryNameFilter countryFilter;
        // NBAR application
        private ResolvedNbarApplicationFilter nbarApplicationFilter;
        // SSRC
        private ResolvedSsrcFilter ssrcFilter;
        private ResolvedNFThresholdFilter<Long> packetLossCountFilter;
        private ResolvedNFThresholdFilter<Long> lossEventCountFilter;
        private ResolvedNFThresholdFilter<Long> jitterMeanFilter;
        private ResolvedNFThresholdFilter<Long> jitterMaxFilter;
        private ResolvedNFThresholdFilter<Long> jitterMinFilter;
        private ResolvedNFThresholdFilter<Long> roundTripTimeFilter;
        private ResolvedNFThresholdFilter<Long> meanMediaBitRateFilter;
        // Switched Time
        private ResolvedNFSwitchedTimeFilter switchedTimeFilter;
        // Data direction
        private ResolvedNFDataDirectionFilter dataDirectionFilter;
        /**
         * Set only through addDataRecordFilter, together with the DATA_RECORD flag.
         */
        private DataRecordFilter dataRecordFilter;
        /**
         * Keeps the caller's own list reference until build(), so changes the caller makes to that
         * list before build() are seen by the entry.
         */
        private List<Filter> filters;

        /**
         * Both arguments are required up front; ValidationUtils.checkNull runs before either is
         * stored, and the entry's constructor checks them again.
         */
        public Builder(FilterEntryAction filterEntryAction, IpVersionMatchType ipVersionMatchType) {
            ValidationUtils.checkNull(filterEntryAction);
            ValidationUtils.checkNull(ipVersionMatchType);
            this.filterEntryAction = filterEntryAction;
            this.ipVersionMatchType = ipVersionMatchType;
        }

        /**
         * Color mapping has no flag and no null guard. Passing null clears any mapping set
         * earlier, unlike the criterion add methods.
         */
        public Builder addColorMapping(ResolvedColorMappingDefinition colorMappingDefinition) {
            this.colorMappingDefinition = colorMappingDefinition;
            return this;
        }

        /**
         * The UUID is stored even when the settings list is null. Without a list,
         * PROTOCOL_APPLICATION is not flagged and the constructor then drops the UUID. For
         * example, addProtocolApplicationFilter(id, null) yields an entry whose
         * getProtocolApplicationFilterUuid() is null.
         */
        public Builder addProtocolApplicationFilter(UUID protocolApplicationFilterUuid,
                List<ResolvedL4ProtocolPortsEntry> protocolApplicationFilterSettings) {
            this.protocolApplicationFilterUuid = protocolApplicationFilterUuid;
            if (protocolApplicationFilterSettings != null) {
                // Copying into a new ArrayList before wrapping detaches the stored list from the
                // caller's. The wrapper stops changes through this reference.
                this.protocolApplicationFilterSettings = Collections.unmodifiableList(new ArrayList<>(protocolApplicationFilterSettings));
                filterOnSet.add(FilterOn.PROTOCOL_APPLICATION);
            }
            return this;
        }

        /**
         * Like the criterion setters that follow, a null argument is ignored; otherwise the value
         * is stored and its flag added. Under IPv4_AND_IPv6 the IP flag set here makes build()
         * throw IllegalArgumentException.
         */
        public Builder addIpAddressFilter(ResolvedIpAddressSourceDestinationFilter ipAddressSourceDestinationFilter) {
            if (ipAddressSourceDestinationFilter != null) {
                this.ipAddressSourceDestinationFilter = ipAddressSourceDestinationFilter;
                filterOnSet.add(FilterOn.IP);
            }
            return this;
        }

        /**
         * Flags DATA_RECORD only for a non-null argument, so the constructor's missing-settings
         * check cannot fail for entries made through this builder.
         */
        public Builder addDataRecordFilter(DataRecordFilter dataRecordFilter) {
            if (dataRecordFilter != null) {
                this.dataRecordFilter = dataRecordFilter;
                filterOnSet.add(FilterOn.DATA_RECORD);
            }
            return this;

        }

        /**
         * The list itself is not copied here; only the constructor turns it into an immutable
         * list. An empty non-null list still enables FILTER.
         */
        public Builder addFilters(List<Filter> filters) {
            if (filters != null) {
                this.filters = filters;
                filterOnSet.add(FilterOn.FILTER);
            }
            return this;
        }

        /**
         * The DSCP flag is added unconditionally, even for 0. An entry built without this call
         * also holds dscpValue 0, but lacks the flag, so equalsAsFilter treats the two
         * differently. For example, addDscpFilter(0) gives filterOnSet size 1 against size 0, and
         * the size check fails.
         */
        public Builder addDscpFilter(int dscpValue) {
            this.dscpValue = dscpValue;
            filterOnSet.add(FilterOn.DSCP);
            return this;
        }

        /**
         * Same ignore-null, store-and-flag pattern, with FLOW_SIZE.
         */
        public Builder addFlowSizeFilter(ResolvedFlowSizeFilter flowSizeFilter) {
            if (flowSizeFilter != null) {
                this.flowSizeFilter = flowSizeFilter;
                filterOnSet.add(FilterOn.FLOW_SIZE);
            }
            return this;
        }

        public Builder addInterfaceFilter(ResolvedFlowInterfaceFilter interfaceFilter) {
            if (interfaceFilter != null) {
                this.interfaceFilter = interfaceFilter;
                filterOnSet.add(FilterOn.INTERFACE);
            }
            return this;
        }

        /**
         * Same pattern with DEVICE; the constructor checks DEVICE first among the criteria.
         */
        public Builder addDeviceFilter(ResolvedFlowDeviceFilter deviceFilter) {
            if (deviceFilter != null) {
                this.deviceFilter = deviceFilter;
                filterOnSet.add(FilterOn.DEVICE);
            }
            return this;
        }

        /**
         * Same pattern with TCP_FLAGS.
         */
        public Builder addTcpFlagsFilter(ResolvedTcpFlagsFilter tcpFlagsFilter) {
            if (tcpFlagsFilter != null) {
                this.tcpFlagsFilter = tcpFlagsFilter;
                filterOnSet.add(FilterOn.TCP_FLAGS);
            }
            return this;
        }

        /**
         * Same pattern with ASN.
         */
        public Builder addAsnFilter(ResolvedAsnSourceDestinationFilter asnSourceDestinationFilter) {
            if (asnSourceDestinationFilter != null) {
                this.asnSourceDestinationFilter = asnSourceDestinationFilter;
                filterOnSet.add(FilterOn.ASN);
            }
            return this;
        }

        /**
         * Under IPv4_AND_IPv6 the NEXT_HOP_IP flag set here makes build() throw, just as IP does.
         */
        public Builder addNextHopIpFilter(ResolvedNextHopIpFilter nextHopIpFilter) {
            if (nextHopIpFilter != null) {
                this.nextHopIpFilter = nextHopIpFilter;
                filterOnSet.add(FilterOn.NEXT_HOP_IP);
            }
            return this;
        }

        /**
         * Under the IPv4 match type the IPV6_FLOW_LABEL flag set here makes build() throw. IPv6
         * and IPv4_AND_IPv6 both accept it.
         */
        public Builder addIpv6FlowLabelFilter(ResolvedIpv6FlowLabelFilter ipv6FlowLabelFilter) {
            if (ipv6FlowLabelFilter != null) {
                this.ipv6FlowLabelFilter = ipv6FlowLabelFilter;
                filterOnSet.add(FilterOn.IPV6_FLOW_LABEL);
            }
            return this;
        }

        /**
         * Same pattern with MAC_ADDRESS.
         */
        public Builder addMacAddressFilter(ResolvedMacAddressSourceDestinationFilter macAddressFilter) {
            if (macAddressFilter != null) {
                this.macAddressFilter = macAddressFilter;
                filterOnSet.add(FilterOn.MAC_ADDRESS);
            }
            return this;
        }

        /**
         * The flag recorded is VLAN_ID.
         */
        public Builder addVlanFilter(ResolvedVlanSourceDestinationFilter vlanFilter) {
            if (vlanFilter != null) {
                this.vlanFilter = vlanFilter;
                filterOnSet.add(FilterOn.VLAN_ID);
            }
            return this;
        }

        /**
         * Same pattern with COUNTRY.
         */
        public Builder addCountryFilter(ResolvedCountryNameFilter countryFilter) {
            if (countryFilter != null) {
                this.countryFilter = countryFilter;
                filterOnSet.add(FilterOn.COUNTRY);
            }
            return this;
        }

        /**
         * Same pattern with NBAR_APPLICATION.
         */
        public Builder addNbarApplicationFilter(ResolvedNbarApplicationFilter nbarApplicationFilter) {
            if (nbarApplicationFilter != null) {
                this.nbarApplicationFilter = nbarApplicationFilter;
                filterOnSet.add(FilterOn.NBAR_APPLICATION);
            }
            return this;
        }

        /**
         * Same pattern with SSRC.
         */
        public Builder addSsrcFilter(ResolvedSsrcFilter ssrcFilter) {
            if (ssrcFilter != null) {
                this.ssrcFilter = ssrcFilter;
                filterOnSet.add(FilterOn.SSRC);
            }
            return this;
        }

        /**
         * The seven threshold setters from here through addMeanMediaBitRateFilter share one type
         * but each records its own flag. Passing a filter to the wrong setter is not detected
         * here.
         */
        public Builder addPacketLossCountFilter(ResolvedNFThresholdFilter<Long> packetLossCountFilter) {
            if (packetLossCountFilter != null) {
                this.packetLossCountFilter = packetLossCountFilter;
                filterOnSet.add(FilterOn.PACKET_LOSS_COUNT);
            }
            return this;
        }

        public Builder addLossEventCountFilter(ResolvedNFThresholdFilter<Long> lossEventCountFilter) {
            if (lossEventCountFilter != null) {
                this.lossEventCountFilter = lossEventCountFilter;
                filterOnSet.add(FilterOn.LOSS_EVENT_COUNT);
            }
            return this;
        }

        public Builder addJitterMeanFilter(ResolvedNFThresholdFilter<Long> jitterMeanFilter) {
            if (jitterMeanFilter != null) {
                this.jitterMeanFilter = jitterMeanFilter;
                filterOnSet.add(FilterOn.JITTER_MEAN);
            }
            return this;
        }

        public Builder addJitterMaxFilter(ResolvedNFThresholdFilter<Long> jitterMaxFilter) {
            if (jitterMaxFilter != null) {
                this.jitterMaxFilter = jitterMaxFilter;
                filterOnSet.add(FilterOn.JITTER_MAX);
            }
            return this;
        }

        public Builder addJitterMinFilter(ResolvedNFThresholdFilter<Long> jitterMinFilter) {
            if (jitterMinFilter != null) {
                this.jitterMinFilter = jitterMinFilter;
                filterOnSet.add(FilterOn.JITTER_MIN);
            }
            return this;
        }

        public Builder addRoundTripTimeFilter(ResolvedNFThresholdFilter<Long> roundTripTimeFilter) {
            if (roundTripTimeFilter != null) {
                this.roundTripTimeFilter = roundTripTimeFilter;
                filterOnSet.add(FilterOn.ROUND_TRIP_TIME);
            }
            return this;
        }

        public Builder addMeanMediaBitRateFilter(ResolvedNFThresholdFilter<Long> meanMediaBitRateFilter) {
            if (meanMediaBitRateFilter != null) {
                this.meanMediaBitRateFilter = meanMediaBitRateFilter;
                filterOnSet.add(FilterOn.MEAN_MEDIA_BIT_RATE);
            }
            return this;
        }

        /**
         * Same pattern with SWITCHED_TIME.
         */
        public Builder addSwitchedTimeFilter(ResolvedNFSwitchedTimeFilter switchedTimeFilter) {
            if (switchedTimeFilter != null) {
                this.switchedTimeFilter = switchedTimeFilter;
                filterOnSet.add(FilterOn.SWITCHED_TIME);
            }
            return this;
        }

        /**
         * Same pattern with DATA_DIRECTION.
         */
        public Builder addDataDirectionFilter(ResolvedNFDataDirectionFilter dataDirectionFilter) {
            if (dataDirectionFilter != null) {
                this.dataDirectionFilter = dataDirectionFilter;
                filterOnSet.add(FilterOn.DATA_DIRECTION);
            }
            return this;
        }

        /**
         * Each call builds a new entry from the builder's current state, so one builder can
         * produce several entries. Every flagged criterion here has a stored non-null value. The
         * only failures build() can raise for a builder-made entry are the IP version conflicts
         * checked in the constructor.
         */
        public ResolvedNetflowDisplayFilterSettingsEntry build() {
            return new ResolvedNetflowDisplayFilterSettingsEntry(filterEntryAction,
                    ipVersionMatchType, colorMappingDefinition, filterOnSet, deviceFilter, protocolApplicationFilterUuid,
                    protocolApplicationFilterSettings, ipAddressSourceDestinationFilter, dscpValue, flowSizeFilter,
                    interfaceFilter, tcpFlagsFilter, asnSourceDestinationFilter, nextHopIpFilter, ipv6FlowLabelFilter,
                    macAddressFilter, vlanFilter, countryFilter, nbarApplicationFilter, ssrcFilter, packetLossCountFilter,
                    lossEventCountFilter, jitterMeanFilter, jitterMaxFilter, jitterMinFilter, roundTripTimeFilter, meanMediaBitRateFilter,
                    switchedTimeFilter, dataDirectionFilter, dataRecordFilter, filters);
        }
    }

    /**
     * Runs every consistency check. First the three required arguments are checked, then the flag
     * set is copied, then the IP version conflicts are checked. After that, each criterion in turn
     * is accepted when flagged or nulled when not. Any failure throws IllegalArgumentException
     * before the object escapes.
     */
    private ResolvedNetflowDisplayFilterSettingsEntry(FilterEntryAction filterEntryAction,
            IpVersionMatchType ipVersionMatchType, ResolvedColorMappingDefinition colorMappingDefinition,
            Set<FilterOn> filterOnSet, ResolvedFlowDeviceFilter deviceFilter, UUID protocolApplicationFilterUuid,
            List<ResolvedL4ProtocolPortsEntry> protocolApplicationFilterSettings,
            ResolvedIpAddressSourceDestinationFilter ipAddressSourceDestinationFilter, int dscpValue,
            ResolvedFlowSizeFilter flowSizeFilter, ResolvedFlowInterfaceFilter interfaceFilter,
            ResolvedTcpFlagsFilter tcpFlagsFilter, ResolvedAsnSourceDestinationFilter asnSourceDestinationFilter,
            ResolvedNextHopIpFilter nextHopIpFilter, ResolvedIpv6FlowLabelFilter ipv6FlowLabelFilter,
            ResolvedMacAddressSourceDestinationFilter macAddressFilter, ResolvedVlanSourceDestinationFilter vlanFilter,
            ResolvedCountryNameFilter countryFilter, ResolvedNbarApplicationFilter nbarApplicationFilter,
            ResolvedSsrcFilter ssrcFilter, ResolvedNFThresholdFilter<Long> packetLossCountFilter,
            ResolvedNFThresholdFilter<Long> lossEventCountFilter, ResolvedNFThresholdFilter<Long> jitterMeanFilter,
            ResolvedNFThresholdFilter<Long> jitterMaxFilter, ResolvedNFThresholdFilter<Long> jitterMinFilter,
            ResolvedNFThresholdFilter<Long> roundTripTimeFilter, ResolvedNFThresholdFilter<Long> meanMediaBitRateFilter,
            ResolvedNFSwitchedTimeFilter switchedTimeFilter, ResolvedNFDataDirectionFilter dataDirectionFilter,
            DataRecordFilter dataRecordFilter, List<Filter> filters) {

        // These three checks come first because every later step dereferences ipVersionMatchType
        // and filterOnSet.
        if (filterEntryAction == null) {
            throw new IllegalArgumentException("filterEntryAction is null");
        }
        if (ipVersionMatchType == null) {
            throw new IllegalArgumentException("ipVersionMatchType is null");
        }
        if (filterOnSet == null) {
            throw new IllegalArgumentException("filterOnSet is null");
        }
        this.filterEntryAction = filterEntryAction;
        this.ipVersionMatchType = ipVersionMatchType;

        // Color mapping
        this.colorMappingDefinition = colorMappingDefinition;

        // Filter on definition
        Set<FilterOn> filterOnSetCopy;
        // EnumSet.copyOf(Collection) throws on an empty collection that is not itself an EnumSet,
        // so the empty case gets a fresh noneOf set instead.
        if (filterOnSet.isEmpty()) {
            filterOnSetCopy = EnumSet.noneOf(FilterOn.class);
        } else {
            filterOnSetCopy = EnumSet.copyOf(filterOnSet);
        }
        // Wrapping a private copy means neither the builder's later add calls nor callers of
        // getFilterOnSet can alter the entry's flags.
        this.filterOnSet = Collections.unmodifiableSet(filterOnSetCopy);

        // If match type is IPv4 and IPv6, then forbid any settings on IP and Next Hop IP
        if (ipVersionMatchType.equals(IpVersionMatchType.IPv4_AND_IPv6)
                && (this.filterOnSet.contains(FilterOn.IP)
                || this.filterOnSet.contains(FilterOn.NEXT_HOP_IP))) {
            // This check runs before any per-criterion check. For example, IPv4_AND_IPv6 with
            // flags {IP, DSCP} throws here even though the IP settings are present.
            throw new IllegalArgumentException("filterOnSet cannot contain IP or Next Hop IP settings "
                    + "when the IP match type is set to IPv4 and IPv6");
        }

        // Filter on device
        if (this.filterOnSet.contains(FilterOn.DEVICE)) {
            // The same pattern repeats for each criterion below. If the flag is present the
            // settings must be non-null. If it is absent the field is forced to null even when a
            // value was passed in. As a result, disabled criteria never hold values that hashCode
            // would mix in.
            if (deviceFilter == null) {
                throw new IllegalArgumentException("Device filtering is enabled, but the settings are missing");
            }
            this.deviceFilter = deviceFilter;
        } else {
            // A deviceFilter passed in without the DEVICE flag is discarded here.
            this.deviceFilter = null;
        }

        // Filter on protocol/application
        if (this.filterOnSet.contains(FilterOn.PROTOCOL_APPLICATION)) {
            if (protocolApplicationFilterSettings == null) {
                throw new IllegalArgumentException("Protocol/application filtering is enabled, but the settings are missing");
            }
            this.protocolApplicationFilterUuid = protocolApplicationFilterUuid;
            // Only the settings list is required; the UUID is stored as given and may be null when
            // the flag is present.
            this.protocolApplicationFilterSettings = new ImmutableListBuilder<>(protocolApplicationFilterSettings).freeze();
        } else {
            // The UUID is dropped together with the list whenever PROTOCOL_APPLICATION is absent.
            this.protocolApplicationFilterUuid = null;
            this.protocolApplicationFilterSettings = null;
        }

        // Filter on IP address
        if (this.filterOnSet.contains(FilterOn.IP)) {
            if (ipAddressSourceDestinationFilter == null) {
                throw new IllegalArgumentException("IP filtering is enabled, but the settings are missing");
            }
            this.ipAddressSourceDestinationFilter = ipAddressSourceDestinationFilter;
        } else {
            this.ipAddressSourceDestinationFilter = null;
        }

        // Filter on DSCP
        this.dscpValue = dscpValue;

        // Filter on flow size filter
        if (this.filterOnSet.contains(FilterOn.FLOW_SIZE)) {
            // Flow size follows the same flagged-or-null rule.
            if (flowSizeFilter == null) {
                throw new IllegalArgumentException("Flow size filtering is enabled, but the settings are missing");
            }
            this.flowSizeFilter = flowSizeFilter;
        } else {
            this.flowSizeFilter = null;
        }

        // Filter on interfaces
        if (this.filterOnSet.contains(FilterOn.INTERFACE)) {
            if (interfaceFilter == null) {
                throw new IllegalArgumentException("Interface filtering is enabled, but the settings are missing");
            }
            this.interfaceFilter = interfaceFilter;
        } else {
            this.interfaceFilter = null;
        }

        // Filter on TCP flags
        if (this.filterOnSet.contains(FilterOn.TCP_FLAGS)) {
            // TCP flags follow the same flagged-or-null rule.
            if (tcpFlagsFilter == null) {
                throw new IllegalArgumentException("TCP flags filtering is enabled, but the settings are missing");
            }
            this.tcpFlagsFilter = tcpFlagsFilter;
        } else {
            this.tcpFlagsFilter = null;
        }

        // Filter on ASN
        if (this.filterOnSet.contains(FilterOn.ASN)) {
            if (asnSourceDestinationFilter == null) {
                throw new IllegalArgumentException("ASN filtering is enabled, but the settings are missing");
            }
            this.asnSourceDestinationFilter = asnSourceDestinationFilter;
        } else {
            this.asnSourceDestinationFilter = null;
        }

        // Filter on next hop IP
        if (this.filterOnSet.contains(FilterOn.NEXT_HOP_IP)) {
            // The IPv4_AND_IPv6 conflict for this flag was already rejected above, so only the
            // null check remains here.
            if (nextHopIpFilter == null) {
                throw new IllegalArgumentException("Next hop IP filtering is enabled, but the settings are missing");
            }
            this.nextHopIpFilter = nextHopIpFilter;
        } else {
            this.nextHopIpFilter = null;
        }

        // Filter on IPv6 flow label
        if (this.filterOnSet.contains(FilterOn.IPV6_FLOW_LABEL)) {
            if (ipv6FlowLabelFilter == null) {
                throw new IllegalArgumentException("IPv6 flow label filtering is enabled, but the settings are missing");
            }
            // The null check comes first, so a missing setting is reported before the IPv4
            // conflict. Unlike IP and NEXT_HOP_IP, this conflict is checked only for the IPv4
            // match type.
            if (ipVersionMatchType.equals(IpVersionMatchType.IPv4)) {
                throw new IllegalArgumentException("filterOnSet cannot contain IPv6 flow label filtering "
                        + "when the IP match type is set to IPv4");
            }
            this.ipv6FlowLabelFilter = ipv6FlowLabelFilter;
        } else {
            this.ipv6FlowLabelFilter = null;
        }

        // Filter on MAC address
        if (this.filterOnSet.contains(FilterOn.MAC_ADDRESS)) {
            // MAC address follows the same flagged-or-null rule.
            if (macAddressFilter == null) {
                throw new IllegalArgumentException("MAC address filtering is enabled, but the settings are missing");
            }
            this.macAddressFilter = macAddressFilter;
        } else {
            this.macAddressFilter = null;
        }

        // Filter on VLAN
        if (this.filterOnSet.contains(FilterOn.VLAN_ID)) {
            if (vlanFilter == null) {
                throw new IllegalArgumentException("VLAN ID filtering is enabled, but the settings are missing");
            }
            this.vlanFilter = vlanFilter;
        } else {
            this.vlanFilter = null;
        }

        // Filter on Country
        if (this.filterOnSet.contains(FilterOn.COUNTRY)) {
            // Country follows the same flagged-or-null rule.
            if (countryFilter == null) {
                throw new IllegalArgumentException("Country filtering is enabled, but the settings are missing");
            }
            this.countryFilter = countryFilter;
        } else {
            this.countryFilter = null;
        }

        // Filter on NBAR application
        if (this.filterOnSet.contains(FilterOn.NBAR_APPLICATION)) {
            if (nbarApplicationFilter == null) {
                throw new IllegalArgumentException("Nbar Application filtering is enabled, but the settings are missing");
            }
            this.nbarApplicationFilter = nbarApplicationFilter;
        } else {
            this.nbarApplicationFilter = null;
        }

        // Filter on SSRC
        if (this.filterOnSet.contains(FilterOn.SSRC)) {
            if (ssrcFilter == null) {
                throw new IllegalArgumentException("SSRC filtering is enabled, but the settings are missing");
            }
            this.ssrcFilter = ssrcFilter;
        } else {
            this.ssrcFilter = null;
        }

        // Filter on Packet loss count
        if (this.filterOnSet.contains(FilterOn.PACKET_LOSS_COUNT)) {
            // Each threshold criterion from here to MEAN_MEDIA_BIT_RATE is checked separately
            // against its own flag.
            if (packetLossCountFilter == null) {
                throw new IllegalArgumentException("Packet loss count filtering is enabled, but the settings are missing");
            }
            this.packetLossCountFilter = packetLossCountFilter;
        } else {
            this.packetLossCountFilter = null;
        }

        // Filter on Loss event count
        if (this.filterOnSet.contains(FilterOn.LOSS_EVENT_COUNT)) {
            if (lossEventCountFilter == null) {
                throw new IllegalArgumentException("Loss event count filtering is enabled, but the settings are missing");
            }
            this.lossEventCountFilter = lossEventCountFilter;
        } else {
            this.lossEventCountFilter = null;
        }

        // Filter on Jitter mean
        if (this.filterOnSet.contains(FilterOn.JITTER_MEAN)) {
            if (jitterMeanFilter == null) {
                throw new IllegalArgumentException("Jitter mean filtering is enabled, but the settings are missing");
            }
            this.jitterMeanFilter = jitterMeanFilter;
        } else {
            this.jitterMeanFilter = null;
        }

        // Filter on Jitter max
        if (this.filterOnSet.contains(FilterOn.JITTER_MAX)) {
            if (jitterMaxFilter == null) {
                throw new IllegalArgumentException("Jitter max filtering is enabled, but the settings are missing");
            }
            this.jitterMaxFilter = jitterMaxFilter;
        } else {
            this.jitterMaxFilter = null;
        }

        // Filter on Jitter min
        if (this.filterOnSet.contains(FilterOn.JITTER_MIN)) {
            if (jitterMinFilter == null) {
                throw new IllegalArgumentException("Jitter min filtering is enabled, but the settings are missing");
            }
            this.jitterMinFilter = jitterMinFilter;
        } else {
            this.jitterMinFilter = null;
        }

        // Filter on Round trip time
        if (this.filterOnSet.contains(FilterOn.ROUND_TRIP_TIME)) {
            if (roundTripTimeFilter == null) {
                throw new IllegalArgumentException("Round trip time filtering is enabled, but the settings are missing");
            }
            this.roundTripTimeFilter = roundTripTimeFilter;
        } else {
            this.roundTripTimeFilter = null;
        }

        // Filter on Mean media bit rate
        if (this.filterOnSet.contains(FilterOn.MEAN_MEDIA_BIT_RATE)) {
            if (meanMediaBitRateFilter == null) {
                throw new IllegalArgumentException("Mean media bit rate filtering is enabled, but the settings are missing");
            }
            this.meanMediaBitRateFilter = meanMediaBitRateFilter;
        } else {
            this.meanMediaBitRateFilter = null;
        }

        // Filter on Switched time
        if (this.filterOnSet.contains(FilterOn.SWITCHED_TIME)) {
            if (switchedTimeFilter == null) {
                throw new IllegalArgumentException("Switched time filtering is enabled, but the settings are missing");
            }
            this.switchedTimeFilter = switchedTimeFilter;
        } else {
            this.switchedTimeFilter = null;
        }

        // Data direction follows the same flagged-or-null rule as the criteria above.
        if (this.filterOnSet.contains(FilterOn.DATA_DIRECTION)) {
            if (dataDirectionFilter == null) {
                throw new IllegalArgumentException("NetFlow data direction filtering is enabled, but the settings are missing");
            }
            this.dataDirectionFilter = dataDirectionFilter;
        } else {
            this.dataDirectionFilter = null;
        }

        // The DataRecordFilter is kept as passed in, with no copy.
        if (this.filterOnSet.contains(FilterOn.DATA_RECORD)) {
            if (dataRecordFilter == null) {
                throw new IllegalArgumentException("DataRecord filtering is enabled, but the settings are missing");
            }
            this.dataRecordFilter = dataRecordFilter;
        } else {
            this.dataRecordFilter = null;
        }

        // Only null fails here; an empty list is accepted while FILTER is set.
        if (this.filterOnSet.contains(FilterOn.FILTER)) {
            if (filters == null) {
                throw new IllegalArgumentException("Generic filtering is enabled, but the settings are missing");
            }
            // Converts the list through CollectionUtils.toImmutableList, so the stored list is no
            // longer the reference the builder held.
            this.filters = CollectionUtils.toImmutableList(filters);
        } else {
            this.filters = null;
        }
    }

    /**
     * Returns the stored value even when DSCP is not in filterOnSet. Callers should check
     * getFilterOnSet() before treating it as a criterion.
     */
    public int getDscpValue() {
        return dscpValue;
    }

    public FilterEntryAction getFilterEntryAction() {
        return filterEntryAction;
    }

    /**
     * May be null; no flag governs the color mapping.
     */
    public ResolvedColorMappingDefinition getColorMappingDefinition() {
        return colorMappingDefinition;
    }

    public IpVersionMatchType getIpVersionMatchType() {
        return ipVersionMatchType;
    }

    /**
     * The returned set is the unmodifiable wrapper, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public Set<FilterOn> getFilterOnSet() {
        return filterOnSet;
    }

    /**
     * This and the criterion getters below return null whenever their flag is absent from
     * getFilterOnSet().
     */
    public ResolvedFlowDeviceFilter getDeviceFilter() {
        return deviceFilter;
    }

    public ResolvedFlowSizeFilter getFlowSizeFilter() {
        return flowSizeFilter;
    }

    public ResolvedFlowInterfaceFilter getInterfaceFilter() {
        return interfaceFilter;
    }

    /**
     * Returns the IP address source/destination settings. It is null unless IP is flagged, and can
     * never be set under IPv4_AND_IPv6.
     */
    public ResolvedIpAddressSourceDestinationFilter getIpFilter() {
        return ipAddressSourceDestinationFilter;
    }

    /**
     * Can be null even when PROTOCOL_APPLICATION is flagged, because only the settings list is
     * required.
     */
    public UUID getProtocolApplicationFilterUuid() {
        return protocolApplicationFilterUuid;
    }

    /**
     * Returns the list frozen by ImmutableListBuilder, or null without PROTOCOL_APPLICATION.
     */
    public List<ResolvedL4ProtocolPortsEntry> getProtocolApplicationFilterSettings() {
        return protocolApplicationFilterSettings;
    }

    public ResolvedTcpFlagsFilter getTcpFlagsFilter() {
        return tcpFlagsFilter;
    }

    public ResolvedAsnSourceDestinationFilter getAsnSourceDestinationFilter() {
        return asnSourceDestinationFilter;
    }

    public ResolvedNextHopIpFilter getNextHopIpFilter() {
        return nextHopIpFilter;
    }

    public ResolvedIpv6FlowLabelFilter getIpv6FlowLabelFilter() {
        return ipv6FlowLabelFilter;
    }

    public ResolvedMacAddressSourceDestinationFilter getMacAddressFilter() {
        return macAddressFilter;
    }

    public ResolvedVlanSourceDestinationFilter getVlanFilter() {
        return vlanFilter;
    }

    public ResolvedCountryNameFilter getCountryFilter() {
        return countryFilter;
    }

    public ResolvedNbarApplicationFilter getNbarApplicationFilter() {
        return nbarApplicationFilter;
    }

    public ResolvedSsrcFilter getSsrcFilter() {
        return ssrcFilter;
    }

    public ResolvedNFThresholdFilter<Long> getPacketLossCountFilter() {
        return packetLossCountFilter;
    }

    public ResolvedNFThresholdFilter<Long> getLossEventCountFilter() {
        return lossEventCountFilter;
    }

    public ResolvedNFThresholdFilter<Long> getJitterMeanFilter() {
        return jitterMeanFilter;
    }

    public ResolvedNFThresholdFilter<Long> getJitterMaxFilter() {
        return jitterMaxFilter;
    }

    public ResolvedNFThresholdFilter<Long> getJitterMinFilter() {
        return jitterMinFilter;
    }

    public ResolvedNFThresholdFilter<Long> getRoundTripTimeFilter() {
        return roundTripTimeFilter;
    }

    public ResolvedNFThresholdFilter<Long> getMeanMediaBitRateFilter() {
        return meanMediaBitRateFilter;
    }

    public ResolvedNFSwitchedTimeFilter getSwitchedTimeFilter() {
        return switchedTimeFilter;
    }

    public ResolvedNFDataDirectionFilter getDataDirectionFilter() {
        return dataDirectionFilter;
    }

    public DataRecordFilter getDataRecordFilter() {
        return dataRecordFilter;
    }

    /**
     * Returns the immutable list from the constructor, or null without FILTER.
     */
    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Two entries are equal only if their enabled criteria match, per equalsAsFilter, and their
     * color mappings match, per equalsColorMapping. Both helpers return false for null or another
     * class.
     */
    @Override
    public boolean equals(Object obj) {
        return equalsAsFilter(obj)
                && equalsColorMapping(obj);
    }

    /**
     * Combines all fields, including the color mapping and dscpValue even when DSCP is absent.
     * Fields of disabled criteria are null and contribute 0.
     */
    @Override
    public int hashCode() {
        // The common seed-7, multiplier-53 scheme: each step multiplies the running value by 53
        // and adds one field's hash. Int overflow simply wraps.
        int hash = 7;
        hash = 53 * hash + (this.filterEntryAction != null ? this.filterEntryAction.hashCode() : 0);
        hash = 53 * hash + (this.colorMappingDefinition != null ? this.colorMappingDefinition.hashCode() : 0);
        hash = 53 * hash + (this.ipVersionMatchType != null ? this.ipVersionMatchType.hashCode() : 0);
        hash = 53 * hash + (this.filterOnSet != null ? this.filterOnSet.hashCode() : 0);
        hash = 53 * hash + (this.protocolApplicationFilterUuid != null ? this.protocolApplicationFilterUuid.hashCode() : 0);
        hash = 53 * hash + (this.protocolApplicationFilterSettings != null ? this.protocolApplicationFilterSettings.hashCode() : 0);
        hash = 53 * hash + (this.ipAddressSourceDestinationFilter != null ? this.ipAddressSourceDestinationFilter.hashCode() : 0);
        // The primitive is added directly as its own hash.
        hash = 53 * hash + this.dscpValue;
        hash = 53 * hash + (this.flowSizeFilter != null ? this.flowSizeFilter.hashCode() : 0);
        hash = 53 * hash + (this.interfaceFilter != null ? this.interfaceFilter.hashCode() : 0);
        hash = 53 * hash + (this.deviceFilter != null ? this.deviceFilter.hashCode() : 0);
        hash = 53 * hash + (this.tcpFlagsFilter != null ? this.tcpFlagsFilter.hashCode() : 0);
        hash = 53 * hash + (this.asnSourceDestinationFilter != null ? this.asnSourceDestinationFilter.hashCode() : 0);
        hash = 53 * hash + (this.nextHopIpFilter != null ? this.nextHopIpFilter.hashCode() : 0);
        hash = 53 * hash + (this.ipv6FlowLabelFilter != null ? this.ipv6FlowLabelFilter.hashCode() : 0);
        hash = 53 * hash + (this.macAddressFilter != null ? this.macAddressFilter.hashCode() : 0);
        hash = 53 * hash + (this.vlanFilter != null ? this.vlanFilter.hashCode() : 0);
        hash = 53 * hash + (this.countryFilter != null ? this.countryFilter.hashCode() : 0);
        hash = 53 * hash + (this.nbarApplicationFilter != null ? this.nbarApplicationFilter.hashCode() : 0);
        hash = 53 * hash + (this.ssrcFilter != null ? this.ssrcFilter.hashCode() : 0);
        hash = 53 * hash + (this.packetLossCountFilter != null ? this.packetLossCountFilter.hashCode() : 0);
        hash = 53 * hash + (this.lossEventCountFilter != null ? this.lossEventCountFilter.hashCode() : 0);
        hash = 53 * hash + (this.jitterMeanFilter != null ? this.jitterMeanFilter.hashCode() : 0);
        hash = 53 * hash + (this.jitterMaxFilter != null ? this.jitterMaxFilter.hashCode() : 0);
        hash = 53 * hash + (this.jitterMinFilter != null ? this.jitterMinFilter.hashCode() : 0);
        hash = 53 * hash + (this.roundTripTimeFilter != null ? this.roundTripTimeFilter.hashCode() : 0);
        hash = 53 * hash + (this.meanMediaBitRateFilter != null ? this.meanMediaBitRateFilter.hashCode() : 0);
        hash = 53 * hash + (this.switchedTimeFilter != null ? this.switchedTimeFilter.hashCode() : 0);
        hash = 53 * hash + (this.dataDirectionFilter != null ? this.dataDirectionFilter.hashCode() : 0);
        // Objects.hashCode yields 0 for null, the same as the explicit ternaries above.
        hash = 53 * hash + Objects.hashCode(this.dataRecordFilter);
        hash = 53 * hash + Objects.hashCode(this.filters);
        return hash;
    }

    /**
     * Compares only the filtering meaning: action, IP version match type, flags, and the settings
     * of each enabled criterion. The color mapping and the values of disabled criteria are
     * ignored. For example, two entries flagged {VLAN_ID} with equal VLAN filters but different
     * color mappings are equal here.
     */
    public boolean equalsAsFilter(Object obj) {
        // Requires the exact same runtime class, not just an instance of this type.
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        ResolvedNetflowDisplayFilterSettingsEntry otherEntry = (ResolvedNetflowDisplayFilterSettingsEntry) obj;

        // Constructor checks guarantee both fields are non-null, so equals is called directly on
        // them.
        if (!filterEntryAction.equals(otherEntry.getFilterEntryAction())) {
            return false;
        }
        if (!ipVersionMatchType.equals(otherEntry.getIpVersionMatchType())) {
            return false;
        }

        // Equal sizes plus the containment check in the loop together prove the two flag sets are
        // identical.
        if (filterOnSet.size() != otherEntry.getFilterOnSet().size()) {
            return false;
        }

        // Flags are visited in EnumSet order, and the first mismatch returns false.
        for (FilterOn filterOn : filterOnSet) {
            if (!otherEntry.getFilterOnSet().contains(filterOn)) {
                return false;
            }

            switch (filterOn) {
                // dscpValue is compared only here, so two entries without DSCP are not
                // distinguished by it.
                case DSCP:
                    if (dscpValue != otherEntry.getDscpValue()) {
                        return false;
                    }
                    break;

                case FLOW_SIZE:
                    if (!Objects.equals(flowSizeFilter, otherEntry.getFlowSizeFilter())) {
                        return false;
                    }
                    break;

                case INTERFACE:
                    if (!Objects.equals(interfaceFilter, otherEntry.getInterfaceFilter())) {
                        return false;
                    }
                    break;

                case DEVICE:
                    if (!Objects.equals(deviceFilter, otherEntry.getDeviceFilter())) {
                        return false;
                    }
                    break;

                case IP:
                    if (!Objects.equals(ipAddressSourceDestinationFilter, otherEntry.getIpFilter())) {
                        return false;
                    }
                    break;

                case PROTOCOL_APPLICATION:
                    // Both the UUID and the settings list must match; either may be null on both
                    // sides.
                    if (!(Objects.equals(protocolApplicationFilterUuid, otherEntry.getProtocolApplicationFilterUuid())
                            && Objects.equals(protocolApplicationFilterSettings, otherEntry.getProtocolApplicationFilterSettings()))) {
                        return false;
                    }
                    break;

                case TCP_FLAGS:
                    if (!Objects.equals(tcpFlagsFilter, otherEntry.getTcpFlagsFilter())) {
                        return false;
                    }
                    break;

                case ASN:
                    if (!Objects.equals(asnSourceDestinationFilter, otherEntry.getAsnSourceDestinationFilter())) {
                        return false;
                    }
                    break;

                case NEXT_HOP_IP:
                    if (!Objects.equals(nextHopIpFilter, otherEntry.getNextHopIpFilter())) {
                        return false;
                    }
                    break;

                case IPV6_FLOW_LABEL:
                    if (!Objects.equals(ipv6FlowLabelFilter, otherEntry.getIpv6FlowLabelFilter())) {
                        return false;
                    }
                    break;

                case MAC_ADDRESS:
                    if (!Objects.equals(macAddressFilter, otherEntry.getMacAddressFilter())) {
                        return false;
                    }
                    break;

                case VLAN_ID:
                    if (!Objects.equals(vlanFilter, otherEntry.getVlanFilter())) {
                        return false;
                    }
                    break;

                case COUNTRY:
                    if (!Objects.equals(countryFilter, otherEntry.getCountryFilter())) {
                        return false;
                    }
                    break;

                case NBAR_APPLICATION:
                    if (!Objects.equals(nbarApplicationFilter, otherEntry.getNbarApplicationFilter())) {
                        return false;
                    }
                    break;

                case SSRC:
                    if (!Objects.equals(ssrcFilter, otherEntry.getSsrcFilter())) {
                        return false;
                    }
                    break;

                case PACKET_LOSS_COUNT:
                    if (!Objects.equals(packetLossCountFilter, otherEntry.getPacketLossCountFilter())) {
                        return false;
                    }
                    break;

                case LOSS_EVENT_COUNT:
                    if (!Objects.equals(lossEventCountFilter, otherEntry.getLossEventCountFilter())) {
                        return false;
                    }
                    break;

                case JITTER_MEAN:
                    if (!Objects.equals(jitterMeanFilter, otherEntry.getJitterMeanFilter())) {
                        return false;
                    }
                    break;

                case JITTER_MAX:
                    if (!Objects.equals(jitterMaxFilter, otherEntry.getJitterMaxFilter())) {
                        return false;
                    }
                    break;

                case JITTER_MIN:
                    if (!Objects.equals(jitterMinFilter, otherEntry.getJitterMinFilter())) {
                        return false;
                    }
                    break;

                case ROUND_TRIP_TIME:
                    if (!Objects.equals(roundTripTimeFilter, otherEntry.getRoundTripTimeFilter())) {
                        return false;
                    }
                    break;

                case MEAN_MEDIA_BIT_RATE:
                    if (!Objects.equals(meanMediaBitRateFilter, otherEntry.getMeanMediaBitRateFilter())) {
                        return false;
                    }
                    break;

                case SWITCHED_TIME:
                    if (!Objects.equals(switchedTimeFilter, otherEntry.getSwitchedTimeFilter())) {
                        return false;
                    }
                    break;

                case DATA_DIRECTION:
                    if (!Objects.equals(dataDirectionFilter, otherEntry.getDataDirectionFilter())) {
                        return false;
                    }
                    break;

                case DATA_RECORD:
                    // Reads the other entry's field directly, which Java allows within the same
                    // class. The comparison is delegated to DataRecordFilter's static equals.
                    if (!DataRecordFilter.equals(dataRecordFilter, otherEntry.dataRecordFilter)) {
                        return false;
                    }
                    break;
                case FILTER:
                    // Objects.equals on two lists compares their elements in order.
                    if (!Objects.equals(filters, otherEntry.filters)) {
                        return false;
                    }
                    break;

                // A FilterOn constant without a case here makes equalsAsFilter, and so equals,
                // throw IllegalArgumentException whenever an entry enables it. Each new flag needs
                // its own case.
                default:
                    throw new IllegalArgumentException(filterOn + " is not currently supported");
            }
        }
        return true;
    }

    /**
     * Compares only the color mappings, with the same null and class checks as equalsAsFilter. Two
     * null mappings count as equal.
     */
    public boolean equalsColorMapping(Object obj) {
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        ResolvedNetflowDisplayFilterSettingsEntry otherEntry = (ResolvedNetflowDisplayFilterSettingsEntry) obj;
        // When this mapping is null, the reference comparison is true only if the other mapping is
        // non-null, which then makes the two unequal.
        if ((colorMappingDefinition == null) && (colorMappingDefinition != otherEntry.getColorMappingDefinition())) {
            return false;
        } else if ((colorMappingDefinition != null) && (!colorMappingDefinition.equals(otherEntry.getColorMappingDefinition()))) {
            return false;
        }
        // Reached when both mappings are null or the non-null one equals the other.
        return true;
    }
}
