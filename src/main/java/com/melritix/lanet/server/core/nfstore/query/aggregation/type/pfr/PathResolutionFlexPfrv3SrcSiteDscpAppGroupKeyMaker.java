/*
 * Builds aggregation keys of the exporter id, the exporter's site and an application group name
 * taken from the flow's DSCP value. The extractor asks a Pfrv3FieldsToLaSemanticsMapper for the
 * site of the exporter itself. It then reads the DSCP field for the record's flow version and
 * looks the value up in a DSCP-to-group map. setServices creates both the mapper and the map, and
 * it must be called on each instance, including those from makeNew, before the extractor runs.
 * Records without a site or DSCP value yield no key, while DSCP values with no group map to
 * unknown.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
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
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The extractor adds exporter id, site and group name in this order.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    private transient Pfrv3FieldsToLaSemanticsMapper mapper;

    /**
     * Filled by setServices and read by the extractor on every call. It is keyed by the DSCP value
     * as a signed byte.
     */
    private ImmutableMap<Byte, String> dscpToAppGroupName;

    @Override
    public PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker makeNew() {
        return new PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Reused across all records of this extractor. The catch clears it so that a failed key
        // does not leak fields into the next one.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                ExporterId exporterId = dataRecord.getExporterId();
                // The site is looked up from the exporter id alone, not from the flow's addresses.
                String site = mapper.resolveSite(exporterId);
                // IPFIX records are read with the IPFIX element, and any other version with the
                // NetFlow v9 one.
                UnsignedByte dscpValue = dataRecord.readFieldValueOrNull(dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS : SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS);
                if (site == null || dscpValue == null) {
                    return null;
                }

                // byteValue narrows the unsigned value to match the Byte keys; for example, DSCP
                // 46 is looked up as byte 46.
                String applicationName = dscpToAppGroupName.get(dscpValue.byteValue());
                // A DSCP value with no configured group still produces a key, grouped under the
                // literal name unknown rather than dropped.
                if (applicationName == null) {
                    applicationName = "unknown";
                }
                dataRecordBuilder.addFieldValue(exporterId.getData());
                dataRecordBuilder.addFieldValue(site);
                dataRecordBuilder.addFieldValue(applicationName);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
                            DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService,
                            CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(appGroupService);
        ValidationUtils.checkNull(capacityService);

        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        // The map is built once per setServices call rather than once per record.
        this.dscpToAppGroupName = appGroupService != null ? FlexKeyMakerUtils.createDscpToAppGroupNameMap(appGroupService) : CollectionUtils.emptyImmutableMap();
    }
}
