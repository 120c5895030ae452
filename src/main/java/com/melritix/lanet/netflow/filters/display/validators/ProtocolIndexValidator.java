/*
 * Matches flow records whose protocol index equals one fixed int. That value, the record's
 * protocol index and the no-data flag go to AbstractIntExactMatchValidator.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.lanet.netflow.filters.display.NFValueObject;

public class ProtocolIndexValidator extends AbstractIntExactMatchValidator<NFValueObject> {

    private final int protocolIndexFilterValue;

    private final boolean matchNoData;

    public ProtocolIndexValidator(int protocolIndexFilterValue, boolean matchNoData) {
        this.protocolIndexFilterValue = protocolIndexFilterValue;
        this.matchNoData = matchNoData;
    }

    @Override
    public int getIntMatchValue() {
        return protocolIndexFilterValue;
    }

    @Override
    public Integer getIntValue(NFValueObject valueObject) {
        // An Integer is returned, so a record lacking a protocol index yields null.
        return valueObject.getProtocolIndex();
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }

}
