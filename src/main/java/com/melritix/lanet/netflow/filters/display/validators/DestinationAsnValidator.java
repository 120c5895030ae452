package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

/**
 * Validates destination ASN value object field values against a range of unsigned 32-bit int (long) value ranges using inclusive comparisons.
 */
public class DestinationAsnValidator extends AbstractValueRangeMatchValidator<NFValueObject, UnsignedIntRange, Long> {
    /**
     * The list is kept by reference, not copied. Later changes to it by the caller change which
     * ASNs match.
     */
    private final List<UnsignedIntRange> asnRangeFilterValues;
    private final boolean matchNoData;

    /**
     * Constructs validator from the unsigned int range filter values.
     * @param asnRangeFilterValues The unsigned integer range filter values which must not be null.
     * @throws NullPointerException If <code>asnRangeFilterValues</code> is null.
     */
    public DestinationAsnValidator(List<UnsignedIntRange> asnRangeFilterValues, boolean matchNoData) {
        // This rejects a null list. An empty list is accepted as given.
        ValidationUtils.checkNull(asnRangeFilterValues);
        this.asnRangeFilterValues = asnRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<UnsignedIntRange> getValueRangeMatchValues() {
        return this.asnRangeFilterValues;
    }

    @Override
    public Long getValue(NFValueObject valueObject) {
        ValidationUtils.checkNull(valueObject);
        // A null ASN means the record has no destination ASN data. The matchNoData flag is exposed
        // for that case.
        return valueObject.getDestinationAsn();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }

}
