/*
 * Adapts the port-number base validator to source ports: it holds the configured unsigned-short
 * port ranges and the matchNoData flag, and reads the source port from each record.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class SourcePortValidator extends AbstractPortNumberValidator<NFValueObject> {

    private final List<UnsignedShortRange> portRangeFilterValues;
    private final boolean matchNoData;

    public SourcePortValidator(List<UnsignedShortRange> portRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(portRangeFilterValues);
        // Stored by reference, not copied, so the caller must not change the list after handing it
        // over.
        this.portRangeFilterValues = portRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<UnsignedShortRange> getPortRangeFilterValues() {
        return portRangeFilterValues;
    }

    @Override
    public Integer getPortNumber(NFValueObject valueObject) {
        // A null port is passed on unchanged.
        return valueObject.getSourcePort();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
