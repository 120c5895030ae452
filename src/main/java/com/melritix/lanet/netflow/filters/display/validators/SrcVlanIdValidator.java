/*
 * Lets the VLAN base validator filter flows by source VLAN, supplying the configured short ranges,
 * the matchNoData flag and each record's source VLAN id.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class SrcVlanIdValidator extends AbstractVlanIdValidator<NFValueObject> {

    private final List<ShortRange> vlanIdRangeFilterValues;
    private final boolean matchNoData;

    public SrcVlanIdValidator(List<ShortRange> vlanIdRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(vlanIdRangeFilterValues);
        // Held by reference, shared with getVlanIdRangeFilterValues.
        this.vlanIdRangeFilterValues = vlanIdRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<ShortRange> getVlanIdRangeFilterValues() {
        return vlanIdRangeFilterValues;
    }

    @Override
    public Short getVlanId(NFValueObject valueObject) {
        ValidationUtils.checkNull(valueObject);
        Short vlan = valueObject.getSourceVlan();
        // Both branches yield the record's value, so a missing VLAN comes back as null.
        return vlan != null ? vlan : null;
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
