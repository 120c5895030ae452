package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

/**
 * Validator for MAC address value objects within the NFStore Filter framework.
 */
public class DstMacAddressValidator extends AbstractMacAddressValidator<NFValueObject> {
    private final List<MacAddressRange> macAddressRangeFilterValues;
    private final boolean matchNoData;

    /**
     * Constructs a validator from the list of MAC address ranges.
     * @param macAddressRangeFilterValues The set of MAC address ranges.
     * @throws NullPointerException If <code>macAddressRangeFilterValues</code> is null.
     */
    public DstMacAddressValidator(List<MacAddressRange> macAddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(macAddressRangeFilterValues);
        // The list is kept by reference, not copied. Later changes by the caller change which MAC
        // addresses match.
        this.macAddressRangeFilterValues = macAddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<MacAddressRange> getMacAddressRangeFilterValues() {
        return this.macAddressRangeFilterValues;
    }

    @Override
    public MacAddress getMacAddress(NFValueObject valueObject) {
        // Unlike most siblings, this rejects a null value object before reading from it.
        ValidationUtils.checkNull(valueObject);
        Long macAddressLong = valueObject.getDestinationMac();
        // The value object holds the MAC as a long, and it is wrapped only when present. A null
        // long yields a null MacAddress, which counts as no data.
        return macAddressLong != null ? new MacAddress(macAddressLong.longValue()) : null;
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }

}
