/*
 * Supplies the pieces a range-match base class needs to filter flow records by source ASN: the
 * configured unsigned-int ranges, the record's source ASN as a Long, and the matchNoData flag
 * given at construction.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class SourceAsnValidator extends AbstractValueRangeMatchValidator<NFValueObject, UnsignedIntRange, Long> {

    private final List<UnsignedIntRange> asnRangeFilterValues;
    private final boolean matchNoData;

    public SourceAsnValidator(List<UnsignedIntRange> asnRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(asnRangeFilterValues);
        // The caller's list is stored by reference, so later changes to it show through
        // getValueRangeMatchValues.
        this.asnRangeFilterValues = asnRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<UnsignedIntRange> getValueRangeMatchValues() {
        return asnRangeFilterValues;
    }

    @Override
    public Long getValue(NFValueObject valueObject) {
        // The boxed value is passed on as is, null included.
        return valueObject.getSourceAsn();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
