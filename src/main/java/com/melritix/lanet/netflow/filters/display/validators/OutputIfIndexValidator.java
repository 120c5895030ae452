/*
 * Matches flow records whose output interface index equals one fixed int. That value, the record's
 * index and the no-data flag go to AbstractIntExactMatchValidator.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.lanet.netflow.filters.display.NFValueObject;

public class OutputIfIndexValidator extends AbstractIntExactMatchValidator<NFValueObject> {

    private final int outputIfFilterValue;

    private final boolean matchNoData;

    public OutputIfIndexValidator(int outputIfFilterValue, boolean matchNoData) {
        this.outputIfFilterValue = outputIfFilterValue;
        this.matchNoData = matchNoData;
    }

    @Override
    public int getIntMatchValue() {
        return outputIfFilterValue;
    }

    @Override
    public Integer getIntValue(NFValueObject valueObject) {
        // An Integer is returned, so a record without an output index yields null.
        return valueObject.getOutputIfIndex();
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }



}
