/*
 * Builds aggregation keys that pair a wireless access point's MAC address with an application name
 * for flex flow records. isSupported accepts a record only when it carries both the AP MAC and the
 * application id elements, checked by IPFIX id or by the NetFlow v9 equivalent depending on the
 * record's template version. setServices passes the resolvers to a helper whose extractor derives
 * the application. getKeyExtractor then returns a function that reads the MAC, derives the name
 * and writes both into a two-field IPFIX key record.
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
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexApMacApplicationIdKeyMaker implements FlexKeyMaker, CombinedApplicationKeyExtractorServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The key layout is fixed as AP MAC first and application name second, and it is always built
     * as IPFIX whatever version the input record uses.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * Built once from the key template and shared by every builder that getKeyExtractor creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Records that are not IPFIX name the same elements under NetFlow v9 ids, so isSupported looks
     * up these ids instead.
     */
    private final static InfoElementId WIRELESS_AP_MAC_ADDRESS_V9_ID = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId());
    private final static InfoElementId APPLICATION_ID_V9_ID = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_ID.getId());

    /**
     * Each instance owns its helper, so a copy from makeNew starts without services and needs its
     * own setServices call.
     */
    private final CombinedApplicationKeyExtractorHelper applicationKeyExtractorHelper = new CombinedApplicationKeyExtractorHelper();

    public FlexApMacApplicationIdKeyMaker() {

    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Nothing is demanded up front; isSupported does the per-record element check instead.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);

        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = FlowVersion.IPFIX.equals(flowVersion);

        // The application id must be present even though the key stores a derived name. For
        // example, a v9 record with an AP MAC but no v9 application id is rejected.
        return flexDataRecord.hasInfoElementId(isIpfix ? SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId() : WIRELESS_AP_MAC_ADDRESS_V9_ID) &&
                flexDataRecord.hasInfoElementId(isIpfix ? SnmpInfoElements.APPLICATION_ID.getId() : APPLICATION_ID_V9_ID);
    }

    @Override
    public FlexKeyMaker makeNew() {
        return new FlexApMacApplicationIdKeyMaker();
    }

    @Override
    public void setServices(CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            PortAssignmentsManager portAssignmentsManager,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            ApplicationProjectionFilter applicationProjectionFilter) {

        applicationKeyExtractorHelper.setServices(customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                portAssignmentsManager,
                combinedNbarIdIntToNameMap,
                applicationProjectionFilter);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The builder is created once per getKeyExtractor call and captured by the lambda, so
        // every record that the returned function handles reuses it.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);
        return (dataRecord) -> {

            // The MAC is read from the wrapped data record. A record without one gets no key and
            // falls through to the null return.
            MacAddress wirelessApMac = DataRecordExtractors.WIRELESS_AP_MAC.extract(dataRecord.getDataRecord());
            if (wirelessApMac != null) {
                final DerivedApplication derivedApplication = applicationKeyExtractorHelper.getExtractor().extract(dataRecord);
                final String applicationName = derivedApplication.getName();

                try {

                    dataRecordBuilder.addFieldValue(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId(), wirelessApMac);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
                    return dataRecordBuilder.build();
                } catch (InvalidDataException e) {
                    LOGGER.error("unable to build dataRecord", e);
                    // Clearing drops any field already added before the failure, so the next
                    // record starts from an empty builder.
                    dataRecordBuilder.clear();
                }
            }

            // Null means "no key" both for records without an AP MAC and for failed builds.
            return null;
        };
    }

}
