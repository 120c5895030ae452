/*
 * Builds aggregation keys of the exporter id and service provider for flex flow records, with no
 * site information. The extractor picks the output interface and border router address elements by
 * the record's flow version and reads both values. It hands them, together with the record, to a
 * Pfrv3FieldsToLaSemanticsMapper that names the provider. setServices creates that mapper from
 * three services and must be called on each instance, including those from makeNew, before its
 * extractor runs. A record missing either field, or whose provider cannot be resolved, produces no
 * key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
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

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexPfrv3SpKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Two fields, exporter id then service provider, in the same order as the addFieldValue calls
     * below.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    private static final InfoElement<UnsignedInteger> V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    private static final InfoElement<Ipv4Address> V9_BR_IP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);

    /**
     * Transient and null until setServices runs. The extractor reads it on every call rather than
     * capturing it when getKeyExtractor is called.
     */
    private transient Pfrv3FieldsToLaSemanticsMapper mapper;

    @Override
    public PathResolutionFlexPfrv3SpKeyMaker makeNew() {
        return new PathResolutionFlexPfrv3SpKeyMaker();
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
        // One builder serves every record passed to this extractor, so both catch blocks clear it
        // before returning null.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            // Read outside the try so that the outer catch can include the exporter in its log
            // message.
            ExporterId exporterId = dataRecord.getExporterId();
            try {
                FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                // IPFIX records use the IPFIX elements, and every other version uses the NetFlow
                // v9 ones defined above.
                InfoElement<UnsignedInteger> ifindexElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF;
                InfoElement<Ipv4Address> brIpElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.IPV4_BR_ADDR : V9_BR_IP;

                UnsignedInteger ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);
                Ipv4Address brIp = dataRecord.readFieldValueOrNull(brIpElement);
                if (ifIndexOfBr == null || brIp == null) {
                    return null;
                }

                // The returned name becomes the second key field as it is, so two records from one
                // exporter with the same provider map to the same key.
                String serviceProvider = mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
                if (serviceProvider == null) {
                    // could not resolve service provider => bypassed
                    return null;
                }

                // The inner handler covers only adding fields and building, and its log omits the
                // exporter. The outer handler covers the steps before this point.
                try {
                    dataRecordBuilder.addFieldValue(exporterId.getData());
                    dataRecordBuilder.addFieldValue(serviceProvider);

                    return dataRecordBuilder.build();
                } catch (InvalidDataException e) {
                    LOGGER.error("", e);
                    dataRecordBuilder.clear();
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
     * Checks each service, then builds a new mapper. Calling this again replaces the mapper that
     * the extractor uses from its next call on.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
                            DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                            CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(capacityService);

        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
    }
}
