/*
 * Accepts the FLOW_TYPE parameter only when its value is one of the technology types taken from
 * the definitions given at construction. A missing or unparsed parameter gives the generic
 * syntax-or-missing result, and an unsupported value fails with a message naming it.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 *
 * This class ensures that the selected flow type is one of the accepted flow technology types
 *
 */
public class FlowTypeValidator implements ParameterValidator {
    /**
     * Immutable set of accepted technology types; several definitions that map to the same type
     * collapse into one entry.
     */
    private final Set<FlowTechnologyType> acceptableTypes;

    /**
     * Constructor that specifies what flow types this validator allows.
     * @param acceptableTypes the supported flow technology definitions
     */
    public FlowTypeValidator(Collection<FlowTechnologyTypeDefinition> acceptableTypes) {
        ValidationUtils.checkNull(acceptableTypes);
        // Only null is rejected here, so an empty collection is allowed, and then every flow type
        // fails validation.
        this.acceptableTypes = acceptableTypes.stream()
            .map(FlowTechnologyTypeDefinition::getTechnologyType)
            .collect(ImmutableCollectors.toImmutableSet());
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, FlowTechnologyType> flowTypeParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.FLOW_TYPE);
        if (flowTypeParameter != null && flowTypeParameter.isValid()) {
            FlowTechnologyType outputValue = flowTypeParameter.getValidatedParameter();

            // The failure message uses the value's toString, for example "<type> is not
            // supported".
            return (acceptableTypes.contains(outputValue)) ?
                    ParameterValidationResult.validated(getRequiredParameters()) :
                    ParameterValidationResult.failed(getRequiredParameters(), outputValue + " is not supported");
        }
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.FLOW_TYPE);
    }
}
