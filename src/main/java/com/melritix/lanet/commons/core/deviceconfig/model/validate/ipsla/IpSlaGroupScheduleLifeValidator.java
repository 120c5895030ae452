/*
 * Validates an IP SLA schedule's life value. An empty value or the forever setting passes, and
 * anything else must parse as an int accepted by the injected range validator.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaSchedule;

public class IpSlaGroupScheduleLifeValidator implements Validator<IpSlaSchedule> {

    private final RangeValidator<Integer> rangeValidator;

    public IpSlaGroupScheduleLifeValidator(final RangeValidator<Integer> rangeValidator) {
        ValidationUtils.checkNull(rangeValidator);

        this.rangeValidator = rangeValidator;
    }

    @Override
    public boolean validate(final IpSlaSchedule schedule) {
        final String life = schedule.getLife();
        // When isLifeForever is true the life string is never parsed, whatever text it holds.
        if (life.isEmpty() || schedule.isLifeForever()) {
            return true;
        }

        Integer lifeInteger;
        try {
            // A parse failure yields false instead of propagating to the caller.
            lifeInteger = Integer.valueOf(life);
            return rangeValidator.validate(lifeInteger);
        } catch (final NumberFormatException nfe) {
            return false;
        }

    }

}
