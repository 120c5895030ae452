/*
 * Builds aggregation keys made of a site name, a filter match name and a DSCP value from flex data
 * records. setServices turns the SITE tags of the user-defined entity properties into an
 * exporter-to-site map. The extractor from getKeyExtractor looks up each record's exporter in that
 * map, falls back to "Unspecified", then copies the other two fields straight from the record.
 * isSupported admits records that carry either of those two fields, and a record whose key cannot
 * be built yields null instead of a key.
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

/**
 * The key is composed of the following:
 *
 * <br>SITE | AF31 Prio | DSCP
 */
public class PostLongTermFlexDscpFilterMatchKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fixes the key layout as site, filter match name and DSCP, in that order, each at its maximum
     * field length; the builder in getKeyExtractor fills these fields by id.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    /**
     * The info elements of KEY_TEMPLATE keyed by id, passed with the template to each
     * DataRecordBuilder created in getKeyExtractor.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Lists only the two fields read directly from the record; the site is derived from the
     * exporter, so it is not required here.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()
    );

    // services

    private ImmutableMap<ExporterId, String> siteMap;

    /**
     * The new instance has no site map until setServices is called on it, so until then every key
     * it builds gets the "Unspecified" site.
     */
    @Override
    public PostLongTermFlexDscpFilterMatchKeyMaker makeNew() {
        return new PostLongTermFlexDscpFilterMatchKeyMaker();
    }

    /**
     * Rebuilds the exporter-to-site map from scratch on each call and replaces any earlier one.
     * Only device entities under SITE tags are mapped, and every other entity kind is skipped. If
     * a device carries two site tags, put overwrites the entry, so the tag iterated last wins.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);

        Map<ExporterId, String> tempSiteMap = new HashMap<>();
        for (EntityTag entityTag : userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE)) {
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(entityTag);
            for (EntityId entityId : entityIds) {
                if (entityId instanceof DeviceEntityId) {
                    tempSiteMap.put(ExporterId.fromDeviceSerial(((DeviceEntityId) entityId).getDeviceSerial()), entityTag.getDisplayName());
                }
            }
        }
        // Assigned once, after the loop finishes, so the field is replaced in a single step rather
        // than filled entry by entry.
        siteMap = CollectionUtils.toImmutableMap(tempSiteMap);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is created per getKeyExtractor call and reused for every record passed to
        // the returned extractor.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (flexDataRecord) -> {
            try {
                ExporterId exporterId = flexDataRecord.getExporterId();
                // An exporter id stored as a field in the record takes precedence over the
                // record's own exporter id.
                ByteBuffer exporterIdByteBuffer = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
                if (null != exporterIdByteBuffer) {
                    exporterId = new ExporterId(exporterIdByteBuffer);
                }

                String siteName = null;
                // siteMap stays null when setServices was never called, so the lookup is skipped
                // rather than dereferencing it.
                if (null != siteMap) {
                    siteName = siteMap.get(exporterId);
                }
                // Covers both a missing map and an exporter with no site tag; for example, a
                // device that has no SITE tag gets the site "Unspecified".
                if (null == siteName) {
                    siteName = "Unspecified";
                }
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(), siteName);

                // A missing field is read as null and passed on as is; these two fields are added
                // by id, unlike the site, which is computed.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(), flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME));
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), flexDataRecord.readFieldValueOrNull(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // Clears the shared builder before returning null, so values added before the
                // failure do not carry over into the next record's key.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Needs only one of the two ids to be present, not both, so a record with just a DSCP
        // value is still accepted.
        return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Returns an empty set, so the field requirement for this key maker is expressed only
        // through isSupported.
        return CollectionUtils.emptyImmutableSet();
    }

}
