/*
 * Limits flow records by rate to a single range built from a resolved flow-size filter. The
 * constructor checks the filter type and rounds the filter's bounds into an UnsignedIntRange.
 * AbstractValueRangeMatchValidator then reads that range, the record's rate and the no-data flag.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowSizeFilter;

import java.util.ArrayList;
import java.util.List;

public class FlowSizeRateValidator extends AbstractValueRangeMatchValidator<NFValueObject, UnsignedIntRange, Long> {

    private final List<UnsignedIntRange> flowSizeFilterRange = new ArrayList<>();
    private final boolean matchNoData;

    public FlowSizeRateValidator(ResolvedFlowSizeFilter flowSizeFilter, boolean matchNoData) {
        ValidationUtils.checkNull(flowSizeFilter);
        // Any flow-size type other than RATE is refused with IllegalArgumentException.
        if (!flowSizeFilter.getFlowSizeType().equals(FlowSizeFilter.FlowSizeType.RATE)) {
            throw new IllegalArgumentException("flowSizeFilter is not set for byte count matching");
        }
        // Fractional rate bounds lose their fraction by rounding, with halves going up; a minimum
        // of 0.5 becomes 1 and a maximum of 250.7 becomes 251.
        UnsignedIntRange flowSizeSettings = new UnsignedIntRange(Long.valueOf(Math.round(flowSizeFilter.getMinSize())), Long.valueOf(Math.round(flowSizeFilter.getMaxSize())));
        flowSizeFilterRange.add(flowSizeSettings);
        this.matchNoData = matchNoData;
    }

    @Override
    public List<UnsignedIntRange> getValueRangeMatchValues() {
        return flowSizeFilterRange;
    }

    @Override
    public Long getValue(NFValueObject valueObject) {
        return valueObject.getRate();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
