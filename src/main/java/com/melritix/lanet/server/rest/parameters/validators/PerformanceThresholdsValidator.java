/*
 * Accepts a request only when the packet loss, jitter and delay threshold parameters are all
 * present and at least one of them carries a value. If any of the three parameter objects is
 * absent, the result is a syntax or missing failure. If all three are present but empty, the
 * result is the errorMessage failure.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.List;

public class PerformanceThresholdsValidator implements ParameterValidator {

    public static final String errorMessage = "At least one performance threshold must be set";

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, Integer> packetLossThresholdParam = ParameterUtils.extractParameter(parameters, QueryParameterType.PACKET_LOSS_RATE_THRESHOLD);
        QueryParameter<?, Long> jitterThresholdParam = ParameterUtils.extractParameter(parameters, QueryParameterType.JITTER_MS_THRESHOLD);
        QueryParameter<?, Long> delayThresholdParam = ParameterUtils.extractParameter(parameters, QueryParameterType.DELAY_MS_THRESHOLD);

        // All three must be present as parameter objects, even those the caller left unset, before
        // their values are compared.
        if (packetLossThresholdParam == null || jitterThresholdParam == null || delayThresholdParam == null)
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());

        // Example: packet loss set to a value with jitter and delay empty passes; all three empty
        // fails.
        if ((packetLossThresholdParam.getValidatedInputParameter() == null) && (jitterThresholdParam.getValidatedInputParameter() == null)
                && (delayThresholdParam.getValidatedInputParameter() == null))
            return ParameterValidationResult.failed(getRequiredParameters(), errorMessage);

        return ParameterValidationResult.validated(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return CollectionUtils.toImmutableList(QueryParameterType.PACKET_LOSS_RATE_THRESHOLD, QueryParameterType.JITTER_MS_THRESHOLD, QueryParameterType.DELAY_MS_THRESHOLD);
    }
}
