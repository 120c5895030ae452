/*
 * Builds grouping keys for service-provider aggregation by reducing each flex record to a
 * one-field key record holding the service provider resolved for it. Resolution needs an interface
 * lookup and user-defined entity properties, which setServices wires into an extractor stored on
 * the instance. setServices must therefore run before the lambda from getKeyExtractor is applied.
 * makeNew returns a fresh instance with no extractor, so each new instance needs its own
 * setServices call.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMapLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexLiveActionServiceProviderKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * This is null until setServices runs; because it is transient, Java serialization skips it
     * and it comes back null after deserialization.
     */
    private transient Extractor<DataRecord, String> serviceProviderExtractor;

    @Override
    public FlexLiveActionServiceProviderKeyMaker makeNew() {
        return new FlexLiveActionServiceProviderKeyMaker();
    }

    public void setServices(final UserDefinedEntityProperties userDefinedEntityProperties,
                            final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
        // The device-to-interface map is wrapped in an InterfaceInfoMapLookup; calling this again
        // replaces the previous extractor.
        serviceProviderExtractor = DataRecordExtractors.extractServiceProvider(new InterfaceInfoMapLookup(deviceToInterfaceInfoMap),
                userDefinedEntityProperties);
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
        // No ids are required, so no record is excluded for lacking fields, and isSupported
        // likewise accepts every record.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return flexDataRecord -> {
            try {
                // Unlike the host key makers, a null result is not filtered out here; it is passed
                // to the builder as the field value.
                final String serviceProvider = serviceProviderExtractor.extract(flexDataRecord.getDataRecord());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), serviceProvider);
                return dataRecordBuilder.build();
            } catch (final InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Drops any partly added field so the shared builder is empty for the next record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
