/*
 * Builds aggregation keys for outbound site-to-site traffic grouped by application. Each flow
 * record becomes a small IPFIX record holding the source, destination, exporter and next-hop site
 * names plus a resolved application name. setServices must run first, because it fills the
 * transient extractors and the site pair key maker that the key lambda reads. isSupported accepts
 * a record only when it carries the output interface and interface index elements, checking the
 * IPFIX ids or the v9 ids by the record's flow version. getKeyExtractor returns a lambda that
 * builds every key through one reused builder.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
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
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteToSiteOutboundApplicationKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout is four site-name fields followed by the application name, each added with its
     * maximum length. The lambda fills the fields in this same order.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_EXPORTER_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * Field-id lookup for the key template, passed to every DataRecordBuilder this class creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Ids a record must carry when its template is IPFIX. Any other flow version is checked
     * against REQ_ID_V9 instead.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
            SnmpInfoElements.OUTPUT_SNMP.getId(),
            SnmpInfoElements.INTERFACE_INDEX.getId()
    );
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = CollectionUtils.toImmutableSet(
            SnmpInfoElementsV9.OUTPUT_SNMP.getId(),
            SnmpInfoElementsV9.INTERFACE_INDEX.getId()
    );

    /**
     * Resolves source and destination site names. The constructor creates it, so every instance,
     * including one from makeNew, has its own, and it needs setServices before use.
     */
    private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker;

    /**
     * These fields are transient, so they are not serialized and stay null until setServices sets
     * them.
     */
    private transient Extractor<FlexDataRecord, String> combinedApplicationExtractor;
    private transient Extractor<DataRecord, String> exporterSiteExtractor;
    private transient Extractor<DataRecord, String> nextHopSiteExtractor;

    public FlexSiteToSiteOutboundApplicationKeyMaker() {
        this.siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
    }

    /**
     * The new instance has no services, so the caller must call setServices on it before building
     * keys.
     */
    @Override
    public FlexSiteToSiteOutboundApplicationKeyMaker makeNew() {
        return new FlexSiteToSiteOutboundApplicationKeyMaker();
    }

    /**
     * Sets every extractor the key lambda reads, so it has to run before any key is built. Calling
     * it again replaces the extractors and rewires the site pair key maker.
     */
    public void setServices(final PortAssignmentsManager portAssignmentsManager,
                            final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            final ApplicationProjectionFilter applicationProjectionFilter,
                            final WanService wanService,
                            final UserDefinedEntityProperties userDefinedEntityProperties,
                            final SiteResolver siteResolver,
                            final FieldValueOverrideConfig valueOverrideConfig) {
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);

        // The application-name extractor is built from the four resolvers, the NBAR id map and the
        // projection filter.
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors
                .extractCombinedApplicationAsName(customApplicationResolver,
                        viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver,
                        portAssignmentsManager,
                        combinedNbarIdIntToNameMap,
                        applicationProjectionFilter);
        // The plain extractor is wrapped with the override config for APPLICATION_NAME and stored
        // back in the same field, so the lambda only ever calls the wrapped version.
        this.combinedApplicationExtractor = FlexKeyMakerUtils.appendOverrider(SnmpInfoElements.APPLICATION_NAME, combinedApplicationExtractor, valueOverrideConfig);
        siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
        this.exporterSiteExtractor = DataRecordExtractors.extractExporterSiteName(wanService);
        this.nextHopSiteExtractor = DataRecordExtractors.extractNextHopSiteName(wanService);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        final Template template = flexDataRecord.getTemplate();
        final FlowVersion flowVersion = template.getFlowVersion();
        // For example, a NetFlow v9 record passes only if it has the v9 output interface and
        // interface index elements. An IPFIX record must instead have the two ids in REQ_ID.
        return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }

    /**
     * Returns the IPFIX id set whatever the record's version; the v9 ids are used only by
     * isSupported.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is created per getKeyExtractor call and shared by every key the returned
        // lambda builds. Separate calls produce lambdas with separate builders.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return flexDataRecord -> {
            try {
                final String sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord);
                final String destinationSite = siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
                // Exporter and next-hop names are read from the underlying DataRecord, while the
                // site pair and application extractors take the whole flex record.
                final String exporterSite = exporterSiteExtractor.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(), exporterSite);
                final String nextHopSite = nextHopSiteExtractor.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE.getId(), nextHopSite);
                final String applicationName = combinedApplicationExtractor.extract(flexDataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Values already added for the failed record are cleared so they cannot carry into
                // the next key from this builder. The flow then gets a null key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
