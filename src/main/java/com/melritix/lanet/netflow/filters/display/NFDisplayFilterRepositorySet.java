/*
 * Holds a protocol-application definition repository and a display-filter repository side by side.
 * It expands display filters into flat lists of settings entries and swaps in new repository
 * contents while announcing what changed. A filter entry is either a settings entry or a reference
 * to another filter by UUID. The resolution methods follow references recursively, choose a colour
 * mapping for each entry and turn each entry into a resolved form through a builder. The update
 * methods first build complete new repositories and compare old and new filters in
 * placeholder-resolved form; they then replace both fields and fire events through the two change
 * managers.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.core.netflow.filter.display.listener.NFDisplayFilterChangeManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationChangeManager;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationRepository;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registry for all protocol application definitions and Display Filters defined
 * for NetFlow.
 *
 * This class is not thread safe.
 *
 */
@NotThreadSafe
public class NFDisplayFilterRepositorySet implements Serializable {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Replaced wholesale by the update methods, so a reference obtained from
	 * getDefinitionRepository before an update keeps pointing at the old repository.
	 */
	private ProtocolApplicationRepository definitionRepository;
	/**
	 * Also replaced wholesale by the update methods; its entriesMap is read directly by the update
	 * methods and by equals.
	 */
	private NFDisplayFilterRepository filterRepository;
	/**
	 * Initialised at declaration, so every instance gets its own manager instead of sharing one.
	 * That includes copies made through the two-argument factory and the temporary sets built
	 * inside the update methods.
	 */
	private ProtocolApplicationChangeManager definitionChangeManager = ProtocolApplicationChangeManager.newInstance();
	/**
	 * Receives the filter-settings events fired at the end of updateFilterRepository and
	 * updateRepositorySet.
	 */
	private NFDisplayFilterChangeManager filterChangeManager = NFDisplayFilterChangeManager.newInstance();

	/**
	 * Starts with empty repositories from the no-argument factories.
	 */
	private NFDisplayFilterRepositorySet() {
		this.definitionRepository = ProtocolApplicationRepository.newInstance();
		this.filterRepository = NFDisplayFilterRepository.newInstance();
	}

	/**
	 * Builds new repository objects from the entry lists of the given ones instead of keeping the
	 * given objects, so this set holds repositories of its own.
	 */
	private NFDisplayFilterRepositorySet(ProtocolApplicationRepository definitionRepository,
			NFDisplayFilterRepository filterRepository) {
		ValidationUtils.checkNull(definitionRepository);
		ValidationUtils.checkNull(filterRepository);

		this.definitionRepository = ProtocolApplicationRepository.newInstance(definitionRepository.getEntryListCopy());

		// The entries come from an existing repository, so a duplicate name or alternate id is
		// treated as a broken source and rethrown unchecked with the cause attached.
		try {
			this.filterRepository = NFDisplayFilterRepository.newInstance(filterRepository.getEntryListCopy());
		} catch (DuplicateNameException dne) {
			throw new IllegalStateException("filterRepository is not in a consistent state", dne);
		} catch (DuplicateAlternateIdException daie) {
			throw new IllegalStateException("filterRepository is not in a consistent state", daie);
		}

	}

	public static NFDisplayFilterRepositorySet newInstance() {
		return new NFDisplayFilterRepositorySet();
	}

	/**
	 * Copying factory; the private constructor rebuilds both given repositories rather than
	 * storing them.
	 */
	public static NFDisplayFilterRepositorySet newInstance(ProtocolApplicationRepository definitionRepository,
			NFDisplayFilterRepository filterRepository) {
		return new NFDisplayFilterRepositorySet(definitionRepository, filterRepository);
	}

	/**
	 * Returns the field itself, not a copy, so entries added through it change this set, as
	 * createDisplayFilterEntryFromFlow does.
	 */
	public ProtocolApplicationRepository getDefinitionRepository() {
		return definitionRepository;
	}

	public NFDisplayFilterRepository getFilterRepository() {
		return filterRepository;
	}

	public ProtocolApplicationChangeManager getDefinitionChangeManager() {
		return definitionChangeManager;
	}

	public NFDisplayFilterChangeManager getFilterChangeManager() {
		return filterChangeManager;
	}

	/**
	 * Turns one settings entry into its resolved form. The builder starts from the entry's action,
	 * its IP version match and the colour mapping the caller already chose. Each criterion is
	 * added only when its FilterOn flag is in the entry's set and, for most criteria, its value is
	 * non-null. A flag whose value is null is skipped without error, so an entry may resolve to
	 * fewer criteria than its flag set names. A non-null history service resolves interface
	 * filters against device history at the given date.
	 */
	private ResolvedNetflowDisplayFilterSettingsEntry getResolvedDisplayFilterSettingsEntry(
			HistoricalDeviceInfoService historicalDeviceInfoService, NFDisplayFilterSettingsEntry entry,
			ColorMappingDefinition colorMappingDefinition, long date, DeviceSerial deviceSerial)
			throws InterfaceFilterResolutionException {
		ResolvedNetflowDisplayFilterSettingsEntry.Builder filterEntryBuilder = new ResolvedNetflowDisplayFilterSettingsEntry.Builder(
				entry.getFilterEntryAction(), entry.getIpVersionMatchType())
				.addColorMapping(ResolvedColorMappingDefinition.newInstance(colorMappingDefinition));
		if (entry.getFilterOnSet().contains(FilterOn.PROTOCOL_APPLICATION)) {
			// Stays null when neither a single protocol-application filter nor an entry list is
			// set; the builder then receives a null filter and a null list.
			List<ResolvedL4ProtocolPortsEntry> protocolPortsEntryList = null;

			// A single filter UUID takes precedence over an entry list; when both are set, the
			// list is ignored.
			if (entry.getProtocolApplicationFilter() != null) {
				protocolPortsEntryList = getDefinitionRepository()
						.getResolvedFullProtocolPortsEntryList(entry.getProtocolApplicationFilter());
			} else if (entry.getProtocolApplicationFilterEntryList() != null) {
				protocolPortsEntryList = getDefinitionRepository()
						.getResolvedFullProtocolPortsEntryList(entry.getProtocolApplicationFilterEntryList());
			}

			filterEntryBuilder.addProtocolApplicationFilter(entry.getProtocolApplicationFilter(),
					protocolPortsEntryList);
		}

		if (entry.getFilterOnSet().contains(FilterOn.INTERFACE)) {
			// An interface filter lacking either its device serial or its interface name is
			// dropped without error.
			if (entry.getInterfaceFilter() != null && entry.getInterfaceFilter().getDeviceSerial() != null
					&& entry.getInterfaceFilter().getInterfaceName() != null) {
				ResolvedFlowInterfaceFilter resolvedInterfaceFilter = null;
				if (historicalDeviceInfoService != null) {
					// Rejects an interface filter for another device only when a specific device
					// is requested. A request for device S1 against an interface filter on S2
					// throws. A null device, or the all-devices serial, lets the filter resolve
					// whatever its device.
					if ((deviceSerial != null)
							&& (!(deviceSerial.getSerialString()
									.equals(entry.getInterfaceFilter().getDeviceSerial().getSerialString())))
							&& (!(deviceSerial.getSerialString()
									.equals(ReportingConstants.ALL_DEVICES_SERIAL.getSerialString())))) {
						throw InterfaceFilterResolutionException.newDeviceMismatchInstance(deviceSerial);
					}

					// The two null arguments are passed unchanged; resolution relies on the
					// history service and the date given to this method.
					resolvedInterfaceFilter = ResolvedFlowInterfaceFilter.newInstance(historicalDeviceInfoService, null,
							null, entry.getInterfaceFilter(), date);
				} else {
					// Without a history service no lookup happens, so a placeholder built from the
					// unresolved filter is used; the placeholder resolution methods always take
					// this path.
					resolvedInterfaceFilter = ResolvedFlowInterfaceFilter
							.newPlaceholderInstance(entry.getInterfaceFilter());
				}
				filterEntryBuilder.addInterfaceFilter(resolvedInterfaceFilter);
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.DEVICE)) {
			if (entry.getDeviceFilter() != null) {
				DeviceSerial deviceFilter = entry.getDeviceFilter();
				filterEntryBuilder.addDeviceFilter(ResolvedFlowDeviceFilter.newInstance(deviceFilter));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.IP)) {
			if (entry.getIpFilter() != null) {
				filterEntryBuilder
						.addIpAddressFilter(ResolvedIpAddressSourceDestinationFilter.newInstance(entry.getIpFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.FLOW_SIZE)) {
			if (entry.getFlowSizeFilter() != null) {
				filterEntryBuilder.addFlowSizeFilter(ResolvedFlowSizeFilter.newInstance(entry.getFlowSizeFilter()));
			}
		}

		// Unlike the other criteria, DSCP is added without a null check whenever its flag is
		// present.
		if (entry.getFilterOnSet().contains(FilterOn.DSCP)) {
			filterEntryBuilder.addDscpFilter(entry.getDscpValue());
		}

		if (entry.getFilterOnSet().contains(FilterOn.TCP_FLAGS)) {
			if (entry.getTcpFlagsFilter() != null) {
				filterEntryBuilder.addTcpFlagsFilter(ResolvedTcpFlagsFilter.newInstance(entry.getTcpFlagsFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.ASN)) {
			if (entry.getAsnSourceDestinationFilter() != null) {
				filterEntryBuilder
						.addAsnFilter(ResolvedAsnSourceDestinationFilter.newInstance(entry.getAsnSourceDestinationFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.NEXT_HOP_IP)) {
			if (entry.getNextHopIpFilter() != null) {
				filterEntryBuilder.addNextHopIpFilter(ResolvedNextHopIpFilter.newInstance(entry.getNextHopIpFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.IPV6_FLOW_LABEL)) {
			if (entry.getIpv6FlowLabelFilter() != null) {
				filterEntryBuilder
						.addIpv6FlowLabelFilter(ResolvedIpv6FlowLabelFilter.newInstance(entry.getIpv6FlowLabelFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.MAC_ADDRESS)) {
			if (entry.getMacAddressFilter() != null) {
				filterEntryBuilder.addMacAddressFilter(
						ResolvedMacAddressSourceDestinationFilter.newInstance(entry.getMacAddressFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.VLAN_ID)) {
			if (entry.getVlanFilter() != null) {
				filterEntryBuilder
						.addVlanFilter(ResolvedVlanSourceDestinationFilter.newInstance(entry.getVlanFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.COUNTRY)) {
			if (entry.getCountryFilter() != null) {
				filterEntryBuilder
						.addCountryFilter(ResolvedCountryNameFilter.newInstance(entry.getCountryFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.NBAR_APPLICATION)) {
			if (entry.getNbarApplicationFilter() != null) {
				filterEntryBuilder
						.addNbarApplicationFilter(ResolvedNbarApplicationFilter.newInstance(entry.getNbarApplicationFilter()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.SSRC)) {
			if (entry.getSsrcFilter() != null) {
				filterEntryBuilder.addSsrcFilter(ResolvedSsrcFilter.newInstance(entry.getSsrcFilter()));
			}
		}

		// Each of the seven threshold criteria below is rebuilt as a
		// ResolvedNFThresholdFilter<Long> from only its relational match type and threshold value.
		if (entry.getFilterOnSet().contains(FilterOn.PACKET_LOSS_COUNT)) {
			if (entry.getPacketLossCountFilter() != null) {
				filterEntryBuilder.addPacketLossCountFilter(new ResolvedNFThresholdFilter<Long>(
						entry.getPacketLossCountFilter().getRelationalMatchType(),
						entry.getPacketLossCountFilter().getThresholdValue()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.LOSS_EVENT_COUNT)) {
			if (entry.getLossEventCountFilter() != null) {
				filterEntryBuilder.addLossEventCountFilter(new ResolvedNFThresholdFilter<Long>(
						entry.getLossEventCountFilter().getRelationalMatchType(),
						entry.getLossEventCountFilter().getThresholdValue()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.JITTER_MEAN)) {
			if (entry.getJitterMeanFilter() != null) {
				filterEntryBuilder.addJitterMeanFilter(new ResolvedNFThresholdFilter<Long>(
						entry.getJitterMeanFilter().getRelationalMatchType(),
						entry.getJitterMeanFilter().getThresholdValue()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.JITTER_MAX)) {
			if (entry.getJitterMaxFilter() != null) {
				filterEntryBuilder.addJitterMaxFilter(new ResolvedNFThresholdFilter<Long>(
						entry.getJitterMaxFilter().getRelationalMatchType(),
						entry.getJitterMaxFilter().getThresholdValue()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.JITTER_MIN)) {
			if (entry.getJitterMinFilter() != null) {
				filterEntryBuilder.addJitterMinFilter(new ResolvedNFThresholdFilter<Long>(
						entry.getJitterMinFilter().getRelationalMatchType(),
						entry.getJitterMinFilter().getThresholdValue()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.ROUND_TRIP_TIME)) {
			if (entry.getRoundTripTimeFilter() != null) {
				filterEntryBuilder.addRoundTripTimeFilter(new ResolvedNFThresholdFilter<Long>(
						entry.getRoundTripTimeFilter().getRelationalMatchType(),
						entry.getRoundTripTimeFilter().getThresholdValue()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.MEAN_MEDIA_BIT_RATE)) {
			if (entry.getMeanMediaBitRateFilter() != null) {
				filterEntryBuilder.addMeanMediaBitRateFilter(new ResolvedNFThresholdFilter<Long>(
						entry.getMeanMediaBitRateFilter().getRelationalMatchType(),
						entry.getMeanMediaBitRateFilter().getThresholdValue()));
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.DATA_RECORD)) {
			if (entry.getDataRecordFilter() != null) {
				// Passes the result of copy() rather than the stored data record filter object.
				filterEntryBuilder.addDataRecordFilter(entry.getDataRecordFilter().copy());
			}
		}

		if (entry.getFilterOnSet().contains(FilterOn.FILTER)) {
			if (entry.getFilters() != null) {
				// Wrapping in a new ArrayList means later changes to the entry's own collection do
				// not show in the resolved entry.
				filterEntryBuilder.addFilters(new ArrayList<>(entry.getFilters()));
			}
		}

		return filterEntryBuilder.build();
	}

	/**
	 * Flattens a filter's entries into settings entries only, replacing each reference by the
	 * settings entries of the filter it names, recursively. Settings entries are added as new
	 * instances built from the originals, with their colour id replaced when
	 * colorMappingIdOverride is non-null. Entries of any other type are skipped. The output keeps
	 * the input order, with a reference's expansion placed where the reference stood.
	 */
	private List<NFDisplayFilterSettingsEntry> getUnresolvedFullDisplayFilterSettingsEntryList(
			List<NFDisplayFilterEntry> filterEntries, Byte colorMappingIdOverride) {
		ValidationUtils.checkNull(filterEntries);

		List<NFDisplayFilterSettingsEntry> result = new ArrayList<NFDisplayFilterSettingsEntry>();

		for (NFDisplayFilterEntry entry : filterEntries) {
			if (entry instanceof NFDisplayFilterSettingsEntry) {
				NFDisplayFilterSettingsEntry filterEntry = (NFDisplayFilterSettingsEntry) entry;

				// Setting the colour on the new instance leaves the stored entry's colour id as it
				// was.
				NFDisplayFilterSettingsEntry filterEntryCopy = NFDisplayFilterSettingsEntry.newInstance(filterEntry);
				// The override is the colour id of the reference that led here, so all entries
				// pulled in through one reference take its colour. A reference with colour 2 to a
				// filter whose entries use colours 0 and 1 yields two entries, both set to 2.
				if (colorMappingIdOverride != null) {
					filterEntryCopy.setColorMappingId(colorMappingIdOverride);
				}

				result.add(filterEntryCopy);
			} else if (entry instanceof NFDisplayFilterReference) {
				NFDisplayFilterReference filterReference = (NFDisplayFilterReference) entry;

				// A reference without a UUID contributes nothing.
				if (filterReference.getUuid() != null) {
					// A nested reference passes its own colour id into the recursion, not the
					// incoming override. With outer override 2 and an inner reference of colour 5,
					// the inner filter's entries come back with 5 and stay 5.
					Byte colorMappingId = entry.getColorMappingId();

					try {
						NFDisplayFilter referencedFilter = getFilterRepository().getEntry(filterReference.getUuid());
						List<NFDisplayFilterEntry> filterReferenceEntries = referencedFilter.getFilterEntries();

						List<NFDisplayFilterSettingsEntry> referenceEntryList = getUnresolvedFullDisplayFilterSettingsEntryList(
								filterReferenceEntries, colorMappingId);
						if (referenceEntryList != null) {
							List<NFDisplayFilterSettingsEntry> filterEntriesCopy = new ArrayList<>();

							for (NFDisplayFilterSettingsEntry referenceEntry : referenceEntryList) {
								// Each expanded entry is wrapped once more in a new instance
								// before being added.
								filterEntriesCopy.add(NFDisplayFilterSettingsEntry.newInstance(referenceEntry));
							}

							result.addAll(filterEntriesCopy);
						}
					} catch (EntryDoesNotExistException ednee) {
						// A reference to a filter that is not in the repository is logged and
						// skipped, so the result lacks its entries rather than the whole call
						// failing.
						LOGGER.error("Filter " + filterReference.getUuid().toString()
								+ " does not exist. Unable to add filter entries.", ednee);
					}
				}

			}
		}

		return result;
	}

	/**
	 * Public entry point with no override, so top-level settings entries keep their own colour ids
	 * while references still apply theirs to their expansion.
	 */
	public List<NFDisplayFilterSettingsEntry> getUnresolvedFullDisplayFilterSettingsEntryList(
			List<NFDisplayFilterEntry> filterEntries) {
		ValidationUtils.checkNull(filterEntries);

		return getUnresolvedFullDisplayFilterSettingsEntryList(filterEntries, null);
	}

	/**
	 * Expands a single reference the same way the reference branch of the private flattening
	 * method does: the target filter's entries come back as settings entries carrying the
	 * reference's colour id. A reference with no UUID yields an empty list, and so does one naming
	 * a missing filter, after an error is logged.
	 */
	public List<NFDisplayFilterSettingsEntry> getUnresolvedReferencedDisplayFilterSettingsEntryList(NFDisplayFilterReference targetEntry) {
		List<NFDisplayFilterSettingsEntry> result = new ArrayList<>();
		NFDisplayFilterReference filterReference = targetEntry;

		if (filterReference.getUuid() != null) {
			Byte colorMappingId = targetEntry.getColorMappingId();

			try {
				NFDisplayFilter referencedFilter = getFilterRepository().getEntry(filterReference.getUuid());
				List<NFDisplayFilterEntry> filterReferenceEntries = referencedFilter.getFilterEntries();

				List<NFDisplayFilterSettingsEntry> referenceEntryList = getUnresolvedFullDisplayFilterSettingsEntryList(
						filterReferenceEntries, colorMappingId);
				if (referenceEntryList != null) {
					List<NFDisplayFilterSettingsEntry> filterEntriesCopy = new ArrayList<>();

					for (NFDisplayFilterSettingsEntry referenceEntry : referenceEntryList) {
						filterEntriesCopy.add(NFDisplayFilterSettingsEntry.newInstance(referenceEntry));
					}

					result.addAll(filterEntriesCopy);
				}
			} catch (EntryDoesNotExistException ednee) {
				LOGGER.error("Filter " + filterReference.getUuid().toString()
						+ " does not exist. Unable to add filter entries.", ednee);
			}
		}

		return result;
	}

	/**
	 * Resolves every entry of displayFilter, following references into the filter repository. A
	 * non-null filterMatchValue is the colour mapping for every entry, hide entries included.
	 * Otherwise hide entries use definition 0, and other entries and references use the definition
	 * at their own colour id in this displayFilter. With ignoreInterfaceResolutionException set, a
	 * failing settings entry is logged and left out. The last such failure is rethrown only if
	 * nothing resolved.
	 */
	private List<ResolvedNetflowDisplayFilterSettingsEntry> getResolvedFullDisplayFilterSettingsEntryList(
			HistoricalDeviceInfoService historicalDeviceInfoService, NFDisplayFilter displayFilter,
			ColorMappingDefinition filterMatchValue, long date, DeviceSerial deviceSerial,
			boolean ignoreInterfaceResolutionException) throws InterfaceFilterResolutionException {
		ValidationUtils.checkNull(displayFilter);

		List<ResolvedNetflowDisplayFilterSettingsEntry> result = new ArrayList<>();
		ColorMappingDefinition colorMappingDefinition;
		InterfaceFilterResolutionException interfaceFilterResolutionException = null;

		for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
			if (entry instanceof NFDisplayFilterSettingsEntry) {
				NFDisplayFilterSettingsEntry filterEntry = (NFDisplayFilterSettingsEntry) entry;

				// With no override, a SHOW entry with colour id 2 gets definition 2 of this
				// filter, while a HIDE entry with colour id 2 gets definition 0.
				if (filterMatchValue != null) {
					colorMappingDefinition = filterMatchValue;
				} else if (filterEntry.getFilterEntryAction().equals(FilterEntryAction.HIDE)) {
					colorMappingDefinition = displayFilter
							.getColorMappingDefinition((byte) 0);
				} else {
					colorMappingDefinition = displayFilter
							.getColorMappingDefinition(filterEntry.getColorMappingId());
				}

				try {
					ResolvedNetflowDisplayFilterSettingsEntry resolvedEntry = getResolvedDisplayFilterSettingsEntry(
							historicalDeviceInfoService, filterEntry, colorMappingDefinition, date, deviceSerial);
					result.add(resolvedEntry);
				} catch (InterfaceFilterResolutionException e) {
					// Only failures of this filter's own settings entries are subject to the flag.
					// A failure inside a referenced filter comes from the UUID overload, which
					// resolves with the flag false, and propagates from the reference branch
					// uncaught.
					if (!ignoreInterfaceResolutionException) {
						throw e;
					} else {
						LOGGER.debug("ignoring interface filter resolution exception, {}", e::getMessage);
						// Keeps only the most recent failure; an earlier one is overwritten when a
						// later entry fails.
						interfaceFilterResolutionException = e;
					}
				}
			} else if (entry instanceof NFDisplayFilterReference) {
				NFDisplayFilterReference filterReference = (NFDisplayFilterReference) entry;

				if (filterReference.getUuid() != null) {
					// Without an override, the reference's colour id selects a definition from
					// this referencing filter. That definition is passed down as the override, so
					// every entry reached through the reference uses it.
					if (filterMatchValue != null) {
						colorMappingDefinition = filterMatchValue;
					} else {
						colorMappingDefinition = displayFilter
								.getColorMappingDefinition(filterReference.getColorMappingId());
					}

					List<ResolvedNetflowDisplayFilterSettingsEntry> referenceEntryList = getResolvedFullDisplayFilterSettingsEntryList(
							historicalDeviceInfoService, filterReference.getUuid(), colorMappingDefinition, date,
							deviceSerial);
					if (referenceEntryList != null) {
						result.addAll(referenceEntryList);
					}
				}
			}
		}

		// Three entries where two fail and one resolves return a list of one; if all three fail,
		// the third failure is thrown. A filter with no entries returns an empty list without
		// throwing.
		if (ignoreInterfaceResolutionException && result.size() == 0
				&& interfaceFilterResolutionException != null) {
			throw interfaceFilterResolutionException;
		}

		return result;
	}

	/**
	 * Looks the filter up by UUID and resolves it with interface failures never ignored. A missing
	 * filter is logged as a warning and yields an empty list, so a reference to it adds nothing to
	 * the referencing filter's result.
	 */
	private List<ResolvedNetflowDisplayFilterSettingsEntry> getResolvedFullDisplayFilterSettingsEntryList(
			HistoricalDeviceInfoService historicalDeviceInfoService, UUID displayFilterUuid,
			ColorMappingDefinition filterMatchValue, long date, DeviceSerial deviceSerial)
			throws InterfaceFilterResolutionException {
		if (displayFilterUuid == null) {
			throw new IllegalArgumentException("displayFilterUuid is null");
		}

		List<ResolvedNetflowDisplayFilterSettingsEntry> result = new ArrayList<>();

		try {
			NFDisplayFilter displayFilter = getFilterRepository().getEntry(displayFilterUuid);
			result = getResolvedFullDisplayFilterSettingsEntryList(historicalDeviceInfoService, displayFilter,
					filterMatchValue, date, deviceSerial, false);
		} catch (EntryDoesNotExistException ednee) {
			LOGGER.warn("The selected display filter " + displayFilterUuid + " does not exist.");
		}

		return result;
	}

	/**
	 * Returns an instance built by NFDisplayFilter.newInstance from the stored filter rather than
	 * the stored object, and turns the repository's missing-entry exception into
	 * FilterDoesNotExistException.
	 */
	public NFDisplayFilter getUnresolvedDisplayFilter(UUID displayFilterUuid) throws FilterDoesNotExistException {
		ValidationUtils.checkNull(displayFilterUuid);

		try {
			NFDisplayFilter displayFilter = filterRepository.getEntry(displayFilterUuid);

			return NFDisplayFilter.newInstance(displayFilter);
		} catch (EntryDoesNotExistException ednee) {
			throw new FilterDoesNotExistException();
		}
	}

	/**
	 * Resolves a filter without device history. The null service turns every interface filter,
	 * including those in referenced filters, into a placeholder, and the current time is passed as
	 * the date. The update methods use this to compare filters without regard to any device. The
	 * last unresolved colour mapping in the filter's list becomes the remaining mapping.
	 */
	public ResolvedNFDisplayFilter getPlaceholderResolvedDisplayFilter(NFDisplayFilter displayFilter,
			DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(displayFilter);

		List<ResolvedNetflowDisplayFilterSettingsEntry> resolvedEntryList = getResolvedFullDisplayFilterSettingsEntryList(
				null, displayFilter, null, System.currentTimeMillis(), deviceSerial, false);
		ResolvedColorMappingDefinition remainingColorMappingDefinition = null;
		// The remaining mapping is the definition at index size - 1, so with four definitions it
		// is index 3; a filter with no definitions leaves it null.
		if (displayFilter.getColorMappingDefinitions() != null
				&& !displayFilter.getColorMappingDefinitions().isEmpty()) {
			ColorMappingDefinition definition = displayFilter
					.getColorMappingDefinition((byte) (displayFilter.getColorMappingDefinitions().size() - 1));
			remainingColorMappingDefinition = ResolvedColorMappingDefinition.newInstance(definition);
		}

		ResolvedNFDisplayFilter result = ResolvedNFDisplayFilter.newInstance(displayFilter.getName(),
				displayFilter.getAlternateId(), resolvedEntryList,
				getUsedResolvedColorMappingDefinitions(displayFilter), remainingColorMappingDefinition);

		return result;
	}

	/**
	 * Looks the filter up first, so a missing UUID fails with FilterDoesNotExistException before
	 * any resolution starts.
	 */
	public ResolvedNFDisplayFilter getPlaceholderResolvedDisplayFilter(UUID displayFilterUuid,
			DeviceSerial deviceSerial) throws FilterDoesNotExistException {
		ValidationUtils.checkNull(displayFilterUuid);

		NFDisplayFilter displayFilter = getUnresolvedDisplayFilter(displayFilterUuid);

		return getPlaceholderResolvedDisplayFilter(displayFilter, deviceSerial);
	}

	/**
	 * Resolves with interface failures never ignored.
	 */
	public ResolvedNFDisplayFilter getResolvedNetflowDisplayFilter(
			HistoricalDeviceInfoService historicalDeviceInfoService, NFDisplayFilter displayFilter, long date,
			DeviceSerial deviceSerial) throws InterfaceFilterResolutionException {
		return getResolvedNetflowDisplayFilter(historicalDeviceInfoService, displayFilter, date, deviceSerial, false);
	}

	/**
	 * Builds the result the same way as the placeholder version, but with a required history
	 * service and the caller's date and device. Interface filters are therefore looked up in
	 * device history, and a device mismatch can throw. With ignoreInterfaceResolution set, only
	 * the filter's own failing settings entries are dropped.
	 */
	public ResolvedNFDisplayFilter getResolvedNetflowDisplayFilter(
			HistoricalDeviceInfoService historicalDeviceInfoService, NFDisplayFilter displayFilter, long date,
			DeviceSerial deviceSerial, boolean ignoreInterfaceResolution)
			throws InterfaceFilterResolutionException {
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(displayFilter);

		List<ResolvedNetflowDisplayFilterSettingsEntry> resolvedEntryList = getResolvedFullDisplayFilterSettingsEntryList(
				historicalDeviceInfoService, displayFilter, null, date, deviceSerial, ignoreInterfaceResolution);
		ResolvedColorMappingDefinition remainingColorMappingDefinition = null;
		if (displayFilter.getColorMappingDefinitions() != null
				&& !displayFilter.getColorMappingDefinitions().isEmpty()) {
			ColorMappingDefinition definition = displayFilter
					.getColorMappingDefinition((byte) (displayFilter.getColorMappingDefinitions().size() - 1));
			remainingColorMappingDefinition = ResolvedColorMappingDefinition.newInstance(definition);
		}

		ResolvedNFDisplayFilter result = ResolvedNFDisplayFilter.newInstance(displayFilter.getName(),
				displayFilter.getAlternateId(), resolvedEntryList,
				getUsedResolvedColorMappingDefinitions(displayFilter), remainingColorMappingDefinition);

		return result;
	}

	/**
	 * Resolves the stored filter object itself, not a copy, with interface failures never ignored;
	 * a missing UUID becomes FilterDoesNotExistException.
	 */
	public ResolvedNFDisplayFilter getResolvedNetflowDisplayFilter(
			HistoricalDeviceInfoService historicalDeviceInfoService, UUID displayFilterUuid, long date,
			DeviceSerial deviceSerial) throws InterfaceFilterResolutionException, FilterDoesNotExistException {
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(displayFilterUuid);

		if (displayFilterUuid == null) {
			throw new IllegalArgumentException("displayFilterUuid is null");
		}

		try {
			NFDisplayFilter displayFilter = filterRepository.getEntry(displayFilterUuid);
			return getResolvedNetflowDisplayFilter(historicalDeviceInfoService, displayFilter, date, deviceSerial);
		} catch (EntryDoesNotExistException ednee) {
			throw new FilterDoesNotExistException();
		}
	}

	/**
	 * Lists the colour mappings a filter uses, in order of first use by its non-hide entries, with
	 * the remaining (last) mapping always placed at the end. Hide entries, and references whose
	 * target passes isHideFilter, contribute no colour. The remaining mapping is added when a
	 * non-hide entry uses its index or when no non-hide entry exists at all. The returned list is
	 * unmodifiable, and null definitions give an empty list.
	 */
	public List<ResolvedColorMappingDefinition> getUsedResolvedColorMappingDefinitions(
			NFDisplayFilter displayFilter) {
		ValidationUtils.checkNull(displayFilter);

		List<ResolvedColorMappingDefinition> result = new ArrayList<>();

		if (displayFilter.getColorMappingDefinitions() != null) {
			LinkedHashSet<Byte> usedDefinitionIndexes = new LinkedHashSet<>(
					displayFilter.getColorMappingDefinitions().size());
			// Starts true only for a non-empty filter and is cleared by the first non-hide entry,
			// so it ends true only when every entry hides.
			boolean isHideFilter = !displayFilter.getFilterEntries().isEmpty();
			for (NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
				boolean isHideFilterEntry = false;
				if (entry instanceof NFDisplayFilterSettingsEntry) {
					if (((NFDisplayFilterSettingsEntry) entry).getFilterEntryAction()
							.equals(FilterEntryAction.HIDE)) {
						isHideFilterEntry = true;
					}
				} else if (entry instanceof NFDisplayFilterReference) {
					// A reference counts as hiding when its target flattens to a non-empty list
					// with no SHOW entry; a target missing from the repository also counts as
					// hiding.
					isHideFilterEntry = isHideFilter(((NFDisplayFilterReference) entry).getUuid());
				}

				if (!isHideFilterEntry) {
					usedDefinitionIndexes.add(entry.getColorMappingId());
				}

				if (isHideFilter && !isHideFilterEntry) {
					isHideFilter = false;
				}
			}

			// Take four definitions, so the remaining index is 3, and entries SHOW colour 1, HIDE
			// colour 2, SHOW colour 3 and SHOW colour 0. They give used {1, 3, 0}; 1 and 0 are
			// added and 3 is held back, so the result is definitions 1, 0, 3. If every entry
			// hides, the used set is empty and the result is just definition 3.
			boolean includeRemaining = usedDefinitionIndexes.isEmpty();

			for (byte index : usedDefinitionIndexes) {
				if (index == displayFilter.getColorMappingDefinitions().size() - 1) {
					includeRemaining = true;
				} else {
					result.add(ResolvedColorMappingDefinition
							.newInstance(displayFilter.getColorMappingDefinition(index)));
				}
			}

			if (!includeRemaining) {
				includeRemaining = isHideFilter;
			}

			if (includeRemaining) {
				int index = displayFilter.getColorMappingDefinitions().size() - 1;
				result.add(ResolvedColorMappingDefinition
						.newInstance(displayFilter.getColorMappingDefinition((byte) index)));
			}
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * Replaces the definition repository with one built from definitionList, and the filter
	 * repository with one built from displayFilterList. It then fires at most one
	 * protocol-application event. Definitions are matched old to new by alternate id. A new,
	 * renamed or deleted definition marks the name list changed; a change in which definition is
	 * selected marks the selection changed; any difference in the previously selected definition
	 * marks its settings changed. Deleted definitions are removed from every filter in the new
	 * filter repository, and no filter events fire here.
	 */
	public synchronized void updateProtocolApplicationRepository(UUID oldSelectedProtAppUuid,
			UUID newSelectedProtAppUuid, List<ProtocolApplicationDefinition> definitionList,
			List<NFDisplayFilter> displayFilterList) {
		ValidationUtils.checkNull(newSelectedProtAppUuid);
		ValidationUtils.checkNull(definitionList);
		ValidationUtils.checkNull(displayFilterList);

		List<ProtocolApplicationDefinition> oldDefinitionList = definitionRepository.getEntryListCopy();
		// Definitions without an alternate id stay out of the map, so they never match a new
		// definition and are never treated as deleted.
		Map<UUID, ProtocolApplicationDefinition> oldDefinitionMap = new HashMap<>();
		for (ProtocolApplicationDefinition item : oldDefinitionList) {
			UUID uuid = item.getAlternateId();
			if (uuid != null) {
				oldDefinitionMap.put(uuid, item);
			}
		}

		ProtocolApplicationRepository newDefinitionRepository = ProtocolApplicationRepository
				.newInstance(definitionList);
		List<ProtocolApplicationDefinition> newDefinitionList = newDefinitionRepository.getEntryList();

		boolean hasSelectedProtocolApplicationChanged = false;
		boolean hasProtocolApplicationNameListChanged = false;
		boolean hasSelectedProtocolApplicationSettingsChanged = false;

		for (ProtocolApplicationDefinition newDefinition : newDefinitionList) {
			boolean isNewSelectedProtocolApplication = (newSelectedProtAppUuid != null)
					&& newSelectedProtAppUuid.equals(newDefinition.getAlternateId());

			// Removing while matching leaves only the definitions absent from the new list in the
			// map; those are the deletions handled after the filter repository is built.
			ProtocolApplicationDefinition oldDefinition = oldDefinitionMap
					.remove(newDefinition.getAlternateId());
			if (oldDefinition != null) {
				boolean isCurrentSelectedProtocolApplication = (oldSelectedProtAppUuid != null)
						&& oldSelectedProtAppUuid.equals(oldDefinition.getAlternateId());

				// Flags a change when a definition gains or loses selected status: with old
				// selection A and new selection B, both A and B trip this test.
				if (!(isCurrentSelectedProtocolApplication == isNewSelectedProtocolApplication)) {
					hasSelectedProtocolApplicationChanged = true;
				}

				if (!oldDefinition.getName().equals(newDefinition.getName())) {
					hasProtocolApplicationNameListChanged = true;
				}

				if (!oldDefinition.equals(newDefinition) && isCurrentSelectedProtocolApplication) {
					hasSelectedProtocolApplicationSettingsChanged = true;
				}
			} else {
				// A definition with no old counterpart is new and changes the name list; if it is
				// also the new selection, the selection changed as well.
				hasProtocolApplicationNameListChanged = true;

				if (isNewSelectedProtocolApplication) {
					hasSelectedProtocolApplicationChanged = true;
				}
			}
		}

		// Both repositories are built before either field is assigned, so a duplicate name or id
		// in displayFilterList throws IllegalStateException and leaves this set unchanged.
		NFDisplayFilterRepository newFilterRepository;
		try {
			newFilterRepository = NFDisplayFilterRepository.newInstance(displayFilterList);
		} catch (DuplicateNameException dne) {
			LOGGER.error("Encountered an unexpected duplicate name (" + dne.getDuplicateName()
					+ ") when creating a new display filter repository");
			throw new IllegalStateException(
					"Cannot create display filter repository due to an inconsistency in the display filter list");
		} catch (DuplicateAlternateIdException daie) {
			LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId()
					+ ") was encountered while creating the new display filter repository");
			throw new IllegalStateException(
					"Cannot create display filter repository due to an inconsistency in the display filter list");
		}

		if (oldDefinitionMap.size() > 0) {
			hasProtocolApplicationNameListChanged = true;

			for (UUID definitionUuid : oldDefinitionMap.keySet()) {
				newFilterRepository.removeProtocolApplicationUuidFromFilters(definitionUuid);
			}
		}

		definitionRepository = newDefinitionRepository;
		filterRepository = newFilterRepository;

		// Fire events
		List<String> newDefinitionNameList = null;
		// The sorted name list is computed only when something changed it; otherwise it stays null
		// and is passed as null with the selected-settings event.
		if (hasProtocolApplicationNameListChanged) {
			newDefinitionNameList = definitionRepository.getSortedEntriesNameList();
		}

		// Old definitions are A 'Web' and B 'Mail', with A selected; new definitions are A 'Web2'
		// and C 'Voice', with A still selected. A's rename flags the name list, and since A is
		// selected and differs, its settings too. C is new, and B is deleted and stripped from the
		// filters. The selected-settings event then fires with 'Web2' and the new sorted name
		// list.
		if (newSelectedProtAppUuid != null) {
			try {
				ProtocolApplicationDefinition definition = definitionRepository.getEntry(newSelectedProtAppUuid);
				String newSelectedName = definition.getName();

				// An empty selected name suppresses both events.
				if (!"".equals(newSelectedName)) {
					if (hasSelectedProtocolApplicationChanged || hasSelectedProtocolApplicationSettingsChanged) {
						definitionChangeManager.fireSelectedSettingsChanged(newSelectedName,
								newDefinitionNameList);
					} else if (hasProtocolApplicationNameListChanged) {
						definitionChangeManager
								.fireProtocolApplicationNameListChanged(newSelectedName, newDefinitionNameList);
					}
				}
			} catch (EntryDoesNotExistException ednee) {
				// A selected UUID missing from the new repository fires the name-list event with a
				// null selection and an empty list instead of the real names.
				newDefinitionNameList = new ArrayList<>();
				definitionChangeManager.fireProtocolApplicationNameListChanged(null, newDefinitionNameList);
			}
		} else {
			newDefinitionNameList = new ArrayList<>();
			definitionChangeManager.fireProtocolApplicationNameListChanged(null, newDefinitionNameList);
		}
	}

	/**
	 * Replaces both repositories and reports which display filters changed or disappeared, for the
	 * given view. Old filters are resolved in placeholder form before the swap. New ones are
	 * resolved afterwards against a temporary set built from the new definitions and filters, so
	 * the comparison sees references and protocol applications as they will be. Unlike the other
	 * two update methods, deleted definitions are not stripped from filters and no
	 * protocol-application event fires.
	 */
	public synchronized void updateFilterRepository(NFViewId viewId, UUID oldSelectedDisplayFilterUuid,
			UUID newSelectedDisplayFilterUuid, List<ProtocolApplicationDefinition> definitionList,
			List<NFDisplayFilter> displayFilterList) {
		ValidationUtils.checkNull(viewId);
		ValidationUtils.checkNull(newSelectedDisplayFilterUuid);
		ValidationUtils.checkNull(definitionList);
		ValidationUtils.checkNull(displayFilterList);

		// Iterates the key set of the current repository's map, which has to happen before
		// filterRepository is reassigned below.
		Set<UUID> oldFilterList = filterRepository.entriesMap.keySet();
		Map<UUID, ResolvedNFDisplayFilter> oldFilterMap = new HashMap<>();
		for (UUID item : oldFilterList) {
			try {
				// An old filter that fails to resolve is logged and left out of the map, so it is
				// reported neither as changed nor as deleted.
				ResolvedNFDisplayFilter resolvedFilter = getPlaceholderResolvedDisplayFilter(item, null);
				if (resolvedFilter != null) {
					oldFilterMap.put(item, resolvedFilter);
				}
			} catch (InterfaceFilterResolutionException ifre) {
				LOGGER.error(
						DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage(ifre));
			} catch (FilterDoesNotExistException fdnee) {
				LOGGER.error("Could not resolve filter with UUID " + item.toString());
			}
		}

		NFDisplayFilterRepository newFilterRepository = null;
		try {
			newFilterRepository = NFDisplayFilterRepository.newInstance(displayFilterList);
		} catch (DuplicateNameException dne) {
			LOGGER.error("Encountered an unexpected duplicate name (" + dne.getDuplicateName()
					+ ") when creating a new display filter repository");
			throw new IllegalStateException(
					"Cannot create display filter repository due to an inconsistency in the display filter list");
		} catch (DuplicateAlternateIdException daie) {
			LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId()
					+ ") was encountered while creating the new display filter repository");
			throw new IllegalStateException(
					"Cannot create display filter repository due to an inconsistency in the display filter list");
		}

		if (newFilterRepository != null) {
			// Resolving against this temporary set, which rebuilds the new repositories through
			// the copying factory, leaves this set's fields untouched until the swap below.
			NFDisplayFilterRepositorySet tempRepositorySet = NFDisplayFilterRepositorySet.newInstance(
					ProtocolApplicationRepository.newInstance(definitionList), newFilterRepository);

			Set<UUID> newFilterList = newFilterRepository.entriesMap.keySet();
			Set<UUID> changedFilters = new HashSet<>();
			Set<UUID> deletedFilters = new HashSet<>();

			for (UUID newFilterUuid : newFilterList) {
				try {
					ResolvedNFDisplayFilter newFilter = tempRepositorySet
							.getPlaceholderResolvedDisplayFilter(newFilterUuid, null);
					// Removing the match leaves only filters with no new counterpart, which become
					// deletedFilters; filters added in this update are not collected.
					ResolvedNFDisplayFilter oldFilter = oldFilterMap.remove(newFilterUuid);

					if (oldFilter != null) {
						if (!oldFilter.equals(newFilter)) {
							changedFilters.add(newFilter.getUuid());
						}
					}
				} catch (InterfaceFilterResolutionException ifre) {
					LOGGER.error(
							DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage(ifre));
				} catch (FilterDoesNotExistException fdnee) {
					LOGGER.error("Could not resolve filter with UUID " + newFilterUuid.toString());
				}
			}

			if (oldFilterMap.size() > 0) {
				deletedFilters.addAll(oldFilterMap.keySet());
			}

			List<String> newFilterNameList = newFilterRepository.getSortedEntriesNameList();

			// The definition repository is built from definitionList again here, not taken from
			// the temporary set.
			definitionRepository = ProtocolApplicationRepository.newInstance(definitionList);
			filterRepository = newFilterRepository;

			try {
				// The event carries the selected filter's alternate id. If the selected UUID is
				// not in the new repository, only a warning is logged and no event fires, although
				// both repositories have already been replaced.
				NFDisplayFilter displayFilter = filterRepository.getEntry(newSelectedDisplayFilterUuid);
				filterChangeManager.fireFilterSettingsChanged(viewId, displayFilter.getAlternateId(),
						newFilterNameList, changedFilters, deletedFilters);
			} catch (EntryDoesNotExistException ednee) {
				LOGGER.warn("The selected display filter " + newSelectedDisplayFilterUuid + " does not exist.");
			}
		}
	}

	/**
	 * Replaces both repositories with no notion of a selection, combining the definition
	 * comparison of updateProtocolApplicationRepository with the filter comparison of
	 * updateFilterRepository. Events fire only for real changes. The name-list event fires when a
	 * definition was added, renamed or deleted. The filter event fires when a filter was added,
	 * changed or deleted.
	 */
	public synchronized void updateRepositorySet(List<ProtocolApplicationDefinition> definitionList,
			List<NFDisplayFilter> displayFilterList) {
		ValidationUtils.checkNull(definitionList);
		ValidationUtils.checkNull(displayFilterList);

		List<ProtocolApplicationDefinition> oldDefinitionList = definitionRepository.getEntryListCopy();
		Map<UUID, ProtocolApplicationDefinition> oldDefinitionMap = new HashMap<>();
		for (ProtocolApplicationDefinition item : oldDefinitionList) {
			UUID uuid = item.getAlternateId();
			if (uuid != null) {
				oldDefinitionMap.put(uuid, item);
			}
		}

		ProtocolApplicationRepository newDefinitionRepository = ProtocolApplicationRepository
				.newInstance(definitionList);
		List<ProtocolApplicationDefinition> newDefinitionList = newDefinitionRepository.getEntryList();

		boolean hasProtocolApplicationNameListChanged = false;

		// The loop visits every new definition so that whatever remains in the map afterwards is
		// the set of deleted definitions. Any new or renamed definition fires the name-list event.
		for (ProtocolApplicationDefinition newDefinition : newDefinitionList) {
			ProtocolApplicationDefinition oldDefinition = oldDefinitionMap
					.remove(newDefinition.getAlternateId());
			if (oldDefinition == null) {
				hasProtocolApplicationNameListChanged = true;
				continue;
			}

			if (!oldDefinition.getName().equals(newDefinition.getName())) {
				hasProtocolApplicationNameListChanged = true;
			}
		}

		// Old filters are snapshotted in placeholder form while the current fields are still in
		// place, since that resolution reads them.
		Set<UUID> oldFilterList = filterRepository.entriesMap.keySet();
		Map<UUID, ResolvedNFDisplayFilter> oldFilterMap = new HashMap<>();
		for (UUID item : oldFilterList) {
			try {
				ResolvedNFDisplayFilter resolvedFilter = getPlaceholderResolvedDisplayFilter(item, null);
				if (resolvedFilter != null) {
					oldFilterMap.put(item, resolvedFilter);
				}
			} catch (InterfaceFilterResolutionException ifre) {
				LOGGER.error(
						DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage(ifre));
			} catch (FilterDoesNotExistException fdnee) {
				LOGGER.error("Could not resolve filter with UUID " + item.toString());
			}
		}

		NFDisplayFilterRepository newFilterRepository = null;
		try {
			newFilterRepository = NFDisplayFilterRepository.newInstance(displayFilterList);
		} catch (DuplicateNameException dne) {
			LOGGER.error("Encountered an unexpected duplicate name (" + dne.getDuplicateName()
					+ ") when creating a new display filter repository");
			throw new IllegalStateException(
					"Cannot create display filter repository due to an inconsistency in the display filter list");
		} catch (DuplicateAlternateIdException daie) {
			LOGGER.error("An unexpected duplicate ID (" + daie.getDuplicateAlternateId()
					+ ") was encountered while creating the new display filter repository");
			throw new IllegalStateException(
					"Cannot create display filter repository due to an inconsistency in the display filter list");
		}

		// Stripping deleted definitions happens before the temporary set is built, so the new
		// resolved forms are computed from filters that no longer mention them.
		if (oldDefinitionMap.size() > 0) {
			hasProtocolApplicationNameListChanged = true;

			for (UUID definitionUuid : oldDefinitionMap.keySet()) {
				newFilterRepository.removeProtocolApplicationUuidFromFilters(definitionUuid);
			}
		}

		List<String> newFilterNameList = new ArrayList<>();
		Set<UUID> changedFilters = new HashSet<>();
		Set<UUID> deletedFilters = new HashSet<>();
		boolean filterEntriesAdded = false;

		if (newFilterRepository != null) {
			NFDisplayFilterRepositorySet tempRepositorySet = NFDisplayFilterRepositorySet
					.newInstance(newDefinitionRepository, newFilterRepository);

			Set<UUID> newFilterList = newFilterRepository.entriesMap.keySet();

			for (UUID newFilterUuid : newFilterList) {
				try {
					ResolvedNFDisplayFilter newFilter = tempRepositorySet
							.getPlaceholderResolvedDisplayFilter(newFilterUuid, null);
					ResolvedNFDisplayFilter oldFilter = oldFilterMap.remove(newFilterUuid);

					// Any filter with no old counterpart sets this flag, including one whose old
					// form failed to resolve and was never put in the map.
					if (!filterEntriesAdded && (oldFilter == null)) {
						filterEntriesAdded = true;
					}

					if (oldFilter != null) {
						if (!oldFilter.equals(newFilter)) {
							changedFilters.add(newFilter.getUuid());
						}
					}
				} catch (InterfaceFilterResolutionException ifre) {
					LOGGER.error(
							DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage(ifre));
				} catch (FilterDoesNotExistException fdnee) {
					LOGGER.error("Could not resolve filter with UUID " + newFilterUuid.toString());
				}
			}

			if (oldFilterMap.size() > 0) {
				deletedFilters.addAll(oldFilterMap.keySet());
			}

			newFilterNameList = newFilterRepository.getSortedEntriesNameList();
		}

		// Assigned only after every comparison, so a duplicate in displayFilterList throws earlier
		// and leaves both fields as they were.
		definitionRepository = newDefinitionRepository;
		filterRepository = newFilterRepository;

		// Fire events
		List<String> newDefinitionNameList = null;
		if (hasProtocolApplicationNameListChanged) {
			newDefinitionNameList = definitionRepository.getSortedEntriesNameList();
			definitionChangeManager.fireProtocolApplicationNameListChanged(newDefinitionNameList);
		}

		// A display filter list that resolves exactly like the current one fires nothing here,
		// while adding one filter fires with empty changed and deleted sets.
		if (filterEntriesAdded || !changedFilters.isEmpty() || !deletedFilters.isEmpty()) {
			filterChangeManager.fireFilterSettingsChanged(newFilterNameList, changedFilters, deletedFilters);
		}
	}

	/**
	 * Convenience overload using colour mapping id 0.
	 */
	public NFDisplayFilterSettingsEntry createDisplayFilterEntryFromFlow(boolean useStrictMatching,
			FilterEntryAction filterEntryAction, Set<FilterOn> filterOnSet, IpProtocol protocol, int sourcePort,
			int destinationPort, IpAddress sourceIp, IpAddress destinationIp, int dscpValue,
			PortAssignmentsManager portAssignmentsManager, LiveActionCountry sourceCountry,
			LiveActionCountry destinationCountry) throws DuplicateNameException, DuplicateAlternateIdException {
		return createDisplayFilterEntryFromFlow(useStrictMatching, filterEntryAction, filterOnSet, protocol,
				sourcePort, destinationPort, sourceIp, destinationIp, dscpValue, (byte) 0, portAssignmentsManager,
				sourceCountry, destinationCountry);
	}

	/**
	 * Builds a settings entry that matches one observed flow: addresses of its IP version, its
	 * countries, its DSCP value and a protocol-application definition for its protocol and ports.
	 * Strict matching requires both source and destination to match; otherwise either side may.
	 * When no existing definition fits, a new one is added to the live definition repository, and
	 * this method fires no change event for it.
	 */
	public NFDisplayFilterSettingsEntry createDisplayFilterEntryFromFlow(boolean useStrictMatching,
			FilterEntryAction filterEntryAction, Set<FilterOn> filterOnSet, IpProtocol protocol, int sourcePort,
			int destinationPort, IpAddress sourceIp, IpAddress destinationIp, int dscpValue, byte colorMappingId,
			PortAssignmentsManager portAssignmentsManager, LiveActionCountry sourceCountry,
			LiveActionCountry destinationCountry) throws DuplicateNameException, DuplicateAlternateIdException {
		NFDisplayFilterSettingsEntry newEntry;
		SourceDestinationMatchType sourceDestinationMatchType = useStrictMatching
				? SourceDestinationMatchType.SOURCE_AND_DESTINATION
				: SourceDestinationMatchType.SOURCE_OR_DESTINATION;
		IpVersionMatchType ipVersionMatchType;
		Ipv4AddressSourceDestinationFilter ipv4Filter = null;
		Ipv6AddressSourceDestinationFilter ipv6Filter = null;

		// The source address alone decides the IP version; any version other than IPV6 takes the
		// IPv4 branch, and the destination is formatted in the same style.
		switch (sourceIp.getVersion()) {
		case IPV6 -> {
			ipVersionMatchType = IpVersionMatchType.IPv6;
			ipv6Filter = Ipv6AddressSourceDestinationFilter.newInstance(sourceDestinationMatchType,
					sourceIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS),
					destinationIp.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
		}
		default -> { // IPV4
			ipVersionMatchType = IpVersionMatchType.IPv4;
			ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(sourceDestinationMatchType,
					sourceIp.format(), destinationIp.format());
		}
		}

		CountrySourceDestinationFilter countryFilter = CountrySourceDestinationFilter
				.newInstance(sourceDestinationMatchType, sourceCountry.getCode(), destinationCountry.getCode());

		L4ProtocolPortsEntry entry;

		// The last boolean passed is the inverse of useStrictMatching.
		UUID bestMatchUuid = getDefinitionRepository().findBestMatchDefinition(protocol, sourcePort,
				destinationPort, !useStrictMatching, portAssignmentsManager);
		if (bestMatchUuid == null) {
			// No existing protocol application matches this criteria so create one

			// Generate the name of the protocol application
			String name;

			String namePrefix = null;
			// Only TCP and UDP get a name built from the port application strings; any other
			// protocol, or an empty result, falls back to 'Custom Protocol'.
			if ((protocol.getValue() == StandardIpProtocol.TCP.getValue())
					|| (protocol.getValue() == StandardIpProtocol.UDP.getValue())) {
				namePrefix = NFResources.getApplicationString(sourcePort,
						NFResources.getPortApplicationString(protocol.getValue(), sourcePort, portAssignmentsManager),
						destinationPort, NFResources.getPortApplicationString(protocol.getValue(), destinationPort,
								portAssignmentsManager));
			}

			if ((namePrefix == null) || ("".equals(namePrefix))) {
				namePrefix = "Custom Protocol";
			}

			// The name is made unique against the names already in the definition repository.
			name = DisplayFilterUiUtilities.generateUniqueName(namePrefix, "", 30,
					getDefinitionRepository().getEntriesNameSet());

			List<ProtocolApplicationEntry> protocolPortsList = new ArrayList<>();
			// The new definition holds a single entry with the flow's exact ports as strings and
			// the same source/destination match type as the filter entry.
			entry = L4ProtocolPortsEntry.newInstance(true, protocol, sourceDestinationMatchType,
					String.valueOf(sourcePort), String.valueOf(destinationPort));
			protocolPortsList.add(entry);

			ProtocolApplicationDefinition definition = ProtocolApplicationDefinition.newInstance(true,
					UUID.randomUUID(), name, protocolPortsList);

			getDefinitionRepository().addEntry(definition);

			// Points the filter entry at the definition just created.
			bestMatchUuid = definition.getAlternateId();
		}

		// Only the protocol-application UUID, the address filter of the matching version, the DSCP
		// value and the country filter are set, and every other criterion slot is null; which
		// criteria take effect still depends on filterOnSet.
		newEntry = NFDisplayFilterSettingsEntry.newInstance(true, filterEntryAction, ipVersionMatchType,
				colorMappingId, filterOnSet, null, null, bestMatchUuid, ipv4Filter, ipv6Filter, dscpValue, null,
				null, null, null, null, null, null, null, null, null, countryFilter, // countryFilter
				null, // nbarApplicationFilter
				null, // ssrcFilter
				null, // packetLossCountFilter
				null, // lossEventCountFilter
				null, // jitterMeanFilter
				null, // jitterMaxFilter
				null, // jitterMinFilter
				null, // roundTripTimeFilter
				null, // meanMediaBitRateFilter
				null // dataRecordFilter
		);

		return newEntry;
	}

	/**
	 * Decides whether a filter only hides. It is flattened through its references, and the answer
	 * is true unless the flattened list is empty or contains a SHOW entry. Entries HIDE, HIDE give
	 * true, and no entries give false. HIDE plus a reference to a filter with one SHOW entry gives
	 * false. A UUID not in the repository is logged and answers true.
	 */
	public boolean isHideFilter(UUID filterUuid) {
		ValidationUtils.checkNull(filterUuid);

		boolean result = true;

		try {
			NFDisplayFilter displayFilter = getUnresolvedDisplayFilter(filterUuid);

			List<NFDisplayFilterSettingsEntry> filterEntries = getUnresolvedFullDisplayFilterSettingsEntryList(
					displayFilter.getFilterEntries());
			if (filterEntries.isEmpty()) {
				result = false;
			} else {
				for (NFDisplayFilterSettingsEntry entry : filterEntries) {
					if (entry.getFilterEntryAction().equals(FilterEntryAction.SHOW)) {
						result = false;
						break;
					}
				}
			}
		} catch (FilterDoesNotExistException fdnee) {
			LOGGER.error("Filter with UUID " + filterUuid + " does not exist in the repository");
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Delegates to the typed overload; any other type, and null, is unequal.
		if (obj instanceof NFDisplayFilterRepositorySet) {
			return equals((NFDisplayFilterRepositorySet) obj);
		} else {
			return false;
		}
	}

	/**
	 * Two sets are equal when their repositories have the same sizes and each definition and
	 * filter here is equal to its counterpart, looked up by alternate id in the other set. A
	 * missing counterpart is logged and makes the sets unequal. Change managers take no part in
	 * the comparison.
	 */
	public boolean equals(NFDisplayFilterRepositorySet repositorySet) {
		boolean result = true;

		// Matching sizes, together with every entry here being found in the other set, leave the
		// other set no room for extra entries.
		if (definitionRepository.size() != repositorySet.getDefinitionRepository().size()) {
			result = false;
		} else if (filterRepository.size() != repositorySet.getFilterRepository().size()) {
			result = false;
		}

		if (result) {
			for (ProtocolApplicationDefinition definition : definitionRepository.entriesMap.values()) {
				try {
					ProtocolApplicationDefinition otherDefinition = repositorySet.getDefinitionRepository()
							.getEntry(definition.getAlternateId());
					if (!definition.equals(otherDefinition)) {
						result = false;
						break;
					}
				} catch (EntryDoesNotExistException ednee) {
					LOGGER.warn("The display filter " + definition.getAlternateId() + " does not exist.");
					result = false;
					break;
				}
			}
		}

		if (result) {
			for (NFDisplayFilter displayFilter : filterRepository.entriesMap.values()) {
				try {
					NFDisplayFilter otherDisplayFilter = repositorySet.getFilterRepository()
							.getEntry(displayFilter.getAlternateId());
					if (!displayFilter.equals(otherDisplayFilter)) {
						result = false;
						break;
					}
				} catch (EntryDoesNotExistException ednee) {
					LOGGER.warn("The display filter " + displayFilter.getAlternateId() + " does not exist.");
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Combines the two repositories' hash codes with a multiply-and-add scheme; as in equals, the
	 * change managers are left out.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 23 * hash + ((this.definitionRepository != null) ? this.definitionRepository.hashCode() : 0);
		hash = 23 * hash + ((this.filterRepository != null) ? this.filterRepository.hashCode() : 0);
		return hash;
	}
}
