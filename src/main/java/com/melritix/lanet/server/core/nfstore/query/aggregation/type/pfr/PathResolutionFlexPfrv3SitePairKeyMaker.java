/*
 * Builds aggregation keys made of the exporter id, a source site name and a destination site name
 * for flex flow records. getKeyExtractor returns a lambda that resolves both site names through
 * FlexSiteAddressKeyMaker, using the SiteResolver installed by setServices. It then writes the
 * three values into a DataRecordBuilder laid out by KEY_TEMPLATE. The lambda reads siteResolver
 * each time it runs, so setServices has to be called on every instance, including ones from
 * makeNew, before any record is processed. A record whose source or destination site cannot be
 * named yields no key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexPfrv3SitePairKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Field order here fixes the order of the addFieldValue calls in the extractor: exporter id,
     * then source site, then destination site.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    private transient SiteResolver siteResolver;

    @Override
    public PathResolutionFlexPfrv3SitePairKeyMaker makeNew() {
        return new PathResolutionFlexPfrv3SitePairKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder is created per extractor and reused for every record it handles, so state
        // left in it by one call would reach the next.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                ExporterId exporterId = dataRecord.getExporterId();

                String srcSite = FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
                // Both lookups finish before any field is added, so these early returns leave the
                // builder empty for the next record.
                if (srcSite == null) {
                    return null;
                }

                String dstSite = FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
                if (dstSite == null) {
                    return null;
                }

                dataRecordBuilder.addFieldValue(exporterId.getData());
                dataRecordBuilder.addFieldValue(srcSite);
                dataRecordBuilder.addFieldValue(dstSite);

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build buffer key", e);
                // Discards values added before the failure, so a half-built key does not carry
                // over into the next record's key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * The field is transient and is not set by the constructor or by makeNew, so every instance
     * needs this call before its extractor runs.
     */
    public void setServices(SiteResolver siteResolver) {
        ValidationUtils.checkNull(siteResolver);
        this.siteResolver = siteResolver;
    }
}
