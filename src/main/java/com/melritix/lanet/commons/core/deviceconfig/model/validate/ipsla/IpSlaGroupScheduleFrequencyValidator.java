/*
 * Validates a group schedule's single frequency against the injected range validator. An empty
 * frequency passes, and so does any schedule using a frequency range, which the frequency range
 * validator checks instead. Otherwise the string must parse as an int within range.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

public class IpSlaGroupScheduleFrequencyValidator implements Validator<IpSlaGroupSchedule> {

    private final RangeValidator<Integer> rangeValidator;

    public IpSlaGroupScheduleFrequencyValidator(final RangeValidator<Integer> rangeValidator) {
        ValidationUtils.checkNull(rangeValidator);

        this.rangeValidator = rangeValidator;
    }

    @Override
    public boolean validate(final IpSlaGroupSchedule groupSchedule) {
        // The frequency is read before the range test, so getFrequency is called even for range
        // schedules.
        final String frequency = groupSchedule.getFrequency();

        // Frequency range has its own validator
        if (frequency.isEmpty() || groupSchedule.isFrequencyRange()) {
            return true;
        }

        Integer frequencyInteger;
        try {
            // Non-numeric text makes Integer.valueOf throw, and the catch turns that into false.
            frequencyInteger = Integer.valueOf(frequency);
            return rangeValidator.validate(frequencyInteger);
        } catch (final NumberFormatException nfe) {
            return false;
        }
    }
}
