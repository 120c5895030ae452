/*
 * Builds a key from the exporter ID, an application group name derived from the DSCP value, and a
 * service provider that the mapper resolves from the border router's output interface and IPv4
 * address. setServices must run before the extractor is used, because it builds the mapper and the
 * DSCP-to-group map. The extractor reads IPFIX elements or the NetFlow v9 elements resolved in the
 * static block, chosen by the record's flow version. Records that lack the needed values, or whose
 * service provider can't be resolved, give a null key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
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
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker implements PathResolutionFlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Template KEY_TEMPLATE;
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP;
    private static final InfoElement<UnsignedInteger> V9_OUT_IF;
    private static final InfoElement<Ipv4Address> V9_BR_IP;
    /**
     * Set only in setServices and marked transient, so Java serialization skips it; it stays null
     * on a new instance until setServices runs.
     */
    private transient Pfrv3FieldsToLaSemanticsMapper mapper;
    /**
     * Maps a DSCP byte to an application group name; it is built in setServices from the
     * application group definitions.
     */
    private ImmutableMap<Byte, String> dscpToAppGroupName;

    public PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker() {
    }

    /**
     * The new instance has no mapper or DSCP map until setServices is called on it.
     */
    public PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker makeNew() {
        return new PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker();
    }

    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Accepts every record; records that lack the needed fields are filtered out later by
     * returning a null key from the extractor.
     */
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    /**
     * Values are added by position, not by ID, so they must follow the template order: exporter,
     * application group, service provider.
     */
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (dataRecord) -> {
            ExporterId exporterId = dataRecord.getExporterId();

            try {
                FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                // IPFIX records use the canonical elements; any other flow version uses the
                // NetFlow v9 variants resolved in the static block.
                InfoElement<UnsignedInteger> ifindexElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF;
                InfoElement<Ipv4Address> brIpElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.IPV4_BR_ADDR : V9_BR_IP;
                UnsignedByte dscpValue = dataRecord.readFieldValueOrNull(dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS : SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS);
                UnsignedInteger ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);
                Ipv4Address brIp = dataRecord.readFieldValueOrNull(brIpElement);
                // If any one of the interface index, the router address or the DSCP value is
                // absent, the record yields no key.
                if (ifIndexOfBr != null && brIp != null && dscpValue != null) {
                    // The mapper needs both the output interface index and the router address,
                    // together with the record itself.
                    String serviceProvider = this.mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
                    if (serviceProvider == null) {
                        return null;
                    } else {
                        try {
                            // The DSCP value is looked up by its byte value. For example, a DSCP
                            // value that no application group defines gets the group name
                            // "unknown".
                            String applicationName = this.dscpToAppGroupName.get(dscpValue.byteValue());
                            if (applicationName == null) {
                                applicationName = "unknown";
                            }

                            dataRecordBuilder.addFieldValue(exporterId.getData());
                            dataRecordBuilder.addFieldValue(applicationName);
                            dataRecordBuilder.addFieldValue(serviceProvider);
                            return dataRecordBuilder.build();
                        } catch (InvalidDataException e) {
                            LOGGER.error("", e);
                            // Clears any values that were partly added, so the next record starts
                            // from an empty builder.
                            dataRecordBuilder.clear();
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            } catch (InvalidDataException e) {
                LOGGER.error("unable to create key for " + exporterId, e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * All four services must be given; each is checked before the mapper and the DSCP map are
     * built.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService, CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(appGroupService);
        ValidationUtils.checkNull(capacityService);
        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        this.dscpToAppGroupName = appGroupService != null ? FlexKeyMakerUtils.createDscpToAppGroupNameMap(appGroupService) : CollectionUtils.emptyImmutableMap();
    }

    static {
        KEY_TEMPLATE = (new Template.Builder(FlowVersion.IPFIX, 1)).addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC).build();
        KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
        // The NetFlow v9 elements for the output interface and the router address are resolved
        // once here, so each record doesn't look them up again.
        V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
        V9_BR_IP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);
    }
}
