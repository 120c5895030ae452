package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.List;

/**
 * Defines an interface for validating combinations of parameters.
 * <br><br>
 * The entry method {@link ParameterValidator#validate(List)} allows a parameter validator
 * to review a set of parameters associated with a context and determine if the right combination of parameters are set
 * or if associated parameters exhibit coherent behaviours.
 * <br><br>
 * Thread safety must be considered for implementers of this interface, as the same parameter validator instance
 * may be used by many different entry points. It is important for implementations of this class to consider
 * if method calls are safe or that external locking will be required for safe use.
 */
public interface ParameterValidator {

    /**
     * Evaluates a series of request parameters with a given {@link ParameterValidator} to determine if
     * the combination of request parameters is correct.
     * <br><br>
     * A validator can report multiple validated parameter types through
     * {@link ParameterValidationResult#getTypesValidated()}.
     *
     * @param parameters Resolved query parameters
     * @return Parameter Validation Result containing a status of either valid or which parameter failed
     * @see ParameterValidationResult
     */
    ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters);

    /**
     * Gets a list of the query fields tied by this validator
     * <br><br>
     * The returned fields are also reported in the returned {@link ParameterValidationResult} to
     * indicate what fields were checked during run time
     *
     * @return A list of query parameter fields that this validator checks
     */
    List<QueryParameterType<?>> getRequiredParameters();
}
