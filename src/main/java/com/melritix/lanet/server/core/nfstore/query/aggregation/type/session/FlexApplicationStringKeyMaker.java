/*
 * Builds aggregation keys made of a single application-name field derived from each flex data
 * record. Each call to getKeyExtractor creates one DataRecordBuilder, and the returned lambda
 * reuses it for every record. For each record the lambda asks the combined application extractor
 * for the derived application and writes its name into the one-field IPFIX key template. Until
 * setServices runs, the extractor field holds
 * FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION. setServices replaces it with an
 * extractor built from the given resolvers, the name map and an optional projection filter.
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
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexApplicationStringKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Key template with exactly one field, the application name, sized to that element's maximum
     * length.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build();
    /**
     * Id-to-element lookup for the key template, given to every DataRecordBuilder this class
     * creates.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Starts as the UNKNOWN_APPLICATION extractor and is replaced only by setServices.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor =
            FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;


    @Override
    public FlexApplicationStringKeyMaker makeNew() {
        return new FlexApplicationStringKeyMaker();
    }

    public void setServices(CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            PortAssignmentsManager portAssignmentsManager,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            ApplicationProjectionFilter applicationProjectionFilter) {
        // Four arguments are null-checked; the Viptela resolver and the projection filter are not
        // checked, and the shorter overload passes a null filter.
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
    }

    /**
     * Convenience overload that delegates with no projection filter (null).
     */
    public void setServices(CustomApplicationResolver customApplicationResolver, ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationManager,
                            PortAssignmentsManager portAssignmentsManager,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
        this.setServices(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationManager,
                portAssignmentsManager, combinedNbarIdIntToNameMap, null);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Every record is accepted and no ids are required, since the key is computed by the extractor
     * rather than read from particular fields.
     */
    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, shared by every invocation of the returned lambda.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            try {
                String applicationName = getDerivedApplication(dataRecord).getName();
                // The value goes into the template's only field, the application name.
                dataRecordBuilder.addFieldValue(applicationName);

                return dataRecordBuilder.build();
            }
            catch (InvalidDataException ex) {
                // The failure is logged, and the builder is cleared so a partly filled field does
                // not carry over into the next record's key; null means no key for this record.
                LOGGER.error("", ex);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Exposes the full DerivedApplication, not only the name the key uses, through the same
     * extractor the key path calls.
     */
    public DerivedApplication getDerivedApplication(FlexDataRecord dataRecord) {
        return combinedApplicationExtractor.extract(dataRecord);
    }

}
