/*
 * Applies only to group schedules with an empty frequency. For those, the schedule period in
 * seconds must be at least the smallest timeout, in milliseconds, among the grouped entries. The
 * minimum is taken over the entries' non-null timeouts from the shared config model and defaults
 * to IpSlaConstants.TIMEOUT.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

/**
 * When no frequency is set, the schedule period must be greater than or equal to the smallest timeout of the
 * grouped IP SLA entries.
 */
public class IpSlaGroupSchedulePeriodTimeoutValidator implements Validator<IpSlaGroupSchedule> {

    private final ConfigModel configModel;

    public IpSlaGroupSchedulePeriodTimeoutValidator(final ConfigModel configModel) {
        ValidationUtils.checkNull(configModel);

        this.configModel = configModel;
    }

    @Override
    public boolean validate(final IpSlaGroupSchedule groupSchedule) {
        if (!groupSchedule.getFrequency().isEmpty()) {
            return true;
        }

        Integer smallestTimeout = null;

        for (final String ipslaId : groupSchedule.getIpSlaIds()) {
            // Unlike the frequency timeout check, ids are not tested with hasIpSla first, so each
            // id is expected to resolve to an entry in the model.
            final IpSla ipsla = configModel.getIpSla(ipslaId);
            final Integer ipslaTimeout = ipsla.getTimeout();

            if (ipslaTimeout != null && (smallestTimeout == null || ipslaTimeout < smallestTimeout)) {
                smallestTimeout = ipslaTimeout;
            }
        }

        // An empty id list or entries without timeouts fall back to the default constant.
        if (smallestTimeout == null) {
            smallestTimeout = IpSlaConstants.TIMEOUT;
        }

        // The period is unboxed for the multiplication, so it is expected to be non-null.
        Integer schedulePeriod = groupSchedule.getSchedulePeriod();

        // convert the schedule period in milliseconds
        schedulePeriod *= 1000;

        // For example, a period of 3 seconds becomes 3000 ms and fails against a smallest timeout
        // of 5000, while 5 seconds passes as equal.
        if (schedulePeriod < (int) smallestTimeout) {
            return false;
        } else {
            return true;
        }
    }
}
