/*
 * Checks an IP SLA schedule's age-out string. An empty value passes. Otherwise the string is
 * parsed as a decimal int and the injected range validator decides, and text that does not parse
 * returns false instead of throwing.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaSchedule;

/**
 * An empty age-out is valid, otherwise it must be a number accepted by the range validator.
 */
public class IpSlaGroupScheduleAgeOutValidator implements Validator<IpSlaSchedule> {

    private final RangeValidator<Integer> rangeValidator;

    public IpSlaGroupScheduleAgeOutValidator(final RangeValidator<Integer> rangeValidator) {
        ValidationUtils.checkNull(rangeValidator);

        this.rangeValidator = rangeValidator;
    }

    @Override
    public boolean validate(final IpSlaSchedule schedule) {
        final String ageOut = schedule.getAgeOut();
        if (ageOut.isEmpty()) {
            return true;
        }

        Integer ageOutInteger;
        try {
            // Integer.valueOf accepts a leading sign, so "-5" parses and is left to the range
            // check, while "5s" or " 5" throws NumberFormatException.
            ageOutInteger = Integer.valueOf(ageOut);
            return rangeValidator.validate(ageOutInteger);
        } catch (final NumberFormatException nfe) {
            return false;
        }

    }
}
