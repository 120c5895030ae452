/*
 * Builds aggregation keys for outbound site-to-site traffic grouped by service provider: source,
 * destination, exporter and next-hop site names plus a provider name. setServices stores the WAN
 * service, configures the site pair key maker and builds the provider extractor from an
 * interface-info lookup. isSupported requires the output interface and interface index elements,
 * using the IPFIX or v9 ids by flow version. Each record's key is assembled through one builder
 * shared by the lambda from getKeyExtractor.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMapLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteToSiteOutboundServiceProviderKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The fifth field, the service provider, is what separates this key from the other
     * site-to-site keys; the four site fields come first.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_EXPORTER_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * IPFIX ids needed for a record to be supported; non-IPFIX records are checked against
     * REQ_ID_V9.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.OUTPUT_SNMP.getId(),
            SnmpInfoElements.INTERFACE_INDEX.getId());
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = CollectionUtils.toImmutableSet(SnmpInfoElementsV9.OUTPUT_SNMP.getId(),
            SnmpInfoElementsV9.INTERFACE_INDEX.getId());

    private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker;

    /**
     * The WAN service is kept here rather than turned into extractors, because the lambda builds
     * the exporter and next-hop extractors from it for each record.
     */
    private transient WanService wanService;
    /**
     * The provider extractor looks up interface info built from the device-to-interface map,
     * together with the user-defined properties.
     */
    private transient Extractor<DataRecord, String> serviceProviderExtractor;

    public FlexSiteToSiteOutboundServiceProviderKeyMaker() {
        this.siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
    }

    @Override
    public FlexSiteToSiteOutboundServiceProviderKeyMaker makeNew() {
        return new FlexSiteToSiteOutboundServiceProviderKeyMaker();
    }

    /**
     * Must run before the key lambda is used. Until then wanService and serviceProviderExtractor
     * are null.
     */
    public void setServices(final WanService wanService,
                            final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                            final UserDefinedEntityProperties userDefinedEntityProperties,
                            final SiteResolver siteResolver) {
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        this.wanService = wanService;
        siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
        // InterfaceInfoMapLookup wraps the map given to this call, so a later setServices call
        // replaces the lookup.
        this.serviceProviderExtractor = DataRecordExtractors
                .extractServiceProvider(new InterfaceInfoMapLookup(deviceToInterfaceInfoMap),
                        userDefinedEntityProperties);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        final Template template = flexDataRecord.getTemplate();
        final FlowVersion flowVersion = template.getFlowVersion();
        // For example, a v9 record lacking the v9 interface index element returns false and is not
        // keyed by this maker.
        return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The builder is shared by all records handled by the returned lambda.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return flexDataRecord -> {
            try {
                final String sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord);
                final String destinationSite = siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
                // A new exporter-site extractor, and on the next line a next-hop one, is created
                // from the stored WAN service on every record.
                final String exporterSite = DataRecordExtractors.extractExporterSiteName(wanService).extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(), exporterSite);
                final String nextHopSite = DataRecordExtractors.extractNextHopSiteName(wanService).extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE.getId(), nextHopSite);
                // The provider is read from the plain DataRecord and stored as the last key field.
                final String serviceProvider = serviceProviderExtractor.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), serviceProvider);
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing keeps field values from this failed record out of the next key, and the
                // caller receives null.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
