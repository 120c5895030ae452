/*
 * Turns a single value taken from a flow report, plus the report's type, into an NFDisplayFilter
 * that shows only the matching flows. The public dispatcher getFilter(ReportTypeDto, Object) first
 * picks a typed builder by the value's runtime class, and for Long and String values also by
 * report type. Each typed builder fills one positional NFDisplayFilterSettingsEntry, or two for
 * bidirectional AS pairs. That entry is enabled with the SHOW action, carries exactly one
 * populated sub-filter, and has the FilterOn flag that names that sub-filter. The builder then
 * wraps the entries in a new filter named "Flow Dashboard Report Filter" with a random UUID. All
 * methods are static and keep nothing between calls; the only shared state is the constant set
 * read by isValueClassSupported.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.device.IpAddressNameWrapper;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.perfmon.SsrcFlowEntry;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NbarApplicationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SsrcFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Has only static members. Its one field is a constant set, so callers use the methods directly
 * and need no instance or setup call.
 */
public class NFReportFilterFactory {

    /**
     * Lists the six value classes that isValueClassSupported reports as supported. getFilter also
     * accepts IpAddress, Long, String, ImmutablePair and four prebuilt sub-filter classes that are
     * not listed here, so this set does not decide what getFilter will handle.
     */
    private static final Set<Class> supportedValueClasses = new HashSet<>(
            Arrays.asList(
                    ProtocolApplication.class,
                    Dscp.class,
                    LiveActionCountry.class,
                    IpAddressNameWrapper.class,
                    IpProtocol.class,
                    InterfaceId.class
            ));

    /**
     * Uses Class equality through HashSet.contains, so a subclass of a listed class returns false.
     * A null argument returns false rather than throwing, because HashSet accepts null lookups.
     */
    public static boolean isValueClassSupported(final Class<?> valueClass) {
        return supportedValueClasses.contains(valueClass);
    }

    /**
     * Returns a new filter for a report row value and never changes its inputs. The first matching
     * instanceof branch wins, so order matters where types can overlap. A value that matches none
     * of the typed branches falls through to the second chain, which wraps an already built
     * sub-filter or throws IllegalArgumentException.
     */
    public static NFDisplayFilter getFilter(final ReportTypeDto reportType, final Object value) {
        // Both arguments go through checkNull before any branching. The country builder later
        // calls reportType.equals, and the ASN and address builders switch on it.
        checkNull(reportType);
        checkNull(value);

        // The report type is ignored for protocol, IP protocol and DSCP values, because those
        // builders match on the value alone and are not tied to a direction.
        if (value instanceof ProtocolApplication) {
            return getFilter((ProtocolApplication) value);
        } else if (value instanceof IpProtocol) {
            return getFilter((IpProtocol) value);
        } else if (value instanceof Dscp) {
            return getFilter((Dscp) value);
        } else if (value instanceof LiveActionCountry) {
            // A country needs the report type, because only SRC_COUNTRY selects a source match and
            // every other type selects a destination match.
            return getFilter(reportType, (LiveActionCountry) value);
        } else if (value instanceof IpAddressNameWrapper) {
            // The single-address builder derives source, destination or either from the report
            // type. It throws for any type outside its five address report types.
            return getFilter(reportType, (IpAddressNameWrapper) value);
        } else if (value instanceof IpAddress) {
            // A bare IpAddress is wrapped so that it takes the same path as an
            // IpAddressNameWrapper value.
            return getFilter(reportType, new IpAddressNameWrapper((IpAddress) value));
        } else if (value instanceof InterfaceId) {
            // The interface filter is always built for the OUTPUT direction here, whatever the
            // report type is. Callers that need another direction must call the public
            // three-argument overload directly.
            InterfaceId interfaceId = (InterfaceId) value;
            return getFilter(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName(), NFFlowInterface.OUTPUT);
        } else if (value instanceof Long && (reportType == ReportTypeDto.PERFMON_SSRC_JITTER_LOSS || reportType == ReportTypeDto.PERFMON_SSRC_JITTER_LOSS_APPLICATION)) {
            return getSsrcFilter((Long) value);
        } else if (value instanceof String && reportType == ReportTypeDto.COMBINED_APPLICATION) {
            return getApplicationFilter((String) value);
        } else if (value instanceof String && reportType == ReportTypeDto.AVC_NBAR_APPLICATION) {
            return getApplicationFilter((String) value);
        } else if (value instanceof ImmutablePair) {
            ImmutablePair pair = (ImmutablePair) value;
            // Only the IP address from each bean is used, and the report type does not affect the
            // match type. The two-address builder always uses SOURCE_AND_DESTINATION, with the
            // first element as source and the second as destination.
            if (pair.getFirst() instanceof NFIpAddressBean) {
                NFIpAddressBean bean1 = (NFIpAddressBean) pair.getFirst();
                NFIpAddressBean bean2 = (NFIpAddressBean) pair.getSecond();
                return getFilter(reportType, new IpAddressNameWrapper(bean1.getIpAddress()), new IpAddressNameWrapper(bean2.getIpAddress()));
            }
            // An Ipv4Address pair becomes a wrapper pair, so it produces the same host-pair filter
            // as the bean form.
            if (pair.getFirst() instanceof Ipv4Address) {
                Ipv4Address bean1 = (Ipv4Address) pair.getFirst();
                Ipv4Address bean2 = (Ipv4Address) pair.getSecond();
                return getFilter(reportType, new IpAddressNameWrapper(bean1.getIpv4Address()), new IpAddressNameWrapper(bean2.getIpv4Address()));
            }
            // A String pair is read as source and destination ASNs. toString is called on both
            // elements, so a null second element raises NullPointerException here. The report type
            // must be one of the AS types accepted by the ASN builder.
            if (pair.getFirst() instanceof String) {
                return getFilter(reportType, pair.getFirst().toString(), pair.getSecond().toString());
            }
        }

        // This fallback uses the single-argument newInstance and a different name, and it passes
        // no UUID, unlike the typed builders. It handles callers that already hold a complete
        // sub-filter.
        NFDisplayFilter filter = NFDisplayFilter.newInstance("No Display Filtering");
        // The settings entry comes from the no-argument factory, so its enabled flag, action and
        // IP version are whatever that factory sets by default. Each branch below only adds one
        // FilterOn flag and the matching sub-filter.
        NFDisplayFilterSettingsEntry settingsEntry = NFDisplayFilterSettingsEntry.newInstance();
        // The flag is added to the entry's existing filter-on set, so any defaults already in that
        // set are kept alongside it.
        if (value instanceof Ipv4AddressSourceDestinationFilter) {
            settingsEntry.getFilterOnSet().add(FilterOn.IP);
            settingsEntry.setIpv4Filter((Ipv4AddressSourceDestinationFilter) value);
            filter.addFilterEntry(settingsEntry);
            return filter;
        } else if (value instanceof CountrySourceDestinationFilter) {
            settingsEntry.getFilterOnSet().add(FilterOn.COUNTRY);
            settingsEntry.setCountryFilter((CountrySourceDestinationFilter) value);
            filter.addFilterEntry(settingsEntry);
            return filter;
        } else if (value instanceof FlowInterfaceFilter) {
            settingsEntry.getFilterOnSet().add(FilterOn.INTERFACE);
            settingsEntry.setInterfaceFilter((FlowInterfaceFilter) value);
            filter.addFilterEntry(settingsEntry);
            return filter;
        } else if (value instanceof DataRecordFilter) {
            settingsEntry.getFilterOnSet().add(FilterOn.DATA_RECORD);
            settingsEntry.setDataRecordFilter((DataRecordFilter) value);
            filter.addFilterEntry(settingsEntry);
            return filter;
        } else {
            // Reached by any value that no branch above handles, including a Long or String paired
            // with a report type that does not match. The message includes the value's class to
            // help find the caller.
            throw new IllegalArgumentException(value.getClass() + " is not currently supported");
        }
    }

    /**
     * Returns a filter on the supplied SSRC value; the flow entry itself is not used.
     *
     * @param object the flow entry (unused)
     * @param ssrc   the SSRC to filter on
     *
     * @return the NFDisplayFilter filter
     */
    public static NFDisplayFilter getFilter(final SsrcFlowEntry object, final String ssrc) {
        // Builds the same single-SSRC filter shape as getSsrcFilter, except that the SSRC arrives
        // as a string and the entry comes from newInstance instead of newCustomProtocolInstance.
        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        // The string is passed to SsrcFilter as given. This overload does no null or empty check
        // of its own.
        SsrcFilter ssrcFilter = SsrcFilter.newInstance(ssrc);
        // The factory takes 32 positional arguments, and the trailing labels mark which slot is
        // which. Only filterOnSet and the ssrcFilter slot carry data. IPv4_AND_IPv6 lets the entry
        // apply to flows of either address family.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance(
                true,
                FilterEntryAction.SHOW,
                IpVersionMatchType.IPv4_AND_IPv6,
                (byte) 0,
                EnumSet.of(FilterOn.SSRC),                                       // filterOnSet
                EnumSet.noneOf(FilterOn.class),                                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                                  // filterIncludeOnSet
                null,                                                            // protocolFilterList
                null,                                                            // ipv4Filter
                null,                                                            // ipv6Filter
                0,
                null,
                null,                                                            // flowInterfaceFilter
                null,
                null,
                null,                                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                                            // countryFilter
                null,                                                            // nbarApplicationFilter
                ssrcFilter,                                                      // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        filterEntries.add(entry);
        // A fresh random UUID makes every returned filter a distinct instance, even when two calls
        // receive identical input.
        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Filters on the layer 4 protocol alone. The match type is ANY and both port arguments are
     * empty strings, so no port number is supplied.
     */
    private static NFDisplayFilter getFilter(final IpProtocol value) {
        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        List<ProtocolApplicationEntry> protocolFilterList = new ArrayList<>();
        // String.valueOf("") returns the same empty string, so both port arguments are plain empty
        // strings.
        final L4ProtocolPortsEntry protocolEntry = L4ProtocolPortsEntry.newInstance(
                true,
                value,
                SourceDestinationMatchType.ANY,
                String.valueOf(""),
                String.valueOf(""));
        protocolFilterList.add(protocolEntry);

        // Protocol entries use newCustomProtocolInstance, which has the same 32-slot layout as
        // newInstance. protocolFilterList is the only populated sub-filter, and it is flagged by
        // PROTOCOL_APPLICATION.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(
                true,
                FilterEntryAction.SHOW,
                IpVersionMatchType.IPv4_AND_IPv6,
                (byte) 0,
                EnumSet.of(FilterOn.PROTOCOL_APPLICATION),       // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                protocolFilterList,
                null,                                            // ipv4Filter
                null,                                            // ipv6Filter
                0,
                null,
                null,                                            // flowInterfaceFilter
                null,
                null,
                null,                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                            // countryFilter
                null,                                            // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        filterEntries.add(entry);

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Filters on one well-known protocol and port pair, for example TCP on port 443, taken from a
     * ProtocolApplication.
     */
    private static NFDisplayFilter getFilter(final ProtocolApplication value) {
        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        List<ProtocolApplicationEntry> protocolFilterList = new ArrayList<>();
        // The single port is written into both port arguments under SOURCE_OR_DESTINATION. For
        // port 443 both become "443", so either end of a flow can supply the match.
        final L4ProtocolPortsEntry protocolEntry = L4ProtocolPortsEntry.newInstance(
                true,
                value.getL4Protocol(),
                SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                String.valueOf(value.getPort()),
                String.valueOf(value.getPort()));
        protocolFilterList.add(protocolEntry);

        // The entry is identical to the IpProtocol entry except for the protocol list, which here
        // carries a port.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(
                true,
                FilterEntryAction.SHOW,
                IpVersionMatchType.IPv4_AND_IPv6,
                (byte) 0,
                EnumSet.of(FilterOn.PROTOCOL_APPLICATION),       // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                protocolFilterList,
                null,                                            // ipv4Filter
                null,                                            // ipv6Filter
                0,
                null,
                null,                                            // flowInterfaceFilter
                null,
                null,
                null,                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                            // countryFilter
                null,                                            // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        filterEntries.add(entry);

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Used for both application report types. The name string goes into an NbarApplicationFilter
     * without a null or empty check in this method.
     */
    private static NFDisplayFilter getApplicationFilter(final String value) {
        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        // Built through newCustomProtocolInstance but flagged only NBAR_APPLICATION, with no
        // protocol list. The nbarApplicationFilter slot is the only populated sub-filter.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(
                true,
                FilterEntryAction.SHOW,
                IpVersionMatchType.IPv4_AND_IPv6,
                (byte) 0,
                EnumSet.of(FilterOn.NBAR_APPLICATION),           // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                null,                                            // protocolFilterList
                null,                                            // ipv4Filter
                null,                                            // ipv6Filter
                0,
                null,
                null,                                            // flowInterfaceFilter
                null,
                null,
                null,                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                            // countryFilter
                NbarApplicationFilter.newInstance(value),        // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        filterEntries.add(entry);
        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Converts the numeric SSRC to its decimal string, so 123456 becomes "123456". The result has
     * the same single-SSRC shape as the public SsrcFlowEntry overload.
     */
    private static NFDisplayFilter getSsrcFilter(final Long value) {
        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();

        // filterOnSet holds only SSRC, and protocolFilterList is null even though the
        // custom-protocol factory is used.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(
                true,
                FilterEntryAction.SHOW,
                IpVersionMatchType.IPv4_AND_IPv6,
                (byte) 0,
                EnumSet.of(FilterOn.SSRC),                           // filterOnSet
                EnumSet.noneOf(FilterOn.class),                      // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                      // filterIncludeOnSet
                null,                                                // protocolFilterList
                null,                                                // ipv4Filter
                null,                                                // ipv6Filter
                0,
                null,
                null,                                                // flowInterfaceFilter
                null,
                null,
                null,                                                // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                                // countryFilter
                null,                                                // nbarApplicationFilter
                SsrcFilter.newInstance(value.toString()),            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        filterEntries.add(entry);

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Decides the match side from the report type. For example, SRC_COUNTRY with a country whose
     * code is "DE" sets the source values to "DE" under SOURCE; any other report type puts the
     * code into the destination values under DESTINATION.
     */
    private static NFDisplayFilter getFilter(final ReportTypeDto reportType, LiveActionCountry value) {
        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        CountrySourceDestinationFilter filter = CountrySourceDestinationFilter.newInstance();

        // equals on reportType needs it to be non-null. The dispatcher checks this before calling.
        if (reportType.equals(ReportTypeDto.SRC_COUNTRY)) {
            filter.setMatchType(SourceDestinationMatchType.SOURCE);
            filter.setSourceValuesString(value.getCode());
        } else {
            filter.setMatchType(SourceDestinationMatchType.DESTINATION);
            filter.setDestinationValuesString(value.getCode());
        }

        // Only the countryFilter slot is populated, flagged by COUNTRY, and the entry covers both
        // address families.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance(
                true,                                            // enabled
                FilterEntryAction.SHOW,                          // displayFilterAction
                IpVersionMatchType.IPv4_AND_IPv6,                // filterOnIpVerSpecifier
                (byte) 0,
                EnumSet.of(FilterOn.COUNTRY),                    // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                null,                                            // protocolFilterList
                null,                                            // ipv4Filter
                null,                                            // ipv6Filter
                0,
                null,
                null,                                            // flowInterfaceFilter
                null,
                null,
                null,                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                filter,                                          // countryFilter
                null,                                            // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        filterEntries.add(entry);

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * DSCP has no sub-filter object. Its numeric value goes into the int slot labelled
     * dscpFilterValue, and FilterOn.DSCP marks that slot as active.
     */
    private static NFDisplayFilter getFilter(Dscp value) {
        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        // Every object slot stays null, so the DSCP number and the DSCP flag are the only content
        // of this entry.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance(
                true,
                FilterEntryAction.SHOW,
                IpVersionMatchType.IPv4_AND_IPv6,
                (byte) 0,
                EnumSet.of(FilterOn.DSCP), // filterOnSet
                EnumSet.noneOf(FilterOn.class),    // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),     // filterIncludeOnSet
                null,
                null,
                null,
                value.getValue(), // dscpFilterValue
                null,
                null,  // flowInterfaceFilter
                null,
                null,
                null,  // asnFilter
                null,
                null,
                null,
                null,
                null,
                null, // countryFilter
                null, // nbarApplicationFilter
                null, // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
        // Returns a single-entry filter with a random UUID, like the other typed builders.
        filterEntries.add(entry);
        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Public entry point for interface filters. The dispatcher always passes OUTPUT here, but
     * direct callers choose the direction.
     */
    public static NFDisplayFilter getFilter(final DeviceSerial deviceSerial, final String interfaceName, final NFFlowInterface interfaceFilterDirection) {
        // Only interfaceName goes through checkNull and checkEmptyString. deviceSerial and
        // interfaceFilterDirection are passed on to FlowInterfaceFilter without checks here.
        checkNull(interfaceName);
        checkEmptyString(interfaceName);

        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        // Combines device, interface name and direction into one sub-filter, which is placed in
        // the flowInterfaceFilter slot and flagged INTERFACE.
        FlowInterfaceFilter flowInterfaceFilter = FlowInterfaceFilter.newInstance(deviceSerial, interfaceName, interfaceFilterDirection);

        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance(
                true,                                            // enabled
                FilterEntryAction.SHOW,                          // displayFilterAction
                IpVersionMatchType.IPv4_AND_IPv6,                // filterOnIpVerSpecifier
                (byte) 0,
                EnumSet.of(FilterOn.INTERFACE),                  // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                null,                                            // protocolFilterList
                null,                                            // ipv4Filter
                null,                                            // ipv6Filter
                0,
                null,
                flowInterfaceFilter,                             // flowInterfaceFilter
                null,
                null,
                null,                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                            // countryFilter
                null,                                            // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        filterEntries.add(entry);

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Maps an AS report type to a match type and builds one ASN entry, or two for BIDIR_AS_PAIR.
     * Both ASN strings go through checkNull and checkEmptyString, so SRC_AS and DST_AS still need
     * both strings even though only one side is matched.
     */
    public static NFDisplayFilter getFilter(final ReportTypeDto reportType, final String sourceAsnString, final String destAsnString) {
        checkNull(reportType);
        checkNull(sourceAsnString);
        checkNull(destAsnString);
        checkEmptyString(sourceAsnString);
        checkEmptyString(destAsnString);

        // The initial null is always replaced, because every case that does not throw assigns a
        // match type.
        SourceDestinationMatchType srcDestMatchType = null;
        // The switch holds the rule for every accepted AS report type. Adding a new one means
        // adding a case here, or the default throws.
        switch (reportType) {
            // A bidirectional pair uses the same SOURCE_AND_DESTINATION match as AS_PAIR. The
            // extra reversed entry added further down is what makes it differ.
            case BIDIR_AS_PAIR:
                srcDestMatchType = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
                break;
            case AS_PAIR:
                srcDestMatchType = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
                break;
            case SRC_OR_DST_AS:
                srcDestMatchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
                break;
            case DST_AS:
                srcDestMatchType = SourceDestinationMatchType.DESTINATION;
                break;
            case SRC_AS:
                srcDestMatchType = SourceDestinationMatchType.SOURCE;
                break;
            // Any report type that is not an AS type fails here, before any entry is built.
            default:
                throw new IllegalArgumentException("Invalid report type: " + reportType);
        }

        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        // The first entry keeps the order of the arguments, for example source "100" and
        // destination "200".
        AsnSourceDestinationFilter asnFilter = AsnSourceDestinationFilter.newInstance(srcDestMatchType, sourceAsnString, destAsnString);
        // Only the asnFilter slot is populated, flagged by ASN, and the entry covers both address
        // families.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance(
                true,                                            // enabled
                FilterEntryAction.SHOW,                          // displayFilterAction
                IpVersionMatchType.IPv4_AND_IPv6,                // filterOnIpVerSpecifier
                (byte) 0,
                EnumSet.of(FilterOn.ASN),                        // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                null,                                            // protocolFilterList
                null,                                            // ipv4Filter
                null,                                            // ipv6Filter
                0,
                null,
                null,                                            // flowInterfaceFilter
                null,
                null,
                asnFilter,                                       // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                            // countryFilter
                null,                                            // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        filterEntries.add(entry);

        // bidirectional pairs also match the reverse direction
        if (reportType == ReportTypeDto.BIDIR_AS_PAIR) {
            // The reversed entry swaps the two strings, so for "100" and "200" it holds source
            // "200" and destination "100". Both entries share one match type and appear in the
            // same filter.
            asnFilter = AsnSourceDestinationFilter.newInstance(srcDestMatchType, destAsnString, sourceAsnString);
            entry = NFDisplayFilterSettingsEntry.newInstance(
                    true,                                            // enabled
                    FilterEntryAction.SHOW,                          // displayFilterAction
                    IpVersionMatchType.IPv4_AND_IPv6,                // filterOnIpVerSpecifier
                    (byte) 0,
                    EnumSet.of(FilterOn.ASN),                        // filterOnSet
                    EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                    EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                    null,                                            // protocolFilterList
                    null,                                            // ipv4Filter
                    null,                                            // ipv6Filter
                    0,
                    null,
                    null,                                            // flowInterfaceFilter
                    null,
                    null,
                    asnFilter,                                       // asnFilter
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,                                            // countryFilter
                    null,                                            // nbarApplicationFilter
                    null,                                            // ssrcFilter
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            filterEntries.add(entry);
        }

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Builds a filter on one host. Only value1 goes through checkNull. A null report type makes
     * the switch below throw NullPointerException, because Java cannot switch on a null enum.
     */
    public static NFDisplayFilter getFilter(final ReportTypeDto netFlowReportType, final IpAddressNameWrapper value1) {
        // value1 has to be non-null before format and getVersion are called on it.
        checkNull(value1);

        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        SourceDestinationMatchType sourceDestinationMatchTypeSrc;
        // Popularity report types match the same side as their plain address types. Any report
        // type not listed is rejected.
        switch (netFlowReportType) {
            case SRC_ADDRESS:
            case SRC_ADDRESS_POPULARITY:
                sourceDestinationMatchTypeSrc = SourceDestinationMatchType.SOURCE;
                break;
            case DST_ADDRESS:
            case DST_ADDRESS_POPULARITY:
                sourceDestinationMatchTypeSrc = SourceDestinationMatchType.DESTINATION;
                break;
            case SRC_OR_DST_ADDRESS:
                sourceDestinationMatchTypeSrc = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
                break;
            default:
                throw new IllegalArgumentException("Unsupported report type: " + netFlowReportType);
        }

        // IPv6 text uses COMPRESS_ZEROS, so an address with zero groups takes the shortened "::"
        // form. The same string fills both the source and destination arguments below, and the
        // match type decides which side is used.
        String sourceIpFilterString = value1.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
        Ipv4AddressSourceDestinationFilter ipv4Filter1 = null;
        Ipv6AddressSourceDestinationFilter ipv6Filter1 = null;
        IpVersionMatchType ipVersionMatchType;
        // Any version other than IPV4 takes the IPv6 path. Exactly one of the two address filters
        // is non-null, and the entry's IP version is narrowed to that family.
        if (value1.getVersion() == IpAddress.IpAddressVersion.IPV4) {
            ipVersionMatchType = IpVersionMatchType.IPv4;
            ipv4Filter1 = Ipv4AddressSourceDestinationFilter.newInstance(sourceDestinationMatchTypeSrc, sourceIpFilterString, sourceIpFilterString);
        } else {
            ipVersionMatchType = IpVersionMatchType.IPv6;
            ipv6Filter1 = Ipv6AddressSourceDestinationFilter.newInstance(sourceDestinationMatchTypeSrc, sourceIpFilterString, sourceIpFilterString);
        }

        // filterOnSet is IP alone, and the version specifier stops the entry from applying to
        // flows of the other family.
        NFDisplayFilterSettingsEntry entry1 = NFDisplayFilterSettingsEntry.newInstance(
                true,                                            // enabled
                FilterEntryAction.SHOW,                          // displayFilterAction
                ipVersionMatchType,                              // filterOnIpVerSpecifier
                (byte) 0,
                EnumSet.of(FilterOn.IP),                         // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                null,                                            // protocolFilterList
                ipv4Filter1,                                     // ipv4Filter
                ipv6Filter1,                                     // ipv6Filter
                0,
                null,
                null,                                            // flowInterfaceFilter
                null,
                null,
                null,                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                            // countryFilter
                null,                                            // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        filterEntries.add(entry1);

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Builds a filter on a host pair. The report type is not read here: the match is always
     * SOURCE_AND_DESTINATION, with value1 as source and value2 as destination.
     */
    public static NFDisplayFilter getFilter(final ReportTypeDto netFlowReportType, final IpAddressNameWrapper value1, final IpAddressNameWrapper value2) {
        checkNull(value1);
        checkNull(value2);

        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        // This fixed match type is why the ImmutablePair paths in the dispatcher produce the same
        // filter for every report type.
        SourceDestinationMatchType sourceDestinationMatchTypeSrc = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
        // Both addresses are formatted the same way, so IPv6 pairs use the compressed text form on
        // both sides.
        String sourceIpFilterString = value1.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
        String destinationIpFilterString = value2.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
        Ipv4AddressSourceDestinationFilter ipv4Filter1 = null;
        Ipv6AddressSourceDestinationFilter ipv6Filter1 = null;
        Ipv4AddressSourceDestinationFilter ipv4Filter2 = null;
        Ipv6AddressSourceDestinationFilter ipv6Filter2 = null;
        IpVersionMatchType ipVersionMatchType;
        // The address family and the filter class come from value1 alone. value2's text goes into
        // that same family's filter, so both addresses must belong to one family.
        if (value1.getVersion() == IpAddress.IpAddressVersion.IPV4) {
            ipVersionMatchType = IpVersionMatchType.IPv4;
            ipv4Filter1 = Ipv4AddressSourceDestinationFilter.newInstance(sourceDestinationMatchTypeSrc, sourceIpFilterString, destinationIpFilterString);
        } else {
            ipVersionMatchType = IpVersionMatchType.IPv6;
            ipv6Filter1 = Ipv6AddressSourceDestinationFilter.newInstance(sourceDestinationMatchTypeSrc, sourceIpFilterString, destinationIpFilterString);
        }

        NFDisplayFilterSettingsEntry entry1 = NFDisplayFilterSettingsEntry.newInstance(
                true,                                            // enabled
                FilterEntryAction.SHOW,                          // displayFilterAction
                ipVersionMatchType,                              // filterOnIpVerSpecifier
                (byte) 0,
                EnumSet.of(FilterOn.IP),                         // filterOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                  // filterIncludeOnSet
                null,                                            // protocolFilterList
                ipv4Filter1,                                     // ipv4Filter
                ipv6Filter1,                                     // ipv6Filter
                0,
                null,
                null,                                            // flowInterfaceFilter
                null,
                null,
                null,                                            // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                            // countryFilter
                null,                                            // nbarApplicationFilter
                null,                                            // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        filterEntries.add(entry1);

        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }

    /**
     * Host-pair plus service filter. The address filter and the entry's IP version follow the
     * family of srcIpAddress.
     */
    public static NFDisplayFilter getFilter(final IpAddressNameWrapper srcIpAddress, final IpAddressNameWrapper dstIpAddress,
                                            final IpProtocol ipProtocol, final int destPort) {
        // All three object arguments go through checkNull. destPort is a primitive int and is not
        // range-checked, so whatever number is passed ends up in the port text.
        checkNull(srcIpAddress);
        checkNull(dstIpAddress);
        checkNull(ipProtocol);

        List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();
        // A single SOURCE_AND_DESTINATION address filter ties the source and destination hosts
        // together, in the same way as the two-address overload.
        SourceDestinationMatchType sourceDestinationMatchTypeSrc = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
        String sourceIpFilterString = srcIpAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
        String destinationIpFilterString = dstIpAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);

        Ipv4AddressSourceDestinationFilter ipv4Filter = null;
        Ipv6AddressSourceDestinationFilter ipv6Filter = null;

        IpVersionMatchType ipVersionMatchType;
        if (srcIpAddress.getVersion() == IpAddress.IpAddressVersion.IPV4) {
            ipVersionMatchType = IpVersionMatchType.IPv4;
            ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(sourceDestinationMatchTypeSrc, sourceIpFilterString, destinationIpFilterString);
        } else {
            ipVersionMatchType = IpVersionMatchType.IPv6;
            ipv6Filter = Ipv6AddressSourceDestinationFilter.newInstance(sourceDestinationMatchTypeSrc, sourceIpFilterString, destinationIpFilterString);
        }

        // The protocol entry fixes only the destination port. The source port argument is empty,
        // and a destPort of 5060 becomes "5060" through string concatenation.
        List<ProtocolApplicationEntry> protocolFilterList = new ArrayList<>();
        // The protocol match type is SOURCE_AND_DESTINATION, which pairs an empty source port with
        // the given destination port.
        final L4ProtocolPortsEntry protocolEntry = L4ProtocolPortsEntry.newInstance(
                true,
                ipProtocol,
                SourceDestinationMatchType.SOURCE_AND_DESTINATION,
                "",
                "" + destPort);
        protocolFilterList.add(protocolEntry);

        // Unlike the other builders, this entry is flagged with both IP and PROTOCOL_APPLICATION,
        // and it fills both the address slot and the protocol slot. Its IP version follows
        // srcIpAddress, as the Javadoc above states.
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(
                true,                                                 // enabled
                FilterEntryAction.SHOW,                               // displayFilterAction
                ipVersionMatchType,                                   // filterOnIpVerSpecifier
                (byte) 0,
                EnumSet.of(FilterOn.IP, FilterOn.PROTOCOL_APPLICATION),   // filterOnSet
                EnumSet.noneOf(FilterOn.class),                       // filterExcludeOnSet
                EnumSet.noneOf(FilterOn.class),                       // filterIncludeOnSet
                protocolFilterList,                                   // protocolFilterList
                ipv4Filter,                                           // ipv4Filter
                ipv6Filter,                                           // ipv6Filter
                0,
                null,
                null,                                                 // flowInterfaceFilter
                null,
                null,
                null,                                                 // asnFilter
                null,
                null,
                null,
                null,
                null,
                null,                                                 // countryFilter
                null,                                                 // nbarApplicationFilter
                null,                                                 // ssrcFilter
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        filterEntries.add(entry);

        // Always returns a one-entry filter. Reverse-direction traffic gets no entry of its own
        // here, unlike BIDIR_AS_PAIR in the ASN builder.
        return NFDisplayFilter.newInstance("Flow Dashboard Report Filter", UUID.randomUUID(), filterEntries, null, true);
    }
}
