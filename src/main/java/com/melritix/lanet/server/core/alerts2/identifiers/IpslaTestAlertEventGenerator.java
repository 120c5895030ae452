/*
 * Handles the IPSLA_TEST identifier for every IP SLA test type except JITTER and VOIP. It is the
 * exact complement of IpslaVoiceJitterTestEventGenerator, so each test type is claimed by exactly
 * one of the two.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;

import java.util.UUID;

public class IpslaTestAlertEventGenerator extends AbstractIpslaTestEventGenerator {
    public IpslaTestAlertEventGenerator(UUID identifierId, DefaultAlertLabel severity, int userThreshold, Integer timeThresholdMinutes) {
        super(identifierId, AlertIdentifierType.IPSLA_TEST, severity, userThreshold, timeThresholdMinutes);
    }

    @Override
    public boolean isIpslaType(IpSla.Type type) {
        ValidationUtils.checkNull(type);

        // A null type is rejected before comparison.
        return !type.equals(IpSla.Type.JITTER) && !type.equals(IpSla.Type.VOIP);
    }
}
