package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A simple validator that verifies if a report parameter's value is contained within a given set of valid values.
 *
 * @param <T> parameter value data type
 */
public class BasicParameterValidator<T> implements ParameterValidator {
    private final QueryParameterType<T> parameterType;
    private final Set<T> validValues;

    /**
     * Constructs a new instance of {@link BasicParameterValidator}.
     *
     * @param parameterType the parameter that this validator should be associated with
     * @param validValues   the set of valid values
     */
    public BasicParameterValidator(QueryParameterType<T> parameterType, Set<T> validValues) {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(validValues);

        this.parameterType = parameterType;
        this.validValues = CollectionUtils.toImmutableSet(validValues);
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        final QueryParameter<?, T> parameter = ParameterUtils.extractParameter(parameters, parameterType);

        // An absent or unparsed parameter gives the syntax-or-missing failure. This is reported
        // separately from an unsupported value.
        if (parameter == null || !parameter.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }

        final T parameterValueType = parameter.getValidatedParameter();
        // Membership uses T's equals and hashCode. The failure message uses the value's toString,
        // giving "X is not supported".
        return validValues.contains(parameterValueType)
                ? ParameterValidationResult.validated(getRequiredParameters())
                : ParameterValidationResult.failed(getRequiredParameters(), parameterValueType + " is not supported");
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(parameterType);
    }
}
