/*
 * Builds a one-field aggregation key holding a site name, taken from a flow record for the source
 * or destination side chosen by the info element id given at construction. The key extractor
 * captures one DataRecordBuilder, writes the site name into it and builds the key record. The site
 * resolver must be injected through setServices first, or every extraction returns null. Site
 * names come from a fixed chain: a site field already in the record, then a second site field,
 * then resolving the flow's IPv4 address, then an Internet check, and finally "Unknown". The
 * static helpers run the same chain and are shared with the pair key maker; the SiteAddressLookup
 * variants return a lookup object instead of a bare name.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.address;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.resolver.SiteAddressLookup;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableMap;
import static com.melritix.commons.collection.CollectionUtils.toImmutableSet;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_DESTINATION_SITE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_SOURCE_SITE;

public class FlexSiteAddressKeyMaker implements FlexKeyMaker, SiteResolverServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Ids compared in extractSiteName to pick the source or destination chain; any other
     * configured id yields "Unknown".
     */
    private static final InfoElementId SOURCE = LIVEACTION_SOURCE_SITE.getId();
    private static final InfoElementId DESTINATION = LIVEACTION_DESTINATION_SITE.getId();

    private final Template keyTemplate;
    private final InfoElementId infoElementId;
    /**
     * Field lookup for keyTemplate, built once in the constructor and passed to every builder that
     * getKeyExtractor creates.
     */
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    /**
     * Transient and not copied by makeNew, so a fresh or deserialized instance has no resolver
     * until setServices is called.
     */
    protected transient SiteResolver siteResolver;

    // <editor-fold defaultstate="collapsed" desc="Constructors">

    public FlexSiteAddressKeyMaker(Template keyTemplate, InfoElementId infoElementId) {
        checkNull(keyTemplate);
        checkNull(infoElementId);

        this.keyTemplate = keyTemplate;
        this.infoElementId = infoElementId;
        this.keyTemplateMap = toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));
    }

    // </editor-fold>

    @Override
    public FlexSiteAddressKeyMaker makeNew() {
        // Copies only the template and id; the resolver must be set again on the copy.
        return new FlexSiteAddressKeyMaker(keyTemplate, infoElementId);
    }

    @Override
    public void setServices(final SiteResolver siteResolver) {
        checkNull(siteResolver);

        this.siteResolver = siteResolver;
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is created per extractor and captured by the lambda, so every call to the
        // same extractor shares it.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(this.keyTemplate, this.keyTemplateMap, true);

        return (dataRecord) -> {
            // Without a resolver the site chain cannot run, so the record gets no key.
            if (siteResolver == null) {
                LOGGER.warn("site resolver object not defined.");
                return null;
            }

            final String siteName = extractSiteName(dataRecord);

            try {
                // The site name is never null here, since every branch of the chain returns a
                // found name, "Internet" or "Unknown".
                dataRecordBuilder.addFieldValue(infoElementId, siteName);
                return dataRecordBuilder.build();

            } catch (Exception e) {
                LOGGER.error("Unable to build buffer key.", e);
                // Only failures in adding the value or building are caught, because the name
                // extraction runs before the try; the builder is cleared so a partly filled key
                // does not carry into the next call.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    // <editor-fold defaultstate="collapsed" desc="Site resolver and field extraction methods">

    public String extractSiteName(final FlexDataRecord dataRecord) {
        return extractSiteName(dataRecord, infoElementId);
    }

    public String extractSiteName(final FlexDataRecord dataRecord, InfoElementId infoElementId) {
        // The chain is chosen by the id argument. For example, an id equal to the destination site
        // id resolves the destination side even when a source field is present.
        if (infoElementId.equals(SOURCE)) {
            return FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
        } else if (infoElementId.equals(DESTINATION)) {
            return FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
        }
        return "Unknown";
    }

    public static String extractSourceSiteName(final SiteResolver siteResolver, final FlexDataRecord dataRecord) {
        // Default address extractor: the source site-id address if the record has one, otherwise
        // the plain source IP address.
        return extractSourceSiteName(siteResolver, dataRecord, (record) -> {
            IpAddress srcIpAddress = NetFlowEntryBusinessLogic.getSourceSiteId(record);
            if (srcIpAddress == null) {
                srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(record);
            }
            return srcIpAddress;
        });
    }

    /**
     * Returns the first name found: the source site field, then
     * LIVEACTION_PFRV3_SRC_SITE_SEMANTIC, then a resolver lookup of the address from
     * extractSrcIpAddress, then "Internet" if that address counts as an Internet site.
     */
    public static String extractSourceSiteName(final SiteResolver siteResolver, final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractSrcIpAddress) {
        try {
            String site = dataRecord.readFieldValueOrNull(LIVEACTION_SOURCE_SITE);
            if (site != null) {
                return site;
            }
            site = dataRecord.readFieldValueOrNull(LIVEACTION_PFRV3_SRC_SITE_SEMANTIC);
            if (site != null) {
                return site;
            }
        } catch (InvalidDataException invalidDataException) {
            // A read failure is logged and the chain continues with the address path instead of
            // failing the record.
            LOGGER.error("unable to read dataRecord", invalidDataException);
        }
        IpAddress srcIpAddress = extractSrcIpAddress.apply(dataRecord);
        if (srcIpAddress != null) {
            // Only IPv4-compatible addresses are resolved, using the exporter's device serial; any
            // other address skips straight to the Internet check.
            if (srcIpAddress.isIpv4Compatible()) {
                try {
                    String site = siteResolver.resolveSourceSiteName(srcIpAddress.getIpv4Address(), dataRecord.getExporterId().toDeviceSerial());
                    if (site != null) {
                        return site;
                    }
                } catch (InvalidDataException ide) {
                    // A failure in this resolver step is logged and the Internet check still runs.
                    LOGGER.error("unable to read dataRecord", ide);
                }
            }
            // Example: no site fields, an IPv4 source whose resolver lookup returns null, and
            // isInternetSite true gives "Internet"; with isInternetSite false the result is
            // "Unknown".
            if (SiteHelperUtils.isInternetSite(srcIpAddress)) {
                return "Internet";
            }
        }
        // Also reached when the extractor function returns null.
        return "Unknown";
    }

    public static SiteAddressLookup extractSourceSiteAddressLookup(final SiteResolver siteResolver, final FlexDataRecord dataRecord) {
        return extractSourceSiteAddressLookup(siteResolver, dataRecord, (FlexDataRecord record) -> {
            IpAddress srcIpAddress = NetFlowEntryBusinessLogic.getSourceSiteId(record);
            if (srcIpAddress == null) {
                srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(record);
            }
            return srcIpAddress;
        });
    }

    /**
     * Same chain as extractSourceSiteName but returns a SiteAddressLookup. Sites read from record
     * fields carry a null second argument, and the fallbacks are the shared Internet and unknown
     * lookups from SiteHelperUtils.
     */
    public static SiteAddressLookup extractSourceSiteAddressLookup(final SiteResolver siteResolver, final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractSrcIpAddress) {
        try {
            String site = dataRecord.readFieldValueOrNull(LIVEACTION_SOURCE_SITE);
            if (site != null) {
                return new SiteAddressLookup(site, null);
            }
            site = dataRecord.readFieldValueOrNull(LIVEACTION_PFRV3_SRC_SITE_SEMANTIC);
            if (site != null) {
                return new SiteAddressLookup(site, null);
            }
        } catch (InvalidDataException invalidDataException) {
            LOGGER.error("unable to read dataRecord", invalidDataException);
        }
        IpAddress srcIpAddress = extractSrcIpAddress.apply(dataRecord);
        if (srcIpAddress != null) {
            if (srcIpAddress.isIpv4Compatible()) {
                try {
                    SiteAddressLookup lookup = siteResolver.resolveSourceSite(srcIpAddress.getIpv4Address(), dataRecord.getExporterId().toDeviceSerial());
                    if (lookup != null) {
                        return lookup;
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error("unable to read dataRecord", ide);
                }
            }
            if (SiteHelperUtils.isInternetSite(srcIpAddress)) {
                return SiteHelperUtils.INTERNET_SITE_ADDRESS_LOOKUP;
            }
        }
        return SiteHelperUtils.UNKNOWN_SITE_ADDRESS_LOOKUP;
    }

    public static String extractDestSiteName(final SiteResolver siteResolver, final FlexDataRecord dataRecord) {
        return extractDestSiteName(siteResolver, dataRecord, (record) -> {
            IpAddress dstIpAddress = NetFlowEntryBusinessLogic.getDestinationSiteId(record);
            if (dstIpAddress == null) {
                dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(record);
            }
            return dstIpAddress;
        });
    }

    /**
     * The destination chain differs from the source one: the resolver receives the record's
     * next-hop address instead of the exporter's device serial. The next hop is null when it is
     * absent or not IPv4-compatible.
     */
    public static String extractDestSiteName(final SiteResolver siteResolver, final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractDstIpAddress) {
        try {
            String site = dataRecord.readFieldValueOrNull(LIVEACTION_DESTINATION_SITE);
            if (site != null) {
                return site;
            }
            site = dataRecord.readFieldValueOrNull(LIVEACTION_PFRV3_DST_SITE_SEMANTIC);
            if (site != null) {
                return site;
            }
        } catch (InvalidDataException invalidDataException) {
            LOGGER.error("unable to read dataRecord", invalidDataException);
        }
        IpAddress dstIpAddress = extractDstIpAddress.apply(dataRecord);
        if (dstIpAddress != null) {
            if (dstIpAddress.isIpv4Compatible()) {
                IpAddress nextHopAddress = NetFlowEntryBusinessLogic.getNextHopIpAddress(dataRecord);
                Ipv4Address nextHopIpv4Address = (nextHopAddress != null && nextHopAddress.isIpv4Compatible()) ? nextHopAddress.getIpv4Address() : null;
                // This call has no surrounding catch, so any exception from it propagates to the
                // caller.
                String site = siteResolver.resolveDestSiteName(dstIpAddress.getIpv4Address(), nextHopIpv4Address);
                if (site != null) {
                    return site;
                }
            }
            if (SiteHelperUtils.isInternetSite(dstIpAddress)) {
                return "Internet";
            }
        }
        return "Unknown";
    }

    public static SiteAddressLookup extractDestSiteAddressLookup(final SiteResolver siteResolver, final FlexDataRecord dataRecord) {
        return extractDestSiteAddressLookup(siteResolver, dataRecord, (FlexDataRecord record) -> {
            IpAddress dstIpAddress = NetFlowEntryBusinessLogic.getDestinationSiteId(record);
            if (dstIpAddress == null) {
                dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(record);
            }
            return dstIpAddress;
        });
    }

    /**
     * Lookup form of the destination chain, with the same next-hop rule and the shared Internet
     * and unknown lookups as fallbacks.
     */
    public static SiteAddressLookup extractDestSiteAddressLookup(final SiteResolver siteResolver, final FlexDataRecord dataRecord, Function<FlexDataRecord, IpAddress> extractDstIpAddress) {
        try {
            String site = dataRecord.readFieldValueOrNull(LIVEACTION_DESTINATION_SITE);
            if (site != null) {
                return new SiteAddressLookup(site, null);
            }
            site = dataRecord.readFieldValueOrNull(LIVEACTION_PFRV3_DST_SITE_SEMANTIC);
            if (site != null) {
                return new SiteAddressLookup(site, null);
            }
        } catch (InvalidDataException invalidDataException) {
            LOGGER.error("unable to read dataRecord", invalidDataException);
        }
        IpAddress dstIpAddress = extractDstIpAddress.apply(dataRecord);
        if (dstIpAddress != null) {
            if (dstIpAddress.isIpv4Compatible()) {
                IpAddress nextHopAddress = NetFlowEntryBusinessLogic.getNextHopIpAddress(dataRecord);
                Ipv4Address nextHopIpv4Address = (nextHopAddress != null && nextHopAddress.isIpv4Compatible()) ? nextHopAddress.getIpv4Address() : null;
                SiteAddressLookup lookup = siteResolver.resolveDestSite(dstIpAddress.getIpv4Address(), nextHopIpv4Address);
                if (lookup != null) {
                    return lookup;
                }
            }
            if (SiteHelperUtils.isInternetSite(dstIpAddress)) {
                return SiteHelperUtils.INTERNET_SITE_ADDRESS_LOOKUP;
            }
        }
        return SiteHelperUtils.UNKNOWN_SITE_ADDRESS_LOOKUP;
    }

    // </editor-fold>
    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Every record is accepted; once a resolver is set, records lacking site data are still
        // keyed, at worst as "Unknown".
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Declares the IPv4 source and destination address ids as required, although the chain
        // also reads site, site-id and next-hop fields.
        return toImmutableSet(new InfoElementId[]{
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId()
        });
    }

}
