/*
 * Accepts an item whose MAC address lies in any of the filter's MAC ranges. A null MAC defers to
 * matchNoData, and a null item is refused by checkNull first.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;

import java.util.List;

public abstract class AbstractMacAddressValidator<V> implements Validator<V> {
    public abstract List<MacAddressRange> getMacAddressRangeFilterValues();

    public abstract MacAddress getMacAddress(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        ValidationUtils.checkNull(t);

        MacAddress macAddress = getMacAddress(t);

        // Goes through the ranges in order and returns true on the first hit; no hit, or an empty
        // range list, gives false.
        if (macAddress != null) {
            for (MacAddressRange macAddressRange : getMacAddressRangeFilterValues()) {
                // A single-address filter can be written as a range whose start and end are the
                // same address.
                if (macAddressRange.isValueInRange(macAddress)) {
                    return true;
                }
            }

            return false;
        } else {
            return matchNoData();
        }
    }
}
