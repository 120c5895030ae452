/*
 * Builds aggregation keys that group flow records by source site, destination site, filter-match
 * label and DSCP class. Site names come from a held FlexSiteAddressPairKeyMaker and the label from
 * a held FlexDscpFilterMatchKeyMaker, so setServices and setFilter pass those helpers the services
 * the extractor later uses. A record passes isSupported when it carries any TOS or DSCP element
 * for its flow version, and getRequiredIds asks for IPv4 source and destination addresses. Each
 * getKeyExtractor call returns a lambda that fills one reused DataRecordBuilder per record and
 * returns the built key, or null when no TOS is present or building fails.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteAddressPairDscpFilterMatchKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout in field order: source site, destination site, filter-match name, then DSCP; the
     * extractor sets all four by id before building.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    /**
     * Id-to-element map of the key template, handed to each DataRecordBuilder together with the
     * template.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * isSupported needs only one of these ids, so a record carrying just a source TOS qualifies.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElements.DST_TOS.getId(),
            SnmpInfoElements.SRC_TOS.getId(),
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());

    /**
     * Same three roles as the IPFIX list, used for every flow version other than IPFIX.
     */
    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(
            SnmpInfoElementsV9.SRC_TOS.getId(),
            SnmpInfoElementsV9.DST_TOS.getId(),
            SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());

    /**
     * Per-instance helpers that hold the services set below, which is why makeNew builds a fresh
     * object instead of returning this.
     */
    private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
    private final FlexDscpFilterMatchKeyMaker dscpFilterMatchKeyMaker = new FlexDscpFilterMatchKeyMaker();

    @Override
    public FlexSiteAddressPairDscpFilterMatchKeyMaker makeNew() {
        return new FlexSiteAddressPairDscpFilterMatchKeyMaker();
    }

    /**
     * The display filter and country lookup go straight to the DSCP helper, which computes the
     * filter-match label during extraction.
     */
    public void setFilter(ResolvedNFDisplayFilter displayFilter, CountryLookup countryLookup) {
        dscpFilterMatchKeyMaker.setServices(displayFilter, countryLookup);
    }

    /**
     * Both services are null-checked here before being handed to the site helper that resolves the
     * site names.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties, SiteResolver siteResolver) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);
        siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // IPFIX records are checked against the IPFIX ids; any other version, V9 included, uses
        // the V9 ids.
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            return flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        }
        return flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.toImmutableSet(
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId());
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder serves every call of the returned extractor, so each path that fails after
        // fields were added clears it to keep stale values out of the next key.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                String sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(dataRecord);
                String destinationSite = siteAddressPairKeyMaker.extractDestSiteName(dataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);

                String filterMatchLabel = dscpFilterMatchKeyMaker.getFilterMatchLabel(dataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(), filterMatchLabel);

                Byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                if (tosByte == null) {
                    // No TOS value on this record: drop the fields added so far and yield no key.
                    dataRecordBuilder.clear();
                    return null;
                }
                // The mask turns the signed byte into 0..255 before shifting: TOS 0xB8 gives 184
                // and 184 >> 2 = 46, while without the mask the byte's value of -72 would shift to
                // -18.
                int tosInt = tosByte & 0xFF;
                // Dropping the two low bits leaves the six-bit DSCP, in the range 0..63.
                byte dscp = (byte) (tosInt >> 2);

                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // On a field or build error the partial key is discarded and null is returned, so
                // the record yields no key.
                LOGGER.error("Unable to build buffer key.", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
