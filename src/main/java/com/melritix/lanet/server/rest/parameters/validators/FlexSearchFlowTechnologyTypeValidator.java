/*
 * Checks the FLEX_SEARCH parameter against the FLOW_TYPE parameter, because the allowed filter
 * content depends on the flow technology. For PFR, every property type except SERVICE_PROVIDER is
 * allowed, and violations are named by their syntax. For any other flow type, one SNMP
 * service-provider info element is forbidden, and violations are named by their preferred path in
 * the FLOW naming tree. Only the non-PFR check needs the injected FlexFilterEvaluator to resolve
 * the search into info elements. Both parameters must be present and valid, otherwise the result
 * is syntax-or-missing.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.AllowableFlexFilterDefinition;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FlexSearchFlowTechnologyTypeValidator implements ParameterValidator {
    /**
     * Used only by the non-PFR branch to resolve a search into info element ids; the constructor
     * requires it to be non-null.
     */
    private final FlexFilterEvaluator flexFilterEvaluator;

    /**
     * PFR rule, stated at property-type level: everything is allowed except SERVICE_PROVIDER.
     */
    private static final AllowableFlexFilterDefinition PFR_FLEX_FILTER_DEFINITION = new AllowableFlexFilterDefinition.Builder()
            .withAllowAllExceptFlexPropertyTypes(CollectionUtils.toImmutableSet(FlexProperties.FlexPropertyType.SERVICE_PROVIDER))
            .build();

    /**
     * Non-PFR rule, stated at info-element level: the single SNMP service-provider element id is
     * illegal, and everything else is allowed.
     */
    private static final AllowableFlexFilterDefinition NON_PFR_FLEX_FILTER_DEFINITION = new AllowableFlexFilterDefinition.Builder()
            .withIllegalInfoElementIds(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId())
            .build();

    public FlexSearchFlowTechnologyTypeValidator(FlexFilterEvaluator flexFilterEvaluator) {
        ValidationUtils.checkNull(flexFilterEvaluator);
        this.flexFilterEvaluator = flexFilterEvaluator;
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, String> flexSearchParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.FLEX_SEARCH);
        QueryParameter<?, FlowTechnologyType> flowTypeParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.FLOW_TYPE);

        // Both parameters are needed together, since the flow type picks the rule and the search
        // is what gets checked.
        if (flexSearchParameter != null && flowTypeParameter != null && flexSearchParameter.isValid() && flowTypeParameter.isValid()) {
            try {
                // PFR.equals is called on the constant, so a null flow-type value does not throw;
                // it takes the non-PFR branch.
                if (FlowTechnologyType.PFR.equals(flowTypeParameter.getValidatedParameter())) {
                    Set<FlexProperties.FlexPropertyType> illegalKeywords = PFR_FLEX_FILTER_DEFINITION.findIllegalFlexPropertyTypes(flexSearchParameter.getValidatedParameter());
                    if (!illegalKeywords.isEmpty()) {
                        // Joins the syntax of each illegal type with ", ". With the rule above,
                        // only SERVICE_PROVIDER can appear in that list.
                        return ParameterValidationResult.failed(getRequiredParameters(),
                                String.format("'%s' cannot be used for pfr reports",
                                        illegalKeywords.stream().map(illegal -> illegal.getSyntax())
                                                .collect(Collectors.joining(", "))));
                    }
                } else {
                    // Resolving the search through the evaluator can throw
                    // InvalidFlexExpressionException or ConversionException; both are handled
                    // below.
                    Set<InfoElementId> illegalElements = NON_PFR_FLEX_FILTER_DEFINITION
                            .findIllegalInfoElementIds(flexSearchParameter.getValidatedParameter(), flexFilterEvaluator);
                    if (!illegalElements.isEmpty()) {
                        // Names each offending element by its preferred FLOW naming path, so the
                        // user sees the same identifier they would type in a search.
                        return ParameterValidationResult.failed(getRequiredParameters(),
                                String.format("'%s' cannot be used for non-pfr reports",
                                        illegalElements.stream()
                                                .map(illegal -> FlexNamingTrees.FLOW.getPreferredPathForInfoElement(illegal))
                                                .collect(Collectors.joining(", "))));
                    }
                }
            } catch (InvalidFlexExpressionException e) {
                // A failure to resolve to devices or interfaces carries a message meant for the
                // user, so it is passed on; any other parse error becomes the generic syntax
                // result.
                if (e.isUnableToResolveToDevicesOrInterfaces()) {
                    return ParameterValidationResult.failed(getRequiredParameters(), e.getMessage());
                } else {
                    return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
                }
            } catch (ConversionException e) {
                // Conversion errors while reading values are also treated as a syntax problem with
                // the parameters.
                return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
            }

            // Reached only when the chosen rule found nothing illegal and nothing was thrown.
            return ParameterValidationResult.validated(getRequiredParameters());
        }
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Arrays.asList(QueryParameterType.FLEX_SEARCH, QueryParameterType.FLOW_TYPE);
    }

}
