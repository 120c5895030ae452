/*
 * Builds aggregation keys for flow records by joining a path-resolution prefix with a fixed group
 * of flow fields: protocol, source and destination addresses, ports, DSCP, application id and
 * name, and source and destination site names. getKeyExtractor returns a lambda that, for each
 * record, takes the path bytes from PathResolutionFlexKeyMakerDataRecordBuilder, fills a second
 * builder laid out by keyTemplateWithoutPath through addBaseValuesToAggregation, and joins the two
 * buffers. Until setServices is called, application names come from the unknown-application
 * extractor set in the constructor. Subclasses supply only port resolution, through
 * getSrcDstPorts. isSupported accepts a record by the info elements it carries, using IPFIX ids or
 * their NetFlow v9 translations depending on the template's flow version.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPathResolutionFlexNineTupleStringKeyMaker
		implements PathResolutionFlexKeyMaker, FlexKeyMaker {
	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INVALID_DATA_EXCEPTION_MSG = "unable to build dataRecord";

	/**
	 * Only returned by getKeyTemplate; the non-path part of each key is built from
	 * keyTemplateWithoutPath instead.
	 */
	private final Template keyTemplate;

	/**
	 * Layout of the key part that follows the path bytes; paired with keyTemplateMap when
	 * getKeyExtractor creates the internal builder.
	 */
	private final Template keyTemplateWithoutPath;

	/**
	 * For IPFIX records, isSupported needs every one of these ids (protocol and both L4 ports),
	 * since it uses hasInfoElementIds rather than hasAnyInfoElementIds.
	 */
	private static final ImmutableSet<InfoElementId> REQUIRED_INFO_ELEMENT_IDS = CollectionUtils
			.toImmutableSet(Arrays.asList(SnmpInfoElements.PROTOCOL.getId(), SnmpInfoElements.L4_SRC_PORT.getId(),
					SnmpInfoElements.L4_DST_PORT.getId()));

	/**
	 * The same three ids translated to their NetFlow v9 ids through
	 * SnmpInfoElements.getInfoElement; checked for every record whose flow version is not IPFIX.
	 */
	private static final ImmutableSet<InfoElementId> REQUIRED_INFO_ELEMENT_IDS_V9 = CollectionUtils
			.toImmutableSet(Arrays.asList(
					SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PROTOCOL.getId())
							.getId(),
					SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.L4_SRC_PORT.getId())
							.getId(),
					SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.L4_DST_PORT.getId())
							.getId()));

	/**
	 * For IPFIX records one of these ToS/DSCP ids is enough, because isSupported tests them with
	 * hasAnyInfoElementIds.
	 */
	private static final ImmutableList<InfoElementId> DSCP_IPFIX_REQ_IDS = CollectionUtils.toImmutableList(
			SnmpInfoElements.DST_TOS.getId(), SnmpInfoElements.SRC_TOS.getId(),
			SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());

	/**
	 * NetFlow v9 counterpart of the DSCP list, also needing only one match.
	 */
	private static final ImmutableList<InfoElementId> DSCP_V9_REQ_IDS = CollectionUtils.toImmutableList(
			SnmpInfoElementsV9.SRC_TOS.getId(), SnmpInfoElementsV9.DST_TOS.getId(),
			SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());

	/**
	 * Application id written into the key when the record yields no application id bytes, so
	 * records without one still get a single shared value in that field.
	 */
	public static final int UNKNOWN_NBAR_ID = 218103809;

	/**
	 * The constant encoded as a four-byte int by the static block; built once and shared by every
	 * key that needs the fallback.
	 */
	private static final ImmutableByteBuffer UNKNOWN_NBAR_ID_BUFFER;

	/**
	 * Maps each id to its info element; handed to the internal DataRecordBuilder together with
	 * keyTemplateWithoutPath.
	 */
	private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

	/**
	 * Each key maker owns its own instance; setServices passes it the entity properties and site
	 * resolver used for site-name lookups.
	 */
	private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);

	static {
		// The buffer is sized to Integer.BYTES, exactly the four bytes putInt writes, before
		// freeze makes it immutable.
		ImmutableByteBufferBuilder builder = new ImmutableByteBufferBuilder(Integer.BYTES);
		builder.putInt(UNKNOWN_NBAR_ID);
		UNKNOWN_NBAR_ID_BUFFER = builder.freeze();
	}

	/**
	 * Input and output interface index ids; an IPFIX record must carry both for isSupported to
	 * pass.
	 */
	private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
			SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());

	/**
	 * The interface ids mapped one by one to their NetFlow v9 ids, checked for records that are
	 * not IPFIX.
	 */
	private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
			.map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
			.collect(ImmutableCollectors.toImmutableSet());

	/**
	 * Starts as the unknown-application extractor and is swapped for the combined extractor in
	 * setServices; transient keeps it out of Java serialization.
	 */
	private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor;

	private static final Extractor<DataRecord, IpAddress> SRC_IP_EXTRACTOR = DataRecordExtractors.SOURCE_IP_ADDRESS;

	private static final Extractor<DataRecord, IpAddress> DST_IP_EXTRACTOR = DataRecordExtractors.DEST_IP_ADDRESS;

	private static final Extractor<DataRecord, UnsignedByte> PROTOCOL_EXTRACTOR = DataRecordExtractors.PROTOCOL_VALUE;

	private static final Extractor<DataRecord, ByteBuffer> APP_ID_EXTRACTOR = DataRecordExtractors.APPLICATION_ID_BYTES;

	private static final Extractor<DataRecord, Byte> DSCP_VALUE_EXTRACTOR = DataRecordExtractors.DSCP_VALUE;

	protected static final Extractor<DataRecord, UnsignedShort> SRC_PORT_EXTRACTOR = DataRecordExtractors.SOURCE_PORT;

	protected static final Extractor<DataRecord, UnsignedShort> DST_PORT_EXTRACTOR = DataRecordExtractors.DEST_PORT;

	/**
	 * Assigned only in setServices, so it is null until that call; protected so subclasses can
	 * reach it.
	 */
	protected PortAssignmentsManager portAssignmentManager;

	public AbstractPathResolutionFlexNineTupleStringKeyMaker(Template keyTemplate,
			ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap, Template keyTemplateWithoutPath) {
		// Gives the application extractor a value before setServices, so
		// addBaseValuesToAggregation has an extractor to call from the start.
		this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;
		ValidationUtils.checkNull(keyTemplate);
		ValidationUtils.checkNull(keyTemplateMap);
		ValidationUtils.checkNull(keyTemplateWithoutPath);
		this.keyTemplate = keyTemplate;
		this.keyTemplateMap = keyTemplateMap;
		this.keyTemplateWithoutPath = keyTemplateWithoutPath;
	}

	public void setServices(PortAssignmentsManager portAssignmentsManager,
			CustomApplicationResolver customApplicationResolver,
			ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
			NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
			Map<ByteBuffer, String> combinedNbarIdIntToNameMap, UserDefinedEntityProperties userDefinedEntityProperties,
			SiteResolver siteResolver) {
		ValidationUtils.checkNull(portAssignmentsManager);
		ValidationUtils.checkNull(customApplicationResolver);
		ValidationUtils.checkNull(viptelaDpiApplicationResolver);
		ValidationUtils.checkNull(dynamicCustomApplicationResolver);
		ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
		ValidationUtils.checkNull(userDefinedEntityProperties);
		ValidationUtils.checkNull(siteResolver);
		this.portAssignmentManager = portAssignmentsManager;
		// One extractor that combines all the application resolvers, the port assignments and the
		// id-to-name map; the last argument is passed as null.
		this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
				customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
				portAssignmentsManager, combinedNbarIdIntToNameMap, null);
		// Site names in the key come from this key maker, so it needs the same properties and
		// resolver.
		this.siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
	}

	@Override
	public Template getKeyTemplate() {
		return this.keyTemplate;
	}

	@Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
		// A record needs at least one source-address id and one destination-address id from the
		// combined sets; without both, isSupported returns false for any flow version.
		if (flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_SRC_IP_COMBINED_IDS)
				&& flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_DST_IP_COMBINED_IDS)) {
			FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
			// Only IPFIX is checked against the untranslated ids; every other version, NetFlow v9
			// included, is checked against the v9 sets.
			if (flowVersion == FlowVersion.IPFIX)
				return (flexDataRecord.hasAnyInfoElementIds(DSCP_IPFIX_REQ_IDS)
						&& flexDataRecord.hasInfoElementIds(REQUIRED_INFO_ELEMENT_IDS)
						&& flexDataRecord.hasInfoElementIds(REQ_ID));
			return (flexDataRecord.hasAnyInfoElementIds(DSCP_V9_REQ_IDS)
					&& flexDataRecord.hasInfoElementIds(REQUIRED_INFO_ELEMENT_IDS_V9)
					&& flexDataRecord.hasInfoElementIds(REQ_ID_V9));
		}
		return false;
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		// Required ids come from the path-resolution builder alone, not from the sets isSupported
		// checks.
		return PathResolutionFlexKeyMakerDataRecordBuilder.getRequiredIds();
	}

	@Override
	public KeyExtractor getKeyExtractor() {
		// Both builders are created once per call to getKeyExtractor and reused by every record
		// the returned lambda handles; the failure branches clear them so half-filled values do
		// not leak into the next record.
		DataRecordBuilder pathKeyBuilder = PathResolutionFlexKeyMakerDataRecordBuilder
				.makePathResolutionDataRecordBuilder();
		DataRecordBuilder internalKeyBuilder = new DataRecordBuilder(this.keyTemplateWithoutPath, this.keyTemplateMap,
				true);
		return flexDataRecord -> {
			try {
				ByteBuffer pathKey = PathResolutionFlexKeyMakerDataRecordBuilder
						.getPathResolutionOnlyByteBuffer(pathKeyBuilder, flexDataRecord);
				// Null here means a base field was missing or the build failed; the lambda then
				// returns null instead of a key.
				ByteBuffer internalKey = getInternalBufferKey(flexDataRecord, internalKeyBuilder);
				if (internalKey == null)
					return null;
				// The path bytes come first and the internal fields after them, so keys with the
				// same path share a common prefix.
				return ByteBufferUtils.join(new ByteBuffer[] { pathKey, internalKey });
			} catch (InvalidDataException e) {
				LOGGER.error("unable to build dataRecord", e);
				pathKeyBuilder.clear();
				internalKeyBuilder.clear();
				return null;
			}
		};
	}

	/**
	 * Fills the builder and builds it; on InvalidDataException it logs, clears the builder and
	 * returns null, so the caller gets null rather than an exception.
	 */
	protected ByteBuffer getInternalBufferKey(FlexDataRecord flexDataRecord, DataRecordBuilder dataRecordBuilder) {
		try {
			addBaseValuesToAggregation(dataRecordBuilder, flexDataRecord);
			return dataRecordBuilder.build();
		} catch (InvalidDataException e) {
			LOGGER.error("unable to build dataRecord", e);
			dataRecordBuilder.clear();
			return null;
		}
	}

	/**
	 * Protocol, both addresses, both ports and DSCP must all be present: the first missing one
	 * throws, leaving the fields already added in the builder for the caller to clear. The
	 * application id falls back to the unknown constant, while the application name and both site
	 * names are added without a null check.
	 */
	protected void addBaseValuesToAggregation(DataRecordBuilder dataRecordBuilder, FlexDataRecord flexDataRecord)
			throws InvalidDataException {
		DataRecord dataRecord = flexDataRecord.getDataRecord();
		UnsignedByte protocol = PROTOCOL_EXTRACTOR.extract(dataRecord);
		if (protocol == null)
			throw new InvalidDataException("unable to build dataRecord");
		dataRecordBuilder.addFieldValue(SnmpInfoElements.PROTOCOL.getId(), protocol);
		IpAddress srcIp = SRC_IP_EXTRACTOR.extract(dataRecord);
		if (srcIp == null)
			throw new InvalidDataException("unable to build dataRecord");
		dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(), srcIp.getByteBuffer());
		IpAddress dstIp = DST_IP_EXTRACTOR.extract(dataRecord);
		if (dstIp == null)
			throw new InvalidDataException("unable to build dataRecord");
		dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(), dstIp.getByteBuffer());
		// The protocol number goes to the subclass so ports can be chosen per protocol; either
		// member of the returned pair may be null and is checked on its own.
		Pair<UnsignedShort, UnsignedShort> portPair = getSrcDstPorts(dataRecord, protocol.intValue());
		UnsignedShort srcPort = portPair.getFirst();
		if (srcPort == null)
			throw new InvalidDataException("unable to build dataRecord");
		dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_SRC_PORT.getId(), srcPort);
		UnsignedShort dstPort = portPair.getSecond();
		if (dstPort == null)
			throw new InvalidDataException("unable to build dataRecord");
		dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_DST_PORT.getId(), dstPort);
		Byte dscp = DSCP_VALUE_EXTRACTOR.extract(dataRecord);
		if (dscp == null)
			throw new InvalidDataException("unable to build dataRecord");
		// The DSCP byte is rewrapped as an UnsignedByte because the key field takes that type.
		dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
				new UnsignedByte(dscp.byteValue()));
		ByteBuffer nbarId = APP_ID_EXTRACTOR.extract(dataRecord);
		// A record with no application id bytes gets UNKNOWN_NBAR_ID_BUFFER, so this field is
		// never null.
		dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(),
				(nbarId != null) ? nbarId : UNKNOWN_NBAR_ID_BUFFER);
		dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(),
				this.combinedApplicationExtractor.extract(flexDataRecord).getName());
		// Both lambdas ignore their argument and return the addresses extracted above, so site
		// lookup uses the same addresses that are written into the key.
		String sourceSite = this.siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord,
				x -> srcIp);
		String destSite = this.siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord,
				x -> dstIp);
		dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
		dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destSite);
	}

	/**
	 * Full key layout: exporter, input and output interface and direction, then the same ten
	 * fields as the without-path template. It returns an unbuilt builder, so callers can append
	 * fields before building.
	 */
	public static Template.Builder getBaseTemplateBuilder() {
		return (new Template.Builder(FlowVersion.IPFIX, 1))
				.addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
				.addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
				.addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP).addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
				.addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
				.addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT).addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
				.addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
				.addFieldWithMaxLength(SnmpInfoElements.APPLICATION_ID)
				.addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE);
	}

	/**
	 * The ten fields addBaseValuesToAggregation fills, listed in the same order as its
	 * addFieldValue calls.
	 */
	public static Template.Builder getBaseTemplateBuilderWithoutPath() {
		return (new Template.Builder(FlowVersion.IPFIX, 1))
				.addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
				.addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT).addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
				.addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
				.addFieldWithMaxLength(SnmpInfoElements.APPLICATION_ID)
				.addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
				.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE);
	}

	// Resolves the source and destination ports of the record for the given protocol number.
	abstract Pair<UnsignedShort, UnsignedShort> getSrcDstPorts(DataRecord dataRecord, int protocol);
}
