/*
 * Builds aggregation keys from the exporter id, the source site and the service provider. The
 * extractor resolves the site from the exporter. It reads the output interface index and the
 * border-router IPv4 address from the record, using IPFIX or NetFlow v9 elements depending on the
 * record's flow version. It then asks the mapper for a service provider based on those two values.
 * A record yields null when any of site, interface index, address or provider is missing.
 * setServices must create the mapper before an extractor runs, and the fresh instance from makeNew
 * needs its own setServices call.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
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

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexPfrv3SrcSiteSpKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This field order fixes the order of the three positional addFieldValue calls in the
     * extractor: exporter id, then site, then service provider.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
            .build();

    private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

    private transient Pfrv3FieldsToLaSemanticsMapper mapper;

    /**
     * NetFlow v9 counterparts of the IPFIX output-interface and border-router address elements,
     * used for any record whose flow version is not IPFIX.
     */
    private static final InfoElement<UnsignedInteger> V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    private static final InfoElement<Ipv4Address> V9_BR_IP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);

    @Override
    public PathResolutionFlexPfrv3SrcSiteSpKeyMaker makeNew() {
        return new PathResolutionFlexPfrv3SrcSiteSpKeyMaker();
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
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return flexDataRecord -> {
            try {
                ExporterId exporterId = flexDataRecord.getExporterId();
                String site = mapper.resolveSite(exporterId);

                FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
                // Any flow version other than IPFIX, not only NetFlow v9, takes the v9 elements.
                InfoElement<UnsignedInteger> ifindexElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF;
                InfoElement<Ipv4Address> brIpElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.IPV4_BR_ADDR : V9_BR_IP;

                UnsignedInteger ifIndexOfBr = flexDataRecord.readFieldValueOrNull(ifindexElement);
                Ipv4Address brIp = flexDataRecord.readFieldValueOrNull(brIpElement);
                // All null checks come before the first addFieldValue, so a rejected record leaves
                // the shared builder empty. The site is only checked here, so both field reads
                // still run for records that have no site.
                if (ifIndexOfBr == null || brIp == null || site == null) {
                    return null;
                }

                // The provider is resolved from the border router's address and its output
                // interface index, with the whole record also handed to the mapper. A null result
                // drops the record the same way a missing site does.
                String serviceProvider = mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, flexDataRecord);
                if (serviceProvider == null) {
                    return null;
                }

                dataRecordBuilder.addFieldValue(exporterId.getData());
                dataRecordBuilder.addFieldValue(site);
                dataRecordBuilder.addFieldValue(serviceProvider);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // Clearing discards fields already added before the failure, such as the exporter
                // id and site, so they do not precede the next record's values in the reused
                // builder.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties, DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(capacityService);

        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
    }
}
