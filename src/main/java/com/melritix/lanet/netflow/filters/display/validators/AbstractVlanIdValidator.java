/*
 * Accepts an item whose Short VLAN ID falls in any of the filter's ShortRange entries. A missing
 * VLAN ID is decided by matchNoData, and a null item is refused by checkNull.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;

import java.util.List;

public abstract class AbstractVlanIdValidator<V> implements Validator<V> {
    public abstract List<ShortRange> getVlanIdRangeFilterValues();

    public abstract Short getVlanId(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        ValidationUtils.checkNull(t);

        Short vlanId = getVlanId(t);

        // Example: VLAN 20 against the ranges [1-10] and [15-30] misses the first, hits the
        // second, and returns true; an empty list gives false.
        if (vlanId != null) {
            for (ShortRange vlanIdRange : getVlanIdRangeFilterValues()) {
                if (vlanIdRange.isValueInRange(vlanId)) {
                    return true;
                }
            }

            return false;
        } else {
            return matchNoData();
        }
    }
}
