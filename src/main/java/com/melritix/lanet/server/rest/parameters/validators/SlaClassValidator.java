/*
 * Checks that the SLA_CLASS parameter either is the 'All SLA Classes' value or names an SLA class
 * known to the supplied ViptelaSlaClassManager. A missing or syntactically invalid parameter is
 * reported as a syntax or missing failure before any lookup.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SlaClassValidator implements ParameterValidator {

    private final ViptelaSlaClassManager slaClassManager;

    /**
     * The manager is checked at construction, since every validate call past the 'All SLA Classes'
     * case depends on it.
     */
    public SlaClassValidator(ViptelaSlaClassManager slaClassManager) {
        ValidationUtils.checkNull(slaClassManager);

        this.slaClassManager = slaClassManager;
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {

        QueryParameter<?, String> slaClassParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.SLA_CLASS);

        if (slaClassParameter == null || !slaClassParameter.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }

        String slaClass = slaClassParameter.getValidatedParameter();
        // Exact, case-sensitive match, so this value is accepted without asking the manager.
        if ("All SLA Classes".equals(slaClass)) {
            return ParameterValidationResult.validated(getRequiredParameters());
        }

        // Names are fetched from the manager on every call; a name not in the set fails with the
        // name followed by ' is not supported'.
        Set<String> availableSlaClasses = slaClassManager.getAllSlaClassNames();

        return availableSlaClasses.contains(slaClass)
                ? ParameterValidationResult.validated(getRequiredParameters())
                : ParameterValidationResult.failed(getRequiredParameters(), slaClass + " is not supported");
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.SLA_CLASS);
    }
}
