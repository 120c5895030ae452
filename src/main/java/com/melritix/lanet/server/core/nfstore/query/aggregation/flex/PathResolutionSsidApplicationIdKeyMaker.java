/*
 * Builds path-resolution aggregation keys from exporter id, direction, wireless SSID name and
 * derived application name. The two setServices methods hand query services to an SSID helper and
 * an application helper, and they must run before extraction. Without an SSID extractor, the
 * returned function logs a warning and yields null for every record. For each record the SSID is
 * extracted first, and only a non-empty SSID leads to application lookup and key building.
 * Exporter id and direction are added by PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder.
 * isSupported requires an SSID id and the application id for the record's flow version.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.APPLICATION_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.APPLICATION_NAME;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.WIRELESS_SSID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.WLAN_SSID_ID;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * aggregates on exporterId, direction, wireless ssid, and nbar application
 *
 */
public class PathResolutionSsidApplicationIdKeyMaker implements PathResolutionFlexKeyMaker, SsidKeyExtractorServiceSetter, CombinedApplicationKeyExtractorServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(WIRELESS_SSID)
            .addFieldWithMaxLength(APPLICATION_NAME)
            .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * Either SSID element is enough to make a record supported.
     */
    private static final ImmutableSet<InfoElementId> SSID_IDS = CollectionUtils.toOrderedImmutableSet(WIRELESS_SSID.getId(), WLAN_SSID_ID.getId());
    /**
     * NetFlow v9 forms of the SSID ids, used for any record that is not IPFIX.
     */
    private static final ImmutableSet<InfoElementId> SSID_IDS_V9 = SSID_IDS.stream()
            .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
            .collect(ImmutableCollectors.toImmutableSet());

    /**
     * NetFlow v9 application id, checked in place of APPLICATION_ID for records that are not
     * IPFIX.
     */
    private static final InfoElementId APPLICATION_ID_V9_ID = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, APPLICATION_ID.getId());

    /**
     * These per-instance helpers hold the services given through setServices; makeNew creates new
     * ones, so a copy needs its services set again.
     */
    private final SsidKeyExtractorHelper ssidKeyExtractorHelper = new SsidKeyExtractorHelper();
    private final CombinedApplicationKeyExtractorHelper applicationKeyExtractorHelper = new CombinedApplicationKeyExtractorHelper();


    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        final boolean isIpfix = FlowVersion.IPFIX.equals(flowVersion);

        // Any one SSID element is enough, but the application id must be present.
        return flexDataRecord.hasAnyInfoElementIds(isIpfix ? SSID_IDS : SSID_IDS_V9) &&
                flexDataRecord.hasInfoElementId(isIpfix ? APPLICATION_ID.getId() : APPLICATION_ID_V9_ID);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // No ids are required beyond those that isSupported checks.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        return new PathResolutionSsidApplicationIdKeyMaker();
    }

    @Override
    public void setServices(final OptionsQueryScope optionsQueryScope, final ServerNodeDistributionService serverNodeDistributionService) {
        // Only the SSID helper receives these services; the key extractor tests this helper's
        // hasExtractor before each record.
        ssidKeyExtractorHelper.setServices(optionsQueryScope, serverNodeDistributionService);
    }

    @Override
    public void setServices(CustomApplicationResolver customApplicationResolver, ViptelaDpiApplicationResolver viptelaDpiApplicationResolver, NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver, PortAssignmentsManager portAssignmentsManager, Map<ByteBuffer, String> combinedNbarIdIntToNameMap, ApplicationProjectionFilter applicationProjectionFilter) {
        // Passed to the application helper, whose extractor supplies the application name written
        // into the key.
        applicationKeyExtractorHelper.setServices(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // A fresh builder per call, reused by the returned extractor for every record.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP);

        return dataRecord -> {

            if (ssidKeyExtractorHelper.hasExtractor()) {

                // The SSID is read from the wrapped data record; a null or empty value leaves the
                // builder untouched and yields null, so that path needs no clear.
                final String ssid = ssidKeyExtractorHelper.getExtractor().extract(dataRecord.getDataRecord());
                if (!StringUtils.isNullOrEmptyString(ssid)) {

                    // Application lookup happens only after a usable SSID and outside the try
                    // block, so the catch below handles only builder failures.
                    final DerivedApplication derivedApplication = applicationKeyExtractorHelper.getExtractor().extract(dataRecord);
                    final String applicationName = derivedApplication.getName();

                    try {
                        // Exporter id and direction go in first, then the SSID and the application
                        // name, each added by explicit id.
                        PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
                        dataRecordBuilder.addFieldValue(WIRELESS_SSID.getId(), ssid);
                        dataRecordBuilder.addFieldValue(APPLICATION_NAME.getId(), applicationName);

                        return dataRecordBuilder.build();
                    } catch (final InvalidDataException e) {
                        // On failure the partly filled builder is cleared so its fields do not
                        // carry into the next record's key.
                        LOGGER.error("unable to build dataRecord", e);
                        dataRecordBuilder.clear();
                    }
                }
            } else {
                // Logged once for each record processed, since the check runs inside the
                // extractor.
                LOGGER.warn("SSID extractor not defined. Key extractor will not return any data.");
            }

            return null;
        };
    }
}
