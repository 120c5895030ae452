/*
 * Converts NetFlow report filter settings between three forms: NFDisplayFilter objects on
 * NetFlowReportParams, a PropNode tree, and flex search strings. convertOldFiltersToFlexFilter
 * writes the params' base filter and tag string into a fresh tree through saveBaseFilter and
 * saveTagFilter, then hands the tree to convertOldFiltersToFlexSearchString. That method turns
 * each BASE_FILTER child into a FlexFilterElementChain, renders the chains with
 * BasicSearchStringGenerator and puts the tag expression in front. setBaseFilter reads the same
 * tree back into an NFDisplayFilter. A BASE_FILTER node with no children is the older flat format
 * keyed by "filterID", which createFlexSearchStringFromOldBaseFilter and setOldBaseFilter handle;
 * apart from the logger there is no shared state.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.device.IpAddressNameWrapper;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.values.CountryCodeUintStringer;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchingFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.ipfix.IpfixPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BaseFilterConversionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Private constructor, so the class is only a holder for static helpers.
	 */
	private BaseFilterConversionUtils() {
	}

	/**
	 * Returns "" for null params, and the params' own flex search string unchanged when there is
	 * neither an old base filter nor a tag filter. Otherwise the filters go through a throwaway
	 * PropNode tree and are converted from there. The handler is validated before the null-params
	 * check, so it is needed even when params are null.
	 */
	public static String convertOldFiltersToFlexFilter(UserDefinedEntityProperties userDefinedEntityProperties, NetFlowReportParams netFlowReportParams, PacketErrorHandler packetErrorHandler) throws Exception {
		ValidationUtils.checkNull(packetErrorHandler);
		if (netFlowReportParams == null) {
			return "";
		}

		boolean hasOldBaseFilter = netFlowReportParams.hasBaseFilter();
		// A tag filter counts only when the tag string is non-null and non-empty, the same test
		// saveTagFilter applies.
		boolean hasTagFilters = netFlowReportParams.getTagFilters() != null && !netFlowReportParams.getTagFilters().isEmpty();

		if (!hasOldBaseFilter && !hasTagFilters) {
			return netFlowReportParams.getFlexSearchString();
		}

		// The name "root" only appears later in the error log written when the old-format
		// conversion fails.
		PropNode root = new PropNodeImpl("root");

		// Base filter and tags end up as sibling children, BASE_FILTER and TAGS, of the same root,
		// which is the layout convertOldFiltersToFlexSearchString expects.
		if (hasOldBaseFilter) {
			saveBaseFilter(netFlowReportParams.getBaseFilter(), root);
		}

		if (hasTagFilters) {
			saveTagFilter(netFlowReportParams, root);
		}
		return convertOldFiltersToFlexSearchString(userDefinedEntityProperties, root, packetErrorHandler);
	}

	/**
	 * Writes one child node under BASE_FILTER for each FilterOn kind of each settings entry. The
	 * child names and keys written here are the exact ones that
	 * convertOldFiltersToFlexSearchString and setBaseFilter match on, so a rename must be made in
	 * all three places. A null filter writes nothing.
	 */
	static void saveBaseFilter(NFDisplayFilter baseFilter, PropNode reportNode) throws InvalidDataException, ParseException {
		if (baseFilter == null) {
			return;
		}

		PropNode baseFilterNode;

		// Reuses an existing BASE_FILTER node, so calling this again on the same report node does
		// not add a second one.
		if (reportNode.hasChild("BASE_FILTER")) {
			baseFilterNode = reportNode.getChild("BASE_FILTER");
		} else {
			baseFilterNode = reportNode.addChild("BASE_FILTER");
		}

		for (NFDisplayFilterEntry entry : baseFilter.getFilterEntries()) {
			// Only settings entries carry filter values; any other entry type is skipped without a
			// log.
			if (!(entry instanceof NFDisplayFilterSettingsEntry)) {
				continue;
			}
			NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry) entry;

			for (FilterOn filterOn : settingsEntry.getFilterOnSet()) {
				switch (filterOn) {
					case IP:
						SourceDestinationMatchingFilter<IpAddressRange> srcDstFilter = settingsEntry.getIpFilter();
						// Only the IPv4 variant is written. The continue here moves to the next
						// FilterOn of the same entry, not to the next entry.
						if (!(srcDstFilter instanceof Ipv4AddressSourceDestinationFilter)) {
							continue;
						}
						Ipv4AddressSourceDestinationFilter ipv4filter = (Ipv4AddressSourceDestinationFilter) srcDstFilter;

						PropNode srcDstFilterNode = baseFilterNode.addOrReplaceChild("SRC_DST_IP_FILTER");

						// The match type is stored by enum name so that
						// SourceDestinationMatchType.valueOf in setBaseFilter can read it back.
						srcDstFilterNode.putString("matchType", srcDstFilter.getMatchType().name());
						srcDstFilterNode.putString("source", ipv4filter.getSourceValuesString());
						srcDstFilterNode.putString("destination", ipv4filter.getDestinationValuesString());
						break;

					case PROTOCOL_APPLICATION:
						PropNode protAppFilterNode = baseFilterNode.addOrReplaceChild("PROTOCOL_APPLICATION");
						for (ProtocolApplicationEntry protocolEntry : settingsEntry.getProtocolApplicationFilterEntryList()) {
							if (!(protocolEntry instanceof L4ProtocolPortsEntry)) {
								continue;
							}
							L4ProtocolPortsEntry portsEntry = (L4ProtocolPortsEntry) protocolEntry;
							// Each ports entry gets its own child named by the protocol's display
							// name; entries of other protocol-application types are skipped.
							PropNode childNode = protAppFilterNode.addChild(portsEntry.getProtocol().getDisplayName());
							childNode.putBoolean("editable", portsEntry.isEditable());
							// The numeric protocol value is what both readers use, rebuilding an
							// IpProtocol or an UnsignedByte from it.
							childNode.putInt("protocol", portsEntry.getProtocol().getValue());
							childNode.putString("matchType", portsEntry.getMatchType().name());
							childNode.putString("source", portsEntry.getSourceValuesString());
							childNode.putString("destination", portsEntry.getDestinationValuesString());
						}
						break;

					case DSCP:
						int dscp = settingsEntry.getDscpValue();
						PropNode dscpFilterNode = baseFilterNode.addOrReplaceChild("DSCP");
						dscpFilterNode.putInt("dscp", dscp);
						break;

					case COUNTRY:
						SourceDestinationMatchingFilter<String> countryFilter = settingsEntry.getCountryFilter();
						PropNode countryFilterNode = baseFilterNode.addOrReplaceChild("COUNTRY");
						countryFilterNode.putString("matchType", countryFilter.getMatchType().name());
						countryFilterNode.putString("source", countryFilter.getSourceValuesString());
						countryFilterNode.putString("destination", countryFilter.getDestinationValuesString());
						break;

					case INTERFACE:
						FlowInterfaceFilter interfaceFilter = settingsEntry.getInterfaceFilter();
						PropNode interfaceFilterNode = baseFilterNode.addOrReplaceChild("INTERFACE");
						interfaceFilterNode.putString("deviceSerial", interfaceFilter.getDeviceSerial().getSerialString());
						interfaceFilterNode.putString("interface", interfaceFilter.getInterfaceName());
						interfaceFilterNode.putString("direction", interfaceFilter.getInterfaceFilterDirection().name());
						break;

					// Written only when a filter exists and has at least one base64 packet; an
					// empty packet list is logged and the kind is skipped.
					case DATA_RECORD:
						DataRecordFilter filter = settingsEntry.getDataRecordFilter();
						if (filter == null) {
							continue;
						}
						if (filter.getPacketByteBufferAsBase64String().isEmpty()) {
							LOGGER.error("Expected packet for data record filter but list was empty.");
							continue;
						}

						String name = "DATA_RECORD_FILTER";
						PropNode dataRecordFilterNode = baseFilterNode.addOrReplaceChild(name);

						// The exporter id bytes are base64-encoded so they fit in a string
						// property; both readers decode them with base64StringToByteBuffer.
						ByteBuffer buffer = filter.getDataRecord().getExporterId().getData();
						String exporterId = DataRecordFilter.byteBufferToBase64String(buffer);
						dataRecordFilterNode.putString("exporterId", exporterId);

						// Only the first packet is stored, and the readers likewise use only the
						// first record decoded from it.
						String packet = filter.getPacketByteBufferAsBase64String().get(0);
						dataRecordFilterNode.putString("packet", packet);

						dataRecordFilterNode.putString("displayName", filter.getDisplayName());
						break;

					// Any other FilterOn kind is logged and not written, so it is not part of the
					// saved tree.
					default:
						LOGGER.info(String.format("%s is not supported yet.", filterOn.name()));
				}
			}

		}

	}

	/**
	 * Stores the raw tag string unchanged under a new TAGS child; a null or empty tag string adds
	 * no node.
	 */
	static void saveTagFilter(NetFlowReportParams parameters, PropNode reportNode) {
		ValidationUtils.checkNull(parameters);
		ValidationUtils.checkNull(reportNode);

		String tagFilters = parameters.getTagFilters();

		if (tagFilters == null || tagFilters.isEmpty()) {
			return;
		}

		PropNode tagFilterNode = reportNode.addChild("TAGS");
		tagFilterNode.putString("tags", tagFilters);
	}

	/**
	 * Builds the tag expression first, then one chain per BASE_FILTER child, and joins both with "
	 * & ". Any unknown child name or missing required value makes the whole call return "", which
	 * drops the tag expression as well. Parse and decoding errors that are not caught below
	 * propagate to the caller.
	 */
	static String convertOldFiltersToFlexSearchString(UserDefinedEntityProperties userDefinedEntityProperties, PropNode reportNode, PacketErrorHandler packetErrorHandler) throws Exception {
		ValidationUtils.checkNull(reportNode);
		ValidationUtils.checkNull(packetErrorHandler);
		List<FlexFilterEntity> entities = new ArrayList<>();
		List<String> entityExpressionStrings = new ArrayList<>();
		List<FlexFilterElementChain> chains = new ArrayList<>();

		String tagFlexSearchString;
		if (reportNode.hasChild("TAGS")) {
			PropNode tagsNode = reportNode.getChild("TAGS");
			String tags = tagsNode.getString("tags", "");
			// For example, a stored "hq lab" passes through convertTagFiltersToFlexSearchString,
			// while an empty value yields "" without that call.
			tagFlexSearchString = tags.isEmpty() ? "" : convertTagFiltersToFlexSearchString(userDefinedEntityProperties, tags);
		} else {
			tagFlexSearchString = "";
		}

		// With no base filter the result is the tag expression alone, possibly "".
		if (!reportNode.hasChild("BASE_FILTER")) {
			return tagFlexSearchString;
		}
		PropNode baseFilterNode = reportNode.getChild("BASE_FILTER");
		// A childless BASE_FILTER holds the old flat format. That path returns only the
		// base-filter string without the tag expression, and any exception in it is logged and
		// turned into "".
		if (!baseFilterNode.hasChildren()) {
			try {
				return createFlexSearchStringFromOldBaseFilter(reportNode);
			} catch (Exception e) {
				LOGGER.error(String.format("Unable to create base filter for %s.", reportNode.getName()), e);
				return "";
			}
		}

		for (PropNode filterNode : baseFilterNode.getChildren()) {
			// A fresh element set for each child, so every filter kind becomes its own chain.
			Set<FlexFilterElement<?>> elements = new HashSet<>();
			if (filterNode.getName().equals("SRC_DST_IP_FILTER")) {
				PropNode srcDstIpFilterNode = baseFilterNode.getChild("SRC_DST_IP_FILTER");

				// Source
				String source = srcDstIpFilterNode.getString("source", "");
				if (!source.isEmpty()) {
					// The address becomes a single-address range. The cast means a parsed non-IPv4
					// address raises ClassCastException out of this method.
					IpAddressRange addressRange = IpAddressRange.newIpAddressInstance((Ipv4Address) IpAddress.parse(source));
					elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_SRC_ADDR, addressRange));
				}

				// Destination
				String destination = srcDstIpFilterNode.getString("destination", "");
				if (!destination.isEmpty()) {
					IpAddressRange addressRange = IpAddressRange.newIpAddressInstance((Ipv4Address) IpAddress.parse(destination));
					elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_DST_ADDR, addressRange));
				}
				chains.add(new FlexFilterElementChain(elements));
			} else if (filterNode.getName().equals("PROTOCOL_APPLICATION")) {
				PropNode protAppFilterNode = baseFilterNode.getChild("PROTOCOL_APPLICATION");
				// Elements from every protocol child go into the one set created for
				// PROTOCOL_APPLICATION, so they form a single chain.
				for (PropNode childNode : protAppFilterNode.getChildren()) {

					// A child without a protocol value aborts the whole conversion with "".
					Integer protocolValue = childNode.getInt("protocol", null);
					if (protocolValue == null) {
						LOGGER.error(String.format("value for %s key is null", "protocol"));
						return "";
					}

					// Source
					String source = childNode.getString("source", "");
					if (!source.isEmpty()) {
						// The port is parsed as an int and cast to short, which keeps the low 16
						// bits. For example, 443 stays 443, while 50000 becomes the short -15536,
						// whose bit pattern UnsignedShort receives. Non-numeric text throws
						// NumberFormatException.
						UnsignedShort ushort = new UnsignedShort((short) Integer.parseInt(source));
						elements.add(new FlexFilterElement<>(SnmpInfoElements.L4_SRC_PORT, ushort));
					}

					// Destination
					String destination = childNode.getString("destination", "");
					if (!destination.isEmpty()) {
						UnsignedShort ushort = new UnsignedShort((short) Integer.parseInt(destination));
						elements.add(new FlexFilterElement<>(SnmpInfoElements.L4_DST_PORT, ushort));
					}

					// byteValue keeps the low 8 bits: TCP's 6 stays 6, and 200 becomes the byte
					// -56 before UnsignedByte wraps it.
					UnsignedByte protocol = new UnsignedByte(protocolValue.byteValue());
					elements.add(new FlexFilterElement<>(SnmpInfoElements.PROTOCOL, protocol));
				}
				chains.add(new FlexFilterElementChain(elements));
			} else if (filterNode.getName().equals("DSCP")) {
				PropNode dscpFilterNode = baseFilterNode.getChild("DSCP");
				Integer dscp = dscpFilterNode.getInt("dscp", null);

				if (dscp == null) {
					LOGGER.error(String.format("value for %s key is null", "dscp"));
					return "";
				}

				// Byte.parseByte accepts only -128 to 127. For example, DSCP 46 gives the byte 46,
				// while a value above 127 throws NumberFormatException.
				elements.add(new FlexFilterElement<>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, new UnsignedByte(Byte.parseByte(String.valueOf(dscp)))));
				chains.add(new FlexFilterElementChain(elements));
			} else if (filterNode.getName().equals("COUNTRY")) {
				// The stringer maps each stored country string to the UnsignedInteger form used by
				// the country info elements.
				CountryCodeUintStringer stringer = new CountryCodeUintStringer();
				PropNode srcDstIpFilterNode = baseFilterNode.getChild("COUNTRY");

				// Source
				String source = srcDstIpFilterNode.getString("source", "");
				if (!source.isEmpty()) {
					elements.add(new FlexFilterElement<>(SnmpInfoElements.LIVEACTION_SRC_COUNTRY, stringer.fromString(source)));
				}

				// Destination
				String destination = srcDstIpFilterNode.getString("destination", "");
				if (!destination.isEmpty()) {
					elements.add(new FlexFilterElement<>(SnmpInfoElements.LIVEACTION_DST_COUNTRY, stringer.fromString(destination)));
				}
				chains.add(new FlexFilterElementChain(elements));
			} else if (filterNode.getName().equals("INTERFACE")) {
				PropNode interfaceFilterNode = baseFilterNode.getChild("INTERFACE");

				String device = interfaceFilterNode.getString("deviceSerial", "");
				String interfac = interfaceFilterNode.getString("interface", "");
				String dir = interfaceFilterNode.getString("direction", "");

				// The stored device serial string is matched against the device system name
				// element.
				if (!device.isEmpty()) {
					elements.add(new FlexFilterElement<>(SnmpInfoElements.DEVICE_SYSTEM_NAME, device));
				}

				// The interface element is added only when both name and direction are present.
				// Only INPUT and OUTPUT map to the ingress and egress name elements, so any other
				// direction leaves just the device element.
				if (!interfac.isEmpty() && !dir.isEmpty()) {
					InterfaceDirection direction = InterfaceDirection.getEnumForDisplayName(dir);
					switch (direction) {
						case INPUT:
							elements.add(new FlexFilterElement<>(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS, interfac));
							break;
						case OUTPUT:
							elements.add(new FlexFilterElement<>(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS, interfac));
							break;
						default:
							break;
					}
				}

				chains.add(new FlexFilterElementChain(elements));
			} else if (filterNode.getName().equals("DATA_RECORD_FILTER")) {
				// Rebuilds the recorded flow record: decode the stored packet, load its templates,
				// decode its records under the stored exporter id, then turn every field of the
				// first record into a filter element.
				PropNode dataRecordFilterNode = baseFilterNode.getChild("DATA_RECORD_FILTER");
				String exporterIdEncoded = dataRecordFilterNode.getString("exporterId", "");
				if (exporterIdEncoded.isEmpty()) {
					LOGGER.error("Expected exporter ID for data record filter.");
					return "";
				}

				String packetValue = dataRecordFilterNode.getString("packet", "");
				if (packetValue.isEmpty()) {
					LOGGER.warn("Expected value for packet for data record filter but was empty.");
					return "";
				}
				IpfixPacket packet;
				try {
					packet = CustomReportUtils.getIpfixPacket(packetValue, packetErrorHandler);
				} catch (InvalidDataException e) {
					LOGGER.error("Unable to create packet from byte buffer.", e);
					return "";
				}
				ExporterTemplateCache templateCache = new ExporterTemplateCache();
				// getFlowRecords reads records through the same cache, so the packet's templates
				// are loaded into it first; the cache is local, so nothing carries over between
				// calls.
				packet.processFlowTemplates(templateCache, null, packetErrorHandler);

				ExporterId exporterId = new ExporterId(DataRecordFilter.base64StringToByteBuffer(exporterIdEncoded));
				BandPath<String, ExporterId> bandPath = new BandPath<>(Path.root(), exporterId);
				// Only the first decoded record is used. If the packet yields no records, get(0)
				// throws IndexOutOfBoundsException.
				DataRecord dataRecord = new ArrayList<>(packet.getFlowRecords(templateCache, null, null, bandPath, 0, packetErrorHandler)).get(0);
				Map<InfoElementId, InfoElement<?>> map = SnmpInfoElements.getInfoElementMap();
				for (InfoElementId infoElementId : dataRecord.getInfoElementIds()) {
					InfoElement<?> element = map.get(infoElementId);
					// IPv4 address fields are wrapped into single-address ranges, the same form
					// the SRC_DST_IP_FILTER branch produces. Every other field keeps the value
					// read from the record. The raw casts are needed because the element types
					// differ per field.
					if (SnmpInfoElements.IPV4_SRC_ADDR.equals(element) || SnmpInfoElements.IPV4_DST_ADDR.equals(element)) {
						Object ipAddress = dataRecord.readFieldValue(element);
						if (ipAddress instanceof IpAddress) {
							ipAddress = IpAddressRange.newIpAddressInstance((IpAddress) ipAddress);
						}
						elements.add(new FlexFilterElement((InfoElement) element, ipAddress));
					} else {
						elements.add(new FlexFilterElement((InfoElement) element, (Object) dataRecord.readFieldValue(element)));
					}
				}
				chains.add(new FlexFilterElementChain(elements));
			} else {
				LOGGER.info(String.format("%s is not supported yet.", filterNode.getName()));
				return "";
			}
		}

		if (entities.isEmpty() && chains.isEmpty()) {
			LOGGER.info("No filter string was created.");
			return "";
		}

		FlexFilterEntry entry = new FlexFilterEntry(entities, entityExpressionStrings, chains);

		BasicSearchStringGenerator generator = new BasicSearchStringGenerator();
		String flexSearchString = generator.generateSearchString(entry);

		if (tagFlexSearchString.isEmpty()) {
			return flexSearchString;
		}

		// For example, a tag part "(site = hq)" and a base part P give "(site = hq) & P".
		return String.format("%s & %s", tagFlexSearchString, flexSearchString);
	}

	/**
	 * Converts tags String to a FlexSearch String.
	 *
	 * @param userDefinedEntityProperties user defined entity properties used to get EntityTags.
	 * @param tags                        tags str to be converted to FlexSearch String.
	 * @return FlexSearch String.
	 */
	public static String convertTagFiltersToFlexSearchString(UserDefinedEntityProperties userDefinedEntityProperties, String tags) {
		ValidationUtils.checkNull(userDefinedEntityProperties);

		if (tags == null || tags.isEmpty()) {
			return "";
		}

		List<String> allTags = new ArrayList<>();
		// Tags are separated by single spaces; each token must equal a tag name exactly to match.
		for (String tag : tags.split(" ")) {
			allTags.add(tag);
		}

		// LazyMap creates a builder the first time a type is requested, so only types with at
		// least one matched tag get an entry. The TreeMap keeps the types in their natural order,
		// which fixes the order of the groups in the output.
		Map<EntityTag.EntityTagType, StringBuilder> builders = LazyMap.decorate(new TreeMap<>(), (Factory<StringBuilder>) StringBuilder::new);
		List<EntityTag> entityTags = new ArrayList<>(userDefinedEntityProperties.getAllTags());

		// Sorting the known tags makes the order of terms within each group deterministic.
		Collections.sort(entityTags);
		for (EntityTag tag : entityTags) {
			// Names that match no known tag are dropped silently.
			if (allTags.contains(tag.getName())) {
				StringBuilder builder = builders.get(tag.getType());
				builder.append(tag.getType().getDisplayName().toLowerCase());
				// A WAN tag contributes only its lowercased type display name, with no "= name"
				// part.
				if (tag.getType() != EntityTag.EntityTagType.WAN) {
					builder.append(" = ");
					builder.append(tag.getName());
				}
				builder.append(" | ");
			}
		}

		StringBuilder builder = new StringBuilder();
		// Example: tags hq and lab of a type with display name "Site" give the builder "site = hq
		// | site = lab | ". The loop trims that to "(site = hq | site = lab) & ", and the final
		// trim returns "(site = hq | site = lab)". No matched tags gives "".
		for (Map.Entry<EntityTag.EntityTagType, StringBuilder> entry : builders.entrySet()) {
			String searchString = entry.getValue().toString();

			// drop the trailing " | " separator
			builder.append(String.format("(%s) & ", searchString.substring(0, searchString.lastIndexOf(" | "))));
		}

		String flexSearchString = builder.toString();
		return flexSearchString.isEmpty() ? "" : flexSearchString.substring(0, flexSearchString.lastIndexOf(" & "));
	}

	/**
	 * Handles the flat old format: "filterID" picks the kind of value, and "reportTypeFilter"
	 * picks the direction or pairing for some kinds. The result is always a single chain. A
	 * missing id or type, or an unknown type, gives "".
	 */
	static String createFlexSearchStringFromOldBaseFilter(PropNode reportNode) throws Exception {
		ValidationUtils.checkNull(reportNode);

		if (!reportNode.hasChild("BASE_FILTER")) {
			LOGGER.error(String.format("%s node has no children. No flex search string was created.", "BASE_FILTER"));
			return "";
		}

		PropNode baseFilterNode = reportNode.getChild("BASE_FILTER");

		Integer filterId = baseFilterNode.getInt("filterID", null);
		if (filterId == null) {
			LOGGER.error("filterId is null. No flex search string was created.");
			return "";
		}

		String type = baseFilterNode.getString("reportTypeFilter", null);
		if (type == null) {
			LOGGER.error("reportTypeFilter is null. No flex search string was created.");
			return "";
		}
		// A null result means the type name is unknown even after remapping.
		ReportTypeDto nfReportType = ReportTypeDto.getEnumOrRemappedEnumFromName(type);
		if (nfReportType == null) {
			LOGGER.warn("Report type {} not found for base filter. No flex search string was created.", type);
			return "";
		}

		List<FlexFilterEntity> entities = new ArrayList<>();
		List<String> entityExpressionStrings = new ArrayList<>();
		List<FlexFilterElementChain> chains = new ArrayList<>();
		Set<FlexFilterElement<?>> elements = new HashSet<>();

		// Ids: 1 protocol, 2 DSCP, 3 country, 4 and 5 one address, 6 and 7 an address pair, 8 an
		// AS pair. Any other id adds no element, and the chain is generated with an empty set.
		switch (filterId) {
			case 1: {
				Integer value = baseFilterNode.getInt("protocol", null);
				if (value == null) {
					LOGGER.error("value for protocol is null");
					return "";
				}
				UnsignedByte protocol = new UnsignedByte(value.byteValue());
				elements.add(new FlexFilterElement<>(SnmpInfoElements.PROTOCOL, protocol));
				break;
			}
			case 2: {
				Integer dscp = baseFilterNode.getInt("dscp", null);
				if (dscp == null) {
					LOGGER.error("value for dscp is null");
					return "";
				}
				byte b = Byte.parseByte(String.valueOf(dscp));
				elements.add(new FlexFilterElement<>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, new UnsignedByte(b)));
				break;
			}
			case 3: {
				String code = baseFilterNode.getString("code", null);
				String name = baseFilterNode.getString("name", null);

				if (code == null || name == null) {
					LOGGER.error("value for code and name is null");
					return "";
				}

				CountryCodeUintStringer stringer = new CountryCodeUintStringer();
				UnsignedInteger country = null;
				// Both values are non-null here. The code is tried first, and the name is used
				// only when the code does not resolve to a country.
				if (code != null) {
					country = stringer.fromString(code);
				}

				if (country == null && name != null) {
					country = stringer.fromString(name);
				}

				if (country == null) {
					LOGGER.error(String.format("Unable to get country from %s and %s.", code, name));
					return "";
				}

				// Only SRC_COUNTRY filters on the source country; every other report type filters
				// on the destination.
				if (nfReportType == ReportTypeDto.SRC_COUNTRY) {
					elements.add(new FlexFilterElement<>(SnmpInfoElements.LIVEACTION_SRC_COUNTRY, country));
				} else {
					elements.add(new FlexFilterElement<>(SnmpInfoElements.LIVEACTION_DST_COUNTRY, country));
				}
				break;
			}
			case 4:
			case 5: {
				String address = baseFilterNode.getString("ipAddress", null);
				if (address == null) {
					LOGGER.error("value for ipAddress is null");
					return "";
				}
				IpAddressRange ipAddressRange = IpAddressRange.newIpAddressInstance((Ipv4Address) IpAddress.parse(address));
				// Source-side and destination-side address report types get one element. Any other
				// report type adds both source and destination elements to the same chain.
				switch (nfReportType) {
					case SRC_ADDRESS:
					case SRC_ADDRESS_POPULARITY: {
						elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_SRC_ADDR, ipAddressRange));
						break;
					}
					case DST_ADDRESS:
					case DST_ADDRESS_POPULARITY: {
						elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_DST_ADDR, ipAddressRange));
						break;
					}
					default: {
						elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_SRC_ADDR, ipAddressRange));
						elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_DST_ADDR, ipAddressRange));
						break;
					}
				}
				break;
			}
			case 6:
			case 7: {
				String address1 = baseFilterNode.getString("ipAddress1", null);
				String address2 = baseFilterNode.getString("ipAddress2", null);
				if (address1 == null && address2 == null) {
					LOGGER.error("value for ipAddress1 and ipAddress2 is null");
					return "";
				}
				// The first stored address is used as the source and the second as the
				// destination.
				IpAddressRange ipAddressRange1 = IpAddressRange.newIpAddressInstance((Ipv4Address) IpAddress.parse(address1));
				IpAddressRange ipAddressRange2 = IpAddressRange.newIpAddressInstance((Ipv4Address) IpAddress.parse(address2));
				elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_SRC_ADDR, ipAddressRange1));
				elements.add(new FlexFilterElement<>(SnmpInfoElements.IPV4_DST_ADDR, ipAddressRange2));
				break;
			}
			case 8: {
				String asn1 = baseFilterNode.getString("asn1", null);
				String asn2 = baseFilterNode.getString("asn2", null);
				if (asn1 == null && asn2 == null) {
					LOGGER.error("value for asn1 and asn2 is null");
					return "";
				}
				// Pair and either-side report types use both ASNs, single-side types use one, and
				// any other type throws IllegalArgumentException. ASNs are parsed with
				// Integer.parseInt, so values above 2147483647 throw NumberFormatException.
				switch (nfReportType) {
					case BIDIR_AS_PAIR:
					case AS_PAIR:
					case SRC_OR_DST_AS: {
						elements.add(new FlexFilterElement<>(SnmpInfoElements.SRC_AS, new UnsignedInteger(Integer.parseInt(asn1))));
						elements.add(new FlexFilterElement<>(SnmpInfoElements.DST_AS, new UnsignedInteger(Integer.parseInt(asn2))));
						break;
					}
					case DST_AS: {
						elements.add(new FlexFilterElement<>(SnmpInfoElements.DST_AS, new UnsignedInteger(Integer.parseInt(asn2))));
						break;
					}
					case SRC_AS: {
						elements.add(new FlexFilterElement<>(SnmpInfoElements.SRC_AS, new UnsignedInteger(Integer.parseInt(asn1))));
						break;
					}
					default: {
						throw new IllegalArgumentException("Invalid report type: " + nfReportType);
					}
				}
				break;
			}
			default:
				break;
		}

		chains.add(new FlexFilterElementChain(elements));
		FlexFilterEntry entry = new FlexFilterEntry(entities, entityExpressionStrings, chains);

		BasicSearchStringGenerator generator = new BasicSearchStringGenerator();
		return generator.generateSearchString(entry);
	}

	/**
	 * Reads base filter from PropNode and sets base filter for {@link NetFlowReportParams}.
	 *
	 * @param netFlowReportParams {@link NetFlowReportParams} to set base filter to.
	 * @param reportNode          {@link PropNode} containing base filter tree.
	 * @return true on success, false on failure.
	 */
	public static boolean setBaseFilter(NetFlowReportParams netFlowReportParams, PropNode reportNode, PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(netFlowReportParams);
		ValidationUtils.checkNull(reportNode);
		ValidationUtils.checkNull(packetErrorHandler);

		// A report without a base filter is a success and leaves the params unchanged.
		if (!reportNode.hasChild("BASE_FILTER")) {
			return true;
		}

		PropNode baseFilterNode = reportNode.getChild("BASE_FILTER");

		// All filter kinds from the tree are gathered into this one settings entry.
		NFDisplayFilter filter = NFDisplayFilter.newInstance("No Display Filtering");
		NFDisplayFilterSettingsEntry settingsEntry = NFDisplayFilterSettingsEntry.newInstance();

		// Old flat format. A ParseException gives false, while other exceptions propagate.
		if (!baseFilterNode.hasChildren()) {
			try {
				setOldBaseFilter(reportNode, netFlowReportParams);
				return true;
			} catch (ParseException pe) {
				LOGGER.error(String.format("Unable to create base filter for %s.", reportNode.getName()));
				return false;
			}
		}

		// Any missing required field or unknown child returns false. Because setBaseFilter is only
		// called after the loop, the params keep their previous base filter in that case.
		for (PropNode filterNode : baseFilterNode.getChildren()) {
			if (filterNode.getName().equals("SRC_DST_IP_FILTER")) {
				PropNode srcDstIpFilterNode = baseFilterNode.getChild("SRC_DST_IP_FILTER");
				String matchTypeValue = srcDstIpFilterNode.getString("matchType", "");
				if (matchTypeValue.isEmpty()) {
					return false;
				}
				// valueOf throws IllegalArgumentException for a stored name that is not a
				// constant; that exception propagates instead of yielding false.
				SourceDestinationMatchType matchType = SourceDestinationMatchType.valueOf(matchTypeValue);
				String source = srcDstIpFilterNode.getString("source", "");
				String destination = srcDstIpFilterNode.getString("destination", "");
				settingsEntry.getFilterOnSet().add(FilterOn.IP);
				settingsEntry.setIpv4Filter(Ipv4AddressSourceDestinationFilter.newInstance(matchType, source, destination));
			} else if (filterNode.getName().equals("PROTOCOL_APPLICATION")) {
				PropNode protAppFilterNode = baseFilterNode.getChild("PROTOCOL_APPLICATION");
				List<ProtocolApplicationEntry> entries = new ArrayList<>();
				for (PropNode childNode : protAppFilterNode.getChildren()) {
					String matchTypeValue = childNode.getString("matchType", "");
					if (matchTypeValue.isEmpty()) {
						return false;
					}
					// Entries saved without the flag are treated as editable.
					boolean editable = childNode.getBoolean("editable", true);
					Integer protocolValue = childNode.getInt("protocol", null);
					if (protocolValue == null) {
						return false;
					}

					SourceDestinationMatchType matchType = SourceDestinationMatchType.valueOf(matchTypeValue);
					String source = childNode.getString("source", "");
					String destination = childNode.getString("destination", "");
					// One ports entry per child, in the order of the children.
					entries.add(L4ProtocolPortsEntry.newInstance(editable, new IpProtocol(protocolValue), matchType, source, destination));
				}
				settingsEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
				settingsEntry.setProtocolApplicationFilterEntryList(entries);
			} else if (filterNode.getName().equals("DSCP")) {
				PropNode dscpFilterNode = baseFilterNode.getChild("DSCP");
				Integer dscp = dscpFilterNode.getInt("dscp", null);
				if (dscp == null) {
					return false;
				}
				settingsEntry.getFilterOnSet().add(FilterOn.DSCP);
				settingsEntry.setDscpValue(dscp);
			} else if (filterNode.getName().equals("COUNTRY")) {
				PropNode countryFilterNode = baseFilterNode.getChild("COUNTRY");
				String matchTypeValue = countryFilterNode.getString("matchType", "");
				if (matchTypeValue.isEmpty()) {
					return false;
				}
				SourceDestinationMatchType matchType = SourceDestinationMatchType.valueOf(matchTypeValue);
				String source = countryFilterNode.getString("source", "");
				String destination = countryFilterNode.getString("destination", "");
				settingsEntry.getFilterOnSet().add(FilterOn.COUNTRY);
				settingsEntry.setCountryFilter(CountrySourceDestinationFilter.newInstance(matchType, source, destination));
			} else if (filterNode.getName().equals("INTERFACE")) {
				PropNode interfaceFilterNode = baseFilterNode.getChild("INTERFACE");

				String device = interfaceFilterNode.getString("deviceSerial", "");
				String interfac = interfaceFilterNode.getString("interface", "");
				String dir = interfaceFilterNode.getString("direction", "");
				// Unlike the flex conversion, this path needs all three interface values.
				if (device.isEmpty() || interfac.isEmpty() || dir.isEmpty()) {
					return false;
				}
				DeviceSerial serial = new DeviceSerial(device);
				// The direction must be the exact constant name written by saveBaseFilter, or
				// valueOf throws.
				NFFlowInterface direction = NFFlowInterface.valueOf(dir);

				settingsEntry.getFilterOnSet().add(FilterOn.INTERFACE);
				settingsEntry.setInterfaceFilter(FlowInterfaceFilter.newInstance(serial, interfac, direction));
			} else if (filterNode.getName().equals("DATA_RECORD_FILTER")) {
				PropNode dataRecordFilterNode = baseFilterNode.getChild("DATA_RECORD_FILTER");
				String exporterIdEncoded = dataRecordFilterNode.getString("exporterId", "");
				if (exporterIdEncoded.isEmpty()) {
					LOGGER.error("Expected exporter ID for data record filter.");
					return false;
				}

				String packetValue = dataRecordFilterNode.getString("packet", "");
				if (packetValue.isEmpty()) {
					LOGGER.warn("Expected value for packet for data record filter but was empty.");
					return false;
				}

				// The display name is optional and defaults to "".
				String displayName = dataRecordFilterNode.getString("displayName", "");

				IpfixPacket packet;
				try {
					packet = CustomReportUtils.getIpfixPacket(packetValue, packetErrorHandler);
				} catch (InvalidDataException e) {
					LOGGER.error("Unable to create packet from byte buffer.", e);
					return false;
				}
				ExporterTemplateCache templateCache = new ExporterTemplateCache();
				packet.processFlowTemplates(templateCache, null, packetErrorHandler);

				ExporterId exporterId = new ExporterId(DataRecordFilter.base64StringToByteBuffer(exporterIdEncoded));
				BandPath<String, ExporterId> bandPath = new BandPath<>(Path.root(), exporterId);
				// Decoded the same way as in convertOldFiltersToFlexSearchString; only the first
				// record is kept, and an empty result throws on get(0).
				List<DataRecord> dataRecords = new ArrayList<>(packet.getFlowRecords(templateCache, null, null, bandPath, 0, packetErrorHandler));
				settingsEntry.getFilterOnSet().add(FilterOn.DATA_RECORD);
				DataRecordFilter dataRecordFilter = new DataRecordFilter(dataRecords.get(0), displayName);
				settingsEntry.setDataRecordFilter(dataRecordFilter);
			} else {
				LOGGER.info(String.format("%s is not supported yet.", filterNode.getName()));
				return false;
			}
		}

		// The params are changed only here, after every child was read successfully.
		filter.addFilterEntry(settingsEntry);
		netFlowReportParams.setBaseFilter(filter);
		return true;

	}

	/**
	 * Reads old base filter format and sets baseFilter on {@link NetFlowReportParams}.
	 *
	 * @param reportNode          {@link PropNode} containing older base filter format.
	 * @param netFlowReportParams {@link NetFlowReportParams} to set base filter.
	 */
	static void setOldBaseFilter(PropNode reportNode, NetFlowReportParams netFlowReportParams) throws ParseException {
		ValidationUtils.checkNull(reportNode);
		ValidationUtils.checkNull(netFlowReportParams);
		if (!reportNode.hasChild("BASE_FILTER")) {
			return;
		}

		PropNode baseFilterNode = reportNode.getChild("BASE_FILTER");

		Integer filterId = baseFilterNode.getInt("filterID", null);
		if (filterId == null) {
			return;
		}
		String type = baseFilterNode.getString("reportTypeFilter", null);
		if (type == null) {
			return;
		}
		ReportTypeDto nfReportType = ReportTypeDto.getEnumOrRemappedEnumFromName(type);
		if (nfReportType == null) {
			LOGGER.warn("Report type {} not found. No base filter was created.", type);
			return;
		}

		// Each id builds a different value object, and NFReportFilterFactory combines it with the
		// report type to build the filter. A missing required field returns without setting
		// anything.
		switch (filterId) {
			case 1: {
				Integer value = baseFilterNode.getInt("protocol", null);
				// Unlike the flex conversion, the protocol case also requires a port and the
				// useNetFlowPorts flag.
				Integer port = baseFilterNode.getInt("port", null);
				Boolean useNetFlowPorts = baseFilterNode.getBoolean("useNetFlowPorts", null);
				if (value == null || port == null || useNetFlowPorts == null) {
					return;
				}
				IpProtocol protocol = new IpProtocol(value);
				Object obj = new ProtocolApplication(protocol, port, useNetFlowPorts);
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, obj));
				break;
			}
			case 2: {
				Integer dscp = baseFilterNode.getInt("dscp", null);
				if (dscp == null) {
					return;
				}
				// The stored DSCP number is used as an index into Dscp.values().
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, (Object) Dscp.values().get(dscp.intValue())));
				break;
			}
			case 3: {
				String code = baseFilterNode.getString("code", null);
				String name = baseFilterNode.getString("name", null);
				if (code == null || name == null) {
					return;
				}
				// Both code and name are required here, whereas the flex conversion needs only one
				// to resolve.
				LiveActionCountry country = new LiveActionCountry(code, name);
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, country));
				break;
			}
			case 4: {
				String address = baseFilterNode.getString("ipAddress", null);
				String mappedName = baseFilterNode.getString("mappedName", null);
				if (address == null || mappedName == null) {
					return;
				}
				// Id 4 pairs the address with its mapped name; id 5 below uses the address alone.
				IpAddressNameWrapper wrapper = new IpAddressNameWrapper(IpAddress.parse(address), mappedName);
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, wrapper));
				break;
			}
			case 5: {
				String address = baseFilterNode.getString("ipAddress", null);
				if (address == null) {
					return;
				}
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, IpAddress.parse(address)));
				break;
			}
			case 6: {
				String address1 = baseFilterNode.getString("ipAddress1", null);
				String address2 = baseFilterNode.getString("ipAddress2", null);
				if (address1 == null || address2 == null) {
					return;
				}
				IpAddress ipAddress1 = IpAddress.parse(address1);
				IpAddress ipAddress2 = IpAddress.parse(address2);
				// Id 6 wraps each address in a bean with a null second argument; id 7 passes the
				// two parsed addresses directly.
				NFIpAddressBean bean1 = new NFIpAddressBean(ipAddress1, null);
				NFIpAddressBean bean2 = new NFIpAddressBean(ipAddress2, null);
				ImmutablePair<NFIpAddressBean, NFIpAddressBean> pair = new ImmutablePair<>(bean1, bean2);
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, pair));
				break;
			}
			case 7: {
				String address1 = baseFilterNode.getString("ipAddress1", null);
				String address2 = baseFilterNode.getString("ipAddress2", null);
				if (address1 == null || address2 == null) {
					return;
				}
				ImmutablePair<IpAddress, IpAddress> pair = new ImmutablePair<>(IpAddress.parse(address1), IpAddress.parse(address2));
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, pair));
				break;
			}
			case 8: {
				String asn1 = baseFilterNode.getString("asn1", null);
				String asn2 = baseFilterNode.getString("asn2", null);
				if (asn1 == null || asn2 == null) {
					return;
				}
				// The ASNs are passed as the stored strings, without parsing them to numbers.
				netFlowReportParams.setBaseFilter(NFReportFilterFactory.getFilter(nfReportType, new ImmutablePair<>(asn1, asn2)));
				break;
			}
			default:
				// An unknown id is logged, and no base filter is set.
				LOGGER.error(String.format("Invalid filter ID: %d. No base filter set.", filterId));
		}
	}
}
