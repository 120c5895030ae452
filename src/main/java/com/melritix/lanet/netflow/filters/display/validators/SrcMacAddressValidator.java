/*
 * Lets the MAC base validator filter flows by source MAC: it keeps the configured MAC ranges and
 * matchNoData flag, and turns the record's numeric source MAC into a MacAddress for comparison.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class SrcMacAddressValidator extends AbstractMacAddressValidator<NFValueObject> {

    private final List<MacAddressRange> macAddressRangeFilterValues;
    private final boolean matchNoData;

    public SrcMacAddressValidator(List<MacAddressRange> macAddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(macAddressRangeFilterValues);
        // Held by reference, shared with getMacAddressRangeFilterValues.
        this.macAddressRangeFilterValues = macAddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<MacAddressRange> getMacAddressRangeFilterValues() {
        return macAddressRangeFilterValues;
    }

    @Override
    public MacAddress getMacAddress(NFValueObject valueObject) {
        ValidationUtils.checkNull(valueObject);
        Long macAddressLong = valueObject.getSourceMac();
        // The record keeps the MAC as a boxed long; it is unboxed and wrapped only when present,
        // so a missing MAC gives null rather than an unboxing failure.
        return macAddressLong != null ? new MacAddress(macAddressLong.longValue()) : null;
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
