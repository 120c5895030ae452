/*
 * Checks that a group schedule's frequency, given in seconds, is not shorter than the smallest
 * timeout, in milliseconds, among the IP SLA entries it groups. The minimum is gathered through
 * the shared config model, skipping ids the model does not hold and entries with no timeout. When
 * none is found it falls back to IpSlaConstants.TIMEOUT. A range is checked on both bounds, a
 * single frequency on its own, and any text that does not parse makes the check fail.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate.ipsla;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

/**
 * The schedule frequency (or both bounds of the frequency range) must be greater than or equal to the smallest
 * timeout of the grouped IP SLA entries.
 */
public class IpSlaGroupScheduleFrequencyTimeoutValidator implements Validator<IpSlaGroupSchedule> {

    private final ConfigModel configModel;

    public IpSlaGroupScheduleFrequencyTimeoutValidator(final ConfigModel configModel) {
        ValidationUtils.checkNull(configModel);

        this.configModel = configModel;
    }

    @Override
    public boolean validate(final IpSlaGroupSchedule groupSchedule) {

        Integer smallestTimeout = null;

        for (final String ipslaId : groupSchedule.getIpSlaIds()) {
            // Ids unknown to the model are skipped rather than failing the check.
            if (configModel.hasIpSla(ipslaId)) {
                final IpSla ipsla = configModel.getIpSla(ipslaId);
                final Integer ipslaTimeout = ipsla.getTimeout();

                if (ipslaTimeout != null && (smallestTimeout == null || ipslaTimeout < smallestTimeout)) {
                    smallestTimeout = ipslaTimeout;
                }
            }
        }

        // An empty id list, or entries that all lack a timeout, leave the minimum null, so the
        // default constant applies.
        if (smallestTimeout == null) {
            smallestTimeout = IpSlaConstants.TIMEOUT;
        }

        try {
            if (groupSchedule.isFrequencyRange()) {
                final Pair<String, String> range = groupSchedule.getFrequencyRange();
                Integer fromFrequency = Integer.valueOf(range.getFirst());
                Integer toFrequency = Integer.valueOf(range.getSecond());

                // convert in milliseconds
                fromFrequency *= 1000;
                toFrequency *= 1000;

                // For example, with a smallest timeout of 5000 ms a range of 5 to 10 becomes 5000
                // to 10000 and passes, while 4 to 10 fails on its lower bound.
                if (fromFrequency < smallestTimeout || toFrequency < smallestTimeout) {
                    return false;
                }

                return true;
            }

            final String frequency = groupSchedule.getFrequency();
            // Unlike the range branch, an empty single frequency is accepted here.
            if (frequency.isEmpty()) {
                return true;
            }

            Integer frequencyInteger = Integer.valueOf(groupSchedule.getFrequency());

            // convert in milliseconds
            frequencyInteger *= 1000;

            if (frequencyInteger < smallestTimeout) {
                return false;
            }
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }
}
