/*
 * Builds aggregation keys for flex flow records from an extracted wireless SSID plus the fields
 * that PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder adds, laid out by a fixed
 * three-field IPFIX key template. isSupported accepts a record whose template carries either SSID
 * element, checking IPFIX ids or their NetFlow v9 counterparts depending on the record's flow
 * version. The SSID extractor comes from a helper configured through setServices, and each key
 * extractor looks it up per record, so services can be set after getKeyExtractor is called. Each
 * key extractor creates one DataRecordBuilder and reuses it for every record it handles.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionSsidKeyMaker implements PathResolutionFlexKeyMaker, SsidKeyExtractorServiceSetter {

    // == Logger =======================================================================================================
    private final static Logger LOGGER = LogManager.getLogger();


    // == Attribute ====================================================================================================
    // ssid key template: exporterId, direction, wireless ssid
    private final static Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_SSID)
            .build();

    /**
     * Lookup of the key template's info elements by id, handed with the template to each
     * DataRecordBuilder.
     */
    private final static ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Both SSID element ids in IPFIX numbering; a record is supported if it carries any one of
     * them.
     */
    private final static ImmutableSet<InfoElementId> SSID_IDS = CollectionUtils.toOrderedImmutableSet(SnmpInfoElements.WIRELESS_SSID.getId(),
            SnmpInfoElements.WLAN_SSID_ID.getId());

    /**
     * The same two ids translated to NetFlow v9 numbering, checked by isSupported for every flow
     * version other than IPFIX.
     */
    private final static ImmutableSet<InfoElementId> SSID_IDS_V9 = SSID_IDS.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    /**
     * Holds the SSID extractor once setServices has run; the key extractor asks it for
     * hasExtractor on every record rather than once at creation.
     */
    private final SsidKeyExtractorHelper ssidKeyExtractorHelper;

    // == Constructor ==================================================================================================
    public PathResolutionSsidKeyMaker() {
        this.ssidKeyExtractorHelper = new SsidKeyExtractorHelper();
    }

    // == Public - Interface FlexKeyMaker ==============================================================================
    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);

        // The record's flow version decides which id set is checked, because the same element has
        // a different id in v9 templates.
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        return flexDataRecord.hasAnyInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? SSID_IDS : SSID_IDS_V9);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // No id is demanded up front; the only SSID check is the one in isSupported.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        // The new instance gets its own helper, so services set on this instance are not carried
        // over and must be set again.
        return new PathResolutionSsidKeyMaker();
    }

    @Override
    public void setServices(final OptionsQueryScope optionsQueryScope,
            final ServerNodeDistributionService serverNodeDistributionService) {
        this.ssidKeyExtractorHelper.setServices(optionsQueryScope, serverNodeDistributionService);
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // Created once per call to getKeyExtractor and shared by every invocation of the returned
        // lambda.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP);
        return dataRecord -> {
            // Checked per record, so a missing extractor produces a warning and a null key for
            // each record.
            if (ssidKeyExtractorHelper.hasExtractor()) {
                final String ssid = ssidKeyExtractorHelper.getExtractor().extract(dataRecord.getDataRecord());
                // A null or empty SSID yields a null key without adding anything to the builder.
                if (!StringUtils.isNullOrEmptyString(ssid)) {
                    try {
                        PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                        dataRecordBuilder.addFieldValue(SnmpInfoElements.WIRELESS_SSID.getId(), ssid);

                        return dataRecordBuilder.build();
                    } catch (final InvalidDataException e) {
                        LOGGER.error("unable to build dataRecord", e);
                        // Clearing drops the fields added before the failure, so the next record
                        // starts from an empty builder.
                        dataRecordBuilder.clear();
                    }
                }
            } else {
                LOGGER.warn("SSID extractor not defined. Key extractor will not return any data.");
            }

            // Null means this record contributes no key: no extractor, no SSID, or a failed build.
            return null;
        };
    }

}
