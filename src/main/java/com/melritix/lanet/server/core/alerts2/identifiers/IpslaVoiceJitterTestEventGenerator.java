/*
 * Handles the IPSLA_VOICE_JITTER_TEST identifier for JITTER and VOIP IP SLA tests only. These are
 * exactly the types that IpslaTestAlertEventGenerator rejects, so the two generators never both
 * accept one test type.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;

import java.util.UUID;

public class IpslaVoiceJitterTestEventGenerator extends AbstractIpslaTestEventGenerator {
    public IpslaVoiceJitterTestEventGenerator(UUID identifierId, DefaultAlertLabel severity, int userThreshold, Integer timeThresholdMinutes) {
        super(identifierId, AlertIdentifierType.IPSLA_VOICE_JITTER_TEST, severity, userThreshold, timeThresholdMinutes);
    }

    @Override
    public boolean isIpslaType(IpSla.Type type) {
        ValidationUtils.checkNull(type);
        // Any other type, for example a plain echo test, returns false here and goes to the
        // general IP SLA generator.
        return type.equals(IpSla.Type.JITTER) || type.equals(IpSla.Type.VOIP);
    }
}
