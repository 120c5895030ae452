/*
 * Builds source site, destination site and service provider keys from flow records, choosing which
 * interface resolves the provider from a configurable data direction. The lambda from
 * getKeyExtractor resolves both sites through the SiteResolver and then calls
 * serviceProviderLookup. That method asks FlexKeyMakerUtils for a direction-specific interface
 * element and falls back to the input and then the output interface when none is returned. It
 * resolves the provider through the mapper, using the exporter id or, when present, the border
 * router IPv4 address. getMappedValues delegates to capacityValueMapper, and setServices must run
 * before extraction.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexValueMapperKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexValueMapperImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrv3SitePairServiceProviderKeyMaker implements FlexKeyMaker, FlexValueMapperKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Field order is source site, destination site, service provider, matching the three
     * addFieldValue calls in the extractor.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
        .build();
    private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

    /**
     * NetFlow v9 definitions of the output interface, input interface and border router address,
     * resolved once. They are used whenever the record's template is not IPFIX.
     */
    private static final InfoElement<UnsignedInteger> V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    private static final InfoElement<UnsignedInteger> V9_IN_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
    private static final InfoElement<Ipv4Address> V9_BR_IP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);


    private transient Pfrv3FieldsToLaSemanticsMapper mapper;
    private transient SiteResolver siteResolver;
    private final boolean requiresCapacity;

    /**
     * Backs getMappedValues, which hands it the key bytes unchanged.
     */
    private final FlexValueMapperImpl capacityValueMapper = new FlexValueMapperImpl<>();
    /**
     * Starts as ANY and is read on every lookup; setDataDirection never leaves it null.
     */
    private NFDataDirectionMatchType dataDirection = NFDataDirectionMatchType.ANY;

    public FlexPfrv3SitePairServiceProviderKeyMaker(final boolean requiresCapacity) {
        this.requiresCapacity = requiresCapacity;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Reused by every call of the returned lambda, so calls on one extractor must not
        // interleave.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return dataRecord -> {
            try {
                final String srcSite = FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
                if (srcSite == null) {
                    return null;
                }

                final String dstSite = FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
                if (dstSite == null) {
                    return null;
                }

                // Looked up only after both sites resolved, and nothing is appended unless all
                // three values are present.
                final String serviceProvider = serviceProviderLookup(dataRecord);
                if (serviceProvider == null) {
                    return null;
                }

                dataRecordBuilder.addFieldValue(srcSite);
                dataRecordBuilder.addFieldValue(dstSite);
                dataRecordBuilder.addFieldValue(serviceProvider);

                return dataRecordBuilder.build();

            } catch (InvalidDataException ex) {
                LOGGER.error("unable to build buffer key", ex);
                // Discards partly appended fields so they cannot leak into the next key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    private String serviceProviderLookup(final FlexDataRecord dataRecord) throws InvalidDataException {
        // The exporter id serves only the lookup used when no border router address is present.
        final ExporterId exporterId = FlexKeyMakerUtils.readOrGetExporterId(dataRecord);
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        final boolean isIpfix = FlowVersion.IPFIX.equals(flowVersion);

        // Null means the configured direction maps to no interface element for this record, which
        // sends control to the input/output fallback below.
        final InfoElement<UnsignedInteger> ifindexElement = FlexKeyMakerUtils.resolveIfIndexInfoElementForDirectionOrNull(dataRecord, dataDirection);
        final InfoElement<Ipv4Address> brIpElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.IPV4_BR_ADDR : V9_BR_IP;
        // Its presence decides which mapper lookup runs: null gives the plain lookup by interface
        // index and exporter id.
        final Ipv4Address brIp = dataRecord.readFieldValueOrNull(brIpElement);
        String serviceProvider = null;
        UnsignedInteger ifIndexOfBr = null;

        if(ifindexElement != null) {
            ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);
            // When an address is present, the mapper's other variant receives the interface index,
            // the address and the whole record instead of the exporter id.
            serviceProvider = brIp == null ? mapper.resolveServiceProvider(ifIndexOfBr, exporterId) : mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
        }
        else {
            // no direction-specific interface: fall back to input, then output interface
            ifIndexOfBr = dataRecord.readFieldValueOrNull(isIpfix ? SnmpInfoElements.INTERFACE_INDEX : V9_IN_IF);
            // Example: a record carrying only the output interface gets null from the input read,
            // so the output index is used.
            if(ifIndexOfBr == null) {
                ifIndexOfBr = dataRecord.readFieldValueOrNull(isIpfix ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF);
            }
            // If neither interface index is present, serviceProvider stays null and the extractor
            // returns no key.
            if(ifIndexOfBr != null) {
                serviceProvider = brIp == null ? mapper.resolveServiceProvider(ifIndexOfBr, exporterId) : mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
            }
        }

        return serviceProvider;
    }

    public void setServices(final UserDefinedEntityProperties userDefinedEntityProperties, final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                            final SiteResolver siteResolver, final CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(capacityService);

        // Rebuilt on every call, replacing any earlier mapper. The resolver is kept separately for
        // the site lookups.
        mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        this.siteResolver = siteResolver;
    }

    public void setDataDirection(final NFDataDirectionMatchType dataDirection) {
        // Null is stored as ANY, so the direction handed to
        // resolveIfIndexInfoElementForDirectionOrNull is never null.
        if (dataDirection == null) {
            this.dataDirection = NFDataDirectionMatchType.ANY;
        } else {
            this.dataDirection = dataDirection;
        }
    }

    @Override
    public FlexPfrv3SitePairServiceProviderKeyMaker makeNew() {
        // Only requiresCapacity is copied, so the new instance starts with direction ANY and with
        // no mapper or resolver until setServices runs.
        return new FlexPfrv3SitePairServiceProviderKeyMaker(requiresCapacity);
    }

    @Override
    public Pair<InfoElement, Object> getMappedValues(final ByteBuffer keyByteBuffer) {
        // The key bytes are passed straight to capacityValueMapper, and its result is returned
        // unchanged.
        return capacityValueMapper.getMappedValue(keyByteBuffer);
    }
}
