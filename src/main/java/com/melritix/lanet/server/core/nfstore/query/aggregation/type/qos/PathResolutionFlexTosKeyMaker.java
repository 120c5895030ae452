/*
 * Builds aggregation keys that group flow records by exporter, input and output interface,
 * direction and the full TOS byte. isSupported admits a record only if it has at least one TOS or
 * DSCP field and both interface index fields. When the template is not IPFIX, it checks the
 * NetFlow v9 ids instead. getKeyExtractor returns a function that adds the path-resolution fields
 * through PathResolutionFlexKeyMakerDataRecordBuilder, then the TOS byte, into one builder laid
 * out by KEY_TEMPLATE. All fields are static and final, so makeNew hands back the same object.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class PathResolutionFlexTosKeyMaker implements PathResolutionFlexKeyMaker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The TOS byte is stored unshifted in LIVEACTION_TOS, so two flows that share a DSCP but
	 * differ in the two low bits land under different keys.
	 */
	private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
			.addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
			.addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
			.addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
			.addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
			.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TOS)
			.build();
	private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils
			.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

	// DSCP is a subset of TOS byte
	private static final ImmutableSet<InfoElementId> DSCP_ID = CollectionUtils.toOrderedImmutableSet(
			SnmpInfoElements.DST_TOS.getId(),
			SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
			SnmpInfoElements.SRC_TOS.getId()
	);
	private static final ImmutableSet<InfoElementId> DSCP_ID_V9 = DSCP_ID.stream()
			.map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
			.collect(ImmutableCollectors.toOrderedImmutableSet());

	/**
	 * Both interface indexes must be present; isSupported requires every id here but only one of
	 * DSCP_ID.
	 */
	private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
			SnmpInfoElements.INTERFACE_INDEX.getId(),
			SnmpInfoElements.OUTPUT_SNMP.getId()
	);
	private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
			.map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
			.collect(ImmutableCollectors.toImmutableSet());

	public PathResolutionFlexTosKeyMaker() {
		// empty constructor
	}

	@Override
	public PathResolutionFlexTosKeyMaker makeNew() {
		// The instance holds no per-use state, because each getKeyExtractor call creates its own
		// builder.
		return this;
	}

	@Override
	public Template getKeyTemplate() {
		return KEY_TEMPLATE;
	}

	@Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
		FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
		// Example: a NetFlow v9 record carrying a v9 source TOS plus both v9 interface ids passes,
		// since the v9 sets are chosen for it.
		if (flexDataRecord.hasAnyInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? DSCP_ID : DSCP_ID_V9)) {
			return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
		}
		return false;
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		// Returns the IPFIX ids whatever the record's version; the v9 set is consulted only inside
		// isSupported.
		return REQ_ID;
	}

	@Override
	public FlexKeyMaker.KeyExtractor getKeyExtractor() {
		// BEWARE pooled instances: data record builder should always be made from make new!
		DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
		// The builder created above is reused for each record this function receives.
		return dataRecord -> {
			try {
				// add received/sent interface index
				PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
				// get tos
				byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
				// add tos to simple id
				dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_TOS.getId(), new UnsignedByte(tosByte));
				return dataRecordBuilder.build();
			} catch (InvalidDataException e) {
				LOGGER.error("unable to build dataRecord", e);
				// Clearing discards fields added before the failure so the next record starts from
				// an empty builder, and null is returned for this record.
				dataRecordBuilder.clear();
				return null;
			}
		};
	}

}
