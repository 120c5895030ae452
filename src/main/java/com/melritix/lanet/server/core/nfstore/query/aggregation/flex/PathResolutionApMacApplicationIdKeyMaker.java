/*
 * Builds aggregation keys that group flow records by exporter path, wireless access point MAC and
 * derived application name. isSupported checks a record for AP MAC and application id fields,
 * using IPFIX or NetFlow v9 element ids according to the record's flow version. setServices must
 * pass the resolvers to the application helper before the extractor lambdas derive names through
 * it. Each extractor owns one DataRecordBuilder laid out by KEY_TEMPLATE, reuses it for every
 * record it is given, and returns null for records it cannot key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionApMacApplicationIdKeyMaker implements PathResolutionFlexKeyMaker, CombinedApplicationKeyExtractorServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key field order is exporter id, direction, AP MAC, application name. Every key built here
     * follows this layout.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
            .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
            .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build();

    /**
     * Computed once from KEY_TEMPLATE's fields and paired with that template whenever
     * getKeyExtractor creates its builder.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(
            SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * NetFlow v9 ids of the AP MAC and application id elements, resolved once so isSupported does
     * no lookup per record when a record is not IPFIX.
     */
    private static final InfoElementId WIRELESS_AP_MAC_ADDRESS_V9_ID = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9,
            SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId());

    private static final InfoElementId APPLICATION_ID_V9_ID = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_ID.getId());

    /**
     * Each instance, including one from makeNew, gets its own helper, and that helper has no
     * services until setServices is called.
     */
    private final CombinedApplicationKeyExtractorHelper applicationKeyExtractorHelper = new CombinedApplicationKeyExtractorHelper();

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);
        // Any flow version other than IPFIX is checked against the v9 ids. Both fields must be
        // present, so a record with an AP MAC but no application id is not supported.
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = FlowVersion.IPFIX.equals(flowVersion);
        return flexDataRecord.hasInfoElementId(isIpfix ? SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId() : WIRELESS_AP_MAC_ADDRESS_V9_ID) &&
               flexDataRecord.hasInfoElementId(isIpfix ? SnmpInfoElements.APPLICATION_ID.getId() : APPLICATION_ID_V9_ID);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // No ids are declared as required; the presence test for this key maker is done in
        // isSupported instead.
        return CollectionUtils.<InfoElementId>emptyImmutableSet();
    }

    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        // The copy starts with a fresh helper, so services set on this instance do not carry over
        // and must be set again.
        return new PathResolutionApMacApplicationIdKeyMaker();
    }

    @Override
    public void setServices(CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            PortAssignmentsManager portAssignmentsManager,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            ApplicationProjectionFilter applicationProjectionFilter) {
        this.applicationKeyExtractorHelper.setServices(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
            // Created once per extractor and shared by every call of the returned lambda, so
            // records pass through the same builder one after another.
            final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP);

        return dataRecord -> {

            // A record without an AP MAC yields a null key, and its application is never derived.
            final MacAddress wirelessApMac = DataRecordExtractors.WIRELESS_AP_MAC.extract(dataRecord.getDataRecord());

            if (wirelessApMac != null) {
                // The application is derived from the whole flex record by the helper's extractor,
                // using the services passed to setServices.
                DerivedApplication derivedApplication = applicationKeyExtractorHelper.getExtractor().extract(dataRecord);
                final String applicationName = derivedApplication.getName();

                try {
                    // Path fields are written by
                    // PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder first. The AP MAC and
                    // application name are then added under their IPFIX ids to complete
                    // KEY_TEMPLATE's layout.
                    PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

                    dataRecordBuilder.addFieldValue(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId(), wirelessApMac);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                    return dataRecordBuilder.build();
                }
                catch (InvalidDataException exception) {
                    LOGGER.error("unable to build dataRecord", exception);
                    // Clearing drops any fields already written, so the next record through this
                    // extractor starts from an empty builder. The failed record yields a null key.
                    dataRecordBuilder.clear();
                    return null;
                }
            }
            else
                return null;
        };
    }
}
