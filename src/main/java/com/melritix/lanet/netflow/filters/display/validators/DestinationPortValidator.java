package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

/**
 * Validator for destination port values within the NFStore Filter framework.
 */
public class DestinationPortValidator extends AbstractPortNumberValidator<NFValueObject> {
    /**
     * The list is kept by reference, not copied. Later changes by the caller change which ports
     * match.
     */
    private final List<UnsignedShortRange> portRangeFilterValues;
    private final boolean matchNoData;

    /**
     * Constructs validator from the specified filter values.
     * @param portRangeFilterValues The port range filter values.
     * @throws NullPointerException If <code>portRangeFilterValues</code> is null.
     */
    public DestinationPortValidator(List<UnsignedShortRange> portRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(portRangeFilterValues);
        this.portRangeFilterValues = portRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<UnsignedShortRange> getPortRangeFilterValues() {
        return this.portRangeFilterValues;
    }

    @Override
    public Integer getPortNumber(NFValueObject valueObject) {
        // The value object itself is not null-checked here. A null port is passed on as no data,
        // and matchNoData covers that case.
        return valueObject.getDestinationPort();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }

}
