package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

import java.io.Serializable;

/**
 * Factory that creates the wrapper responsible for converting the FlexDataRecord in a generic NFValueObject
 * that can be read by the filter system.
 */
public interface NFServerValueObjectWrapperFactory extends Serializable {

    /**
     * Wraps one record for the filter system; the implementation below rejects a null record.
     */
    NFValueObject getFlowValueObjectWrapper(FlexDataRecord valueObject);
}
