/*
 * Builds aggregation keys from the device site, the application name and the DSCP value for flow
 * records that carry TOS or traffic-class fields. setServices prepares the two pieces of state the
 * extractor reads. The first is an application extractor built from the given resolvers. The
 * second is a map from exporter id to site display name, built from site tags on device entities.
 * Until setServices runs, applications resolve through the unknown-application extractor and every
 * site becomes "Unspecified". isSupported chooses the IPFIX or v9 list of TOS-related ids by the
 * record's flow version and accepts a record that holds any one of them.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexApplicationDscpAuditKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    /**
     * Id-to-element lookup given to the key builder; the extractor passes an element id with each
     * value instead of relying on position.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * A record needs only one of these three ids, not all of them, for isSupported to accept it.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.DST_TOS.getId(), SnmpInfoElements.SRC_TOS.getId(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElementsV9.SRC_TOS.getId(), SnmpInfoElementsV9.DST_TOS.getId(), SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());
    /**
     * Maps an exporter id to a site display name; null until setServices builds it.
     */
    private ImmutableMap<ExporterId, String> siteMap;

    @Override
    public FlexApplicationDscpAuditKeyMaker makeNew() {
        return new FlexApplicationDscpAuditKeyMaker();
    }

    /**
     * Starts as the unknown-application extractor so the key extractor can produce an application
     * name before setServices replaces it.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    public void setServices(PortAssignmentsManager portAssignmentsManager,
                            CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            UserDefinedEntityProperties userDefinedEntityProperties) {

        ValidationUtils.checkNull(userDefinedEntityProperties);

        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                portAssignmentsManager,
                combinedNbarIdIntToNameMap,
                null);

        // The site map is filled in a mutable map, then converted once to an immutable map that
        // replaces siteMap in a single assignment.
        Map<ExporterId, String> tempSiteMap = new HashMap<>();

        for (EntityTag entityTag: userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE)) {
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(entityTag);
            for (EntityId entityId : entityIds) {
                // Only device entities map to an exporter; other entity kinds under a site tag are
                // skipped. A device that sits under several site tags keeps whichever tag is
                // iterated last, because each put overwrites the previous one.
                if (entityId instanceof DeviceEntityId) {
                    tempSiteMap.put(ExporterId.fromDeviceSerial(((DeviceEntityId) entityId).getDeviceSerial()), entityTag.getDisplayName());
                }
            }
        }

        siteMap = CollectionUtils.toImmutableMap(tempSiteMap);
    }


    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // Any flow version other than IPFIX is checked against the v9 id list.
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        } else {
            return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
        }
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return flexDataRecord -> {
            try {

                ExporterId exporterId = flexDataRecord.getExporterId();
                // An exporter id carried inside the record overrides the record's own exporter id.
                ByteBuffer exporterIdByteBuffer = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
                if (exporterIdByteBuffer != null) {
                    exporterId = new ExporterId(exporterIdByteBuffer);
                }

                String siteName = null;

                if (siteMap != null) {
                    siteName = siteMap.get(exporterId);
                }

                // An exporter with no site tag, and every exporter before setServices has run,
                // gets this placeholder site.
                if (siteName == null) {
                    siteName = "Unspecified";
                }

                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(), siteName);

                String applicationName = combinedApplicationExtractor.extract(flexDataRecord).getName();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                // The mask turns the signed byte into 0–255 so that the shift below does not
                // sign-extend. Example: TOS byte 0xB8 is -72 as a byte and 184 after masking, and
                // 184 >> 2 gives DSCP 46; without the mask, -72 >> 2 would give -18.
                byte tosByte = NetFlowEntryBusinessLogic.getTos(flexDataRecord);
                int tosInt = tosByte & 0xFF;

                // DSCP is the upper six bits of the TOS byte
                byte dscp = (byte)(tosInt >> 2);

                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));

                return dataRecordBuilder.build();

            } catch (InvalidDataException e) {
                // Clearing drops fields added before the failure, such as the site or application
                // name, so the reused builder starts empty for the next record.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
