/*
 * Builds grouping keys for flow records from the exporter id, DSCP, source and destination site
 * ids and interface index, written in the order of a fixed IPFIX key template. getKeyExtractor
 * returns a function that picks IPFIX or NetFlow v9 element definitions from each record's own
 * flow version, reads the four flow fields and fills one builder shared by all calls of that
 * function. A record lacking any of the fields, or whose values the builder rejects, yields null
 * instead of a key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key maker grouping flows by exporter, DSCP, source and destination site ids and interface index.
 *
 */
public class PathResolutionFlexPfrv3IngressKeyMaker implements PathResolutionFlexKeyMaker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Field order here fixes the order of the addFieldValue calls in the extractor, so adding,
	 * removing or reordering a field must be mirrored there.
	 */
	private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
			.addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
			.addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
			.addFieldWithMaxLength(SnmpInfoElements.SOURCE_SITE_ID)
			.addFieldWithMaxLength(SnmpInfoElements.DESTINATION_SITE_ID)
			.addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
			.build();

	private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
			CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

	/**
	 * NetFlow v9 definitions of the same four key elements, looked up once and used for every
	 * record whose flow version is not IPFIX.
	 */
	private static final InfoElement<UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
	private static final InfoElement<Ipv4Address> SOURCE_SITE_ID_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SOURCE_SITE_ID);
	private static final InfoElement<Ipv4Address> DESTINATION_SITE_ID_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DESTINATION_SITE_ID);
	private static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);

	/**
	 * The class has no instance fields, so a new instance needs nothing carried over.
	 */
	@Override
	public PathResolutionFlexPfrv3IngressKeyMaker makeNew() {
		return new PathResolutionFlexPfrv3IngressKeyMaker();
	}

	@Override
	public Template getKeyTemplate() {
		return KEY_TEMPLATE;
	}

	/**
	 * Accepts every record; records without the needed fields are filtered inside the extractor,
	 * which returns null for them.
	 */
	@Override
	public boolean isSupported(final FlexDataRecord flexDataRecord) {
		return true;
	}

	/**
	 * Empty because field presence is checked per record in the extractor instead.
	 */
	@Override
	public Set<InfoElementId> getRequiredIds() {
		return CollectionUtils.emptyImmutableSet();
	}

	@Override
	public FlexKeyMaker.KeyExtractor getKeyExtractor() {
		// One builder is made per getKeyExtractor call and reused for every record passed to the
		// returned function; the catch clause clears it so values added before a failure do not
		// leak into the next key.
		final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

		return dataRecord -> {
			try {
				final ExporterId exporterId = dataRecord.getExporterId();
				InfoElement<UnsignedByte> dscpIpv6TrafficClass = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
				InfoElement<Ipv4Address> sourceSiteId = SnmpInfoElements.SOURCE_SITE_ID;
				InfoElement<Ipv4Address> destinationSiteId = SnmpInfoElements.DESTINATION_SITE_ID;
				InfoElement<UnsignedInteger> interfaceIndex = SnmpInfoElements.INTERFACE_INDEX;
				// Any flow version other than IPFIX switches to the v9 definitions, not only
				// NETFLOW_V9; an IPFIX record keeps the defaults set just above.
				if (!dataRecord.getTemplate().getFlowVersion().equals(FlowVersion.IPFIX)) {
					dscpIpv6TrafficClass = DSCP_IPV6_TRAFFIC_CLASS_V9;
					sourceSiteId = SOURCE_SITE_ID_V9;
					destinationSiteId = DESTINATION_SITE_ID_V9;
					interfaceIndex = INTERFACE_INDEX_V9;
				}
				// A record missing any of the four ids is dropped before anything is added to the
				// builder, so this path needs no clearing.
				if (!dataRecord.hasInfoElementIds(Arrays.asList(dscpIpv6TrafficClass.getId(), sourceSiteId.getId(), destinationSiteId.getId(), interfaceIndex.getId()))) {
					return null;
				}
				final UnsignedByte dscpValue = dataRecord.readFieldValueOrNull(dscpIpv6TrafficClass);
				final Ipv4Address srcSiteValue = dataRecord.readFieldValueOrNull(sourceSiteId);
				final Ipv4Address dstSiteValue = dataRecord.readFieldValueOrNull(destinationSiteId);
				final UnsignedInteger interfaceIndexValue = dataRecord.readFieldValueOrNull(interfaceIndex);
				// Values go in template order: exporter, DSCP, source site, destination site,
				// interface index.
				dataRecordBuilder.addFieldValue(exporterId.getData());
				dataRecordBuilder.addFieldValue(dscpValue);
				dataRecordBuilder.addFieldValue(srcSiteValue);
				dataRecordBuilder.addFieldValue(dstSiteValue);
				dataRecordBuilder.addFieldValue(interfaceIndexValue);

				return dataRecordBuilder.build();
			} catch (InvalidDataException e) {
				LOGGER.error("unable to build dataRecord", e);
				dataRecordBuilder.clear();
				return null;
			}
		};
	}
}
