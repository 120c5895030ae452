/*
 * Validates the frequency range of an IP SLA group schedule, and a schedule that does not use a
 * range passes without further checks. Both bounds must be non-empty, parse as ints and each pass
 * the shared range validator. The lower bound must also be strictly below the upper one.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

public class IpSlaGroupScheduleFrequencyRangeValidator implements Validator<IpSlaGroupSchedule> {

    private final RangeValidator<Integer> rangeValidator;

    public IpSlaGroupScheduleFrequencyRangeValidator(final RangeValidator<Integer> rangeValidator) {
        ValidationUtils.checkNull(rangeValidator);

        this.rangeValidator = rangeValidator;
    }

    @Override
    public boolean validate(final IpSlaGroupSchedule groupSchedule) {
        if (!groupSchedule.isFrequencyRange()) {
            return true;
        }

        final Pair<String, String> range = groupSchedule.getFrequencyRange();
        final String fromFrequency = range.getFirst();
        final String toFrequency = range.getSecond();

        // A half-filled range is invalid, whereas the single-frequency validator accepts an empty
        // value.
        if (fromFrequency.isEmpty() || toFrequency.isEmpty()) {
            return false;
        }

        // These zeros are overwritten before the comparison, because any parse or range failure
        // returns early.
        Integer toFrequencyInteger = 0;
        Integer fromFrequencyInteger = 0;
        try {
            // The upper bound is parsed and range-checked before the lower one, and the first
            // failure ends the method with false.
            toFrequencyInteger = Integer.valueOf(toFrequency);
            if (!rangeValidator.validate(toFrequencyInteger)) {
                return false;
            }
            fromFrequencyInteger = Integer.valueOf(fromFrequency);
            if (!rangeValidator.validate(fromFrequencyInteger)) {
                return false;
            }
        } catch (final NumberFormatException nfe) {
            return false;
        }

        // The comparison is strict: a range of 30 to 60 passes, but 60 to 60 is rejected.
        if (fromFrequencyInteger < toFrequencyInteger) {
            return true;
        }
        return false;
    }
}
