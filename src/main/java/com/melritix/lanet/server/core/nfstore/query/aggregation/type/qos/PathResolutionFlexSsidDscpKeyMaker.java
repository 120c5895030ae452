/*
 * Builds aggregation keys that group flow records by exporter, direction, wireless SSID and DSCP
 * value. isSupported admits a record only if it carries at least one TOS or DSCP field and also
 * the SSID field. When the record's template is not IPFIX, it checks the NetFlow v9 ids instead.
 * getKeyExtractor returns a function that, for each record, asks the per-instance SSID helper for
 * an SSID, derives DSCP from the record's TOS byte and fills a builder laid out by KEY_TEMPLATE.
 * setServices passes the query scope and node distribution service to that helper, and while the
 * helper reports no extractor, every record yields null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class PathResolutionFlexSsidDscpKeyMaker implements SsidKeyExtractorServiceSetter, PathResolutionFlexKeyMaker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Field layout of every produced key; KEY_TEMPLATE_MAP is derived from it so the builder can
	 * resolve each field's element by id.
	 */
	private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
			.addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
			.addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
			.addFieldWithMaxLength(SnmpInfoElements.WIRELESS_SSID)
			.addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
			.build();
	private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils
			.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

	/**
	 * Elements a TOS value can come from; isSupported needs only one of them to be present.
	 */
	private static final ImmutableSet<InfoElementId> DSCP_ID = CollectionUtils.toOrderedImmutableSet(
			SnmpInfoElements.DST_TOS.getId(),
			SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
			SnmpInfoElements.SRC_TOS.getId()
	);
	/**
	 * The same ids translated to their NetFlow v9 equivalents, keeping the order, for records
	 * whose template is not IPFIX.
	 */
	private static final ImmutableSet<InfoElementId> DSCP_ID_V9 = DSCP_ID.stream()
			.map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
			.collect(ImmutableCollectors.toOrderedImmutableSet());

	/**
	 * Unlike the DSCP ids, isSupported requires every id in this set, so a record without an SSID
	 * field is rejected.
	 */
	private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
			SnmpInfoElements.WIRELESS_SSID.getId()
	);
	private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
			.map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
			.collect(ImmutableCollectors.toImmutableSet());

	/**
	 * Owned by this instance; it receives the services from setServices and supplies the SSID
	 * extractor used per record.
	 */
	private final SsidKeyExtractorHelper ssidKeyExtractorHelper;

	public PathResolutionFlexSsidDscpKeyMaker() {
		this.ssidKeyExtractorHelper = new SsidKeyExtractorHelper();
	}

	@Override
	public PathResolutionFlexSsidDscpKeyMaker makeNew() {
		// The new instance gets a fresh helper, so services set on this one are not carried over
		// and setServices has to be called on the new one.
		return new PathResolutionFlexSsidDscpKeyMaker();
	}

	@Override
	public Template getKeyTemplate() {
		return KEY_TEMPLATE;
	}

	@Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
		ValidationUtils.checkNull(flexDataRecord);
		FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
		// Example: an IPFIX record with SRC_TOS and WIRELESS_SSID passes, while one with DSCP
		// fields but no SSID fails the second test.
		return flexDataRecord.hasAnyInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? DSCP_ID : DSCP_ID_V9)
				&& flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		// Returns no ids; the SSID and TOS checks live in isSupported.
		return CollectionUtils.emptyImmutableSet();
	}

	@Override
	public void setServices(OptionsQueryScope optionsQueryScope, ServerNodeDistributionService serverNodeDistributionService) {
		ssidKeyExtractorHelper.setServices(optionsQueryScope, serverNodeDistributionService);
	}

	@Override
	public FlexKeyMaker.KeyExtractor getKeyExtractor() {
		// BEWARE pooled instances: data record builder should always be made from make new!
		DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP);
		// Every record passed to this function is written into the single builder created above.
		return dataRecord -> {
			if (ssidKeyExtractorHelper.hasExtractor()) {
				String ssid = ssidKeyExtractorHelper.getExtractor().extract(dataRecord.getDataRecord());
				// A null or empty SSID means the record gets no key.
				if (!StringUtils.isNullOrEmptyString(ssid)) {
					Byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
					// getTos can return null here, and such a record also gets no key.
					if (tosByte != null) {
						// flow is valid, compute DSCP value
						// DSCP is most significant 6 bits of TOS byte
						int tosInt = tosByte & 0xFF;
						// Masking first stops sign extension. TOS 0xB8 is the byte -72, which
						// masks to 184, and 184 >> 2 gives DSCP 46, whereas shifting the raw byte
						// would give -18. The result fits in 6 bits, so the cast back to byte
						// loses nothing.
						byte dscp = (byte) (tosInt >> 2);
						try {
							// add direction
							PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
							// add ssid
							dataRecordBuilder.addFieldValue(SnmpInfoElements.WIRELESS_SSID.getId(), ssid);
							// add dscp
							dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));
							return dataRecordBuilder.build();
						} catch (InvalidDataException e) {
							LOGGER.error("unable to build dataRecord", e);
							// Clearing drops fields written before the failure so the reused
							// builder starts empty for the next record; control then falls through
							// to return null.
							dataRecordBuilder.clear();
						}
					}
				}
			} else {
				// no ssid extractor
				LOGGER.warn("SSID extractor not defined. Key extractor will not return any data.");
			}
			// Reached when there is no extractor, the SSID is null or empty, TOS is missing, or
			// building failed.
			return null;
		};
	}

}
