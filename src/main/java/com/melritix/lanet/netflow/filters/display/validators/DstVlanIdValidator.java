/*
 * Supplies the destination-VLAN side of a VLAN range check on flow records. It hands
 * AbstractVlanIdValidator, which holds the matching logic, three things: the configured VLAN
 * ranges, the record's destination VLAN and the no-data flag.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class DstVlanIdValidator extends AbstractVlanIdValidator<NFValueObject> {

    private final List<ShortRange> vlanIdRangeFilterValues;

    private final boolean matchNoData;

    public DstVlanIdValidator(List<ShortRange> vlanIdRangeFilterValues, boolean matchNoData) {
        // A null range list is refused at construction, and the list is kept by reference rather
        // than copied.
        ValidationUtils.checkNull(vlanIdRangeFilterValues);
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

        // A record with no destination VLAN yields null here rather than a number.
        Short vlan = valueObject.getDestinationVlan();
        
        return (vlan != null) ? vlan.shortValue() : null;
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }


}
