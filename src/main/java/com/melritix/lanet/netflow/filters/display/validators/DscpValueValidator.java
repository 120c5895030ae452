package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.lanet.netflow.filters.display.NFValueObject;

import net.jcip.annotations.Immutable;

/**
 * Validator for DSCP values within the NFStore Filter framework.
 */
@Immutable
public class DscpValueValidator extends AbstractIntExactMatchValidator<NFValueObject> {
    private final int dscpFilterValue;
    private final boolean matchNoData;

    /**
     * Constructor. Constructs validator from the DSCP filter value.
     * @param dscpFilterValue The DSCP filter value.
     * @param matchNoData If {@code true}, then a {@code null} value returned from {@link #getIntValue(NFValueObject)} indicating no data will be considered a match.
     */
    public DscpValueValidator(int dscpFilterValue, boolean matchNoData) {
        // The filter value is an int, so it cannot be null. A missing record value is decided by
        // matchNoData.
        this.dscpFilterValue = dscpFilterValue;
        this.matchNoData = matchNoData;
    }

    @Override
    public int getIntMatchValue() {
        return this.dscpFilterValue;
    }

    @Override
    public Integer getIntValue(NFValueObject valueObject) {
        // Passed through unchanged with no sentinel mapping, unlike direction. Only a null counts
        // as no data.
        return valueObject.getDscpValue();
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }

}
