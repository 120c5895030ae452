/*
 * Builds grouping keys like the ingress key maker but with a sixth field, a service provider name
 * resolved from the border router's output interface index and IPv4 address. getKeyExtractor
 * returns a function that chooses IPFIX or NetFlow v9 element definitions from the record's flow
 * version, reads the border router fields, asks the mapper for the provider, then checks and reads
 * the other key fields and fills a shared builder in template order. setServices must run before
 * that function handles records, since the mapper is only created there. A record missing a field
 * or a provider yields null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key maker like the ingress key maker that additionally requires the border router's output interface and IP
 * address to resolve a service provider.
 *
 */
public class PathResolutionFlexPfrv3IngressSpKeyMaker implements PathResolutionFlexKeyMaker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Same five fields as the ingress key, with the provider semantic field last to match the last
	 * addFieldValue call.
	 */
	private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
			.addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
			.addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
			.addFieldWithMaxLength(SnmpInfoElements.SOURCE_SITE_ID)
			.addFieldWithMaxLength(SnmpInfoElements.DESTINATION_SITE_ID)
			.addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
			.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
			.build();

	private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
			SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

	private static final InfoElement<UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
	private static final InfoElement<Ipv4Address> SOURCE_SITE_ID_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SOURCE_SITE_ID);
	private static final InfoElement<Ipv4Address> DESTINATION_SITE_ID_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DESTINATION_SITE_ID);
	private static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
	/**
	 * NetFlow v9 definitions of the output interface and border router address elements, used when
	 * the record is not IPFIX.
	 */
	private static final InfoElement<UnsignedInteger> V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
	private static final InfoElement<Ipv4Address> V9_BR_IP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);

	/**
	 * Assigned only by setServices and read at every extractor call, so a setServices call made
	 * after getKeyExtractor still takes effect; it is null on a new instance, including one from
	 * makeNew.
	 */
	private transient Pfrv3FieldsToLaSemanticsMapper mapper;

	/**
	 * The returned instance has no mapper; setServices must be called on it before its extractor
	 * handles records.
	 */
	@Override
	public PathResolutionFlexPfrv3IngressSpKeyMaker makeNew() {
		return new PathResolutionFlexPfrv3IngressSpKeyMaker();
	}

	@Override
	public Template getKeyTemplate() {
		return KEY_TEMPLATE;
	}

	@Override
	public boolean isSupported(final FlexDataRecord flexDataRecord) {
		return true;
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		return CollectionUtils.emptyImmutableSet();
	}

	@Override
	public FlexKeyMaker.KeyExtractor getKeyExtractor() {
		// Shared by every call of the returned function and cleared in the catch clause so partial
		// values from a failed record do not reach the next key.
		final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

		return dataRecord -> {
			try {
				final ExporterId exporterId = dataRecord.getExporterId();
				InfoElement<UnsignedByte> dscpIpv6TrafficClass = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
				InfoElement<Ipv4Address> sourceSiteId = SnmpInfoElements.SOURCE_SITE_ID;
				InfoElement<Ipv4Address> destinationSiteId = SnmpInfoElements.DESTINATION_SITE_ID;
				InfoElement<UnsignedInteger> interfaceIndex = SnmpInfoElements.INTERFACE_INDEX;
				// Any non-IPFIX version uses the v9 definitions for the four key fields.
				if (!dataRecord.getTemplate().getFlowVersion().equals(FlowVersion.IPFIX)) {
					dscpIpv6TrafficClass = DSCP_IPV6_TRAFFIC_CLASS_V9;
					sourceSiteId = SOURCE_SITE_ID_V9;
					destinationSiteId = DESTINATION_SITE_ID_V9;
					interfaceIndex = INTERFACE_INDEX_V9;
				}
				// The same version test picks the border router elements: OUTPUT_SNMP and
				// IPV4_BR_ADDR for IPFIX, their v9 counterparts otherwise.
				final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
				final InfoElement<UnsignedInteger> ifindexElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF;
				final InfoElement<Ipv4Address> brIpElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.IPV4_BR_ADDR : V9_BR_IP;

				final UnsignedInteger ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);
				final Ipv4Address brIp = dataRecord.readFieldValueOrNull(brIpElement);
				// Without both border router values the provider cannot be looked up, so the
				// record is dropped before the mapper is called.
				if (ifIndexOfBr == null || brIp == null) {
					return null;
				}

				// The mapper gets the border router interface and address plus the whole record; a
				// null result drops the record below.
				final String serviceProvider = mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
				// Nothing has been added to the builder yet, so returning null here leaves it
				// empty for the next record.
				if (
					!dataRecord.hasInfoElementIds(Arrays.asList(dscpIpv6TrafficClass.getId(), sourceSiteId.getId(), destinationSiteId.getId(), interfaceIndex.getId()))
					|| serviceProvider == null) {
					return null;
				}
				final UnsignedByte dscpValue = dataRecord.readFieldValueOrNull(dscpIpv6TrafficClass);
				final Ipv4Address srcSiteValue = dataRecord.readFieldValueOrNull(sourceSiteId);
				final Ipv4Address dstSiteValue = dataRecord.readFieldValueOrNull(destinationSiteId);
				final UnsignedInteger interfaceIndexValue = dataRecord.readFieldValueOrNull(interfaceIndex);
				// Six values in template order, ending with the provider name.
				dataRecordBuilder.addFieldValue(exporterId.getData());
				dataRecordBuilder.addFieldValue(dscpValue);
				dataRecordBuilder.addFieldValue(srcSiteValue);
				dataRecordBuilder.addFieldValue(dstSiteValue);
				dataRecordBuilder.addFieldValue(interfaceIndexValue);
				dataRecordBuilder.addFieldValue(serviceProvider);

				return dataRecordBuilder.build();
			} catch (InvalidDataException e) {
				LOGGER.error("unable to build dataRecord", e);
				dataRecordBuilder.clear();
				return null;
			}
		};
	}

	/**
	 * Each service goes through checkNull before a new mapper built from all three replaces any
	 * earlier one.
	 */
	public void setServices(final UserDefinedEntityProperties userDefinedEntityProperties, final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, final CapacityService capacityService) {
		ValidationUtils.checkNull(userDefinedEntityProperties);
		ValidationUtils.checkNull(deviceToInterfaceInfoMap);
		ValidationUtils.checkNull(capacityService);

		mapper = new Pfrv3FieldsToLaSemanticsMapper(
				userDefinedEntityProperties,
				deviceToInterfaceInfoMap,
				capacityService
		);
	}
}
