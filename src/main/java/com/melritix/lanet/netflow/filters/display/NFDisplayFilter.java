package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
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
import com.melritix.lanet.netflow.filters.display.components.model.NFLongThresholdFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NbarApplicationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedL4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SsrcFilter;
import com.melritix.lanet.netflow.filters.display.components.model.TcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A display filter is used to accept or ignore flows based on a series of filters. One or more display filters can be
 * created. A list of defined color mappings can also be specified in order to group and color items.
 */
@NotThreadSafe
public class NFDisplayFilter implements UuidSettingsRepositoryEntry, Serializable {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Final and set in every constructor, and equals and hashCode depend on it. getClone issues a
	 * new one, while getCopy and the copying factories keep the existing one.
	 */
	private final UUID uuid; // Alternate Id

	private String name; //Name
	private List<NFDisplayFilterEntry> filterEntries; //Display Filter Entries.
	private final List<ColorMappingDefinition> colorMappingDefinitions;
	/**
	 * getColorMappingDefinition accepts indexes 0 through 26, so this last valid index is where
	 * the "(Remaining)" definition is looked up.
	 */
	private static final int remainingColorMappingDefinitionIndex = 26;
	private boolean editable; //Marks whether or not the user can edit this entry.

	/**
	 * @return the remainingColorMappingDefinitionIndex - used to get the value of the index into the list of
	 * ColorMappingDefinition objects that reflects "(Remaining)"
	 */
	public static int getRemainingColorMappingDefinitionIndex() {
		return NFDisplayFilter.remainingColorMappingDefinitionIndex;
	}

	private NFDisplayFilter(String name) {

		// As always, parameter should be non-null
		if (name == null) { throw new IllegalArgumentException("name is null"); }
		// Both constructors reject null and empty names; a name made only of spaces is accepted.
		if ("".equals(name)) { throw new IllegalArgumentException("name is an empty string"); }

		//Initialize data structures.
		this.uuid = UUID.randomUUID();
		this.name = name;
		// A fresh mutable list, since addFilterEntry and the move and remove methods change it in
		// place.
		List<NFDisplayFilterEntry> emptyFilterEntries = new ArrayList<>();
		this.filterEntries = emptyFilterEntries;
		// Wrapped as unmodifiable and held in a final field, so the color mappings cannot change
		// after construction; only the name and the filter entries are mutable.
		this.colorMappingDefinitions = Collections.unmodifiableList(ColorMappingDefinitionUtils.getDefaultSettings());

		//Editability
		this.editable = true;
	}

	private NFDisplayFilter(String name, UUID uuid, List<NFDisplayFilterEntry> filterEntries,
	                        List<ColorMappingDefinition> colorMappingDefinitions, boolean isEditable) {

		// As always, parameters should be non-null
		if (name == null) { throw new IllegalArgumentException("name is null"); }
		if ("".equals(name)) { throw new IllegalArgumentException("name is an empty string"); }
		if (uuid == null) { throw new IllegalArgumentException("uuid is null"); }
		if (filterEntries == null) { throw new IllegalArgumentException("filterEntries is null"); }

		//Initialize name and alternateId.
		this.name = name;
		this.uuid = uuid;

		//Deep copy filterEntries entries. Adjust in cases where we have a non-editable display filter.
		this.filterEntries = new ArrayList<>();
		// Entries are rebuilt by type rather than shared. An entry that is neither a settings
		// entry nor a reference is left out of the copy.
		for (NFDisplayFilterEntry entry : filterEntries) {
			if (entry instanceof NFDisplayFilterSettingsEntry) {
				NFDisplayFilterSettingsEntry copy;
				// The editable flag decides how each settings entry is copied, so the same source
				// entries give different copies for editable and non-editable filters.
				if (isEditable) {
					copy = NFDisplayFilterSettingsEntry.newEditableInstance((NFDisplayFilterSettingsEntry) entry);
				} else {
					copy = NFDisplayFilterSettingsEntry.newInstance((NFDisplayFilterSettingsEntry) entry);
				}
				this.filterEntries.add(copy);
			} else if (entry instanceof NFDisplayFilterReference) {
				NFDisplayFilterReference reference = (NFDisplayFilterReference) entry;
				// just create a copy of the reference
				NFDisplayFilterReference referenceCopy =
						NFDisplayFilterReference.newInstance(reference.getUuid(), reference.getColorMappingId());
				this.filterEntries.add(referenceCopy);
			}
		}

		//Copy color mappings, or use the defaults if none are given.
		if (colorMappingDefinitions == null) {
			// Only a null list gets the defaults; an empty list is copied and stays empty.
			this.colorMappingDefinitions = Collections.unmodifiableList(ColorMappingDefinitionUtils.getDefaultSettings());
		} else {
			List<ColorMappingDefinition> colorMappingDefinitionsCopy = ColorMappingDefinitionUtils
					.getColorMappingDefinitionsCopy(colorMappingDefinitions);
			this.colorMappingDefinitions = Collections.unmodifiableList(colorMappingDefinitionsCopy);
		}

		//Editability
		this.editable = isEditable;
	}

	/**
	 * Create an instance of NetflowDisplayFilter.
	 *
	 * @param name the name, which must be a non-null, non-empty string.
	 * @return the newly instantiated NetflowDisplayFilter object.
	 */
	public static NFDisplayFilter newInstance(String name) {
		return new NFDisplayFilter(name);
	}

	/**
	 * Create an instance of NetflowDisplayFilter.
	 *
	 * @param name              the name, which must be a non-null, non-empty string.
	 * @param uuid              the alternate id, which must be non-null.
	 * @param filterEntries     the list of filter entries, which must be non-null.
	 * @param colorMappingDefinitions the list of color mappings (grouping and color).
	 * @param isEditable        an indication of whether or not this object should be editable.
	 * @return the newly instantiated NetflowDisplayFilter object.
	 */
	public static NFDisplayFilter newInstance(String name, UUID uuid, List<NFDisplayFilterEntry> filterEntries,
	                                          List<ColorMappingDefinition> colorMappingDefinitions, boolean isEditable) {
		return new NFDisplayFilter(name, uuid, filterEntries, colorMappingDefinitions, isEditable);
	}

	/**
	 * Create an instance of NetflowDisplayFilter based on another NetflowDisplayFilter object.
	 *
	 * @param netflowDisplayFilter the NetflowDisplayFilter object, which must not be null.
	 * @return the newly instantiated NetflowDisplayFilter object.
	 */
	public static NFDisplayFilter newInstance(NFDisplayFilter netflowDisplayFilter) {

		// As always, all parameters should be non-null.
		if (netflowDisplayFilter == null) { throw new IllegalArgumentException("netflowDisplayFilter is null"); }

		// Same path as getCopy: the UUID and editability are kept, and the entries are re-created
		// through the copying constructor.
		return new NFDisplayFilter(netflowDisplayFilter.getName(), netflowDisplayFilter.getAlternateId(),
		                                       netflowDisplayFilter.getFilterEntries(),
		                                       netflowDisplayFilter.getColorMappingDefinitions(),
		                                       netflowDisplayFilter.isEditable());
	}

	/**
	 * Create an instance of NetflowDisplayFilter based on a ResolvedNetflowDisplayFilter object.
	 *
	 * @param displayFilter the ResolvedNetflowDisplayFilter object, which must not be null.
	 * @return the newly instantiated NetflowDisplayFilter object.
	 */
	public static NFDisplayFilter newInstance(ResolvedNFDisplayFilter displayFilter) {
		ValidationUtils.checkNull(displayFilter);

		//Get color mapping definitions.
		//Get ids.
		List<ColorMappingDefinition> colorMappingDefinitions = new ArrayList<>();

		//Build color mapping map
		Map<ResolvedColorMappingDefinition, Byte> colorMappingMap = new HashMap<>();
		// Ids start at 0, the same id given to entries whose definition is not found.
		byte colorMappingId = 0;
		for (ResolvedColorMappingDefinition definition : displayFilter.getColorMappingDefinitions()) {
			ColorMappingDefinition newDefinition = ColorMappingDefinition.newInstance(false, definition.getLabel(),
			                                                                          definition.getColor());
			colorMappingDefinitions.add(newDefinition);
			// Ids are handed out in list order starting at 0, so each id equals the position of
			// its definition in colorMappingDefinitions and stays valid when a "(Remaining)"
			// definition is appended after them. The counter is a byte, so past 127 it wraps to
			// negative values.
			colorMappingMap.put(definition, colorMappingId++);
		}

		//To preserve (remaining) constraints, use it if config doesn't have it.
		if (!colorMappingDefinitions.isEmpty() && !colorMappingDefinitions.get(colorMappingDefinitions.size() - 1)
				.getLabel().equals("(Remaining)")) {
			// Only a non-empty list whose last label is not "(Remaining)" gets the default
			// remaining setting appended. An empty list stays empty and reaches the constructor as
			// a non-null list, so the defaults are not substituted there either.
			colorMappingDefinitions.add(ColorMappingDefinitionUtils.getDefaultRemainingSetting());
		}

		//Get filter entries
		List<NFDisplayFilterEntry> filterEntries = new ArrayList<>();

		//Build the entry.
		for (ResolvedNetflowDisplayFilterSettingsEntry entry : displayFilter.getFilterEntries()) {

			//Convert the filters the entry uses
			//-IP
			Ipv4AddressSourceDestinationFilter ipv4Filter =
					entry.getFilterOnSet().contains(FilterOn.IP) && entry.getIpVersionMatchType().equals
							(IpVersionMatchType.IPv4) ?
							Ipv4AddressSourceDestinationFilter.newInstance(entry.getIpFilter().getMatchType(),
							                                      NFDisplayFilterParsers.parseValuesListToString
									                                      (entry.getIpFilter().getSourceValuesList(), " "),
							                                      NFDisplayFilterParsers.parseValuesListToString
									                                      (entry.getIpFilter().getDestinationValuesList(), " "))
							: null;
			// Address filters are built only when FilterOn.IP is set and the entry's IP version
			// matches, so at most one of ipv4Filter and ipv6Filter is non-null. IPv6 values are
			// written with compressed zeros, and every value list is joined with single spaces.
			Ipv6AddressSourceDestinationFilter ipv6Filter =
					entry.getFilterOnSet().contains(FilterOn.IP) && entry.getIpVersionMatchType().equals
							(IpVersionMatchType.IPv6) ?
							Ipv6AddressSourceDestinationFilter.newInstance(entry.getIpFilter().getMatchType(),
							                                       NFDisplayFilterParsers.parseIpv6ValuesListToString
									                                       (entry.getIpFilter().getSourceValuesList(), " ",
									                                        Ipv6Address.FormatStyle.COMPRESS_ZEROS),
							                                       NFDisplayFilterParsers.parseIpv6ValuesListToString
									                                       (entry.getIpFilter().getDestinationValuesList(), " ",
									                                        Ipv6Address.FormatStyle.COMPRESS_ZEROS))
							: null;

			//-Flow Size
			FlowSizeFilter flowSizeFilter = null;
			if (entry.getFilterOnSet().contains(FilterOn.FLOW_SIZE)) {
				double minVal = entry.getFlowSizeFilter().getMinSize();
				double maxVal = entry.getFlowSizeFilter().getMaxSize();
				String minString;
				String maxString;

				//Size conversion is necessary if it was byte count.
				if (entry.getFlowSizeFilter().getFlowSizeType().equals(FlowSizeFilter.FlowSizeType.BYTE_COUNT)) {
					// Byte counts are scaled down by 1000 before rounding, e.g. 2500 bytes becomes
					// 2.5 and then "3", and 1499 becomes "1". Other size types are only rounded,
					// e.g. 7.6 becomes "8".
					minVal /= 1000.0;
					maxVal /= 1000.0;
					minString = String.valueOf(Math.round(minVal));
					maxString = String.valueOf(Math.round(maxVal));
				} else {
					minString = String.valueOf(Math.round(minVal));
					maxString = String.valueOf(Math.round(maxVal));
				}
				flowSizeFilter = FlowSizeFilter.newInstance(entry.getFlowSizeFilter().getFlowSizeType(), minString,
				                                            maxString);
			}

			//-Interface
			FlowInterfaceFilter interfaceFilter =
					entry.getFilterOnSet().contains(FilterOn.INTERFACE) ? FlowInterfaceFilter
							.newInstance(entry.getInterfaceFilter().getDeviceSerial(),
							             entry.getInterfaceFilter().getInterfaceName(),
							             entry.getInterfaceFilter().getInterfaceFilterDirection()) :
							null;

			//-Device
			DeviceSerial deviceFilter = null;

			//-Tcp flag
			TcpFlagsFilter tcpFlagsFilter = entry.getFilterOnSet().contains(FilterOn.TCP_FLAGS) ?
					TcpFlagsFilter.newInstance(entry.getTcpFlagsFilter().getMatchType(),
					                                  entry.getTcpFlagsFilter().getTcpFlagsValue())
					: null;

			//-ASN
			AsnSourceDestinationFilter asnSourceDestinationFilter = entry.getFilterOnSet().contains(FilterOn.ASN) ?
					AsnSourceDestinationFilter.newInstance(entry.getAsnSourceDestinationFilter().getMatchType(),
					                                              NFDisplayFilterParsers.parseValuesListToString
							                                              (entry.getAsnSourceDestinationFilter().getSourceValuesList(), " "),
					                                              NFDisplayFilterParsers.parseValuesListToString
							                                              (entry.getAsnSourceDestinationFilter().getDestinationValuesList(), " ")) : null;

			//-Next Hop Ip address
			Ipv4AddressFilter nextHopIpv4Filter =
					entry.getFilterOnSet().contains(FilterOn.NEXT_HOP_IP) && entry.getIpVersionMatchType()
							.equals(IpVersionMatchType.IPv4) ?
							Ipv4AddressFilter.newInstance(NFDisplayFilterParsers.parseValuesListToString(entry.getNextHopIpFilter()
							                                                                                     .getValuesList(), " ")) :
							null;
			// As with the address filters, the next hop filter follows the entry's IP version. The
			// IPv6 flow label filter below is likewise built only for IPv6 entries.
			Ipv6AddressFilter nextHopIpv6Filter =
					entry.getFilterOnSet().contains(FilterOn.NEXT_HOP_IP) && entry.getIpVersionMatchType()
							.equals(IpVersionMatchType.IPv6) ?
							Ipv6AddressFilter.newInstance(NFDisplayFilterParsers.parseIpv6ValuesListToString(entry.getNextHopIpFilter()
							                                                                                        .getValuesList(), " ",
							                                                                                 Ipv6Address.FormatStyle.COMPRESS_ZEROS)) :
							null;

			//-IPv6 Flow Label
			Ipv6FlowLabelFilter ipv6FlowLabelFilter =
					entry.getFilterOnSet().contains(FilterOn.IPV6_FLOW_LABEL) && entry.getIpVersionMatchType()
							.equals(IpVersionMatchType.IPv6) ?
							Ipv6FlowLabelFilter.newInstance(NFDisplayFilterParsers.parseValuesListToString(entry.getIpv6FlowLabelFilter()
							                                                                                       .getValuesList(), " ")) :
							null;

			//-MAC Address
			MacAddressSourceDestinationFilter macAddressSourceDestinationFilter =
					entry.getFilterOnSet().contains(FilterOn.MAC_ADDRESS) ? MacAddressSourceDestinationFilter.newInstance
							(entry.getMacAddressFilter().getMatchType(),
							 NFDisplayFilterParsers.parseValuesListToString(entry.getMacAddressFilter().getSourceValuesList(), " "),
							 NFDisplayFilterParsers.parseValuesListToString(entry.getMacAddressFilter()
							                                                        .getDestinationValuesList(), " ")) : null;

			//-VLAN ID
			VlanSourceDestinationFilter vlanSourceDestinationFilter =
					entry.getFilterOnSet().contains(FilterOn.VLAN_ID) ? VlanSourceDestinationFilter.newInstance
							(entry.getVlanFilter().getMatchType(),
							 NFDisplayFilterParsers.parseValuesListToString(entry.getVlanFilter().getSourceValuesList(), " "),
							 NFDisplayFilterParsers.parseValuesListToString(entry.getVlanFilter()
							                                                        .getDestinationValuesList(), " ")) : null;

			//-Country
			CountrySourceDestinationFilter countryFilter =
					entry.getFilterOnSet().contains(FilterOn.COUNTRY) ? CountrySourceDestinationFilter.newInstance
							(entry.getCountryFilter().getMatchType(),
							 NFDisplayFilterParsers.parseValuesListToString(entry.getCountryFilter().getSourceValuesList(), " "),
							 NFDisplayFilterParsers.parseValuesListToString(entry.getCountryFilter()
							                                                        .getDestinationValuesList(), " ")) : null;

			//-NBAR Application
			NbarApplicationFilter nbarApplicationFilter =
					entry.getFilterOnSet().contains(FilterOn.NBAR_APPLICATION) ?
							NbarApplicationFilter.newInstance(NFDisplayFilterParsers.parseValuesListToString(entry.getNbarApplicationFilter()
							                                                                                         .getValuesList(), " ")) :
							null;
			//-SSRC
			SsrcFilter ssrcFilter =
					entry.getFilterOnSet().contains(FilterOn.SSRC) ? SsrcFilter.newInstance(NFDisplayFilterParsers
							                                                                  .parseValuesListToString
									                                                                  (entry.getSsrcFilter()
									                                                                        .getValuesList
											                                                                         (),
									                                                                   " ")) : null;

			// Each threshold filter is rebuilt from its relational match type and the threshold as
			// decimal text, e.g. a threshold of 150 becomes "150", with an empty string as the
			// last argument.
			NFLongThresholdFilter packetLossCountFilter = entry.getFilterOnSet().contains(FilterOn.PACKET_LOSS_COUNT)
					?
					NFLongThresholdFilter.newInstance(entry.getPacketLossCountFilter().getRelationalMatchType(),
					                                      entry.getPacketLossCountFilter().getThresholdValue()
							                                      .toString(), "") : null;

			NFLongThresholdFilter lossEventCountFilter = entry.getFilterOnSet().contains(FilterOn.LOSS_EVENT_COUNT) ?
					NFLongThresholdFilter.newInstance(entry.getLossEventCountFilter().getRelationalMatchType(),
					                                      entry.getLossEventCountFilter().getThresholdValue()
							                                      .toString(), "") : null;

			NFLongThresholdFilter jitterMeanFilter = entry.getFilterOnSet().contains(FilterOn.JITTER_MEAN) ?
					NFLongThresholdFilter.newInstance(entry.getJitterMeanFilter().getRelationalMatchType(),
					                                      entry.getJitterMeanFilter().getThresholdValue()
							                                      .toString(), "") : null;

			NFLongThresholdFilter jitterMaxFilter = entry.getFilterOnSet().contains(FilterOn.JITTER_MAX) ?
					NFLongThresholdFilter.newInstance(entry.getJitterMaxFilter().getRelationalMatchType(),
					                                      entry.getJitterMaxFilter().getThresholdValue()
							                                      .toString(), "") : null;

			NFLongThresholdFilter jitterMinFilter = entry.getFilterOnSet().contains(FilterOn.JITTER_MIN) ?
					NFLongThresholdFilter.newInstance(entry.getJitterMinFilter().getRelationalMatchType(),
					                                      entry.getJitterMinFilter().getThresholdValue()
							                                      .toString(), "") : null;

			NFLongThresholdFilter roundTripTimeFilter = entry.getFilterOnSet().contains(FilterOn.ROUND_TRIP_TIME) ?
					NFLongThresholdFilter.newInstance(entry.getRoundTripTimeFilter().getRelationalMatchType(),
					                                      entry.getRoundTripTimeFilter().getThresholdValue()
							                                      .toString(), "") : null;

			NFLongThresholdFilter meanMediaBitRateFilter =
					entry.getFilterOnSet().contains(FilterOn.MEAN_MEDIA_BIT_RATE) ?
							NFLongThresholdFilter.newInstance(entry.getMeanMediaBitRateFilter().getRelationalMatchType(),
							                                      entry.getMeanMediaBitRateFilter()
									                                      .getThresholdValue().toString(), "") : null;

			//Get color mapping
			Byte colorMappingIdValue = colorMappingMap.get(entry.getColorMappingDefinition());

			//-Data Record Filters
			DataRecordFilter dataRecordFilter = null;
			if (entry.getDataRecordFilter() != null) {
				dataRecordFilter = entry.getDataRecordFilter().copy();
			}

			//Default if the entry does not have a defined color mapping.
			if (colorMappingIdValue == null) { colorMappingIdValue = 0; }

			// By this point colorMappingIdValue is never null: an entry whose definition is not
			// among the converted ones falls back to id 0, the first definition.
			final NFDisplayFilterSettingsEntry newEntry;

			// create a custom protocol instance when the entry has protocol settings
			// but no protocol filter UUID
			if (entry.getProtocolApplicationFilterUuid() == null && entry.getProtocolApplicationFilterSettings() != null) {

				// Protocol settings are rebuilt as custom entries only when no protocol filter
				// UUID is set. When a UUID is present, the settings are not converted and the
				// entry keeps only the UUID.
				List<ProtocolApplicationEntry> protocolApplicationFilterEntryList = new ArrayList<>();
				for (ResolvedL4ProtocolPortsEntry resolvedProtEntry : entry.getProtocolApplicationFilterSettings()) {
					L4ProtocolPortsEntry protEntry =
							L4ProtocolPortsEntry.newInstance(false, resolvedProtEntry.getProtocol(),
							                                     resolvedProtEntry.getMatchType(),
							                                     NFDisplayFilterParsers.parseValuesListToString(resolvedProtEntry.getSourceValuesList(), " "),
							                                     NFDisplayFilterParsers.parseValuesListToString(resolvedProtEntry.getDestinationValuesList(), " "));
					protocolApplicationFilterEntryList.add(protEntry);
				}

				newEntry =
						NFDisplayFilterSettingsEntry.newCustomProtocolInstance(false, entry.getFilterEntryAction(),
						                                                           entry.getIpVersionMatchType(),
						                                                           colorMappingIdValue,
						                                                           entry.getFilterOnSet(),
						                                                           EnumSet.noneOf(FilterOn.class),
						                                                           EnumSet.noneOf(FilterOn.class),
						                                                           protocolApplicationFilterEntryList,
						                                                           ipv4Filter, ipv6Filter,
						                                                           entry.getDscpValue(), flowSizeFilter,
						                                                           interfaceFilter, deviceFilter,
						                                                           tcpFlagsFilter, asnSourceDestinationFilter,
						                                                           nextHopIpv4Filter, nextHopIpv6Filter,
						                                                           ipv6FlowLabelFilter,
						                                                           macAddressSourceDestinationFilter,
						                                                           vlanSourceDestinationFilter,
						                                                           countryFilter,
						                                                           nbarApplicationFilter, ssrcFilter,
						                                                           packetLossCountFilter,
						                                                           lossEventCountFilter,
						                                                           jitterMeanFilter, jitterMaxFilter,
						                                                           jitterMinFilter, roundTripTimeFilter,
						                                                           meanMediaBitRateFilter, dataRecordFilter);
			} else {
				// otherwise the entry refers to a protocol filter by UUID, or has no protocol filter

				newEntry =
						NFDisplayFilterSettingsEntry.newInstance(false, entry.getFilterEntryAction(),
						                                             entry.getIpVersionMatchType(),
						                                             colorMappingIdValue,
						                                             entry.getFilterOnSet(),
						                                             EnumSet.noneOf(FilterOn.class),
						                                             EnumSet.noneOf(FilterOn.class),
						                                             entry.getProtocolApplicationFilterUuid(), ipv4Filter,
						                                             ipv6Filter, entry.getDscpValue(),
						                                             flowSizeFilter, interfaceFilter, deviceFilter,
						                                             tcpFlagsFilter,
						                                             asnSourceDestinationFilter, nextHopIpv4Filter,
						                                             nextHopIpv6Filter,
						                                             ipv6FlowLabelFilter,
						                                             macAddressSourceDestinationFilter,
						                                             vlanSourceDestinationFilter, countryFilter,
						                                             nbarApplicationFilter,
						                                             ssrcFilter, packetLossCountFilter,
						                                             lossEventCountFilter, jitterMeanFilter,
						                                             jitterMaxFilter, jitterMinFilter,
						                                             roundTripTimeFilter, meanMediaBitRateFilter,
						                                             dataRecordFilter);

			}

			filterEntries.add(newEntry);
		}

		// The converted filter keeps the resolved filter's name and UUID but is always
		// non-editable, so the constructor copies its settings entries with newInstance rather
		// than newEditableInstance.
		return newInstance(displayFilter.getName(), displayFilter.getUuid(), filterEntries,
		                           colorMappingDefinitions, false);
	}

	/**
	 * Returns a deep copy of this object.
	 *
	 * @return a deep copy of this object.
	 */
	public NFDisplayFilter getCopy() {
		// Goes through the copying constructor with the same UUID and editability, so settings
		// entries and references are re-created and color mappings are copied.
		return new NFDisplayFilter(getName(), getAlternateId(), getFilterEntries(),
		                                   getColorMappingDefinitions(), isEditable());
	}

	/**
	 * Clone this object to a new, editable object with a new UUID.
	 *
	 * @param newName the new name, which must be non-null, non-empty.
	 * @return the result of the operation.
	 */
	public NFDisplayFilter getClone(String newName) {
		if (newName == null) {
			throw new IllegalArgumentException("newName is null");
		}
		// A clone always gets a new random UUID and is editable, so its settings entries are
		// copied with newEditableInstance even when this filter is not editable. An empty name is
		// still rejected by the constructor.
		return new NFDisplayFilter(newName, UUID.randomUUID(), getFilterEntries(), getColorMappingDefinitions(), true);
	}

	@Override
	public UUID getAlternateId() {
		return this.uuid;
	}

	/**
	 * Add a filter entry.
	 *
	 * @param entry the filter entry.
	 * @return the index at which the entry was added.
	 */
	public int addFilterEntry(NFDisplayFilterEntry entry) {
		// Nothing here checks for null entries or for editability. The entry always goes at the
		// end, so the returned index is the new size minus one.
		this.filterEntries.add(entry);

		return this.filterEntries.size() - 1;
	}

	/**
	 * Remove a filter entry.
	 *
	 * @param index the index of the entry to be removed.
	 * @return the filter entry that had been at the specified index.
	 */
	public NFDisplayFilterEntry removeFilterEntry(int index) {

		// On an empty list every index is out of range, and the message reads "between 0 and -1".
		if (index < 0 || index >= this.filterEntries.size()) {
			throw new IllegalArgumentException("index must be a value between 0 and " + (this.filterEntries.size() -
					1));
		}

		return this.filterEntries.remove(index);
	}

	/**
	 * @param filterReferenceUuid - the UUID of the NFDisplayFilterReference object we are looking for.
	 * @return true if the list contains a reference to filterReferenceUuid. False if not.
	 */
	public boolean containsFilterEntryFilterReference(UUID filterReferenceUuid) {
		for (int index = 0; index < this.filterEntries.size(); index++) {
			NFDisplayFilterEntry filterEntry = this.filterEntries.get(index);
			// if the filterEntry is a NFDisplayFilterReference, check the associated ReferenceID.
			// we'll return true immediately if a match is found
			if ((filterEntry instanceof NFDisplayFilterReference) && ((NFDisplayFilterReference) filterEntry).getUuid()
					.equals(filterReferenceUuid)) {
				// Stops at the first matching reference; settings entries never match.
				return true;
			}
		}
		return false;
	}

	/**
	 * This will remove all filter references that match 'filterReferenceUuid'.
	 *
	 * @param filterReferenceUuid the UUID of the NFDisplayFilterReference object we are looking for to remove it
	 * from the list.
	 * @return true if the list entry is removed. Returns false if it does not exist in the list.
	 */
	public boolean removeFilterEntryFilterReference(UUID filterReferenceUuid) {
		boolean result = false;

		// Since we are potentially removing objects from the list we are iterating over, to avoid
		// ConcurrentModificationExceptions, we save off the index of the object we will remove, then remove them.
		List<Integer> entriesToRemove = new ArrayList<>();
		// Scanning from the end records matching indexes in descending order, so each later
		// removal targets a lower index that earlier removals have not shifted. Example: matches
		// at 1 and 3 are recorded as [3, 1]; removing 3 first leaves the entry at index 1 in
		// place.
		for (int index = this.filterEntries.size() - 1; index >= 0; index--) {
			NFDisplayFilterEntry filterEntry = this.filterEntries.get(index);
			// if the filterEntry is a NFDisplayFilterReference, check the associated UUID.
			if ((filterEntry instanceof NFDisplayFilterReference) && ((NFDisplayFilterReference) filterEntry).getUuid()
					.equals(filterReferenceUuid)) {
				entriesToRemove.add(index);
			}
		}
		// now we try to remove the entries in entriesToRemove from this.filterEntries;
		if (!entriesToRemove.isEmpty()) {
			// The int loop variable unboxes each stored index, so List.remove(int) runs and
			// removes by position; with an Integer loop variable List.remove(Object) would be
			// chosen and would look for an equal element instead.
			for (int entryIndex : entriesToRemove) {
				this.filterEntries.remove(entryIndex);
				// Set on each removal, so it stays false only when no reference matched.
				result = true;
			}
		}
		return result;
	}

	/**
	 * Move an entry up.
	 *
	 * @param index the index of the entry to be moved up.
	 */
	public void moveFilterEntryUp(int index) {
		if (index < 0 || index >= filterEntries.size()) {
			throw new IllegalArgumentException("index must be a value between 0 and " + (filterEntries.size() - 1));
		}

		// Moving the first entry up leaves the list unchanged rather than throwing.
		if (index != 0) {
			Collections.swap(filterEntries, index, index - 1);
		}
	}

	/**
	 * Move an entry down.
	 *
	 * @param index the index of the entry to be moved down.
	 */
	public void moveFilterEntryDown(int index) {
		if (index < 0 || index >= filterEntries.size()) {
			throw new IllegalArgumentException("index must be a value between 0 and " + (filterEntries.size() - 1));
		}

		// Moving the last entry down leaves the list unchanged rather than throwing.
		if (index < (filterEntries.size() - 1)) {
			Collections.swap(filterEntries, index, index + 1);
		}
	}

	/**
	 * @return an unmodifiable copy of the list of filter entries.
	 */
	public List<NFDisplayFilterEntry> getFilterEntries() {
		// A snapshot: later changes to this filter do not show through, and trying to modify the
		// returned list throws UnsupportedOperationException. The entries themselves are shared,
		// not copied.
		return Collections.unmodifiableList(new ArrayList<>(this.filterEntries));
	}

	/**
	 * Set the filter entries.
	 *
	 * @param filterEntries the list of filter entries.
	 */
	public void setFilterEntries(List<NFDisplayFilterEntry> filterEntries) {
		//Copy the list of entries provided and store it in the filter.
		List<NFDisplayFilterEntry> filterEntriesCopy = new ArrayList<>();
		// Only the list is copied; the entries are shared with the caller. A null argument throws
		// NullPointerException from addAll.
		filterEntriesCopy.addAll(filterEntries);

		this.filterEntries = filterEntriesCopy;
	}

	/**
	 * Get the color mapping.
	 *
	 * @param index the index, which must be a value between 0 and 26, inclusive.
	 * @return the ColorMappingDefinition for the index value specified.
	 */
	public ColorMappingDefinition getColorMappingDefinition(byte index) {
		// The upper bound matches remainingColorMappingDefinitionIndex. A list with fewer than 27
		// definitions still throws IndexOutOfBoundsException from get for indexes past its end.
		if (index < 0 || index > 26) {
			throw new IllegalArgumentException("index must be a value between 0 and 26, inclusive.");
		}

		return this.colorMappingDefinitions.get(index);
	}

	/**
	 * Use this method with care as the list of color mappings is an unmodifiable list, but the color mappings
	 * contained in the list are not copied.
	 */
	public List<ColorMappingDefinition> getColorMappingDefinitions() {
		return this.colorMappingDefinitions;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Set the name.
	 *
	 * @param name the name.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isEditable() {
		return this.editable;
	}

	/**
	 * Object level equals method.
	 *
	 * @param obj the other object for comparison.
	 * @return true if this object has the same value as the param.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof NFDisplayFilter)) {
			return false;
		} else {
			return equals((NFDisplayFilter) obj);
		}
	}

	/**
	 * Type specific equals method.
	 *
	 * @param displayFilter the other flow filter for comparison.
	 * @return true if this flowFilter has the same value as the param.
	 */
	public boolean equals(NFDisplayFilter displayFilter) {
		if (displayFilter != null) {
			// filterEntries is compared with the snapshot returned by getFilterEntries.
			// List.equals compares elements in order, so the two list types need not match.
			return (uuid.equals(displayFilter.getAlternateId()) && name.equals(displayFilter
					                                                                .getName()) && colorMappingDefinitions.equals(displayFilter
							                                                                                                              .getColorMappingDefinitions()) && filterEntries
					                .equals(displayFilter.getFilterEntries())
					        && (editable == displayFilter.isEditable()));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Covers the same five fields as equals. The name and the filter entries are mutable, so
		// the hash changes with them; a filter changed while stored in a hash-based collection can
		// no longer be found there.
		int hash = 5;
		hash = 53 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		hash = 53 * hash + (this.name != null ? this.name.hashCode() : 0);
		hash = 53 * hash + (this.filterEntries != null ? this.filterEntries.hashCode() : 0);
		hash = 53 * hash + (this.colorMappingDefinitions != null ? this.colorMappingDefinitions
				.hashCode() : 0);
		hash = 53 * hash + (this.editable ? 1 : 0);
		return hash;
	}
}
