/*
 * Accepts a flow record when its IPv6 flow label lies in any of the configured integer ranges.
 * When the record has no label, the no-data flag decides instead.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.IntegerRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class Ipv6FlowLabelValidator implements Validator<NFValueObject> {

    private final List<IntegerRange> ipv6FlowLabelRangeFilterValues;

    private final boolean matchNoData;

    public Ipv6FlowLabelValidator(List<IntegerRange> ipv6FlowLabelRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(ipv6FlowLabelRangeFilterValues);
        this.ipv6FlowLabelRangeFilterValues = ipv6FlowLabelRangeFilterValues;
        this.matchNoData = matchNoData;
    }


    @Override
    public boolean validate(NFValueObject t) {
        ValidationUtils.checkNull(t);

        Integer ipv6FlowLabel = t.getIpv6FlowLabel();
        if (ipv6FlowLabel != null) {
            // The first range containing the label ends the search. With ranges 0-10 and 20-30,
            // label 25 matches the second range, while label 15 matches neither and gives false;
            // an empty range list also gives false.
            for(IntegerRange ipv6FlowLabelRange : ipv6FlowLabelRangeFilterValues) {
                if(ipv6FlowLabelRange.isValueInRange(ipv6FlowLabel)) {
                    return true;
                }
            }
            return false;
        }

        return this.matchNoData;

    }

}
