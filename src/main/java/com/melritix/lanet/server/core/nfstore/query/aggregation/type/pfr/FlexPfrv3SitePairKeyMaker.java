/*
 * Builds aggregation keys from flow records that hold a source site name and a destination site
 * name, in that order. The lambda returned by getKeyExtractor resolves both names through the
 * SiteResolver given to setServices, writes them into a builder shared by that lambda, and returns
 * the built record. It returns null when either site cannot be resolved. setServices must run
 * before the extractor is used, because siteResolver starts as null and makeNew does not carry it
 * over.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrv3SitePairKeyMaker implements FlexKeyMaker{

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout: field one is the source site and field two the destination site. The
     * addFieldValue calls in the extractor must follow this same order.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
        .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Transient, so it is not part of serialized state; it stays null until setServices assigns
     * it.
     */
    private transient SiteResolver siteResolver;

    @Override
    public FlexPfrv3SitePairKeyMaker makeNew() {
        return new FlexPfrv3SitePairKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Every record is accepted here; records without a usable key are dropped later, when the
        // extractor returns null.
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }


    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is reused by every call of the returned lambda, and fields are appended to
        // it in sequence, so calls on one extractor must not interleave.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return dataRecord -> {
            try {

                final String srcSite = FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
                // Returning before any addFieldValue call leaves the shared builder empty for the
                // next record.
                if (srcSite == null) {
                    return null;
                }

                final String dstSite = FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
                if (dstSite == null) {
                    return null;
                }

                dataRecordBuilder.addFieldValue(srcSite);
                dataRecordBuilder.addFieldValue(dstSite);

                return dataRecordBuilder.build();

            } catch (InvalidDataException ex) {
                LOGGER.error("unable to build buffer key", ex);
                // Clearing discards any value already appended, such as a source site added before
                // the failure, so it cannot prefix the next record's key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    public void setServices(final SiteResolver siteResolver) {
        ValidationUtils.checkNull(siteResolver);

        this.siteResolver = siteResolver;
    }
}
