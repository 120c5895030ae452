/*
 * Validates the display filter parameter by checking that its filter name is known to the display
 * filter manager. The name "No Display Filtering", compared without regard to case, passes even
 * when the manager has no UUID for it, while any other name needs a UUID.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DisplayFilterValidator implements ParameterValidator {
    private final NFDisplayFilterServerManager displayFilterManager;

    public DisplayFilterValidator(final NFDisplayFilterServerManager displayFilterManager) {
        this.displayFilterManager = displayFilterManager;
    }

    @Override
    public ParameterValidationResult validate(final List<QueryParameter<?, ?>> parameters) {
        final QueryParameter<?, NFDisplayFilter> displayFilterParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.DISPLAY_FILTER);

        // A missing or invalid parameter falls through to the syntax-or-missing result.
        if (displayFilterParameter != null && displayFilterParameter.isValid()) {
            final NFDisplayFilter displayFilter = displayFilterParameter.getValidatedParameter();
            // The lookup runs before the special name is checked, so it also runs for "No Display
            // Filtering".
            final UUID displayFilterUuid = displayFilterManager.getFilterUuid(displayFilter.getName());

            // For example, "No Display Filtering" with no UUID is validated, while a name "X" with
            // no UUID fails with "Could not find display filter X".
            return !"No Display Filtering".equalsIgnoreCase(displayFilter.getName()) && displayFilterUuid == null
                    ? ParameterValidationResult.failed(getRequiredParameters(), "Could not find display filter " + displayFilter.getName())
                    : ParameterValidationResult.validated(getRequiredParameters());
        }

        // Used when the parameter is missing or did not parse.
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.DISPLAY_FILTER);
    }
}
