/*
 * Supplies an extra value for one fixed info element id by running an extractor over each data
 * entry. Both the id and the extractor are given at construction.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class SupplementalDataInjector implements FlexFieldInjector {

    private final InfoElementId supplementalDataInfoElementId;
    private final Extractor<FlexDataEntry, ?> valueExtractor;

    public SupplementalDataInjector(InfoElementId supplementalDataInfoElementId, Extractor<FlexDataEntry, ?> valueExtractor) {
        ValidationUtils.checkNull(supplementalDataInfoElementId);
        ValidationUtils.checkNull(valueExtractor);
        this.supplementalDataInfoElementId = supplementalDataInfoElementId;
        this.valueExtractor = valueExtractor;
    }

    @Override
    public Object getJsonValueAt(FlexDataEntry dataEntry) {
        // The value is computed afresh on every call with nothing cached, and the extractor's
        // result, including null, is returned as is.
        return valueExtractor.extract(dataEntry);
    }

    @Override
    public InfoElementId getSupplementalDataInfoElementId() {
        return supplementalDataInfoElementId;
    }
}
