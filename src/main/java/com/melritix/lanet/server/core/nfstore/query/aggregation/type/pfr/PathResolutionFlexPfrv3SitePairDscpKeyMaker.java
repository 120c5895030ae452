/*
 * Builds grouping keys of exporter id, source site name, destination site name and an application
 * group name derived from the flow's DSCP value. The function from getKeyExtractor resolves both
 * site names through the site resolver, reads the DSCP with the element matching the record's flow
 * version and looks it up in a DSCP-to-group map, falling back to "unknown". setServices sets both
 * the resolver and the map and has to run before the function handles records; a record with no
 * source site, no destination site or no DSCP yields null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key maker for the address mapping of the Talker and Listener and their respective applications groups(talker and listener have the same application group however)
 *
 */
public class PathResolutionFlexPfrv3SitePairDscpKeyMaker implements PathResolutionFlexKeyMaker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Four fields; the addFieldValue calls in the extractor follow this order.
	 */
	private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
			.addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
			.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
			.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
			.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
			.build();

	private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
			SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

	/**
	 * Set by setServices and read at each extractor call; null on a new instance, including one
	 * from makeNew.
	 */
	private transient SiteResolver siteResolver;
	/**
	 * Maps a DSCP byte to an application group name; empty when setServices received no group
	 * service.
	 */
	private Map<Byte, String> dscpToAppGroupName;

	@Override
	public PathResolutionFlexPfrv3SitePairDscpKeyMaker makeNew() {
		return new PathResolutionFlexPfrv3SitePairDscpKeyMaker();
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
		// One builder per extractor, reused across records and cleared after a failed build.
		final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

		return dataRecord -> {
			try {
				final ExporterId exporterId = dataRecord.getExporterId();
				// The source site is resolved first; a null result drops the record without
				// looking up the destination.
				final String srcSite = FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
				if (srcSite == null) {
					return null;
				}

				final String dstSite = FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
				if (dstSite == null) {
					return null;
				}

				// Non-IPFIX records read the DSCP through the SnmpInfoElementsV9 definition
				// instead of the IPFIX one.
				final UnsignedByte dscpValue = dataRecord.readFieldValueOrNull(dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX
						? SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS
						: SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS
				);
				if (dscpValue == null) {
					return null;
				}

				// A DSCP with no group still yields a key: for example, DSCP 46 with no entry in
				// the map is keyed under "unknown" rather than dropped.
				String applicationName = dscpToAppGroupName.get(dscpValue.byteValue());
				if (applicationName == null) {
					applicationName = "unknown";
				}

				dataRecordBuilder.addFieldValue(exporterId.getData());
				dataRecordBuilder.addFieldValue(srcSite);
				dataRecordBuilder.addFieldValue(dstSite);
				dataRecordBuilder.addFieldValue(applicationName);

				return dataRecordBuilder.build();
			} catch (InvalidDataException e) {
				LOGGER.error("unable to build buffer key", e);
				dataRecordBuilder.clear();
				return null;
			}
		};
	}

	/**
	 * Only siteResolver goes through checkNull; appGroupService may be null, and then every DSCP
	 * maps to "unknown".
	 */
	public void setServices(final SiteResolver siteResolver, final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService) {
		ValidationUtils.checkNull(siteResolver);

		this.siteResolver = siteResolver;
		this.dscpToAppGroupName = appGroupService != null
				? FlexKeyMakerUtils.createDscpToAppGroupNameMap(appGroupService)
				: CollectionUtils.emptyImmutableMap();
	}
}
