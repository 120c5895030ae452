/*
 * Builds aggregation keys of the exporter id, source site, destination site and service provider
 * for flex flow records. The extractor from getKeyExtractor resolves both sites through
 * FlexSiteAddressKeyMaker and the SiteResolver. It then reads the output interface index and the
 * border router IPv4 address from the record and asks a Pfrv3FieldsToLaSemanticsMapper for the
 * service provider name. setServices creates that mapper and stores the resolver, and it must run
 * on each instance, including those from makeNew, before records are processed. A missing site,
 * field or provider makes the extractor return null instead of a key.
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The extractor fills these four fields in this order, so adding or moving one here needs the
     * same change to the addFieldValue calls.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
            .build();
    private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

    /**
     * NetFlow v9 counterparts of the IPFIX output interface and border router address elements,
     * looked up once so that each record only picks between two constants.
     */
    private static final InfoElement<UnsignedInteger> V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    private static final InfoElement<Ipv4Address> V9_BR_IP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);

    private transient Pfrv3FieldsToLaSemanticsMapper mapper;
    private transient SiteResolver siteResolver;

    @Override
    public PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker makeNew() {
        return new PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Every call of the returned lambda shares this builder, so each call must either build a
        // complete key or leave the builder cleared.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                ExporterId exporterId = dataRecord.getExporterId();

                String srcSite = FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
                if (srcSite == null) {
                    return null;
                }
                String dstSite = FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
                if (dstSite == null) {
                    return null;
                }

                // Only IPFIX records use the IPFIX elements. Any other flow version falls back to
                // the v9 ones, so a NetFlow v9 record is read with V9_OUT_IF and V9_BR_IP.
                FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                InfoElement<UnsignedInteger> ifindexElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF;
                InfoElement<Ipv4Address> brIpElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.IPV4_BR_ADDR : V9_BR_IP;

                UnsignedInteger ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);
                Ipv4Address brIp = dataRecord.readFieldValueOrNull(brIpElement);
                // The provider lookup needs both values, so a record lacking either gives no key
                // rather than one with an empty provider.
                if (ifIndexOfBr == null || brIp == null) {
                    return null;
                }

                // Sites are resolved before the provider, so a record with an unknown site returns
                // early without ever calling the mapper.
                String serviceProvider = mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
                if (serviceProvider == null) {
                    // could not resolve service provider => bypassed
                    return null;
                }

                dataRecordBuilder.addFieldValue(exporterId.getData());
                dataRecordBuilder.addFieldValue(srcSite);
                dataRecordBuilder.addFieldValue(dstSite);
                dataRecordBuilder.addFieldValue(serviceProvider);

                return dataRecordBuilder.build();

            } catch (InvalidDataException e) {
                LOGGER.error("unable to build buffer key", e);
                // Removes fields added before the failure, so the reused builder starts empty for
                // the next record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    /**
     * All four services are checked, but only three go into the new mapper. The site resolver is
     * kept separately for the site lookups in the extractor.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
                            DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                            SiteResolver siteResolver,
                            CapacityService capacityService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(capacityService);

        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        this.siteResolver = siteResolver;
    }
}
