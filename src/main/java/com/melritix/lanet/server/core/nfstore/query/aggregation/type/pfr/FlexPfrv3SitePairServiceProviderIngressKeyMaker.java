/*
 * Builds keys of source site, destination site and service provider from flow records, resolving
 * the provider from the record's interface index. The lambda from getKeyExtractor reads an
 * exporter id and resolves both sites through the SiteResolver. It picks IPFIX or NetFlow v9
 * element definitions from the record's template version and reads the interface index. It then
 * asks a Pfrv3FieldsToLaSemanticsMapper for the provider, and retries with the exporter id stored
 * in the record's own field if the first lookup finds nothing. Any missing piece makes the
 * extractor return null, and setServices must run first to create the mapper and store the
 * resolver.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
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
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrv3SitePairServiceProviderIngressKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Field order is source site, destination site, service provider, and the three addFieldValue
     * calls in the extractor must match it.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
        .build();
    private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

    private transient Pfrv3FieldsToLaSemanticsMapper mapper;
    private transient SiteResolver siteResolver;
    /**
     * Stored only so that makeNew can pass it into each copy.
     */
    private final boolean requiresCapacity;

    public FlexPfrv3SitePairServiceProviderIngressKeyMaker(final boolean requiresCapacity) {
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
        // Shared by every call of the returned lambda, so calls on one extractor must not
        // interleave.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return dataRecord -> {
            try {
                // This id is used for the first provider lookup; the EXPORTER_ID field read
                // further down is only the fallback.
                final ExporterId exporterId = FlexKeyMakerUtils.readOrGetExporterId(dataRecord);

                final String srcSite = FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
                if (srcSite == null) {
                    return null;
                }

                final String dstSite = FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
                if (dstSite == null) {
                    return null;
                }

                // The template's flow version selects the element definitions: IPFIX uses
                // SnmpInfoElements, and any other version uses SnmpInfoElementsV9.
                final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

                final InfoElement<UnsignedInteger> ifindexElement= FlowVersion.IPFIX.equals(flowVersion)
                    ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX;
                final InfoElement<ByteBuffer> exporterIdByteBuffer = FlowVersion.IPFIX.equals(flowVersion)
                    ? SnmpInfoElements.EXPORTER_ID : SnmpInfoElementsV9.EXPORTER_ID;

                // Without ifIndexOfBr there is nothing to resolve a provider from, so the record
                // yields no key.
                final UnsignedInteger ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);
                if (ifIndexOfBr == null) {
                    return null;
                }

                // Two-step lookup. For example, if the mapper returns null for the read exporter
                // id and the record carries EXPORTER_ID bytes, the lookup is repeated with a new
                // ExporterId built from those bytes. If the field is absent, serviceProvider stays
                // null and the extractor returns null.
                String serviceProvider = mapper.resolveServiceProvider(ifIndexOfBr, exporterId);
                if (serviceProvider == null) {
                    final ByteBuffer expIdField = dataRecord.readFieldValueOrNull(exporterIdByteBuffer);
                    if (expIdField != null) {
                        serviceProvider = mapper.resolveServiceProvider(ifIndexOfBr, new ExporterId(expIdField));
                    }
                }
                if (serviceProvider == null) {
                    return null;
                }

                // Values are appended only after all three lookups succeed, so every early return
                // leaves the shared builder untouched.
                dataRecordBuilder.addFieldValue(srcSite);
                dataRecordBuilder.addFieldValue(dstSite);
                dataRecordBuilder.addFieldValue(serviceProvider);

                return dataRecordBuilder.build();
            } catch (final InvalidDataException ex) {
                LOGGER.error("unable to build buffer key", ex);
                // Drops any partly appended fields so the next key starts from an empty builder.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Each call builds a new mapper from three of the services, replacing any earlier one. The
     * site resolver is stored separately for the two site lookups.
     */
    public void setServices(final UserDefinedEntityProperties userDefinedEntityProperties, final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                            final SiteResolver siteResolver, final CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(capacityService);

        mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        this.siteResolver = siteResolver;
    }

    @Override
    public FlexPfrv3SitePairServiceProviderIngressKeyMaker makeNew() {
        // Only requiresCapacity is copied; the new instance has no mapper or resolver until
        // setServices is called on it.
        return new FlexPfrv3SitePairServiceProviderIngressKeyMaker(requiresCapacity);
    }
}
