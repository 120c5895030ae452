/*
 * Checks that a recurring schedule with a finite life keeps that life below one day. Non-recurring
 * schedules, an empty life and the forever CLI name all pass.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;

/**
 * If 'recurring' is set and a finite 'life' is given, 'life' must be less than 86400 seconds (24 hours)
 */
public class IpSlaScheduleRecurringValidator implements Validator<IpSlaScheduleEntity> {
    /**
     * The recurring life and age-out validator also reads this constant as its one-day limit.
     */
    public static final int SECONDS_IN_DAY = 86400;

    @Override
    public boolean validate(final IpSlaScheduleEntity schedule) {
        final String life = schedule.getLife();
        if (!schedule.isRecurring() || "".equals(life) || IpSlaScheduleParams.LIFE_FOREVER.getCliName().equals(life)) {
            return true;
        }

        final Integer lifeInt = Integer.valueOf(schedule.getLife());
        // The comparison is strict: 86399 passes and 86400 fails. A non-numeric life throws
        // NumberFormatException from valueOf to the caller.
        if (lifeInt < SECONDS_IN_DAY) {
            return true;
        }

        return false;
    }

}
