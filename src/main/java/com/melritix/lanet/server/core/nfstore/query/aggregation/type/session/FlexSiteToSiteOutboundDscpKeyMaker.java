/*
 * Builds aggregation keys for outbound site-to-site traffic grouped by DSCP value: source,
 * destination, exporter and next-hop site names plus the DSCP/traffic-class byte. setServices has
 * to run before the key lambda is used, because it sets the transient extractors and configures
 * the site pair key maker. A record is supported when it has the output interface and interface
 * index elements for its flow version. The key lambda extracts DSCP first and gives up with null
 * when DSCP is absent.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteToSiteOutboundDscpKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The last field holds an UnsignedByte rather than a string; the site fields come first, in
     * the order the lambda adds them.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_EXPORTER_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * IPFIX element ids checked by isSupported and returned by getRequiredIds. REQ_ID_V9 holds the
     * matching v9 ids, used for every non-IPFIX record.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.OUTPUT_SNMP.getId(),
            SnmpInfoElements.INTERFACE_INDEX.getId());
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = CollectionUtils.toImmutableSet(SnmpInfoElementsV9.OUTPUT_SNMP.getId(),
            SnmpInfoElementsV9.INTERFACE_INDEX.getId());

    /**
     * This instance owns it; setServices passes it the user-defined properties and the site
     * resolver.
     */
    private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker;

    /**
     * These fields are transient, so they stay null until setServices is called, including on an
     * instance made by makeNew.
     */
    private transient Extractor<DataRecord, UnsignedByte> dscpExtractor;
    private transient Extractor<DataRecord, String> exporterSiteExtractor;
    private transient Extractor<DataRecord, String> nextHopSiteExtractor;

    public FlexSiteToSiteOutboundDscpKeyMaker() {
        this.siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
    }

    @Override
    public FlexSiteToSiteOutboundDscpKeyMaker makeNew() {
        return new FlexSiteToSiteOutboundDscpKeyMaker();
    }

    /**
     * Only three arguments are null-checked here; valueOverrideConfig goes straight to
     * appendOverrider.
     */
    public void setServices(final WanService wanService,
                            final UserDefinedEntityProperties userDefinedEntityProperties,
                            final SiteResolver siteResolver,
                            final FieldValueOverrideConfig valueOverrideConfig) {
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);
        siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
        this.exporterSiteExtractor = DataRecordExtractors.extractExporterSiteName(wanService);
        this.nextHopSiteExtractor = DataRecordExtractors.extractNextHopSiteName(wanService);
        // The stock DSCP extractor is wrapped with the override config for
        // DSCP_IPV6_TRAFFIC_CLASS, and the lambda calls only this wrapped version.
        this.dscpExtractor = FlexKeyMakerUtils.appendOverrider(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, DataRecordExtractors.DSCP_UNSIGNED_VALUE, valueOverrideConfig);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        final Template template = flexDataRecord.getTemplate();
        final FlowVersion flowVersion = template.getFlowVersion();
        // The id set is chosen by flow version: IPFIX uses REQ_ID and anything else uses
        // REQ_ID_V9.
        return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // This builder is created once per getKeyExtractor call and reused by every record the
        // lambda handles.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return flexDataRecord -> {
            try {
                final UnsignedByte dscpByte = dscpExtractor.extract(flexDataRecord.getDataRecord());
                // The early return happens before any field is added, so the shared builder needs
                // no clearing in this case. Records without a DSCP value get no key.
                if (dscpByte == null) {
                    return null;
                }
                // Site names are resolved only after DSCP is known to be present.
                final String sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord);
                final String destinationSite = siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
                final String exporterSite = exporterSiteExtractor.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(), exporterSite);
                final String nextHopSite = nextHopSiteExtractor.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE.getId(), nextHopSite);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpByte);
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing drops the fields already added for this record, so the next key starts
                // from an empty builder.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
