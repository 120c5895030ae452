package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

/**
 * Injects a value for an unsupported InfoElementId and provides a {@code InfoElementId}
 * to get required supplemental data.
 */
public interface FlexFieldInjector {

    /**
     * The value injected for the given entry.
     *
     * @param flexDataEntry FlexDataEntry from which this value is injected
     * @return value of given flex field
     */
    Object getJsonValueAt(FlexDataEntry flexDataEntry);

    /**
     * The supplemental data infoElementId which is required for value injection
     *
     * @return the infoElementId
     */
    InfoElementId getSupplementalDataInfoElementId();

}
