/*
 * Matches flow records whose input interface index equals one fixed int. That value, the record's
 * index and the no-data flag go to AbstractIntExactMatchValidator.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.lanet.netflow.filters.display.NFValueObject;

public class InputIfIndexValidator extends AbstractIntExactMatchValidator<NFValueObject> {

    private final int inputIfFilterValue;

    private final boolean matchNoData;

    public InputIfIndexValidator(int inputIfFilterValue, boolean matchNoData) {
        this.inputIfFilterValue = inputIfFilterValue;
        this.matchNoData = matchNoData;
    }

    @Override
    public int getIntMatchValue() {
        return inputIfFilterValue;
    }

    @Override
    public Integer getIntValue(NFValueObject valueObject) {
        // An Integer is returned, so a record without an input index yields null.
        return valueObject.getInputIfIndex();
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }
}
