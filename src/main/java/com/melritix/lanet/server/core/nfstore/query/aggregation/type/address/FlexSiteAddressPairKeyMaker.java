/*
 * Builds a two-field key of source and destination site names for each flow record, reusing the
 * static site chains of FlexSiteAddressKeyMaker. The resolver feeds both chains and the entity
 * properties feed deduplication, so setServices must run before any extraction. When deduplication
 * is enabled, a record with a known flow direction is dropped unless the site of the device that
 * exported it matches the site on the side that direction names. Dropped records and build
 * failures both come back from the extractor as null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.resolver.SiteAddressLookup;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableMap;
import static com.melritix.commons.collection.CollectionUtils.toImmutableSet;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_DESTINATION_SITE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_SOURCE_SITE;

public class FlexSiteAddressPairKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fixed key layout shared by all instances: source site, then destination site, each at
     * maximum field length.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(LIVEACTION_DESTINATION_SITE)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Both services are transient and not copied by makeNew, so each copy needs its own
     * setServices call.
     */
    private transient UserDefinedEntityProperties userDefinedEntityProperties;
    private transient SiteResolver siteResolver;
    /**
     * The only setting that makeNew carries over to a copy.
     */
    private final boolean shouldDeduplicate;

    public FlexSiteAddressPairKeyMaker(boolean shouldDeduplicate) {
        this.shouldDeduplicate = shouldDeduplicate;
    }

    @Override
    public FlexSiteAddressPairKeyMaker makeNew() {
        return new FlexSiteAddressPairKeyMaker(shouldDeduplicate);
    }

    public void setServices(final UserDefinedEntityProperties userDefinedEntityProperties, final SiteResolver siteResolver) {
        checkNull(userDefinedEntityProperties);
        checkNull(siteResolver);

        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.siteResolver = siteResolver;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Every record is accepted; records are filtered out only by the deduplication step.
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Same required ids as the single-site key maker: the IPv4 source and destination
        // addresses.
        return toImmutableSet(new InfoElementId[]{
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId()
        });
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, shared by every call to it.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return (dataRecord) -> {
            try {
                // Both names are resolved before deduplication, because the check compares the
                // exporter's site against them.
                String sourceSite = extractSourceSiteName(dataRecord);
                String destinationSite = extractDestSiteName(dataRecord);

                if (shouldDeduplicate) {
                    // A record with no known direction skips deduplication and is always keyed.
                    NFDataDirection direction = DataRecordExtractors.FLOW_DIRECTION.extract(dataRecord.getDataRecord());
                    if (direction != null) {
                        // The exporter id field, when present, takes precedence over the record's
                        // own exporter id.
                        ByteBuffer exporterIdBytes = dataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
                        DeviceSerial deviceSerial = null;
                        if (exporterIdBytes != null) {
                            deviceSerial = new ExporterId(exporterIdBytes).toDeviceSerial();
                        } else {
                            // Fall back to the exporter device serial of the record
                            deviceSerial = dataRecord.getExporterId().toDeviceSerial();
                        }
                        String siteFromExporterId = SiteHelperUtils.getSiteForDevice(deviceSerial, this.userDefinedEntityProperties);
                        // An exporter whose device has no assigned site cannot be matched, so the
                        // record is kept.
                        if (!siteFromExporterId.equals(SiteConstants.UNSPECIFIED_SITE.getSiteName())) {
                            ////////////////////////////
                            // Deduplication
                            //
                            // If it is an Egress flow, the source site becomes the site of the packet
                            if (direction == NFDataDirection.EGRESS && !siteFromExporterId.equals(sourceSite)) {
                                // Example: an egress flow whose exporter site is "A" and source
                                // site is "B" returns null and gets no key; with source site "A"
                                // it is kept.
                                return null;
                            }

                            // If it is an Ingress flow, the destination site becomes the site of the packet
                            if (direction == NFDataDirection.INGRESS && !siteFromExporterId.equals(destinationSite)) {
                                // Likewise, an ingress flow is kept only when its destination site
                                // equals the exporter's site.
                                return null;
                            }
                        }
                    }
                }

                dataRecordBuilder.addFieldValue(LIVEACTION_SOURCE_SITE.getId(), sourceSite);
                dataRecordBuilder.addFieldValue(LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // Only InvalidDataException is caught here and other exceptions propagate. The
                // builder is cleared so partial values do not leak into the next key.
                LOGGER.error("Unable to build buffer key.", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    // <editor-fold defaultstate="collapsed" desc="Site resolver and field extraction methods">

    public String extractSourceSiteName(final FlexDataRecord dataRecord) {
        // These wrappers pass this instance's resolver to the matching static chain in
        // FlexSiteAddressKeyMaker, so their results depend on setServices having been called.
        return FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
    }

    public String extractSourceSiteName(final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractSrcIpAddress) {
        return FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord, extractSrcIpAddress);
    }

    public String extractDestSiteName(final FlexDataRecord dataRecord) {
        return FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
    }

    public String extractDestSiteName(final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractDstIpAddress) {
        return FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord, extractDstIpAddress);
    }

    public SiteAddressLookup extractSourceSiteAddressLookup(final FlexDataRecord dataRecord) {
        return FlexSiteAddressKeyMaker.extractSourceSiteAddressLookup(siteResolver, dataRecord);
    }

    public SiteAddressLookup extractSourceSiteAddressLookup(final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractSrcIpAddress) {
        return FlexSiteAddressKeyMaker.extractSourceSiteAddressLookup(siteResolver, dataRecord, extractSrcIpAddress);
    }

    public SiteAddressLookup extractDestSiteAddressLookup(final FlexDataRecord dataRecord) {
        return FlexSiteAddressKeyMaker.extractDestSiteAddressLookup(siteResolver, dataRecord);
    }

    public SiteAddressLookup extractDestSiteAddressLookup(final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractDstIpAddress) {
        return FlexSiteAddressKeyMaker.extractDestSiteAddressLookup(siteResolver, dataRecord, extractDstIpAddress);
    }

    // </editor-fold>

}
