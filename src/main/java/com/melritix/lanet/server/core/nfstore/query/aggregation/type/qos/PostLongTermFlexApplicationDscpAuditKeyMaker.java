/*
 * Builds long-term audit keys that group flow records by device site, application name and DSCP
 * value. setServices turns the SITE tags in UserDefinedEntityProperties into a map from exporter
 * id to site display name, which the key extractor reads for each record. The extractor takes the
 * exporter id from the record's EXPORTER_ID field when present, otherwise from the record itself.
 * It looks up that exporter's site and copies the application name and DSCP fields as read into a
 * builder laid out by KEY_TEMPLATE. Without setServices the map stays null and every key gets the
 * site Unspecified.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostLongTermFlexApplicationDscpAuditKeyMaker implements FlexKeyMaker {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
			.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
			.addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
			.addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
			.build();
	private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils
			.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

	/**
	 * isSupported needs only one of these ids, not both, and checks them as listed with no NetFlow
	 * v9 translation.
	 */
	private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()
    );

	/**
	 * Null until setServices runs, and replaced wholesale on each call rather than merged.
	 */
	private ImmutableMap<ExporterId, String> siteMap;

	@Override
	public PostLongTermFlexApplicationDscpAuditKeyMaker makeNew() {
		// The new instance has no site map, so its keys use Unspecified until setServices is
		// called on it.
		return new PostLongTermFlexApplicationDscpAuditKeyMaker();
	}

	public void setServices(UserDefinedEntityProperties userDefinedEntityProperties) {
		ValidationUtils.checkNull(userDefinedEntityProperties);
		Map<ExporterId, String> tempSiteMap = new HashMap<>();
		for (EntityTag entityTag : userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE)) {
			Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(entityTag);
			for (EntityId entityId : entityIds) {
				if (entityId instanceof DeviceEntityId) {
					// Only device entities are mapped. A device under several SITE tags keeps the
					// display name of the last tag the loop reaches, because put overwrites.
					tempSiteMap.put(ExporterId.fromDeviceSerial(((DeviceEntityId) entityId).getDeviceSerial()), entityTag.getDisplayName());
				}
			}
		}
		this.siteMap = CollectionUtils.toImmutableMap(tempSiteMap);
	}

	@Override
	public Template getKeyTemplate() {
		return KEY_TEMPLATE;
	}

	@Override
	public KeyExtractor getKeyExtractor() {
		// BEWARE pooled instances: data record builder should always be made from make new!
		DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
		// All records handled by this function share the one builder created above.
		return dataRecord -> {
			try {
			    // site
				ExporterId exporterId = dataRecord.getExporterId();
				// The EXPORTER_ID field, when the record carries it, takes precedence over the id
				// from getExporterId.
				ByteBuffer exporterIdByteBuffer = dataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
				if (exporterIdByteBuffer != null) {
					exporterId = new ExporterId(exporterIdByteBuffer);
				}
				String siteName = null;
				if (siteMap != null) {
					siteName = siteMap.get(exporterId);
				}
				// Covers both an unset map and an exporter with no SITE tag; for example, a device
				// that was never tagged gets the site Unspecified.
				if (siteName == null) {
					siteName = "Unspecified";
				}
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(), siteName);

                // application name
				dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), dataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME));

				// DSCP
				dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dataRecord.readFieldValueOrNull(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS));

				return dataRecordBuilder.build();
			} catch (InvalidDataException e) {
				LOGGER.error("unable to build dataRecord", e);
				// Clearing discards fields written before the failure so the reused builder starts
				// empty, and the record gets a null key.
				dataRecordBuilder.clear();
				return null;
			}
        };
    }

	@Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
		// Example: a record with a filter match name but no DSCP field is accepted, and its DSCP
		// key value is then whatever readFieldValueOrNull returns for the absent field.
		return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
	}

	@Override
	public Set<InfoElementId> getRequiredIds() {
		// Empty, so no id is demanded beyond the check in isSupported.
		return CollectionUtils.emptyImmutableSet();
	}

}
