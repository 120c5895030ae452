/*
 * Rejects a group schedule that lists no IP SLA ids, while any non-empty list passes without
 * checking that the ids exist.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

public class IpSlaGroupScheduleProbeValidator implements Validator<IpSlaGroupSchedule> {

    @Override
    public boolean validate(final IpSlaGroupSchedule groupSchedule) {
        if (groupSchedule.getIpSlaIds().isEmpty()) {
            return false;
        }
        return true;
    }

}
