/*
 * Builds three-field aggregation keys from the wireless client MAC address, the wireless client IP
 * address and an application name. setServices passes the resolvers to a
 * CombinedApplicationKeyExtractorHelper, and that helper's extractor supplies the name for each
 * record. isSupported requires the MAC plus an IP source, and picks IPFIX or v9 ids from the
 * template version. makeNew returns this instance, so the helper and the services set on it are
 * shared by every caller of makeNew.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorHelper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It exports the Wireless Client MacAddress, the Wireless Client IpAddress and the application name.
 */
public class FlexWirelessClientApplicationKeyMaker implements FlexKeyMaker, CombinedApplicationKeyExtractorServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The extractor adds values in this field order: MAC, then IP, then application name.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS)
        .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_CLIENT_IP_ADDRESS)
        .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build();

    /**
     * Id-to-element map for the key template, passed to the builder created in getKeyExtractor.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(
        SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Configured only through setServices. Because makeNew returns this, every user of this key
     * maker sees the same helper.
     */
    private final CombinedApplicationKeyExtractorHelper applicationKeyExtractorHelper = new CombinedApplicationKeyExtractorHelper();

    /**
     * Forwards all resolvers unchanged to the helper, whose extractor provides the application
     * name of each key.
     */
    @Override
    public void setServices(final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            final PortAssignmentsManager portAssignmentsManager,
                            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            final ApplicationProjectionFilter applicationProjectionFilter) {
        applicationKeyExtractorHelper.setServices(customApplicationResolver, viptelaDpiApplicationResolver,
            dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap,
            applicationProjectionFilter);
    }

    @Override
    public FlexWirelessClientApplicationKeyMaker makeNew() {
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        if (flowVersion == FlowVersion.IPFIX) {
            // A record qualifies when it has the MAC address and either both IPv4 source and
            // destination or the wireless client IP field. For example, a record with the MAC and
            // IPV4_SRC_ADDR, but neither IPV4_DST_ADDR nor the wireless client IP, is rejected.
            return flexDataRecord.hasInfoElementId(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId()) &&
                (flexDataRecord.hasInfoElementIds(Arrays.asList(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.IPV4_DST_ADDR.getId())) ||
                    flexDataRecord.hasInfoElementId(SnmpInfoElements.WIRELESS_CLIENT_IP_ADDRESS.getId()));
        }
        // Every version other than IPFIX falls through to the same test using v9 numbering.
        return flexDataRecord.hasInfoElementId(SnmpInfoElementsV9.WIRELESS_CLIENT_MAC_ADDRESS.getId()) &&
            (flexDataRecord.hasInfoElementIds(Arrays.asList(SnmpInfoElementsV9.IPV4_SRC_ADDR.getId(), SnmpInfoElementsV9.IPV4_DST_ADDR.getId())) ||
                flexDataRecord.hasInfoElementId(SnmpInfoElementsV9.WIRELESS_CLIENT_IP_ADDRESS.getId()));
    }

    /**
     * Returns no ids; the presence checks for this key maker are made in isSupported.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The lambda reuses this one builder for every record it keys.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);
        return dataRecord -> {
            try {
                final DataRecord record = dataRecord.getDataRecord();
                // Values are added without ids, in the same order as the template fields.
                dataRecordBuilder.addFieldValue(DataRecordExtractors.WIRELESS_CLIENT_MAC.extract(record));
                dataRecordBuilder.addFieldValue(DataRecordExtractors.WIRELESS_CLIENT_IP.extract(record));
                // The name relies on what the helper's extractor returns. Only InvalidDataException
                // is caught below.
                dataRecordBuilder.addFieldValue(applicationKeyExtractorHelper.getExtractor().extract(dataRecord).getName());
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // Clearing drops whatever fields this record had already added, so they do not
                // reach the next key built by the shared builder.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
