/*
 * Builds aggregation keys for flow records from three values: the source site, the destination
 * site and the resolved application name. setServices wires in the collaborators, sending site
 * lookups to a nested FlexSiteAddressPairKeyMaker and application lookup to a combined extractor
 * built from the application resolvers, NBAR name map and projection filter. getKeyExtractor
 * returns a function that, for each FlexDataRecord, fills one reused DataRecordBuilder in template
 * order and builds the key record. Until setServices is called, the application field comes from
 * the UNKNOWN_APPLICATION extractor.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteAddressPairApplicationKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout is source site, destination site, then application name, each added with its
     * maximum length; getKeyExtractor fills the fields in this same order.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * Id-to-element lookup for the three template fields, handed to every DataRecordBuilder this
     * class creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Delegate that resolves the source and destination site names of a record; it is constructed
     * with false and gets its services in setServices.
     */
    private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
    /**
     * Starts as the unknown-application extractor, so keys can still be built before setServices
     * replaces it with the combined extractor.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    @Override
    public FlexSiteAddressPairApplicationKeyMaker makeNew() {
        return new FlexSiteAddressPairApplicationKeyMaker();
    }

    /**
     * Null-checks every argument except applicationProjectionFilter, then builds the combined
     * application extractor and passes the tagging properties and site resolver on to the site
     * delegate.
     */
    public void setServices(PortAssignmentsManager portAssignmentsManager, CustomApplicationResolver customAppResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver, NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap, ApplicationProjectionFilter applicationProjectionFilter,
                            UserDefinedEntityProperties userDefinedEntityProperties, SiteResolver siteResolver) {
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customAppResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);

        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(customAppResolver, viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
        this.siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Every record is accepted; no field is inspected here.
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Declares the IPv4 source and destination address ids as required; a new immutable set is
        // built on every call.
        return CollectionUtils.toImmutableSet(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.IPV4_DST_ADDR.getId());
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is created per call and captured by the returned lambda, so every record
        // passed through that extractor reuses the same builder and shares its state.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return flexDataRecord -> {
            try {
                // Both site names are looked up by the delegate that setServices configured.
                final String sourceSiteName = siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord);
                final String destSiteName = siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSiteName);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destSiteName);

                // The combined extractor yields a DerivedApplication; only its name goes into the
                // key.
                final DerivedApplication application = combinedApplicationExtractor.extract(flexDataRecord);
                final String appName = application.getName();

                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), appName);

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // Only InvalidDataException is handled here: the failure is logged and the record
                // is skipped.
                LOGGER.error("unable to build dataRecord", e);
                // clear data in order to leave the DataRecordBuilder in a clean state
                dataRecordBuilder.clear();
                // Callers get null rather than a key for a record whose values could not be built.
                return null;
            }
        };
    }

}
