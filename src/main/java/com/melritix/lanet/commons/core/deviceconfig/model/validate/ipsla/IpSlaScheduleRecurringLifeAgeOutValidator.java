/*
 * Checks that a recurring schedule with an age-out has life plus age-out above one day, taking the
 * limit from the recurring life validator's constant. Non-recurring schedules and an empty age-out
 * pass. Life counts as 0 when it is empty or set to forever.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;

/**
 * If 'recurring' is set and ageout is specified, then life+ageout must be greater than 86400 seconds (24 hours)
 */
public class IpSlaScheduleRecurringLifeAgeOutValidator implements Validator<IpSlaScheduleEntity> {

    @Override
    public boolean validate(final IpSlaScheduleEntity schedule) {
        final String ageOutString = schedule.getAgeOut();
        if (!schedule.isRecurring() || "".equals(ageOutString)) {
            return true;
        }

        final Integer life = getLife(schedule.getLife());
        final Integer ageOut = getAgeOut(ageOutString);

        // For example, a life of 80000 and an age-out of 7000 sum to 87000, which is above 86400
        // and passes, while a sum of exactly 86400 fails.
        if (life + ageOut > IpSlaScheduleRecurringValidator.SECONDS_IN_DAY) {
            return true;
        }

        return false;
    }

    private int getLife(final String life) {
        final String forever = IpSlaScheduleParams.LIFE_FOREVER.getCliName();
        // Forever is matched by its CLI name string, so in that case only the age-out counts
        // towards the sum.
        if ("".equals(life) || forever.equals(life)) {
            return 0;
        }
        // A non-numeric life makes Integer.valueOf throw NumberFormatException, which propagates
        // out of validate to the caller.
        return Integer.valueOf(life);
    }

    private int getAgeOut(final String ageout) {
        if ("".equals(ageout)) {
            return 0;
        }
        return Integer.valueOf(ageout);
    }
}
