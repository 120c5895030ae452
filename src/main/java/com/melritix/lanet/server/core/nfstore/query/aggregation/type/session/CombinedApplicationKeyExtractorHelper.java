/*
 * Holds the combined-application extractor for a serializable key maker, starting from the
 * UNKNOWN_APPLICATION extractor until setServices builds the real one. The field is transient and
 * readObject puts the placeholder back after deserialization, so a deserialized copy reports the
 * placeholder until setServices runs again. getExtractor returns whichever extractor is current.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

public final class CombinedApplicationKeyExtractorHelper
        implements CombinedApplicationKeyExtractorServiceSetter, Serializable {

    /**
     * Not serialized, since the extractor wraps live resolver services that must be supplied again
     * in each process.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor =
            FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    @Override
    public void setServices(CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            PortAssignmentsManager portAssignmentsManager,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                            ApplicationProjectionFilter applicationProjectionFilter) {
        // Only four arguments are null-checked; the Viptela resolver and the projection filter
        // reach the extractor factory as given.
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);

        combinedApplicationExtractor =
                FlexDataRecordApplicationExtractors.extractCombinedApplication(
                        customApplicationResolver,
                        viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver,
                        portAssignmentsManager,
                        combinedNbarIdIntToNameMap,
                        applicationProjectionFilter);
    }

    /**
     * Callers should fetch this after setServices; a reference taken earlier keeps pointing at the
     * placeholder.
     */
    public Extractor<FlexDataRecord, DerivedApplication> getExtractor() {
        return combinedApplicationExtractor;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Default deserialization would leave this transient field null, so it is reset to the
        // placeholder to keep getExtractor non-null.
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;
    }
}
